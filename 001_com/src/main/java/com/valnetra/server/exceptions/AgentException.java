package com.valnetra.server.exceptions;

/**
 * An agent (GI, target or cloud) or the masking application answered with an error or could not be reached.
 * Resources answer it with 400 Bad Request.
 */
public class AgentException extends Exception {

    public AgentException(String message) {
        super(message);
    }
}
