/*
 * Lists three states: in progress, completed and error.
 */
package com.valnetra.server.model.representation.self_service;

public enum StatusShort {
    IN_PROGRESS, COMPLETED, ERROR
}
