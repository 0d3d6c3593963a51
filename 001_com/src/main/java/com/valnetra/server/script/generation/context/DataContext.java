/*
 * Contract for objects that supply string key/value pairs as script data.
 */
package com.valnetra.server.script.generation.context;

import java.util.Map;

public interface DataContext {
    Map<String, String> getData();
}
