package com.valnetra.server.enums;

/**
 * constants for type of masking-configurations
 */
public enum MaskingOptimizationType {
    /**
     * This is the only constant, so values() always holds one entry.
     */
    PERFORMANCE
}
