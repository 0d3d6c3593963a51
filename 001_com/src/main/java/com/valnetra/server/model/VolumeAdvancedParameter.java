/*
 * Holds one name and value pair of a database parameter, tied to a volume by its ID. The volume ID
 * is marked read-only in the API docs, and name and value are free text with no validation.
 */
package com.valnetra.server.model;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A database parameter set on a volume (table advanced_params).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VolumeAdvancedParameter {
    @ApiModelProperty(value = "ID of the volume the parameter belongs to", example = "00000017",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String volumeId;

    @ApiModelProperty(value = "Parameter name", example = "filesystemio_options")
    private String name;

    @ApiModelProperty(value = "Parameter value", example = "SETALL")
    private String value;
}
