/*
 * Names six process states for agents, from ABSENT through NOT_FOUND.
 */
package com.valnetra.server.enums;

public enum AgentProcessStatus {
    ABSENT,
    IN_PROGRESS,
    UP,
    STOPPED,
    ERROR,
    NOT_FOUND
}
