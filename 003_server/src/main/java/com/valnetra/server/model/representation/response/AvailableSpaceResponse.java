/*
 * Response body carrying a has-space flag and two double amounts, a size and the available space.
 */
package com.valnetra.server.model.representation.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AvailableSpaceResponse {
	private boolean hasSpace;
	private double gbSize;
	private double availableSpace;
}
