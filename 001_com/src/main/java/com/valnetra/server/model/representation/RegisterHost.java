package com.valnetra.server.model.representation;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * IP address or host name of the Valnetra central server, as the agents reach it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RegisterHost {
    @ApiModelProperty(value = "IP address or host name of the Valnetra central server", example = "10.0.0.12")
    @NotBlank(message = "The Host name may not be empty.")
    @Size(max = 255, message = "Size must be up to 255")
    private String host;
}
