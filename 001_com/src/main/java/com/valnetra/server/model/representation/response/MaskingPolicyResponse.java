/*
 * A policy of the masking application as read from its reply and passed to the client. Unknown
 * JSON properties are ignored, so only ID, name and description are kept.
 */
package com.valnetra.server.model.representation.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A policy of the masking application ({@code GET /api/policies} there).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaskingPolicyResponse {
    /**
     * This is the value a client sends as policyId when saving the masking parameters.
     */
    @ApiModelProperty(value = "ID of the policy", example = "5f1b2c3d4e5f6a7b8c9d0e1f")
    private String id;
    @ApiModelProperty(value = "Name of the policy", example = "GDPR")
    private String name;
    @ApiModelProperty(value = "Description of the policy", example = "Personal data of EU citizens")
    private String description;
}
