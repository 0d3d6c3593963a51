/*
 * Holds one MySQL snapshot lock type for a request. Lombok supplies accessors, equality and
 * toString, and only the all-args constructor is public, so outside code must pass the lock type.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.enums.MysqlSnapshotLockType;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Mysql snapshot locking parameters
 */
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class MysqlSnapshotLockParameters {
    /**
     * Nothing here validates or defaults it, so it may be null.
     */
    private MysqlSnapshotLockType mysqlSnapshotLockType;
}
