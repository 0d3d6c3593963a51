/*
 * Describes a connection request for an Oracle pluggable database, filled by constructor, builder
 * or setters. Lombok adds accessors and value equality, and the Bean Validation annotations bound
 * the fields once a validator runs.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Builder
public class OraclePdbRequest {
    /**
     * Only null is refused here, so an empty or blank ID passes, unlike the blank check in the
     * DNFS request.
     */
    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "ID of existing source agent in DB. This ID is generated during call POST: v1/agents/source_agent . \" +\n" +
            "      \"All ID's with their corresponding source agents can be fetched using GET: v1/agents/source_agents", example = "00000019")
    private String agentId;

    /**
     * This is a primitive with no constraint, so a port that is never set stays 0.
     */
    @ApiModelProperty(value = "Database port", example = "1521")
    private int dbPort;
    @Size(min = 1, max = 1000)
    @ApiModelProperty(value = "Database service name", example = "ORCLCRM")
    private String dbService;
    /**
     * There is no minimum, so an empty SID is accepted, but one of nine characters is not.
     */
    @Size(max = 8)
    @ApiModelProperty(value = "Oracle SID", example = "ORCL")
    private String dbSid;
    @Size(min = 1, max = 50)
    @ApiModelProperty(value = "Database user", example = "system")
    private String dbUser;
    @Size(min = 1, max = 50)
    @ApiModelProperty(value = "Database password", example = "my_password")
    private String dbPassword;
    @Size(min = 1, max = 50)
    @ApiModelProperty(value = "Operating system user", example = "oracle")
    private String osUser;
    /**
     * A value is required, yet an empty string still passes.
     */
    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "Database home directory", example = "/u01/app/oracle/product/19.0.0/dbhome_1")
    private String dbHomeDir;
}
