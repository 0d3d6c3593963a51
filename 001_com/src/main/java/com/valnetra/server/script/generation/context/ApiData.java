/*
 * Supplies the IP and TOKEN entries shared by every API-based script context.
 */
package com.valnetra.server.script.generation.context;

import java.util.HashMap;
import java.util.Map;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public abstract class ApiData implements DataContext {
    private final String ip;
    private final String token;

    public Map<String, String> getData() {
        // Builds a new mutable map on each call, so subclasses can add their own keys. Unset
        // fields are stored as null values.
        return new HashMap<String, String>() {{
            put("IP", ip);
            put("TOKEN", token);
        }};
    }
}
