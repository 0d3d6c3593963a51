/*
 * Reports, as a percentage, how full the local disk holding the running server code is.
 * usedCapacityOnServerDiskPercent gets the file stores from OSHI. takeServerDiskInfo picks the
 * local store whose mount contains the code location and records its total and used bytes on a
 * Hardware builder, and the percentage is worked out from those two values.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.model.Hardware;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.software.os.FileSystem;
import oshi.software.os.OSFileStore;

public class SystemService {
    private static final Logger logger = LoggerFactory.getLogger(SystemService.class);

    public double usedCapacityOnServerDiskPercent() {
        Hardware.HardwareBuilder hardwareBuilder = Hardware.builder();
        SystemInfo systemInfo = new SystemInfo();
        takeServerDiskInfo(hardwareBuilder, systemInfo);

        Hardware hardware = hardwareBuilder.build();
        double result;
        // Example: 50,000 used bytes and 200,000 capacity bytes give 5,000,000 / 200,000 = 25.0.
        // If either value is null the result is 0.0 with a warning, and a capacity of zero gives
        // NaN from the double division rather than an exception.
        if (hardware.getDiskUsedBytes() != null && hardware.getDiskCapacityBytes() != null) {
            result = (double) (hardware.getDiskUsedBytes() * 100L) / hardware.getDiskCapacityBytes();
        } else {
            result = 0.0;
            logger.warn("Could not calculate DiskUsedBytes or DiskCapacityBytes values on Acc Server");
        }
        return result;
    }

    private void takeServerDiskInfo(final Hardware.HardwareBuilder builder, final SystemInfo systemInfo) {
        FileSystem fileSystem = systemInfo.getOperatingSystem().getFileSystem();
        final String jarPath = getRunningJarPath();
        File jarFile = new File(jarPath);

        OSFileStore targetFileStore = null;
        for (OSFileStore fs : fileSystem.getFileStores()) {
            // Choose the local store with the longest mount that contains the jar
            if (isLocalDisk(fs) && jarFile.getAbsolutePath().startsWith(fs.getMount())) {
                // For a jar under /opt/app with stores mounted at / and /opt, both stores match
                // and /opt wins because its mount string is longer.
                if (targetFileStore == null || fs.getMount().length() > targetFileStore.getMount().length()) {
                    targetFileStore = fs;
                }
            }
        }

        if (targetFileStore != null) {
            long totalDiskSpace = targetFileStore.getTotalSpace();
            // Used space is total minus usable, so space this process cannot use counts as used.
            long usedDiskSpace = totalDiskSpace - targetFileStore.getUsableSpace();
            builder.diskCapacityBytes(totalDiskSpace);
            builder.diskUsedBytes(usedDiskSpace);
        }
    }

    /**
     * Types are matched case-insensitively by substring and mounts by prefix, so network, memory
     * and kernel file systems and anything under /net, /mnt or /run are skipped.
     */
    private static boolean isLocalDisk(OSFileStore fs) {
        String type = fs.getType().toLowerCase();
        String mount = fs.getMount().toLowerCase();
        return !type.contains("nfs")
                && !type.contains("cifs")
                && !type.contains("smb")
                && !type.contains("tmpfs")
                && !type.contains("proc")
                && !type.contains("sysfs")
                && !mount.startsWith("/net")
                && !mount.startsWith("/mnt")
                && !mount.startsWith("/run");
    }

    private String getRunningJarPath() {
        try {
            return new File(ServerApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
        } catch (Exception e) {
            return new File(".").getAbsolutePath();
        }
    }
}
