/*
 * Turns a Jersey validation failure into a 400 response whose ErrorMessage body holds one line per
 * constraint violation, joined with newlines.
 */
package com.valnetra.server.exceptions;

import io.dropwizard.jersey.errors.ErrorMessage;
import io.dropwizard.jersey.validation.JerseyViolationException;

import java.util.stream.Collectors;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.commons.lang3.StringUtils;

public class JerseyViolationExceptionMapper implements ExceptionMapper<JerseyViolationException> {

    /**
     * Lazily matches everything up to and including the first "argN." segment, e.g.
     * "create.arg0.name" becomes "name".
     */
    private static final String INDEXED_ARG_REGEX = "^(.*?)arg\\d+\\.";

    @Override
    public Response toResponse(JerseyViolationException exception) {
        String message = exception.getConstraintViolations().stream().map(constraintViolation -> {
            String fullPropertyPath = constraintViolation.getPropertyPath().toString();
            String propertyPath = fullPropertyPath.replaceFirst(INDEXED_ARG_REGEX, "");
            // A blank path still adds an empty first part, so that line starts with a space, e.g.
            // " must not be null".
            return String.join(" ",
                    StringUtils.isBlank(propertyPath) ? "" : propertyPath + ":",
                    constraintViolation.getMessage()
            );
        }).collect(Collectors.joining("\n"));

        return Response.status(Response.Status.BAD_REQUEST)
                .entity(new ErrorMessage(Response.Status.BAD_REQUEST.getStatusCode(), message))
                .build();
    }
}
