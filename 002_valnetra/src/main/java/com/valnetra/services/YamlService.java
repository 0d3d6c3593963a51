/*
 * Builds, merges, diffs and writes nested maps that mirror YAML documents. toYaml turns
 * "key=value" strings with dotted and [index] paths into nested maps and lists through addProperty
 * and parseIndexedValue. mergeConfigs reads a custom file and a release file, fills in what the
 * custom data lacks, lets supplied properties overwrite values, and writes the result over the
 * target file. getDifference reports keys a changed file adds or alters relative to an original.
 * The mergeYaml overloads dispatch on value type and mutate the destination map or list in place.
 */
package com.valnetra.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class YamlService {

    /**
     * Dotted full key paths whose existing scalar values are overwritten by the incoming value
     * during a merge even when replace is false, so these versions follow the release file.
     */
    private static final List<String> FORCED_OVERRIDE_FROM_RELEASE_PROPS = Stream.of(
            "agent.gi.artifactVersion",
            "agent.dst.artifactVersion",
            "agent.cloud.artifactVersion").collect(Collectors.toList());

    /**
     * Splits each entry at its first '=' only, so values may contain '='; an entry without '='
     * makes split[1] throw ArrayIndexOutOfBoundsException. Values stay strings, e.g. ["a.b=1",
     * "a.c[1]=x"] yields {a={b=1, c=[null, x]}}.
     */
    public static Map<String, Object> toYaml(List<String> props) {
        Map<String, Object> result = new HashMap<>();
        for (String prop: props) {
            String[] split = prop.split("=", 2);
            addProperty(result, split[0], split[1]);
        }
        return result;
    }

    /**
     * Consumes one dotted segment per call: a plain segment descends into a child map created on
     * demand, an indexed one like b[1] descends into a map stored at that list slot, and the last
     * segment stores the value. Trace "a.b[1].c=x" on an empty map: a gets a map, b briefly
     * becomes [null, x], then slot 1 is replaced by a new map holding c=x, giving {a={b=[null,
     * {c=x}]}}.
     */
    private static void addProperty(Object result, String name, Object value) {
        int dotIndex = name.indexOf(".");
        if (dotIndex < 0) {
            int startIndex = name.indexOf("[");
            if (startIndex >= 0) {
                parseIndexedValue((Map<String, Object>) result, startIndex, name, value);
            } else {
                ((Map<String, Object>) result).put(name, value);
            }
        } else {
            String key = name.substring(0, dotIndex);
            int startIndex = key.indexOf("[");
            if (startIndex >= 0) {
                int index = Integer.parseInt(key.substring(startIndex + 1, key.indexOf("]")));
                List<Object> existing = (List<Object>) ((Map<String, Object>) result).get(key.substring(0, startIndex));
                // The slot is read before parseIndexedValue overwrites it with the raw value, so
                // b[0].y after b[0].x reuses the map already at slot 0 and keeps x.
                Object element = existing != null && existing.size() > index ? existing.get(index) : null;
                List<Object> list = parseIndexedValue((Map<String, Object>)result, startIndex, key, value);
                if (name.contains(".")) {
                    name = name.substring(dotIndex + 1);
                    result = element instanceof Map ? element : new HashMap<>();
                    // add object to list by parsed index in key
                    list.set(index, result);
                    addProperty(result, name, value);
                }
            } else {
                result = ((Map<String, Object>) result).computeIfAbsent(key, childKey -> new HashMap<>());
                name = name.substring(dotIndex + 1);
                // Recursing on '[' too sends a final indexed segment such as c[3] to the no-dot
                // branch, where parseIndexedValue stores it.
                if (name.contains(".") || name.contains("[")) {
                    addProperty(result, name, value);
                } else {
                    ((Map<String, Object>) result).put(name, value);
                }
            }
        }
    }

    /**
     * Parses the number between '[' and the first ']' and stores value at that position in the
     * list under the bare key, creating the list if absent. Earlier missing slots are padded with
     * null, so index 3 on an empty list gives [null, null, null, value]; an occupied slot is
     * overwritten.
     */
    private static List<Object> parseIndexedValue(Map<String, Object> values, int startIndex, String key, Object value) {
        int index = Integer.parseInt(key.substring(startIndex + 1, key.indexOf("]")));
        // clean key from [index]
        key = key.substring(0, startIndex);
        List<Object> list = (ArrayList<Object>) values.computeIfAbsent(key, listKey -> new ArrayList<>());
        // if there are several properties with same prefix we must populate array
        if (list.size() > index) {
            list.set(index, value);
        } else {
            while(index > list.size()) {
                list.add(null);
            }
            list.add(value);
        }
        return list;
    }

    public void mergeConfigs(String customFilePath, String releaseFilePath, Map<String, Object> customProperties) throws IOException {
        if (!new File(customFilePath).exists())
            return;

        System.out.println("Running light merge process");

        Map<String, Object> customData = readYamlFile(customFilePath);
        mergeConfigs(customData, customFilePath, releaseFilePath, customProperties);
    }

    /**
     * Does nothing when the release file is missing. The first pass (replace false) only adds keys
     * customData lacks plus the forced version keys; the second (replace true) lets
     * customProperties overwrite scalars. customData itself is mutated and then written.
     */
    public void mergeConfigs(Map<String, Object> customData, String targetFileName, String releaseFilePath,
                             Map<String, Object> customProperties) throws IOException {
        if (!new File(releaseFilePath).exists())
            return;

        Map<String, Object> releaseData = readYamlFile(releaseFilePath);

        // Merge releaseData into customData if not exists
        Map<String, Object> mergedData = mergeYaml(customData, releaseData, "", false);
        mergedData = mergeYaml(mergedData, customProperties, "", true);

        writeYamlFile(mergedData, targetFileName);
    }

    private Map<String, Object> readYamlFile(String filePath) throws IOException {
        Yaml yaml = new Yaml(new Constructor(Map.class));

        try (FileInputStream inputStream = new FileInputStream(filePath)) {
            return (Map<String, Object>) yaml.load(inputStream);
        }
    }

    public Map<String, Object> getDifference(String originalFilePath, String changedFilePath) throws IOException {
        if (!new File(changedFilePath).exists())
            return Collections.emptyMap();

        Map<String, Object> originalData = readYamlFile(originalFilePath);
        Map<String, Object> changedData = readYamlFile(changedFilePath);

        return mapKeyToValues(new HashMap<>(), originalData, changedData);
    }

    /**
     * Changed scalars and lists are copied whole, nested maps are compared recursively, keys whose
     * changed value is null or absent are left out, and keys only in changed are added. E.g.
     * original {a={x=1, y=2}, b=3} and changed {a={x=1, y=5}, c=4} give {a={y=5}, c=4}.
     */
    private Map<String, Object> mapKeyToValues(Map<String, Object> result, Map<String, Object> original, Map<String, Object> changed) {
        for (String key: original.keySet()) {
            if (Objects.equals(original.get(key), changed.get(key)))
                continue;

            Object val = changed.get(key);
            if (val != null) {
                if (val instanceof Map) {
                    Map<String, Object> value = new HashMap<>();
                    // The nested map is added before recursing, so maps differing only by removed
                    // keys, such as {x=1} versus {}, show up as an empty map.
                    result.put(key, value);
                    mapKeyToValues(value, (Map<String, Object>) original.get(key), (Map<String, Object>) changed.get(key));
                }
                else {
                    result.put(key, val);
                }
            }
        }
        for (String key: changed.keySet()) {
            if (!original.containsKey(key))
                result.put(key, changed.get(key));
        }
        return result;
    }

    /**
     * completeKey carries the dotted path from the root, used for logging and for matching the
     * forced-override keys.
     */
    private Map<String, Object> mergeYaml(Map<String, Object> to, Map<String, Object> from, String rootKey, boolean replace) {
        for (String key: from.keySet()) {
            Object val;
            String completeKey = !rootKey.isEmpty() ? rootKey + "." + key : key;
            System.out.println("Scanning key: " + completeKey);
            val = to.get(key);
            if (val == null) {
                val = from.get(key);
                System.out.println("Create new key: " + completeKey + " with value: " + val);
                to.put(key, val);
            }
            // nested maps and lists are merged recursively
            else if (val instanceof Map || val instanceof List) {
                // The result is discarded because the Map and List overloads mutate val in place;
                // this call goes through the generic overload, which dispatches on from's runtime
                // type.
                mergeYaml(val, from.get(key), completeKey, replace);
            } else if (FORCED_OVERRIDE_FROM_RELEASE_PROPS.contains(completeKey)) {
                // override from fresh release props file
                val = from.get(key);
                System.out.println("Replace key: " + completeKey + " with new value: " + val);
                to.put(key, val);
            } else if (replace) {
                val = from.get(key);
                System.out.println("Replace value under key: " + completeKey + ". New value: " + val);
                to.put(key, val);
            }
        }
        return to;
    }

    private <T> T mergeYaml(T to, T from, String rootKey, boolean replace) {
        if (from == null)
            return to;
        if (to == null)
            return from;
        if (from instanceof Map) {
            return (T) mergeYaml((Map<String, Object>) to, (Map<String, Object>) from, rootKey, replace);
        }
        if (from instanceof List) {
            return (T) mergeYaml((List<Object>) to, (List<Object>) from, rootKey, replace);
        }
        return replace ? from : to;
    }

    /**
     * Merges elements pairwise by position, then appends from's extra tail; extra elements in to
     * are kept. E.g. to [a, b] and from [x, y, z] give [a, b, z] with replace false and [x, y, z]
     * with replace true.
     */
    private List<Object> mergeYaml(List<Object> to, List<Object> from, String rootKey, boolean replace) {
        int size = Math.min(to.size(), from.size());
        for (int i = 0; i < size; i++) {
            Object mergedValue = mergeYaml(to.get(i), from.get(i), rootKey, replace);
            to.set(i, mergedValue);
        }
        if (from.size() > to.size()) {
            to.addAll(from.subList(size, from.size()));
        }
        return to;
    }

    private void writeYamlFile(Map<String, Object> data, String filePath) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        Yaml yaml = new Yaml(options);

        // FileWriter truncates an existing file, so the target is fully replaced by the merged
        // data.
        try (FileWriter writer = new FileWriter(filePath)) {
            yaml.dump(data, writer);
        }
    }
}
