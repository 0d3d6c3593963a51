package com.valnetra.server.enums;

/**
 * Lists source database types and folds each into the generic masking database kind.
 */
public enum SourceDatabaseType {
    GI_LIVE,
    GI_RMAN,
    GI_RMAN_STANDBY,
    PG_GI_LIVE,
    PG_GI_NATIVE_BACKUP,
    MSSQL_GI_LIVE,
    MSSQL_GI_NATIVE_BACKUP,
    RDS_ORA_GI_RMAN,
    RDS_MSSQL_GI_BACKUP,
    AZURE_MSSQL_GI_BACKUP,
    MYSQL_GI_XTRA_BACKUP,
    RDS_MYSQL_GI;

    /**
     * Groups the constants by engine, so RDS_ORA_GI_RMAN gives ORACLE and RDS_MYSQL_GI gives
     * MYSQL. A constant with no case reaches default and throws IllegalArgumentException naming
     * it, and null throws NullPointerException from the switch.
     */
    public static DatabaseTypeMasking toGenericDatabaseType(SourceDatabaseType sourceDatabaseType) {
        switch (sourceDatabaseType) {
            case GI_LIVE:
            case GI_RMAN:
            case GI_RMAN_STANDBY:
            case RDS_ORA_GI_RMAN:
                return DatabaseTypeMasking.ORACLE;

            case PG_GI_LIVE:
            case PG_GI_NATIVE_BACKUP:
                return DatabaseTypeMasking.POSTGRESQL;

            case MSSQL_GI_LIVE:
            case MSSQL_GI_NATIVE_BACKUP:
            case RDS_MSSQL_GI_BACKUP:
                return DatabaseTypeMasking.MSSQL;

            case MYSQL_GI_XTRA_BACKUP:
            case RDS_MYSQL_GI:
                return DatabaseTypeMasking.MYSQL;

            default:
                throw new IllegalArgumentException("Unsupported source database type: " + sourceDatabaseType);
        }
    }
}
