/*
 * Request body naming a source agent, a SQL Server instance and a database, each checked as
 * non-blank by bean validation. Swagger annotations describe the fields, and Lombok generates
 * accessors, equality, a builder and both constructors.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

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
	@ApiModelProperty(value = "ID of existing source agent in DB. This ID is generated during call POST: v1/agents/source_agent"
			+ " . All ID's with their corresponding source agents can be fetched using GET: v1/agents/source_agents", example = "00000019")
	private String agentId;
	
	@NotBlank
	@ApiModelProperty(value = "Name of the SQL Server instance", example = "MSSQLSERVER")
	private String instanceName;

	@NotBlank
	@ApiModelProperty(value = "SQL Server database name", example = "my_db")
	private String originalDbName;

}
