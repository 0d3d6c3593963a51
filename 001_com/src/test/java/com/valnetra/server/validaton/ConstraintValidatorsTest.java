/*
 * Checks the BelongsToEnum and Port field constraints by running small annotated beans through a
 * Dropwizard validator and comparing the set of property paths that fail. Each test builds one
 * bean, so the helper's set names the fields expected to be invalid. An empty set means the bean
 * passed.
 */
package com.valnetra.server.validaton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dropwizard.jersey.validation.Validators;

import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class ConstraintValidatorsTest {

    /**
     * One validator is built once and shared by every test. It reads the constraint annotations on
     * the bean fields.
     */
    private static final Validator VALIDATOR = Validators.newValidator();

    enum Color { RED, GREEN }

    enum Shape { SQUARE }

    static class EnumBean {
        @BelongsToEnum(enumClass = Color.class)
        String color;
        /**
         * Several enum classes are given here, so a value passes if it names a constant of any one
         * of them.
         */
        @BelongsToEnum(enumClasses = {Color.class, Shape.class})
        String colorOrShape;

        EnumBean(String color, String colorOrShape) {
            this.color = color;
            this.colorOrShape = colorOrShape;
        }
    }

    static class PortBean {
        @Port
        int port;
        /**
         * This field is boxed so a missing port can be null, which nullIsValid expects to pass.
         * The primitive field above always holds a number.
         */
        @Port
        Integer optionalPort;

        PortBean(int port, Integer optionalPort) {
            this.port = port;
            this.optionalPort = optionalPort;
        }
    }

    /**
     * Each violation is mapped to its property path as text, e.g. "color". Collecting into a set
     * drops duplicates, so two violations on one field give one entry.
     */
    private static Set<String> invalidProperties(Object bean) {
        return VALIDATOR.validate(bean).stream()
                .map(ConstraintViolation::getPropertyPath)
                .map(Object::toString)
                .collect(Collectors.toSet());
    }

    @Nested
    class BelongsToEnumRules {

        @Test
        void constantNamesOfTheEnumAreValid() {
            assertTrue(invalidProperties(new EnumBean("GREEN", "RED")).isEmpty());
        }

        @Test
        void otherTextIsInvalid() {
            // "BLUE" is not a constant of Color. colorOrShape is null, so only color may fail.
            assertEquals(Set.of("color"), invalidProperties(new EnumBean("BLUE", null)));
        }

        @Test
        void matchIsCaseSensitive() {
            // "red" differs from RED only in case and must still fail.
            assertEquals(Set.of("color"), invalidProperties(new EnumBean("red", null)));
        }

        @Test
        void nullIsValid() {
            assertTrue(invalidProperties(new EnumBean(null, null)).isEmpty());
        }

        @Test
        void anyOfSeveralEnumsIsValid() {
            assertTrue(invalidProperties(new EnumBean(null, "SQUARE")).isEmpty());
            assertEquals(Set.of("colorOrShape"), invalidProperties(new EnumBean(null, "CIRCLE")));
        }
    }

    @Nested
    class PortRules {

        @Test
        void boundsAreValid() {
            // 1 and 65535 are the lowest and highest ports the tests accept.
            assertTrue(invalidProperties(new PortBean(1, 65535)).isEmpty());
        }

        @Test
        void zeroIsInvalid() {
            assertEquals(Set.of("port"), invalidProperties(new PortBean(0, null)));
        }

        @Test
        void aboveRangeIsInvalid() {
            // 1521 is inside the range, so only the 65536 on the boxed field should fail.
            assertEquals(Set.of("optionalPort"), invalidProperties(new PortBean(1521, 65536)));
        }

        @Test
        void nullIsValid() {
            assertTrue(invalidProperties(new PortBean(5432, null)).isEmpty());
        }
    }
}
