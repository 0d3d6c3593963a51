/*
 * Lists three period granularities: day, week and month.
 */
package com.valnetra.server.model.representation;

public enum TemporalType {
    DAY,
    WEEK,
    MONTH
}
