package com.valnetra.server.model;

import com.valnetra.server.model.representation.request.CreateRoleRequest;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A role of users (table roles); its permissions are kept in the tables roles_volumes, roles_srcdbs,
 * roles_dstdbs and roles_shares.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class Role {
    @ApiModelProperty(value = "ID of the role", example = "00000022", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String id;

    @ApiModelProperty(value = "Name of the role", example = "QA team")
    private String name;

    @ApiModelProperty(value = "Description of the role", example = "Testers of the payment service")
    private String description;

    /**
     * The role of a create or update request (an update request is a create request with the ID).
     */
    public static Role from(CreateRoleRequest request) {
        return new Role(request.getId(), request.getName(), request.getDescription());
    }
}
