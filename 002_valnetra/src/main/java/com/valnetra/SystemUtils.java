/*
 * Detects the host operating system by matching substrings of the lowercased os.name system
 * property and maps it to one of four enum constants.
 */
package com.valnetra;

public final class SystemUtils {

    public enum OS {
        WINDOWS("Windows"),
        LINUX("Linux"),
        MACOS("macOS"),
        UNKNOWN("Unknown operating system");

        private final String displayName;

        OS(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * The checks run in order, so the first match wins: "Linux" lowercased contains "nux" and
     * gives LINUX, and any name matching none of the checks gives UNKNOWN.
     */
    public static OS getOperationSystem() {
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("win")) {
            return OS.WINDOWS;
        } else if (os.contains("nix") || os.contains("nux")) {
            return OS.LINUX;
        } else if (os.contains("mac")) {
            return OS.MACOS;
        } else {
            return OS.UNKNOWN;
        }
    }
}
