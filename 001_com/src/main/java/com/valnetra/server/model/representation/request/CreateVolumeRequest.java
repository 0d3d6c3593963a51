/*
 * Request body for creating a volume from a parent snapshot. name, type and parentId are required,
 * while the snapshot interval and schedule are optional; the two constructors let server code
 * build one directly with or without those two.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.validaton.BelongsToEnum;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateVolumeRequest {

    @ApiModelProperty(value = "Name of the volume (VDB)", example = "vdb1", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,50}", message = "Should not be empty. Size must be between 1 and 50")
    private String name;

    @ApiModelProperty(value = "Description of the volume", example = "VDB for the QA team")
    @Size(max = 255, message = "Size must be at most 255")
    private String description;

    /**
     * A String checked by BelongsToEnum against VolumeType, so any JSON string deserializes and
     * membership is checked afterwards.
     */
    @ApiModelProperty(value = "Type of the volume", example = "CLONE", required = true)
    @NotNull(message = "Should not be empty.")
    @BelongsToEnum(enumClass = VolumeType.class, message = "Must be a member of VolumeType")
    private String type;

    @ApiModelProperty(value = "ID of the parent snapshot the volume is created from. " +
            "All ID's with their corresponding snapshots can be fetched using GET: v1/lvm/snapshots",
            example = "00000003", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String parentId;

    /**
     * The initializer gives 0 both when the JSON omits the field and when the four-argument
     * constructor is used.
     */
    @ApiModelProperty(value = "Interval for auto-creating snapshots in minutes. Default is 0, meaning no snapshots are created.",
            example = "60")
    private int snapshotInterval = 0;

    /**
     * Written to JSON as "refreshSchedule"; on input either "refreshSchedule" or
     * "snapshotSchedule" fills it.
     */
    @ApiModelProperty("Schedule for auto-creating snapshots of the volume")
    @JsonProperty("refreshSchedule")
    @JsonAlias("snapshotSchedule")
    private RefreshSchedule snapshotSchedule;

    /**
     * Leaves snapshotInterval at 0 and snapshotSchedule null.
     */
    public CreateVolumeRequest(String name, String description, String type, String parentId) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.parentId = parentId;
    }

    /**
     * Delegates the four shared fields to the shorter constructor, then sets the interval and
     * schedule; a null schedule is stored as given.
     */
    public CreateVolumeRequest(String name, String description, String type, String parentId, int snapshotInterval,
                               RefreshSchedule snapshotSchedule) {
        this(name, description, type, parentId);
        this.snapshotInterval = snapshotInterval;
        this.snapshotSchedule = snapshotSchedule;
    }
}
