package com.valnetra.server.enums;

/**
 * Tracks a database scan outcome: success, failure, or still running.
 */
public enum DbScanResultType {
    SUCCESS,
    FAILED,
    IN_PROGRESS;
}
