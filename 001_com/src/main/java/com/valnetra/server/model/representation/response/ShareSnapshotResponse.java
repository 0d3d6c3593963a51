/*
 * The result of sharing a snapshot: the snapshot ID, the role IDs it is shared with, and when and
 * by whom it was shared. Lombok adds a builder beside both constructors, so it can be built field
 * by field.
 */
package com.valnetra.server.model.representation.response;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShareSnapshotResponse {

    @ApiModelProperty(value = "ID of the shared snapshot", example = "00000003")
    private String id;

    /**
     * The builder and the setter store the list reference as passed, without copying it.
     */
    @ApiModelProperty(value = "IDs of the roles the snapshot is shared with", example = "[\"00000022\"]")
    private List<String> roles;

    @ApiModelProperty(value = "When the snapshot was shared", example = "2025-01-23T10:23:00.000+00:00")
    private Timestamp createdAt;

    @ApiModelProperty(value = "Login of the user who shared the snapshot", example = "admin")
    private String createdBy;
}
