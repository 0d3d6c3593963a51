/*
 * Models one database schema by name, holding its tables and SQL-based objects in sets that order
 * elements by their compareTo. The single add methods insert one element, the plural ones replace
 * the whole set, and the getters return HashSet copies. Sorting uses the name only, but equals and
 * hashCode also take both sets into account.
 */
package com.valnetra.server.model.db;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

@JsonInclude(JsonInclude.Include.NON_NULL)

public class DbSchema implements Comparable<DbSchema> {

    @ApiModelProperty(value = "Name of the schema", example = "dbo")
    private String name;

    @ApiModelProperty(value = "Set of tables within the schema")
    private Set<DbTable> tables = new TreeSet<>();

    @ApiModelProperty(value = "Set of programmability objects")
    private Set<DbSqlBasedObject> sqlBasedObjects = new TreeSet<>();

    public boolean addTable(DbTable table) {
        return tables.add(table);
    }

    /**
     * Clears first, so afterwards the set holds exactly tablesList and not the union with earlier
     * tables.
     */
    public void addTables(Collection<DbTable> tablesList) {
        this.tables.clear();
        this.tables.addAll(tablesList);
    }

    public Set<DbTable> getTables() {
        // Changes to the returned copy leave the schema's own set untouched, and the copy does not
        // keep the sorted order.
        return new HashSet<>(tables);
    }

    public boolean addSqlBasedObject(DbSqlBasedObject sqlBasedObject) {
        return sqlBasedObjects.add(sqlBasedObject);
    }

    public void addSqlBasedObjects(Collection<DbSqlBasedObject> sqlBasedObjectsList) {
        this.sqlBasedObjects.clear();
        this.sqlBasedObjects.addAll(sqlBasedObjectsList);
    }

    public Set<DbSqlBasedObject> getSqlBasedObjects() {
        return new HashSet<>(sqlBasedObjects);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DbSchema)) return false;
        DbSchema dbSchema = (DbSchema) o;
        return Objects.equals(name, dbSchema.name) &&
                Objects.equals(tables, dbSchema.tables) &&
                Objects.equals(sqlBasedObjects, dbSchema.sqlBasedObjects);
    }

    @Override
    public int hashCode() {
        // Starts from Objects.hash(name), which is 31 plus the name's hash, then folds each
        // element in as 31*result + hash in the sets' iteration order.
        int result = Objects.hash(name);
        for (DbTable table : tables) {
            result = 31 * result + table.hashCode();
        }
        for (DbSqlBasedObject dbSqlBasedObject : sqlBasedObjects) {
            result = 31 * result + dbSqlBasedObject.hashCode();
        }
        return result;
    }

    @Override
    public int compareTo(DbSchema other) {
        // Orders by name alone, so the name must be non-null when schemas are sorted.
        return this.name.compareTo(other.name);
    }

    public String getName() {
        return name;
    }

    public DbSchema() {
    }

    public DbSchema(String name, Set<DbTable> tables, Set<DbSqlBasedObject> sqlBasedObjects) {
        this.name = name;
        this.tables = tables;
        this.sqlBasedObjects = sqlBasedObjects;
    }
}
