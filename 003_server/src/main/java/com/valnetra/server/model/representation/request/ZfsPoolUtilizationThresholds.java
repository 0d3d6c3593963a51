/*
 * Holds warning and critical usage percentages for one pool, defaulting to 80 and 95.
 */
package com.valnetra.server.model.representation.request;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ZfsPoolUtilizationThresholds {

    @NotBlank
    private String poolName;

    /**
     * The defaults apply only through the private constructor. The public one overwrites both,
     * even with null.
     */
    private Integer warningThresholdPercentage = 80;

    private Integer criticalThresholdPercentage = 95;

    private ZfsPoolUtilizationThresholds() {
    }

    public ZfsPoolUtilizationThresholds(String poolName, Integer warningThresholdPercentage, Integer criticalThresholdPercentage) {
        this.poolName = poolName;
        this.warningThresholdPercentage = warningThresholdPercentage;
        this.criticalThresholdPercentage = criticalThresholdPercentage;
    }

}
