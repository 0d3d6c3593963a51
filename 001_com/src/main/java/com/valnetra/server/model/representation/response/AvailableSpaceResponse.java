/*
 * Carries the result of a space check: a flag telling whether enough space exists to create a GI,
 * plus the total and available sizes in GB.
 */
package com.valnetra.server.model.representation.response;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AvailableSpaceResponse {

  @ApiModelProperty(value = "Indicates whether space is enough to create a GI", example = "true")
  private boolean hasSpace;

  @ApiModelProperty(value = "Total size in GB", example = "100.0")
  private double gbSize;

  @ApiModelProperty(value = "Available space in GB", example = "50.5")
  private double availableSpace;
}
