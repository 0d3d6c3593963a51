/*
 * Holds one send interval in milliseconds; Lombok setters return this.
 */
package com.valnetra.server.conf;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class BroadcastConfiguration {
    public long sendIntervalMs;
}
