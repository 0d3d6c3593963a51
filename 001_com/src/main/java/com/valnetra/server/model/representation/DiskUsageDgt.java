/*
 * Reports the same disk figures as DiskUsage, but as long numbers instead of text, under the same
 * JSON keys. The setters return this for chaining, and a field not set reads as 0.
 */
package com.valnetra.server.model.representation;

import static io.swagger.annotations.ApiModelProperty.AccessMode.READ_ONLY;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DiskUsageDgt {

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("total")
    private long total;

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("used")
    private long used;

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("free")
    private long free;

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("used_prc")
    private double usedPrc;
}
