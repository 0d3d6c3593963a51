/*
 * Holds the utilization alert limits for one named pool, with defaults for both percentages.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.validation.constraints.NotBlank;

@AllArgsConstructor
@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ZfsPoolUtilizationThresholds{
    /**
     * Rejects null, empty and whitespace-only names when bean validation runs.
     */
    @NotBlank
    @ApiModelProperty(value = "The name of pool (main_pool, secondary_pool)",example = "main_pool")
    private String poolName;
    /**
     * The defaults of 80 and 95 apply only to instances built through the no-arg constructor,
     * because the all-args constructor overwrites them with whatever is passed, including null.
     */
    @ApiModelProperty(value = "The warning threshold percentage for pool utilization",example = "80")
    private Integer warningThresholdPercentage = 80;
    @ApiModelProperty(value = "The critical threshold percentage for pool utilization",example = "95")
    private Integer criticalThresholdPercentage = 95;
}
