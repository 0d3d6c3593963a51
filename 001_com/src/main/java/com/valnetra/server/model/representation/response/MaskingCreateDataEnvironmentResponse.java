package com.valnetra.server.model.representation.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The import job the masking application started for a new data environment ({@code POST /api/jobs/datamodel/import} there).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaskingCreateDataEnvironmentResponse {
    private String pid;
    private String datamodelName;
}
