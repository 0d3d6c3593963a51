/*
 * Request body that asks the masking application for its policies with a connection that has not
 * been saved yet. Host, port, user name and password are all required; host and user name must
 * also not be blank.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Connection to the masking application whose policies are listed (the settings screen asks before saving them).
 */
@Data
@NoArgsConstructor
public class MaskingPolicyRequest {

    /**
     * The pattern needs at least one non-whitespace character. For "   " the lookahead (?!\s*$)
     * fails at the start, and "" does not match .+, so both are rejected along with null.
     */
    @ApiModelProperty(value = "Host name or IP address of the masking application", example = "10.0.0.30", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String host;

    @ApiModelProperty(value = "Port of the masking application (443 means https)", example = "8080", required = true)
    @NotNull(message = "Should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private Integer port;

    @ApiModelProperty(value = "User of the masking application", example = "admin", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String username;

    /**
     * Only null is rejected here, so an empty or blank password passes validation. Lombok's
     * toString leaves the password out.
     */
    @ApiModelProperty(value = "Password of the masking application user", example = "your_password", required = true)
    @NotNull(message = "Should not be empty.")
    @ToString.Exclude
    private String password;
}
