/*
 * Turns every Throwable that reaches the JAX-RS layer into an HTTP response, after logging it with
 * a random 64-bit ID. A WebApplicationException is handed to WebApplicationExceptionHandler, a
 * Jackson JsonMappingException becomes a 400 JSON error with a shortened message, and anything
 * else becomes a 500 from DefaultExceptionHandler that carries the logged ID.
 */
package com.valnetra.server.exceptions;

import com.fasterxml.jackson.databind.JsonMappingException;

import io.dropwizard.jersey.errors.ErrorMessage;

import java.util.concurrent.ThreadLocalRandom;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class AccExceptionMapper implements ExceptionMapper<Throwable> {

    private static final Logger logger = LoggerFactory.getLogger(AccExceptionMapper.class);

    @Override
    public Response toResponse(Throwable exception) {
        // Logging runs before the type checks, so every exception gets logged, but only the 500
        // path passes the ID back to the client.
        long id = logException(exception);
        if (exception instanceof WebApplicationException) {
            return WebApplicationExceptionHandler.toResponse((WebApplicationException) exception);
        } else if (exception instanceof JsonMappingException) {
            // The split matches the letters "at" anywhere, even inside a word, and keeps only the
            // text before the first match.
            String message = "Error during performing request: " + exception.getMessage().split("at")[0];
            if(message.contains(" (through")){
                message = message.substring(0, message.indexOf(" (through"));
            }
            return Response.status(Response.Status.BAD_REQUEST.getStatusCode())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new ErrorMessage(Response.Status.BAD_REQUEST.getStatusCode(), message))
                    .build();

        }
        return DefaultExceptionHandler.toResponse(exception, id);
    }

    private long logException(Throwable e) {
        long id = ThreadLocalRandom.current().nextLong();
        // The ID prints as 16 zero-padded hex digits, the same format DefaultExceptionHandler
        // uses, so both can be matched.
        logger.error(String.format("Error handling a request: %016x", id), e);
        return id;
    }
}
