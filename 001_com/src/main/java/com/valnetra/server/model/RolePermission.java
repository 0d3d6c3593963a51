package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The permission of a role on a resource: a volume, a source database or a target DB home.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RolePermission {
    private String roleId;
    private String resourceId;
}
