package com.valnetra.server.enums;

/**
 * Names where passwords can come from: AWS, Oracle Cloud or Docker.
 */
public enum PasswordProviderEnum {
    AWS,
    ORACLE_CLOUD,
    DOCKER
}
