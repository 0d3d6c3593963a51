/*
 * Response body with two lists of volume trees, both starting empty rather than null, plus a flag
 * that defaults to false.
 */
package com.valnetra.server.model.representation.response;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AvailVolumesUIResponse {
	private List<VolumeTreeUIResponse> volumes = new ArrayList<>();
	private List<VolumeTreeUIResponse> shared_volumes = new ArrayList<>();
	private boolean isMainPoolDropped = false;
}
