/*
 * Reports storage capacity per snapshot along with a space-saving summary. With chained accessors
 * each setter returns this, so calls such as setSnapshots(a).setSpaceSaving(b) can be chained on
 * one new instance.
 */
package com.valnetra.server.model.representation.response;

import com.valnetra.server.model.representation.SpaceSaving;
import com.valnetra.server.model.representation.StorageCapacitySnapshot;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@NoArgsConstructor
@Data
public class GetDatabasesStorageCapacityResponse {

  @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
  private List<StorageCapacitySnapshot> snapshots;

  /**
   * Serialized under the JSON key space_saving instead of the field name.
   */
  @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
  @JsonProperty("space_saving")
  private SpaceSaving spaceSaving;
}
