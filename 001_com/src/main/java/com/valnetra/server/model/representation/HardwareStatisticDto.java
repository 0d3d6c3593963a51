package com.valnetra.server.model.representation;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Hardware of the server host, sent in the statistics events.
 */
@Data
@NoArgsConstructor
public class HardwareStatisticDto {
    private String cpuModel;
    private int cpuCores;
    private String cpuFrequency;
    private long totalMemory;
    private long usedMemory;
    private long freeMemory;
    private long totalDiskSpace;
    private long usedDiskSpace;
    private long freeDiskSpace;
}
