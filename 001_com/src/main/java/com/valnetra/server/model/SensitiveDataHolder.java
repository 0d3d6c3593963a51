package com.valnetra.server.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/**
 * Implemented by objects that hold sensitive values.
 * These values are listed by getSensitiveData().
 */
public interface SensitiveDataHolder {

    @JsonIgnore
    List<String> getSensitiveData();

    /**
     * Null-safe access to the sensitive values of a holder.
     * @param sensitiveDataHolder object that might hold sensitive data, may be null
     * @return list of values with sensitive data, empty if the holder is null
     */
    static List<String> safeExtract(SensitiveDataHolder sensitiveDataHolder) {
        return sensitiveDataHolder != null ? sensitiveDataHolder.getSensitiveData() : Collections.emptyList();
    }
}
