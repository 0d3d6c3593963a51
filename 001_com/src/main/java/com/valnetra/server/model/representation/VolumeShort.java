/*
 * Compact read-only volume view with chained Lombok setters. Its only constructor takes all four
 * fields, because @AllArgsConstructor stops @Data from generating a no-argument one.
 */
package com.valnetra.server.model.representation;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor
@Accessors(chain = true)
public class VolumeShort {
    /**
     * The empty-string defaults come from field initializers, and the all-args constructor
     * overwrites them, so passing null stores null.
     */
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String id = "";
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String name = "";
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String giName = "";
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String srcName = "";
}
