package com.valnetra.server.model.representation;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Source database a role (or user) has access to, with its golden image and whether the golden image is
 * accessible too.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SourceDetails4Role {
    private String id;
    private String name;
    private String description;
    @JsonProperty("gi_name")
    private String giName;
    @JsonProperty("gi_access")
    private boolean giAccess;
}
