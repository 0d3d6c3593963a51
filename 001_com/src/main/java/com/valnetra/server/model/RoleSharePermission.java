/*
 * Records a role's permission on a snapshot, with its creator and creation time; Lombok adds
 * accessors, equals/hashCode, both constructors and a builder.
 */
package com.valnetra.server.model;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RoleSharePermission {
    private String roleId;
    private String snapshotId;
    private Timestamp createdAt;
    private String createdBy;
}
