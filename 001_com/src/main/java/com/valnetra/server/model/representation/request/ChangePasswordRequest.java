/*
 * Request body for a password change; all three values must be non-blank, and the two passwords
 * are left out of toString so it never prints them.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
public class ChangePasswordRequest {

    @ApiModelProperty(value = "Login of the user whose password is changed; must be the user of the token", example = "john", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String username;

    @ApiModelProperty(value = "Current password of the user", example = "old_password", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ToString.Exclude
    private String currentPassword;

    /**
     * Since the pattern demands at least one character, the accepted length is 1 to 50.
     */
    @ApiModelProperty(value = "New password of the user", example = "new_password", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @Size(max = 50, message = "Size must be between 1 and 50")
    @ToString.Exclude
    private String newPassword;
}
