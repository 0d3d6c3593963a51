/*
 * Unchecked exception that carries only a message, passed to RuntimeException.
 */
package com.valnetra.server.exceptions;

public class NotFoundException extends RuntimeException {

    public NotFoundException(String msg) {
        super(msg);
    }
}
