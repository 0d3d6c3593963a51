package com.valnetra.server.services;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.AsyncInfo;
import com.valnetra.server.model.representation.ProcessInfoHolderDto;
import com.valnetra.server.utils.Utils;

import io.dropwizard.util.Sets;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.ws.rs.NotFoundException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.valnetra.server.enums.VolumeType.AZURE_MSSQL_GI_BACKUP;
import static com.valnetra.server.enums.VolumeType.CLONE;
import static com.valnetra.server.enums.VolumeType.DUPLICATE;
import static com.valnetra.server.enums.VolumeType.GI_LIVE;
import static com.valnetra.server.enums.VolumeType.GI_RMAN;
import static com.valnetra.server.enums.VolumeType.GI_RMAN_STANDBY;
import static com.valnetra.server.enums.VolumeType.MSSQL_GI_NATIVE_BACKUP;
import static com.valnetra.server.enums.VolumeType.MYSQL_GI_XTRA_BACKUP;
import static com.valnetra.server.enums.VolumeType.PG_GI_NATIVE_BACKUP;
import static com.valnetra.server.enums.VolumeType.RDS_MSSQL_GI_BACKUP;
import static com.valnetra.server.enums.VolumeType.RDS_MYSQL_GI;
import static com.valnetra.server.enums.VolumeType.RDS_ORA_GI_RMAN;

