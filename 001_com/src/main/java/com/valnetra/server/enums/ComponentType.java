/*
 * Labels application areas with display names; toString returns the label, such as "Storage Pool",
 * instead of the constant name.
 */
package com.valnetra.server.enums;

public enum ComponentType {
    TDE("TDE"),
    TARGET_HOST("Target Host"),
    SOURCE_HOST("Source Host"),
    STORAGE_POOL("Storage Pool"),
    VDB("VDB"),
    ENVIRONMENTS("Environments"),
    MASK("Mask"),
    MASKING_RULES("Masking Rules"),
    CUSTOM_MASKING_RULES("Custom Masking Rules"),
    PRIVACY_DASHBOARD("Privacy Dashboard"),
    PRIVACY_POLICIES("Privacy Policies"),
    USERS("Users"),
    ROLES("Roles"),
    SYSTEM_SETTINGS("System settings"),
    SYSTEM_PARAMETERS("System parameters"),
    HARDWARE("Hardware statistics"),
    MASKING_CONFIGURATIONS("Masking configurations"),
    SERVICE("Service"),
    LICENSE("License")
    ;

    String name;

    ComponentType(String name) {
        this.name = name;
    }

    /**
     * Every string conversion, including concatenation and logging, shows this label; use name()
     * to get the identifier, such as STORAGE_POOL.
     */
    @Override
    public String toString() {
        return name;
    }
}
