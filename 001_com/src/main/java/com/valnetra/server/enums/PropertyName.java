/*
 * Constant keys naming three properties: POOL_NAME, POOL_USAGE_LIMIT_PRC and ZFS_IP.
 */
package com.valnetra.server.enums;

public enum PropertyName {
    POOL_NAME,
    POOL_USAGE_LIMIT_PRC,
    ZFS_IP;
}
