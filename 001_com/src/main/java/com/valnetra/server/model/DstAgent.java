/*
 * Models an agent that hosts destination database homes, adding only a list of them to what the
 * Agent constructor takes; Lombok supplies accessors, chained setters and a builder over that
 * constructor.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data()
@NoArgsConstructor
@Accessors(chain = true)
public class DstAgent extends Agent {

    /**
     * JsonIgnore keeps this list out of serialized and deserialized JSON.
     */
    @ApiModelProperty("List of target database homes associated with this agent")
    @JsonIgnore
    private List<DstDBHome> dstDBHomes = new ArrayList<>();

    @Builder
    public DstAgent(String id, String host, Integer port, String protocol, AgentOS agentOS, String status, String name, String description, String mountOpt, AgentProperties agentProperties) {
        super(id, host, port, protocol, agentOS, status, name, description, mountOpt, agentProperties);
    }
}
