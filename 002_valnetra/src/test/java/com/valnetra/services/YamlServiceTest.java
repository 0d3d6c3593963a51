/*
 * Tests YamlService in two ways: mergeConfigs rewriting a custom YAML file against a release file,
 * and toYaml turning dotted property lines into nested maps and lists. YAML files are parsed back
 * with ReleaseInstallerAppTest.read.
 */
package com.valnetra.services;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static com.valnetra.ReleaseInstallerAppTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class YamlServiceTest {

    @TempDir
    Path dir;

    @Test
    void lightMergeKeepsCustomValuesButForcesReleaseAgentVersions() throws Exception {
        Path custom = dir.resolve("custom.yml");
        Path release = dir.resolve("release.yml");
        Files.writeString(custom, "agent:\n  dst:\n    artifactVersion: '1.0'\n    port: 7000\n");
        Files.writeString(release, "agent:\n  dst:\n    artifactVersion: '2.0'\n    port: 8000\n    user: acc\n");

        // The result is read back from the custom file, the first argument, and the third argument
        // is an empty map. Expected: the release's artifactVersion 2.0 replaces 1.0, the custom
        // port 7000 stays over 8000, and user, present only in the release, is added.
        new YamlService().mergeConfigs(custom.toString(), release.toString(), Map.of());

        Map<?, ?> dst = (Map<?, ?>) ((Map<?, ?>) read(custom).get("agent")).get("dst");
        assertEquals("2.0", dst.get("artifactVersion"));
        assertEquals(7000, dst.get("port"));
        assertEquals("acc", dst.get("user"));
    }

    @Test
    void propertiesWithIndexedKeysBecomeLists() {
        // Index [1] with no [0] must give a two-element list whose first slot is null. Values stay
        // strings, so port is "9000", not 9000.
        Map<String, Object> yaml = YamlService.toYaml(List.of("server.applicationConnectors[1].port=9000", "logging.level=WARN"));

        List<?> connectors = (List<?>) ((Map<?, ?>) yaml.get("server")).get("applicationConnectors");
        assertNull(connectors.get(0));
        assertEquals(Map.of("port", "9000"), connectors.get(1));
        assertEquals("WARN", ((Map<?, ?>) yaml.get("logging")).get("level"));
    }
}
