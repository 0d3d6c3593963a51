package com.valnetra.server.model;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Health of all the pools: WARNING when any pool is degraded.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PoolsHealth {

    @ApiModelProperty(value = "SUCCESS when no pool is degraded, WARNING otherwise", example = "SUCCESS")
    private PoolHealthStatus status;
}
