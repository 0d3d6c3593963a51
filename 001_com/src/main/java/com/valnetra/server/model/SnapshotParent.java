/*
 * Contract for a snapshot's parent record: id, name, description, creation time, and source and
 * target paths, each with a getter and a setter. The interface holds no behaviour of its own, so
 * implementations decide how the values are stored.
 */
package com.valnetra.server.model;

import java.sql.Timestamp;

public interface SnapshotParent {
    public abstract String getSourcePath();

    public abstract String getId();

    public abstract String getDescription();

    public abstract Timestamp getCreatedAt();

    public abstract String getTargetPath();

    public abstract void setSourcePath(String sourcePath);

    public abstract void setId(String id);

    public abstract void setDescription(String description);

    public abstract void setCreatedAt(Timestamp createdAt);

    public abstract void setTargetPath(String targetPath);

    public abstract String getName();

    public abstract void setName(String name);
}
