/*
 * Identifies nine screens, from five configuration pages to the main dashboard.
 */
package com.valnetra.server.enums;

public enum Screen {
    CONFIG_SRC,
    CONFIG_DST,
    CONFIG_POOL,
    CONFIG_SECURITY,
    CONFIG_SYSTEM,
    LVM,
    DATASETS,
    EVENTS,
    MAIN_DASHBOARD
}
