package com.valnetra.server.model.representation.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of a successful database connection test: the version the database reports.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestDbConnectionResponse {

    @ApiModelProperty(value = "Version reported by the database", example = "Oracle Database 19c Enterprise Edition Release 19.0.0.0.0 - Production")
    private String dbVersion;
}
