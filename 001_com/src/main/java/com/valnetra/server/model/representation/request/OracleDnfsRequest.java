/*
 * Carries the agent ID, Oracle home directory and OS user for a DNFS request, and Bean Validation
 * requires all three. Lombok adds accessors and value equality. No constructor is declared, so the
 * default one is used.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class OracleDnfsRequest {
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ApiModelProperty(value = "ID of existing target agent in DB. " +
            "This ID is generated during call POST: v1/agents/target_agent . " +
            "All ID's with their corresponding target agents can be fetched using GET: v1/agents/target_agents", example = "00000019")
    private String agentId;
    /**
     * Gets the same null and blank checks as agentId.
     */
    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "The Oracle database home directory", example = "/u01/app/oracle/product/19.0.0/dbhome_1")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String dbHomeDir;
    /**
     * Gets the same null and blank checks as agentId.
     */
    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "The operating system user for Oracle", example = "oracle")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String osUser;
}
