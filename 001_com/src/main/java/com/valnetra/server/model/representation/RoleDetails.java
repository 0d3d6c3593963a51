/*
 * All seven fields are marked READ_ONLY for the Swagger model, so they document output rather than
 * input. @Accessors(chain = true) makes each Lombok setter return this instead of void, so callers
 * can fill the object in one expression, for example new
 * RoleDetails().setId(id).setName(name).setUsers(list).
 */
package com.valnetra.server.model.representation;

import com.valnetra.server.model.Database;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Role with its users and the source databases, volumes and target databases it gives access to.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RoleDetails {
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, example = "00000022")
    private String id;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String name;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String description;
    /**
     * Users appear as UserShort, which has no password field.
     */
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private List<UserShort> users;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private List<SourceDetails4Role> sources;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private List<VolumeDetails4Role> volumes;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private List<Database> targets;
}
