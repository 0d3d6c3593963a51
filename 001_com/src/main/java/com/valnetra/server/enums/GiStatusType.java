package com.valnetra.server.enums;

/**
 * Names two GI checks: Oracle block change tracking and Oracle edition.
 */
public enum GiStatusType {
    CHECK_ORACLE_BLOCK_CHANGE_TRACKING,
    CHECK_ORACLE_EDITION
}
