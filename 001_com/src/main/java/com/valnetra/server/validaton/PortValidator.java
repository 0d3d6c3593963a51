/*
 * Backs @Port: null passes, and any other number passes only when it is a whole number from 1 to
 * 65535.
 */
package com.valnetra.server.validaton;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class PortValidator implements ConstraintValidator<Port, Number> {

    public static final int MIN_PORT = 1;
    public static final int MAX_PORT = 65535;

    @Override
    public boolean isValid(Number value, ConstraintValidatorContext context) {
        if (value == null) {
            return true;
        }
        long port = value.longValue();
        // Comparing doubleValue with the long rejects fractions: 80.5 becomes 80 as a long, and
        // 80.5 != 80.0, so it fails.
        return value.doubleValue() == port && port >= MIN_PORT && port <= MAX_PORT;
    }
}
