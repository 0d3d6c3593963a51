/*
 * Holds a server user as exposed through the API, with chainable setters. The password is kept in
 * the object but is excluded from JSON, toString and the API docs. The from factory copies every
 * field of a create or update request, including its ID and password.
 */
package com.valnetra.server.model;

import com.valnetra.server.model.representation.request.CreateUserRequest;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A user of the server (table users).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class User {
    @ApiModelProperty(value = "ID of the user", example = "00000011", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String id;

    @ApiModelProperty(value = "How the user signs in (AuthType: LOCAL or ACTIVE_DIRECTORY)", example = "LOCAL")
    private String authType;

    @ApiModelProperty(value = "Login of the user", example = "jsmith")
    private String login;

    @JsonIgnore
    @ToString.Exclude
    @ApiModelProperty(hidden = true)
    private String password;

    @ApiModelProperty(value = "Description of the user", example = "QA engineer")
    private String description;

    @ApiModelProperty(value = "E-mail of the user", example = "jsmith@example.com")
    private String email;

    @ApiModelProperty(value = "True for an administrator", example = "false")
    private boolean admin;

    /**
     * The user of a create or update request (an update request is a create request with the ID).
     */
    public static User from(CreateUserRequest request) {
        // The argument order must match the field order, because the Lombok all-arguments
        // constructor follows declaration order.
        return new User(request.getId(), request.getAuthType(), request.getLogin(), request.getPassword(),
                request.getDescription(), request.getEmail(), request.isAdmin());
    }
}
