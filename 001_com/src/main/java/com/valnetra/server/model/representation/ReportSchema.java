package com.valnetra.server.model.representation;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Schema of a report read from a JSON file under '/data_resources/reports'. The server only checks 'disabled';
 * all other members of the file are passed to the UI as they are.
 */
@Data
@NoArgsConstructor
public class ReportSchema {
    private boolean disabled;

    @JsonIgnore
    private Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    @JsonAnySetter
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}
