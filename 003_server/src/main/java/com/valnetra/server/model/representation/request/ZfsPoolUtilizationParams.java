/*
 * Wraps a list of per-pool utilization thresholds. Lombok @Data adds accessors.
 */
package com.valnetra.server.model.representation.request;

import java.util.List;

import lombok.Data;

@Data
public class ZfsPoolUtilizationParams {

    /**
     * Package-private, not private.
     */
    List<ZfsPoolUtilizationThresholds> thresholds;

    private ZfsPoolUtilizationParams() {
    }

    public ZfsPoolUtilizationParams(List<ZfsPoolUtilizationThresholds> thresholds) {
        this.thresholds = thresholds;
    }

}
