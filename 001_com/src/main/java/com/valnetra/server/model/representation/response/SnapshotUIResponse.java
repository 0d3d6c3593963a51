/*
 * Extends a snapshot with data for the UI: lock state, allowed actions, VDBs made from it, sharing
 * details and a readable size. The copying constructor takes the base snapshot fields, and
 * setShareDetails then fills the sharing fields from a list of share records. Each added field is
 * left out of JSON while null, so fields a caller never sets do not appear in the response.
 */
package com.valnetra.server.model.representation.response;

import com.valnetra.server.enums.SnapshotActionEnum;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.representation.ShareDetails;
import com.valnetra.server.model.representation.VdbShort;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SnapshotUIResponse extends Snapshot {
    @ApiModelProperty(value = "Indicates if the snapshot is locked", example = "true")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean locked;
    @ApiModelProperty(value = "List of possible actions for the snapshot (CREATE_DUPLICATE,ROLLBACK,DELETE,CREATE_VDB,SHARE_SNAPSHOT,UNSHARE_SNAPSHOT,COMPARE_SNAPSHOTS)", example = "CREATE_VDB")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<SnapshotActionEnum> actions;
    @ApiModelProperty(value = "List of VDBs created from this snapshot")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<VdbShort> createdVdbs;
    @ApiModelProperty(value = "Timestamp when the snapshot was shared", example = "2025-11-22 23:50:00.123+0200", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Timestamp sharedAt;
    @ApiModelProperty(value = "User who shared the snapshot", example = "admin")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String sharedBy;
    @ApiModelProperty(value = "List of roles the snapshot is shared with", example = "[\"admin\", \"developers\"]")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<String> sharedToRoles;
    @ApiModelProperty(value = "Indicates if the snapshot has shared volumes", example = "true")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean sharedVolumes;
    /**
     * Written to JSON under the name size_str, not the field name.
     */
    @ApiModelProperty(value = "Size of the snapshots in human readable format", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    @JsonProperty("size_str")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String sizeStr;

    /**
     * Copies the listed base fields from snapshot, which must be non-null; every field declared in
     * this class stays null, and so out of the JSON, until set separately.
     */
    public SnapshotUIResponse(Snapshot snapshot) {
        this.setId(snapshot.getId());
        this.setParentId(snapshot.getParentId());
        this.setName(snapshot.getName());
        this.setDescription(snapshot.getDescription());
        this.setSnapshotDatePattern(snapshot.getSnapshotDatePattern());
        this.setCreatedAt(snapshot.getCreatedAt());
        this.setSourcePath(snapshot.getSourcePath());
        this.setShared(snapshot.getShared());
        this.setMasked(snapshot.isMasked());
        this.setCreatedAtDbTimestamp(snapshot.getCreatedAtDbTimestamp());
        this.setDbScanStatus(snapshot.getDbScanStatus());
    }

    /**
     * Does nothing when Utils.isEmpty reports the list empty, so shared keeps the value copied
     * from the snapshot. Otherwise the first record alone supplies sharedAt and sharedBy. Roles
     * come from every record, in list order, with duplicates kept. For example, records for roles
     * admin then dev give sharedToRoles [admin, dev] and shared true. hasSharedVolumes is stored
     * as passed, null included.
     */
    public void setShareDetails(List<ShareDetails> shareDetails, Boolean hasSharedVolumes) {
        if (!Utils.isEmpty(shareDetails)) {
            this.setSharedAt(shareDetails.get(0).getCreatedAt());
            this.setSharedBy(shareDetails.get(0).getCreatedBy());
            List<String> roles = shareDetails.stream().map(ShareDetails::getRoleName).collect(Collectors.toList());
            this.setShared(true);
            this.setSharedToRoles(roles);
            this.setSharedVolumes(hasSharedVolumes);
        }
    }
}