public class LvmService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(LvmService.class);

    private final VolumeDao volumeDao;
    private final LockManager lockManager;
    private final DaoAgentService daoAgentService;
    private final PoolService poolService;
    private final UserPermissionsService userPermissionsService;

    private final Map<String, String> runningVolumes = new ConcurrentHashMap<>();

    public AsyncInfo createVolume(Volume volume, AuthInfo authInfo, String volumeUniqueId, boolean awaitCompletion, boolean broadcastOnCompletion)
            throws AccServerException, ResourceLockException {
        logger.debug("createVolume {}", volume);

        ProcessInfoHolderDto processInfoHolderDto = new ProcessInfoHolderDto();
        String volumeTypeHumanReadable = getVolumeTypeHumanReadable(volume);
        String lockKey = null;

        Thread thread;
        try {
            if (!Utils.isEmpty(volume.getId())) {
                throw new IllegalArgumentException("ID should be empty for the new entity creation");
            }

            if (volume.getType().equals(CLONE.name()) || volume.getType().equals(DUPLICATE.name())) {
                Snapshot parentSnapshot = getSnapshot(volume.getParentId());
                if (null == parentSnapshot) {
                    throw new NotFoundException(MessageFormat.format("The parent snapshot with ID ''{0}'' was not found", volume.getParentId()));
                }
            }

            validateVolumeName(volume);

            if (volume.getType().equals(GI_LIVE.name()) || volume.getType().equals(GI_RMAN.name())
                    || volume.getType().equals(GI_RMAN_STANDBY.name()) || volume.getType().equals(RDS_ORA_GI_RMAN.name())) {
                List<Volume> volumes = getVolumes(volume.getParentId())
                        .stream()
                        .filter(vol -> !vol.getType().equals(DUPLICATE.name()))
                        .collect(Collectors.toList());
                if (!volumes.isEmpty()) {
                    throw new AccServerException(MessageFormat.format(
                            "Can not create GI-volume. The another GI-volume should be deleted before", new Object[0]));
                }
            }

            if (!userPermissionsService.hasPermissionForSnapshot(authInfo, volume.getParentId())) {
                throw new AccServerException(MessageFormat.format("You do not have permission to create Volume", new Object[0]));
            }

            volume.setId(settingsService.getNewId());

            // lock the new volume so that it can not be deleted or snapshotted while it is being created
            Set<LockActionEnum> lockActions = new HashSet<>();
            lockActions.add(LockActionEnum.DELETE);
            lockActions.add(LockActionEnum.TAKE_SNAPSHOT);
            LockObject lockObject = new LockObject(new InternalResource(volume.getId()), null, lockActions);
            lockKey = settingsService.getNewId();
            if (!lockManager.tryLock(lockKey, lockObject)) {
                throw new ResourceLockException(MessageFormat
                        .format("Can not create volume. The snapshot ''{0}'' (id: {1}) is currently locked",
                                volume.getName(), volume.getId()));
            }

            Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
            if ((null == volume.getCreatedAt())) {
                volume.setCreatedAt(currentTimestamp);
            }

            if ((null == volume.getUpdatedAt())) {
                volume.setUpdatedAt(currentTimestamp);
            }

            if (volume.getDescription().length() > 255) {
                volume.setDescription(volume.getDescription().substring(0, 255));
            }

            String unlockKey = lockKey;
            thread = new Thread(() -> {
                runningVolumes.put(volume.getParentId(), volume.getName());

                try {
                    boolean needToPersistIscsiConfiguration = false;
                    List<SourceDatabase> sourceDatabasesByIds = daoAgentService.getSourceDatabasesByIds(Collections.singletonList(volume.getParentId()));
                    if (!volume.getType().equals(GI_LIVE.name()) && !volume.getType().equals(MSSQL_GI_NATIVE_BACKUP.name())
                            && !volume.getType().equals(RDS_MSSQL_GI_BACKUP.name()) && !volume.getType().equals(AZURE_MSSQL_GI_BACKUP.name())) {
                        if (volume.getType().equals(GI_RMAN.name()) || volume.getType().equals(GI_RMAN_STANDBY.name())
                                || volume.getType().equals(RDS_ORA_GI_RMAN.name()) || volume.getType().equals(MYSQL_GI_XTRA_BACKUP.name())
                                || volume.getType().equals(RDS_MYSQL_GI.name()) || volume.getType().equals(PG_GI_NATIVE_BACKUP.name())) {
                            if (isCloudMode()) {
                                String volumeName = RandomStringUtils.randomAlphanumeric(8);
                                String[] sourcePathAndVolumeId = poolService.createGIVolume(volumeName, false).split("\\|");
                                logger.info("Volume({}) was created. srcPath: {}", sourcePathAndVolumeId[1], sourcePathAndVolumeId[0]);

                                poolService.addNewTagInVolume(sourcePathAndVolumeId[1], GI_RMAN, getVolumeUrl(volume));
                                volume.setSourcePath(sourcePathAndVolumeId[0]);
                                volume.setId(sourcePathAndVolumeId[1]);
                                volume.setTargetPath(poolService.buildVolumePath(volumeUniqueId, true));
                            } else {
                                String randomPath = poolService.createGIVolume(null, !sourceDatabasesByIds.isEmpty()
                                        && sourceDatabasesByIds.get(0).isEncryptionEnabled());
                                logger.info("Volume({}) was created. srcPath: {}", volume.getId(), randomPath);
                                if (volume.getType().equals(RDS_ORA_GI_RMAN.name()) || volume.getType().equals(RDS_MYSQL_GI.name())
                                        || volume.getType().equals(PG_GI_NATIVE_BACKUP.name())) {
                                    poolService.shareVolume(randomPath, volume.getType(), Sets.of(daoAgentService.getSourceHost(volume)));
                                }
                                logger.info("Volume({}) shared ZFS dataset ({}) over NFS for IP {}", volume.getId(), randomPath, daoAgentService.getSourceHost(volume));
                                Pair<String, String> ownerAndGroup = poolService.changeVolumeOwner(randomPath);
                                logger.info("Volume({}) {} changed owner to {}:{}", volume.getId(), randomPath, ownerAndGroup.getKey(), ownerAndGroup.getValue());
                                volume.setSourcePath(randomPath);
                                volume.setTargetPath(poolService.buildVolumePath(volumeUniqueId, true));
                            }
                        } else if (volume.getType().equals(CLONE.name()) || volume.getType().equals(DUPLICATE.name())) {
                            Snapshot parentSnapshot = getSnapshot(volume.getParentId());
                            if (null == parentSnapshot) {
                                throw new NotFoundException(MessageFormat.format("The parent snapshot with ID ''{0}'' was not found", volume.getParentId()));
                            }
                            String snapshotPath = parentSnapshot.getSourcePath();
                            String srcDatabaseId = getSrcDatabaseIdForVolume(parentSnapshot.getParentId());
                            SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(srcDatabaseId);
                            String srcPath = null;
                            if (isCloudMode()) {
                                String volumeName = RandomStringUtils.randomAlphanumeric(8);
                                String[] sourcePathAndVolumeId = poolService.createVolumeFromSnapshotInCloud(volumeName, snapshotPath).split("\\|");
                                logger.info("Volume({}) was created. srcPath: {}", sourcePathAndVolumeId[1], sourcePathAndVolumeId[0]);

                                poolService.addNewTagInVolume(sourcePathAndVolumeId[1], CLONE, getVolumeUrl(volume));
                                logger.info("Volume({}) added new tag in cloud volume", sourcePathAndVolumeId[1]);

                                volume.setSourcePath(sourcePathAndVolumeId[0]);
                                volume.setId(sourcePathAndVolumeId[1]);
                                volume.setTargetPath(poolService.buildVolumePath(volumeUniqueId, true));
                            } else {
                                srcPath = poolService.createClone(volume.getId(), snapshotPath);
                                logger.info("Volume({}) was created. srcPath: {}", volume.getId(), srcPath);

                                if (sourceDatabase != null && sourceDatabase.getType().contains("MSSQL")
                                        &&  sourceDatabase.getStorageType().equals(StorageTypeEnum.NFS.name())) {
                                    poolService.volumeRecordSize(srcPath, "128K");
                                    logger.info("Volume({}) record size updated to {}", volume.getId(), "128K");
                                }

                                volume.setSourcePath(srcPath);
                                volume.setTargetPath(poolService.buildVolumePath(volumeUniqueId, true));
                            }

                            if (null != sourceDatabase && null != sourceDatabase.getStorageType() &&
                                    StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {

                                String iqn = poolService.generateIqnName(volume.getId());
                                logger.info("Volume({}) generated iqn: {}", volume.getId(), iqn);

                                Map<String, Integer> iscsiTargets = poolService.getIscsiTargets();
                                int tId = getNextTId(iscsiTargets);
                                poolService.addIscsiTarget(tId, iqn);
                                logger.info("Volume({}) created iSCSI target. tId: {}, iqn: {}", volume.getId(), tId, sourceDatabase.getIqn());

                                String poolName = PoolService.parsePoolName(snapshotPath);
                                poolService.addMappedLUNToTarget(String.valueOf(tId), volume.getId(), poolName);
                                logger.info("Volume({}) added LUN to target", volume.getId());

                                if (StringUtil.isNotBlank(sourceDatabase.getStorageUser()) && StringUtil.isNotBlank(sourceDatabase.getStoragePassword())) {
                                    poolService.addISCSIAuthentication(sourceDatabase.getStorageUser(), sourceDatabase.getStoragePassword(), true);
                                    logger.info("Volume({}) added iSCSI Authentication, user: {}, password: {}", volume.getId(), sourceDatabase.getStorageUser(),
                                            Utils.maskPassword(sourceDatabase.getStoragePassword()));

                                    poolService.bindUserToAccessLUN(String.valueOf(tId), sourceDatabase.getStorageUser(), sourceDatabase.getStoragePassword());
                                    logger.info("Volume({}) bound user({}) to access LUN({})", volume.getId(), sourceDatabase.getStorageUser(), tId);
                                }
                                logger.info("Volume({}) persisted iSCSI configuration", volume.getId());
                                volume.setIqn(iqn);
                                needToPersistIscsiConfiguration = true;
                            } else if (!isCloudMode()) {
                                Pair<String, String> ownerAndGroup = poolService.changeVolumeOwner(srcPath);
                                logger.info("Volume({}) {} changed owner to {}:{}", volume.getId(), srcPath, ownerAndGroup.getKey(), ownerAndGroup.getValue());
                            }
                        }
                    } else if (!sourceDatabasesByIds.isEmpty() && !StringUtil.isEmpty(sourceDatabasesByIds.get(0).getStorageType()) &&
                            StorageTypeEnum.ISCSI.name().equals(sourceDatabasesByIds.get(0).getStorageType())) {
                        SourceDatabase sourceDatabase = sourceDatabasesByIds.get(0);

                        sourceDatabase.setIqn(poolService.generateIqnName(volume.getId()));

                        Map<String, Integer> iscsiTargets = poolService.getIscsiTargets();
                        int tId = getNextTId(iscsiTargets);
                        poolService.addIscsiTarget(tId, sourceDatabase.getIqn());
                        logger.info("Volume({}) created iSCSI target. tId: {}, iqn: {}", volume.getId(), tId, sourceDatabase.getIqn());

                        String srcPath = poolService.createGIVolumeFixedSize(volume.getId(), sourceDatabase.getCapacityGB(), sourceDatabase.isEncryptionEnabled());

                        poolService.waitForVolume(volume.getId());

                        poolService.addMappedLUNToTarget(String.valueOf(tId), volume.getId());
                        logger.info("Volume({}) added LUN to target", volume.getId());

                        if (StringUtil.isNotBlank(sourceDatabase.getStorageUser()) && StringUtil.isNotBlank(sourceDatabase.getStoragePassword())) {
                            poolService.addISCSIAuthentication(sourceDatabase.getStorageUser(), sourceDatabase.getStoragePassword(), true);
                            logger.info("Volume({}) added iSCSI Authentication, user: {}, password: {}", volume.getId(), sourceDatabase.getStorageUser(),
                                    Utils.maskPassword(sourceDatabase.getStoragePassword()));

                            poolService.bindUserToAccessLUN(String.valueOf(tId), sourceDatabase.getStorageUser(), sourceDatabase.getStoragePassword());
                            logger.info("Volume({}) bound user({}) to access LUN({})", volume.getId(), sourceDatabase.getStorageUser(), tId);
                        }

                        logger.info("Volume({}) persisted iSCSI configuration", volume.getId());

                        volume.setSourcePath(srcPath);
                        volume.setTargetPath(srcPath);
                        volume.setIqn(sourceDatabase.getIqn());

                        daoAgentService.updateSourceDatabase(sourceDatabase);
                        logger.info("SourceDatabase({}) updated in H2 database", sourceDatabase.getId());

                        needToPersistIscsiConfiguration = true;
                    } else {
                        String srcPath = poolService.createGIVolume(volume.getId(), !sourceDatabasesByIds.isEmpty() &&
                                sourceDatabasesByIds.get(0).isEncryptionEnabled());
                        logger.info("Volume({}) was created. srcPath: {}", volume.getId(), srcPath);

                        if (!sourceDatabasesByIds.isEmpty() && sourceDatabasesByIds.get(0).getType().contains("MSSQL") &&
                                sourceDatabasesByIds.get(0).getStorageType().equals(StorageTypeEnum.NFS.name())) {
                            poolService.volumeRecordSize(srcPath, "128K");
                            logger.info("Volume({}) record size updated to {}", volume.getId(), "128K");
                        }

                        poolService.shareVolume(srcPath, volume.getType(), Sets.of(daoAgentService.getSourceHost(volume)));
                        logger.info("Volume({}) shared ZFS dataset ({}) over NFS for IP {}", volume.getId(), srcPath, daoAgentService.getSourceHost(volume));

                        poolService.changeVolumeMode(srcPath);
                        logger.info("Volume({}) changed the access permissions for {} to 777", volume.getId(), srcPath);

                        Pair<String, String> ownerAndGroup = poolService.changeVolumeOwner(srcPath);
                        logger.info("Volume({}) {} changed owner to {}:{}", volume.getId(), srcPath, ownerAndGroup.getKey(), ownerAndGroup.getValue());

                        volume.setSourcePath(srcPath);
                        volume.setTargetPath(srcPath);
                    }

                    registerVolume(volume, authInfo.getToken());
                    logger.info("Volume({}) added to H2 database", volume.getId());

                    if (needToPersistIscsiConfiguration) {
                        poolService.persistIscsiConfiguration();
                    }

                    if (!volume.getType().equals(GI_RMAN.name()) && !volume.getType().equals(GI_LIVE.name()) &&
                            !volume.getType().equals(GI_RMAN_STANDBY.name()) && !volume.getType().equals(MSSQL_GI_NATIVE_BACKUP.name())
                            && !volume.getType().equals(RDS_MSSQL_GI_BACKUP.name()) &&!volume.getType().equals(AZURE_MSSQL_GI_BACKUP.name())
                            && !volume.getType().equals(MYSQL_GI_XTRA_BACKUP.name()) && !volume.getType().equals(RDS_MYSQL_GI.name())
                            && !volume.getType().equals(PG_GI_NATIVE_BACKUP.name())) {
                        // create first snapshot for the new volume automatically
                        String newId = settingsService.getNewId();
                        String snapshotName = volume.getType().equals(CLONE.name()) && CollectionUtils.isEmpty(volumeDao.getSnapshotsByParentId(volume.getId()))
                                ? "Initial raw snapshot" : "Snapshot_" + newId;
                        Snapshot snapshot = new Snapshot(newId, volume.getId(), snapshotName, null, null);
                        snapshot.setMasked(volume.isMasked());
                        try {
                            if (!volume.getType().equals(RDS_ORA_GI_RMAN.name())) {
                                snapshot = createSnapshotSync(snapshot);
                                logger.info("Snapshot({}) the first volume snapshot automatically added", snapshot.getId());
                            }
                        } catch (AccServerException e1) {
                            logger.warn("Can not create Snapshot automatically (volumeId = ''{}'')", volume.getId());
                            if (logger.isTraceEnabled()) {
                                logger.trace("Automatic Snapshot creation failed: {}", ExceptionUtils.getStackTrace(e1));
                            }
                        }
                    }

                    String successMsg = volumeTypeHumanReadable + " has been created";
                    if (volume.isStartImmediately()) {
                        successMsg += ". Continuing to start it up...";
                    }
                    if (volume.getType().equals(GI_RMAN.name()) || volume.getType().equals(GI_RMAN_STANDBY.name()) ||
                            volume.getType().equals(RDS_ORA_GI_RMAN.name()) || volume.getType().equals(MYSQL_GI_XTRA_BACKUP.name())
                            || volume.getType().equals(RDS_MYSQL_GI.name()) || volume.getType().equals(PG_GI_NATIVE_BACKUP.name())) {
                        successMsg = null;
                    }

                    if (broadcastOnCompletion) {
                        lockManager.unLock(unlockKey, authInfo.getToken(), BroadcastMessage.Topic.LVM,
                                Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), BroadcastMessage.Status.COMPLETE, successMsg);
                    } else {
                        lockManager.unLock(unlockKey);
                    }

                    if (!"RMAN GI".equals(volumeTypeHumanReadable) && !StringUtils.equals(volume.getType(), GI_LIVE.name())) {
                        eventService.createEvent(new Event(getSuccessMessageIfVolumeCreated(volumeTypeHumanReadable, volume), EventSeverity.INFO, volumeTypeHumanReadable,
                                "Create " + volumeTypeHumanReadable, volume.getName(), getStatusIfVolumeCreated(volume), authInfo),
                                processInfoHolderDto.calculateElapsedTime());
                    }
                } catch (Exception e1) {
                    eventService.createEvent(new Event(MessageFormat.format("Failed to create {0} {1} due to {2}",
                            volumeTypeHumanReadable, volume.getName(), e1.getMessage()), EventSeverity.ERROR, volumeTypeHumanReadable,
                            "Create " + volumeTypeHumanReadable, volume.getName(), BroadcastMessage.Status.ERROR, authInfo),
                            processInfoHolderDto.calculateElapsedTime());
                    throw new RuntimeException(e1);
                } finally {
                    runningVolumes.remove(volume.getParentId());
                }
            });

            thread.setUncaughtExceptionHandler((th, ex) -> logErrorAndUnlock(ex, unlockKey, authInfo.getToken(),
                    Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), Utils.formatExceptionMessage(ex)));

            thread.start();
            if (isCloudMode() || awaitCompletion) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    logger.error(e.getMessage());
                    Thread.currentThread().interrupt();
                    throw new AccServerException(e);
                }
            }
        } catch (Throwable e) {
            logErrorAndUnlock(e, lockKey, authInfo.getToken(), Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), null);
            eventService.createEvent(new Event(MessageFormat.format("Failed to create {0} {1} due to {2}",
                    volumeTypeHumanReadable, volume.getName(), e.getMessage()), EventSeverity.ERROR, volumeTypeHumanReadable,
                    "Create " + volumeTypeHumanReadable, volume.getName(), BroadcastMessage.Status.ERROR, authInfo),
                    processInfoHolderDto.calculateElapsedTime());

            throw e;
        }

        String successMessage = isCloudMode() ? MessageFormat.format("{0} creation has been completed", volume.getType()) :
                MessageFormat.format("{0} creation is in progress", volume.getType());
        return new AsyncInfo(mapper.createObjectNode().put("volume_id", volume.getId())
                .put("topic", BroadcastMessage.Topic.LVM.name()).put("message", successMessage), thread);
    }
}
