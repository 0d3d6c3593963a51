/*
 * Wraps a Volume as a tree node that adds a list of child nodes, so volumes can be nested into a
 * hierarchy by appending to getChildren. Lombok supplies the accessors for children, an empty
 * constructor and a constructor taking the children list. The Volume constructor copies each
 * listed Volume property onto the new node, which starts with no children.
 */
package com.valnetra.server.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VolumeTree extends Volume {
    private List<VolumeTree> children = new ArrayList<>();

    public VolumeTree(Volume volume) {
        this.setId(volume.getId());
        this.setParentId(volume.getParentId());
        this.setType(volume.getType());
        this.setName(volume.getName());
        this.setDescription(volume.getDescription());
        this.setCreatedAt(volume.getCreatedAt());
        this.setUpdatedAt(volume.getUpdatedAt());
        this.setSourcePath(volume.getSourcePath());
        this.setTargetPath(volume.getTargetPath());
        this.setSnapshotInterval(volume.getSnapshotInterval());
        // The refresh schedule is duplicated through deepCopy, so the node holds its own schedule
        // object instead of the source volume's; a null schedule stays null.
        this.setRefreshSchedule((null == volume.getRefreshSchedule()) ? null :  volume.getRefreshSchedule().deepCopy());
        this.setFailed(volume.isFailed());
        this.setLastDbSid(volume.getLastDbSid());
        this.setLastInstanceName(volume.getLastInstanceName());
        this.setLastDbHome(volume.getLastDbHome());
        this.setLastDbPort(volume.getLastDbPort());
        this.setNotificationMsg(volume.getNotificationMsg());
        this.setMasked(volume.isMasked());
        this.setDbSize(volume.getDbSize());
        this.setDbSizeErrorDescription(volume.getDbSizeErrorDescription());
        this.setEncryptionEnabled(volume.isEncryptionEnabled());
        this.setDbScanEnabled(volume.isDbScanEnabled());
    }
}
