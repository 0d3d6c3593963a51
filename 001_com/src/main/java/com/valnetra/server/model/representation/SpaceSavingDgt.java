/*
 * Has the same JSON keys as SpaceSaving, but virtual, physical and saved are longs rather than
 * strings, so consumers get raw numbers; Lombok's chained setters let a caller fill every field in
 * one expression.
 */
package com.valnetra.server.model.representation;

import static io.swagger.annotations.ApiModelProperty.AccessMode.READ_ONLY;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SpaceSavingDgt {

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("virtual")
    private long virtual;

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("physical")
    private long physical;

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("saved")
    private long saved;

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("saved_prc")
    private double savedPrc;
}
