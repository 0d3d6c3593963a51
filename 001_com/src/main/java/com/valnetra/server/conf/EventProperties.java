/*
 * Holds settings for sending events to a gateway; units differ by field (milliseconds, seconds or
 * days), as each name shows.
 */
package com.valnetra.server.conf;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class EventProperties {
    private boolean sendEventsToUsageMate;
    private String gatewayURL;
    private int gatewayTimeoutMs; // in millisecond
    private int removeAfterDays;
    private int sendEventsIntervalMSec;
    private int prepareConfEventsIntervalSec;
}
