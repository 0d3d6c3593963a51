package com.valnetra.server.model.representation.self_service;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of the last self-service step: the started VDB, its TDE and its first snapshot.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StartVdbStep {

    private String tdeId;

    private String vdbId;

    private String snapshotId;

    private StatusShort status;

    // Error message when the status is ERROR.
    private String message;
}
