/*
 * Read-only projection of a user: six fields copied from a User entity, with no password field to
 * serialize. UserDetails extends it and reuses its copying constructor.
 */
package com.valnetra.server.model.representation;

import com.valnetra.server.model.User;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * User as listed to the UI (without the password).
 */
@Data
@NoArgsConstructor
public class UserShort {
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, example = "00000014")
    private String id;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Authentication type (INTERNAL, ACTIVE_DIRECTORY)")
    private String authType;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, example = "john")
    private String login;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String description;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, example = "john@example.com")
    private String email;
    /**
     * A primitive boolean, so Lombok names the getter isAdmin and an instance made with the no-arg
     * constructor reports false.
     */
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private boolean admin;

    /**
     * Copies field by field from the entity; a null user throws NullPointerException at the first
     * getter.
     */
    public UserShort(User user) {
        this.id = user.getId();
        this.authType = user.getAuthType();
        this.login = user.getLogin();
        this.description = user.getDescription();
        this.email = user.getEmail();
        this.admin = user.isAdmin();
    }
}
