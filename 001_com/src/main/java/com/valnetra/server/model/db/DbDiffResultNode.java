/*
 * Builds a tree of database differences, where each node names an object, its kind and how it
 * changed, and owns a list of nested nodes for that object's contents. Callers grow the tree with
 * addChild or addChildren and read it back through getChildren, which returns the live list rather
 * than a copy.
 */
package com.valnetra.server.model.db;

import java.util.ArrayList;
import java.util.List;

public class DbDiffResultNode  {

    private final String nodeType; // Represents NodeType (DATABASE, SCHEMA, TABLE, COLUMN, INDEX, etc.)
    private final String name; // Name of the object (e.g., schema name, table name, column name)
    private final ChangeType changeType; // Enum (NEW, REMOVED, MODIFIED, ROW_COUNT_CHANGED, UNCHANGED)
    private final String changeDetails; // Additional details about the change (e.g., type mismatch)
    private final List<DbDiffResultNode> children; // Nested differences

    /**
     * Starts with a fresh empty child list owned by this node.
     */
    public DbDiffResultNode(String nodeType, String name, ChangeType changeType, String changeDetails) {
        this.nodeType = nodeType;
        this.name = name;
        this.changeType = changeType;
        this.changeDetails = changeDetails;
        this.children = new ArrayList<>();
    }

    public void addChild(DbDiffResultNode child) {
        this.children.add(child);
    }

    public void addChildren(List<DbDiffResultNode> children) {
        this.children.addAll(children);
    }

    public boolean hasChildren() {
        return !this.children.isEmpty();
    }

    @Override
    public String toString() {
        // Appends the detail only when present, e.g. [TABLE: orders, MODIFIED, Detail: type
        // mismatch] or [SCHEMA: dbo, UNCHANGED].
        return String.format("[%s: %s, %s%s]", this.nodeType, this.name, this.changeType, this.changeDetails != null ? ", Detail: " + this.changeDetails : "");
    }

    public enum NodeType {
        DATABASE, SCHEMA, TABLE, COLUMN, INDEX, FOREIGN_KEY, SQL_OBJECT ;
    }

    public enum ChangeType {
        NEW, REMOVED, MODIFIED, ROW_COUNT_CHANGED, UNCHANGED;
    }

    public String getNodeType() {
        return nodeType;
    }

    public String getName() {
        return name;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public String getChangeDetails() {
        return changeDetails;
    }

    public List<DbDiffResultNode> getChildren() {
        return children;
    }

    /**
     * Stores the given list itself, not a copy, so later addChild or addChildren calls also change
     * the caller's list.
     */
    public DbDiffResultNode(String nodeType, String name, ChangeType changeType, String changeDetails, List<DbDiffResultNode> children) {
        this.nodeType = nodeType;
        this.name = name;
        this.changeType = changeType;
        this.changeDetails = changeDetails;
        this.children = children;
    }

}
