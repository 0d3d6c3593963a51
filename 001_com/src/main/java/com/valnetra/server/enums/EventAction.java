package com.valnetra.server.enums;

/**
 * Names the actions recorded as events, each with a readable label that toString returns.
 */
public enum EventAction {
    ADD_DATA_SOURCE("Add datasource"),
    UPDATE_DATA_SOURCE("Update datasource"),
    UPDATE_SYS_PARAMS("Update system parameters"),
    REMOVE_DATA_SOURCE("Remove datasource"),
    ADD_ENVIRONMENT("Add environment"),
    UPDATE_ENVIRONMENT("Update environment"),
    REMOVE_ENVIRONMENT("Remove environment"),
    IMPORT("Import"),
    REFRESH("Refresh"),
    REFRESH_ALL("Refresh All"),
    REFRESH_ONE("Refresh One"),
    SCAN("Scan"),
    SCAN_ALL("Scan All"),
    ADD_PRIVACY_POLICY("Add privacy policy"),
    REMOVE_PRIVACY_POLICY("Remove privacy policy"),
    CREATE_ROLE("Create role"),
    UPDATE_ROLE("Update role"),
    REMOVE_ROLE("Remove role"),
    CREATE_USER("Create user"),
    UPDATE_USER("Update user"),
    REMOVE_USER("Remove user"),
    SYNCHRONIZATION("Synchronization"),
    SYSTEM_PARAMETERS("System parameters");

    /**
     * Holds the label, such as "Refresh All" for REFRESH_ALL, so any string conversion of an
     * action shows that text.
     */
    final String name;

    EventAction(String name) {
        this.name = name;
    }

    /**
     * Because toString gives the label, turning text back into an action needs a search over the
     * labels; valueOf accepts only constant names like REFRESH_ALL.
     */
    @Override
    public String toString() {
        return name;
    }
}
