/*
 * Unchecked exception that carries only a message, passed to RuntimeException.
 */
package com.valnetra.server.exceptions;

public class ObjectBusyException extends RuntimeException {

    public ObjectBusyException(String message) {
        super(message);
    }
}
