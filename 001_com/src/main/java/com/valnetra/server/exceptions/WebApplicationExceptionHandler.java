/*
 * Turns a WebApplicationException into a JSON response whose body is a Dropwizard ErrorMessage
 * holding the status and the exception's message.
 */
package com.valnetra.server.exceptions;

import io.dropwizard.jersey.errors.ErrorMessage;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

final class WebApplicationExceptionHandler {
    private WebApplicationExceptionHandler() {
    }

    static Response toResponse(WebApplicationException exception) {
        // The status is read from the exception's own response, so a NotFoundException gives 404
        // both in the response status and in the body.
        int status = exception.getResponse().getStatus();
        return Response.status(status)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new ErrorMessage(status, exception.getMessage()))
                .build();
    }
}
