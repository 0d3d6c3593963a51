/*
 * Models one database table as a name, a row count and sorted, deduplicated sets of columns,
 * indexes and foreign keys, with a nested type for each part. Columns sit in a TreeSet ordered by
 * position, and indexes and foreign keys in TreeSets ordered by name, so each ordering rule also
 * decides which entries are duplicates. The bulk add methods replace a set's contents, and the
 * getters return copies.
 */
package com.valnetra.server.model.db;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DbTable implements Comparable<DbTable> {
    private String name;
    private long rowCount;

    /**
     * Entries with the same name compare as 0, so a column named like an existing one is dropped
     * whatever its position; other columns sort by position, with name as tie-break. For example,
     * adding ("id",1) then ("id",3) keeps only the first, and ("b",2) with ("a",2) iterates a
     * before b.
     */
    private final Set<Column> columns = new TreeSet<Column>((c1, c2) ->
            c1.name.equals(c2.name)
                    ? 0
                    : c1.position != c2.position
                    ? Integer.compare(c1.position, c2.position)
                    : c1.name.compareTo(c2.name)
    );
    private final Set<Index> indices = new TreeSet<>();
    private final Set<ForeignKey> foreignKeys = new TreeSet<>();

    /**
     * Returns nothing, so a caller cannot tell whether the column was dropped as a same-name
     * duplicate.
     */
    public void addColumn(Column column) {
        columns.add(column);
    }

    /**
     * Clears first, so the result holds only the given columns, deduplicated by the comparator
     * above; an empty collection leaves the table with no columns.
     */
    public void addColumns(Collection<Column> columnList) {
        columns.clear();
        columns.addAll(columnList);
    }

    /**
     * The list follows the set's ordering, so columns come out by position; changing the list
     * leaves the table untouched.
     */
    public List<Column> getColumns() {
        return new ArrayList<>(columns);
    }

    /**
     * Index.compareTo looks only at the name, so this returns false and keeps the old index when
     * one with the same name is present, even if type or columns differ.
     */
    public boolean addIndex(Index index) {
        return indices.add(index);
    }

    public void addIndices(Collection<Index> indicesList) {
        indices.clear();
        indices.addAll(indicesList);
    }

    public Set<Index> getIndices() {
        return new HashSet<>(indices);
    }

    /**
     * Same name-only rule as for indexes: a foreign key whose name is already present is not
     * added.
     */
    public boolean addForeignKey(ForeignKey foreignKey) {
        return foreignKeys.add(foreignKey);
    }

    public void addForeignKeys(Collection<ForeignKey> foreignKeyList) {
        foreignKeys.clear();
        foreignKeys.addAll(foreignKeyList);
    }

    public Set<ForeignKey> getForeignKeys() {
        return new HashSet<>(foreignKeys);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DbTable)) {
            return false;
        }
        DbTable other = (DbTable) o;

        // Objects.equals boxes both row counts to Long, which compares their values.
        if (!Objects.equals(name, other.name)
                || !Objects.equals(rowCount, other.rowCount)) {
            return false;
        }

        // columns are compared by name, in their sorted order
        Iterator<Column> it1 = columns.iterator();
        Iterator<Column> it2 = other.columns.iterator();
        // Only names are compared, so tables whose columns differ only in type or position are
        // still equal.
        while (it1.hasNext() && it2.hasNext()) {
            if (!Objects.equals(it1.next().getName(), it2.next().getName())) {
                return false;
            }
        }
        // A leftover column on either side means the counts differ.
        if (it1.hasNext() || it2.hasNext()) {
            return false;
        }

        return sameEntries(indices, other.indices)
                && sameEntries(foreignKeys, other.foreignKeys);
    }

    /**
     * Walks both sets in step and compares entries pairwise with equals, so it relies on both
     * iterating in the same order; here both are TreeSets sorted by name. Because sizes are
     * checked first, i2 cannot run out before i1. Example: indexes {a, b} against {a, c} fail at
     * the second pair.
     */
    private static <T> boolean sameEntries(Set<T> a, Set<T> b) {
        if (a.size() != b.size()) {
            return false;
        }
        Iterator<T> i1 = a.iterator();
        Iterator<T> i2 = b.iterator();
        while (i1.hasNext()) {
            if (!Objects.equals(i1.next(), i2.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes in only the names of columns, indexes and foreign keys, in each set's sorted
        // order; tables equal under equals share all of these, so they get the same hash.
        int result = Objects.hash(name);
        result = 31 * result + Long.hashCode(rowCount);
        for(Column column: columns) {
            result = 31 * result + column.getName().hashCode();
        }
        for(Index index : indices) {
            result = 31 * result + index.getName().hashCode();
        }
        for(ForeignKey foreignKey : foreignKeys) {
            result = 31 * result + foreignKey.getName().hashCode();
        }
        return result;
    }

    @Override
    public int compareTo(DbTable other) {
        return name.compareTo(other.name);
    }



    public DbTable() {
    }

    public DbTable(String name, long rowCount) {
        this.name = name;
        this.rowCount = rowCount;
    }

    public String getName() {
        return name;
    }

    public long getRowCount() {
        return rowCount;
    }

    /**
     * Equality uses all four fields, but ordering uses the name alone, so inside a table's TreeSet
     * two foreign keys with the same name count as one.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ForeignKey implements Comparable<ForeignKey> {
        private String name;
        private String referencedTableName;
        private Set<String> basedColumns;
        private Set<String> referenceColumns;

        /**
         * Returns a copy in the stored set's iteration order; a key built with the no-argument
         * constructor has null column sets, and copying null throws NullPointerException.
         */
        public Set<String> getBasedColumns() {
            return new LinkedHashSet<>(basedColumns);
        }

        public Set<String> getReferenceColumns() {
            return new LinkedHashSet<>(referenceColumns);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ForeignKey)) {
                return false;
            }
            ForeignKey that = (ForeignKey) o;
            // The column sets are compared with Set.equals, which ignores order, so the same
            // columns listed differently still match.
            return Objects.equals(this.name, that.name)
                    && Objects.equals(this.referencedTableName, that.referencedTableName)
                    && Objects.equals(this.basedColumns, that.basedColumns)
                    && Objects.equals(this.referenceColumns, that.referenceColumns);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, referencedTableName, basedColumns, referenceColumns);
        }

        @Override
        public int compareTo(ForeignKey that) {
            return this.name.compareTo(that.name);
        }

        public ForeignKey() {
        }

        public ForeignKey(String name, String referencedTableName,
                          Set<String> basedColumns,
                          Set<String> referenceColumns) {
            this.name = name;
            this.referencedTableName = referencedTableName;
            this.basedColumns = basedColumns;
            this.referenceColumns = referenceColumns;
        }

        public String getName() {
            return name;
        }

        public String getReferencedTableName() {
            return referencedTableName;
        }

    }

    public enum IndexType {
        UNIQUE,
        NOT_UNIQUE
    }

    /**
     * Keeps its columns in insertion order; the name alone orders it and marks duplicates in a
     * table's index set.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Index implements Comparable<Index> {
        private String name;
        private IndexType type;
        private final Set<String> columns = new LinkedHashSet<>();

        /**
         * Returns false and keeps the first position when the column is already listed.
         */
        public boolean addColumn(String column) {
            return columns.add(column);
        }

        public void addColumns(Collection<String> columnsList) {
            columns.clear();
            columns.addAll(columnsList);
        }

        public Set<String> getColumns() {
            return new LinkedHashSet<>(columns);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Index)) {
                return false;
            }
            Index that = (Index) o;
            // Column sets are compared with Set.equals, so their order does not matter here.
            return Objects.equals(this.name, that.name)
                    && Objects.equals(this.type, that.type)
                    && Objects.equals(this.columns, that.columns);
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(name);
            result = 31 * result + type.hashCode();
            for(String column: columns) {
                result = 31 * result + column.hashCode();
            }
            return result;
        }

        @Override
        public int compareTo(Index that) {
            return this.name.compareTo(that.name);
        }


        public Index() {
        }

        public Index(String name, IndexType type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public IndexType getType() {
            return type;
        }
    }

    /**
     * Not Comparable; its order in a table comes from the comparator on DbTable.columns. Equality
     * covers name and type but not position.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Column {
        private String name;
        private String type;
        private int position;

        @Override
        public String toString() {
            // For example, ("id", "int", 1) prints as Column{name='id', type='int', position=1};
            // null fields print as null.
            return String.format("Column{name='%s', type='%s', position=%d}", name, type, position);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Column)) {
                return false;
            }
            Column that = (Column) o;
            return Objects.equals(this.name, that.name) && Objects.equals(this.type, that.type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, type);
        }


        public Column() {
        }

        public Column(String name, String type, int position) {
            this.name = name;
            this.type = type;
            this.position = position;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public int getPosition() {
            return position;
        }
    }
}
