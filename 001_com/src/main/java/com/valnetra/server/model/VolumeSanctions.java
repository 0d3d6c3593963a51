/*
 * Two fixed sanction states, each exposing a negative long code through getValue: ALLOWED is -1
 * and FORBIDDEN is -2.
 */
package com.valnetra.server.model;

public enum VolumeSanctions {
    ALLOWED(-1),
    FORBIDDEN(-2),
    ;

    private final long value;

    VolumeSanctions(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
