package com.valnetra.server.enums;

/**
 * Names ten operation kinds, such as TAKE_SNAPSHOT and CREATE_GI, used with locking.
 */
public enum LockActionEnum {

    TAKE_SNAPSHOT,
    CREATE_CLONE,
    START_VDB,
    UPDATE_SRC_DB,
    DELETE,
    UPDATE_POOL,
    REDUCE_POOL,
    ACTIVATE_LIVE_DB,
    CREATE_GI,
    UPDATE_GI,

}
