/*
 * MSSQL backup location request for a source agent and database, with Bean Validation limits on
 * each field. Lombok adds accessors, value equality, a builder and both constructors, so an
 * instance can be filled by setters or assembled through the builder.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.validaton.BelongsToEnum;

import io.swagger.annotations.ApiModelProperty;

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

	@ApiModelProperty(value = "ID of existing source agent in DB. This ID is generated during call POST: v1/agents/source_agent"
			+ " . All ID's with their corresponding source agents can be fetched using GET: v1/agents/source_agents", example = "00000019")
	@NotBlank
	private String agentId;

	/**
	 * No constraint applies, so null or blank passes validation.
	 */
	@ApiModelProperty(value = "ID of an existing source database.\nThis ID is generated during call POST: v1/databases/src_db."
			+ "\nAll ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs", example = "00000021")
	private String sourceDbId;

	/**
	 * Besides being non-blank, the text is checked against the members of SourceDatabaseType by
	 * the BelongsToEnum constraint.
	 */
	@ApiModelProperty(value = "Type of the GI (GI_LIVE, GI_RMAN, GI_RMAN_STANDBY, PG_GI_LIVE, PG_GI_NATIVE_BACKUP, MSSQL_GI_LIVE, "
			+ "MSSQL_GI_NATIVE_BACKUP, RDS_ORA_GI_RMAN, RDS_MSSQL_GI_BACKUP, AZURE_MSSQL_GI_BACKUP, MYSQL_GI_XTRA_BACKUP, RDS_MYSQL_GI)", example = "GI_RMAN")
	@NotBlank
	@BelongsToEnum(enumClass = SourceDatabaseType.class, message = "Must be a member of SourceDatabaseType")
	private String type;

	@ApiModelProperty(value = "Active directory/Windows user to connect to the backup location", example = "backupuser")
	@Size(max = 50)
	private String backupLogin;

	@ApiModelProperty(value = "Password for the above user", example = "my_password")
	@Size(max = 255)
	private String backupPassword;

	@ApiModelProperty(value = "Path to the backup location for SQL Server", example = "\\\\172.31.67.89\\backups")
	@Size(max = 255)
	private String backupPath;

	/**
	 * Primitive, so an absent value stays false; Lombok names the accessors isLocalBackupFolder()
	 * and setLocalBackupFolder().
	 */
	@ApiModelProperty(value = "Is the backup location local - on the same server", example = "true")
	private boolean isLocalBackupFolder;

}
