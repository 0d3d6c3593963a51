package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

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

    public UpdateRoleRequest(String id, String name, String description, List<String> volumes, List<String> targets,
                             List<String> sources, List<String> users) {
        super(id, name, description, volumes, targets, sources, users);
    }

    @Override
    @ApiModelProperty(value = "ID of the role to update. All ID's with their roles can be fetched using GET: v1/roles",
            example = "00000022", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    public String getId() {
        return super.getId();
    }
}
