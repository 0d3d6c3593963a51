/*
 * Reduces source database type names to four engines; fromSourceDatabase groups the strings by
 * engine and rejects any it does not know.
 */
package com.valnetra.server.enums;

public enum DatabaseType {
    ORACLE,
    POSTGRES,
    MSSQL,
    MYSQL;


    /**
     * Matches exact, case-sensitive strings, so "RDS_MSSQL_GI_BACKUP" gives MSSQL. A lowercase or
     * unknown name falls out of the switch into IllegalArgumentException, and a null argument
     * makes the switch throw NullPointerException.
     */
    public static DatabaseType fromSourceDatabase(String sourceDatabase) {
        switch (sourceDatabase) {
            case "GI_LIVE":
            case "GI_RMAN":
            case "GI_RMAN_STANDBY":
            case "RDS_ORA_GI_RMAN": {
                return ORACLE;
            }
            case "PG_GI_LIVE":
            case "PG_GI_NATIVE_BACKUP": {
                return POSTGRES;
            }

            case "MSSQL_GI_LIVE":
            case "MSSQL_GI_NATIVE_BACKUP":
            case "RDS_MSSQL_GI_BACKUP":
            case "AZURE_MSSQL_GI_BACKUP": {
                return MSSQL;
            }
            case "MYSQL_GI_XTRA_BACKUP":
            case "RDS_MYSQL_GI": {
                return MYSQL;

            }
        }
        throw new IllegalArgumentException("no database type found");
    }

}
