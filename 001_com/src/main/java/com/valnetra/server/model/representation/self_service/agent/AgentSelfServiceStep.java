package com.valnetra.server.model.representation.self_service.agent;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One step of the agent self-deployment: what it does, its status and the message
 * (and, on failure, the details such as a command output) it ended with.
 */
@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AgentSelfServiceStep {
    String name;
    String message;
    String details;
    AgentSelfServiceStepStatus status;
}
