/*
 * Request body with three required texts: agent id, database home directory and OS user, each
 * filled through setters.
 */
package com.valnetra.server.model.representation.request;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class OracleDnfsRequest {
	/**
	 * The same null check plus whitespace regex as the other requests: null, "" and "   " all
	 * fail.
	 */
	@NotNull(message = "Should not be empty.")
	@Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
	private String agentId;
	
	@NotNull(message = "Should not be empty.")
	@Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
	private String dbHomeDir;
	
	@NotNull(message = "Should not be empty.")
	@Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
	private String osUser;
}
