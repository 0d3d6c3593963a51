/*
 * Lists the seven actions that can be taken on a snapshot.
 */
package com.valnetra.server.enums;

public enum SnapshotActionEnum {
    CREATE_DUPLICATE,
    ROLLBACK,
    DELETE,
    CREATE_VDB,
    SHARE_SNAPSHOT,
    UNSHARE_SNAPSHOT,
    COMPARE_SNAPSHOTS
}
