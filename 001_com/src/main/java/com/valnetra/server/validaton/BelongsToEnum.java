package com.valnetra.server.validaton;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated string must be the name of a constant of {@link #enumClass()} or of one of {@link #enumClasses()}
 * (exact, case-sensitive, as {@code Enum.valueOf} reads it). Null is valid; combine with @NotNull/@NotBlank.
 */
@Documented
@Constraint(validatedBy = BelongsToEnumValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface BelongsToEnum {

    Class<? extends Enum<?>> enumClass() default None.class;

    Class<? extends Enum<?>>[] enumClasses() default {};

    String message() default "must be a member of the enumeration";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /** Default of {@link #enumClass()}: no enumeration given. */
    enum None {
    }
}
