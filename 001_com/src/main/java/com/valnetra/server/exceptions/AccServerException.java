/*
 * Unchecked server exception that carries an ErrorSeverity, which defaults to ERROR and is
 * replaced only through the message-plus-severity constructor.
 */
package com.valnetra.server.exceptions;

import com.valnetra.server.model.representation.ErrorSeverity;

public class AccServerException extends RuntimeException {

    private ErrorSeverity severity = ErrorSeverity.ERROR;

    public AccServerException(Throwable cause) {
        super(cause);
    }

    public AccServerException(String message) {
        super(message);
    }

    public AccServerException(String message, ErrorSeverity severity) {
        super(message);
        this.severity = severity;
    }

    public AccServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public AccServerException() {
        super();
    }

    /**
     * Folds the code into the message text, e.g. (404, "missing") gives "404:missing"; the code is
     * not stored on its own.
     */
    public AccServerException(int resultCode, String message) {
        super(resultCode + ":" + message);
    }

    public ErrorSeverity getSeverity() {
        return severity;
    }
}
