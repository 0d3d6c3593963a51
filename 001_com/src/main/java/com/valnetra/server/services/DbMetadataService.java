/*
 * Builds a tree of DbDiffResultNode objects that shows how a left list of database definitions
 * differs from a right one, at database, schema, table, column, index, foreign key and SQL-based
 * object level. compareDbs uses the filtered helpers, which emit only nodes whose change type is
 * in the caller's allowed set and leave out anything unchanged. fullCompareDbs uses the overloads
 * without that set, which emit a node for every object, UNCHANGED included, and visit names in
 * sorted order. At each level both sides are keyed by name and the name sets are merged; each name
 * is then NEW (right only), REMOVED (left only) or compared further, and a parent becomes MODIFIED
 * when a child differs.
 */
package com.valnetra.server.services;

import com.valnetra.server.model.db.DbDefinition;
import com.valnetra.server.model.db.DbDiffResultNode;
import com.valnetra.server.model.db.DbDiffResultNode.ChangeType;
import com.valnetra.server.model.db.DbSchema;
import com.valnetra.server.model.db.DbSqlBasedObject;
import com.valnetra.server.model.db.DbSqlBasedObject.DbSqlBasedObjectType;
import com.valnetra.server.model.db.DbTable;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice provides one shared instance; the only field is the logger, and every comparison works on
 * its arguments and locals alone, so calls need no particular order.
 */
@Singleton
public class DbMetadataService {
	
	private static final Logger logger = LoggerFactory.getLogger(DbMetadataService.class);

    @Inject
    public DbMetadataService() {
    	// Logs at debug level when an instance is created, which under singleton scope happens
    	// once per injector.
    	logger.debug("{} created", this.getClass().getSimpleName());
    }
    

    /**
     * Returns only differences whose change type is in allowedChangeTypes, and an unchanged
     * database yields no node. A database missing on the left is reported as NEW, with its whole
     * content expanded by buildDbNode, and one missing on the right as REMOVED. Results follow
     * HashSet iteration order, so the order of the returned list is unspecified.
     */
    public List<DbDiffResultNode> compareDbs(List<DbDefinition> dbLeft, List<DbDefinition> dbRight , Set<ChangeType> allowedChangeTypes) {
        // Collectors.toMap throws IllegalStateException when two definitions on the same side
        // share a database name, so names must be unique within each list; the same rule holds for
        // every name-keyed map below.
        Map<String, DbDefinition> leftMap = dbLeft.stream()
                .collect(Collectors.toMap(DbDefinition::getDbName, d -> d));
        Map<String, DbDefinition> rightMap = dbRight.stream()
                .collect(Collectors.toMap(DbDefinition::getDbName, d -> d));

        // The union lets a single loop visit each database name once, whether it exists on one
        // side or both.
        Set<String> allDbNames = new HashSet<>();
        allDbNames.addAll(leftMap.keySet());
        allDbNames.addAll(rightMap.keySet());

        List<DbDiffResultNode> result = new ArrayList<>();

        for (String dbName : allDbNames) {
            DbDefinition leftDb = leftMap.get(dbName);
            DbDefinition rightDb = rightMap.get(dbName);

            // Each name comes from at least one map, so a null leftDb means rightDb is set.
            // Example: with left {a}, right {a, b} and NEW allowed, b gets a NEW node, and a gets
            // a node only if its schemas differ.
            if (leftDb == null && allowedChangeTypes.contains(ChangeType.NEW)) {
                result.add(buildDbNode(rightDb, ChangeType.NEW));
            } else if (rightDb == null && leftDb!=null  && allowedChangeTypes.contains(ChangeType.REMOVED)) {
                result.add(buildDbNode(leftDb, ChangeType.REMOVED));
            } else if (leftDb != null && rightDb != null) {
                // Both exist, compare schemas
                List<DbDiffResultNode> schemaDiffs = compareSchemas(leftDb.getDbSchemas(), rightDb.getDbSchemas(), allowedChangeTypes);
                // A database present on both sides is added as MODIFIED, with no detail text, only
                // when at least one schema difference passed the filter.
                if (!schemaDiffs.isEmpty()) {
                    DbDiffResultNode dbNode = new DbDiffResultNode("DATABASE", dbName, ChangeType.MODIFIED, null);
                    dbNode.addChildren(schemaDiffs);
                    result.add(dbNode);
                }
            }
        }
        return result;
    }
    /**
     * Produces a complete tree: every database name from either side gets a node, UNCHANGED ones
     * included. TreeSet visits names in ascending String order, so the output order is fixed, and
     * no change-type filter applies.
     */
    public List<DbDiffResultNode> fullCompareDbs(List<DbDefinition> dbLeft, List<DbDefinition> dbRight) {
        Map<String, DbDefinition> leftMap = dbLeft.stream()
                .collect(Collectors.toMap(DbDefinition::getDbName, d -> d));
        Map<String, DbDefinition> rightMap = dbRight.stream()
                .collect(Collectors.toMap(DbDefinition::getDbName, d -> d));

        Set<String> allDbNames = new TreeSet<>();
        allDbNames.addAll(leftMap.keySet());
        allDbNames.addAll(rightMap.keySet());

        List<DbDiffResultNode> result = new ArrayList<>();

        for (String dbName : allDbNames) {
            DbDefinition leftDb = leftMap.get(dbName);
            DbDefinition rightDb = rightMap.get(dbName);

            // Using an empty set for the missing side lets one schema comparison serve NEW and
            // REMOVED databases too: with the left empty, every schema and, recursively, every
            // table and SQL object comes back NEW, and with the right empty, REMOVED.
            List<DbDiffResultNode> schemaChildren = compareSchemas(
                    leftDb != null ? leftDb.getDbSchemas() : Collections.emptySet(),
                    rightDb != null ? rightDb.getDbSchemas() : Collections.emptySet()
            );

            DbDiffResultNode.ChangeType dbChangeType;
            // The database's own type is decided by presence first, so a NEW or REMOVED database
            // keeps that type whatever its children are; only a database present on both sides is
            // judged by its children.
            if (leftDb == null) {
                dbChangeType = DbDiffResultNode.ChangeType.NEW;
            } else if (rightDb == null) {
                dbChangeType = DbDiffResultNode.ChangeType.REMOVED;
            } else if (schemaChildren.stream().anyMatch(n -> n.getChangeType() != DbDiffResultNode.ChangeType.UNCHANGED)) {
                dbChangeType = DbDiffResultNode.ChangeType.MODIFIED;
            } else {
                dbChangeType = DbDiffResultNode.ChangeType.UNCHANGED;
            }

            DbDiffResultNode dbNode = new DbDiffResultNode("DATABASE", dbName, dbChangeType, null);
            dbNode.addChildren(schemaChildren);
            result.add(dbNode);
        }

        return result;
    }


