/*
 * Carries the id, source environment name and version of a masking configuration, the same three
 * fields MaskingConfigurationOriginal reads. Each is marked READ_ONLY for the Swagger model, and
 * unknown JSON members are skipped when it is deserialized.
 */
package com.valnetra.server.model.representation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Masking configuration of the masking application, as shown to the UI.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaskingConfiguration {
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String id;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String sourceEnvironmentName;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String version;
}
