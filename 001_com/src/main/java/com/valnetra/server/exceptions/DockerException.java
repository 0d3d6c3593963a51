/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.valnetra.server.exceptions;

public class DockerException extends Exception {
    public DockerException(String message) {
        super(message);
    }
}
