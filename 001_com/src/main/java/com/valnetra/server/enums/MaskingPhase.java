/*
 * Names the two masking phases, SCANNING and MASKING, as constants.
 */
package com.valnetra.server.enums;

public enum  MaskingPhase {
    SCANNING,
    MASKING
}
