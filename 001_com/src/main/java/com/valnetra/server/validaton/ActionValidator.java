package com.valnetra.server.validaton;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A check to run before an action: the value is fetched lazily (only when the check runs) and handed to the
 * validator, which throws when the action is not allowed (for example
 * {@code ActionValidator.of(() -> giVolumeId, eventService::validateLicenseAgainstGi)}).
 */
public final class ActionValidator<T> {

    private final Supplier<? extends T> valueSupplier;
    private final Consumer<? super T> validator;

    private ActionValidator(Supplier<? extends T> valueSupplier, Consumer<? super T> validator) {
        this.valueSupplier = Objects.requireNonNull(valueSupplier, "valueSupplier");
        this.validator = Objects.requireNonNull(validator, "validator");
    }

    public static <T> ActionValidator<T> of(Supplier<? extends T> valueSupplier, Consumer<? super T> validator) {
        return new ActionValidator<>(valueSupplier, validator);
    }

    /** Fetches the value and runs the validator on it; the validator's exception propagates. */
    public void validate() {
        validator.accept(valueSupplier.get());
    }
}
