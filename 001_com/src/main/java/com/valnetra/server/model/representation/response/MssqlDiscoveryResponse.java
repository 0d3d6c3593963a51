package com.valnetra.server.model.representation.response;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * An item of the MSSQL discovery an agent reports. The agent decides the fields; they are passed on to the client as
 * they come, and two items are equal when all their fields are.
 */
@ToString
@EqualsAndHashCode
public abstract class MssqlDiscoveryResponse {

    @JsonIgnore
    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnySetter
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }
}
