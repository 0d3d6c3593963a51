/*
 * Request body for a connection test, requiring a non-blank agent id, instance name and database
 * name.
 */
package com.valnetra.server.model.representation.request;

import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MsSqlTestConnection {
	@NotBlank
	private String agentId;
	@NotBlank
	private String instanceName;
	@NotBlank
	private String originalDbName;
}