    /**
     * Filtered schema comparison, following the same pattern as compareDbs. NEW and REMOVED
     * schemas are expanded by buildSchemaNode, while a schema on both sides becomes a MODIFIED
     * node only when its tables or SQL-based objects produce filtered differences. Order follows
     * HashSet and is unspecified.
     */
    private List<DbDiffResultNode> compareSchemas(Set<DbSchema> leftSchemas, Set<DbSchema> rightSchemas, Set<ChangeType> allowedChangeTypes) {
        Map<String, DbSchema> leftMap = leftSchemas.stream()
                .collect(Collectors.toMap(DbSchema::getName, s -> s));
        Map<String, DbSchema> rightMap = rightSchemas.stream()
                .collect(Collectors.toMap(DbSchema::getName, s -> s));

        Set<String> allSchemaNames = new HashSet<>();
        allSchemaNames.addAll(leftMap.keySet());
        allSchemaNames.addAll(rightMap.keySet());

        List<DbDiffResultNode> result = new ArrayList<>();

        for (String schemaName : allSchemaNames) {
            DbSchema left = leftMap.get(schemaName);
            DbSchema right = rightMap.get(schemaName);

            if (left == null && allowedChangeTypes.contains(ChangeType.NEW)) {
                result.add(buildSchemaNode(right, ChangeType.NEW));
            } else if (right == null && left!=null && allowedChangeTypes.contains(ChangeType.REMOVED)) {
                result.add(buildSchemaNode(left, ChangeType.REMOVED));
            } else if (left != null && right != null) {
                // Both exist, compare tables
            	List<DbDiffResultNode> tableDiffs = compareTables(left.getTables(), right.getTables(), allowedChangeTypes);

				// Compare SQL-based objects
                List<DbDiffResultNode> sqlObjectDiffs = compareSqlObjects(left.getSqlBasedObjects(), right.getSqlBasedObjects(), allowedChangeTypes);

				// If there are any differences (tables or SQL-based objects), add them to the result
                if (!tableDiffs.isEmpty() || !sqlObjectDiffs.isEmpty()) {
                    // Table nodes are added before the SQL object group nodes, so tables always
                    // come first inside a modified schema.
                    DbDiffResultNode schemaNode = new DbDiffResultNode("SCHEMA", schemaName, ChangeType.MODIFIED, null);
                    schemaNode.addChildren(tableDiffs);
                    schemaNode.addChildren(sqlObjectDiffs);
                    result.add(schemaNode);
                }
            }
        }
        return result;
    }

    
    /**
     * Full schema comparison used by fullCompareDbs. Every schema name, in sorted order, gets a
     * node whose children are table nodes followed by SQL object group nodes. Empty sets stand in
     * for a missing side, so every descendant of a one-sided schema is NEW or REMOVED.
     */
    private List<DbDiffResultNode> compareSchemas(Set<DbSchema> leftSchemas, Set<DbSchema> rightSchemas) {
        Map<String, DbSchema> leftMap = leftSchemas.stream()
                .collect(Collectors.toMap(DbSchema::getName, s -> s));
        Map<String, DbSchema> rightMap = rightSchemas.stream()
                .collect(Collectors.toMap(DbSchema::getName, s -> s));

        Set<String> allSchemas = new TreeSet<>();
        allSchemas.addAll(leftMap.keySet());
        allSchemas.addAll(rightMap.keySet());

        List<DbDiffResultNode> result = new ArrayList<>();

        for (String name : allSchemas) {
            DbSchema l = leftMap.get(name);
            DbSchema r = rightMap.get(name);

            List<DbDiffResultNode> tableChildren = compareTables(
                    l != null ? l.getTables() : Collections.emptySet(),
                    r != null ? r.getTables() : Collections.emptySet()
            );

            List<DbDiffResultNode> sqlChildren = compareSqlObjects(
                    l != null ? l.getSqlBasedObjects() : Collections.emptySet(),
                    r != null ? r.getSqlBasedObjects() : Collections.emptySet()
            );

            DbDiffResultNode.ChangeType change;
            if (l == null) {
                change = DbDiffResultNode.ChangeType.NEW;
            } else if (r == null) {
                change = DbDiffResultNode.ChangeType.REMOVED;
            } else if (tableChildren.stream().anyMatch(n -> n.getChangeType() != DbDiffResultNode.ChangeType.UNCHANGED) || isSqlBasedObjectModified(sqlChildren)) {
                change = DbDiffResultNode.ChangeType.MODIFIED;
            } else {
                change = DbDiffResultNode.ChangeType.UNCHANGED;
            }

            DbDiffResultNode schemaNode = new DbDiffResultNode("SCHEMA", name, change, null);
            schemaNode.addChildren(tableChildren);
            schemaNode.addChildren(sqlChildren);
            result.add(schemaNode);
        }

        return result;
    }

