/*
 * Distinguishes the two agent roles, Source and Target.
 */
package com.valnetra.server.enums;

public enum AgentType {
    Source,
    Target
}
