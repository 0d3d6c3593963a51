package com.valnetra.server.model.representation.self_service;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * This class represents a database found in an Mssql backup folder.
 * It contains the database name, version and size.
 */
@Data
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor  // Generates a constructor with all fields
@Accessors(chain = true)  // Enable chaining
public class MssqlBackupFolderDatabaseList {

    // The name of the backup database stored in the backup folder.
    // This is a required field, and it must not be null or empty.
    // It should not consist of whitespace only.
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String databaseName;

    // The version of the backup database.
    // This is a required field, and it must not be null or empty.
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String databaseVersion;

    // The size of the backup database in megabytes (MB).
    // This is a required field, and it must not be null.
    @NotNull(message = "Should not be empty.")
    private Long databaseSizeMb;

}
