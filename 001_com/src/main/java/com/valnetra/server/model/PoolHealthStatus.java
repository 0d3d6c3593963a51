/*
 * Pool health outcome with two levels: SUCCESS or WARNING.
 */
package com.valnetra.server.model;

public enum PoolHealthStatus {
    SUCCESS, WARNING
}
