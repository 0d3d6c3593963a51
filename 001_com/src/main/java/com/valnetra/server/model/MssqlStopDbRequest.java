package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Request to an agent to stop (and optionally drop) an MSSQL database.
 */
@Builder
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MssqlStopDbRequest {

    private String databaseName;

    private String instanceName;

    private boolean needDrop;

    /**
     * Id of the Golden Image whose backup tables should be cleared, if any.
     */
    private String clearBackupTablesForGi;
}
