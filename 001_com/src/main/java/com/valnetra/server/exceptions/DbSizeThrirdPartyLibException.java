/*
 * Checked exception, so callers must catch or declare it; its constructors pass a message, a cause
 * or both straight to Exception.
 */
package com.valnetra.server.exceptions;

public class DbSizeThrirdPartyLibException extends Exception {

    public DbSizeThrirdPartyLibException(Throwable cause) {
        super(cause);
    }

    public DbSizeThrirdPartyLibException(String message) {
        super(message);
    }

    public DbSizeThrirdPartyLibException(String message, Throwable cause) {
        super(message, cause);
    }

    public DbSizeThrirdPartyLibException() {
        super();
    }

    /**
     * Puts the code before the message, e.g. (2, "fail") becomes "2:fail".
     */
    public DbSizeThrirdPartyLibException(int resultCode, String message) {
        super(resultCode + ":" + message);
    }
}
