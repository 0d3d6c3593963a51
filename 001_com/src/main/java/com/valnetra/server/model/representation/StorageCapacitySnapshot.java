/*
 * Carries one storage capacity snapshot for JSON output. Lombok generates the accessors, and its
 * setters return the object so calls can be chained. Every field is marked read-only for Swagger,
 * so clients see it in responses only.
 */
package com.valnetra.server.model.representation;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class StorageCapacitySnapshot {
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String id;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String name;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String timestamp;
    /**
     * Serialized under the JSON key "size" rather than the Java field name.
     */
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    @JsonProperty("size")
    private double sizeGB;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    @JsonProperty("size_str")
    private String sizeStr;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    @JsonProperty("saved_prc")
    private double savedPrc;
}
