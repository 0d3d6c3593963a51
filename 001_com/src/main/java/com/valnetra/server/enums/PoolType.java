package com.valnetra.server.enums;

/**
 * Main or secondary pool; each constant keeps a matching text value.
 */
public enum PoolType {
    MAIN("MAIN"),
    SECONDARY("SECONDARY"),
    ;
    private String value;

    PoolType(String value) {
        this.value = value;
    }
}