	/**
	 * Replaces each group node, meaning one with a null change type and at least one child, by its
	 * children, then reports whether any remaining node is not UNCHANGED. Example: a group holding
	 * x UNCHANGED and y MODIFIED flattens to two nodes and returns true; a group holding only x
	 * UNCHANGED returns false.
	 */
	private boolean isSqlBasedObjectModified(List<DbDiffResultNode> sqlChildren) {
		List<DbDiffResultNode> flatNodes = new ArrayList<>();
		for (DbDiffResultNode node : sqlChildren) {
			// Only one level is flattened; a null-typed node without children stays in the list as
			// it is, and since null is not UNCHANGED it counts as modified.
			if (node.getChangeType() == null && CollectionUtils.isNotEmpty(node.getChildren())) {
				flatNodes.addAll(node.getChildren());
			} else {
				flatNodes.add(node);
			}
		}
		return flatNodes.stream().anyMatch(n -> n.getChangeType() != DbDiffResultNode.ChangeType.UNCHANGED);
	}

    /**
     * Filtered table comparison. A table on both sides collects child nodes for row count, column,
     * index and foreign key differences, each gated by its own change type, and becomes a MODIFIED
     * table node only if at least one child was collected. NEW and REMOVED tables are leaf nodes
     * with no column detail.
     */
    private List<DbDiffResultNode> compareTables(Set<DbTable> leftTables, Set<DbTable> rightTables, Set<ChangeType> allowedChangeTypes) {
        Map<String, DbTable> leftMap = leftTables.stream()
                .collect(Collectors.toMap(DbTable::getName, t -> t));
        Map<String, DbTable> rightMap = rightTables.stream()
                .collect(Collectors.toMap(DbTable::getName, t -> t));

        Set<String> allTableNames = new HashSet<>();
        allTableNames.addAll(leftMap.keySet());
        allTableNames.addAll(rightMap.keySet());

        List<DbDiffResultNode> result = new ArrayList<>();

        for (String tableName : allTableNames) {
            DbTable left = leftMap.get(tableName);
            DbTable right = rightMap.get(tableName);

            if (left == null && allowedChangeTypes.contains(ChangeType.NEW)) {
                result.add(new DbDiffResultNode("TABLE", tableName, ChangeType.NEW, null));
            } else if (right == null && allowedChangeTypes.contains(ChangeType.REMOVED)) {
                result.add(new DbDiffResultNode("TABLE", tableName, ChangeType.REMOVED, null));
            } else if (left != null && right != null) {
                // All four kinds of table difference go into this one list, so under the table
                // node they appear as row count, then columns, then indices, then foreign keys.
                List<DbDiffResultNode> children = new ArrayList<>();

                // Row count comparison
                if (left.getRowCount() != right.getRowCount() && allowedChangeTypes.contains(ChangeType.ROW_COUNT_CHANGED)) {
                    // A row count difference needs ROW_COUNT_CHANGED in the allowed set; the child
                    // reuses kind "TABLE" and the table name, and rowCountDetails states the
                    // direction.
                    String detail = rowCountDetails(left.getRowCount(), right.getRowCount());
                    children.add(new DbDiffResultNode("TABLE", tableName, ChangeType.ROW_COUNT_CHANGED, detail));
                }

                // Column comparison
                Map<String, DbTable.Column> leftCols = left.getColumns().stream()
                        .collect(Collectors.toMap(DbTable.Column::getName, c -> c));
                // Columns are matched by name only, so a renamed column shows up as one REMOVED
                // and one NEW column rather than as a modification.
                Map<String, DbTable.Column> rightCols = right.getColumns().stream()
                        .collect(Collectors.toMap(DbTable.Column::getName, c -> c));

                Set<String> allColNames = new HashSet<>();
                allColNames.addAll(leftCols.keySet());
                allColNames.addAll(rightCols.keySet());

                for (String col : allColNames) {
                    DbTable.Column l = leftCols.get(col);
                    DbTable.Column r = rightCols.get(col);

                    if (l == null && allowedChangeTypes.contains(ChangeType.NEW)) {
                        children.add(new DbDiffResultNode("COLUMN", col, ChangeType.NEW, null));
                    } else if (r == null && allowedChangeTypes.contains(ChangeType.REMOVED)) {
                        children.add(new DbDiffResultNode("COLUMN", col, ChangeType.REMOVED, null));
                    } else if (l != null && r != null && allowedChangeTypes.contains(ChangeType.MODIFIED)) {
                        // Only the column type is compared, and Objects.equals treats two null
                        // types as equal. The detail text puts a Unicode escape character between
                        // the old and new types.
                        if (!Objects.equals(l.getType(), r.getType())) {
                            String detail = "Column type changed: " + l.getType() + " \u279e " + r.getType();
                            children.add(new DbDiffResultNode("COLUMN", col, ChangeType.MODIFIED, detail));
                        }
                    }
                }

                // Index comparison
                Map<String, DbTable.Index> leftIndices = left.getIndices().stream()
                        .collect(Collectors.toMap(DbTable.Index::getName, i -> i));
                Map<String, DbTable.Index> rightIndices = right.getIndices().stream()
                        .collect(Collectors.toMap(DbTable.Index::getName, i -> i));

                Set<String> allIndexNames = new HashSet<>();
                allIndexNames.addAll(leftIndices.keySet());
                allIndexNames.addAll(rightIndices.keySet());

                for (String name : allIndexNames) {
                    DbTable.Index l = leftIndices.get(name);
                    DbTable.Index r = rightIndices.get(name);

                    if (l == null && allowedChangeTypes.contains(ChangeType.NEW)) {
                        children.add(new DbDiffResultNode("INDEX", name, ChangeType.NEW, null));
                    } else if (r == null && allowedChangeTypes.contains(ChangeType.REMOVED)) {
                        children.add(new DbDiffResultNode("INDEX", name, ChangeType.REMOVED, null));
                    } else if (l != null && r != null && allowedChangeTypes.contains(ChangeType.MODIFIED)) {
                        // An index counts as modified when its type or its column collection
                        // differs. The column test uses the equals of whatever collection
                        // getColumns returns, so order matters if that is a List.
                        if (!l.getType().equals(r.getType()) || !l.getColumns().equals(r.getColumns())) {
                            children.add(new DbDiffResultNode("INDEX", name, ChangeType.MODIFIED, "Type or columns changed"));
                        }
                    }
                }

                // Foreign key comparison
                Map<String, DbTable.ForeignKey> leftFks = left.getForeignKeys().stream()
                        .collect(Collectors.toMap(DbTable.ForeignKey::getName, f -> f));
                Map<String, DbTable.ForeignKey> rightFks = right.getForeignKeys().stream()
                        .collect(Collectors.toMap(DbTable.ForeignKey::getName, f -> f));

                Set<String> allFkNames = new HashSet<>();
                allFkNames.addAll(leftFks.keySet());
                allFkNames.addAll(rightFks.keySet());

                for (String name : allFkNames) {
                    DbTable.ForeignKey l = leftFks.get(name);
                    DbTable.ForeignKey r = rightFks.get(name);

                    if (l == null && allowedChangeTypes.contains(ChangeType.NEW)) {
                        children.add(new DbDiffResultNode("FOREIGN_KEY", name, ChangeType.NEW, null));
                    } else if (r == null && allowedChangeTypes.contains(ChangeType.REMOVED)) {
                        children.add(new DbDiffResultNode("FOREIGN_KEY", name, ChangeType.REMOVED, null));
                    } else if (allowedChangeTypes.contains(ChangeType.MODIFIED) && l != null && r != null) {
                        // Foreign keys are compared on the referenced table, the based columns and
                        // the referenced columns, all through null-tolerant Objects.equals; the
                        // single detail text does not say which of the three changed.
                        if (!Objects.equals(l.getReferencedTableName(), r.getReferencedTableName()) ||
                            !Objects.equals(l.getBasedColumns(), r.getBasedColumns()) ||
                            !Objects.equals(l.getReferenceColumns(), r.getReferenceColumns())) {
                            children.add(new DbDiffResultNode("FOREIGN_KEY", name, ChangeType.MODIFIED, "Referenced table or columns changed"));
                        }
                    }
                }

                // A table present on both sides with no surviving children adds nothing, so
                // unchanged tables never appear in filtered output.
                if (!children.isEmpty()) {
                    DbDiffResultNode tableNode = new DbDiffResultNode("TABLE", tableName, ChangeType.MODIFIED, null);
                    tableNode.addChildren(children);
                    result.add(tableNode);
                }
            }
        }

        return result;
    }

