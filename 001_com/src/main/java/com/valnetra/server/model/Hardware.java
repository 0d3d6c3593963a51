/*
 * Read-only snapshot of the host OS and CPU, and of memory, disk and swap usage. It is built
 * through the Lombok builder, since the constructor is package-private.
 */
package com.valnetra.server.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Host hardware description and resource usage
 */
@Builder
@ToString
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
public class Hardware {

    private String osVersion;

    private String cpuDescription;

    /**
     * Wrapper types let the builder leave any metric null.
     */
    private Integer cpuUsage;

    private Long memoryCapacityBytes;

    private Long memoryUsedBytes;

    private Long diskCapacityBytes;

    private Long diskUsedBytes;

    private Long swapCapacityBytes;

    private Long swapUsedBytes;
}
