package com.valnetra.server.enums;

import java.math.BigDecimal;

/**
 * Size units, each a power of a base the caller supplies.
 */
public enum SizeUnit {
    T(4),
    G(3),
    M(2),
    K(1),
    B(0);

    private final int power;

    /**
     * Case-sensitive, so "G" works and "g" returns null; null input throws NullPointerException,
     * which the catch does not handle.
     */
    public static SizeUnit fromString(String unit) {
        try {
            return SizeUnit.valueOf(unit);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Raises the base to this unit's power: with base 1024, M gives 1048576 and B gives 1.
     */
    public BigDecimal calcFactor(BigDecimal baseFactor) {
        return baseFactor.pow(power);
    }

    SizeUnit(int power) {
        this.power = power;
    }
}
