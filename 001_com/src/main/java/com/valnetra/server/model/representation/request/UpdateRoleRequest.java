/*
 * Request body for updating a role: it inherits every field of CreateRoleRequest and overrides
 * only the ID getter to make the ID mandatory.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The fields of {@link CreateRoleRequest}; here the ID names the role to update and is required.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class UpdateRoleRequest extends CreateRoleRequest {

    /**
     * Bean Validation also reads constraints from getters, so these annotations make the inherited
     * ID non-null and not blank. The value itself stays in the parent.
     */
    @Override
    @ApiModelProperty(value = "ID of the role to update. All ID's with their roles can be fetched using GET: v1/roles",
            example = "00000022", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    public String getId() {
        // Delegates unchanged; only validation and the API description differ from the parent.
        return super.getId();
    }
}
