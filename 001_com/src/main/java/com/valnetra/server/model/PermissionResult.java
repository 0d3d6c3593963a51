/*
 * Two-valued outcome of a permission check, either YES or NO.
 */
package com.valnetra.server.model;

public enum PermissionResult {
    YES,
    NO;
}
