/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.valnetra.server.exceptions;

public class ForbiddenException extends RuntimeException {
    public ForbiddenException(String message) {
        super(message);
    }
}
