/*
 * Models a database object defined by SQL source, such as a trigger, function, view or stored
 * procedure, with its name, kind and code. Sorting uses the name alone, while equality and hashing
 * use all three fields.
 */
package com.valnetra.server.model.db;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DbSqlBasedObject implements Comparable<DbSqlBasedObject> {

    public enum DbSqlBasedObjectType {
        TRIGGER,
        FUNCTION,
        VIEW,
        STORED_PROCEDURE
    }

    private String name;
    private DbSqlBasedObjectType type;
    private String sqlCode;

    @Override
    public int compareTo(DbSqlBasedObject that) {
        // Only names are compared, so in a sorted set two objects with the same name but different
        // type or code count as one. A null name throws NullPointerException.
        return this.name.compareTo(that.name);
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof DbSqlBasedObject)) {
            return false;
        }
        DbSqlBasedObject that = (DbSqlBasedObject) o;
        // Name and sqlCode are compared null-safely, and the enum type is compared by identity.
        return Objects.equals(this.name, that.name)
                && this.type == that.type
                && Objects.equals(this.sqlCode, that.sqlCode);
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals, so equal objects hash alike.
        return Objects.hash(name, type, sqlCode);
    }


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
}
