package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.PoolType;
import com.valnetra.server.enums.SnapshotActionEnum;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.AbstractPool;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.Pool;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.request.CreateDeepCopyRequest;
import com.valnetra.server.model.representation.request.UpdateVolumeRequest;
import com.valnetra.server.model.representation.response.AvailableSpaceResponse;
import com.valnetra.server.utils.Utils;

import io.dropwizard.util.Sets;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import javax.ws.rs.NotFoundException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(LvmService.class);

    private final VolumeDao volumeDao;
    private final BroadcastManager broadcastManager;
    private final LockManager lockManager;
    private final DaoAgentService daoAgentService;
    private final PoolService poolService;
    private final UserPermissionsService userPermissionsService;
    private final ServerAppConfiguration configuration;

    public AvailableSpaceResponse checkThatDbFitsAvailableSpace(String sourceDatabaseId) throws IOException, InterruptedException {
        return poolService.checkThatDbFitsAvailableSpace(askDbSizeOnAgent(sourceDatabaseId, null));
    }

    private String getVolumeUrl(Volume volume) {
        Volume giVolume = VolumeType.valueOf(volume.getType()).isGiVolume() ? volume : getGiVolumeBy(volumeDao.getSnapshot(volume.getParentId()).getParentId());
        return configuration.getUrl() + "snapshots/" + giVolume.getParentId() + "/vdbs/";
    }

    public SourceDatabase getSourceDatabaseRecordById(String id) {
        if (logger.isTraceEnabled()) {
            logger.trace("get srcDatabase from db: id = ''{}''", id);
        }
        SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(id);
        if (logger.isTraceEnabled()) {
            logger.trace("got srcDatabase from db: {}", sourceDatabase);
        }
        return sourceDatabase;
    }

    public Volume getGiVolumeBy(String volumeId) {
        try {
            logger.debug("getGiVolumeBy snapshotId = {}", volumeId);
            Volume volume = volumeDao.getTopVolume(volumeId);
            if (volume == null) {
                throw new NotFoundException("In the hierarchy there is no any top volume for such volumeId");
            }
            if (VolumeType.valueOf(volume.getType()).isGiVolume()) {
                logger.trace("retrieved giVolume {}", volume);
                return volume;
            }
            if (volume.getType().equals(VolumeType.CLONE.name())) {
                logger.debug("found volume {} but it seems to be snapshot, try to find original GI", volume);
                Snapshot snapshot = volumeDao.getSnapshot(volume.getParentId());
                if (snapshot == null) {
                    throw new AccServerException(MessageFormat.format("Could not find snapshot by volumeId ''{0}''", volume.getParentId()));
                }
                return getGiVolumeBy(snapshot.getParentId());
            } else {
                Volume giCandidate = volumeDao.getVolumesByParentId(volume.getParentId())
                        .stream()
                        .filter(v -> VolumeType.valueOf(v.getType()).isGiVolume())
                        .findAny()
                        .orElseGet(() -> volume.getType().equals(VolumeType.DUPLICATE.name()) ? volume : null);
                if (giCandidate == null) {
                    throw new AccServerException("Top volume is not GI nor Duplicate");
                } else {
                    return giCandidate;
                }
            }
        } catch (Exception e) {
            String msg = MessageFormat.format("Could not find GiVolume for volumeId ''{0}'' due to error: {1}", volumeId, ExceptionUtils.getMessage(e));
            logger.error(msg, e);
            throw new AccServerException(msg);
        }
    }

    protected Map<String, DstDBHome> mapDstOracleHomeByRacInstanceName(List<String> racInstances) {
        List<DstDBHome> allDstDBHomes = daoAgentService.getAllDstDbHomes();
        return racInstances.stream()
                .collect(Collectors.toMap(
                        racInstanceName -> racInstanceName,
                        racInstanceName -> allDstDBHomes.stream()
                                .filter(dstOracleHome -> Objects.equals(dstOracleHome.getRacInstanceName(), racInstanceName))
                                .findFirst().get()
                ));
    }

    protected DstDBHome getDstDbHomeById(String id) {
        logger.trace("get dstDatabase from db: id = ''{}''", id);
        DstDBHome dstDBHome = daoAgentService.getDstDbHome(id);
        logger.trace("got dstDatabase from db: {}", dstDBHome);
        return dstDBHome;
    }

    private String getSuccessMessageIfVolumeCreated(String volumeTypeHumanReadable, Volume volume) {
        return VolumeType.valueOf(volume.getType()).isGiVolume() ? MessageFormat.format("{0} {1}, creation process started", volumeTypeHumanReadable, volume.getName()) : MessageFormat.format("{0} {1} was successfully created", volumeTypeHumanReadable, volume.getName());
    }

    private BroadcastMessage.Status getStatusIfVolumeCreated(Volume volume) {
        return VolumeType.valueOf(volume.getType()).isGiVolume() ? BroadcastMessage.Status.RUNNING : BroadcastMessage.Status.COMPLETE;
    }

    private static int getNextTId(Map<String, Integer> iscsiTargets) {
        int tId = 0;
        if (!iscsiTargets.isEmpty()) {
            tId = iscsiTargets.values().stream()
                    .max(Comparator.naturalOrder())
                    .orElseThrow(() -> new AccServerException("Failed to get iSCSI Targets"));
        }
        tId++;
        return tId;
    }

    public Volume createDeepCopy(CreateDeepCopyRequest createDeepCopyRequest, AuthInfo authInfo) {
        Snapshot snapshot = volumeDao.getSnapshot(createDeepCopyRequest.getSnapshotId());

        if (snapshot == null) {
            throw new NotFoundException(
                    MessageFormat.format("The Snapshot with ID {0} was not found", createDeepCopyRequest.getSnapshotId()));
        }

        String dstPoolName = "";
        Volume giVolume = getGiVolumeBy(snapshot.getParentId());
        boolean isEncyptionEnabled = giVolume.isEncryptionEnabled();

        if (!Utils.isEmpty(createDeepCopyRequest.getDstPoolId())) {
            Pool dstPool = poolService.getAllPools().stream().filter(p -> p.getId().equals(createDeepCopyRequest.getDstPoolId())).findFirst().orElse(null);

            if (null == dstPool) {
                String message = MessageFormat.format("Can not find the destination Pool with ID {0} for duplicate.", createDeepCopyRequest.getDstPoolId());
                throw new NotFoundException(message);
            }
            dstPoolName = dstPool.getName();

            poolService.checkCriticalUtilization(dstPoolName);
        } else {
            poolService.checkCriticalUtilization("main_pool");
        }

        Volume volume = new Volume(null, createDeepCopyRequest.getSnapshotId(), VolumeType.DUPLICATE.name(),
                createDeepCopyRequest.getName(), createDeepCopyRequest.getDescription(), null, null, dstPoolName,
                createDeepCopyRequest.getSnapshotInterval());
        volume.setMasked(snapshot.isMasked());
        volume.setEncryptionEnabled(isEncyptionEnabled);
        volume.setDbScanEnabled(giVolume.isDbScanEnabled());

        return createDeepCopy(volume, authInfo);
    }

    public Volume createDeepCopy(Volume volume, AuthInfo authInfo) throws AccServerException {
        logger.debug("createDeepCopy {}, userId = ''{}''", volume, authInfo.getUserId());

        String volumeTypeHumanReadable = getVolumeTypeHumanReadable(volume);

        if (Utils.isEmpty(volume.getTargetPath())) {
            boolean isSecondaryPoolPresent = poolService.getAllPools().stream().map(AbstractPool::getType).anyMatch(PoolType.SECONDARY.name()::equals);
            if (!isSecondaryPoolPresent) {
                String message = "To enable this functionality a secondary storage pool for managing Duplicates should be configured. Ask your system admin to enable this functionality.";
                eventService.createEvent(new Event(
                        MessageFormat.format("Failed to create {0} {1} due to {2}", volumeTypeHumanReadable, volume.getName(), message),
                        EventSeverity.ERROR,
                        "Golden Image",
                        MessageFormat.format("Create {0}", volumeTypeHumanReadable),
                        volume.getName(),
                        BroadcastMessage.Status.ERROR,
                        authInfo));
                throw new NotFoundException(message);
            }
        }

        validateSnapshotActionForUser(getSnapshot(volume.getParentId()), authInfo, SnapshotActionEnum.CREATE_DUPLICATE, "Create Deep Copy is not available.");

        String key1 = null;
        String key2 = null;
        try {
            if (!Utils.isEmpty(volume.getId())) {
                throw new IllegalArgumentException("ID should be empty for the new entity creation");
            }

            volume.setId(settingsService.getNewId());

            Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
            if (null == volume.getCreatedAt()) {
                volume.setCreatedAt(currentTimestamp);
            }
            if (null == volume.getUpdatedAt()) {
                volume.setUpdatedAt(currentTimestamp);
            }
            if (volume.getDescription().length() > 255) {
                volume.setDescription(volume.getDescription().substring(0, 255));
            }

            Snapshot originSnapshot = getSnapshot(volume.getParentId());
            if (null == originSnapshot) {
                throw new NotFoundException(MessageFormat.format("The Snapshot with ID ''{0}'' was not found", volume.getParentId()));
            }

            String origSrcPath = originSnapshot.getSourcePath();

            volume.setParentId(getSrcDatabaseIdForVolume(originSnapshot.getParentId()));
            volume.setType(VolumeType.DUPLICATE.name());

            validateVolumeName(volume);

            Set<LockActionEnum> lockActions1 = new HashSet<>();
            lockActions1.add(LockActionEnum.DELETE);
            key1 = settingsService.getNewId();
            lockManager.lock(
                    key1,
                    new LockObject(new InternalResource(originSnapshot.getId()), null, lockActions1),
                    authInfo.getToken(),
                    BroadcastMessage.Topic.LVM,
                    Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                    "Duplicate creation is in progress");

            Set<LockActionEnum> lockActions2 = new HashSet<>();
            lockActions2.add(LockActionEnum.DELETE);
            lockActions2.add(LockActionEnum.TAKE_SNAPSHOT);
            lockActions2.add(LockActionEnum.START_VDB);
            key2 = settingsService.getNewId();
            lockManager.lock(
                    key2,
                    new LockObject(new InternalResource(volume.getId()), null, lockActions2));

            addVolumeRecordToDb(volume);

            final String unlockKey1 = key1;
            final String unlockKey2 = key2;
            Thread t = new Thread(
                    () -> {
                        try {
                            boolean needToPersistIscsiConfiguration = false;
                            String srcPath = poolService.createDeepCopy(volume.getId(), origSrcPath, volume.getTargetPath(), volume.isEncryptionEnabled());

                            if (volume.isEncryptionEnabled()) {
                                poolService.loadSecurityEncryptedKey(volume.getTargetPath(), volume.getId());
                            }

                            String srcDatabaseId = getSrcDatabaseIdForVolume(volume.getId());
                            SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(srcDatabaseId);
                            if (null != sourceDatabase && null != sourceDatabase.getStorageType() && StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {
                                String poolName = PoolService.parsePoolName(srcPath);
                                String iqn = poolService.generateIqnName(volume.getId(), poolName);
                                Map<String, Integer> iscsiTargets = poolService.getIscsiTargets();
                                int tId = getNextTId(iscsiTargets);
                                poolService.addIscsiTarget(tId, iqn);
                                poolService.addMappedLUNToTarget(String.valueOf(tId), volume.getId(), poolName);
                                if (StringUtil.isNotBlank(sourceDatabase.getStorageUser()) && StringUtil.isNotBlank(sourceDatabase.getStoragePassword())) {
                                    poolService.addISCSIAuthentication(sourceDatabase.getStorageUser(), sourceDatabase.getStoragePassword(),true);
                                    poolService.bindUserToAccessLUN(String.valueOf(tId), sourceDatabase.getStorageUser(), sourceDatabase.getStoragePassword());
                                }
                                volume.setIqn(iqn);
                                needToPersistIscsiConfiguration = true;
                            } else {
                                Vdb vdb;
                                if (volume.getType().equals(VolumeType.CLONE.name()) && (vdb = getVolumeVdb(volume.getId())) != null) {
                                    poolService.shareVolume(srcPath, volume.getType(), Sets.of(daoAgentService.getTargetHost(vdb.getDstDbHomeId())));
                                } else {
                                    poolService.shareVolume(srcPath, volume.getType(), Sets.of(daoAgentService.getSourceHost(volume)));
                                }

                                poolService.changeVolumeOwner(srcPath);
                            }
                            volume.setSourcePath(srcPath);
                            volume.setTargetPath(srcPath);

                            deleteVolumeRecordFromDb(volume.getId());
                            addVolumeRecordToDb(volume);

                            if (needToPersistIscsiConfiguration) {
                                poolService.persistIscsiConfiguration();
                            }

                            String newSrcPath = srcPath.substring(1, srcPath.lastIndexOf("/") + 1) + volume.getId() + origSrcPath.substring(origSrcPath.indexOf("@"));
                            Snapshot snapshot = new Snapshot(settingsService.getNewId(), volume.getId(), originSnapshot.getName(), originSnapshot.getDescription(), newSrcPath);
                            snapshot.setMasked(volume.isMasked());
                            addSnapshotRecordToDb(snapshot);

                            lockManager.unLock(unlockKey2);
                            lockManager.unLock(unlockKey1,
                                    authInfo.getToken(),
                                    BroadcastMessage.Topic.LVM,
                                    Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                                    BroadcastMessage.Status.COMPLETE,
                                    "Duplicate has been created");

                            eventService.createEvent(new Event(
                                    MessageFormat.format("Duplicate for {0} {1} was successfully created", volumeTypeHumanReadable, volume.getName()),
                                    EventSeverity.INFO,
                                    "Golden Image",
                                    MessageFormat.format("Create Golden Image {0}", volumeTypeHumanReadable),
                                    volume.getName(),
                                    BroadcastMessage.Status.COMPLETE,
                                    authInfo));
                        } catch (Exception e) {
                            throw new RuntimeException();
                        }
                    });
            t.setUncaughtExceptionHandler((th, ex) -> {
                logger.error(ExceptionUtils.getStackTrace(ex));

                // removes the partially created copy, retrying with growing pauses
                Thread deleteThread = new Thread(
                        () -> {
                            boolean isExist = true;
                            int attemptNo = 0;
                            long sleepMs = 10_000L;
                            while (isExist) {
                                try {
                                    Thread.sleep(sleepMs);
                                    attemptNo++;
                                    poolService.forceDeleteDeepCopy(volume);
                                    isExist = false;
                                } catch (AccServerException | InterruptedException e) {
                                    String message = e.getMessage();
                                    if (message.contains("dataset does not exist")) {
                                        isExist = false;
                                    }
                                    if (attemptNo > 9) {
                                        attemptNo = 0;
                                        sleepMs = 10 * sleepMs;
                                        if (sleepMs > 10_000_000L) {
                                            logger.error("Failed to delete Deep Copy in zfs after the creation fail. Message: {}", e.getMessage());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                );
                deleteThread.start();

                deleteVolumeRecordFromDb(volume.getId());
                lockManager.unLock(unlockKey2);
                lockManager.unLock(unlockKey1,
                        authInfo.getToken(),
                        BroadcastMessage.Topic.LVM,
                        Arrays.asList(
                                BroadcastMessage.Command.INFO,
                                BroadcastMessage.Command.REFRESH_TREE),
                        BroadcastMessage.Status.ERROR,
                        "Duplicate creation failed");
                String reason = StringUtils.isBlank(ex.getMessage()) ? "force stop" : ex.getMessage();
                eventService.createEvent(new Event(
                        MessageFormat.format("Failed to create {0} {1} due to {2}", volumeTypeHumanReadable, volume.getName(), reason),
                        EventSeverity.ERROR,
                        "Golden Image",
                        MessageFormat.format("Create Golden Image {0}", volumeTypeHumanReadable),
                        volume.getName(),
                        BroadcastMessage.Status.ERROR,
                        authInfo));
            });
            t.start();

            return volume;
        } catch (Exception e) {
            if (null != key2) {
                lockManager.unLock(key2);
            }
            logErrorAndUnlock(e, key1, authInfo.getToken(), Collections.singletonList(BroadcastMessage.Command.INFO), null);
            eventService.createEvent(new Event(
                    MessageFormat.format("Failed to create {0} {1} due to {2}", volumeTypeHumanReadable, volume.getName(), e.getMessage()),
                    EventSeverity.ERROR,
                    "Golden Image",
                    MessageFormat.format("Create Golden Image {0}", volumeTypeHumanReadable),
                    volume.getName(),
                    BroadcastMessage.Status.ERROR,
                    authInfo));
            throw e;
        }
    }

    public void forceStopCreateDeepCopy(String volumeId, AuthInfo authInfo) throws ConflictException, AccServerException {
        forceStopCreateDeepCopy(volumeId, authInfo, true);
    }

    public void forceStopCreateDeepCopy(String volumeId, AuthInfo authInfo, boolean validateVolActions) throws ConflictException, AccServerException {
        logger.debug("forceStopCreateDeepCopy {}, userId = ''{}''", volumeId, authInfo.getUserId());
        try {
            if (Utils.isEmpty(volumeId)) {
                throw new IllegalArgumentException("ID should be defined");
            }
            LockObject lockObject = new LockObject(new InternalResource(volumeId), null, Sets.of(LockActionEnum.DELETE));
            if (lockManager.isLocked(lockObject) && null == getVolumeVdb(volumeId)) {
                if (validateVolActions) {
                    validateVolumeActionForUser(getVolume(volumeId), authInfo, VolumeActionEnum.FORCE_STOP_DUPLICATE_CREATION, "force stop duplicate creation");
                }

                if (userPermissionsService.hasPermissionForVolume(authInfo, volumeId)) {
                    poolService.createDeepCopyForceStop(volumeId);

                    broadcastManager.addMessage(
                            new BroadcastMessage(
                                    BroadcastMessage.Topic.DATABASE,
                                    authInfo.getToken(),
                                    Collections.singletonList(BroadcastMessage.Command.INFO),
                                    mapper.createObjectNode().put("message", "Duplicate creation has been force stopped"),
                                    BroadcastMessage.Status.COMPLETE));
                } else {
                    throw new AccServerException("You do not have permission to force stop create deep copy with the Volume");
                }
            } else {
                throw new ConflictException(MessageFormat.format("There is no active Dump creation process for Volume with ID ''{0}''", volumeId));
            }
        } catch (ConflictException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Volume registerVolume(Volume volume, String userAuthToken) {
        logger.debug("registerVolume: {}", volume);
        addVolumeRecordToDb(volume);
        broadcastManager.addMessage(
                new BroadcastMessage(BroadcastMessage.Topic.LVM, userAuthToken, Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), mapper.createObjectNode(), BroadcastMessage.Status.COMPLETE));
        return volume;
    }

    public Volume updateVolume(UpdateVolumeRequest updateVolumeRequest, AuthInfo authInfo) throws AccServerException, ResourceLockException {
        return updateVolume(updateVolumeRequest, authInfo, true);
    }

}
