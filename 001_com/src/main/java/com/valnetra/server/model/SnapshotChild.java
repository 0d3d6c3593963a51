/*
 * Minimal contract for a snapshot child: an id and a name that can be read and written.
 */
package com.valnetra.server.model;

public interface SnapshotChild {
    String getId();

    void setId(String id);

    String getName();

    void setName(String name);
}
