/*
 * Login body of username and password; both must contain a non-whitespace character, and the
 * password is left out of toString.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
public class LoginRequest {

    @ApiModelProperty(value = "Login name of the user", example = "admin", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String username;

    @ApiModelProperty(value = "Password of the user", example = "your_password", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ToString.Exclude
    private String password;
}
