/*
 * Holds the input for a deep copy: a required name and snapshot id, plus an optional description,
 * interval and destination pool id, whose field defaults apply when the no-arg constructor is
 * used.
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
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,50}", message = "Should not be empty. Size must be between 1 and 50")
    private String name;
    private String description;
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String snapshotId = "";
    @ApiModelProperty(example = "-1")
    private int snapshotInterval = -1;
    private String dstPoolId = "";

    public CreateDeepCopyRequest() {
    }

    public CreateDeepCopyRequest(String name, String description, String snapshotId, int snapshotInterval, String dstPoolId) {
        this.name = name;
        this.description = description;
        this.snapshotId = snapshotId;
        this.snapshotInterval = snapshotInterval;
        this.dstPoolId = dstPoolId;
    }
}
