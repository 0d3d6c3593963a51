/*
 * Holds the ID of the masking configuration to apply to a VDB, set through the public constructor
 * and read only through its getter.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

public class MaskVdbRequest {
    @ApiModelProperty(value = "Masking configuration ID. Should be fetched from the Masking application", example = "123e4567-e89b-12d3-a456-426614174000")
    private String configurationId;

    private MaskVdbRequest() {

    }

    public MaskVdbRequest(String configurationId) {
        this.configurationId = configurationId;
    }

    public String getConfigurationId() {
        return configurationId;
    }
}
