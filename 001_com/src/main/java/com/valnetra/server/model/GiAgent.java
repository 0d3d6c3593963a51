/*
 * Agent subtype that carries a list of source databases besides the inherited agent fields;
 * equality and hashing include the parent's fields.
 */
package com.valnetra.server.model;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * GI Agent model. Contains List of source databases
 */
@EqualsAndHashCode(callSuper = true)
@ToString
@NoArgsConstructor
public class GiAgent extends Agent {

    /**
     * Starts as an empty list, and the chained setter returns this agent.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    @ApiModelProperty(value = "List of source databases", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private List<SourceDatabase> sourceDatabases = new ArrayList<>();

    /**
     * The builder only takes the inherited fields, so source databases must be set afterwards
     * through the setter.
     */
    @Builder
    public GiAgent(String id, String host, Integer port, String protocol, AgentOS agentOS, String status, String name, String description, String mountOpt, AgentProperties agentProperties) {
        super(id, host, port, protocol, agentOS, status, name, description, mountOpt, agentProperties);
    }

}
