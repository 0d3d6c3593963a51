/*
 * Builds the 500 JSON error response for exceptions with no specific mapping, putting the
 * exception's message and the logged ID in the body so a client's report can be found in the log.
 */
package com.valnetra.server.exceptions;


import io.dropwizard.jersey.errors.ErrorMessage;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

final class DefaultExceptionHandler {
    private DefaultExceptionHandler() {
    }

    static Response toResponse(Throwable exception, long id) {
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new ErrorMessage(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                        formatErrorMessage(id, exception)))
                .build();
    }

    private static String formatErrorMessage(long id, Throwable e) {
        // A null exception message prints as "null".
        return String.format("Error during performing request: %s. It has been logged (ID %016x).", e.getMessage(), id);
    }
}
