/*
 * Describes one table's metadata for API output: its name, its row count, and sorted sets of
 * columns, indices and foreign keys. The bulk addX methods clear a set and refill it, the single
 * adds insert one element, and the getters return copies, so callers cannot change the table
 * through them. Indices and foreign keys sort by name through their compareTo, so a second entry
 * with a name already present is rejected. Equality compares the name, the row count, the column
 * names in set order, and the index and foreign-key sets, and hashing uses only names from those
 * sets.
 */
package com.valnetra.server.model.db;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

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

    @ApiModelProperty(value = "Table name", example = "employees")
    private String name;

    @ApiModelProperty(value = "Number of rows in the table", example = "1000")
    private long rowCount;

    // Columns with the same name are treated as one; otherwise ordered by position, then name
    private final Set<Column> columns = new TreeSet<>((c1, c2)
            -> c1.name.equals(c2.name) ? 0 : c1.position != c2.position
            ? Integer.compare(c1.position, c2.position) : c1.name.compareTo(c2.name));
    /**
     * Sorted by Index.compareTo, which looks at the name alone, so index names must be non-null.
     * An index whose name is already present is not stored, even when its type or columns differ.
     */
    private final Set<Index> indices = new TreeSet<>();
    /**
     * Uses the same by-name ordering through ForeignKey.compareTo, so a second key with an
     * existing name is dropped.
     */
    private final Set<ForeignKey> foreignKeys = new TreeSet<>();

    /**
     * Example: with id at 1, name at 2 and age at 2, iteration gives id, age, name, because
     * position comes first and the name breaks the tie. If the set holds only id at 1, adding id
     * at 5 compares as 0 and is dropped, so position 1 is kept.
     */
    public void addColumn(Column column) {
        columns.add(column);
    }

    /**
     * Replaces the columns rather than appending to them, and repeats within columnList collapse
     * under the set's comparator.
     */
    public void addColumns(Collection<Column> columnList) {
        this.columns.clear();
        this.columns.addAll(columnList);
    }

    /**
     * Returns a new list in the set's order, by position and then by name, so editing the list
     * leaves the table unchanged.
     */
    public List<Column> getColumns() {
        return new ArrayList<>(columns);
    }

    /**
     * Returns false when an index with the same name is already present.
     */
    public boolean addIndex(Index index) {
        return indices.add(index);
    }

    public void addIndices(Collection<Index> indicesList) {
        this.indices.clear();
        this.indices.addAll(indicesList);
    }

    /**
     * Returns a HashSet copy, so the name order is lost. Each Index is hashed on the way in, which
     * reads its type, so the type must be non-null.
     */
    public Set<Index> getIndices() {
        return new HashSet<>(indices);
    }

    public boolean addForeignKey(ForeignKey foreignKey) {
        return foreignKeys.add(foreignKey);
    }

    public void addForeignKeys(Collection<ForeignKey> foreignKeyList) {
        this.foreignKeys.clear();
        this.foreignKeys.addAll(foreignKeyList);
    }

    /**
     * Returns an unordered HashSet copy; hashing each key reads its name, its referenced table and
     * both of its column sets.
     */
    public Set<ForeignKey> getForeignKeys() {
        return new HashSet<>(foreignKeys);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DbTable)) return false;
        DbTable other = (DbTable) o;
        if (!Objects.equals(this.name, other.name) || !Objects.equals(this.rowCount, other.rowCount)) {
            return false;
        }

        // Column names are compared pairwise in each set's iteration order, so types and positions
        // are ignored but order matters. For example, a at 1 and b at 2 against b at 1 and a at 2
        // are unequal.
        Iterator<Column> it1 = columns.iterator();
        Iterator<Column> it2 = other.columns.iterator();

        while (it1.hasNext() && it2.hasNext()) {
            if (!Objects.equals(it1.next().getName(), it2.next().getName())) {
                return false;
            }
        }

        // If one table still has columns left after a matching prefix, the two tables are unequal.
        if (it1.hasNext() || it2.hasNext()) {
            return false;
        }


        // TreeSet equality first checks the sizes, then looks each index up using the set's name
        // ordering. Two tables whose indices share the same names therefore pass this check even
        // if their types or columns differ.
        if (!Objects.equals(this.indices, other.indices)) return false;

        // The same name-based lookup applies to foreign keys, so their referenced tables and
        // column sets do not affect this result.
        return Objects.equals(this.foreignKeys, other.foreignKeys);
    }

    @Override
    public int hashCode() {
        // Objects.hash copes with a null table name, but every later step calls hashCode on
        // element names directly, so those names must be non-null.
        int result = Objects.hash(name);
        result = 31 * result + Long.hashCode(rowCount);
        for (Column column : columns) {
            result = 31 * result + column.getName().hashCode();
        }
        for (Index index : indices) {
            result = 31 * result + index.getName().hashCode();
        }
        for (ForeignKey foreignKey : foreignKeys) {
            result = 31 * result + foreignKey.getName().hashCode();
        }
        return result;
    }

    @Override
    public int compareTo(DbTable other) {
        // Orders tables by name only; a null name on either side throws.
        return this.name.compareTo(other.name);
    }

    public String getName() {
        return name;
    }

    public long getRowCount() {
        return rowCount;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)

    public static class Index implements Comparable<Index> {

        @ApiModelProperty(value = "Name of the index", example = "idx_user_id")
        private String name;

        @ApiModelProperty(value = "Type of the index (UNIQUE | NOT_UNIQUE)", example = "UNIQUE")
        private IndexType type;

        /**
         * Keeps insertion order and drops a repeated column name, in which case addColumn returns
         * false.
         */
        private final Set<String> columns = new LinkedHashSet<>();

        public boolean addColumn(String column) {
            return this.columns.add(column);
        }

        public void addColumns(Collection<String> columnsList) {
            this.columns.clear();
            this.columns.addAll(columnsList);
        }

        public Set<String> getColumns() {
            return new LinkedHashSet<>(columns);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Index)) return false;
            Index that = (Index) o;
            return Objects.equals(this.name, that.name) &&
                    Objects.equals(this.type, that.type) &&
                    Objects.equals(this.columns, that.columns);
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(name);
            // The type is dereferenced here, so hashing an Index that has no type throws
            // NullPointerException.
            result = 31 * result + type.hashCode();
            for (String column : columns) {
                result = 31 * result + column.hashCode();
            }
            return result;
        }

        @Override
        public int compareTo(Index other) {
            return this.name.compareTo(other.name);
        }

        public String getName() {
            return name;
        }

        public IndexType getType() {
            return type;
        }

        public Index() {
        }

        public Index(String name, IndexType type) {
            this.name = name;
            this.type = type;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)

    public static class Column {

        @ApiModelProperty(value = "Name of the column", example = "user_id")
        private String name;

        @ApiModelProperty(value = "Data type of the column", example = "VARCHAR(255)")
        private String type;

        @ApiModelProperty(value = "Position of the column in the table", example = "1")
        private int position;

        @Override
        public String toString() {
            return String.format("Column{name='%s', type='%s', position=%d}",
                    name, type, position);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Column)) return false;
            Column that = (Column) o;
            // Equality uses name and type only. Position plays no part here, unlike the ordering
            // of the table's column set.
            return Objects.equals(this.name, that.name) && Objects.equals(this.type, that.type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, type);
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

        public Column() {
        }

        public Column(String name, String type, int position) {
            this.name = name;
            this.type = type;
            this.position = position;
        }
    }

    public enum IndexType {UNIQUE, NOT_UNIQUE}

    @JsonInclude(JsonInclude.Include.NON_NULL)

    public static class ForeignKey implements Comparable<ForeignKey> {

        @ApiModelProperty(value = "Name of the foreign key constraint", example = "fk_user_address")
        private String name;

        @ApiModelProperty(value = "Name of the referenced table", example = "addresses")
        private String referencedTableName;

        @ApiModelProperty(value = "Columns in the current table that form the foreign key", example = "[\"address_id\"]")
        private Set<String> basedColumns;

        @ApiModelProperty(value = "Columns in the referenced table that the foreign key points to", example = "[\"id\"]")
        private Set<String> referenceColumns;

        public Set<String> getBasedColumns() {
            // Returns a copy that keeps the stored set's iteration order. After the no-arg
            // constructor the field stays null, and this throws.
            return new LinkedHashSet<>(basedColumns);
        }

        public Set<String> getReferenceColumns() {
            return new LinkedHashSet<>(referenceColumns);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ForeignKey)) return false;
            ForeignKey that = (ForeignKey) o;
            return Objects.equals(name, that.name) &&
                    Objects.equals(referencedTableName, that.referencedTableName) &&
                    Objects.equals(basedColumns, that.basedColumns) &&
                    Objects.equals(referenceColumns, that.referenceColumns);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, referencedTableName, (basedColumns), (referenceColumns));
        }

        @Override
        public int compareTo(ForeignKey other) {
            return this.name.compareTo(other.name);
        }

        public String getName() {
            return name;
        }

        public String getReferencedTableName() {
            return referencedTableName;
        }

        public ForeignKey() {
        }

        /**
         * Both column sets are stored as passed, so later changes the caller makes to them show
         * through here.
         */
        public ForeignKey(String name, String referencedTableName, Set<String> basedColumns, Set<String> referenceColumns) {
            this.name = name;
            this.referencedTableName = referencedTableName;
            this.basedColumns = basedColumns;
            this.referenceColumns = referenceColumns;
        }
    }

    public DbTable() {
    }

    public DbTable(String name, long rowCount) {
        this.name = name;
        this.rowCount = rowCount;
    }
}
