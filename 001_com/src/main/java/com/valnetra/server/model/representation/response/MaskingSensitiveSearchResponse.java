package com.valnetra.server.model.representation.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The sensitive data search job the masking application started ({@code POST /api/jobs/search} there).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaskingSensitiveSearchResponse {
    private String pid;
}
