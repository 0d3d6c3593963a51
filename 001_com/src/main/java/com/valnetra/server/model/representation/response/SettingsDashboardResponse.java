/*
 * Dashboard settings values; all six fields are final, so Lombok @Data makes getters but no
 * setters, and the generated all-args constructor is the only way to set them.
 */
package com.valnetra.server.model.representation.response;

import com.valnetra.server.model.representation.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SettingsDashboardResponse {
    private final double timeToGiProvision;
    private final double timeToVdbRefresh;
    private final int refreshFrequency;
    private final TemporalType refreshTemporalType;
    private final double virtualizationCostRate;
    private final double annualPricePerGb;
}
