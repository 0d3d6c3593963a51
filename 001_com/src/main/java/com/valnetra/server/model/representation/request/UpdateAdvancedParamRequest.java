/*
 * Request body for replacing one template name with another; both names must be non-blank.
 */
package com.valnetra.server.model.representation.request;

import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdateAdvancedParamRequest {
    @NotBlank(message = "Should not be empty.")
    private String templateName;
    @NotBlank(message = "Should not be empty.")
    private String newTemplateName;
}
