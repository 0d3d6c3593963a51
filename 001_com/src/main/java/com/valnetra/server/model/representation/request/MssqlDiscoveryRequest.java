/*
 * Request body for a SQL Server discovery call, naming the agent, instance and backup location
 * plus backup options and a caller-supplied request id. Lombok @Data adds accessors, equals,
 * hashCode and toString, @NoArgsConstructor adds an empty constructor, and the explicit
 * constructor sets all nine fields in declaration order.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MssqlDiscoveryRequest {
    /**
     * Optional: no constraint applies, so null passes.
     */
    @ApiModelProperty(value = "ID of an existing source database.\nThis ID is generated during call POST: v1/databases/src_db."
            + "\nAll ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs", example = "00000021")
    private String sourceDbId;
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ApiModelProperty(value = "ID of existing source agent in DB. This ID is generated during call POST: v1/agents/source_agent"
            + " . All ID's with their corresponding source agents can be fetched using GET: v1/agents/source_agents", example = "00000007")
    private String agentId;
    /**
     * Same non-empty rule as agentId.
     */
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ApiModelProperty(value = "Name of the SQL Server instance", example = "MSSQLSERVER")
    private String instanceName;
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ApiModelProperty(value = "Path to the backup location for SQL Server", example = "\\\\172.31.67.89\\backups")
    private String backupLocation;
    /**
     * Login and password carry no constraint and no length limit, so either may be null.
     */
    @ApiModelProperty(value = "Active directory/Windows user to connect to the backup location", example = "backupuser")
    private String backupLogin;
    @ApiModelProperty(value = "Password for the above user", example = "your_password")
    private String backupPassword;
    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "Is the backup location local - on the same server", example = "true")
    private Boolean isLocalBackupFolder;
    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "Is it copy-only backup for MSSQL", example = "false")
    private Boolean isCopyOnly;
    /**
     * Any non-empty string is accepted; nothing here checks it for uniqueness.
     */
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ApiModelProperty(value = "Id of the client request (any string)", example = "client-req-456")
    private String clientRequestId;

    /**
     * Assigns the arguments directly without checks, so the constraints apply only when the object
     * is validated, not when it is constructed.
     */
    public MssqlDiscoveryRequest(String sourceDbId, String agentId, String instanceName, String backupLocation, String backupLogin, String backupPassword,
                                 Boolean isLocalBackupFolder, Boolean isCopyOnly, String clientRequestId) {
        this.sourceDbId = sourceDbId;
        this.agentId = agentId;
        this.instanceName = instanceName;
        this.backupLocation = backupLocation;
        this.backupLogin = backupLogin;
        this.backupPassword = backupPassword;
        this.isLocalBackupFolder = isLocalBackupFolder;
        this.isCopyOnly = isCopyOnly;
        this.clientRequestId = clientRequestId;
    }
}
