package com.valnetra.server.model.representation;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Log file of the server: its name and the time it was last modified.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogFileShort {
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, example = "server.2024-01-31_0.log.gz")
    private String file;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, example = "2024-01-31T23:59:59.123")
    private String timestamp;
}
