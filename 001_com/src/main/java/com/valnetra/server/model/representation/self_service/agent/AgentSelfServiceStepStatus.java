/*
 * Lists step states, where NOT_RUN marks a step not yet started.
 */
package com.valnetra.server.model.representation.self_service.agent;

public enum AgentSelfServiceStepStatus {
    NOT_RUN,IN_PROGRESS, COMPLETED, ERROR
}
