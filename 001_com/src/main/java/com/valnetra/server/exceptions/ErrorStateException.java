/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.valnetra.server.exceptions;

public class ErrorStateException extends Exception {
    public ErrorStateException(String message) {
        super(message);
    }
}
