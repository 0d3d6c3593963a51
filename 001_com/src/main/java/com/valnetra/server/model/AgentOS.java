/*
 * Holds the name, version and architecture that an agent reports for its host's operating system.
 * Jackson skips unknown JSON fields, and Lombok generates the accessors, equality and both
 * constructors.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Operating system of an agent host, as reported by the agent.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentOS {

    @ApiModelProperty(value = "OS name", example = "Linux")
    private String name;

    @ApiModelProperty(value = "OS version", example = "5.15.0-1051-aws")
    private String version;

    @ApiModelProperty(value = "OS architecture", example = "amd64")
    private String arch;
}
