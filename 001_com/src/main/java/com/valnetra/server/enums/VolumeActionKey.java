package com.valnetra.server.enums;

/**
 * Description of volume actions availability
 */
public enum VolumeActionKey {
    //for GI on not active
    ADM_GI_LIVE_NOT_ACTIVE,
    ADM_GI_AZURE_NOT_ACTIVE, //all others possible activities are impossible
    //for active GI
    ADM_GI_LIVE_ACTIVE,
    //ADM GI
    ADM_GI,
    ADM_GI_NO_ROLLBACK,
    ADM_GI_REFRESH,
    ADM_GI_REFRESH_NO_FORCE_STOP,
    //ADM GI AZURE
    ADM_GI_AZURE, //same actions like ADM_GI_MYSQL but with delete
    /**
     * This name starts with AMD_, so exact-name lookups must use that spelling.
     */
    AMD_GI_AZURE_REFRESH, //same actions like ADM_GI_MYSQL_REFRESH but with delete
    //ADM GI MYSQL
    ADM_GI_MYSQL_NO_ROLLBACK,
    ADM_GI_MYSQL,
    ADM_GI_MYSQL_REFRESH,
    //ADM GI POSTGRES
    ADM_GI_POSTGRES_NO_ROLLBACK,
    ADM_GI_POSTGRES,
    ADM_GI_POSTGRES_REFRESH,
    //ADM_CLONES
    ADM_CLONE,
    /**
     * Each ADM_CLONE key is followed by a matching _ZOMBIE variant.
     */
    ADM_CLONE_ZOMBIE,
    ADM_CLONE_NO_ROLLBACK,
    ADM_CLONE_ZOMBIE_NO_ROLLBACK,
    ADM_CLONE_START,
    ADM_CLONE_ZOMBIE_START,
    //ADM Duplicates
    ADM_DUPLICATE,
    ADM_DUPLICATE_START,
    //ADM VDBs
    ADM_VDB,
    ADM_VDB_STOP, //with force stop vdb corresponding GI if exists and if volume is not received clone
    //NA CLONE
    NA_CLONE,
    NA_CLONE_ZOMBIE,
    NA_CLONE_START,
    NA_CLONE_ZOMBIE_START,
    //NA VDB
    NA_VDB,
    NA_VDB_STOP,
    //NA GI
    NA_GI,
    NA_GI_REFRESH,
    NA_GI_LIVE_ACTIVE,
    NA_GI_AZURE_ACTIVE, //all other possible activities are impossible
    NA_GI_LIVE_NOT_ACTIVE,
    NA_GI_AZURE_NOT_ACTIVE,
    NA_GI_AZURE_REFRESH, //not allowed delete in azure gi, just possible refresh
    NA_GI_MYSQL,
    NA_GI_MYSQL_REFRESH,
    NA_GI_POSTGRES,
    NA_GI_POSTGRES_REFRESH
}
