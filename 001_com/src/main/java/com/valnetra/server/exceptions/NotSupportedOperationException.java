package com.valnetra.server.exceptions;

/**
 * Exception type for case when operation is not supported
 */
public class NotSupportedOperationException extends AccServerException {

    public NotSupportedOperationException(String msg) {
        super(msg);
    }
}
