package com.valnetra.server.validaton;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/** The annotated number must be a TCP port, 1 to 65535. Null is valid; combine with @NotNull. */
@Documented
@Constraint(validatedBy = PortValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Port {

    String message() default "must be a port number from 1 to 65535";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