	/**
	 * Builds the row count message, choosing the verb from the direction of the change. Example:
	 * 10 and 25 give "Row count grew from 10 to 25", while 25 and 10 give "Row count shrank from
	 * 25 to 10". Callers pass only differing counts; equal counts would read as shrank.
	 */
	private String rowCountDetails(long leftRowCount, long rightRowCount) {
		String header = leftRowCount < rightRowCount ? "Row count grew from %d to %d" : "Row count shrank from %d to %d";
		String detail = String.format(header, leftRowCount, rightRowCount);
		return detail;
	}

    
    /**
     * Full table comparison: every table name gets a node, in sorted order. Tables on one side
     * only are NEW or REMOVED leaves with no children. Tables on both sides get a child for every
     * column, index and foreign key, UNCHANGED ones included, plus a row count child when the
     * counts differ.
     */
    private List<DbDiffResultNode> compareTables(Set<DbTable> leftTables, Set<DbTable> rightTables) {
        // A map of table name to DbTable
        Map<String, DbTable> leftMap = leftTables.stream()
                .collect(Collectors.toMap(DbTable::getName, t -> t));
        Map<String, DbTable> rightMap = rightTables.stream()
                .collect(Collectors.toMap(DbTable::getName, t -> t));

        Set<String> allTables = new TreeSet<>();
        allTables.addAll(leftMap.keySet());
        allTables.addAll(rightMap.keySet());

        List<DbDiffResultNode> result = new ArrayList<>();

        for (String name : allTables) {
            DbTable l = leftMap.get(name);
            DbTable r = rightMap.get(name);

            List<DbDiffResultNode> children = new ArrayList<>();

            DbDiffResultNode.ChangeType tableChangeType;
            if (l == null) {
                tableChangeType = DbDiffResultNode.ChangeType.NEW;
            } else if (r == null) {
                tableChangeType = DbDiffResultNode.ChangeType.REMOVED;
            } else {
                // The row count child is created only when the counts differ, so an UNCHANGED row
                // count node never exists.
                if (l.getRowCount() != r.getRowCount()) {
                    String detail = rowCountDetails(l.getRowCount(), r.getRowCount());
                    children.add(new DbDiffResultNode("TABLE", name, DbDiffResultNode.ChangeType.ROW_COUNT_CHANGED, detail));
                }

                children.addAll(compareColumns(l.getColumns(), r.getColumns()));
                children.addAll(compareIndices(l.getIndices(), r.getIndices()));
                children.addAll(compareForeignKeys(l.getForeignKeys(), r.getForeignKeys()));

                // The row count child is always ROW_COUNT_CHANGED, so a count difference alone
                // makes the table MODIFIED even when the structure matches.
                tableChangeType = children.stream().anyMatch(c -> c.getChangeType() != DbDiffResultNode.ChangeType.UNCHANGED)
                        ? DbDiffResultNode.ChangeType.MODIFIED
                        : DbDiffResultNode.ChangeType.UNCHANGED;
            }

            // Full-tree table nodes never carry detail text; details sit on their child nodes.
            DbDiffResultNode tableNode = new DbDiffResultNode("TABLE", name, tableChangeType, null);
            tableNode.addChildren(children);
            result.add(tableNode);
        }

        return result;
    }

