/*
 * Reads and writes the YAML configuration file with SnakeYAML. loadConfiguration builds an
 * instance of the given owner class from the file and turns snake_case keys into Java property
 * names. modifyConfiguration replaces the file's whole content with the map that the configuration
 * prepares, written in block style.
 */
package com.valnetra.server.services;

import com.valnetra.server.conf.YamlConfiguration;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.introspector.PropertyUtils;

public class YamlService {

    private static final Logger logger = LoggerFactory.getLogger(YamlService.class);

    public YamlConfiguration loadConfiguration(String ymlPath, Class<?> owner) throws IOException {
        try (InputStream inputStream = Files.newInputStream(Paths.get(ymlPath).toFile().toPath())) {

            // The owner class is the root type the document is mapped onto, and the result is
            // returned as a YamlConfiguration, so owner has to be compatible with that type.
            Constructor constructor = new Constructor(owner);
            // Map snake_case keys from the file to camelCase properties
            constructor.setPropertyUtils(new PropertyUtils() {
                @Override
                public Property getProperty(Class<?> type, String name) {
                    name = toCamelCase(name);
                    return super.getProperty(type, name);
                }
            });
            Yaml yaml = new Yaml(constructor);
            return yaml.load(inputStream);
        }
    }

    /**
     * Drops each underscore and upper-cases the character after it: max_log_size becomes
     * maxLogSize, a__b becomes aB, and a trailing underscore just disappears.
     */
    private String toCamelCase(String name) {
        StringBuilder result = new StringBuilder();
        boolean capitalizeNext = false;
        for (char c : name.toCharArray()) {
            if (c == '_') {
                capitalizeNext = true;
            } else {
                result.append(capitalizeNext ? Character.toUpperCase(c) : c);
                capitalizeNext = false;
            }
        }
        return result.toString();
    }

    public void modifyConfiguration(String ymlPath, YamlConfiguration configuration) throws IOException {
        Path configPath = Paths.get(ymlPath);
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        Yaml yml = new Yaml(options);
        LinkedHashMap<String, Object> updatedConfig = configuration.prepareForYaml();
        // FileWriter truncates the file first, so any keys missing from the prepared map are lost,
        // and the text is written in the platform default charset.
        try (FileWriter writer = new FileWriter(configPath.toFile())) {
            yml.dump(updatedConfig, writer);
        }
    }
}
