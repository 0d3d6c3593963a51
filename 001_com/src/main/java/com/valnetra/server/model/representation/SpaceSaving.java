/*
 * Space-saving figures exposed read-only in JSON, with the virtual, physical and saved amounts
 * held as text and saved_prc as a double; Lombok generates accessors and setters that return this
 * for chaining.
 */
package com.valnetra.server.model.representation;

import static io.swagger.annotations.ApiModelProperty.AccessMode.READ_ONLY;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SpaceSaving {

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("virtual")
    private String virtual;

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("physical")
    private String physical;

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("saved")
    private String saved;

    /**
     * Jackson writes this field under the key saved_prc, not its Java name.
     */
    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("saved_prc")
    private double savedPrc;
}
