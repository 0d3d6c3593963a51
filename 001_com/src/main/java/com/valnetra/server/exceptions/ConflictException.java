package com.valnetra.server.exceptions;

/**
 * The request conflicts with the current state (the object already exists, is still in use, is locked ...).
 * Resources answer it with 409 Conflict.
 */
public class ConflictException extends Exception {

    public ConflictException(String message) {
        super(message);
    }

    public ConflictException(Throwable cause) {
        super(cause);
    }
}
