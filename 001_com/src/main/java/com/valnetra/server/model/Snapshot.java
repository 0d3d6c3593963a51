/*
 * Describes a snapshot of a volume as stored and as returned by the API. The parent volume ID,
 * name and description come from the caller, while the ID, path, timestamps, masking and scan
 * results are read-only fields filled by the server. Three constructors cover a new snapshot, a
 * snapshot with a known ID and path, and one that also carries its creation time and date pattern;
 * the last two chain, so the five shared fields are set in one place.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A ZFS snapshot of a volume (table snapshots).
 */
@Data
@NoArgsConstructor
public class Snapshot implements SnapshotChild {

    @ApiModelProperty(value = "ID of the snapshot", example = "00000031", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String id;

    @ApiModelProperty(value = "ID of the volume the snapshot was taken from", example = "00000017")
    private String parentId;

    @ApiModelProperty(value = "Name of the snapshot", example = "Snapshot_00000031")
    private String name;

    @ApiModelProperty(value = "Description of the snapshot", example = "Before the upgrade")
    private String description;

    @ApiModelProperty(value = "Path of the snapshot on the server", example = "/main_pool/00000017@00000031",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String sourcePath;

    /**
     * The initializer stamps the time the object is built, so the first two constructors and
     * Jackson input without this field get the current time. The third constructor overwrites it,
     * even with null.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    @ApiModelProperty(value = "Creation time, in format yyyy-MM-dd'T'HH:mm:ss.SSSZ", example = "2026-02-15T09:03:37.060+0000",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Timestamp createdAt = new Timestamp(System.currentTimeMillis());

    @ApiModelProperty(value = "Date pattern the snapshot was created with", example = "yyyy-MM-dd_HH:mm:ss.SSS")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String snapshotDatePattern;

    @ApiModelProperty(value = "True when the data of the snapshot is masked", example = "false", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private boolean masked;

    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    @ApiModelProperty(value = "Time of the database when the snapshot was taken, in format yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            example = "2026-02-15T09:03:37.060+0000", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Timestamp createdAtDbTimestamp;

    @ApiModelProperty(value = "Status of the database metadata scan of the snapshot", example = "COMPLETED",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String dbScanStatus;

    @ApiModelProperty(value = "Why the database metadata scan failed", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String dbScanErrorDescription;

    /**
     * A Boolean rather than a boolean, so null is left out of the JSON while false is still
     * written.
     */
    @ApiModelProperty(value = "True when the snapshot is shared with a role", example = "false", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean shared;

    /**
     * A new snapshot of the volume; its ID is given when it is taken.
     */
    public Snapshot(String parentId, String name, String description) {
        // Only the parent, name and description are set here; id and sourcePath stay null until
        // assigned.
        this.parentId = parentId;
        this.name = name;
        this.description = description;
    }

    public Snapshot(String id, String parentId, String name, String description, String sourcePath) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.description = description;
        this.sourcePath = sourcePath;
    }

    /**
     * The argument order differs from the five-argument constructor: name comes before parentId
     * here, and the call below swaps them back when delegating.
     */
    public Snapshot(String id, String name, String description, String parentId, String sourcePath,
                    Timestamp createdAt, String snapshotDatePattern) {
        this(id, parentId, name, description, sourcePath);
        this.createdAt = createdAt;
        this.snapshotDatePattern = snapshotDatePattern;
    }
}
