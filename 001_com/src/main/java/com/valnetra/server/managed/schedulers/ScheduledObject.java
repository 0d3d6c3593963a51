/*
 * Mutable holder pairing a volume with a start time and a cron expression; Lombok generates
 * accessors, equality, a builder and both constructors.
 */
package com.valnetra.server.managed.schedulers;

import com.valnetra.server.model.Volume;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
class ScheduledObject {
    private Volume volume;
    private LocalDateTime startFromDate;
    private String cronExpression;
}
