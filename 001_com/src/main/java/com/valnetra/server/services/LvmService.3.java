package com.valnetra.server.services;
import com.valnetra.server.dao.UserPermissionsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.SnapshotActionEnum;
import com.valnetra.server.enums.SnapshotActionKey;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeActionKey;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Role;
import com.valnetra.server.model.RoleSharePermission;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeTree;
import com.valnetra.server.model.representation.request.ShareSnapshotRequest;
import com.valnetra.server.model.representation.response.ShareSnapshotResponse;
import com.valnetra.server.utils.LvmPermissionHelper;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import javax.ws.rs.NotFoundException;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(LvmService.class);

    private final VolumeDao volumeDao;
    private final UserPermissionsDao userPermissionsDao;
    private final BroadcastManager broadcastManager;
    private final LockManager lockManager;

    private final UserPermissionsService userPermissionsService;
    private final LvmPermissionHelper lvmPermissionHelper;

    private VolumeActionKey getActionKeyByUserAndVolume(Volume volume, AuthInfo authInfo) {
        if (!authInfo.isAdmin()) {
            switch (volume.getType()) {
                case "MSSQL_GI_NATIVE_BACKUP":
                case "GI_LIVE":
                case "RDS_MSSQL_GI_BACKUP":
                    {
                        List<Snapshot> giSnapshots = getSnapshots(volume.getId());

                        if (!giSnapshots.isEmpty())
                            return VolumeActionKey.NA_GI_LIVE_ACTIVE;

                        return VolumeActionKey.NA_GI_LIVE_NOT_ACTIVE;
                    }
                case "AZURE_MSSQL_GI_BACKUP":
                    {
                        if (!lockManager.isLockedInternalRes(volume.getId())) {
                            List<Snapshot> snapshots = getSnapshots(volume.getId());
                            if (snapshots.isEmpty())
                                return VolumeActionKey.NA_GI_AZURE_NOT_ACTIVE;
                            else
                                return VolumeActionKey.NA_GI_AZURE_ACTIVE;
                        } else {
                            return VolumeActionKey.NA_GI_AZURE_REFRESH;
                        }
                    }

                case "GI_RAC":
                case "GI_RMAN_STANDBY":
                case "GI_RMAN":
                case "RDS_ORA_GI_RMAN":
                    {
                        if (!lockManager.isLockedInternalRes(volume.getId()))
                            return VolumeActionKey.NA_GI;
                        else
                            return VolumeActionKey.NA_GI_REFRESH;
                    }
                case "MYSQL_GI_XTRA_BACKUP":
                case "RDS_MYSQL_GI":
                    {
                        if (!lockManager.isLockedInternalRes(volume.getId()))
                            return VolumeActionKey.NA_GI_MYSQL;
                        else
                            return VolumeActionKey.NA_GI_MYSQL_REFRESH;
                    }
                case "PG_GI_NATIVE_BACKUP":
                    {
                        if (!lockManager.isLockedInternalRes(volume.getId()))
                            return VolumeActionKey.NA_GI_POSTGRES;
                        else
                            return VolumeActionKey.NA_GI_POSTGRES_REFRESH;
                    }
                case "CLONE":
                    {
                        if (Objects.isNull(getVolumeVdb(volume.getId()))) {
                            if (!lockManager.isLockedInternalRes(volume.getId()))
                                return VolumeActionKey.NA_CLONE;
                            else
                                return VolumeActionKey.NA_CLONE_START;
                        } else {
                            if (volume.isFailed()) {
                                if (lockManager.isLockedInternalRes(volume.getId()))
                                    return VolumeActionKey.NA_CLONE_ZOMBIE_START;
                                else
                                    return VolumeActionKey.NA_CLONE_ZOMBIE;
                            } else {
                                if (!lockManager.isLockedInternalRes(volume.getId()))
                                    return VolumeActionKey.NA_VDB;
                                else
                                    return VolumeActionKey.NA_VDB_STOP;
                            }
                        }
                    }
                case "VDB":
                    {
                        if (!lockManager.isLockedInternalRes(volume.getId()))
                            return VolumeActionKey.NA_VDB;
                        else
                            return VolumeActionKey.NA_VDB_STOP;
                    }
                default:
                    return VolumeActionKey.NA_CLONE;
            }
        } else {
            switch (volume.getType()) {
                case "MSSQL_GI_NATIVE_BACKUP":
                case "GI_LIVE":
                case "RDS_MSSQL_GI_BACKUP":
                    {
                        if (!lockManager.isLockedInternalRes(volume.getId())) {
                            List<Snapshot> snapshots = getSnapshots(volume.getId());
                            if (snapshots.isEmpty())
                                return VolumeActionKey.ADM_GI_LIVE_NOT_ACTIVE;
                            else
                                return VolumeActionKey.ADM_GI_LIVE_ACTIVE;
                        } else {
                            return VolumeActionKey.ADM_GI_REFRESH_NO_FORCE_STOP;
                        }
                    }

                case "AZURE_MSSQL_GI_BACKUP":
                    {
                        if (!lockManager.isLockedInternalRes(volume.getId())) {
                            List<Snapshot> snapshots = getSnapshots(volume.getId());
                            if (snapshots.isEmpty())
                                return VolumeActionKey.ADM_GI_AZURE_NOT_ACTIVE;
                            else
                                return VolumeActionKey.ADM_GI_AZURE;
                        } else {
                            return VolumeActionKey.AMD_GI_AZURE_REFRESH;
                        }
                    }

                case "GI_RAC":
                case "GI_RMAN_STANDBY":
                case "GI_RMAN":
                case "RDS_ORA_GI_RMAN":
                    {
                        if (!lockManager.isLockedInternalRes(volume.getId())) {
                            List<Snapshot> snapshots = getSnapshots(volume.getId());
                            if (snapshots.isEmpty())
                                return VolumeActionKey.ADM_GI_NO_ROLLBACK;
                            else
                                return VolumeActionKey.ADM_GI;
                        } else {
                            return VolumeActionKey.ADM_GI_REFRESH;
                        }
                    }
                case "MYSQL_GI_XTRA_BACKUP":
                case "RDS_MYSQL_GI":
                    {
                        if (!lockManager.isLockedInternalRes(volume.getId())) {
                            List<Snapshot> snapshots = getSnapshots(volume.getId());
                            if (snapshots.isEmpty())
                                return VolumeActionKey.ADM_GI_MYSQL_NO_ROLLBACK;
                            else
                                return VolumeActionKey.ADM_GI_MYSQL;
                        } else {
                            return VolumeActionKey.ADM_GI_MYSQL_REFRESH;
                        }
                    }
                case "PG_GI_NATIVE_BACKUP":
                    {
                        if (!lockManager.isLockedInternalRes(volume.getId())) {
                            List<Snapshot> snapshots = getSnapshots(volume.getId());
                            if (snapshots.isEmpty())
                                return VolumeActionKey.ADM_GI_POSTGRES_NO_ROLLBACK;
                            else
                                return VolumeActionKey.ADM_GI_POSTGRES;
                        } else {
                            return VolumeActionKey.ADM_GI_POSTGRES_REFRESH;
                        }
                    }
                case "CLONE":
                    {
                        List<Snapshot> snapshots = getSnapshots(volume.getId());

                        if (Objects.isNull(getVolumeVdb(volume.getId())) && !volume.isFailed()) {
                            if (!lockManager.isLockedInternalRes(volume.getId())) {
                                if (snapshots.isEmpty())
                                    return VolumeActionKey.ADM_CLONE_NO_ROLLBACK;
                                else
                                    return VolumeActionKey.ADM_CLONE;
                            } else {
                                return VolumeActionKey.ADM_CLONE_START;
                            }
                        } else if (volume.isFailed()) {
                            if (lockManager.isLockedInternalRes(volume.getId()))
                                return VolumeActionKey.ADM_CLONE_ZOMBIE_START;
                            else if (snapshots.isEmpty())
                                return VolumeActionKey.ADM_CLONE_ZOMBIE_NO_ROLLBACK;
                            else
                                return VolumeActionKey.ADM_CLONE_ZOMBIE;
                        } else {
                            if (!lockManager.isLockedInternalRes(volume.getId()))
                                return VolumeActionKey.ADM_VDB;
                            else
                                return VolumeActionKey.ADM_VDB_STOP;
                        }
                    }
                case "DUPLICATE":
                    {
                        List<Snapshot> snapshots = getSnapshots(volume.getId());
                        if (!snapshots.isEmpty())
                            return VolumeActionKey.ADM_DUPLICATE;
                        else
                            return VolumeActionKey.ADM_DUPLICATE_START;
                    }

                case "VDB":
                    {
                        if (!lockManager.isLockedInternalRes(volume.getId()))
                            return VolumeActionKey.ADM_VDB;
                        else
                            return VolumeActionKey.ADM_VDB_STOP;
                    }
                default:
                    return VolumeActionKey.ADM_CLONE;
            }
        }
    }

    private SnapshotActionKey getActionKeyByUserAndSnapshot(Snapshot snapshot, AuthInfo authInfo) {
        final Volume parentVolume = volumeDao.getVolume(snapshot.getParentId());
        final boolean isRunningVolume = Objects.nonNull(getVolumeVdb(parentVolume.getId()));
        if (authInfo.isAdmin()) {
            final List<RoleSharePermission> shares4Snap = userPermissionsDao
                    .getRoleSharePermissionsBySnapshot(snapshot.getId());
            if (!parentVolume.getType().equals(VolumeType.GI_LIVE.name())
                    && !parentVolume.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name())
                    && !parentVolume.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name())
                    && !parentVolume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name())) {

                if (parentVolume.getType().equals(VolumeType.DUPLICATE.name())) {
                    if (volumeDao.getSnapshotsCountByParentId(snapshot.getParentId()) == 1)
                        return SnapshotActionKey.ADM_DUPLICATE_SINGLE_SNAPSHOT;

                    return SnapshotActionKey.ADM_DUPLICATE;
                }
                if (!Utils.isEmpty(shares4Snap)) {
                    if (isRunningVolume)
                        return SnapshotActionKey.ADM_SHARED_START;

                    return SnapshotActionKey.ADM_SHARED;
                }

                boolean isVolumeFromDuplicate = false;

                // Walk up the ancestor chain looking for a duplicate volume
                Snapshot parentSnap = volumeDao.getSnapshot(parentVolume.getParentId());
                while (Objects.nonNull(parentSnap)) {
                    final Volume tmpVolume = volumeDao.getVolume(parentSnap.getParentId());
                    if (tmpVolume.getType().equals(VolumeType.DUPLICATE.name())) {
                        isVolumeFromDuplicate = true;
                        break;
                    }
                    parentSnap = volumeDao.getSnapshot(tmpVolume.getParentId());
                }

                if (!isRunningVolume && !lockManager.isLockedInternalRes(parentVolume.getId())) {
                    if (isVolumeFromDuplicate)
                        return SnapshotActionKey.ADM_VOLUME_FROM_DUPLICATE;

                    return SnapshotActionKey.ADM_REGULAR;
                } else {
                    if (isVolumeFromDuplicate)
                        return SnapshotActionKey.ADM_VOLUME_FROM_DUPLICATE_START;

                    return SnapshotActionKey.ADM_REGULAR_START;
                }
            } else {
                if (!Utils.isEmpty(shares4Snap))
                    return SnapshotActionKey.ADM_GI_LIVE_SHARED;

                return SnapshotActionKey.ADM_GI_LIVE;
            }
        } else {
            final RoleSharePermission ownersSharedSnapshot = userPermissionsDao.getRoleSharePermissionsBySnapshotAndOwner(snapshot.getId(), authInfo.getUsername());
            if (Objects.nonNull(ownersSharedSnapshot)) {
                if (isRunningVolume) {
                    return SnapshotActionKey.NA_SHARED_OWNER_START;
                }
                return SnapshotActionKey.NA_SHARED_OWNER;
            }
            final List<String> receiversSharedSnapshots = userPermissionsDao.getSharesBySnapshotAndReceiver(snapshot.getId(), authInfo.getUserId());

            if (ObjectUtils.isNotEmpty(receiversSharedSnapshots)) {
                return SnapshotActionKey.NA_SHARED_RECEIVER;
            }

            // Walk up the ancestor chain looking for a snapshot shared by or with the user
            Volume localParentVolume = parentVolume;
            Snapshot localParentSnapshot = volumeDao.getSnapshot(parentVolume.getParentId());
            while (Objects.nonNull(localParentVolume) && Objects.nonNull(localParentSnapshot)) {
                final RoleSharePermission parentSharedSnapshotOwner = userPermissionsDao.getRoleSharePermissionsBySnapshotAndOwner(localParentSnapshot.getId(), authInfo.getUsername());
                if (Objects.nonNull(parentSharedSnapshotOwner)) {
                    if (isRunningVolume) {
                        return SnapshotActionKey.NA_VDB_FROM_SHARED_SNAPSHOT_OWNER_START;
                    }
                    return SnapshotActionKey.NA_VDB_FROM_SHARED_SNAPSHOT_OWNER;
                }
                final List<String> parentSharedSnapshot = userPermissionsDao.getSharesBySnapshotAndReceiver(localParentSnapshot.getId(),
                        authInfo.getUserId());
                if (ObjectUtils.isNotEmpty(parentSharedSnapshot)) {
                    if (isRunningVolume) {
                        return SnapshotActionKey.NA_VDB_FROM_SHARED_SNAPSHOT_RECEIVER_START;
                    }
                    return SnapshotActionKey.NA_VDB_FROM_SHARED_SNAPSHOT_RECEIVER;
                }
                localParentVolume = volumeDao.getVolume(localParentSnapshot.getParentId());
                if (Objects.nonNull(localParentVolume)) {
                    localParentSnapshot = volumeDao.getSnapshot(localParentVolume.getParentId());
                }
            }

            if (isRunningVolume) {
                return SnapshotActionKey.NA_REGULAR_START;
            }
            return SnapshotActionKey.NA_REGULAR;
        }
    }

    List<SnapshotActionEnum> getActionsForSnapshot(Snapshot snapshot, AuthInfo authInfo) {
        SnapshotActionKey snapshotActionKey = getActionKeyByUserAndSnapshot(snapshot, authInfo);
        logger.debug("snapshotActionKey {}", snapshotActionKey);
        return lvmPermissionHelper.getSnapshotActionsByKey(snapshotActionKey);
    }

    List<VolumeActionEnum> getActionsForVolume(Volume volume, AuthInfo authInfo) {
        final VolumeActionKey volumeActionKey = getActionKeyByUserAndVolume(new VolumeTree(volume), authInfo);
        return lvmPermissionHelper.getVolumeActions(volumeActionKey);
    }

    public ShareSnapshotResponse shareSnapshot(ShareSnapshotRequest request, AuthInfo authInfo) {
        logger.debug("shareSnapshot snapshotId = ''{}''", request.getId());

        final String patternForInvalidId = request.getPatternForInvalidId(isCloudMode());
        if (StringUtils.isNotEmpty(patternForInvalidId))
            throw new AccServerException(MessageFormat.format("Snapshot id must correspond to the pattern ''{0}''", patternForInvalidId));

        String snapshotId = request.getId();

        Snapshot snapshotForSharing = getSnapshot(snapshotId);
        if (Objects.isNull(snapshotForSharing))
            throw new NotFoundException(MessageFormat.format("Snapshot with ID ''{0}'' was not found.", snapshotId));

        if (!userPermissionsService.hasPermissionForSnapshot(authInfo, snapshotId))
            throw new AccServerException("You do not have permission to share this Snapshot.");

        List<SnapshotActionEnum> availActions = getActionsForSnapshot(snapshotForSharing, authInfo);
        if (!availActions.contains(SnapshotActionEnum.SHARE_SNAPSHOT)) {
            throw new AccServerException("The share is not available for this Snapshot.");
        }

        List<Role> roles = userPermissionsDao.getRoles(request.getRoles());
        if (ObjectUtils.isEmpty(roles) || request.getRoles().size() != roles.size()) {
            StringJoiner invalidRoleIds = new StringJoiner(", ");
            request.getRoles()
                    .stream()
                    .filter(roleId -> roles.stream().noneMatch(role -> role.getId().equals(roleId)))
                    .forEach(invalidRoleIds::add);

            throw new AccServerException(MessageFormat.format("Given role ids ''{0}'' are invalid", invalidRoleIds));
        }

        final Timestamp now = new Timestamp(new Date().getTime());
        userPermissionsDao.addRoleSharesPermissions(roles.stream()
                .map(role -> RoleSharePermission.builder()
                        .snapshotId(snapshotId)
                        .roleId(role.getId())
                        .createdBy(authInfo.getUsername())
                        .createdAt(now)
                        .build())
                .toArray(RoleSharePermission[]::new));
        broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, authInfo.getToken(),
                                                         Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), mapper.createObjectNode(), BroadcastMessage.Status.COMPLETE));
        return ShareSnapshotResponse.builder()
                .id(snapshotId)
                .roles(request.getRoles())
                .createdAt(now)
                .createdBy(authInfo.getUsername())
                .build();
    }

    public ObjectNode unshareSnapshot(String snapshotId, AuthInfo authInfo) {
        logger.debug("unshareSnapshot snapshotId = ''{}''", snapshotId);

        Snapshot snapshot = getSnapshot(snapshotId);
        if (Objects.isNull(snapshot)) {
            throw new NotFoundException(MessageFormat.format("Snapshot with ID ''{0}'' was not found", snapshotId));
        }
        if (!userPermissionsService.hasPermissionForSnapshot(authInfo, snapshot.getId())) {
            throw new AccServerException("You do not have permission to unshare the Snapshot");
        }
        validateSnapshotActionForUser(snapshot, authInfo, SnapshotActionEnum.UNSHARE_SNAPSHOT, "unshare snapshot");
        List<RoleSharePermission> roleSharePermissions = userPermissionsDao.getRoleSharePermissionsBySnapshot(snapshot.getId());
        if (ObjectUtils.isEmpty(roleSharePermissions)) {
            throw new NotFoundException(MessageFormat.format("Snapshot Shares with snapshot ID ''{0}'' was not found", snapshot.getId()));
        }

        userPermissionsDao.deleteRoleSharePermissionsBySnapshot(snapshot.getId());
        broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, authInfo.getToken(),
                                                         Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), mapper.createObjectNode(), BroadcastMessage.Status.COMPLETE));
        return mapper.createObjectNode()
                .put("snapshot_id", snapshot.getId())
                .put("snapshot_name", snapshot.getName())
                .put("message", "Snapshot has been unshared");
    }

    public List<VolumeTree> getVolumesTree(String sourceDatabaseId, AuthInfo authInfo) {
        logger.debug("getVolumesTree srcDbId = ''{}''", sourceDatabaseId);
        final List<Volume> volumes = getVolumes(sourceDatabaseId);

        final List<VolumeTree> result = new ArrayList<>(volumes.size());

        if (Utils.isEmpty(volumes)) {
            return result;
        }

        boolean showAll = true;
        List<String> availVolumesIds = null;
        if (!authInfo.isAdmin()) {
            showAll = false;
            availVolumesIds = userPermissionsService.getVolumes4User(authInfo);
        }

        for (Volume volume : volumes) {

            if (!volume.isFailed()) {
                if (Objects.nonNull(getVolumeVdb(volume.getId()))) {
                    volume.setType(VolumeType.VDB.name());
                }
            }

            final List<Snapshot> snapshots = getSnapshots(volume.getId());

            if (showAll == false) {
                if (Utils.isEmpty(availVolumesIds) || !availVolumesIds.contains(volume.getId())) {
                    for (Snapshot snapshot : snapshots) {
                        digIntoSnapshots(snapshot, null, false, availVolumesIds, result);
                    }
                } else {
                    VolumeTree volumeTree = new VolumeTree(volume);
                    for (Snapshot snapshot : snapshots) {
                        digIntoSnapshots(snapshot, volumeTree, true, null, null);
                    }
                    result.add(volumeTree);
                }
            } else {
                VolumeTree volumeTree = new VolumeTree(volume);
                for (Snapshot snapshot : snapshots) {
                    digIntoSnapshots(snapshot, volumeTree, true, null, null);
                }
                result.add(volumeTree);
            }
        }
        return result;
    }

    public List<Volume> getSharedVolumesByUserId(String userId) {
        return volumeDao.getSharedVolumesByUserId(userId);
    }
    
    private boolean isVolumeHasParentShare(Volume volume, List<String> sharedIDs){
        boolean res = false;
        Snapshot parentSnapshot = getSnapshot(volume.getParentId());
        while(null != parentSnapshot && !res){
            Volume parentVolume = getVolume(parentSnapshot.getParentId());
            if(sharedIDs.contains(parentVolume.getId())){
                res = true;
            } else {
                parentSnapshot = getSnapshot(parentVolume.getParentId());
            }
        }
        return res;
    }

}
