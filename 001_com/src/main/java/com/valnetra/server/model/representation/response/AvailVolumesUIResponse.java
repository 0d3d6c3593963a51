/*
 * Groups the volumes available to the UI into all volumes and shared ones, plus a flag for whether
 * the main pool is dropped.
 */
package com.valnetra.server.model.representation.response;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AvailVolumesUIResponse {
    @ApiModelProperty(value = "List of all volumes (GI or VDB)")
    private List<VolumeTreeUIResponse> volumes = new ArrayList<>();
    @ApiModelProperty(value = "List of shared VDB")
    private List<VolumeTreeUIResponse> shared_volumes = new ArrayList<>();
    @ApiModelProperty(value = "Indicates if the main pool is dropped", example = "false")
    private boolean isMainPoolDropped = false;
}
