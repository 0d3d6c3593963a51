package com.valnetra.server.exceptions;

/**
 * The resource (volume, pool, DB home ...) is locked by another running operation.
 * Resources answer it with 409 Conflict.
 */
public class ResourceLockException extends Exception {

    public ResourceLockException(String message) {
        super(message);
    }
}
