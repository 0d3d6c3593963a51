/*
 * Request body that saves the masking application connection in the settings: an on/off flag,
 * where the application runs, which user to sign in with and which policy to search with. Bean
 * Validation requires only the flag and a port from 1 to 65535. Host, user name, password and
 * policy ID may be null here.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Connection to the masking application, saved in the settings.
 */
@Data
@NoArgsConstructor
public class MaskingParametersUpdateRequest {

    @ApiModelProperty(value = "Whether masking is used", example = "true", required = true)
    @NotNull(message = "Must not be null")
    private Boolean isActive;

    @ApiModelProperty(value = "Host name or IP address of the masking application", example = "10.0.0.30")
    private String host;

    @ApiModelProperty(value = "Port of the masking application (443 means https)", example = "8080", required = true)
    @NotNull(message = "Must not be null")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private Integer port;

    @ApiModelProperty(value = "User of the masking application", example = "admin")
    private String username;

    /**
     * The password is kept out of Lombok's generated toString, so printing the request does not
     * show it.
     */
    @ApiModelProperty(value = "Password of the masking application user", example = "your_password")
    @ToString.Exclude
    private String password;

    @ApiModelProperty(value = "ID of the masking policy used for sensitive data search. Policies can be fetched using POST: v1/settings/masking/policy",
            example = "5f1b2c3d4e5f6a7b8c9d0e1f")
    private String policyId;
}
