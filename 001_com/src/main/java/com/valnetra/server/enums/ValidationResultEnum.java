/*
 * Three possible validation outcomes are given: VALID, EXPIRED or ABSENT.
 */
package com.valnetra.server.enums;

public enum ValidationResultEnum {
    VALID, EXPIRED, ABSENT
}
