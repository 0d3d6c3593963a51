/*
 * Holds a database name and its schemas, kept as a set that callers can fill one at a time or
 * replace in bulk.
 */
package com.valnetra.server.model.db;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DbDefinition {
    private String dbName;
    /**
     * TreeSet keeps schemas ordered and de-duplicated by DbSchema's compareTo, not by equals.
     */
    private Set<DbSchema> dbSchemas = new TreeSet<>();

    public boolean addSchema(DbSchema schema) {
        return dbSchemas.add(schema);
    }

    public void addSchemas(Collection<DbSchema> schemas) {
        // Clearing first makes this replace the contents rather than append to them.
        dbSchemas.clear();
        dbSchemas.addAll(schemas);
    }

    public String getDbName() {
        return dbName;
    }

    public Set<DbSchema> getDbSchemas() {
        return dbSchemas;
    }


    public DbDefinition() {
    }

    public DbDefinition(String dbName, Set<DbSchema> dbSchemas) {
        this.dbName = dbName;
        // The given set is stored without copying, so its ordering rules apply.
        this.dbSchemas = dbSchemas;
    }
}
