package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.UserPermissionsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.DbScanResultType;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.MaskingPhase;
import com.valnetra.server.enums.MaskingStatus;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.AsyncInfo;
import com.valnetra.server.model.representation.MaskingProcess;
import com.valnetra.server.utils.LvmPermissionHelper;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.ws.rs.NotFoundException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmService extends BaseService {

    public enum BackupPhase {
        BEGIN ("begin"),
        END ("end");

        String label;

        BackupPhase(String label) {
            this.label = label;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger (LvmService.class);
    private static final DateTimeFormatter SNAPSHOT_FILE_FORMATTER = DateTimeFormatter.ofPattern ("yyyy-MM-dd HH:mm:ss").withZone (ZoneOffset.UTC);
    private static final int ERROR_DESCRIPTIOON_MAX_LENGTH = 3000;
    private final int MAX_DESCRIPTION_LENGTH = 255;
    private final static String RMAN_VOLUME_TYPE = "RMAN GI";

    private final VolumeDao volumeDao;
    private final UserPermissionsDao userPermissionsDao;
    private final BroadcastManager broadcastManager;
    private final LockManager lockManager;

    private final DaoAgentService daoAgentService;
    private final PoolService poolService;
    private final InfoService infoService;
    private final HttpUtilsService httpUtilsService;
    private final AdvancedParamsService advancedParamsService;
    private final UserPermissionsService userPermissionsService;
    private final AuthenticationService authenticationService;
    private final LvmPermissionHelper lvmPermissionHelper;
    private final MaskingService maskingService;
    private final DockerService dockerService;
    private final AwsFsxService awsFsxService;
    private final ServerAppConfiguration configuration;

    private final ZfsUtilsService zfsUtilsService;
    private final OpenZfsEncryptionService openZfsEncryptionService;
    private final Map<String, String> runningVolumes = new ConcurrentHashMap<>();

    @Inject
    public LvmService(ServerAppConfiguration configuration, SettingsService settingsService, EventService eventService,
                      DaoAgentService daoAgentService, VolumeDao volumeDao, UserPermissionsDao userPermissionsDao,
                      BroadcastManager broadcastManager, LockManager lockManager, PoolService poolService, InfoService infoService,
                      HttpUtilsService httpUtilsService, AdvancedParamsService advancedParamsService,
                      UserPermissionsService userPermissionsService, AuthenticationService authenticationService,
                      LvmPermissionHelper lvmPermissionHelper, MaskingService maskingService, DockerService dockerService,
                      AwsFsxService awsFsxService, ZfsUtilsService zfsUtilsService,
                      OpenZfsEncryptionService openZfsEncryptionService) {
        super (configuration, settingsService, eventService);
        this.configuration = configuration;
        this.daoAgentService = daoAgentService;
        this.volumeDao = volumeDao;
        this.userPermissionsDao = userPermissionsDao;
        this.broadcastManager = broadcastManager;
        this.lockManager = lockManager;
        this.poolService = poolService;
        this.infoService = infoService;
        this.httpUtilsService = httpUtilsService;
        this.advancedParamsService = advancedParamsService;
        this.userPermissionsService = userPermissionsService;
        this.authenticationService = authenticationService;
        this.lvmPermissionHelper = lvmPermissionHelper;
        this.maskingService = maskingService;
        this.zfsUtilsService = zfsUtilsService;
        this.openZfsEncryptionService = openZfsEncryptionService;
        if (this.maskingService != null) {
            this.maskingService.setLvmService (this);
        }
        this.dockerService = dockerService;
        this.awsFsxService = awsFsxService;
        logger.debug ("{} created", this.getClass ().getSimpleName ());
        int activeVdbNo = volumeDao.getAllVdbs ().size ();
        if (activeVdbNo > 0) {
            logger.warn ("There are {} active VDBs!", activeVdbNo);
            if (configuration.stopVdbsOnRestart) {
                logger.info ("Stop all active VDBs.");
                volumeDao.deleteAllVdbs ();
            }
        }
    }

    public AsyncInfo createSnapshot(Snapshot snapshot, String userAuthToken) throws AccServerException, ResourceLockException {
        return createSnapshot(snapshot, userAuthToken, true);
    }

    public AsyncInfo createSnapshot(Snapshot snapshot, String userAuthToken, boolean validateVolActions) throws AccServerException, ResourceLockException {
        return createSnapshotAsync(snapshot, userAuthToken, false, validateVolActions);
    }

    public Snapshot createSnapshotSync(Snapshot snapshot) throws AccServerException {
        logger.debug ("createSnapshotSync {}", snapshot);
        Volume parentVolume = getVolume (snapshot.getParentId ());
        String snapshotPath = isCloudMode() ? poolService.createSnapshotInCloud(parentVolume.getId(), snapshot.getId()) :
                poolService.createSnapshot(parentVolume.getSourcePath(), snapshot.getId());
        snapshot.setSourcePath (snapshotPath);
        snapshot.setMasked (parentVolume.isMasked ());
        if (isCloudMode()) {
            snapshot.setId(getSnapshotIdFromResourceArn(snapshotPath));
        }
        addSnapshotRecordToDb (snapshot);
        return snapshot;
    }

    private String getSnapshotIdFromResourceArn(String resourceArn) {
        return resourceArn.substring(resourceArn.lastIndexOf("/") + 1);
    }

    public AsyncInfo createSnapshotAsync(Snapshot snapshot, String userAuthToken, Boolean isSilentMode, boolean validateVolActions)
            throws AccServerException, ResourceLockException {
        logger.debug ("createSnapshotAsync {}, isSilentMode = {}", snapshot, isSilentMode);
        checkMainFsxPoolIsDropped(awsFsxService);
        AuthInfo authInfo = authenticationService.getUserAuthInfo ("Bearer " + userAuthToken);
        String lockKey = null;
        Thread thread;
        try {
            if (!Utils.isEmpty (snapshot.getId ())) {
                throw new IllegalArgumentException ("ID should be empty for new entity creation");
            }

            validateSnapshotName (snapshot.getParentId (), snapshot.getName ());

            Volume parentVolume = getVolume (snapshot.getParentId ());

            if (null == parentVolume) {
                throw new NotFoundException (MessageFormat.format (
                        "The parent volume for the snapshot with ID ''{0}'' was not found", snapshot.getId ()));
            }

            if (parentVolume.getType ().equals (VolumeType.DUPLICATE.name ())) {
                throw new AccServerException ("Can not take a snapshot from Duplicate");
            }

            if (parentVolume.isFailed ()) {
                logger.warn ("Creating snapshot, although previous start of VDB has failed. The snapshot may be not usable");
            }

            boolean isParentVolumeMsSqlGiNativeBackup = (parentVolume.getType ().equals (
                    VolumeType.MSSQL_GI_NATIVE_BACKUP.name ()) || parentVolume.getType ()
                    .equals (VolumeType.RDS_MSSQL_GI_BACKUP.name()));
            ResourceLockException parentVolumeLockException = new ResourceLockException (MessageFormat.format (
                    "Can not take Snapshot. The parent Volume ''{0}'' (id: {1}) is currently locked",
                    parentVolume.getName(), parentVolume.getId()));
            Set<LockActionEnum> parentVolumeLockActions = new HashSet<> ();


            parentVolumeLockActions.add (LockActionEnum.TAKE_SNAPSHOT);

            LockObject parentVolumelockObject = new LockObject (new InternalResource (parentVolume.getId ()), null, parentVolumeLockActions);

            if (isParentVolumeMsSqlGiNativeBackup) {
                Set<LockActionEnum> autoSyncLockActions = new HashSet<> ();
                autoSyncLockActions.add (LockActionEnum.UPDATE_SRC_DB);
                LockObject autoSyncLockObject = new LockObject (new InternalResource (parentVolume.getId ()), null, autoSyncLockActions);
                if (lockManager.isLocked (autoSyncLockObject)) {
                    throw new ResourceLockException("GI is locked by auto sync process, try to create a snapshot later");
                }
            } else {
                if (lockManager.isLocked (parentVolumelockObject)) {
                    throw parentVolumeLockException;
                }
            }

            VolumeActionEnum action = VolumeActionEnum.TAKE_SNAPSHOT;
            String message = "create Snapshot";

            if ((parentVolume.getType ().equals (VolumeType.GI_LIVE.name ()) || isParentVolumeMsSqlGiNativeBackup) &&
                    Utils.isEmpty (getSnapshots (parentVolume.getId ())) && (snapshot.getName ()
                    .startsWith ("activating snapshot") || isParentVolumeMsSqlGiNativeBackup)) {
                action = VolumeActionEnum.ACTIVATE_LIVE_GI;
                message = "activate Live GI";
            }

            AccServerException validateVolActionException = null;

            // A failed permission check is rethrown only after the lock attempt
            if (validateVolActions) {
                try {
                    validateVolumeActionForUser (snapshot.getParentId (), authInfo.getToken (), action, message);
                } catch (AccServerException ex) {
                    validateVolActionException = ex;
                }
            }

            lockKey = settingsService.getNewId ();
            if (!lockManager.tryLock (lockKey, parentVolumelockObject)) {
                throw parentVolumeLockException;
            }

            if (Objects.nonNull (validateVolActionException)) {
                throw validateVolActionException;
            }

            Vdb vdb = getVolumeVdb (parentVolume.getId ());

            if (Objects.nonNull (vdb)) {
                MaskingProcess maskingProcess = maskingService.getMaskingProcess (vdb.getId ());
                if (Objects.nonNull (maskingProcess)) {
                    if (maskingProcess.getStatus () == MaskingStatus.IN_PROGRESS) {
                        MaskingPhase maskingPhase = maskingProcess.getPhase ();
                        if (maskingPhase == MaskingPhase.SCANNING || maskingPhase == MaskingPhase.MASKING) {
                            throw new AccServerException ("The masking process is in progress");
                        }
                    } else if (maskingProcess.getStatus () == MaskingStatus.ERROR) {
                        throw new AccServerException ("The masking process finished with an error");
                    }
                }
            }

            parentVolumelockObject.getLockActions ().add (LockActionEnum.DELETE);

            snapshot.setId (settingsService.getNewId ());
            if (null == snapshot.getCreatedAt ()) {
                snapshot.setCreatedAt (new Timestamp (System.currentTimeMillis ()));
            }

            if (snapshot.getDescription ().length () > MAX_DESCRIPTION_LENGTH) {
                snapshot.setDescription (snapshot.getDescription ().substring (0, MAX_DESCRIPTION_LENGTH));
            }

            snapshot.setMasked (parentVolume.isMasked ());

            final String unlockKey = lockKey;
            thread = new Thread (() -> {
                    try {
                        boolean isVdbUp = null != vdb;
                        SourceDatabase sourceDatabase = isVdbUp ?
                                daoAgentService.getSourceDatabase (volumeDao.getTopVolume (vdb.getVolumeId ()).getParentId ()) :
                                daoAgentService.getSourceDatabase (volumeDao.getTopVolume (parentVolume.getId ()).getParentId ());

                        if (isVdbUp) {
                            sendBackupCommandToDstAgent (vdb, sourceDatabase, BackupPhase.BEGIN);
                        } else if (parentVolume.getType ().equals (VolumeType.GI_LIVE.name ()) || parentVolume.getType ()
                                .equals (VolumeType.RDS_MYSQL_GI.name()) || isParentVolumeMsSqlGiNativeBackup) {
                            sendBackupCommandToGiAgent (parentVolume.getId (), sourceDatabase, BackupPhase.BEGIN);
                        }

                        Timestamp timestamp = getDbTimestamp(vdb, parentVolume);
                        snapshot.setCreatedAtDbTimestamp(timestamp);
                        markDbScanAsStarted (sourceDatabase, snapshot, parentVolume, vdb, authInfo);

                        createSnapshotSync (snapshot);

                        if (isVdbUp) {
                            sendBackupCommandToDstAgent (vdb, sourceDatabase, BackupPhase.END);
                        } else if (parentVolume.getType ().equals (VolumeType.GI_LIVE.name ()) || parentVolume.getType ()
                                .equals (VolumeType.RDS_MYSQL_GI.name()) || isParentVolumeMsSqlGiNativeBackup) {
                            sendBackupCommandToGiAgent (parentVolume.getId (), sourceDatabase, BackupPhase.END);
                        }
                        updateSnapshotWithDbMetadata(snapshot.getId(), snapshot.getName(), parentVolume, sourceDatabase, vdb, authInfo);
                        parentVolume.setUpdatedAt(new Timestamp(System.currentTimeMillis()));
                        updateVolumeRecordInDb(parentVolume);
                        if(!(parentVolume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name()))) {
                            updateVolumeWithDbSize(parentVolume.getParentId(), parentVolume.getId());
                        }
                        if (parentVolume.getType ().equals (VolumeType.GI_RMAN.name ()) ||
                                parentVolume.getType ().equals (VolumeType.GI_RMAN_STANDBY.name ()) && !isCloudMode ()) {
                            updatePitrParametersIfNeed(parentVolume);
                        }
                        eventService.checkLicenseAndBroadcastEvent(broadcastManager, authInfo);
                        lockManager.unLock (unlockKey, userAuthToken,
                                BroadcastMessage.Topic.LVM, Collections.singletonList (BroadcastMessage.Command.REFRESH_TREE),
                                BroadcastMessage.Status.COMPLETE, isSilentMode ? null : "Snapshot has been created.");
                    } catch (Exception e) {
                        logErrorAndUnlock (e, unlockKey, userAuthToken, Collections.singletonList (BroadcastMessage.Command.INFO), e.getMessage ());
                        throw new RuntimeException (e);
                    }
            });
            thread.setUncaughtExceptionHandler ((th, ex) -> {
                logErrorAndUnlock (ex, unlockKey, userAuthToken, Collections.singletonList (BroadcastMessage.Command.REFRESH_TREE),
                        MessageFormat.format ("Snapshot creation failed: {0}", ExceptionUtils.getStackTrace (ex)));
            });

            thread.start ();

            if (isCloudMode()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    logger.error(e.getMessage());
                    Thread.currentThread().interrupt();
                    throw new AccServerException(e);
                }
            }
        } catch (Throwable e) {
            logErrorAndUnlock (e, lockKey, userAuthToken, Collections.singletonList (BroadcastMessage.Command.INFO), null);
            throw e;
        }

        return new AsyncInfo (mapper.createObjectNode ()
                .put ("snapshot_id", snapshot.getId ()), thread);
    }

    public void markDbScanAsStarted(SourceDatabase sourceDatabase, Snapshot snapshot, Volume volume, Vdb vdb, AuthInfo authInfo) {
        if (isDbScanEligible(sourceDatabase, volume, vdb)) {
            snapshot.setDbScanStatus(DbScanResultType.IN_PROGRESS.name());
            broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.DB_SCAN_STATUS,
                    authInfo.getToken(), Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                    mapper.createObjectNode().put("snapshotId", snapshot.getId()), BroadcastMessage.Status.PENDING));
        }
    }

    private boolean isDbScanEligible(SourceDatabase sourceDatabase, Volume parentVolume, Vdb vdb) {
        if (!isDbScanEnabledOnEntity(parentVolume)) return false;

        String type = sourceDatabase.getType();
        boolean hasVdb = vdb != null;
        boolean cloneRestriction = !VolumeType.CLONE.name().equals(parentVolume.getType()) || hasVdb;
        if (!cloneRestriction) return false;

        if (SourceDatabaseType.PG_GI_LIVE.name().equals(type) ||
                VolumeType.PG_GI_NATIVE_BACKUP.name().equals(type)) {
            return false;
        }

        if (!hasVdb) {
            return !SourceDatabaseType.GI_RMAN_STANDBY.name().equals(type)
                    && !SourceDatabaseType.AZURE_MSSQL_GI_BACKUP.name().equals(type)
                    && !SourceDatabaseType.GI_LIVE.name().equals(type)
                    && !SourceDatabaseType.MSSQL_GI_NATIVE_BACKUP.name().equals(type)
                    && !SourceDatabaseType.MSSQL_GI_LIVE.name().equals(type);
        }

        return true;
    }


    private boolean isDbScanEnabledOnEntity(Volume volume) {
        return VolumeType.valueOf(volume.getType()).isGiVolume()
                ? daoAgentService.getSourceDatabase(volume.getParentId()).isDbScanEnabled()
                : volume.isDbScanEnabled();
    }

    public boolean getBlockChangeTrackingEnabledStatus(SourceDatabase sourceDatabase) {
        if(!sourceDatabase.getType().equals(SourceDatabaseType.GI_RMAN.name()) &&
                !sourceDatabase.getType().equals(SourceDatabaseType.GI_RMAN_STANDBY.name()) &&
                !sourceDatabase.getType().equals(SourceDatabaseType.GI_LIVE.name()) &&
                !sourceDatabase.getType().equals(SourceDatabaseType.RDS_ORA_GI_RMAN.name())) {
            throw new AccServerException("Invalid state exception. You can check Block Change Tracking only for Oracle DB.");
        }

        Agent agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
        agent.setProperties(getPropertiesForAgent(agent.getClass()));

        String  giAgentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);
        return httpUtilsService.sendBlockChangeTrackingStateRequestToAgent(agent, sourceDatabase, giAgentAuthToken);
    }

    public ObjectNode deleteSnapshotSync(Snapshot snapshot, boolean isValidate, boolean isSilent) throws AccServerException {
        logger.debug ("deleteSnapshotSync {}, isValidate = {}", snapshot, isValidate);
        if(isValidate) {
            validateSnapshotForDeletion(snapshot.getId(), isSilent);
        }
        try {
            if (isCloudMode()) {
                poolService.deleteSnapshotInCloud(snapshot.getId());
            } else {
                poolService.deleteSnapshot(snapshot.getSourcePath());
            }
            deleteSnapshotRecordFromDb(snapshot.getId());
        } catch (Exception e) {
            if (!isSilent) {
                throw e;
            }
        }
        return mapper.createObjectNode ()
                .put ("snapshot_id", snapshot.getId ())
                .put ("topic", BroadcastMessage.Topic.LVM.name ())
                .put ("message", isCloudMode() ? "Snapshot deletion has been completed" : "Snapshot deletion is in progress");
    }

    public ObjectNode deleteSnapshotAsync(String snapshotId, String userAuthToken, boolean isSilent) throws AccServerException, ResourceLockException {
        return deleteSnapshotAsync(snapshotId, userAuthToken, isSilent, false);
    }

}
