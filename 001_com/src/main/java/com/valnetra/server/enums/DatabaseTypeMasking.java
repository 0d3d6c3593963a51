/*
 * Lists the data store kinds known to masking, and maps source database type strings onto some of
 * them.
 */
package com.valnetra.server.enums;

public enum DatabaseTypeMasking {
    H2_IN_MEMORY,
    ORACLE,
    DB2_LUW,
    DB2_ZOS,
    POSTGRESQL,
    MSSQL,
    MYSQL,
    MARIADB,
    SAP_HANA,
    CSV,
    FIXED_SIZE_FILE,
    MONGODB;

    /**
     * Covers the Oracle, PostgreSQL and MSSQL names listed here; for example "GI_RMAN_STANDBY"
     * returns ORACLE. Any other string raises IllegalArgumentException, and null raises
     * NullPointerException from the switch.
     */
    public static DatabaseTypeMasking fromSourceDatabase(String sourceDatabase) {
        switch (sourceDatabase) {
            case "GI_LIVE":
            case "GI_RMAN":
            case "GI_RMAN_STANDBY":
            case "RDS_ORA_GI_RMAN":
                return ORACLE;
            case "PG_GI_LIVE":
            case "PG_GI_NATIVE_BACKUP":
                return POSTGRESQL;

            case "MSSQL_GI_LIVE":
            case "MSSQL_GI_NATIVE_BACKUP":
            case "RDS_MSSQL_GI_BACKUP":
            case "AZURE_MSSQL_GI_BACKUP":
                return MSSQL;
        }
        throw new IllegalArgumentException("no database type found");
    }
}
