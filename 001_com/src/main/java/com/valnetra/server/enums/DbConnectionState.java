package com.valnetra.server.enums;

/**
 * Records a database connection result: OK, ERROR, UNKNOWN or NONE.
 */
public enum DbConnectionState {
    OK,
    ERROR,
    UNKNOWN,
    NONE
}