    /**
     * Filtered SQL object comparison, run once for each DbSqlBasedObjectType value. Objects are
     * split by type before being keyed by name, so one name can appear under two types without a
     * toMap clash, but it must be unique within a type. Each type's differences go under one group
     * node.
     */
    private List<DbDiffResultNode> compareSqlObjects(Set<DbSqlBasedObject> leftObjs, Set<DbSqlBasedObject> rightObjs, Set<ChangeType> allowedChangeTypes) {
		List<DbDiffResultNode> result = new ArrayList<>();

		for (DbSqlBasedObject.DbSqlBasedObjectType sqlBasedObjectType : DbSqlBasedObjectType.values()) {
			Map<String, DbSqlBasedObject> leftMap = leftObjs.stream().filter(d -> d.getType() == sqlBasedObjectType) .collect(Collectors.toMap(DbSqlBasedObject::getName, o -> o));
			Map<String, DbSqlBasedObject> rightMap = rightObjs.stream().filter(d -> d.getType() == sqlBasedObjectType) .collect(Collectors.toMap(DbSqlBasedObject::getName, o -> o));

        Set<String> allNames = new HashSet<>();
        allNames.addAll(leftMap.keySet());
        allNames.addAll(rightMap.keySet());

			// The group node's kind is the type name with an "s" suffix, its name is empty and its
			// change type is null; isSqlBasedObjectModified relies on that null to tell a group
			// from a change.
			DbDiffResultNode groupedNode = new DbDiffResultNode(sqlBasedObjectType.name() + "s", "", null, null);

        for (String name : allNames) {
            DbSqlBasedObject left = leftMap.get(name);
            DbSqlBasedObject right = rightMap.get(name);

			if (left == null && allowedChangeTypes.contains(ChangeType.NEW)) {
				groupedNode.addChild(new DbDiffResultNode(sqlBasedObjectType.name(), name, ChangeType.NEW, null));
			} else if (right == null && allowedChangeTypes.contains(ChangeType.REMOVED)) {
				groupedNode.addChild(new DbDiffResultNode(sqlBasedObjectType.name(), name, ChangeType.REMOVED, null));
			} else if (allowedChangeTypes.contains(ChangeType.MODIFIED) && left != null && right != null) {
				// DbSqlBasedObject.equals decides whether a definition changed, so whatever fields
				// it compares define a modification.
				if (!left.equals(right)) {
					groupedNode.addChild(new DbDiffResultNode(sqlBasedObjectType.name(), name, ChangeType.MODIFIED, "SQL based definition changed"));
				}
            }
        }

		// A group with no children is dropped, so a type whose objects all match, or that has no
		// objects, adds nothing.
		if (!groupedNode.getChildren().isEmpty()) {
			result.add(groupedNode);
    }
		}

        return result;
    }

    
    /**
     * Takes lists, while the index and foreign key helpers take sets; a name repeated within one
     * list still makes toMap throw. Every column name gets a node in sorted order, UNCHANGED when
     * the types match.
     */
    private List<DbDiffResultNode> compareColumns(List<DbTable.Column> left, List<DbTable.Column> right) {
        Map<String, DbTable.Column> leftMap = left.stream().collect(Collectors.toMap(DbTable.Column::getName, c -> c));
        Map<String, DbTable.Column> rightMap = right.stream().collect(Collectors.toMap(DbTable.Column::getName, c -> c));

        Set<String> allNames = new TreeSet<>();
        allNames.addAll(leftMap.keySet());
        allNames.addAll(rightMap.keySet());

        List<DbDiffResultNode> result = new ArrayList<>();

        for (String name : allNames) {
            DbTable.Column l = leftMap.get(name);
            DbTable.Column r = rightMap.get(name);

            if (l == null) {
                result.add(new DbDiffResultNode("COLUMN", name, DbDiffResultNode.ChangeType.NEW, null));
            } else if (r == null) {
                result.add(new DbDiffResultNode("COLUMN", name, DbDiffResultNode.ChangeType.REMOVED, null));
            } else {
                // Change in type
                if (!Objects.equals(l.getType(), r.getType())) {
                    // This detail wording differs from the filtered path's, so the two paths
                    // report the same type change with different text.
                    result.add(new DbDiffResultNode("COLUMN", name, DbDiffResultNode.ChangeType.MODIFIED, "Type changed from " + l.getType() + " to " + r.getType()));
                } else {
                    result.add(new DbDiffResultNode("COLUMN", name, DbDiffResultNode.ChangeType.UNCHANGED, null));
                }
            }
        }

        return result;
    }

