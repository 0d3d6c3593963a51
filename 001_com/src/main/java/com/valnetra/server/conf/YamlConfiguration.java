/*
 * Declares one method that returns an insertion-ordered map of string keys to values.
 */
package com.valnetra.server.conf;

import java.util.LinkedHashMap;

public interface YamlConfiguration {

  LinkedHashMap<String, Object> prepareForYaml();
}
