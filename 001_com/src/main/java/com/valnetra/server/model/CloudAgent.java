/*
 * Models an agent reached over SSH, adding source databases, destination homes and SSH details to
 * the fields the Agent constructor takes. Lombok generates accessors and chained setters, the
 * builder routes its sshAccess argument into the ssh field, and getSshAccess renders that field as
 * a JSON string for callers that need text.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data()
@NoArgsConstructor
@Accessors(chain = true)
public class CloudAgent extends Agent {

    private static final Logger logger = LoggerFactory.getLogger(CloudAgent.class);

    @ApiModelProperty(value = "List of source databases associated with the cloud agent", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private List<SourceDatabase> sourceDatabases = new ArrayList<>();
    /**
     * JsonIgnore keeps these homes out of JSON in both directions, so they are never read from or
     * written to a payload.
     */
    @JsonIgnore
    private List<DstDBHome> dstDBHomes = new ArrayList<>();

    @ApiModelProperty("SSH access details for the cloud agent")
    @NotNull
    private SshAccess ssh;

    /**
     * The builder argument is named sshAccess but fills ssh; since getSshAccess is JsonIgnore,
     * Jackson reads and writes the ssh property through Lombok's getSsh and setSsh.
     */
    @Builder
    public CloudAgent(String id, String host, Integer port, String protocol, AgentOS agentOS, String status, String name, String description, String mountOpt, AgentProperties agentProperties, SshAccess sshAccess) {
        super(id, host, port, protocol, agentOS, status, name, description, mountOpt, agentProperties);
        this.ssh = sshAccess;
    }

    /**
     * Returns the SSH access details serialized as JSON, or an empty string if serialization fails.
     */
    @JsonIgnore
    public String getSshAccess() {
        String stringValue = "";
        try {
            stringValue = new ObjectMapper().writeValueAsString(ssh);
        } catch (JsonProcessingException e) {
            logger.error(e.getMessage());
        }
        return stringValue;
    }

    @Override
    public boolean isCloudAgent() {
        return true;
    }
}