    /**
     * Same pattern as compareColumns, applied to indices: NEW, REMOVED, MODIFIED when the type or
     * column collection differs, otherwise UNCHANGED. Both tests use Objects.equals, so null
     * values compare without error.
     */
    private List<DbDiffResultNode> compareIndices(Set<DbTable.Index> left, Set<DbTable.Index> right) {
        Map<String, DbTable.Index> leftMap = left.stream().collect(Collectors.toMap(DbTable.Index::getName, o -> o));
        Map<String, DbTable.Index> rightMap = right.stream().collect(Collectors.toMap(DbTable.Index::getName, o -> o));

        Set<String> all = new TreeSet<>();
        all.addAll(leftMap.keySet());
        all.addAll(rightMap.keySet());

        List<DbDiffResultNode> result = new ArrayList<>();

        for (String name : all) {
            DbTable.Index l = leftMap.get(name);
            DbTable.Index r = rightMap.get(name);

            if (l == null) {
                result.add(new DbDiffResultNode("INDEX", name, DbDiffResultNode.ChangeType.NEW, null));
            } else if (r == null) {
                result.add(new DbDiffResultNode("INDEX", name, DbDiffResultNode.ChangeType.REMOVED, null));
            } else {
                if (!Objects.equals(l.getType(), r.getType()) || !Objects.equals(l.getColumns(), r.getColumns())) {
                    result.add(new DbDiffResultNode("INDEX", name, DbDiffResultNode.ChangeType.MODIFIED, "Type or column list changed"));
                } else {
                    result.add(new DbDiffResultNode("INDEX", name, DbDiffResultNode.ChangeType.UNCHANGED, null));
                }
            }
        }

        return result;
    }

