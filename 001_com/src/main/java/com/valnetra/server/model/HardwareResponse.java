/*
 * Holds the host hardware and OS figures that an agent reports, and turns them into ordered label
 * and value pairs for display. buildLabeledDescription adds OS, CPU and CPU usage when they are
 * present. Then addUsage appends total and used entries for memory, disk and swap, skipping each
 * null value on its own.
 */
package com.valnetra.server.model;

import com.valnetra.server.utils.SystemUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Hardware and OS of an agent host, as answered by the agent (same fields as {@link Hardware}).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HardwareResponse {

    private String osVersion;

    private String cpuDescription;

    /**
     * A whole-number percentage, shown with a percent suffix: 37 becomes 37%.
     */
    private Integer cpuUsage;

    private Long memoryCapacityBytes;

    private Long memoryUsedBytes;

    private Long diskCapacityBytes;

    private Long diskUsedBytes;

    private Long swapCapacityBytes;

    private Long swapUsedBytes;

    /**
     * Label/value pairs for the UI; values that the agent did not report are left out.
     */
    @JsonIgnore
    public List<Pair<String, String>> buildLabeledDescription() {
        List<Pair<String, String>> result = new ArrayList<>();
        if (null != osVersion) {
            result.add(Pair.of("OS", osVersion));
        }
        if (null != cpuDescription) {
            result.add(Pair.of("CPU", cpuDescription));
        }
        if (null != cpuUsage) {
            result.add(Pair.of("CPU usage", cpuUsage + "%"));
        }
        // The order is fixed: memory, disk, then swap, each with total before used. A report that
        // has only diskUsedBytes yields the single pair Disk used.
        addUsage(result, "Memory", memoryUsedBytes, memoryCapacityBytes);
        addUsage(result, "Disk", diskUsedBytes, diskCapacityBytes);
        addUsage(result, "Swap", swapUsedBytes, swapCapacityBytes);
        return result;
    }

    /**
     * Capacity and used are checked separately, so a used entry can appear without its total. Both
     * are converted from bytes by SystemUtils.humanReadableByteCountSI.
     */
    private static void addUsage(List<Pair<String, String>> result, String label, Long used, Long capacity) {
        if (null != capacity) {
            result.add(Pair.of(label + " total", SystemUtils.humanReadableByteCountSI(capacity)));
        }
        if (null != used) {
            result.add(Pair.of(label + " used", SystemUtils.humanReadableByteCountSI(used)));
        }
    }
}
