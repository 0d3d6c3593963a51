package com.valnetra.server.model;

import com.valnetra.server.exceptions.ConflictException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the source (GI), target (DST) and cloud agents: the host where the agent runs and how to reach it.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
@NoArgsConstructor
public abstract class Agent {

    private static final Logger logger = LoggerFactory.getLogger(Agent.class);

    @ApiModelProperty(value = "Agent ID", example = "00000019", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    protected String id;

    @ApiModelProperty(value = "Host name or IP address of the agent", example = "192.168.1.10")
    protected String host;

    @ApiModelProperty(value = "Port of the agent (SSH port for a cloud agent)", example = "8443")
    protected Integer port;

    @ApiModelProperty(value = "Protocol used to reach the agent", example = "https")
    protected String protocol;

    @ApiModelProperty(value = "Operating system of the agent host")
    protected AgentOS os;

    @ApiModelProperty(value = "Agent status", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    protected String status;

    @ApiModelProperty(value = "Agent name", example = "Source Agent 1")
    protected String name;

    @ApiModelProperty(value = "Agent description", example = "Production database host")
    protected String description;

    @ApiModelProperty(value = "NFS mount options used on the agent host", example = "rw,bg,hard,nointr,rsize=32768,wsize=32768,tcp,vers=3,timeo=600")
    protected String mountOpt;

    @ApiModelProperty(hidden = true)
    @JsonIgnore
    @ToString.Exclude
    protected AgentProperties properties;

    protected Agent(String id, String host, Integer port, String protocol, AgentOS os, String status, String name,
                    String description, String mountOpt, AgentProperties properties) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.os = os;
        this.status = status;
        this.name = name;
        this.description = description;
        this.mountOpt = mountOpt;
        this.properties = properties;
    }

    /**
     * The OS as JSON, as it is stored in the "os" column of the agents tables.
     */
    @JsonIgnore
    public String getAgentOs() {
        if (null == os) {
            return null;
        }
        try {
            return new ObjectMapper().writeValueAsString(os);
        } catch (JsonProcessingException e) {
            logger.error(e.getMessage());
            return null;
        }
    }

    public boolean isCloudAgent() {
        return false;
    }

    public void validate(AgentValidator validator, List<? extends Agent> allAgents) throws ConflictException {
        validate(validator, allAgents, false);
    }

    /**
     * Validates a new agent against the agents already registered of the same type.
     *
     * @param forced when true, an agent on a host that already has an agent of this type (on another port) is accepted
     */
    public void validate(AgentValidator validator, List<? extends Agent> allAgents, boolean forced) throws ConflictException {
        validator.validate(this, allAgents, forced);
    }

    public void validateAgentUpdate(AgentValidator validator, Agent oldAgent, List<? extends Agent> allAgents) throws ConflictException {
        validator.validateUpdate(this, oldAgent, allAgents);
    }

    public void validateAgentOsName(AgentValidator validator, String osName) {
        validator.validateOsName(this, osName);
    }
}
