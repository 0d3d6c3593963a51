package com.valnetra.server.enums;

/**
 * Origin of the VolumeProperty
 */
public enum InfoType {
    /**
     * Renaming a constant changes the text valueOf accepts for it.
     */
    EXTRA_INFO,  //from extra_info_prop field
    LOG_INFO  // from log info field
}
