/*
 * Abstract base for discovery results with a home directory and OS user; subclasses read the
 * protected fields because no accessors are generated.
 */
package com.valnetra.server.model.representation.response;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode(of = "homeDirectory")
public abstract class OracleDiscoveryResponse {
	
	protected String homeDirectory;
	protected String osUser;
}
