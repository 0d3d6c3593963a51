/*
 * Reports an agent process's status, progress and database details in one response object.
 */
package com.valnetra.server.model.representation.response;

import com.valnetra.server.enums.AgentProcessStatus;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Chained accessors make each setter return this, so calls such as new
 * AgentProcessStatusResponse().setStatus(s).setPercent(50) can be strung together.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class AgentProcessStatusResponse {
    private AgentProcessStatus status;
    private double percent;
    private double diskSize;
    private long dbSize;
    private String creation;
    private String serviceName;
    private String oracleVersion;
    private String details;
    private String databases;
    private int msSqlPort;
    private String stageName;
    /**
     * Unlike percent, this is a boxed Integer, so it can be null when no stage progress is set.
     */
    private Integer stagePercent;
}
