/*
 * Four status values for a VDB: UP, STOPPED, ERROR, IN_PROGRESS.
 */
package com.valnetra.server.enums;

public enum VdbStatus {
    UP,
    STOPPED,
    ERROR,
    IN_PROGRESS
}
