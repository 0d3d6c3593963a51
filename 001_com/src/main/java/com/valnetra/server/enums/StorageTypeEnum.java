/*
 * Distinguishes two storage types, ISCSI and NFS, as constants.
 */
package com.valnetra.server.enums;

public enum StorageTypeEnum {
    ISCSI, NFS
}
