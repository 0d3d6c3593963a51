/*
 * Read-only capacity summary for one dataset: its id and name, a numeric size plus a separate text
 * size, ratio and saved percentages, and counts of volumes and snapshots, with Lombok accessors
 * and chainable setters.
 */
package com.valnetra.server.model.representation;

import static io.swagger.annotations.ApiModelProperty.AccessMode.READ_ONLY;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class StorageCapacityDataset {

    /**
     * id and name have no JsonProperty, so Jackson uses their field names as keys.
     */
    @ApiModelProperty(accessMode = READ_ONLY)
    private String id;

    @ApiModelProperty(accessMode = READ_ONLY)
    private String name;

    /**
     * The field sizeGB is serialized as size, so renaming the field keeps the JSON key the same.
     */
    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("size")
    private double sizeGB;

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("size_str")
    private String sizeStr;

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("ratio")
    private double ratioPrc;

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("volumes_cnt")
    private int volumesCnt;

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("snapshots_cnt")
    private int snapshotsCnt;

    @ApiModelProperty(accessMode = READ_ONLY)
    @JsonProperty("saved_prc")
    private double savedPrc;
}
