package com.valnetra.server.model.representation;

import lombok.Getter;
import lombok.ToString;

/**
 * Measures how long a process takes: the start time is taken on creation, the end time when the elapsed time
 * is calculated. Times are in milliseconds since the epoch.
 */
@Getter
@ToString
public class ProcessInfoHolderDto {
    private final long startTime;
    private long endTime;

    public ProcessInfoHolderDto() {
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Sets the end time to now.
     *
     * @return milliseconds elapsed since the start
     */
    public long calculateElapsedTime() {
        this.endTime = System.currentTimeMillis();
        return endTime - startTime;
    }
}
