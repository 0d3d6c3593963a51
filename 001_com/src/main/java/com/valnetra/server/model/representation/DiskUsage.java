/*
 * Reports the total, used and free disk space as text, together with the used share as a number.
 * @JsonProperty fixes the JSON keys, so usedPrc is written as used_prc, and the setters return
 * this for chaining.
 */
package com.valnetra.server.model.representation;

import static io.swagger.annotations.ApiModelProperty.AccessMode.READ_ONLY;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DiskUsage {

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("total")
    private String total;

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("used")
    private String used;

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("free")
    private String free;

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("used_prc")
    private double usedPrc;
}
