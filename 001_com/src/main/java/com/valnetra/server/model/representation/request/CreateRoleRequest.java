/*
 * Request body for creating a role; only name and description are validated here, and the four ID
 * lists carry no annotations, so null or empty lists pass bean validation.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateRoleRequest {

    /**
     * No constraint here; any value, or null, is accepted by validation.
     */
    @ApiModelProperty(value = "ID of the role. Should be null for a new role", example = "null")
    private String id;

    @ApiModelProperty(value = "Name of the role", example = "QA team", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,50}", message = "Should not be empty. Size must be between 1 and 50")
    private String name;

    @ApiModelProperty(value = "Description of the role", example = "Role for the QA team")
    @Size(max = 255, message = "Size must be at most 255")
    private String description;

    @ApiModelProperty(value = "IDs of the volumes (GI or VDB) the role may use. At least one is required", example = "[\"00000017\"]")
    private List<String> volumes;

    @ApiModelProperty(value = "IDs of the target DB homes the role may use. At least one is required", example = "[\"00000023\"]")
    private List<String> targets;

    @ApiModelProperty(value = "IDs of the source databases the role may use. At least one is required", example = "[\"00000021\"]")
    private List<String> sources;

    @ApiModelProperty(value = "IDs of the (non admin) users that get the role", example = "[\"00000011\"]")
    private List<String> users;
}
