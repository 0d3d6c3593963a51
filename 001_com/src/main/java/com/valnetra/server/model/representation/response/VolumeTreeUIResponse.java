/*
 * Wraps a Volume as a node of a UI tree. The node copies the volume's own fields and adds a lock
 * flag, a lock tooltip, child nodes and allowed actions. Callers build a node from a Volume and
 * then fill in its children and actions; both lists start empty, so items can be appended right
 * away. Equality, hashing and toString look only at the four added fields, never at inherited
 * volume data.
 */
package com.valnetra.server.model.representation.response;

import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.model.Volume;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the response object for a volume tree UI.
 * This class extends the `Volume` class and adds additional properties specific to the UI representation.
 */

public class VolumeTreeUIResponse extends Volume {

    /**
     * Indicates whether the volume (GI or VDB) is locked.
     */
    @ApiModelProperty(value = "Indicates if the volume (GI or VDB) is locked", example = "true")
    private boolean locked;

    /**
     * Tooltip message for the locked status of the volume.
     */
    @ApiModelProperty(value = "Tooltip message for the locked status", example = "VDB is currently in use by another operation.")
    private String lockTooltip;

    /**
     * List of child volumes represented as `VolumeTreeUIResponse` objects.
     */
    private List<VolumeTreeUIResponse> children = new ArrayList<>();

    /**
     * List of allowed actions for the volume, represented as `VolumeActionEnum` values.
     */
    @ApiModelProperty(value = "Allowed actions for the volume", example = "TAKE_SNAPSHOT, START_VDB")
    private List<VolumeActionEnum> actions = new ArrayList<>();

    /**
     * Copies each inherited field from the given volume through its setter. The lock flag stays
     * false, the tooltip stays null and both lists stay as the empty lists from the field
     * initializers.
     */
    public VolumeTreeUIResponse(Volume volume) {
        super();
        setId(volume.getId());
        setParentId(volume.getParentId());
        setType(volume.getType());
        setName(volume.getName());
        setDescription(volume.getDescription());
        setCreatedAt(volume.getCreatedAt());
        setUpdatedAt(volume.getUpdatedAt());
        setSourcePath(volume.getSourcePath());
        setTargetPath(volume.getTargetPath());
        setSnapshotInterval(volume.getSnapshotInterval());
        // The null check means deepCopy is called only when a schedule exists; a missing schedule
        // stays null on the node.
        setRefreshSchedule(null == volume.getRefreshSchedule() ? null : volume.getRefreshSchedule().deepCopy());
        setFailed(volume.isFailed());
        setLastDbSid(volume.getLastDbSid());
        setLastInstanceName(volume.getLastInstanceName());
        setLastDbHome(volume.getLastDbHome());
        setLastDbPort(volume.getLastDbPort());
        setNotificationMsg(volume.getNotificationMsg());
        setMasked(volume.isMasked());
        setDbSize(volume.getDbSize());
        setDbSizeErrorDescription(volume.getDbSizeErrorDescription());
        setEncryptionEnabled(volume.isEncryptionEnabled());
        setDbScanEnabled(volume.isDbScanEnabled());
    }

    public boolean isLocked() {
        return this.locked;
    }

    public String getLockTooltip() {
        return this.lockTooltip;
    }

    /**
     * Returns the stored list itself rather than a copy, so adding to it changes this node's
     * subtree directly.
     */
    public List<VolumeTreeUIResponse> getChildren() {
        return this.children;
    }

    public List<VolumeActionEnum> getActions() {
        return this.actions;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setLockTooltip(String lockTooltip) {
        this.lockTooltip = lockTooltip;
    }

    /**
     * Stores the given reference as is. A null here makes getChildren return null, which equals
     * and hashCode cover with their null branches.
     */
    public void setChildren(List<VolumeTreeUIResponse> children) {
        this.children = children;
    }

    public void setActions(List<VolumeActionEnum> actions) {
        this.actions = actions;
    }

    @Override
    public String toString() {
        // Printing the children calls toString on each child, so the output covers the whole
        // subtree.
        return "VolumeTreeUIResponse(locked=" + this.isLocked() + ", lockTooltip=" + this.getLockTooltip()
                + ", children=" + this.getChildren() + ", actions=" + this.getActions() + ")";
    }

    public VolumeTreeUIResponse() {
    }

    /**
     * Sets only the four tree fields, so every inherited volume field keeps its default value.
     */
    public VolumeTreeUIResponse(boolean locked, String lockTooltip, List<VolumeTreeUIResponse> children,
            List<VolumeActionEnum> actions) {
        this.locked = locked;
        this.lockTooltip = lockTooltip;
        this.children = children;
        this.actions = actions;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this)
            return true;
        if (!(o instanceof VolumeTreeUIResponse))
            return false;
        final VolumeTreeUIResponse other = (VolumeTreeUIResponse) o;
        // Asking the other object's canEqual keeps equality symmetric when a subclass narrows
        // canEqual.
        if (!other.canEqual((Object) this))
            return false;
        if (this.isLocked() != other.isLocked())
            return false;
        final Object this$lockTooltip = this.getLockTooltip();
        final Object other$lockTooltip = other.getLockTooltip();
        if (this$lockTooltip == null ? other$lockTooltip != null : !this$lockTooltip.equals(other$lockTooltip))
            return false;
        final Object this$children = this.getChildren();
        final Object other$children = other.getChildren();
        // List equality calls equals on each child in order, so comparing two nodes compares their
        // whole subtrees.
        if (this$children == null ? other$children != null : !this$children.equals(other$children))
            return false;
        final Object this$actions = this.getActions();
        final Object other$actions = other.getActions();
        if (this$actions == null ? other$actions != null : !this$actions.equals(other$actions))
            return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof VolumeTreeUIResponse;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // A locked node adds 79 and an unlocked one adds 97. For example, a locked node starts at
        // 1 * 59 + 79 = 138, and a null tooltip then gives 138 * 59 + 43 = 8185.
        result = result * PRIME + (this.isLocked() ? 79 : 97);
        final Object $lockTooltip = this.getLockTooltip();
        result = result * PRIME + ($lockTooltip == null ? 43 : $lockTooltip.hashCode());
        final Object $children = this.getChildren();
        // The list hash is built from each child's hashCode, so it covers the whole subtree, just
        // as equals does.
        result = result * PRIME + ($children == null ? 43 : $children.hashCode());
        final Object $actions = this.getActions();
        result = result * PRIME + ($actions == null ? 43 : $actions.hashCode());
        return result;
    }
}
