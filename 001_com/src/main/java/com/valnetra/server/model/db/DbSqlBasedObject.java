/*
 * Describes a named programmability object of one of four kinds together with its SQL text, and
 * null fields are left out of JSON.
 */
package com.valnetra.server.model.db;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DbSqlBasedObject implements Comparable<DbSqlBasedObject> {

    @ApiModelProperty(value = "Name of the programmability object", example = "my_procedure")
    private String name;

    @ApiModelProperty(value = "Type of the SQL-based object (TRIGGER, FUNCTION, VIEW, STORED_PROCEDURE)", example = "FUNCTION")
    private DbSqlBasedObjectType type;

    @ApiModelProperty(value = "The contents of the object", example = "begin select 1 into my_var from dual; end;")
    private String sqlCode;

    public DbSqlBasedObject() {
    }

    public DbSqlBasedObject(String name, DbSqlBasedObjectType type, String sqlCode) {
        this.name = name;
        this.type = type;
        this.sqlCode = sqlCode;
    }

    public String getName() {
        return name;
    }

    public DbSqlBasedObjectType getType() {
        return type;
    }

    public String getSqlCode() {
        return sqlCode;
    }

    public static enum DbSqlBasedObjectType {TRIGGER, FUNCTION, VIEW, STORED_PROCEDURE}

    /**
     * Sorts by name only, while equals checks name, type and sqlCode. As a result, in a TreeSet
     * such as DbSchema's, two objects with the same name count as one and the second add returns
     * false, even when their type or code differs.
     */
    @Override
    public int compareTo(DbSqlBasedObject other) {
        return this.name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DbSqlBasedObject)) return false;
        DbSqlBasedObject that = (DbSqlBasedObject) o;
        return Objects.equals(name, that.name) &&
                type == that.type &&
                Objects.equals(sqlCode, ((DbSqlBasedObject) o).sqlCode);
    }

    /**
     * Hashes the same three fields that equals compares, so equal objects always share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, type, sqlCode);
    }
}
