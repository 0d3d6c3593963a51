package com.valnetra.server.model.representation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Masking configuration as the masking application returns it from '/api/mask_config'
 * (only the members the server uses are read, the rest is ignored).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaskingConfigurationOriginal {
    private String id;
    private String sourceEnvironmentName;
    private String version;
}
