package com.valnetra.server.enums;

/**
 * Two-state flag telling whether DNFS is enabled or disabled.
 */
public enum DnfsStatus {
    ENABLED,
    DISABLED
}
