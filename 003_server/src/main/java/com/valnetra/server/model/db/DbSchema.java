/*
 * Models a database schema as a name plus sets of tables and SQL-based objects, with value
 * equality and ordering by name. The default sets are TreeSets, so their ordering rule decides
 * what counts as a duplicate, and the getters hand out unordered HashSet copies.
 */
package com.valnetra.server.model.db;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DbSchema implements Comparable<DbSchema> {

    private String name;
    private Set<DbTable> tables = new TreeSet<>();
    private Set<DbSqlBasedObject> sqlBasedObjects = new TreeSet<>();

    public boolean addTable(DbTable table) {
        return tables.add(table);
    }

    /**
     * Clears before adding, so this replaces all tables; tables that share a name collapse to one
     * because DbTable compares by name.
     */
    public void addTables(Collection<DbTable> tablesList) {
        tables.clear();
        tables.addAll(tablesList);
    }

    public Set<DbTable> getTables() {
        return new HashSet<>(tables);
    }

    public boolean addSqlBasedObject(DbSqlBasedObject sqlBasedObject) {
        return sqlBasedObjects.add(sqlBasedObject);
    }

    public void addSqlBasedObjects(Collection<DbSqlBasedObject> sqlBasedObjectsList) {
        sqlBasedObjects.clear();
        sqlBasedObjects.addAll(sqlBasedObjectsList);
    }

    public Set<DbSqlBasedObject> getSqlBasedObjects() {
        return new HashSet<>(sqlBasedObjects);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DbSchema)) {
            return false;
        }
        DbSchema dbSchema = (DbSchema) o;
        // Both sets are compared as HashSet copies, so the elements' equals and hashCode decide,
        // not the order or comparator of the stored sets.
        return Objects.equals(name, dbSchema.name)
                && sameElements(tables, dbSchema.tables)
                && sameElements(sqlBasedObjects, dbSchema.sqlBasedObjects);
    }

    private static boolean sameElements(Set<?> a, Set<?> b) {
        if (a == null || b == null) {
            return a == b;
        }
        return new HashSet<>(a).equals(new HashSet<>(b));
    }

    @Override
    public int hashCode() {
        // Folds in element hashes in each set's iteration order, which for the default TreeSets is
        // sorted.
        int result = Objects.hash(name);
        for(DbTable table: this.tables) {
            result = 31 * result + table.hashCode();
        }
        for(DbSqlBasedObject dbSqlBasedObject: this.sqlBasedObjects) {
            result = 31 * result + dbSqlBasedObject.hashCode();
        }
        return result;
    }

    @Override
    public int compareTo(DbSchema other) {
        // Orders by name alone; a null name on either side throws NullPointerException.
        return name.compareTo(other.name);
    }


    public String getName() {
        return name;
    }


    public DbSchema() {
    }

    /**
     * Stores the given sets themselves, not copies, so later add calls write into the caller's
     * sets and follow that set type's duplicate rules.
     */
    public DbSchema(String name, Set<DbTable> tables, Set<DbSqlBasedObject> sqlBasedObjects) {
        this.name = name;
        this.tables = tables;
        this.sqlBasedObjects = sqlBasedObjects;
    }
}