    /**
     * Same pattern for foreign keys, which are compared on the referenced table, the based columns
     * and the referenced columns; any difference gives MODIFIED with a generic detail.
     */
    private List<DbDiffResultNode> compareForeignKeys(Set<DbTable.ForeignKey> left, Set<DbTable.ForeignKey> right) {
        Map<String, DbTable.ForeignKey> leftMap = left.stream().collect(Collectors.toMap(DbTable.ForeignKey::getName, o -> o));
        Map<String, DbTable.ForeignKey> rightMap = right.stream().collect(Collectors.toMap(DbTable.ForeignKey::getName, o -> o));

        Set<String> all = new TreeSet<>();
        all.addAll(leftMap.keySet());
        all.addAll(rightMap.keySet());

        List<DbDiffResultNode> result = new ArrayList<>();

        for (String name : all) {
            DbTable.ForeignKey l = leftMap.get(name);
            DbTable.ForeignKey r = rightMap.get(name);

            if (l == null) {
                result.add(new DbDiffResultNode("FOREIGN_KEY", name, DbDiffResultNode.ChangeType.NEW, null));
            } else if (r == null) {
                result.add(new DbDiffResultNode("FOREIGN_KEY", name, DbDiffResultNode.ChangeType.REMOVED, null));
            } else {
                if (!Objects.equals(l.getReferencedTableName(), r.getReferencedTableName()) ||
                    !Objects.equals(l.getBasedColumns(), r.getBasedColumns()) ||
                    !Objects.equals(l.getReferenceColumns(), r.getReferenceColumns())) {
                    result.add(new DbDiffResultNode("FOREIGN_KEY", name, DbDiffResultNode.ChangeType.MODIFIED, "Referenced table or columns changed"));
                } else {
                    result.add(new DbDiffResultNode("FOREIGN_KEY", name, DbDiffResultNode.ChangeType.UNCHANGED, null));
                }
            }
        }

        return result;
    }
    

	

