package com.valnetra.server.enums;

/**
 * Chooses how MySQL is locked for a snapshot: instance backup lock or table flush.
 */
public enum MysqlSnapshotLockType {
    LOCK_INSTANCE_FOR_BACKUP,
    FLUSH_TABLES_WITH_READ_LOCK
}
