package com.valnetra.server.model.representation.self_service;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This class represents the user input for the source (GI) or target agent step
 * during self-service provisioning: either the ID of an already registered agent,
 * or the host and port of a new agent. After the step the ID of the used agent is stored.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentStep {

    // ID of an existing agent; when blank, a new agent is registered with the host and port below.
    @Size(max = 10)
    private String id;

    // Host name or IP address of the new agent.
    @Size(max = 100)
    private String host;

    // Port of the new agent.
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private Integer port;

    // Protocol used to reach the new agent.
    @Size(max = 10)
    private String protocol = "https";
}
