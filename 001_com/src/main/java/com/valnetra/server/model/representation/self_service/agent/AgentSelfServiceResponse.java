/*
 * Mutable response holding a deployment id and its self-service steps, with Lombok-generated
 * accessors, value equality and a copyable builder.
 */
package com.valnetra.server.model.representation.self_service.agent;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class AgentSelfServiceResponse {
    String deploymentId;
    /**
     * Only the no-argument constructor applies this default; the builder and all-args constructor
     * leave steps null unless given.
     */
    AgentSelfServiceSteps steps = new AgentSelfServiceSteps();
}
