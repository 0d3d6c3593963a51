package com.valnetra.server.services;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.AgentType;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.InfoType;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.MaskingPhase;
import com.valnetra.server.enums.MaskingStatus;
import com.valnetra.server.enums.PoolType;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ObjectBusyException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.MssqlStopDbRequest;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.MaskingProcess;
import com.valnetra.server.model.representation.ObjectHistory;
import com.valnetra.server.model.representation.request.RefreshSchedule;
import com.valnetra.server.model.representation.request.UpdateVolumeRequest;
import com.valnetra.server.validaton.ValidationUtils;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import javax.ws.rs.NotFoundException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("Duplicates")
public class LvmService extends BaseService {

    private final static Logger logger = LoggerFactory.getLogger(LvmService.class);

    private final VolumeDao volumeDao;

    private final BroadcastManager broadcastManager;
    private final LockManager lockManager;
    private final DaoAgentService daoAgentService;
    private final PoolService poolService;
    private final InfoService infoService;
    private final HttpUtilsService httpUtilsService;
    private final UserPermissionsService userPermissionsService;
    private final MaskingService maskingService;
    private final DockerService dockerService;


    public Volume updateVolume(UpdateVolumeRequest updateVolumeRequest, AuthInfo authInfo, boolean validateVolActions) throws AccServerException, ResourceLockException {
        logger.debug("updateVolume {}", updateVolumeRequest);
        ValidationUtils.validate(updateVolumeRequest);
        Volume volume = getVolume(updateVolumeRequest.getId());
        if (null == volume) {
            throw new NotFoundException(MessageFormat.format("Volume with ID ''{0}'' was not found", updateVolumeRequest.getId()));
        }
        boolean isGiVolume = VolumeType.valueOf(volume.getType()).isGiVolume();
        if (validateVolActions) {
            validateVolumeActionForUser(volume, authInfo, VolumeActionEnum.EDIT, "update Volume");
        }
        if (!isGiVolume) {
            Vdb vdb = getVolumeVdb(volume.getId());
            if (Objects.nonNull(vdb)) {
                MaskingProcess maskingProcess = maskingService.getMaskingProcess(vdb.getId());
                if (Objects.nonNull(maskingProcess) && maskingProcess.getStatus() == MaskingStatus.IN_PROGRESS) {
                    MaskingPhase maskingPhase = maskingProcess.getPhase();
                    if (maskingPhase == MaskingPhase.SCANNING || maskingPhase == MaskingPhase.MASKING) {
                        throw new AccServerException("The masking process is in progress");
                    }
                }
            }
        }
        String giUpdateLockKey = isGiVolume ? lockGiVolumeForUpdate(volume) : null;

        try {
            if (!volume.getName().equals(updateVolumeRequest.getName())) {
                Volume tempVolume = new Volume(volume);
                tempVolume.setName(updateVolumeRequest.getName());
                validateVolumeName(tempVolume);
                volume.setName(updateVolumeRequest.getName());
            }
            volume.setUpdatedAt(new Timestamp(System.currentTimeMillis()));
            volume.setDescription(updateVolumeRequest.getDescription());
            if (!isGiVolume) {
                volume.setSnapshotInterval(updateVolumeRequest.getSnapshotInterval());
                if (null != updateVolumeRequest.getSnapshotSchedule()) {
                    RefreshSchedule createSnapshotSchedule = updateVolumeRequest.getSnapshotSchedule();
                    ObjectNode createSnapshotData = mapper.createObjectNode()
                            .put("cronExpression", createSnapshotSchedule.getCronExpression())
                            .put("interval", createSnapshotSchedule.getInterval().name())
                            .put("count", createSnapshotSchedule.getCount())
                            .put("startFromDate", createSnapshotSchedule.getStartFromDate())
                            .put("retentionCount", createSnapshotSchedule.getRetentionCount())
                            .put("retentionInterval", createSnapshotSchedule.getRetentionInterval().name());
                    volume.setRefreshSchedule(createSnapshotData);
                }
                if (updateVolumeRequest.getDbScanEnabled() != null) {
                    volume.setDbScanEnabled(updateVolumeRequest.getDbScanEnabled());
                }
            }

            updateVolumeRecordInDb(volume);
        } finally {
            if (giUpdateLockKey != null) {
                lockManager.unLock(giUpdateLockKey);
            }
        }
        broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM,
            authInfo.getToken(), Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
            mapper.createObjectNode().put("message", "Volume has been updated"), BroadcastMessage.Status.COMPLETE));
        return volume;
    }

    private String lockGiVolumeForUpdate(Volume volume) throws ResourceLockException {
        String lockKey = settingsService.getNewId();
        Set<LockActionEnum> lockActions = new HashSet<>();
        lockActions.add(LockActionEnum.UPDATE_GI);
        LockObject lockObject = new LockObject(new InternalResource(volume.getId()), null, lockActions);
        if (!lockManager.tryLock(lockKey, lockObject)) {
            throw new ResourceLockException(MessageFormat.format("Can not update GI volume ''{0}'' (id: {1}) due to it's currently locked"
                , volume.getName(), volume.getId()));
        }
        return lockKey;
    }

    public void deleteVolume(String volumeId, AuthInfo authInfo) throws AccServerException, ResourceLockException {
        deleteVolume(volumeId, authInfo, true);
    }

    public void deleteVolume(String volumeId, AuthInfo authInfo, boolean validateVolActions) throws AccServerException, ResourceLockException {
        deleteVolumeInSeparateThread(volumeId, authInfo, validateVolActions, true);
    }

    public Thread deleteVolumeInSeparateThread(final String volumeId, final AuthInfo authInfo, boolean validateVolActions, boolean broadcastOnCompletion) throws AccServerException, ResourceLockException {
        logger.debug("deleteVolumeInSeparateThread volumeId = ''{}''", volumeId);
        String lockKey = null;
        Volume volumeToDelete = null;
        try {
            volumeToDelete = getVolume(volumeId);
            if (null == volumeToDelete) {
                throw new NotFoundException(MessageFormat.format("Volume with id {0} was not found", volumeId));
            }
            List<Snapshot> snapshots = getSnapshots(volumeId);
            boolean isSnapshotDeletingPossible = snapshots.stream().map(Snapshot::getId).map(this::getVolumes).allMatch(List::isEmpty);
            if (!isSnapshotDeletingPossible) {
                throw new AccServerException(MessageFormat.format("The Volume ''{0}'' (id: {1}) has snapshots with another volumes",
                    volumeToDelete.getName(), volumeId));
            }
            Vdb vdb = getVolumeVdb(volumeId);
            if (Objects.nonNull(vdb) && !volumeToDelete.isFailed()) {
                throw new AccServerException(MessageFormat.format("Volume ''{0}'' (id: {1}) could not be deleted because it has active VDBs: ",
                    volumeToDelete.getName(), volumeId));
            }
            if (!userPermissionsService.hasPermissionForVolume(authInfo, volumeId)) {
                throw new AccServerException("You do not have permission to delete Volume");
            }

            if (validateVolActions && !lockManager.isLockedInternalRes(volumeToDelete.getId())) {
                validateVolumeActionForUser(volumeToDelete, authInfo, VolumeActionEnum.DELETE, "delete volume");
            }

            Set<LockActionEnum> lockActions = new HashSet<>();
            lockActions.add(LockActionEnum.DELETE);
            LockObject lockObject = new LockObject(new InternalResource(volumeId), null, lockActions);

            lockKey = settingsService.getNewId();
            if (!lockManager.tryLock(lockKey, lockObject, authInfo.getToken(), BroadcastMessage.Topic.LVM,
                    Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), null)) {
                throw new ResourceLockException(MessageFormat.format("The Volume ''{0}'' (id: {1}) is currently locked"
                    , volumeToDelete.getName(), volumeId));
            }

            String unlockKey = lockKey;
            Volume volumeToDeleteThreadCopy = volumeToDelete;
            Thread thread = new Thread(() -> {
                try {
                    SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(volumeToDeleteThreadCopy.getParentId());
                    if (sourceDatabase != null && !volumeToDeleteThreadCopy.getType().equals(VolumeType.DUPLICATE.name())) {
                        Agent agent = sourceDatabase.getAgent();
                        agent.setProperties(getPropertiesForAgent(agent.getClass()));
                        String agentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);
                        switch (SourceDatabaseType.valueOf(sourceDatabase.getType())) {
                            case MSSQL_GI_NATIVE_BACKUP:
                            case RDS_MSSQL_GI_BACKUP:
                            case AZURE_MSSQL_GI_BACKUP:
                                try {
                                    String dbSid = StringUtils.isNotBlank(sourceDatabase.getSourceDbName()) ? sourceDatabase.getSourceDbName() : sourceDatabase.getDbSid();
                                    MssqlStopDbRequest request = MssqlStopDbRequest.builder()
                                            .databaseName(dbSid)
                                            .instanceName(sourceDatabase.getInstanceName())
                                            .needDrop(true)
                                            .clearBackupTablesForGi(volumeToDeleteThreadCopy.getId())
                                            .build();
                                    httpUtilsService.stopMsSqlDatabase(request, agent, agentAuthToken);
                                } catch (AccServerException e) {
                                    logger.warn(e.getMessage());
                                    throw e;
                                } catch (Exception e) {
                                    logger.error(ExceptionUtils.getStackTrace(e));
                                    throw new AccServerException(e.getMessage());
                                }
                                break;
                            case RDS_ORA_GI_RMAN:
                                try {
                                    String zfsIp = poolService.getZfsPoolIP(AgentType.Source, PoolType.MAIN);
                                    httpUtilsService.sendRdsOracleStopToGiAgent(agent, volumeToDeleteThreadCopy, sourceDatabase, agentAuthToken, zfsIp);
                                } catch (AccServerException e) {
                                    logger.warn(e.getMessage());
                                    throw e;
                                } catch (Exception e) {
                                    logger.error(ExceptionUtils.getStackTrace(e));
                                    throw new AccServerException(e.getMessage());
                                }
                                break;
                            case MYSQL_GI_XTRA_BACKUP:
                            case RDS_MYSQL_GI:
                            case PG_GI_NATIVE_BACKUP:
                                try {
                                    String zfsIp = poolService.getZfsPoolIP(AgentType.Source, PoolType.MAIN);
                                    httpUtilsService.sendStopToGiAgent(agent, volumeToDeleteThreadCopy, sourceDatabase, agentAuthToken, zfsIp, false);
                                } catch (AccServerException e) {
                                    logger.warn(e.getMessage());
                                    throw e;
                                } catch (Exception e) {
                                    logger.error(ExceptionUtils.getStackTrace(e));
                                    throw new AccServerException(e.getMessage());
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    int tId;
                    if (StringUtil.isNotBlank(volumeToDeleteThreadCopy.getIqn())) {
                        if (sourceDatabase != null && StringUtils.isNotBlank(sourceDatabase.getStorageType())
                                && StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {
                            String volumeIqn = VolumeType.DUPLICATE.name().equals(volumeToDeleteThreadCopy.getType()) ?
                                volumeToDeleteThreadCopy.getIqn() : sourceDatabase.getIqn();
                            tId = poolService.getTIdByIqn(volumeIqn, false);
                            if (tId > 0 && !VolumeType.DUPLICATE.name().equals(volumeToDeleteThreadCopy.getType())) {
                                String zfsIp = poolService.getZfsPoolIP(AgentType.Source, PoolType.MAIN);
                                Agent agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
                                agent.setProperties(getPropertiesForAgent(agent.getClass()));
                                String giAgentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);
                                httpUtilsService.sendUnmountToGiAgent(agent, volumeToDeleteThreadCopy, sourceDatabase, giAgentAuthToken, zfsIp);
                            }
                        } else {
                            tId = poolService.getTIdByIqn(volumeToDeleteThreadCopy.getIqn(), false);
                        }
                        if (tId > 0) {
                            poolService.deleteTargetIscsi(String.valueOf(tId));
                            poolService.persistIscsiConfiguration();
                        }
                    } else {
                        if (!isCloudMode()) {
                            poolService.unshareVolume(volumeToDeleteThreadCopy.getSourcePath());
                        }
                    }

                    // A busy dataset is retried every 5 seconds for up to 3 minutes
                    LocalDateTime volDeleteStartDate = LocalDateTime.now();
                    do {
                        try {
                            if (isCloudMode()) {
                                poolService.deleteVolumeRecursivelyInCloud(volumeId);
                            } else {
                                poolService.deleteVolume(volumeToDeleteThreadCopy.getSourcePath());
                            }
                            break;
                        } catch (Exception ex) {
                            if (ex instanceof ObjectBusyException && volDeleteStartDate.plusSeconds(180).isAfter(LocalDateTime.now())) {
                                Thread.sleep(5000);
                            } else {
                                throw ex;
                            }
                        }
                    } while (true);
                    if (!isCloudMode()) {
                        for (Snapshot snapshot : snapshots) {
                            deleteSnapshotSync(snapshot, false, false);
                        }
                    }
                    if (Objects.nonNull(vdb)) {
                        volumeDao.deleteVdb(vdb.getId());
                    }
                    deleteVolumeRecordFromDb(volumeId);
                    infoService.deleteObjectInfo(volumeId, InfoType.LOG_INFO);
                    String volumeTypeHumanReadable = getVolumeTypeHumanReadable(volumeToDeleteThreadCopy);
                    if (volumeTypeHumanReadable.equals("VDB")) {
                        dockerService.deleteDbExporter(volumeId);
                    }
                    if (broadcastOnCompletion) {
                        lockManager.unLock(unlockKey, authInfo.getToken(), BroadcastMessage.Topic.LVM,
                                Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), BroadcastMessage.Status.COMPLETE,
                                volumeTypeHumanReadable + " has been deleted"
                        );
                    } else {
                        lockManager.unLock(unlockKey);
                    }
                    eventService.createEvent(new Event(MessageFormat.format("{0} {1} was successfully removed", volumeTypeHumanReadable, volumeToDeleteThreadCopy.getName()),
                            EventSeverity.INFO, volumeTypeHumanReadable,
                            "Remove " + volumeTypeHumanReadable,
                            volumeToDeleteThreadCopy.getName(), BroadcastMessage.Status.COMPLETE, authInfo));
                    updateCreateVolumeHistoryOnRemoval(volumeToDeleteThreadCopy, volumeTypeHumanReadable);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            thread.setUncaughtExceptionHandler((th, ex) -> {
                String exceptionMessage;
                if (ex.getCause() instanceof AccServerException && ex.getCause().getMessage().startsWith("The Snapshot ")) {
                    exceptionMessage = ex.getCause().getMessage();
                } else if (ex.getMessage().contains("dataset is busy") && !(ex.getCause() instanceof ObjectBusyException)) {
                    exceptionMessage = MessageFormat.format("The snapshot of ''{0}'' (ID: {1}) is currently locked. Use the System screen > Maintenance to restart the NFS service and then retry the operation.",
                            volumeToDeleteThreadCopy.getName(), volumeToDeleteThreadCopy.getId());
                } else {
                    exceptionMessage = "Volume deletion has been failed";
                }
                logErrorAndUnlock(ex, unlockKey, authInfo.getToken(),
                    Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), exceptionMessage);
                String volumeTypeHumanReadable = getVolumeTypeHumanReadable(volumeToDeleteThreadCopy);
                eventService.createEvent(new Event(MessageFormat.format("Failed to remove {0} {1} due to {2}", volumeTypeHumanReadable, volumeToDeleteThreadCopy.getName(), ex.getMessage()),
                    EventSeverity.ERROR, volumeTypeHumanReadable,
                    "Remove " + volumeTypeHumanReadable,
                    volumeToDeleteThreadCopy.getName(), BroadcastMessage.Status.ERROR, authInfo));
                if (ex.getCause() instanceof ObjectBusyException) {
                    broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.POOL, authInfo.getToken(),
                            Collections.singletonList(BroadcastMessage.Command.REFRESH_POOL_TREE),
                            mapper.createObjectNode().put("message", ex.getCause().getMessage()),
                            BroadcastMessage.Status.ERROR
                    ));
                }
            });
            thread.start();
            return thread;
        } catch (Throwable e) {
            logErrorAndUnlock(e, lockKey, authInfo.getToken(),
                    Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), null);
            String volumeTypeHumanReadable = volumeToDelete != null ? getVolumeTypeHumanReadable(volumeToDelete) : "Volume";
            String name = volumeToDelete != null ? volumeToDelete.getName() : "Volume ID " + volumeId;
            eventService.createEvent(new Event(MessageFormat.format("Failed to remove {0} {1} due to {2}", volumeTypeHumanReadable, name, e.getMessage()),
                    EventSeverity.ERROR, volumeTypeHumanReadable,
                    "Remove " + volumeTypeHumanReadable, name, BroadcastMessage.Status.ERROR, authInfo));

            throw e;
        }
    }

    private void updateCreateVolumeHistoryOnRemoval(Volume volume, String volumeTypeHumanReadable) {
        logger.debug("updateCreateVolumeHistoryOnRemoval volumeId = ''{}'', volumeTypeHumanReadable = ''{}''", volume.getId(), volumeTypeHumanReadable);
        if (volumeTypeHumanReadable.equals("VDB") || VolumeType.valueOf(volume.getType()).isGiVolume()) {
            ObjectHistory lastUncompletedObjectHistory = eventService
                    .findLastUncompletedObjectHistoryBy(volume.getId(), ObjectHistory.OperationType.CREATE.name());
            Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
            if (lastUncompletedObjectHistory != null) {
                lastUncompletedObjectHistory.setEndTime(currentTimestamp);
                eventService.updateObjectHistory(lastUncompletedObjectHistory);
            }
        } else {
            logger.debug("Volume nor is VDB or GI, hence nothing to update in history");
        }
    }

    public long getTotalGiVolumesSize() {
        Long totalSize = volumeDao.getTotalGiDbSizes();
        return totalSize == null ? 0L : totalSize;
    }

    public void removeVolumeNotification(String volumeId, AuthInfo authInfo) throws AccServerException {
        if (logger.isDebugEnabled()) {
            logger.debug("deleteVolume volumeId = ''{}''", volumeId);
        }
        Volume volumeToUpdate = null;
        try {
            volumeToUpdate = getVolume(volumeId);
            if (null == volumeToUpdate) {
                throw new NotFoundException(MessageFormat.format("Volume with id {0} was not found", volumeId));
            }
            volumeToUpdate.setNotificationMsg(null);
            volumeDao.updateVolumeNotification(volumeToUpdate);
        } catch (Throwable e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            String volumeTypeHumanReadable = volumeToUpdate != null ? getVolumeTypeHumanReadable(volumeToUpdate) : "Volume";
            String name = volumeToUpdate != null ? volumeToUpdate.getName() : "Volume ID " + volumeId;
            eventService.createEvent(new Event(MessageFormat.format("Failed to remove {0} {1} notification due to {2}", volumeTypeHumanReadable, name, e.getMessage()),
                    EventSeverity.ERROR, volumeTypeHumanReadable,
                    "Remove notification for " + volumeTypeHumanReadable, name, BroadcastMessage.Status.ERROR, authInfo));

            throw e;
        }
    }

}
