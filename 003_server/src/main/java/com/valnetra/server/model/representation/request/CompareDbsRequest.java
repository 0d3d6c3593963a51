/*
 * Carries the two snapshot ids to compare and an optional set of change types, with Lombok
 * getters, equality and toString but no setters.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.model.db.DbDiffResultNode;

import java.util.Set;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class CompareDbsRequest {
    @NotNull(message = "Should not be empty.")
    private String leftSnapshotId;
    @NotNull(message = "Should not be empty.")
    private String rightSnapshotId;
    private Set<DbDiffResultNode.ChangeType> allowedChangeTypes;

    private CompareDbsRequest() {
    }
}
