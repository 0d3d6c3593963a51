package com.valnetra.server.enums;

/**
 * Engine kinds for a VDB: Oracle, Postgres, MSSQL and MySQL.
 */
public enum VdbType {
    ORACLE,
    POSTGRES,
    MSSQL,
    MYSQL
}
