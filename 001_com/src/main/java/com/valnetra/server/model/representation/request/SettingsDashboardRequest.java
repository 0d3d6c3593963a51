/*
 * Holds dashboard settings sent by a client. Lombok supplies accessors, equality and both
 * constructors, and the constraints apply once the bean is validated.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.model.representation.TemporalType;

import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SettingsDashboardRequest {

    /**
     * Primitive fields default to 0 when omitted, which is below these minimums, so a missing
     * value fails validation.
     */
    @DecimalMin("0.1")
    private double timeToGiProvision;
    @DecimalMin("0.1")
    private double timeToVdbRefresh;
    /**
     * Inclusive range: 1 through 10 pass, while 0 or 11 fail.
     */
    @Min(1) @Max(10)
    private int refreshFrequency;
    @NotNull
    private TemporalType refreshTemporalType;
    @Min(1)
    private double virtualizationCostRate;
    @DecimalMin("0.1")
    private double annualPricePerGb;
}
