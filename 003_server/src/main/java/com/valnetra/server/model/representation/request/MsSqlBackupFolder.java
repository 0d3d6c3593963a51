/*
 * Request body naming an agent and a source database type together with optional backup
 * credentials and path; bean validation enforces the annotated limits, and Lombok supplies
 * accessors, equality, a builder and both constructors.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.validaton.BelongsToEnum;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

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
public class MsSqlBackupFolder {
	@NotBlank
	private String agentId;
	/**
	 * Unconstrained, so null or blank passes validation.
	 */
	private String sourceDbId;
	@NotBlank
	@BelongsToEnum(enumClass = SourceDatabaseType.class, message = "Must be a member of SourceDatabaseType")
	private String type;
	@Size(max = 50)
	private String backupLogin;
	@Size(max = 255)
	private String backupPassword;
	@Size(max = 255)
	private String backupPath;
	/**
	 * A primitive, so it reads false when never set.
	 */
	private boolean isLocalBackupFolder;

}
