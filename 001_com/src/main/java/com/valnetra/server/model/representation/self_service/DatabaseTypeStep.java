package com.valnetra.server.model.representation.self_service;

import com.valnetra.server.enums.DatabaseType;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This class represents the user choice of the database type (ORACLE or MSSQL)
 * at the first step of the self-service provisioning.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DatabaseTypeStep {

    @NotNull(message = "Should not be empty.")
    private DatabaseType databaseType;
}
