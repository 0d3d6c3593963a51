package com.valnetra.server.services;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.AgentProcessStatus;
import com.valnetra.server.enums.DbScanResultType;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.MaskingPhase;
import com.valnetra.server.enums.MaskingStatus;
import com.valnetra.server.enums.SnapshotActionEnum;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.MaskingProcess;
import com.valnetra.server.model.representation.ShareDetails;
import com.valnetra.server.model.representation.VdbShort;
import com.valnetra.server.model.representation.response.AnalyzedSnapshotInfo;
import com.valnetra.server.model.representation.response.SnapshotUIResponse;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.dropwizard.util.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import javax.ws.rs.NotFoundException;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmService extends BaseService {

    private final static Logger logger = LoggerFactory.getLogger(LvmService.class);
    private final static DateTimeFormatter SNAPSHOT_FILE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    private final VolumeDao volumeDao;
    private final BroadcastManager broadcastManager;
    private final LockManager lockManager;
    private final DaoAgentService daoAgentService;
    private final PoolService poolService;
    private final HttpUtilsService httpUtilsService;
    private final UserPermissionsService userPermissionsService;
    private final AuthenticationService authenticationService;
    private final MaskingService maskingService;

    public ObjectNode deleteSnapshotAsync(String snapshotId, String userAuthToken, boolean isSilent, boolean checkMasking) throws AccServerException, ResourceLockException {
        logger.debug("deleteSnapshot snapshotId = ''{}''", snapshotId);

        Snapshot snapshot = volumeDao.getSnapshot(snapshotId);

        if (!isSilent) {
            AuthInfo authInfo = authenticationService.getUserAuthInfo("Bearer " + userAuthToken);
            //validate snapshot
            snapshot = validateSnapshotForDeletion(snapshotId, isSilent);

            if (!userPermissionsService.hasPermissionForSnapshot(authInfo, snapshotId)
                    || !getActionsForSnapshot(snapshot, authInfo).contains(SnapshotActionEnum.DELETE)) {
                throw new AccServerException("You do not have permission to delete this snapshot");
            }
            validateSnapshotActionForUser(snapshot, authInfo, SnapshotActionEnum.DELETE, "delete snapshot");
        }

        if (checkMasking) {
            Volume parentVolume = getVolume(snapshot.getParentId());
            Vdb vdb = getVolumeVdb(parentVolume.getId());
            if (Objects.nonNull(vdb)) {
                MaskingProcess maskingProcess = maskingService.getMaskingProcess(vdb.getId());
                if (Objects.nonNull(maskingProcess) && (maskingProcess.getStatus() == MaskingStatus.IN_PROGRESS)) {
                    MaskingPhase maskingPhase = maskingProcess.getPhase();
                    if (maskingPhase == MaskingPhase.SCANNING || maskingPhase == MaskingPhase.MASKING) {
                        throw new AccServerException("The masking process is in progress");
                    }
                }
            }
        }

        String lockKey = null;

        try {
            lockKey = settingsService.getNewId();
            if (!lockManager.tryLock(lockKey, new LockObject(new InternalResource(snapshotId), null, Sets.of(LockActionEnum.DELETE)))) {
                throw new ResourceLockException(MessageFormat.format("Can not delete Snapshot ''{0}'' (id: {1}). It is currently locked",
                        snapshot.getName(), snapshot.getId()));
            }

            String unlockKey = lockKey;
            Snapshot finalSnapshot = snapshot;
            Thread thread = new Thread(() -> {
                try {
                    deleteSnapshotSync(finalSnapshot, false, isSilent);
                    if (isSilent) {
                        lockManager.unLock(unlockKey);
                    } else {
                        lockManager.unLock(unlockKey, userAuthToken, BroadcastMessage.Topic.LVM, Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), BroadcastMessage.Status.COMPLETE, "Snapshot has been deleted");
                    }
                } catch (Exception e) {
                    logger.error(ExceptionUtils.getStackTrace(e));
                    throw new RuntimeException(e);
                }


            });

            thread.setUncaughtExceptionHandler((th, ex) -> {
                logErrorAndUnlock(ex, unlockKey, userAuthToken, Arrays.asList(BroadcastMessage.Command.INFO, BroadcastMessage.Command.REFRESH_TREE),
                        MessageFormat.format("Snapshot deletion failed: {0}", ExceptionUtils.getStackTrace(ex))
                );
            });

            thread.start();
        } catch (Throwable e) {
            logErrorAndUnlock(e, lockKey, userAuthToken, Arrays.asList(BroadcastMessage.Command.INFO, BroadcastMessage.Command.REFRESH_TREE), null);
            throw e;
        }

        return mapper.createObjectNode()
                .put("snapshot_id", snapshotId)
                .put("topic", BroadcastMessage.Topic.LVM.name())
                .put("message", "Snapshot deletion is in progress");
    }

    public ObjectNode bulkDeleteSnapshotSync(List<String> snapshotIds, AuthInfo authInfo) throws AccServerException {

        List<Snapshot> snapshotsForDeletion = new ArrayList<>();

        List<String> snapshotsDeletedSuccessfully = new ArrayList<>();
        List<String> snapshotsWithNestedVdbs = new ArrayList<>();
        List<String> snapshotsNotFound = new ArrayList<>();
        List<String> snapshotsFailedDeletion = new ArrayList<>();
        for (String snapshotId : snapshotIds) {
            List<Volume> volumes = getVolumes(snapshotId);
            if (!Utils.isEmpty(volumes)) {
                snapshotsWithNestedVdbs.add(snapshotId);
                continue;
            }

            Snapshot snapshot = volumeDao.getSnapshot(snapshotId);
            if (snapshot != null) {
                if (VolumeType.DUPLICATE.name().equals(getParentTypeForSnapshot(snapshot))) {
                    snapshotsFailedDeletion.add(snapshotId);
                    continue;
                }
                snapshotsForDeletion.add(snapshot);
            } else {
                snapshotsNotFound.add(snapshotId);
            }
        }

        for (Snapshot snapshot : snapshotsForDeletion) {
            //check if snapshot is locked, set lock or skip
            String lockKey = settingsService.getNewId();
            if (!lockManager.tryLock(lockKey, new LockObject(new InternalResource(snapshot.getId()), null, Sets.of(LockActionEnum.DELETE)))) {
                snapshotsFailedDeletion.add(snapshot.getId());
                continue;
            }
            try {
                deleteSnapshotSync(snapshot, false, false);
                snapshotsDeletedSuccessfully.add(snapshot.getId());
            } catch (Exception e) {
                snapshotsFailedDeletion.add(snapshot.getId());
            } finally {
                lockManager.unLock(lockKey);
            }
        }

        String message =
                MessageFormat.format("Bulk Delete Snapshots completed!\nSnapshots deleted successfully: {0}\n" +
                                "Snapshots not deleted due to nested VDBs or absence: {1}\nSnapshots not deleted due to other reasons: {2}",
                        snapshotsDeletedSuccessfully.size(), snapshotsWithNestedVdbs.size() + snapshotsNotFound.size(),
                        snapshotsFailedDeletion.size());

        eventService.createEvent(new Event(message, EventSeverity.INFO, "LVM", "Bulk Delete Snapshots",
                "", BroadcastMessage.Status.COMPLETE, authInfo));
        broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, authInfo.getToken(),
                Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), mapper.createObjectNode()
                .put("message", "Bulk delete process has been finished."), BroadcastMessage.Status.COMPLETE));
        return mapper.createObjectNode()
                .put("Snapshots deleted successfully", snapshotsDeletedSuccessfully.size())
                .put("Snapshots not deleted due to nested VDBs or absence", snapshotsWithNestedVdbs.size() + snapshotsNotFound.size())
                .put("Snapshots not deleted due to other reasons", snapshotsFailedDeletion.size());

    }

    private String getParentTypeForSnapshot(Snapshot snapshot) {
        if (StringUtil.isNotBlank(snapshot.getParentId())) {
            Volume parentVolume = volumeDao.getVolume(snapshot.getParentId());
            if (parentVolume != null && StringUtil.isNotBlank(parentVolume.getType())) {
                return parentVolume.getType();
            }
        }
        return null;
    }

    public List<Snapshot> getSnapshots(String parentId) {
        logger.debug("getSnapshots parentId = ''{}''", parentId);

        List<Snapshot> snapshots;
        logger.trace("get snapshots from db: parentId = ''{}''", parentId);
        snapshots = volumeDao.getSnapshotsByParentId(parentId);
        logger.trace("got snapshots from db: {}", snapshots);

        return  snapshots;
    }

    public List<Snapshot> getSnapshotsByParentIdWithSharedInfo(String parentId) {
        logger.debug("getSnapshots parentId = ''{}''", parentId);

        List<Snapshot> snapshots;
        logger.trace("get snapshots from db: parentId = ''{}''", parentId);
        snapshots = volumeDao.getSnapshotsByParentIdWithSharedInfo(parentId);
        logger.trace("got snapshots from db: {}", snapshots);

        return  snapshots;
    }

    public AgentProcessStatus getVolumeStatus(String volumeId, AuthInfo authInfo) {
        Volume volume = getVolume(volumeId);
        if (Objects.isNull(volume)) {
            return AgentProcessStatus.NOT_FOUND;
        }
        SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(volume.getParentId());
        if (Objects.isNull(sourceDatabase)) {
            return AgentProcessStatus.NOT_FOUND;
        }

        Agent giAgent = sourceDatabase.getAgent();
        giAgent.setProperties(getPropertiesForAgent(giAgent.getClass()));
        String giAgentAuthToken = httpUtilsService.getAuthTokenForAgent(giAgent);

        return httpUtilsService.requestGiAgentStatus(giAgent, giAgentAuthToken, volume).getStatus();
    }

    public List<AnalyzedSnapshotInfo> getAnalyzedSnapshots(String parentId) throws IOException {
        logger.debug("getAnalyzedSnapshots");

        List<AnalyzedSnapshotInfo> result = new ArrayList<>();
        String rootDir = new File(".").getCanonicalPath();
        File dbScanDir = new File(rootDir, "DbScan");
        if (!dbScanDir.exists() || !dbScanDir.isDirectory()) {
            logger.debug("No any analyzed snapshot found");
            return result;
        }

        List<Pair<String, String>> snapshotIdAndName = volumeDao.getSnapshotsByParentId(parentId).stream()
                .filter(s -> DbScanResultType.SUCCESS.name().equals(s.getDbScanStatus()))
                .sorted(Comparator.comparing(Snapshot::getCreatedAt))
                .map(s -> Pair.of(s.getId(), s.getName()))
                .collect(Collectors.toList());
        for (Pair<String, String> snapshotInfo : snapshotIdAndName) {
            String fileName = snapshotInfo.getKey() + ".json";
            Path filePath = dbScanDir.toPath().resolve(fileName);
            if (Files.exists(filePath)) {
                BasicFileAttributes attrs = Files.readAttributes(filePath, BasicFileAttributes.class);
                String whenCreated = SNAPSHOT_FILE_FORMATTER.format(attrs.creationTime().toInstant()) + " (UTC)";
                result.add(new AnalyzedSnapshotInfo(snapshotInfo.getKey(), snapshotInfo.getValue(), whenCreated));
            }
        }
        return result;
    }

    public List<SnapshotUIResponse> getSnapshotsForUI(String parentId, AuthInfo authInfo) {
        logger.debug("getSnapshotsForUI parentId = ''{}''", parentId);

        List<Snapshot> availableSnapshots = null;
        if (authInfo.isAdmin()) {
            availableSnapshots = getSnapshotsByParentIdWithSharedInfo(parentId);
        } else if (userPermissionsService.hasPermissionForVolume(authInfo, parentId)) {
            availableSnapshots = getSnapshotsByParentIdWithSharedInfo(parentId);
        } else {
            if (userPermissionsService.volumeIsGoldenImage(parentId)) {
                List<String> permittedVolumes = userPermissionsService.getVolumes4User(authInfo);
                if (permittedVolumes.contains(parentId)) {
                    availableSnapshots = getSnapshotsByParentIdWithSharedInfo(parentId);
                }
            }
            if (Objects.isNull(availableSnapshots)) {
                List<String> sharedSnapIDs = userPermissionsService.getShares4User(authInfo);
                availableSnapshots = getSnapshotsByParentIdWithSharedInfo(parentId).stream()
                        .filter(s -> sharedSnapIDs.contains(s.getId()))
                        .collect(Collectors.toList());
                if (ObjectUtils.isEmpty(availableSnapshots)) {
                    throw new AccServerException("You do not have permission to get Volume's snapshots");
                }
            }

        }

        if (Objects.isNull(availableSnapshots)) {
            availableSnapshots = new ArrayList<>();
        }

        return availableSnapshots.stream().map(SnapshotUIResponse::new).collect(Collectors.toList());
    }

    public SnapshotUIResponse getSnapshotInfo(String snapshotId, AuthInfo authInfo) {
        Snapshot snapshot = volumeDao.getSnapshot(snapshotId);
        if (Objects.isNull(snapshot)) {
            throw new NotFoundException(MessageFormat.format("Snapshot with ID ''{0}'' was not found.", snapshotId));
        }

        SnapshotUIResponse snapshotUIResponse = new SnapshotUIResponse(snapshot);
        List<ShareDetails> shareDetails = userPermissionsService.getSharesBySnapshotId(snapshot.getId());
        if (ObjectUtils.isNotEmpty(shareDetails)) {
            snapshotUIResponse.setShareDetails(shareDetails, !Utils.isEmpty(getVolumes(snapshot.getId())));
        } else {
            snapshotUIResponse.setShared(false);
        }

        List<SnapshotActionEnum> actions = getSnapshotActions(snapshot, authInfo);
        snapshotUIResponse.setActions(actions);

        snapshotUIResponse.setLocked(lockManager.isLockedInternalRes(snapshot.getId()));

        snapshotUIResponse.setSizeStr(poolService.getSnapshotSize(snapshot.getSourcePath(), true));

        List<Volume> volumes = volumeDao.getVolumesByParentId(snapshot.getId());
        List<VdbShort> createdVdbs = new ArrayList<>();
        for (Volume vol :
                volumes) {
            if (!vol.getType().equals(VolumeType.DUPLICATE.name())) {
                createdVdbs.add(VdbShort.builder()
                        .id(vol.getId()).name(vol.getName()).build());
            }

        }
        snapshotUIResponse.setCreatedVdbs(createdVdbs);

        return snapshotUIResponse;
    }

    private List<SnapshotActionEnum> getSnapshotActions(Snapshot snapshot, AuthInfo authInfo) {
        List<SnapshotActionEnum> resultActions = new ArrayList<>(getActionsForSnapshot(snapshot, authInfo));

        // rollback is not offered while any newer snapshot of the same parent is locked
        if (resultActions.contains(SnapshotActionEnum.ROLLBACK)) {
            List<Snapshot> newestSnapshots =
                    volumeDao.getSnapshotsByParentIdAndAfterGivenTime(snapshot.getParentId(), snapshot.getId(), snapshot.getCreatedAt());
            if (!ObjectUtils.isEmpty(newestSnapshots)) {
                for (Snapshot newSnap :
                        newestSnapshots) {
                    if (lockManager.isLockedInternalRes(newSnap.getId())) {
                        resultActions.remove(SnapshotActionEnum.ROLLBACK);
                        break;
                    }
                }
            }
        }

        if (!DbScanResultType.SUCCESS.name().equals(snapshot.getDbScanStatus())) {
            resultActions.remove(SnapshotActionEnum.COMPARE_SNAPSHOTS);
        }

        if (DbScanResultType.IN_PROGRESS.name().equals(snapshot.getDbScanStatus())) {
            resultActions.remove(SnapshotActionEnum.DELETE);
        }

        Volume parentVolume = volumeDao.getVolume(snapshot.getParentId());
        if (parentVolume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
            resultActions.remove(SnapshotActionEnum.ROLLBACK);
        }

        return resultActions;
    }

}
