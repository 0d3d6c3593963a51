package com.valnetra.server.model.representation;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Share of a snapshot with a role (table roles_shares joined with roles).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ShareDetails {
    private String snapshotId;
    private Timestamp createdAt;
    private String createdBy;
    private String roleName;
}
