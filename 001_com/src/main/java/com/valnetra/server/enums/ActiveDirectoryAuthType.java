/*
 * Lists the Active Directory authentication types; only simple exists.
 */
package com.valnetra.server.enums;

public enum ActiveDirectoryAuthType {
    simple,
}
