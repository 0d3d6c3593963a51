package com.valnetra.server.enums;

/**
 * constant type of creation from masking source
 */
public enum MaskingCreationType {
    /**
     * This is the only constant, so values() always has one element.
     */
    VIRTUALIZATION
}
