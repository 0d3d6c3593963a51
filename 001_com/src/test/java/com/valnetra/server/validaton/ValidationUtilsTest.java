/*
 * Exercises ValidationUtils: validate on a bean with standard constraints, validateHost on
 * addresses and host names, and validateEmail on addresses. Every rejection the tests expect is an
 * IllegalArgumentException. For a bean, the message must name each failing property followed by ":
 * ".
 */
package com.valnetra.server.validaton;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ValidationUtilsTest {

    static class Bean {
        /**
         * NotBlank fails for null, for "" and for whitespace-only text such as " ".
         */
        @NotBlank
        final String name;
        /**
         * Size(max = 3) lets null and up to three characters pass, so "abcd" fails.
         */
        @Size(max = 3)
        final String code;

        Bean(String name, String code) {
            this.name = name;
            this.code = code;
        }
    }

    @Nested
    class Validate {

        @Test
        void validBeanPasses() {
            assertDoesNotThrow(() -> ValidationUtils.validate(new Bean("pool", "abc")));
        }

        @Test
        void violationsAreListedByProperty() {
            // Both fields break their constraint here, so the message must list both, not only the
            // first violation found.
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> ValidationUtils.validate(new Bean(" ", "abcd")));
            assertAll(
                    () -> assertTrue(e.getMessage().contains("name: "), e.getMessage()),
                    () -> assertTrue(e.getMessage().contains("code: "), e.getMessage()));
        }

        @Test
        void nullBeanIsRejected() {
            assertThrows(IllegalArgumentException.class, () -> ValidationUtils.validate(null));
        }
    }

    @Nested
    class ValidateHost {

        @ParameterizedTest
        @ValueSource(strings = {"10.0.0.15", "fe80::1", "localhost", "db-01.example.com"})
        void acceptsAddressesAndHostNames(String host) {
            assertDoesNotThrow(() -> ValidationUtils.validateHost(host));
        }

        @ParameterizedTest
        @ValueSource(strings = {"", " ", "256.1.1.1", "10.0.0", "-db.example.com", "db..example.com", "db host", " db.example.com"})
        void rejectsOthers(String host) {
            assertThrows(IllegalArgumentException.class, () -> ValidationUtils.validateHost(host));
        }

        @Test
        void rejectsNull() {
            assertThrows(IllegalArgumentException.class, () -> ValidationUtils.validateHost(null));
        }
    }

    @Nested
    class ValidateEmail {

        @ParameterizedTest
        @ValueSource(strings = {"admin@example.com", "first.last+tag@mail.example.org", "ops@[10.0.0.1]"})
        void acceptsAddresses(String email) {
            assertDoesNotThrow(() -> ValidationUtils.validateEmail(email));
        }

        @ParameterizedTest
        @ValueSource(strings = {"", "admin", "admin@", "@example.com", "ad min@example.com", "admin..x@example.com",
                "admin@exa..mple.com", "admin@10.0.0.1"})
        void rejectsOthers(String email) {
            assertThrows(IllegalArgumentException.class, () -> ValidationUtils.validateEmail(email));
        }
    }
}
