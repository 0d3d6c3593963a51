package com.valnetra.server.enums;

/**
 * Three severity levels for events: INFO, WARNING and ERROR.
 */
public enum EventSeverity {
    INFO, WARNING, ERROR
}
