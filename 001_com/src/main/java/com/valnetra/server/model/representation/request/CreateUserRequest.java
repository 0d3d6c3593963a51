/*
 * Request body for creating a user. authType, login and email are required; password and
 * description only have length limits, so either may be null, and admin and roles have no
 * constraints. The password is excluded from toString.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.enums.AuthType;
import com.valnetra.server.validaton.BelongsToEnum;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
public class CreateUserRequest {

    @ApiModelProperty(value = "ID of the user. Should be null for a new user", example = "null")
    private String id;

    /**
     * Kept as a String, so any JSON string deserializes and is checked afterwards by BelongsToEnum
     * against AuthType.
     */
    @ApiModelProperty(value = "How the user signs in (LOCAL, ACTIVE_DIRECTORY)", example = "LOCAL", required = true)
    @NotNull(message = "Should not be empty.")
    @BelongsToEnum(enumClass = AuthType.class, message = "Must be a member of AuthType (LOCAL or ACTIVE_DIRECTORY)")
    private String authType;

    /**
     * Same whole-value pattern as the other names: 1 to 50 characters, not all whitespace.
     */
    @ApiModelProperty(value = "Login name of the user", example = "john", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,50}", message = "Should not be empty. Size must be between 1 and 50")
    private String login;

    @ApiModelProperty(value = "Password of the user. Required for LOCAL users, ignored for ACTIVE_DIRECTORY users", example = "your_password")
    @Size(max = 50, message = "Size must be at most 50")
    @ToString.Exclude
    private String password;

    @ApiModelProperty(value = "Description of the user", example = "QA engineer")
    @Size(max = 255, message = "Size must be at most 255")
    private String description;

    @ApiModelProperty(value = "E-mail address of the user", example = "john@example.com", required = true)
    @NotNull(message = "Should not be empty.")
    @Email(message = "Must be a well-formed email address")
    @Size(max = 50, message = "Size must be at most 50")
    private String email;

    /**
     * Primitive, so an omitted flag means false.
     */
    @ApiModelProperty(value = "Whether the user is an administrator. An administrator has no roles", example = "false")
    private boolean admin;

    @ApiModelProperty(value = "IDs of the roles of the user. At least one is required for a non admin user", example = "[\"00000022\"]")
    private List<String> roles;
}
