package com.valnetra.server.enums;

/**
 * Describes possible values for ZFS "sync" property.
 */
public enum ZfsSyncType {

    /**
     * Synchronous requests are disabled.
     */
    DISABLED,

    /**
     * Synchronous request is treated as specified.  (standard)
     */
    ENABLED,

    /**
     * Sync is enabled only while the VDB is starting up.
     */
    ENABLED_DURING_VDB_STARTUP_ONLY,
};