	/**
	 * Full SQL object comparison: like the filtered version it builds one null-typed group per
	 * type, but it adds every object, UNCHANGED included, in sorted name order.
	 */
	private List<DbDiffResultNode> compareSqlObjects(Set<DbSqlBasedObject> left, Set<DbSqlBasedObject> right) {
		List<DbDiffResultNode> result = new ArrayList<>();

		for (DbSqlBasedObject.DbSqlBasedObjectType sqlBasedObjectType : DbSqlBasedObjectType.values()) {
			Map<String, DbSqlBasedObject> leftMap = left.stream().filter(d -> d.getType() == sqlBasedObjectType).collect(Collectors.toMap(DbSqlBasedObject::getName, o -> o));
			Map<String, DbSqlBasedObject> rightMap = right.stream().filter(d -> d.getType() == sqlBasedObjectType).collect(Collectors.toMap(DbSqlBasedObject::getName, o -> o));

			Set<String> allNames = new TreeSet<>();
			allNames.addAll(leftMap.keySet());
			allNames.addAll(rightMap.keySet());

			// Create a "folder" node per SQL-based object type
			DbDiffResultNode groupedNode = new DbDiffResultNode(sqlBasedObjectType.name() + "s", "", null, null);

			for (String name : allNames) {
				DbSqlBasedObject l = leftMap.get(name);
				DbSqlBasedObject r = rightMap.get(name);

				if (l == null) {
					groupedNode.addChild(new DbDiffResultNode(sqlBasedObjectType.name(), name, DbDiffResultNode.ChangeType.NEW, null));
				} else if (r == null) {
					groupedNode.addChild(new DbDiffResultNode(sqlBasedObjectType.name(), name, DbDiffResultNode.ChangeType.REMOVED, null));
				} else if (!l.equals(r)) {
					groupedNode.addChild(new DbDiffResultNode(sqlBasedObjectType.name(), name, DbDiffResultNode.ChangeType.MODIFIED, "SQL definition changed"));
				} else {
					groupedNode.addChild(new DbDiffResultNode(sqlBasedObjectType.name(), name, DbDiffResultNode.ChangeType.UNCHANGED, null));
				}
			}

			// The group is kept whenever either side has at least one object of this type, since
			// each such object adds a child.
			if (!groupedNode.getChildren().isEmpty()) {
				result.add(groupedNode);
			}
		}

		return result;
	}

	
	/**
	 * Turns a database that exists on one side only into a subtree where every schema, table and
	 * SQL object carries the same given type, NEW or REMOVED.
	 */
	private DbDiffResultNode buildDbNode(DbDefinition db, ChangeType type) {
        DbDiffResultNode dbNode = new DbDiffResultNode("DATABASE", db.getDbName(), type, null);
        for (DbSchema schema : db.getDbSchemas()) {
            dbNode.addChild(buildSchemaNode(schema, type));
        }
        return dbNode;
    }
	
	 /**
	  * Builds a subtree for a schema that exists on one side only. Its tables become leaf nodes
	  * without columns, indices or foreign keys, and its SQL objects are grouped per type as in
	  * the compare methods.
	  */
	 private DbDiffResultNode buildSchemaNode(DbSchema schema, ChangeType type) {
        DbDiffResultNode schemaNode = new DbDiffResultNode("SCHEMA", schema.getName(), type, null);
        for (DbTable table : schema.getTables()) {
            schemaNode.addChild(new DbDiffResultNode("TABLE", table.getName(), type, null));
        }
		// A type with no objects in this schema gets no group node.
		for (DbSqlBasedObject.DbSqlBasedObjectType sqlBasedObjectType : DbSqlBasedObjectType.values()) {
			List<DbSqlBasedObject> sqlBasedObjects = schema.getSqlBasedObjects().stream().filter(s -> s.getType() == sqlBasedObjectType).toList();

			if (!sqlBasedObjects.isEmpty()) {
				// Unlike the compare methods, this group node carries the given change type rather
				// than null, so the groups of a one-sided schema are themselves NEW or REMOVED.
				DbDiffResultNode groupedNode = new DbDiffResultNode(sqlBasedObjectType.name() + "s", "", type, null);
				for (DbSqlBasedObject obj : sqlBasedObjects) {
					groupedNode.addChild(new DbDiffResultNode(sqlBasedObjectType.name(), obj.getName(), type, null));
				}
				schemaNode.addChild(groupedNode);
			}
		}
        return schemaNode;
    }
}
