/*
 * Describes a deep-copy request: a required name and source snapshot ID, plus an optional
 * description, snapshot interval and destination pool ID. Values come from the full constructor,
 * or stay at their initial values after the public no-argument constructor until populated; Lombok
 * adds getters, equality and toString but no setters.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class CreateDeepCopyRequest {

    @ApiModelProperty(value = "Name of the Duplicate",
            example = "Duplicate for CRM version 3.4")
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,50}",
            message = "Should not be empty. Size must be between 1 and 50")
    private String name;

    @ApiModelProperty(value = "Description of the Duplicate",
            example = "Used by the QA team for regression testing")
    private String description;

    @ApiModelProperty(value = "Snapshot ID, from which the Duplicate is created. " +
            "This ID is generated during call POST: v1/lvm/snapshot ." +
            " All ID's with their corresponding snapshots can be fetched using GET: v1/lvm/snapshots",
            example = "00000003")
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String snapshotId = "";

    /**
     * Holds -1 when no value is supplied; there is no range check, so negative values pass
     * validation.
     */
    @ApiModelProperty(value = "Interval for auto-creating snapshots in minutes. Default is 0, meaning no snapshots are created.",
            example = "60")
    private int snapshotInterval = -1;

    /**
     * No constraint applies; the field stays an empty string when not supplied.
     */
    @ApiModelProperty(value = "Id of the destination pool where the Duplicate is created. This ID is generated during call POST: v1/pool ." +
            "\nAll ID's with their corresponding pools can be fetched using GET: v1/pool",
            example = "00000005")
    private String dstPoolId = "";

    @SuppressWarnings("unused")
    public CreateDeepCopyRequest() {
    }

    public CreateDeepCopyRequest(final String name, final String description, final String snapshotId,
                                 final int snapshotInterval, final String dstPoolId) {
        this.name = name;
        this.description = description;
        this.snapshotId = snapshotId;
        this.snapshotInterval = snapshotInterval;
        this.dstPoolId = dstPoolId;
    }
}
