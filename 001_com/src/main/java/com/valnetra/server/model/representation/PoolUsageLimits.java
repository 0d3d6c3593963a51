/*
 * Carries two double thresholds, a warning limit and an error limit, as a Lombok data bean whose
 * fields Swagger documents as read-only.
 */
package com.valnetra.server.model.representation;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PoolUsageLimits {

    /**
     * Sets both limits at once, while the no-argument constructor leaves each at 0.0.
     */
    public PoolUsageLimits(double limitWarnPrc, double limitErrorPrc) {
        this.limitWarnPrc = limitWarnPrc;
        this.limitErrorPrc = limitErrorPrc;
    }

    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private double limitWarnPrc;

    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private double limitErrorPrc;
}
