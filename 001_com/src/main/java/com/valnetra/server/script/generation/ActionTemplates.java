/*
 * Maps each scripted action to a template resource path for each Language.
 */
package com.valnetra.server.script.generation;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public enum ActionTemplates {
    CREATE_AND_START_VDB(ImmutableMap.of(
            Language.BASH, "velocity.templates/create_and_start_vdb_bash.vm",
            Language.PYTHON, "")
    );

    private final Map<Language, String> templates;

    ActionTemplates(ImmutableMap<Language, String> templates) {
        this.templates = templates;
    }

    public String getTemplatePath(Language language) {
        // Returns null for a language with no entry. PYTHON maps to an empty string, not null.
        return this.templates.getOrDefault(language, null);
    }
}
