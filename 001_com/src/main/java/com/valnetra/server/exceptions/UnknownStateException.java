/*
 * Checked exception that keeps its own copy of the message and returns it from getMessage.
 */
package com.valnetra.server.exceptions;

public class UnknownStateException extends Exception {

    private final String message;

    public UnknownStateException(String message) {
        super(message);
        this.message = message;
    }

    /**
     * Here getMessage returns null, because the override reads this field rather than the
     * superclass message.
     */
    public UnknownStateException() {
        this.message = null;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
