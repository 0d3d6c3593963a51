/*
 * Severity level attached to an error: ERROR or WARNING.
 */
package com.valnetra.server.model.representation;

public enum ErrorSeverity {
    ERROR,
    WARNING
}
