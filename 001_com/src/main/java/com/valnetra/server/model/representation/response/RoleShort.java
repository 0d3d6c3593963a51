/*
 * Short form of a role, holding only its ID and name, built from the two values or from a Role
 * entity.
 */
package com.valnetra.server.model.representation.response;

import com.valnetra.server.model.Role;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RoleShort {

    @ApiModelProperty(value = "ID of the role", example = "00000022")
    private String id;

    @ApiModelProperty(value = "Name of the role", example = "QA team")
    private String name;

    /**
     * Copies just ID and name; a null role throws NullPointerException at the getter call.
     */
    public RoleShort(Role role) {
        this(role.getId(), role.getName());
    }
}
