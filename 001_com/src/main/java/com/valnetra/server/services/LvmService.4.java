package com.valnetra.server.services;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.UserPermissionsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.DatabaseType;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeActionKey;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.RoleSharePermission;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeTree;
import com.valnetra.server.model.representation.AsyncInfo;
import com.valnetra.server.model.representation.request.SrcDbIdListRequest;
import com.valnetra.server.model.representation.response.AvailVolumesUIResponse;
import com.valnetra.server.model.representation.response.VolumeTreeUILightResponse;
import com.valnetra.server.model.representation.response.VolumeTreeUIResponse;
import com.valnetra.server.model.representation.response.VolumeTreeWithSrcDbUILightResponse;
import com.valnetra.server.utils.LvmPermissionHelper;
import com.valnetra.server.utils.Utils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(LvmService.class);

    private final VolumeDao volumeDao;
    private final UserPermissionsDao userPermissionsDao;
    private final LockManager lockManager;
    private final DaoAgentService daoAgentService;
    private final AuthenticationService authenticationService;
    private final LvmPermissionHelper lvmPermissionHelper;
    private final AwsFsxService awsFsxService;

    public List<VolumeTree> getSharedVolumesTree(String sourceDatabaseId, AuthInfo authInfo) {
        logger.debug("getSharedVolumesTree userId = ''{}''", authInfo.getUserId());

        List<Volume> volumes = getSharedVolumesByUserId(authInfo.getUserId()).stream()
                .filter(v -> volumeDao.getTopVolume(v.getId()).getParentId().equals(sourceDatabaseId))
                .collect(Collectors.toList());

        final List<String> sharedIDs = volumes.stream().map(v -> v.getId()).collect(Collectors.toList());

        final List<VolumeTree> result = new ArrayList<>(volumes.size());
        if (Utils.isEmpty(volumes)) {
            return result;
        }

        List<String> userRoleIDs = userPermissionsDao.getUserRoles(authInfo.getUserId());
        Set<String> sharedSnapIDs = new HashSet<>();
        for (String roleID : userRoleIDs) {
            List<RoleSharePermission> snaps4role = userPermissionsDao.getRoleSharePermissions(roleID);

            for (RoleSharePermission snap4role : snaps4role) {
                sharedSnapIDs.add(snap4role.getSnapshotId());
            }
        }

        for (Volume volume : volumes) {
            if (!isVolumeHasParentShare(volume, sharedIDs)) {
                VolumeTree volumeTree = new VolumeTree(volume);

                List<Snapshot> snapshots = getSnapshots(volume.getId()).stream()
                        .filter(s -> sharedSnapIDs.contains(s.getId()))
                        .collect(Collectors.toList());

                for (Snapshot snapshot : snapshots) {
                    digIntoSnapshots(snapshot, volumeTree, true, null, result);
                }
                result.add(volumeTree);
            }
        }
        return result;
    }

    private void digIntoSnapshots(Snapshot snapshot, final VolumeTree volumeTree, final boolean addAll,
                                  final List<String> availableVolumes, final List<VolumeTree> trees) {
        if (logger.isDebugEnabled()) {
            logger.debug("digIntoSnapshots {}, {}", snapshot, volumeTree);
        }
        List<Volume> volumes = getVolumes(snapshot.getId());
        for (Volume volume : volumes) {
            if (!volume.isFailed() && Objects.nonNull(getVolumeVdb(volume.getId()))) {
                volume.setType(VolumeType.VDB.name());
            }

            String snapshotParentId = volume.getId();
            List<Snapshot> volumeSnapshots = getSnapshots(snapshotParentId);
            if (addAll) {
                VolumeTree _volumeTree = new VolumeTree(volume);
                volumeTree.getChildren().add(_volumeTree);
                for (Snapshot volumeSnapshot : volumeSnapshots) {
                    digIntoSnapshots(volumeSnapshot, _volumeTree, true, null, null);
                }
            } else if (null != availableVolumes && availableVolumes.contains(volume.getId())) {
                VolumeTree newVolumeTree = new VolumeTree(volume);
                for (Snapshot volumeSnapshot : volumeSnapshots) {
                    digIntoSnapshots(volumeSnapshot, newVolumeTree, true, null, null);
                }
                trees.add(newVolumeTree);
            } else {
                for (Snapshot volumeSnapshot : volumeSnapshots) {
                    digIntoSnapshots(volumeSnapshot, null, false, availableVolumes, trees);
                }
            }
        }
    }

    public AvailVolumesUIResponse getVolumesTreeUI(String sourceDatabaseId, AuthInfo authInfo) {
        logger.debug("getVolumesTreeUI srcDbId = ''{}''", sourceDatabaseId);

        AvailVolumesUIResponse res = new AvailVolumesUIResponse();
        List<VolumeTreeUIResponse> availableVolumes = getVolumesTree(sourceDatabaseId, authInfo).stream()
                .map(vol -> replaceVolumeTreeItem(vol, authInfo)).collect(Collectors.toList());
        if (!availableVolumes.isEmpty()
                && (availableVolumes.get(0).getType().equals(VolumeType.DUPLICATE.toString())
                        || availableVolumes.get(0).getType().equals("VDB"))) {
            // golden image volumes first, all other volumes to the bottom
            availableVolumes.sort(Comparator.comparing(volume -> !volume.getType()
                    .equals(VolumeType.GI_RMAN_STANDBY.toString())
                    && !volume.getType().equals(VolumeType.GI_RMAN.toString())
                    && !volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.toString())
                    && !volume.getType().equals(VolumeType.GI_LIVE.toString())
                    && !volume.getType().equals(VolumeType.MYSQL_GI_XTRA_BACKUP.toString())
                    && !volume.getType().equals(VolumeType.RDS_MYSQL_GI.toString())
                    && !volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.toString())));
        }

        res.setVolumes(availableVolumes);
        if (!authInfo.isAdmin()) {
            List<VolumeTreeUIResponse> sharedVolumes = getSharedVolumesTree(sourceDatabaseId, authInfo).stream()
                    .map(v -> replaceVolumeTreeItem(v, authInfo)).collect(Collectors.toList());

            if (!Utils.isEmpty(sharedVolumes)) {
                for (VolumeTreeUIResponse vol : sharedVolumes) { // no actions are offered on a shared volume
                    vol.setActions(Collections.<VolumeActionEnum>emptyList());
                }
                res.setShared_volumes(sharedVolumes);
            }
        }

        if (isCloudMode() && awsFsxService.getRootIdOfDroppedMainPool() != null) {
            res.setMainPoolDropped(true);
        }

        return res;
    }

    public List<VolumeTreeWithSrcDbUILightResponse> getVolumesTreesUI4SrcDb(SrcDbIdListRequest srcDbs,
                                                                             AuthInfo authInfo) {
        if (logger.isDebugEnabled()) {
            logger.debug("getVolumesTreesUI");
        }

        List<VolumeTreeWithSrcDbUILightResponse> result = new ArrayList<>();

        for (SourceDatabase srcDB : daoAgentService.getSourceDatabasesByIds(srcDbs.getSrcDbIds())) {
            VolumeTreeWithSrcDbUILightResponse srcDBstruct = new VolumeTreeWithSrcDbUILightResponse();

            List<VolumeTreeUILightResponse> volumeTreeList = getVolumesTree(srcDB.getId(), authInfo).stream()
                    .filter(v -> !v.getType().equals(VolumeType.DUPLICATE.name()))
                    .map(this::replaceVolumeTreeUILightItem).collect(Collectors.toList());

            srcDBstruct.setId(srcDB.getId());
            srcDBstruct.setName(srcDB.getName());
            srcDBstruct.setChildren(volumeTreeList);
            result.add(srcDBstruct);
        }

        return result;
    }

    private VolumeTreeUIResponse replaceVolumeTreeItem(VolumeTree volumeTree, AuthInfo authInfo) {
        logger.debug("replaceVolumeTreeItem (Id:{})", volumeTree.getId());

        VolumeTreeUIResponse volumeTreeResponse = new VolumeTreeUIResponse(volumeTree);
        volumeTreeResponse.setLocked(lockManager.isLockedInternalRes(volumeTree.getId()));

        if (!Utils.isEmpty(volumeTree.getChildren())) { // replaceVolumeTreeItem for all children
            final List<VolumeTreeUIResponse> childItems = new ArrayList<>(volumeTree.getChildren().size());
            for (VolumeTree childItem : volumeTree.getChildren()) {
                childItems.add(replaceVolumeTreeItem(childItem, authInfo));
            }

            volumeTreeResponse.setChildren(childItems);
        }
        String tooltipReason = null;
        final VolumeActionKey volumeActionKey = getActionKeyByUserAndVolume(volumeTree, authInfo);
        logger.debug("volumeActionKey {}", volumeActionKey);
        switch (volumeActionKey) {
            case ADM_GI_REFRESH:
            case NA_GI_REFRESH: {
                tooltipReason = "RMAN Refresh";
                break;
            }
            case ADM_CLONE_START:
            case NA_CLONE_START:
                tooltipReason = "VDB Start";
                break;
            case ADM_DUPLICATE_START:
                tooltipReason = "Duplicate Creation";
                break;
            case ADM_VDB_STOP:
            case NA_VDB_STOP:
                tooltipReason = "VDB Stop";
                break;
            case ADM_GI_MYSQL_REFRESH:
            case NA_GI_MYSQL_REFRESH:
                tooltipReason = "MySQL Refresh";
                break;
            default:
        }

        List<VolumeActionEnum> actions = new ArrayList<>(lvmPermissionHelper.getVolumeActions(volumeActionKey));

        String srcDatabaseId = getSrcDatabaseIdForVolume(volumeTree.getId());
        SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(srcDatabaseId);
        if (Objects.nonNull(sourceDatabase) && sourceDatabase.getType().contains(DatabaseType.MSSQL.name())) {
            actions.removeIf(VolumeActionEnum.FORCE_STOP_VDB::equals);
            if (StringUtils.isBlank(sourceDatabase.getIqn())) {
                actions.removeIf(VolumeActionEnum.REMOUNT::equals);
            }
        }

        if (Objects.nonNull(sourceDatabase) && sourceDatabase.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
            actions.removeIf(VolumeActionEnum.ROLLBACK::equals);
        }

        volumeTreeResponse.setActions(actions);

        volumeTreeResponse.setLockTooltip(null == tooltipReason ? "" : "Volume is locked due to " + tooltipReason);

        return volumeTreeResponse;
    }

    private VolumeTreeUILightResponse replaceVolumeTreeUILightItem(VolumeTree volumeTree) {
        if (logger.isTraceEnabled()) {
            logger.debug("replaceVolumeTreeUILightItem (Id:{})", volumeTree.getId());
        }

        final VolumeTreeUILightResponse res = new VolumeTreeUILightResponse(volumeTree);

        if (!Utils.isEmpty(volumeTree.getChildren())) { // replaceVolumeTreeUILightItem for all children
            final List<VolumeTreeUILightResponse> childItems = new ArrayList<>(volumeTree.getChildren().size());
            for (VolumeTree childItem : volumeTree.getChildren()) {
                childItems.add(replaceVolumeTreeUILightItem(childItem));
            }

            res.setChildren(childItems);
        }

        return res;
    }

    public AsyncInfo createVolume(final Volume volume, final String userAuthToken, final String userInfo)
            throws AccServerException, ResourceLockException {
        return createVolume(volume, userAuthToken, userInfo, null);
    }

    public AsyncInfo createVolume(final Volume volume, final String userAuthToken, final String userInfo,
                                  String mainPoolVdbCustomId) throws AccServerException, ResourceLockException {
        AuthInfo authInfo = authenticationService.getAuthInfo(userAuthToken);
        authInfo.setUserInfo(userInfo);
        return this.createVolume(volume, authInfo, getVolumeUniqueId(mainPoolVdbCustomId), false, true);
    }

    public AsyncInfo createVolume(final Volume volume, final AuthInfo authInfo)
            throws AccServerException, ResourceLockException {
        return this.createVolume(volume, authInfo, getVolumeUniqueId(null), false, true);
    }

    public AsyncInfo createVolume(final Volume volume, final AuthInfo authInfo, boolean awaitCompletion)
            throws AccServerException, ResourceLockException {
        return this.createVolume(volume, authInfo, getVolumeUniqueId(null), awaitCompletion, true);
    }

    public AsyncInfo createVolume(final Volume volume, final AuthInfo authInfo, boolean awaitCompletion,
                                  final boolean broadcastOnCompletion) throws AccServerException, ResourceLockException {
        return this.createVolume(volume, authInfo, getVolumeUniqueId(null), awaitCompletion, broadcastOnCompletion);
    }

    private String getVolumeUniqueId(String mainPoolVdbCustomId) {
        return StringUtils.isEmpty(mainPoolVdbCustomId) ? RandomStringUtils.randomAlphanumeric(8) : mainPoolVdbCustomId;
    }
}
