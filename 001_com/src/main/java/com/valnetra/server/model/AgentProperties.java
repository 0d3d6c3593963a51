package com.valnetra.server.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Connection settings of an agent type (the gi, dst and cloud sections of agentConfiguration in the
 * application configuration) and the version reported by an agent.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class AgentProperties {

    private String userName;

    @ToString.Exclude
    private String password;

    private String protocol;

    private String host;

    private Integer port;

    private String artifactVersion;

    private String buildNumber;

    public AgentProperties(AgentProperties other) {
        if (null != other) {
            this.userName = other.userName;
            this.password = other.password;
            this.protocol = other.protocol;
            this.host = other.host;
            this.port = other.port;
            this.artifactVersion = other.artifactVersion;
            this.buildNumber = other.buildNumber;
        }
    }

    public AgentProperties(String artifactVersion, String buildNumber) {
        this.artifactVersion = artifactVersion;
        this.buildNumber = buildNumber;
    }
}
