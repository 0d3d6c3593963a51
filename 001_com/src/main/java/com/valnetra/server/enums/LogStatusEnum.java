/*
 * Constant status values OK, FAIL and IN_PROGRESS, paired with log records.
 */
package com.valnetra.server.enums;

public enum LogStatusEnum {
    OK,
    FAIL,
    IN_PROGRESS
}
