package com.valnetra.server.model.representation.self_service;

import com.valnetra.server.validaton.Port;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This class represents the configuration for creating an Oracle target database step
 * during self-service provisioning. It contains fields that specify the OS user,
 * database home directory, and database port.
 */

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Data
public class CreateOracleTargetDatabaseStep {

    // The OS user that will be associated with the Oracle database.
    // Constraints:
    // - Minimum length of 1
    // - Maximum length of 50
    @Size(min = 1, max = 50)
    private String osUser;

    // The home directory of the Oracle database.
    // Constraints:
    // - Minimum length of 1
    // - Maximum length of 255
    @Size(min = 1, max = 255)
    private String dbHomeDir;

    // The port used to connect to the Oracle database.
    // Constraints:
    // - Must not be null
    // - Must conform to the `Port` validation
    @NotNull(message = "Must not be null")
    @Port
    private int dbPort;

    // An identifier (ID).
    private String id;
}
