/*
 * Four database kinds with a lookup that returns null instead of throwing.
 */
package com.valnetra.server.enums;

public enum DatabaseTypesEnum {
    ORACLE, MYSQL, POSTGRES, CSV;

    /**
     * Exact, case-sensitive name match; "oracle" or null returns null.
     */
    public static DatabaseTypesEnum fromString(String value) {
        for (DatabaseTypesEnum databaseTypesEnum : values()) {
            if (databaseTypesEnum.name().equals(value)) {
                return databaseTypesEnum;
            }
        }
        return null;
    }

}
