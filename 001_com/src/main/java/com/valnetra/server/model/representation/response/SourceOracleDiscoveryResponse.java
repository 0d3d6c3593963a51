package com.valnetra.server.model.representation.response;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * An Oracle home found on a source agent. Besides the home directory and OS user the agent reports what it found in
 * the home (such as its databases); those fields are passed on to the client as they come, and they take part in
 * equality so that two entries of one home are both kept.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class SourceOracleDiscoveryResponse extends OracleDiscoveryResponse {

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
