package com.valnetra.server.enums;

/**
 * Zfs disk type enum, used for different commands execution
 */
public enum ZfsDiskType {
    DATA, CACHE, LOG
}
