package com.valnetra.server.model.representation.self_service;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This class represents the MSSQL source or target database step during
 * self-service provisioning: the database and the instance it belongs to.
 * Once the database is registered, its ID is stored with it.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Data
public class CreateMssqlDatabaseStep {

    // An identifier (ID) of the registered source database or target database home.
    private String id;

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @Size(max = 50)
    private String databaseName;

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @Size(max = 255)
    private String instanceName;
}
