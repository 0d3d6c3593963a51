/*
 * Names one pluggable database; Lombok gives a getter, both constructors and toString, but no
 * setter.
 */
package com.valnetra.server.model.representation.response;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class OraclePdb {
	
	/**
	 * Bean Validation rejects only a null name, and only when this object is validated.
	 */
	@NotNull(message = "Should not be empty.")
	private String pdbName;
}
