package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A role given to a user (table roles_users).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserRole {
    private String userId;
    private String roleId;
}
