/*
 * Holds two snapshot IDs to compare and an optional filter of change types, as a value object with
 * Lombok getters, equality and toString but no setters.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.model.db.DbDiffResultNode;

import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class CompareDbsRequest {
    @ApiModelProperty(value = "Id of the left snapshot to compare. Id of the snapshot.\nThis ID is generated during call POST: v1/lvm/snapshot\nAll ID's with their corresponding snapshots can be fetched using GET: v1/lvm/snapshots",
            example = "00000017")
    @NotNull(message = "Should not be empty.")
    private String leftSnapshotId;

    @ApiModelProperty(value = "Id of the right snapshot to compare. Id of the snapshot.\nThis ID is generated during call POST: v1/lvm/snapshot\nAll ID's with their corresponding snapshots can be fetched using GET: v1/lvm/snapshots",
            example = "00000018")
    @NotNull(message = "Should not be empty.")
    private String rightSnapshotId;

    /**
     * No constraint applies, so a null or empty set passes validation.
     */
    @ApiModelProperty(value = "Allowed change types (NEW, REMOVED, MODIFIED, ROW_COUNT_CHANGED, UNCHANGED)",
            example = "NEW")
    private Set<DbDiffResultNode.ChangeType> allowedChangeTypes;

    /**
     * The only constructor is private, so code outside the class cannot create instances with new.
     */
    private CompareDbsRequest() {
    }

}
