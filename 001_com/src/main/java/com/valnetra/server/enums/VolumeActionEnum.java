package com.valnetra.server.enums;

public enum VolumeActionEnum {
    //for GI, CLONES and Duplicates
    TAKE_SNAPSHOT,
    REMOUNT,
    START_VDB,
    //for VDBs and corresponding GI
    FORCE_STOP_VDB,
    STOP_VDB,
    REFRESH_VDB,
    //for all
    INFO,
    EDIT,
    //for GI (but not for RMAN)
    ROLLBACK,
    REFRESH_RMAN_GI,
    FORCE_STOP_REFRESH_RMAN_GI,
    ACTIVATE_LIVE_GI,
    //for Duplicates
    FORCE_STOP_DUPLICATE_CREATION,
    //for all GI if delete is possible
    DELETE,
    REFRESH_MSSQL_GI,
    FORCE_STOP_REFRESH_MSSQL_GI,
    REFRESH_MYSQL_GI,
    FORCE_STOP_REFRESH_MYSQL_GI,
    REFRESH_POSTGRES_GI,
    FORCE_STOP_REFRESH_POSTGRES_GI
}
