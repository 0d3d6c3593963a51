/*
 * Topic names that broadcast messages carry as their name() strings.
 */
package com.valnetra.server.model.representation.masking;

public enum MessageTopic {
    IMPORT,
    SEARCH,
    REFRESH,
    REFRESH_ALL,
    HISTORY,
    PRIVACY_SEARCH,
    NOTIFICATIONS,
    AUTO_CREATE,
    MASKING_FILE
}
