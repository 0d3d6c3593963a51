/*
 * Identifies the host's Linux distribution by reading /etc/os-release on each define() call.
 * define looks up the ID value and maps it through byIds, and it tries ID_LIKE only if that gives
 * OTHER_OS_UNIX. A missing or unreadable file, or no match in either field, gives OTHER_OS_UNIX.
 */
package com.valnetra.server.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Linux distribution of the host this server runs on, read from /etc/os-release.
 */
public enum LinuxDistributive {
    UBUNTU("ubuntu"),
    MINT("linuxmint"),
    DEBIAN("debian"),
    REDHAT("rhel"),
    CENTOS("centos"),
    /**
     * Its null ID is skipped by byIds, so this constant is only ever the fallback.
     */
    OTHER_OS_UNIX(null);

    private static final Logger logger = LoggerFactory.getLogger(LinuxDistributive.class);
    private static final Path OS_RELEASE = Paths.get("/etc/os-release");

    private final String osReleaseId;

    LinuxDistributive(String osReleaseId) {
        this.osReleaseId = osReleaseId;
    }

    public boolean isRedHatOrCentOs() {
        return this == REDHAT || this == CENTOS;
    }

    /**
     * Defines the distribution by the ID field of /etc/os-release, then by its ID_LIKE field
     * (Rocky, Alma, Oracle Linux are like rhel; Pop!_OS is like ubuntu ...).
     */
    public static LinuxDistributive define() {
        List<String> lines;
        try {
            lines = Files.readAllLines(OS_RELEASE, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("Could not read {}: {}", OS_RELEASE, e.getMessage());
            return OTHER_OS_UNIX;
        }
        LinuxDistributive byId = byIds(readValue(lines, "ID"));
        LinuxDistributive result = byId != OTHER_OS_UNIX ? byId : byIds(readValue(lines, "ID_LIKE"));
        logger.debug("Linux distribution is {}", result);
        return result;
    }

    /**
     * Takes the first line that starts with KEY=, then trims the value and strips surrounding
     * double or single quotes, so ID="rhel" gives rhel. Matching with the equals sign keeps ID
     * from matching ID_LIKE lines. A missing key gives an empty string, which matches no constant.
     */
    private static String readValue(List<String> lines, String key) {
        return lines.stream()
                .filter(line -> line.startsWith(key + "="))
                .map(line -> StringUtils.strip(line.substring(key.length() + 1).trim(), "\"'"))
                .findFirst()
                .orElse("");
    }

    private static LinuxDistributive byIds(String ids) {
        // ID_LIKE may list several IDs separated by spaces, and the first constant in declaration
        // order that appears wins. For example, rhel centos fedora gives REDHAT.
        List<String> idList = Arrays.asList(ids.toLowerCase(Locale.ROOT).split("\\s+"));
        return Arrays.stream(values())
                .filter(d -> d.osReleaseId != null && idList.contains(d.osReleaseId))
                .findFirst()
                .orElse(OTHER_OS_UNIX);
    }
}
