/*
 * Backs @BelongsToEnum: initialize gathers the constant names of every enum class the annotation
 * names into allowedNames, and isValid then accepts null or any text exactly equal to one of those
 * names.
 */
package com.valnetra.server.validaton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class BelongsToEnumValidator implements ConstraintValidator<BelongsToEnum, CharSequence> {

    private final Set<String> allowedNames = new HashSet<>();

    @Override
    public void initialize(BelongsToEnum annotation) {
        // The None default is filtered out, so @BelongsToEnum(enumClasses = {A.class, B.class})
        // allows the names of both A and B, and a name found in both counts once.
        Stream.concat(Stream.of(annotation.enumClass()), Arrays.stream(annotation.enumClasses()))
                .filter(enumClass -> enumClass != BelongsToEnum.None.class)
                .flatMap(enumClass -> Arrays.stream(enumClass.getEnumConstants()))
                .map(Enum::name)
                .forEach(allowedNames::add);
        if (allowedNames.isEmpty()) {
            throw new IllegalArgumentException("@BelongsToEnum needs enumClass or enumClasses with at least one constant");
        }
    }

    @Override
    public boolean isValid(CharSequence value, ConstraintValidatorContext context) {
        // The comparison is case-sensitive: with a constant RED, "red" is not valid.
        return value == null || allowedNames.contains(value.toString());
    }
}
