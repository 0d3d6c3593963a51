/*
 * Deserializes user requests with Dropwizard's object mapper and validates them with its
 * validator. The property paths of every violation are collected, so a test can compare the exact
 * set of failing fields.
 */
package com.valnetra.server.model.representation.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;
import io.dropwizard.jersey.validation.Validators;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;

/**
 * A user request bound from JSON and validated the way a resource receives it ({@code @NotNull @Valid} body).
 */
class RequestBindingTest {

    /**
     * The mapper Dropwizard configures by default.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
    private static final Validator VALIDATOR = Validators.newValidator();

    /**
     * Returns paths such as login or email; an empty set means the request passes.
     */
    private static Set<String> invalidProperties(Object request) {
        return VALIDATOR.validate(request).stream()
                .map(ConstraintViolation::getPropertyPath)
                .map(Object::toString)
                .collect(Collectors.toSet());
    }

    @Test
    void validCreateUserRequestBindsAndPasses() throws Exception {
        CreateUserRequest request = MAPPER.readValue("{\"authType\":\"LOCAL\",\"login\":\"john\",\"password\":\"secret\","
                + "\"email\":\"john@example.com\",\"admin\":false,\"roles\":[\"00000022\"]}", CreateUserRequest.class);

        assertEquals("john", request.getLogin());
        assertEquals(List.of("00000022"), request.getRoles());
        // With all fields present, the request has no violation.
        assertTrue(invalidProperties(request).isEmpty());
    }

    @Test
    void blankLoginAndMalformedEmailFail() throws Exception {
        CreateUserRequest request = MAPPER.readValue("{\"authType\":\"LOCAL\",\"login\":\"  \",\"email\":\"not-an-email\"}",
                CreateUserRequest.class);

        // Exactly login and email fail: a login of two spaces counts as blank, while the missing
        // password and roles add no violation.
        assertEquals(Set.of("login", "email"), invalidProperties(request));
    }

    @Test
    void updateUserRequestNeedsTheId() throws Exception {
        UpdateUserRequest request = MAPPER.readValue("{\"authType\":\"LOCAL\",\"login\":\"john\",\"email\":\"john@example.com\"}",
                UpdateUserRequest.class);

        // A body that would be fine for creation fails only on the missing id.
        assertEquals(Set.of("id"), invalidProperties(request));
    }
}
