package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ShareSnapshotRequest {

    /** Snapshot IDs from the DB sequence (on-premises ZFS). */
    public static final String SNAPSHOT_ID_PATTERN = "^[0-9]+$";
    /** Snapshot IDs in cloud mode: FSx for OpenZFS snapshot IDs, or sequence IDs (snapshots of duplicates). */
    public static final String CLOUD_SNAPSHOT_ID_PATTERN = "^([0-9]+|(fs)?volsnap-[0-9a-f]{8,})$";

    @ApiModelProperty(value = "ID of the snapshot to share. All ID's with their corresponding snapshots can be fetched using GET: v1/lvm/snapshots",
            example = "00000003", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String id;

    @ApiModelProperty(value = "IDs of the roles the snapshot is shared with", example = "[\"00000022\"]", required = true)
    @NotEmpty(message = "Should not be empty.")
    private List<@NotNull(message = "Should not be empty.") String> roles;

    /**
     * @param cloudMode whether the server runs in cloud (FSx) mode, where snapshot IDs come from AWS
     * @return the pattern the snapshot ID should match when it does not match it, otherwise an empty string
     */
    public String getPatternForInvalidId(boolean cloudMode) {
        String pattern = cloudMode ? CLOUD_SNAPSHOT_ID_PATTERN : SNAPSHOT_ID_PATTERN;
        return null != id && id.matches(pattern) ? "" : pattern;
    }
}
