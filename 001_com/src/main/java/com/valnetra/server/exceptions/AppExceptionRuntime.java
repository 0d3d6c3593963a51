/*
 * Unchecked exception that only forwards a cause, a message or nothing to RuntimeException.
 */
package com.valnetra.server.exceptions;

public class AppExceptionRuntime extends RuntimeException {

    public AppExceptionRuntime(Throwable cause) {
        super(cause);
    }

    public AppExceptionRuntime(String message) {
        super(message);
    }

    public AppExceptionRuntime() {
        super();
    }
}
