/*
 * Carries one nullable Boolean flag, read and written in JSON under the key enabled.
 */
package com.valnetra.server.model.representation;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class StatisticParameters {
    @JsonProperty("enabled")
    private Boolean sendToUsageMateEnabled;

    /**
     * Jackson can call this private constructor when deserializing, while other code must pass the
     * flag.
     */
    private StatisticParameters() {}

    public StatisticParameters(Boolean sendToUsageMateEnabled) {
        this.sendToUsageMateEnabled = sendToUsageMateEnabled;
    }
}
