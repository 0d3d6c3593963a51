/*
 * Request body for discovery on an instance: agent, instance, backup location, two flags and a
 * client request id are required; login, password and sourceDbId are optional.
 */
package com.valnetra.server.model.representation.request;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class MssqlDiscoveryRequest {
	private String sourceDbId;
	@NotNull(message = "Should not be empty.")
	@Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
	private String agentId;
	@NotNull(message = "Should not be empty.")
	@Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
	private String instanceName;
	@NotNull(message = "Should not be empty.")
	@Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
	private String backupLocation;
	/**
	 * Login and password carry no constraints and may be null.
	 */
	private String backupLogin;
	private String backupPassword;
	@NotNull(message = "Should not be empty.")
	private Boolean isLocalBackupFolder;
	@NotNull(message = "Should not be empty.")
	private Boolean isCopyOnly;
	@NotNull(message = "Should not be empty.")
	@Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
	private String clientRequestId;
}
