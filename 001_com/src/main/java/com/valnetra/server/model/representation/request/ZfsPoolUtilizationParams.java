/*
 * Wraps a list of per-pool utilization thresholds so they can be passed as one request object.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@AllArgsConstructor
@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ZfsPoolUtilizationParams {
    /**
     * Each entry pairs a pool name with its warning and critical percentages.
     */
    @ApiModelProperty(value = "List of pool utilization thresholds")
    List<ZfsPoolUtilizationThresholds> thresholds;
}
