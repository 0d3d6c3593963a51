/*
 * Volume description with a Lombok builder, both constructors and chained setters.
 */
package com.valnetra.server.model.representation;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class VolumeDetails4Role {
    private String id;
    private String name;
    /**
     * These two fields use snake_case JSON keys, while id and name keep their own names.
     */
    @JsonProperty("gi_name")
    private String giName;
    @JsonProperty("src_name")
    private String srcName;
}
