/*
 * Adds four lists to the UserShort fields. Equality, hashCode and toString include the inherited
 * fields because of callSuper = true; without it Lombok's @Data would compare only the four lists.
 */
package com.valnetra.server.model.representation;

import com.valnetra.server.model.Database;
import com.valnetra.server.model.Role;
import com.valnetra.server.model.User;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * User with the roles it belongs to and the source databases, volumes and target databases it may use.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class UserDetails extends UserShort {
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private List<Role> roles;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private List<SourceDetails4Role> sources;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private List<VolumeDetails4Role> volumes;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private List<Database> targets;

    /**
     * Fills only the inherited fields from the User; the four lists stay null until their setters
     * are called.
     */
    public UserDetails(User user) {
        super(user);
    }
}
