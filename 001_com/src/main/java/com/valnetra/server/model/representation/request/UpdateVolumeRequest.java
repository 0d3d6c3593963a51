/*
 * Request body for editing a GI or VDB. The ID and name are required, and the description is
 * limited to 255 characters. The snapshot interval, the snapshot schedule and the DB scan flag
 * apply to VDBs only. It can be filled from JSON through the no-argument constructor and setters,
 * or built in code with the constructor taking all six fields.
 */
package com.valnetra.server.model.representation.request;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Update of a GI or VDB: name and description; for a VDB also the snapshot interval, the snapshot schedule and the DB scan flag.
 */
@Data
@NoArgsConstructor
public class UpdateVolumeRequest {

    /**
     * Null, empty and blank IDs fail validation because the lookahead requires one non-whitespace
     * character.
     */
    @ApiModelProperty(value = "ID of the volume (GI or VDB) to update. " +
            "All ID's with their corresponding volumes can be fetched using GET: v1/lvm/volumes_tree",
            example = "00000017", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String id;

    @ApiModelProperty(value = "Name of the volume", example = "vdb1", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,50}", message = "Should not be empty. Size must be between 1 and 50")
    private String name;

    @ApiModelProperty(value = "Description of the volume", example = "VDB for the QA team")
    @Size(max = 255, message = "Size must be at most 255")
    private String description;

    /**
     * A primitive int, so a JSON body without this field yields 0, which the description defines
     * as no automatic snapshots.
     */
    @ApiModelProperty(value = "Interval for auto-creating snapshots in minutes (VDB only). 0 means no snapshots are created.",
            example = "60")
    private int snapshotInterval;

    /**
     * Written to JSON as refreshSchedule. On input either refreshSchedule or snapshotSchedule is
     * accepted.
     */
    @ApiModelProperty("Schedule for auto-creating snapshots (VDB only)")
    @JsonProperty("refreshSchedule")
    @JsonAlias("snapshotSchedule")
    private RefreshSchedule snapshotSchedule;

    /**
     * A wrapper type so that an absent value stays null and can be told apart from false.
     */
    @ApiModelProperty(value = "Whether database scanning is enabled (VDB only). Null keeps the current value", example = "true")
    private Boolean dbScanEnabled;

    /**
     * Assigns the six values as given; calling a constructor does not run the validation
     * annotations.
     */
    public UpdateVolumeRequest(String id, String name, String description, int snapshotInterval,
                               RefreshSchedule snapshotSchedule, Boolean dbScanEnabled) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.snapshotInterval = snapshotInterval;
        this.snapshotSchedule = snapshotSchedule;
        this.dbScanEnabled = dbScanEnabled;
    }
}
