package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Contact details sent to the licence service to get a free licence for this installation.
 */
@Data
@NoArgsConstructor
public class GetFreeLicenseRequest {

    @ApiModelProperty(value = "Name of the company the licence is issued to", example = "Example Ltd", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String companyName;

    @ApiModelProperty(value = "Contact e-mail address", example = "admin@example.com", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @Email(message = "Must be a well-formed email address")
    private String email;
}
