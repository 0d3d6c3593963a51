package com.valnetra.server.enums;

/**
 * available search methods for {@link com.valnetra.server.manager.model.LogQuery}
 */
public enum LogSearchingMethodEnum {
    /**
     * Only these two modes exist; valueOf rejects any other name.
     */
    LAST,
    ALL
}
