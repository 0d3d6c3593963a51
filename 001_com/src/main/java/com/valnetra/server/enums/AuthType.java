/*
 * Selects user authentication as either local or Active Directory.
 */
package com.valnetra.server.enums;

public enum AuthType {
    LOCAL,
    ACTIVE_DIRECTORY;
}
