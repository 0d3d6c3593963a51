package com.valnetra.server.enums;

/**
 * Volume kinds, split by isGiVolume into GI volumes and the rest.
 */
public enum VolumeType {
    GI_LIVE,
    GI_RMAN,
    GI_RMAN_STANDBY,
    CLONE,
    DUPLICATE,
    GI_RAC,
    VDB,
    MSSQL_GI_NATIVE_BACKUP,
    RDS_ORA_GI_RMAN,
    RDS_MSSQL_GI_BACKUP,
    AZURE_MSSQL_GI_BACKUP,
    MYSQL_GI_XTRA_BACKUP,
    RDS_MYSQL_GI,
    PG_GI_NATIVE_BACKUP;

    /**
     * Only CLONE, DUPLICATE and VDB return false, so any constant added later counts as a GI
     * volume by default.
     */
    public boolean isGiVolume() {
        switch (this) {
            case CLONE:
            case DUPLICATE:
            case VDB:
                return false;
            default:
                return true;
        }
    }
}
