/*
 * Read-only response pairing an instance name with a version; Lombok generates getters, both
 * constructors and toString, but no setters.
 */
package com.valnetra.server.model.representation.response;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class MsSqlInstanceResponse {
	private String instanceName;
	private String version;
}
