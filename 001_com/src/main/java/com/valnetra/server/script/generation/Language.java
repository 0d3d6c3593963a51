/*
 * Script languages used as keys for ActionTemplates paths.
 */
package com.valnetra.server.script.generation;

public enum Language {
    BASH,
    PYTHON
}
