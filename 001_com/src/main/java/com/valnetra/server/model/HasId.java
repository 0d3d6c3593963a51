package com.valnetra.server.model;

/**
 * An object that a scheduler keeps by its ID.
 */
public interface HasId {
    String getId();
}
