package com.valnetra.server.model;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One key-value pair of a response that is a list of key-value pairs (documents such responses in Swagger).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class KeyValueEntry {

    @ApiModelProperty(value = "Key", example = "name")
    private String key;

    @ApiModelProperty(value = "Value", example = "main_pool")
    private String value;
}
