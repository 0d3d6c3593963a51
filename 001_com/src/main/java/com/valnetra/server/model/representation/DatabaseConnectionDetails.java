/*
 * Gathers what is needed to connect to a database, directly or through a named agent. It holds the
 * host and port, the credentials, a service or database name, the OS user running the database, an
 * Oracle TNS admin directory and an alternative host. Only host, username and port are validated;
 * the setters chain, and the password is left out of toString.
 */
package com.valnetra.server.model.representation;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Details to connect to a database.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class DatabaseConnectionDetails {

    @ApiModelProperty(value = "Name of the agent on the database host", example = "gi_agent_1")
    private String agentsName;

    @ApiModelProperty(value = "Database host name or IP address", example = "10.0.0.21")
    @NotBlank(message = "Should not be empty.")
    private String host;

    /**
     * An int, so a JSON body without a port gives 0, which fails validation.
     */
    @ApiModelProperty(value = "Database port", example = "1521")
    @Min(value = 1, message = "Port must be in range between 1 and 65535")
    @Max(value = 65535, message = "Port must be in range between 1 and 65535")
    private int port;

    @ApiModelProperty(value = "Database user", example = "system")
    @NotBlank(message = "Should not be empty.")
    private String username;

    /**
     * Not validated, so an empty or null password is accepted here.
     */
    @ApiModelProperty(value = "Database user password", example = "secret")
    @ToString.Exclude
    private String password;

    @ApiModelProperty(value = "Database service name (Oracle) or database name", example = "ORCLPDB1")
    private String service;

    @ApiModelProperty(value = "OS user that runs the database", example = "postgres")
    private String osUser;

    @ApiModelProperty(value = "Oracle TNS admin directory (oracle.net.tns_admin)", example = "/u01/app/oracle/network/admin")
    private String tnsAlias;

    @ApiModelProperty(value = "Database host as the agent reaches it, when it differs from the agent's host", example = "10.0.0.22")
    private String targetHost;
}
