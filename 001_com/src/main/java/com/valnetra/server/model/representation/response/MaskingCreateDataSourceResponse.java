package com.valnetra.server.model.representation.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The data source (endpoint) the masking application created ({@code POST /api/endpoints} there).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaskingCreateDataSourceResponse {
    private String id;
    private String name;
}
