package com.valnetra.server.model.representation;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Schema of a masking data source, as returned by the masking application ('/api/endpoints/{id}/null/schemas')
 * and sent back unchanged when a data environment is imported. Members other than the name are kept as they came.
 */
@Data
@NoArgsConstructor
public class MaskingScheme {
    private String name;

    @JsonIgnore
    private Map<String, Object> otherProperties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getOtherProperties() {
        return otherProperties;
    }

    @JsonAnySetter
    public void setOtherProperty(String key, Object value) {
        otherProperties.put(key, value);
    }
}
