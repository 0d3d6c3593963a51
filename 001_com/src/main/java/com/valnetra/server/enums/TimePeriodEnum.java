package com.valnetra.server.enums;

/**
 * Time windows, from the last 24 hours up to lifetime.
 */
public enum TimePeriodEnum {
    last_24h, last_week, last_month, last_3month, last_6month, last_year, lifetime
}
