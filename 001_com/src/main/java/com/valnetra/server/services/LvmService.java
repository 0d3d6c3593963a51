/*
 * Manages the tree of storage volumes and snapshots under each source database. A golden-image
 * volume hangs under a source database, snapshots under volumes, and clones under snapshots, while
 * a duplicate is re-parented onto the source database. Create, delete, rollback and deep-copy
 * requests are checked up front against per-user action keys and the lock manager. The storage
 * work then runs on a new thread, which releases the lock and broadcasts the outcome either on
 * success or from its uncaught-exception handler. The pool service switches between local pool
 * commands and cloud calls according to cloud mode, and agents are reached over HTTP for backup
 * phases, timestamps, sizes and metadata. Tree and UI methods walk the same parent links to build
 * per-user views that carry allowed actions and lock tooltips.
 */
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
import com.valnetra.server.enums.AgentProcessStatus;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.SnapshotActionEnum;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.representation.ShareDetails;
import com.valnetra.server.model.representation.VdbShort;
import com.valnetra.server.model.representation.response.AnalyzedSnapshotInfo;
import com.valnetra.server.model.representation.response.SnapshotUIResponse;
import io.dropwizard.util.Sets;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jetty.util.StringUtil;
import com.valnetra.server.enums.SnapshotActionKey;
import com.valnetra.server.enums.VolumeActionKey;
import com.valnetra.server.model.Role;
import com.valnetra.server.model.RoleSharePermission;
import com.valnetra.server.model.VolumeTree;
import com.valnetra.server.model.representation.request.ShareSnapshotRequest;
import com.valnetra.server.model.representation.response.ShareSnapshotResponse;
import java.util.Date;
import java.util.StringJoiner;
import org.apache.commons.lang3.StringUtils;
import com.valnetra.server.enums.DatabaseType;
import com.valnetra.server.model.representation.request.SrcDbIdListRequest;
import com.valnetra.server.model.representation.response.AvailVolumesUIResponse;
import com.valnetra.server.model.representation.response.VolumeTreeUILightResponse;
import com.valnetra.server.model.representation.response.VolumeTreeUIResponse;
import com.valnetra.server.model.representation.response.VolumeTreeWithSrcDbUILightResponse;
import org.apache.commons.lang3.RandomStringUtils;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.model.representation.ProcessInfoHolderDto;
import org.apache.commons.collections4.CollectionUtils;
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
import com.valnetra.server.enums.PoolType;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.model.AbstractPool;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.Pool;
import com.valnetra.server.model.representation.request.CreateDeepCopyRequest;
import com.valnetra.server.model.representation.request.UpdateVolumeRequest;
import com.valnetra.server.model.representation.response.AvailableSpaceResponse;
import com.valnetra.server.enums.AgentType;
import com.valnetra.server.enums.InfoType;
import com.valnetra.server.exceptions.ObjectBusyException;
import com.valnetra.server.model.MssqlStopDbRequest;
import com.valnetra.server.model.representation.ObjectHistory;
import com.valnetra.server.model.representation.request.RefreshSchedule;
import com.valnetra.server.validaton.ValidationUtils;
import java.time.LocalDateTime;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.model.VolumeDbSize;
import com.valnetra.server.model.db.DbDefinition;
import com.fasterxml.jackson.core.type.TypeReference;
import java.io.FileNotFoundException;
import java.nio.file.Paths;
import java.util.function.Function;
import com.valnetra.server.enums.ComponentType;
import com.valnetra.server.enums.EventAction;
import com.valnetra.server.exceptions.DbSizeThrirdPartyLibException;
import com.valnetra.server.model.VolumeSanctions;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import javax.validation.constraints.NotNull;
import org.apache.commons.io.FileUtils;

/**
 * Built once by injection. The constructor registers this instance with the masking service, and
 * it may clear VDB records when the server starts. All instance state other than the injected
 * services lives in runningVolumes, which creation threads and validators share.
 */
@SuppressWarnings("Duplicates")
public class LvmService extends BaseService {

    /**
     * Phase passed to the agent backup calls in createSnapshotAsync. BEGIN is sent before
     * createSnapshotSync takes the pool snapshot and END after it, so both calls bracket the same
     * snapshot.
     */
    public enum BackupPhase {
        BEGIN ("begin"),
        END ("end");

        String label;

        BackupPhase(String label) {
            this.label = label;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger (LvmService.class);
    /**
     * Turns a scan file's creation instant into UTC wall-clock text with the pattern
     * year-month-day hours:minutes:seconds. getAnalyzedSnapshots then appends " (UTC)", so the
     * zone stays explicit whatever the server's own time zone is.
     */
    private static final DateTimeFormatter SNAPSHOT_FILE_FORMATTER = DateTimeFormatter.ofPattern ("yyyy-MM-dd HH:mm:ss").withZone (ZoneOffset.UTC);
    private static final int ERROR_DESCRIPTIOON_MAX_LENGTH = 3000;
    /**
     * Limit applied to snapshot descriptions in createSnapshotAsync. A 300-character description
     * keeps only its first 255 characters. Volume creation and deep copy apply the same 255 limit
     * with a literal instead of this field.
     */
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
    /**
     * Maps a parent id to the name of the volume currently being created under it. createVolume's
     * worker thread puts the entry when it starts and removes it in finally. validateVolumeName
     * reads the map to reject a clashing name, and isGiCreating reads it to report work in
     * progress. The key is the parent id, so the map holds one name per parent at a time.
     */
    private final Map<String, String> runningVolumes = new ConcurrentHashMap<>();

    /**
     * Besides storing the services, the constructor reads every VDB record once. When any exist,
     * it logs a warning, and if configuration.stopVdbsOnRestart is set, it deletes all VDB records
     * before the service is used.
     */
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
        // Gives the masking service a back reference to this service. The null check lets
        // construction go on when no masking service is bound.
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

    /**
     * Convenience overload that always validates the caller's volume actions. It goes through
     * createSnapshotAsync with silent mode off.
     */
    public AsyncInfo createSnapshot(Snapshot snapshot, String userAuthToken) throws AccServerException, ResourceLockException {
        return createSnapshot(snapshot, userAuthToken, true);
    }

    /**
     * Passes isSilentMode as false, so the completion broadcast carries the "Snapshot has been
     * created." text.
     */
    public AsyncInfo createSnapshot(Snapshot snapshot, String userAuthToken, boolean validateVolActions) throws AccServerException, ResourceLockException {
        return createSnapshotAsync(snapshot, userAuthToken, false, validateVolActions);
    }

    /**
     * Takes the storage snapshot and stores its record, with no lock or permission checks, so
     * callers must hold whatever lock they need. Outside cloud mode the pool snapshots the
     * parent's source path under the snapshot id. In cloud mode the pool works from the parent
     * volume id, and the returned resource path also becomes the snapshot's new id. The masked
     * flag is copied from the parent volume.
     */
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

    /**
     * Returns the text after the last slash. For example, "a/b/snap-1" yields "snap-1", and a
     * value with no slash is returned whole because lastIndexOf gives -1 and substring starts at
     * 0.
     */
    private String getSnapshotIdFromResourceArn(String resourceArn) {
        return resourceArn.substring(resourceArn.lastIndexOf("/") + 1);
    }

    /**
     * Validates synchronously, takes a lock on the parent volume, and then starts a worker thread
     * that takes the snapshot and releases the lock. The returned AsyncInfo carries the snapshot
     * id and that thread. Any failure before the thread starts is logged, the lock is released if
     * it was taken, and the failure is rethrown to the caller.
     */
    public AsyncInfo createSnapshotAsync(Snapshot snapshot, String userAuthToken, Boolean isSilentMode, boolean validateVolActions)
            throws AccServerException, ResourceLockException {
        logger.debug ("createSnapshotAsync {}, isSilentMode = {}", snapshot, isSilentMode);
        checkMainFsxPoolIsDropped(awsFsxService);
        // The raw token is turned into a bearer header value before lookup, so callers pass the
        // token without the "Bearer " prefix.
        AuthInfo authInfo = authenticationService.getUserAuthInfo ("Bearer " + userAuthToken);
        String lockKey = null;
        Thread thread;
        try {
            // A new snapshot must arrive without an id, because the id is assigned below from
            // settingsService once all checks pass.
            if (!Utils.isEmpty (snapshot.getId ())) {
                throw new IllegalArgumentException ("ID should be empty for new entity creation");
            }

            // Snapshot names must be unique per parent volume. This check runs before the parent
            // lookup, so a duplicate name is reported even for a parent that does not exist.
            validateSnapshotName (snapshot.getParentId (), snapshot.getName ());

            Volume parentVolume = getVolume (snapshot.getParentId ());

            if (null == parentVolume) {
                throw new NotFoundException (MessageFormat.format (
                        "The parent volume for the snapshot with ID ''{0}'' was not found", snapshot.getParentId ()));
            }

            // Snapshots of a duplicate are refused outright. Such a duplicate only receives the
            // single snapshot record written in createDeepCopy.
            if (parentVolume.getType ().equals (VolumeType.DUPLICATE.name ())) {
                throw new AccServerException ("Can not take a snapshot from Duplicate");
            }

            if (parentVolume.isFailed ()) {
                logger.warn ("Creating snapshot, although previous start of VDB has failed. The snapshot may be not usable");
            }

            // True for native SQL Server backup and RDS SQL Server golden images. For these, the
            // early lock check looks only for the auto-sync lock, and activation does not depend
            // on the snapshot name.
            boolean isParentVolumeMsSqlGiNativeBackup = (parentVolume.getType ().equals (
                    VolumeType.MSSQL_GI_NATIVE_BACKUP.name ()) || parentVolume.getType ()
                    .equals (VolumeType.RDS_MSSQL_GI_BACKUP.name()));
            ResourceLockException parentVolumeLockException = new ResourceLockException (MessageFormat.format (
                    "Can not take Snapshot. The parent Volume ''{0}'' (id: {1}) is currently locked",
                    parentVolume.getName(), parentVolume.getId()));
            Set<LockActionEnum> parentVolumeLockActions = new HashSet<> ();


            parentVolumeLockActions.add (LockActionEnum.TAKE_SNAPSHOT);

            // This lock object is checked now, passed to tryLock below, and has DELETE added after
            // the masking checks pass.
            LockObject parentVolumelockObject = new LockObject (new InternalResource (parentVolume.getId ()), null, parentVolumeLockActions);

            // For a SQL Server backup golden image, only an UPDATE_SRC_DB lock on the volume stops
            // the request at this point. Every other type is stopped by an existing TAKE_SNAPSHOT
            // lock. Both paths still go through tryLock below.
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

            // Picks the activation action for a live or SQL Server backup golden image that has no
            // snapshots yet. For example, a GI_LIVE volume with no snapshots and the name
            // "activating snapshot 1" gets ACTIVATE_LIVE_GI. The same volume with existing
            // snapshots gets TAKE_SNAPSHOT. A native SQL Server backup volume with no snapshots is
            // activated whatever the name.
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

            // The lock is attempted even when the permission check failed, so a locked volume is
            // reported as locked rather than as a permission error.
            lockKey = settingsService.getNewId ();
            if (!lockManager.tryLock (lockKey, parentVolumelockObject)) {
                throw parentVolumeLockException;
            }

            // Thrown after the lock is held, so the outer catch releases that lock through
            // logErrorAndUnlock.
            if (Objects.nonNull (validateVolActionException)) {
                throw validateVolActionException;
            }

            // A running VDB on the parent blocks the snapshot while masking is IN_PROGRESS in the
            // SCANNING or MASKING phase, or when masking ended with ERROR. Other masking phases
            // and states pass.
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

            // DELETE joins TAKE_SNAPSHOT on the same lock object only after every check has
            // passed. A snapshot that was refused never had DELETE among its lock actions.
            parentVolumelockObject.getLockActions ().add (LockActionEnum.DELETE);

            // The server id is assigned here. In cloud mode createSnapshotSync later replaces it
            // with the resource id. createdAt is filled only when the caller left it empty.
            snapshot.setId (settingsService.getNewId ());
            if (null == snapshot.getCreatedAt ()) {
                snapshot.setCreatedAt (new Timestamp (System.currentTimeMillis ()));
            }

            if (snapshot.getDescription ().length () > MAX_DESCRIPTION_LENGTH) {
                snapshot.setDescription (snapshot.getDescription ().substring (0, MAX_DESCRIPTION_LENGTH));
            }

            snapshot.setMasked (parentVolume.isMasked ());

            // Effectively-final copy of the lock key for the worker lambda and its exception
            // handler.
            final String unlockKey = lockKey;
            thread = new Thread (() -> {
                    try {
                        // The source database is found through the top volume of the chain: the
                        // VDB's volume when a VDB runs on the parent, otherwise the parent volume
                        // itself. Its parent id is the source database id.
                        boolean isVdbUp = null != vdb;
                        SourceDatabase sourceDatabase = isVdbUp ?
                                daoAgentService.getSourceDatabase (volumeDao.getTopVolume (vdb.getVolumeId ()).getParentId ()) :
                                daoAgentService.getSourceDatabase (volumeDao.getTopVolume (parentVolume.getId ()).getParentId ());

                        // With a running VDB, the backup phase goes to the agent that holds the
                        // VDB's target DB home. Otherwise it goes to the golden-image agent, but
                        // only for GI_LIVE, RDS_MYSQL_GI and the two SQL Server backup types.
                        // Other types get no backup command.
                        if (isVdbUp) {
                            sendBackupCommandToDstAgent (vdb, sourceDatabase, BackupPhase.BEGIN);
                        } else if (parentVolume.getType ().equals (VolumeType.GI_LIVE.name ()) || parentVolume.getType ()
                                .equals (VolumeType.RDS_MYSQL_GI.name()) || isParentVolumeMsSqlGiNativeBackup) {
                            sendBackupCommandToGiAgent (parentVolume.getId (), sourceDatabase, BackupPhase.BEGIN);
                        }

                        // getDbTimestamp falls back to the server's current time when the agent
                        // call fails, so this step does not stop snapshot creation.
                        Timestamp timestamp = getDbTimestamp(vdb, parentVolume);
                        snapshot.setCreatedAtDbTimestamp(timestamp);
                        // The scan status is set on the snapshot object before createSnapshotSync
                        // stores the record, and an eligible snapshot gets a PENDING broadcast
                        // first.
                        markDbScanAsStarted (sourceDatabase, snapshot, parentVolume, vdb, authInfo);

                        // In cloud mode this call replaces snapshot.getId() with the cloud
                        // resource id, so every later step and the returned snapshot_id use that
                        // id.
                        createSnapshotSync (snapshot);

                        // END mirrors the BEGIN choice above, so the same agent receives both
                        // phases.
                        if (isVdbUp) {
                            sendBackupCommandToDstAgent (vdb, sourceDatabase, BackupPhase.END);
                        } else if (parentVolume.getType ().equals (VolumeType.GI_LIVE.name ()) || parentVolume.getType ()
                                .equals (VolumeType.RDS_MYSQL_GI.name()) || isParentVolumeMsSqlGiNativeBackup) {
                            sendBackupCommandToGiAgent (parentVolume.getId (), sourceDatabase, BackupPhase.END);
                        }
                        // The scan result is written after END. An ineligible snapshot returns
                        // early from updateSnapshotWithDbMetadata and keeps its existing scan
                        // status.
                        updateSnapshotWithDbMetadata(snapshot.getId(), snapshot.getName(), parentVolume, sourceDatabase, vdb, authInfo);
                        parentVolume.setUpdatedAt(new Timestamp(System.currentTimeMillis()));
                        updateVolumeRecordInDb(parentVolume);
                        // The parent's parent id is passed as the source database id, which holds
                        // for a golden-image volume. Azure SQL Server backup volumes skip the size
                        // query.
                        if(!(parentVolume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name()))) {
                            updateVolumeWithDbSize(parentVolume.getParentId(), parentVolume.getId());
                        }
                        // Because && binds tighter than ||, GI_RMAN parents always refresh the
                        // PITR parameters. GI_RMAN_STANDBY parents refresh them only outside cloud
                        // mode.
                        if (parentVolume.getType ().equals (VolumeType.GI_RMAN.name ()) ||
                                parentVolume.getType ().equals (VolumeType.GI_RMAN_STANDBY.name ()) && !isCloudMode ()) {
                            updatePitrParametersIfNeed(parentVolume);
                        }
                        eventService.checkLicenseAndBroadcastEvent(broadcastManager, authInfo);
                        // Releasing the lock also broadcasts a tree refresh. In silent mode the
                        // completion message is null.
                        lockManager.unLock (unlockKey, userAuthToken,
                                BroadcastMessage.Topic.LVM, Collections.singletonList (BroadcastMessage.Command.REFRESH_TREE),
                                BroadcastMessage.Status.COMPLETE, isSilentMode ? null : "Snapshot has been created.");
                    } catch (Exception e) {
                        // The lock is released with an INFO broadcast, and the exception is then
                        // rethrown. The rethrown exception reaches the uncaught-exception handler
                        // below, which reports it again with the stack trace in the message.
                        logErrorAndUnlock (e, unlockKey, userAuthToken, Collections.singletonList (BroadcastMessage.Command.INFO), e.getMessage ());
                        throw new RuntimeException (e);
                    }
            });
            thread.setUncaughtExceptionHandler ((th, ex) -> {
                logErrorAndUnlock (ex, unlockKey, userAuthToken, Collections.singletonList (BroadcastMessage.Command.REFRESH_TREE),
                        MessageFormat.format ("Snapshot creation failed: {0}", ExceptionUtils.getStackTrace (ex)));
            });

            thread.start ();

            // In cloud mode the caller waits for the worker. The response built below then holds
            // the final cloud snapshot id, and it is created only after the snapshot exists. An
            // interrupt restores the interrupt flag and surfaces as AccServerException.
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
            // lockKey is still null when validation failed before tryLock, and logErrorAndUnlock
            // then only logs. Afterwards the original throwable is rethrown unchanged.
            logErrorAndUnlock (e, lockKey, userAuthToken, Collections.singletonList (BroadcastMessage.Command.INFO), null);
            throw e;
        }

        return new AsyncInfo (mapper.createObjectNode ()
                .put ("snapshot_id", snapshot.getId ()), thread);
    }

    /**
     * Only an eligible snapshot is marked IN_PROGRESS, and a PENDING DB_SCAN_STATUS message naming
     * the snapshot id goes to the requesting user.
     */
    public void markDbScanAsStarted(SourceDatabase sourceDatabase, Snapshot snapshot, Volume volume, Vdb vdb, AuthInfo authInfo) {
        if (isDbScanEligible(sourceDatabase, volume, vdb)) {
            snapshot.setDbScanStatus(DbScanResultType.IN_PROGRESS.name());
            broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.DB_SCAN_STATUS,
                    authInfo.getToken(), Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                    mapper.createObjectNode().put("snapshotId", snapshot.getId()), BroadcastMessage.Status.PENDING));
        }
    }

    /**
     * The rules are checked in order. Scanning must be enabled on the volume, or on its source
     * database for golden images. A clone qualifies only while a VDB runs on it. PostgreSQL
     * golden-image types never qualify. Without a VDB, Oracle standby, Azure, live and SQL Server
     * golden-image source types are excluded. For example, a GI_RMAN source without a VDB
     * qualifies, while GI_LIVE without a VDB does not.
     */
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


    /**
     * For a golden-image volume, the scan setting is read from the source database record. For
     * every other type, it is read from the volume's own flag.
     */
    private boolean isDbScanEnabledOnEntity(Volume volume) {
        return VolumeType.valueOf(volume.getType()).isGiVolume()
                ? daoAgentService.getSourceDatabase(volume.getParentId()).isDbScanEnabled()
                : volume.isDbScanEnabled();
    }

    /**
     * Valid only for the Oracle golden-image source types. Any other type is rejected before an
     * agent is contacted. The source agent receives its properties and an auth token, and its
     * answer is returned as is.
     */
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

    /**
     * Removes the storage snapshot, either in the cloud by id or locally by source path, and then
     * removes the record. With isSilent set, any failure in these two steps is swallowed and the
     * normal response is still returned. The message differs because local deletion is reported as
     * still in progress.
     */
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

    /**
     * Convenience overload that skips the masking check.
     */
    public ObjectNode deleteSnapshotAsync(String snapshotId, String userAuthToken, boolean isSilent) throws AccServerException, ResourceLockException {
        return deleteSnapshotAsync(snapshotId, userAuthToken, isSilent, false);
    }


    /**
     * Without isSilent, the request is validated and the user's permission and DELETE action are
     * checked. With isSilent, the snapshot is taken as read from the DAO without those checks. The
     * deletion then runs on a thread under a DELETE lock on the snapshot, and the immediate reply
     * always says deletion is in progress.
     */
    public ObjectNode deleteSnapshotAsync(String snapshotId, String userAuthToken, boolean isSilent, boolean checkMasking) throws AccServerException, ResourceLockException {
        logger.debug("deleteSnapshot snapshotId = ''{}''", snapshotId);

        Snapshot snapshot = volumeDao.getSnapshot(snapshotId);

        // validateSnapshotForDeletion runs with isSilent false here, so a snapshot that has child
        // volumes is refused.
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

        // Only IN_PROGRESS masking in the SCANNING or MASKING phase blocks this path. Unlike
        // snapshot creation, an ERROR masking state does not.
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
            // The DELETE lock is on the snapshot id itself. A second deletion of the same snapshot
            // fails here while the first is running.
            if (!lockManager.tryLock(lockKey, new LockObject(new InternalResource(snapshotId), null, Sets.of(LockActionEnum.DELETE)))) {
                throw new ResourceLockException(MessageFormat.format("Can not delete Snapshot ''{0}'' (id: {1}). It is currently locked",
                        snapshot.getName(), snapshot.getId()));
            }

            String unlockKey = lockKey;
            Snapshot finalSnapshot = snapshot;
            Thread thread = new Thread(() -> {
                try {
                    // Validation already ran above, so the worker deletes without validating again
                    // and passes isSilent through, which swallows storage errors in silent mode.
                    deleteSnapshotSync(finalSnapshot, false, isSilent);
                    // A silent deletion releases the lock without any broadcast.
                    if (isSilent) {
                        lockManager.unLock(unlockKey);
                    } else {
                        lockManager.unLock(unlockKey, userAuthToken, BroadcastMessage.Topic.LVM, Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), BroadcastMessage.Status.COMPLETE, "Snapshot has been deleted");
                    }
                } catch (Exception e) {
                    // Rethrowing hands the failure to the uncaught-exception handler, which
                    // releases the lock and broadcasts INFO and REFRESH_TREE with the stack trace.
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
            // Covers validation and lock failures before the thread starts. When tryLock itself
            // failed, lockKey is set, so logErrorAndUnlock calls unLock with the key that was
            // never granted.
            logErrorAndUnlock(e, lockKey, userAuthToken, Arrays.asList(BroadcastMessage.Command.INFO, BroadcastMessage.Command.REFRESH_TREE), null);
            throw e;
        }

        return mapper.createObjectNode()
                .put("snapshot_id", snapshotId)
                .put("topic", BroadcastMessage.Topic.LVM.name())
                .put("message", "Snapshot deletion is in progress");
    }

    /**
     * Deletes snapshots one by one in the calling thread and reports counts instead of failing.
     * Snapshots with child volumes or no record are counted together, and lock failures, duplicate
     * parents and storage errors count as other reasons. For five ids where one has a child
     * volume, one is absent, one belongs to a duplicate and two delete cleanly, the counts are 2,
     * 2 and 1.
     */
    public ObjectNode bulkDeleteSnapshotSync(List<String> snapshotIds, AuthInfo authInfo) throws AccServerException {

        List<Snapshot> snapshotsForDeletion = new ArrayList<>();

        List<String> snapshotsDeletedSuccessfully = new ArrayList<>();
        List<String> snapshotsWithNestedVdbs = new ArrayList<>();
        List<String> snapshotsNotFound = new ArrayList<>();
        List<String> snapshotsFailedDeletion = new ArrayList<>();
        // Classification reads only, with no locks. A snapshot with child volumes is counted
        // without being looked up.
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

        // Each snapshot gets its own short DELETE lock, released in finally whether deletion
        // succeeds or not. One snapshot locked elsewhere is skipped and counted as failed without
        // stopping the batch.
        for (Snapshot snapshot : snapshotsForDeletion) {
            //check if snapshot is locked, set lock or skip
            String lockKey = settingsService.getNewId();
            if (!lockManager.tryLock(lockKey, new LockObject(new InternalResource(snapshot.getId()), null, Sets.of(LockActionEnum.DELETE)))) {
                snapshotsFailedDeletion.add(snapshot.getId());
                continue;
            }
            try {
                // Validation is skipped and isSilent is false, so a storage failure throws and
                // lands the id in the failed list.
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

    /**
     * Returns the parent volume's type, or null when the snapshot has no parent id, the parent is
     * absent or its type is blank.
     */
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

    /**
     * Returns NOT_FOUND without contacting any agent when the volume or its source database record
     * is absent. Otherwise it asks the source database's golden-image agent for the volume's
     * process status.
     */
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

    /**
     * Lists successful scans of a volume's snapshots in ascending createdAt order. Each appears
     * only when its result file exists in the DbScan directory under the process working
     * directory. The creation time shown is the file's filesystem creation time, not the
     * snapshot's.
     */
    public List<AnalyzedSnapshotInfo> getAnalyzedSnapshots(String parentId) throws IOException {
        logger.debug("getAnalyzedSnapshots");

        List<AnalyzedSnapshotInfo> result = new ArrayList<>();
        String rootDir = new File(".").getCanonicalPath();
        File dbScanDir = new File(rootDir, "DbScan");
        // With no DbScan directory, an empty list is returned instead of an error.
        if (!dbScanDir.exists() || !dbScanDir.isDirectory()) {
            logger.debug("No any analyzed snapshot found");
            return result;
        }

        // Only snapshots whose scan status is SUCCESS are considered, and each is reduced to an
        // (id, name) pair.
        List<Pair<String, String>> snapshotIdAndName = volumeDao.getSnapshotsByParentId(parentId).stream()
                .filter(s -> DbScanResultType.SUCCESS.name().equals(s.getDbScanStatus()))
                .sorted(Comparator.comparing(Snapshot::getCreatedAt))
                .map(s -> Pair.of(s.getId(), s.getName()))
                .collect(Collectors.toList());
        for (Pair<String, String> snapshotInfo : snapshotIdAndName) {
            String fileName = snapshotInfo.getKey() + ".json";
            Path filePath = dbScanDir.toPath().resolve(fileName);
            // A snapshot marked SUCCESS whose file is absent is left out without error.
            if (Files.exists(filePath)) {
                BasicFileAttributes attrs = Files.readAttributes(filePath, BasicFileAttributes.class);
                String whenCreated = SNAPSHOT_FILE_FORMATTER.format(attrs.creationTime().toInstant()) + " (UTC)";
                result.add(new AnalyzedSnapshotInfo(snapshotInfo.getKey(), snapshotInfo.getValue(), whenCreated));
            }
        }
        return result;
    }

    /**
     * Admins and users with volume permission see all snapshots. For a golden-image parent in the
     * user's permitted volumes, all snapshots are shown too. Otherwise only snapshots shared with
     * the user are shown, and an empty shared set is a permission error rather than an empty list.
     */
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

        // Reached when an admin or permitted user gets a null list from the DAO, so the UI still
        // receives an empty array.
        if (Objects.isNull(availableSnapshots)) {
            availableSnapshots = new ArrayList<>();
        }

        return availableSnapshots.stream().map(SnapshotUIResponse::new).collect(Collectors.toList());
    }

    /**
     * Builds one snapshot view with sharing details, permitted actions, lock state, size text and
     * the non-duplicate volumes created from it. The second argument to setShareDetails tells
     * whether any volume of any type hangs under the snapshot.
     */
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

        // The pool reports the size from the snapshot's source path. The second argument asks for
        // the text form stored in sizeStr.
        snapshotUIResponse.setSizeStr(poolService.getSnapshotSize(snapshot.getSourcePath(), true));

        // Duplicates are left out of createdVdbs, while every other child volume is listed by id
        // and name.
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

    /**
     * Starts from the action list for the snapshot's key and trims it by runtime state. ROLLBACK
     * is removed when a newer sibling is locked or the parent is a PostgreSQL native-backup golden
     * image. COMPARE_SNAPSHOTS needs a SUCCESS scan, and DELETE is hidden while a scan is
     * IN_PROGRESS.
     */
    private List<SnapshotActionEnum> getSnapshotActions(Snapshot snapshot, AuthInfo authInfo) {
        // Copied into a new list so that removals do not touch the list owned by the permission
        // helper.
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

    /**
     * Maps a volume to the key that lvmPermissionHelper turns into allowed actions. The key
     * depends on admin role, type string, whether the volume is locked, whether a VDB runs on it,
     * whether it failed and whether it has snapshots. An unknown type falls back to NA_CLONE for
     * users and ADM_CLONE for admins.
     */
    private VolumeActionKey getActionKeyByUserAndVolume(Volume volume, AuthInfo authInfo) {
        if (!authInfo.isAdmin()) {
            // The switch is on the stored type string, so a volume whose type was set to VDB in
            // memory by the tree builders matches the VDB case.
            switch (volume.getType()) {
                case "MSSQL_GI_NATIVE_BACKUP":
                case "GI_LIVE":
                case "RDS_MSSQL_GI_BACKUP":
                    {
                        // For non-admins, live and SQL Server backup golden images depend only on
                        // having snapshots, and their lock state is not consulted.
                        List<Snapshot> giSnapshots = getSnapshots(volume.getId());

                        if (!giSnapshots.isEmpty())
                            return VolumeActionKey.NA_GI_LIVE_ACTIVE;

                        return VolumeActionKey.NA_GI_LIVE_NOT_ACTIVE;
                    }
                case "AZURE_MSSQL_GI_BACKUP":
                    {
                        // Locked means some internal lock exists on the volume id, so any
                        // in-flight operation shows the refresh key.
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
                        // For users, a clone without a VDB is NA_CLONE, or NA_CLONE_START while
                        // locked. A clone with a VDB whose volume failed becomes a zombie key, and
                        // a healthy one maps like a VDB.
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
                // Types such as DUPLICATE fall here for non-admins and get the plain clone key.
                default:
                    return VolumeActionKey.NA_CLONE;
            }
        } else {
            switch (volume.getType()) {
                case "MSSQL_GI_NATIVE_BACKUP":
                case "GI_LIVE":
                case "RDS_MSSQL_GI_BACKUP":
                    {
                        // Admin keys for golden images add a snapshot check. For example, an
                        // unlocked GI_RMAN with no snapshots gets ADM_GI_NO_ROLLBACK, and one with
                        // snapshots gets ADM_GI.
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

                        // For admins, a healthy clone without a VDB splits on lock state and then
                        // on snapshots. A failed clone is a zombie whether or not a VDB exists.
                        // Otherwise a VDB is running and the VDB keys apply.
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
                        // A duplicate with at least one snapshot is ready. A duplicate without
                        // snapshots is still being created, because createDeepCopy writes its
                        // snapshot record at the end.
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

    /**
     * Maps a snapshot to its permission key. Admins are split by parent type, sharing, duplicate
     * ancestry and whether the parent runs or is locked. Other users are split by whether they own
     * or received a share of this snapshot or of an ancestor snapshot. Keys ending in _START are
     * chosen while the parent volume is busy.
     */
    private SnapshotActionKey getActionKeyByUserAndSnapshot(Snapshot snapshot, AuthInfo authInfo) {
        final Volume parentVolume = volumeDao.getVolume(snapshot.getParentId());
        // A running volume is one with a VDB record, whatever the failed flag says.
        final boolean isRunningVolume = Objects.nonNull(getVolumeVdb(parentVolume.getId()));
        if (authInfo.isAdmin()) {
            final List<RoleSharePermission> shares4Snap = userPermissionsDao
                    .getRoleSharePermissionsBySnapshot(snapshot.getId());
            // Live and SQL Server backup golden-image parents go to the ADM_GI_LIVE keys in the
            // else branch.
            if (!parentVolume.getType().equals(VolumeType.GI_LIVE.name())
                    && !parentVolume.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name())
                    && !parentVolume.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name())
                    && !parentVolume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name())) {

                if (parentVolume.getType().equals(VolumeType.DUPLICATE.name())) {
                    // A duplicate that holds only its initial snapshot gets a separate key from
                    // one with later snapshots.
                    if (volumeDao.getSnapshotsCountByParentId(snapshot.getParentId()) == 1)
                        return SnapshotActionKey.ADM_DUPLICATE_SINGLE_SNAPSHOT;

                    return SnapshotActionKey.ADM_DUPLICATE;
                }
                // Shares are checked before duplicate ancestry, so a shared snapshot never gets a
                // from-duplicate key.
                if (!Utils.isEmpty(shares4Snap)) {
                    if (isRunningVolume)
                        return SnapshotActionKey.ADM_SHARED_START;

                    return SnapshotActionKey.ADM_SHARED;
                }

                boolean isVolumeFromDuplicate = false;

                // Walk up the ancestor chain looking for a duplicate volume
                Snapshot parentSnap = volumeDao.getSnapshot(parentVolume.getParentId());
                // The walk alternates snapshot, parent volume, that volume's parent snapshot, and
                // so on. It stops when a duplicate is found or when a volume's parent id resolves
                // to no snapshot, as at a source database.
                while (Objects.nonNull(parentSnap)) {
                    final Volume tmpVolume = volumeDao.getVolume(parentSnap.getParentId());
                    if (tmpVolume.getType().equals(VolumeType.DUPLICATE.name())) {
                        isVolumeFromDuplicate = true;
                        break;
                    }
                    parentSnap = volumeDao.getSnapshot(tmpVolume.getParentId());
                }

                // The plain keys apply only when the parent has no VDB and no internal lock.
                // Either condition switches to the _START keys.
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
            // Ownership is matched by username, while receipt of a share below is matched by user
            // id.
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
            // Climbs from the parent volume through parent snapshots. The first ancestor snapshot
            // shared by the user (owner) or with the user (receiver) decides the key, and the loop
            // ends when a volume or snapshot link resolves to nothing.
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

            // No sharing anywhere on the chain gives the regular non-admin keys.
            if (isRunningVolume) {
                return SnapshotActionKey.NA_REGULAR_START;
            }
            return SnapshotActionKey.NA_REGULAR;
        }
    }

    /**
     * Resolves the key and returns the helper's action list for it. Callers that change the list
     * copy it first.
     */
    List<SnapshotActionEnum> getActionsForSnapshot(Snapshot snapshot, AuthInfo authInfo) {
        SnapshotActionKey snapshotActionKey = getActionKeyByUserAndSnapshot(snapshot, authInfo);
        logger.debug("snapshotActionKey {}", snapshotActionKey);
        return lvmPermissionHelper.getSnapshotActionsByKey(snapshotActionKey);
    }

    /**
     * The volume is wrapped in a VolumeTree before the key lookup.
     */
    List<VolumeActionEnum> getActionsForVolume(Volume volume, AuthInfo authInfo) {
        final VolumeActionKey volumeActionKey = getActionKeyByUserAndVolume(new VolumeTree(volume), authInfo);
        return lvmPermissionHelper.getVolumeActions(volumeActionKey);
    }

    /**
     * Shares a snapshot with roles after four checks in order: the id pattern for the current
     * mode, existence, user permission with SHARE_SNAPSHOT allowed, and that every requested role
     * exists. One permission row per role is written with a common timestamp, and a tree refresh
     * is broadcast.
     */
    public ShareSnapshotResponse shareSnapshot(ShareSnapshotRequest request, AuthInfo authInfo) {
        logger.debug("shareSnapshot snapshotId = ''{}''", request.getId());

        // A non-empty pattern means the id does not fit the expected form for the current mode,
        // and the pattern is echoed back in the error.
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

        // All requested ids must resolve. For example, a request for r1, r2 and r3 where only r1
        // and r3 exist fails with "Given role ids 'r2' are invalid". An empty request also fails,
        // because the role list is then empty.
        List<Role> roles = userPermissionsDao.getRoles(request.getRoles());
        if (ObjectUtils.isEmpty(roles) || request.getRoles().size() != roles.size()) {
            StringJoiner invalidRoleIds = new StringJoiner(", ");
            request.getRoles()
                    .stream()
                    .filter(roleId -> roles.stream().noneMatch(role -> role.getId().equals(roleId)))
                    .forEach(invalidRoleIds::add);

            throw new AccServerException(MessageFormat.format("Given role ids ''{0}'' are invalid", invalidRoleIds));
        }

        // The same instant is stored on every permission row and returned in the response.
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

    /**
     * Removes every role share of the snapshot at once after checking existence, permission and
     * the UNSHARE_SNAPSHOT action. A snapshot that has no shares is reported as not found.
     */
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

    /**
     * Builds trees of volumes under a source database, each volume holding its snapshots' child
     * volumes. Admins see every volume. Other users see permitted volumes as full subtrees, and
     * permitted volumes nested under unpermitted ones are lifted to the top level of the result.
     */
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

            // A healthy volume with a running VDB has its type set to VDB on the in-memory object
            // only, which the action-key switch then matches.
            if (!volume.isFailed()) {
                if (Objects.nonNull(getVolumeVdb(volume.getId()))) {
                    volume.setType(VolumeType.VDB.name());
                }
            }

            final List<Snapshot> snapshots = getSnapshots(volume.getId());

            if (!showAll) {
                // An unpermitted top volume is not shown. Its snapshots are still searched so that
                // permitted descendants are added to result as separate roots.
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
    
    /**
     * Climbs from the volume's parent snapshot through ancestor volumes. It returns true as soon
     * as an ancestor volume id is in sharedIDs, and false when the chain ends at a link that is
     * not a snapshot.
     */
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

    /**
     * Builds the shared view for a non-admin user: volumes shared with the user whose top volume
     * sits under the given source database. Only snapshots shared through one of the user's roles
     * are expanded. A volume whose ancestor is also shared is not added as a separate root.
     */
    public List<VolumeTree> getSharedVolumesTree(String sourceDatabaseId, AuthInfo authInfo) {
        logger.debug("getSharedVolumesTree userId = ''{}''", authInfo.getUserId());

        // Each shared volume is kept only when its top volume's parent id equals sourceDatabaseId.
        List<Volume> volumes = getSharedVolumesByUserId(authInfo.getUserId()).stream()
                .filter(v -> volumeDao.getTopVolume(v.getId()).getParentId().equals(sourceDatabaseId))
                .collect(Collectors.toList());

        final List<String> sharedIDs = volumes.stream().map(v -> v.getId()).collect(Collectors.toList());

        final List<VolumeTree> result = new ArrayList<>(volumes.size());
        if (Utils.isEmpty(volumes)) {
            return result;
        }

        // Collects the snapshot ids shared with any of the user's roles. The set removes repeats
        // when two roles share the same snapshot.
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

    /**
     * Recursively attaches the volumes created from a snapshot. With addAll, each child volume and
     * its subtree goes under volumeTree. Without it, permitted volumes start new roots in trees
     * and the others are searched through. A caller passes null for volumeTree only together with
     * addAll false.
     */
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

    /**
     * Returns the UI form of the user's volume trees. When the first root is a duplicate or VDB,
     * golden-image roots are moved to the front. Non-admins also get a separate shared list with
     * all actions removed, and in cloud mode the response flags a dropped main pool.
     */
    public AvailVolumesUIResponse getVolumesTreeUI(String sourceDatabaseId, AuthInfo authInfo) {
        logger.debug("getVolumesTreeUI srcDbId = ''{}''", sourceDatabaseId);

        AvailVolumesUIResponse res = new AvailVolumesUIResponse();
        List<VolumeTreeUIResponse> availableVolumes = getVolumesTree(sourceDatabaseId, authInfo).stream()
                .map(vol -> replaceVolumeTreeItem(vol, authInfo)).collect(Collectors.toList());
        // Comparator.comparing on a boolean orders false before true. Golden-image types, whose
        // key is false, come first, and the stable sort keeps each group's order. The reorder is
        // done only when the first root is a duplicate or VDB.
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

    /**
     * For each requested source database, returns its id, name and light volume trees built with
     * this user's visibility rules. Duplicate roots are dropped.
     */
    public List<VolumeTreeWithSrcDbUILightResponse> getVolumesTreesUI4SrcDb(SrcDbIdListRequest srcDbs,
                                                                             AuthInfo authInfo) {
        if (logger.isDebugEnabled()) {
            logger.debug("getVolumesTreesUI");
        }

        List<VolumeTreeWithSrcDbUILightResponse> result = new ArrayList<>();

        for (SourceDatabase srcDB : daoAgentService.getSourceDatabasesByIds(srcDbs.getSrcDbIds())) {
            VolumeTreeWithSrcDbUILightResponse srcDBstruct = new VolumeTreeWithSrcDbUILightResponse();

            // Only top-level duplicates are filtered out, and duplicates nested deeper stay in the
            // children.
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

    /**
     * Converts a tree node and its children into the UI form. For each node it adds lock state,
     * the actions allowed by its action key and a tooltip that explains the lock. The permission
     * key is resolved for every node, so deep trees call the lock manager and DAO once per node.
     */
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
        // Only the keys listed here produce a reason. Any other key, including the other locked
        // keys, leaves an empty tooltip.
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

        // Copied so that the removals below do not change the helper's shared list.
        List<VolumeActionEnum> actions = new ArrayList<>(lvmPermissionHelper.getVolumeActions(volumeActionKey));

        // Climbs to the owning source database for each node to apply per-database action rules.
        String srcDatabaseId = getSrcDatabaseIdForVolume(volumeTree.getId());
        SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(srcDatabaseId);
        // For SQL Server source types, force-stopping a VDB is never offered, and remounting is
        // offered only when the source database has an iSCSI IQN.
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

    /**
     * Same recursion as replaceVolumeTreeItem, but without locks, actions or tooltips.
     */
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

    /**
     * Resolves auth info from the token and uses mainPoolVdbCustomId as the volume's unique id
     * when given. Otherwise eight random alphanumeric characters are used.
     */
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

    /**
     * An empty or null custom id yields eight random alphanumeric characters, for example
     * "a8Kf20Qz". Any other value is used as is.
     */
    private String getVolumeUniqueId(String mainPoolVdbCustomId) {
        return StringUtils.isEmpty(mainPoolVdbCustomId) ? RandomStringUtils.randomAlphanumeric(8) : mainPoolVdbCustomId;
    }

    /**
     * Validates the request, locks the new volume id, and then creates storage and records on a
     * worker thread. That thread clears runningVolumes and releases the lock, with a broadcast
     * when asked. In cloud mode or with awaitCompletion the caller waits, and in cloud mode the
     * returned id becomes the cloud volume id set by the worker.
     */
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

            // Clones and duplicates must name an existing parent snapshot. The worker looks the
            // snapshot up again before using it.
            if (volume.getType().equals(CLONE.name()) || volume.getType().equals(DUPLICATE.name())) {
                Snapshot parentSnapshot = getSnapshot(volume.getParentId());
                if (null == parentSnapshot) {
                    throw new NotFoundException(MessageFormat.format("The parent snapshot with ID ''{0}'' was not found", volume.getParentId()));
                }
            }

            validateVolumeName(volume);

            // Only one Oracle or live golden image may exist per source database, and existing
            // duplicates under it do not count.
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

            // The parent id goes through the snapshot permission check for every volume type,
            // including golden images whose parent is a source database.
            if (!userPermissionsService.hasPermissionForSnapshot(authInfo, volume.getParentId())) {
                throw new AccServerException(MessageFormat.format("You do not have permission to create Volume", new Object[0]));
            }

            // The server id assigned here is used for locking. In cloud mode the worker later
            // replaces it with the cloud volume id, while the lock stays keyed by the first id.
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

            // Both timestamps default to the same instant when the caller left them empty.
            Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
            if ((null == volume.getCreatedAt())) {
                volume.setCreatedAt(currentTimestamp);
            }

            if ((null == volume.getUpdatedAt())) {
                volume.setUpdatedAt(currentTimestamp);
            }

            // Descriptions are cut to their first 255 characters.
            if (volume.getDescription().length() > 255) {
                volume.setDescription(volume.getDescription().substring(0, 255));
            }

            String unlockKey = lockKey;
            thread = new Thread(() -> {
                // Recorded by parent id for the whole run, so validateVolumeName rejects the same
                // name under that parent, and isGiCreating reports it, until finally removes the
                // entry.
                runningVolumes.put(volume.getParentId(), volume.getName());

                try {
                    boolean needToPersistIscsiConfiguration = false;
                    // A golden image's parent is its source database, so this list has one entry
                    // for such volumes. For clones the lookup uses a snapshot id and comes back
                    // empty, which makes the encryption flags below false.
                    List<SourceDatabase> sourceDatabasesByIds = daoAgentService.getSourceDatabasesByIds(Collections.singletonList(volume.getParentId()));
                    // Three paths: non-live types (file-based golden images, clones, duplicates),
                    // live or SQL Server golden images on iSCSI storage, and the remaining live or
                    // SQL Server golden images shared over NFS.
                    if (!volume.getType().equals(GI_LIVE.name()) && !volume.getType().equals(MSSQL_GI_NATIVE_BACKUP.name())
                            && !volume.getType().equals(RDS_MSSQL_GI_BACKUP.name()) && !volume.getType().equals(AZURE_MSSQL_GI_BACKUP.name())) {
                        if (volume.getType().equals(GI_RMAN.name()) || volume.getType().equals(GI_RMAN_STANDBY.name())
                                || volume.getType().equals(RDS_ORA_GI_RMAN.name()) || volume.getType().equals(MYSQL_GI_XTRA_BACKUP.name())
                                || volume.getType().equals(RDS_MYSQL_GI.name()) || volume.getType().equals(PG_GI_NATIVE_BACKUP.name())) {
                            // The cloud pool returns "sourcePath|volumeId". For example,
                            // "/p/x|vol-9" sets the source path to "/p/x" and the id to "vol-9".
                            // The tag value is the volume's URL, and the target path comes from
                            // volumeUniqueId.
                            if (isCloudMode()) {
                                String volumeName = RandomStringUtils.randomAlphanumeric(8);
                                String[] sourcePathAndVolumeId = poolService.createGIVolume(volumeName, false).split("\\|");
                                logger.info("Volume({}) was created. srcPath: {}", sourcePathAndVolumeId[1], sourcePathAndVolumeId[0]);

                                poolService.addNewTagInVolume(sourcePathAndVolumeId[1], GI_RMAN, getVolumeUrl(volume));
                                volume.setSourcePath(sourcePathAndVolumeId[0]);
                                volume.setId(sourcePathAndVolumeId[1]);
                                volume.setTargetPath(poolService.buildVolumePath(volumeUniqueId, true));
                            } else {
                                // Locally, the pool chooses a random dataset path. It is encrypted
                                // when the source database has encryption enabled.
                                String randomPath = poolService.createGIVolume(null, !sourceDatabasesByIds.isEmpty()
                                        && sourceDatabasesByIds.get(0).isEncryptionEnabled());
                                logger.info("Volume({}) was created. srcPath: {}", volume.getId(), randomPath);
                                // Only the RDS Oracle, RDS MySQL and PostgreSQL types export the
                                // new dataset over NFS to the source host at this point. The log
                                // line after it runs for every type.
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
                            // The source database is found through the snapshot's parent volume
                            // chain and drives the record-size and iSCSI choices below.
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

                                // A clone of a SQL Server source on NFS storage gets its record
                                // size set to 128K before use.
                                if (sourceDatabase != null && sourceDatabase.getType().contains("MSSQL")
                                        &&  sourceDatabase.getStorageType().equals(StorageTypeEnum.NFS.name())) {
                                    poolService.volumeRecordSize(srcPath, "128K");
                                    logger.info("Volume({}) record size updated to {}", volume.getId(), "128K");
                                }

                                volume.setSourcePath(srcPath);
                                volume.setTargetPath(poolService.buildVolumePath(volumeUniqueId, true));
                            }

                            // An iSCSI source database gets a new target holding the clone as a
                            // LUN, with CHAP credentials bound when both user and password are
                            // set. The pool's iSCSI configuration is persisted only after the
                            // volume record is registered.
                            if (null != sourceDatabase && null != sourceDatabase.getStorageType() &&
                                    StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {

                                String iqn = poolService.generateIqnName(volume.getId());
                                logger.info("Volume({}) generated iqn: {}", volume.getId(), iqn);

                                Map<String, Integer> iscsiTargets = poolService.getIscsiTargets();
                                // The target id is one more than the highest existing id, for
                                // example 5 when targets 1 and 4 exist.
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

                        // The volume must exist before it can be mapped as a LUN.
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
                        // For these golden images the source and target paths are the same
                        // dataset.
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

                    // The record is added and a tree refresh is broadcast before the automatic
                    // snapshot, so the volume exists when createSnapshotSync looks up its parent.
                    registerVolume(volume, authInfo.getToken());
                    logger.info("Volume({}) added to H2 database", volume.getId());

                    if (needToPersistIscsiConfiguration) {
                        poolService.persistIscsiConfiguration();
                    }

                    // Clones, duplicates and RDS Oracle volumes pass this filter. RDS Oracle is
                    // then skipped inside, so in practice only clones and duplicates get a first
                    // snapshot.
                    if (!volume.getType().equals(GI_RMAN.name()) && !volume.getType().equals(GI_LIVE.name()) &&
                            !volume.getType().equals(GI_RMAN_STANDBY.name()) && !volume.getType().equals(MSSQL_GI_NATIVE_BACKUP.name())
                            && !volume.getType().equals(RDS_MSSQL_GI_BACKUP.name()) &&!volume.getType().equals(AZURE_MSSQL_GI_BACKUP.name())
                            && !volume.getType().equals(MYSQL_GI_XTRA_BACKUP.name()) && !volume.getType().equals(RDS_MYSQL_GI.name())
                            && !volume.getType().equals(PG_GI_NATIVE_BACKUP.name())) {
                        // create first snapshot for the new volume automatically
                        String newId = settingsService.getNewId();
                        // A clone without snapshots yet gets "Initial raw snapshot", and every
                        // other case gets "Snapshot_" followed by the new id.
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
                    // File-based golden-image types end with a null message, because their
                    // creation goes on elsewhere after this thread.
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

                    // The event uses a RUNNING status for golden images and COMPLETE for others,
                    // and GI_LIVE volumes get no event here.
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
                    // Runs on success and failure alike, so the parent's in-progress name never
                    // outlives this thread.
                    runningVolumes.remove(volume.getParentId());
                }
            });

            thread.setUncaughtExceptionHandler((th, ex) -> logErrorAndUnlock(ex, unlockKey, authInfo.getToken(),
                    Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), Utils.formatExceptionMessage(ex)));

            thread.start();
            // Cloud mode always waits. Local callers wait only with awaitCompletion.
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
            // This covers synchronous failures, including a failed join. The lock is released if
            // it was taken, an ERROR event is recorded, and the throwable is rethrown.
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

    /**
     * Asks the source agent for the database size without a volume id and lets the pool compare it
     * with free space.
     */
    public AvailableSpaceResponse checkThatDbFitsAvailableSpace(String sourceDatabaseId) throws IOException, InterruptedException {
        return poolService.checkThatDbFitsAvailableSpace(askDbSizeOnAgent(sourceDatabaseId, null));
    }

    /**
     * Builds the base URL plus "snapshots/" plus the golden image's source database id plus
     * "/vdbs/". For example, a golden image under source database db1 gives base +
     * "snapshots/db1/vdbs/". For a clone, the golden image is found from the parent snapshot's
     * volume.
     */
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

    /**
     * Finds the golden image above a volume. If the top volume is a golden image, it is returned.
     * If it is a clone, the search repeats from its parent snapshot's volume. Otherwise a
     * golden-image sibling under the same parent is used, or the volume itself when it is a
     * duplicate. Every failure, including not-found, is rethrown as AccServerException with the
     * cause's message.
     */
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
            // A clone at the top of a chain continues the search from the volume its parent
            // snapshot belongs to, which can nest one level per clone.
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

    /**
     * Maps each RAC instance name to the first target DB home with that instance name. get()
     * throws when no home matches, and toMap throws when the input lists the same instance twice.
     */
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

    /**
     * Golden images are reported as started, and other types as created.
     */
    private String getSuccessMessageIfVolumeCreated(String volumeTypeHumanReadable, Volume volume) {
        return VolumeType.valueOf(volume.getType()).isGiVolume() ? MessageFormat.format("{0} {1}, creation process started", volumeTypeHumanReadable, volume.getName()) : MessageFormat.format("{0} {1} was successfully created", volumeTypeHumanReadable, volume.getName());
    }

    private BroadcastMessage.Status getStatusIfVolumeCreated(Volume volume) {
        return VolumeType.valueOf(volume.getType()).isGiVolume() ? BroadcastMessage.Status.RUNNING : BroadcastMessage.Status.COMPLETE;
    }

    /**
     * Returns 1 for no targets, otherwise the highest target id plus one. For example, {a=2, b=7}
     * gives 8. The orElseThrow cannot fire, because the map is known to be non-empty there.
     */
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

    /**
     * Prepares a duplicate of a snapshot. The duplicate inherits masking from the snapshot, and
     * encryption and scan settings from its golden image. The pool chosen by the request, or
     * "main_pool" when none is given, must not be at critical utilization. The destination pool
     * name, empty when none was chosen, goes into the new volume before createDeepCopy(Volume,
     * AuthInfo) does the work.
     */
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

    /**
     * Validates, locks the origin snapshot against deletion and the new duplicate against
     * deletion, snapshotting and VDB start, and writes a first record. It then copies the data on
     * a thread. The volume is returned before the copy finishes. On success the thread rewrites
     * the record with real paths and adds one snapshot record. On failure it starts a cleanup
     * thread and removes the record.
     */
    public Volume createDeepCopy(Volume volume, AuthInfo authInfo) throws AccServerException {
        logger.debug("createDeepCopy {}, userId = ''{}''", volume, authInfo.getUserId());

        String volumeTypeHumanReadable = getVolumeTypeHumanReadable(volume);

        // An empty target path needs a secondary pool to exist. Without one, an ERROR event is
        // recorded and NotFoundException is thrown.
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

        // The CREATE_DUPLICATE check runs before the try block, so its failure records no event
        // here.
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

            // The duplicate is re-parented from the snapshot to the source database that owns the
            // snapshot's chain. Name validation therefore checks siblings under the source
            // database.
            volume.setParentId(getSrcDatabaseIdForVolume(originSnapshot.getParentId()));
            volume.setType(VolumeType.DUPLICATE.name());

            validateVolumeName(volume);

            Set<LockActionEnum> lockActions1 = new HashSet<>();
            lockActions1.add(LockActionEnum.DELETE);
            key1 = settingsService.getNewId();
            // The origin snapshot is locked against deletion while it is being copied, with a
            // broadcast for this user.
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
            // Locks the new duplicate's id against deletion, snapshotting and VDB start until the
            // copy finishes.
            lockManager.lock(
                    key2,
                    new LockObject(new InternalResource(volume.getId()), null, lockActions2));

            // Written before the copy starts so that the duplicate appears in the tree at once. It
            // is later replaced with the record that carries the final paths.
            addVolumeRecordToDb(volume);

            final String unlockKey1 = key1;
            final String unlockKey2 = key2;
            Thread t = new Thread(
                    () -> {
                        try {
                            boolean needToPersistIscsiConfiguration = false;
                            // The pool copies the origin snapshot's data into the target path
                            // under the duplicate's id, and returns the new dataset path.
                            String srcPath = poolService.createDeepCopy(volume.getId(), origSrcPath, volume.getTargetPath(), volume.isEncryptionEnabled());

                            if (volume.isEncryptionEnabled()) {
                                poolService.loadSecurityEncryptedKey(volume.getTargetPath(), volume.getId());
                            }

                            String srcDatabaseId = getSrcDatabaseIdForVolume(volume.getId());
                            SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(srcDatabaseId);
                            // The source database is found through the duplicate's parent, which
                            // is now the source database id. iSCSI storage gets a target and LUN
                            // for the copy, and other storage exports it over NFS and changes the
                            // owner.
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

                            // The record is updated by deleting it and adding it again with the
                            // new paths and IQN.
                            deleteVolumeRecordFromDb(volume.getId());
                            addVolumeRecordToDb(volume);

                            if (needToPersistIscsiConfiguration) {
                                poolService.persistIscsiConfiguration();
                            }

                            // Derives the copy's snapshot path from the new dataset and the origin
                            // snapshot's suffix. For srcPath "/pool2/dups/abc" and origSrcPath
                            // "pool/vol@snap1", the result is "pool2/dups/" + id + "@snap1". The
                            // leading slash is dropped by starting at index 1.
                            String newSrcPath = srcPath.substring(1, srcPath.lastIndexOf("/") + 1) + volume.getId() + origSrcPath.substring(origSrcPath.indexOf("@"));
                            Snapshot snapshot = new Snapshot(settingsService.getNewId(), volume.getId(), originSnapshot.getName(), originSnapshot.getDescription(), newSrcPath);
                            snapshot.setMasked(volume.isMasked());
                            addSnapshotRecordToDb(snapshot);

                            // The duplicate's own lock is released first. Releasing the snapshot
                            // lock then broadcasts completion.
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
                            throw new RuntimeException(e.getMessage(), e);
                        }
                    });
            // Handles any failure of the copy thread. It starts a background removal of the
            // partial copy, deletes the record, releases both locks with an ERROR broadcast and
            // records an ERROR event.
            t.setUncaughtExceptionHandler((th, ex) -> {
                logger.error(ExceptionUtils.getStackTrace(ex));

                // removes the partially created copy, retrying with growing pauses
                Thread deleteThread = new Thread(
                        () -> {
                            // Retries removal after waits of 10 s, 100 s, 1000 s and 10000 s, ten
                            // attempts at each. The wait grows tenfold after each tenth failure.
                            // Once it would exceed 10000 s the loop logs and stops, so at most 40
                            // attempts are made. An error containing "dataset does not exist" ends
                            // the loop as done.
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
                // A failure without a message is reported as "force stop".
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
            // The duplicate's lock is released silently. The origin lock is released through
            // logErrorAndUnlock with an INFO broadcast, and an ERROR event is recorded before the
            // rethrow.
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

    /**
     * Convenience overload that always validates the caller's volume actions.
     */
    public void forceStopCreateDeepCopy(String volumeId, AuthInfo authInfo) throws ConflictException, AccServerException {
        forceStopCreateDeepCopy(volumeId, authInfo, true);
    }

    /**
     * Stops a running copy only when the volume holds a DELETE lock and has no VDB, which is the
     * state createDeepCopy leaves during a copy. ConflictException passes through unchanged. Every
     * other failure, including a permission AccServerException, is wrapped in RuntimeException.
     */
    public void forceStopCreateDeepCopy(String volumeId, AuthInfo authInfo, boolean validateVolActions) throws ConflictException, AccServerException {
        logger.debug("forceStopCreateDeepCopy {}, userId = ''{}''", volumeId, authInfo.getUserId());
        try {
            if (Utils.isEmpty(volumeId)) {
                throw new IllegalArgumentException("ID should be defined");
            }
            LockObject lockObject = new LockObject(new InternalResource(volumeId), null, Sets.of(LockActionEnum.DELETE));
            // Without a matching lock, or with a VDB present, nothing is stopped and the request
            // is a conflict.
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

    /**
     * Stores the record and broadcasts a tree refresh to the given user.
     */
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


    /**
     * Updates name and description for any volume. Non-golden-image volumes also take the snapshot
     * interval, an optional schedule and an optional scan flag. A golden image is held under an
     * UPDATE_GI lock for the write, and the lock is released in finally. The refresh broadcast is
     * sent only after a successful write.
     */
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
        // Masking only runs on a VDB, so the masking check applies only to non-golden-image
        // volumes.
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
            // The new name is checked on a copy, so the stored object keeps its old name if
            // validation throws.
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
                // The schedule is stored as a JSON object with cron, interval, count, start,
                // retention count and retention interval fields. An absent schedule leaves the
                // stored one unchanged.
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

    /**
     * Takes an UPDATE_GI lock on the volume and returns its key. It throws ResourceLockException
     * when another holder blocks it.
     */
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

    /**
     * Convenience overload that validates actions and broadcasts on completion.
     */
    public void deleteVolume(String volumeId, AuthInfo authInfo) throws AccServerException, ResourceLockException {
        deleteVolume(volumeId, authInfo, true);
    }

    public void deleteVolume(String volumeId, AuthInfo authInfo, boolean validateVolActions) throws AccServerException, ResourceLockException {
        deleteVolumeInSeparateThread(volumeId, authInfo, validateVolActions, true);
    }

    /**
     * Checks preconditions, locks the volume against deletion and starts a thread that stops
     * agent-side databases, removes storage and deletes records. The thread is returned so that
     * callers can join it. Synchronous failures release the lock, record an ERROR event and
     * rethrow.
     */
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
            // Deletion is refused when any of the volume's snapshots has child volumes. The check
            // covers one level only.
            boolean isSnapshotDeletingPossible = snapshots.stream().map(Snapshot::getId).map(this::getVolumes).allMatch(List::isEmpty);
            if (!isSnapshotDeletingPossible) {
                throw new AccServerException(MessageFormat.format("The Volume ''{0}'' (id: {1}) has snapshots with another volumes",
                    volumeToDelete.getName(), volumeId));
            }
            Vdb vdb = getVolumeVdb(volumeId);
            // A failed volume may be deleted even with a VDB record, and that record is removed
            // later by the thread.
            if (Objects.nonNull(vdb) && !volumeToDelete.isFailed()) {
                throw new AccServerException(MessageFormat.format("Volume ''{0}'' (id: {1}) could not be deleted because it has active VDBs: ",
                    volumeToDelete.getName(), volumeId));
            }
            if (!userPermissionsService.hasPermissionForVolume(authInfo, volumeId)) {
                throw new AccServerException("You do not have permission to delete Volume");
            }

            // The action check is skipped when the volume already holds an internal lock. tryLock
            // then decides whether deletion may go ahead.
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
                    // Duplicates never contact the agent. For SQL Server golden images the
                    // database is dropped and its backup tables are cleared. For RDS Oracle, MySQL
                    // and PostgreSQL, a stop is sent with the main pool IP. Other types send
                    // nothing.
                    if (sourceDatabase != null && !volumeToDeleteThreadCopy.getType().equals(VolumeType.DUPLICATE.name())) {
                        Agent agent = sourceDatabase.getAgent();
                        agent.setProperties(getPropertiesForAgent(agent.getClass()));
                        String agentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);
                        switch (SourceDatabaseType.valueOf(sourceDatabase.getType())) {
                            case MSSQL_GI_NATIVE_BACKUP:
                            case RDS_MSSQL_GI_BACKUP:
                            case AZURE_MSSQL_GI_BACKUP:
                                try {
                                    // The source database name wins when set, otherwise the SID is
                                    // used.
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
                    // A volume with an IQN has its iSCSI target removed. A duplicate uses its own
                    // IQN, and an iSCSI golden image uses the source database's IQN and is first
                    // unmounted on the golden-image agent. Without an IQN, the dataset is only
                    // unshared, and only outside cloud mode.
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
                            // The elapsed time is checked before each 5 s sleep, so a volume that
                            // stays busy is retried about 36 times before the busy error is
                            // rethrown.
                            if (ex instanceof ObjectBusyException && volDeleteStartDate.plusSeconds(180).isAfter(LocalDateTime.now())) {
                                Thread.sleep(5000);
                            } else {
                                throw ex;
                            }
                        }
                    } while (true);
                    // Outside cloud mode each snapshot is also deleted in storage and then as a
                    // record. In cloud mode the recursive cloud delete has already removed them,
                    // so no step runs here.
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
                    // getVolumeTypeHumanReadable returns "VDB" for every type it does not name,
                    // including CLONE, so the exporter is removed for those volumes.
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
                    // Closes the open creation history entry for VDBs and golden images.
                    updateCreateVolumeHistoryOnRemoval(volumeToDeleteThreadCopy, volumeTypeHumanReadable);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Picks the user message. A snapshot AccServerException is passed through. A "dataset
            // is busy" error not caused by ObjectBusyException points the user to restarting NFS.
            // Anything else gets a generic text. A busy error after the 180 s window also sends a
            // pool-tree ERROR message.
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

    /**
     * Only VDB-labelled volumes and golden images have creation history. The latest uncompleted
     * CREATE entry gets the current time as its end time, and nothing happens when no such entry
     * exists.
     */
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

    /**
     * The DAO's sum is null when there are no golden images, and that is reported as 0.
     */
    public long getTotalGiVolumesSize() {
        Long totalSize = volumeDao.getTotalGiDbSizes();
        return totalSize == null ? 0L : totalSize;
    }

    /**
     * Clears the stored notification message. Any failure records an ERROR event and is rethrown.
     */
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


    /**
     * Rolls back to the first snapshot in getSnapshots order, and refuses a volume that has no
     * snapshots.
     */
    public void rollbackVolume(String volumeId, AuthInfo authInfo) throws AccServerException {
        logger.debug("rollbackVolume volumeId = ''{}''", volumeId);
        List<Snapshot> snapshots = getSnapshots(volumeId);
        if (Utils.isEmpty(snapshots)) {
            throw new AccServerException(MessageFormat.format("Selected Volume (id: {0}) does not have snapshots", volumeId));
        }
        rollbackVolumeToSnapshot(volumeId, snapshots.get(0).getId(), authInfo.getToken(), " to the first snapshot");
    }

    public void rollbackVolumeToSnapshot(String volumeId, String snapshotId, String userAuthToken, String messageSuffix) throws AccServerException {
        rollbackVolumeToSnapshot(volumeId, snapshotId, userAuthToken, messageSuffix, true);
    }

    /**
     * Rolls a volume back to one of its snapshots. The checks are: type (live, SQL Server,
     * PostgreSQL and duplicate volumes are refused), user action, no running VDB on a healthy
     * volume, membership of the snapshot, no child volumes on later snapshots, and masking state.
     * Then storage is rolled back, the masked flag is copied and later snapshot records are
     * dropped.
     */
    public void rollbackVolumeToSnapshot(String volumeId, String snapshotId, String userAuthToken, String messageSuffix, boolean isValidateVolActions) throws AccServerException {

        logger.debug("rollbackVolumeToSnapshot volumeId = ''{}'', snapshotId = ''{}''", volumeId, snapshotId);

        Volume volume = getVolume(volumeId);
        if (null == volume) {
            throw new NotFoundException(MessageFormat.format("Volume with id: {0} was not found", volumeId));
        }

        switch (volume.getType()) {
            case "MSSQL_GI_NATIVE_BACKUP":
            case "GI_LIVE":
            case "RDS_MSSQL_GI_BACKUP":
                throw new AccServerException("Rollback is forbidden for Live GI");
            case "PG_GI_NATIVE_BACKUP":
                throw new AccServerException("Rollback is forbidden for Postgres Native Backup GI");
            case "DUPLICATE":
                throw new AccServerException("Can not do rollback for the Duplicate");
            default:
                break;
        }

        if (isValidateVolActions) {
            AuthInfo authInfo = authenticationService.getAuthInfo(userAuthToken);
            validateVolumeActionForUser(volume, authInfo, VolumeActionEnum.ROLLBACK, "rollback to snapshot");
        }

        // A failed volume with a VDB record may still be rolled back, and the VDB is then used for
        // re-sharing below.
        if (!volume.isFailed() && Objects.nonNull(getVolumeVdb(volumeId))) {
            throw new AccServerException(MessageFormat.format("Can not rollback the volume ''{0}'' (id: {1}) because it currently started as VDB", volume.getName(), volumeId));
        } else {
            List<Snapshot> snapshots = getSnapshots(volumeId);
            if (Utils.isEmpty(snapshots)) {
                throw new AccServerException(MessageFormat.format("Volume ''{0}'' (id: {1}) does not have snapshots", volume.getName(), volumeId));
            }
            boolean isHasSnapshot = false;
            for (Snapshot tmp_snapshot : snapshots) {
                if (tmp_snapshot.getId().equals(snapshotId)) {
                    isHasSnapshot = true;
                    break;
                }
            }
            if (!isHasSnapshot) {
                throw new NotFoundException(MessageFormat.format("Volume ''{0}'' (id: {1}) does not have the snapshot with id: ''{2}''", volume.getName(), volumeId, snapshotId));
            }
            // "Later" means after the target in getSnapshots order. For snapshots s1, s2 and s3
            // with target s2, the list is [s3]. A target that is last gives an empty list.
            List<Snapshot> snapshotsAfterSelected = new ArrayList<>(snapshots.size());
            boolean isAfter = false;
            for (Snapshot tmp_snapshot : snapshots) {
                if (isAfter) {
                    snapshotsAfterSelected.add(tmp_snapshot);
                }
                if (tmp_snapshot.getId().equals(snapshotId)) {
                    isAfter = true;
                }
            }
            // Any child volume on a later snapshot blocks the rollback, because those snapshots
            // are dropped afterwards.
            for (Snapshot tmp_snapshot : snapshotsAfterSelected) {
                // if exist nested volume
                List<Volume> nestedClones = getVolumes(tmp_snapshot.getId());
                if (!nestedClones.isEmpty()) {
                    throw new AccServerException(MessageFormat.format("Can not rollback the volume ''{0}'' (id: {1}) because it has nested volumes.", volume.getName(), volumeId));
                }
            }
            Vdb vdb = getVolumeVdb(volume.getId());
            if (Objects.nonNull(vdb)) {
                MaskingProcess maskingProcess = maskingService.getMaskingProcess(vdb.getId());
                if (Objects.nonNull(maskingProcess)) {
                    if(maskingProcess.getStatus() == MaskingStatus.IN_PROGRESS) {
                        MaskingPhase maskingPhase = maskingProcess.getPhase();
                        if (maskingPhase == MaskingPhase.SCANNING || maskingPhase == MaskingPhase.MASKING) {
                            throw new AccServerException("The masking process is in progress");
                        }
                    } else if(maskingProcess.getStatus() == MaskingStatus.ERROR) {
                        throw new AccServerException("The masking process finished with an error");
                    }
                }
            }
            Snapshot snapshotToRollback = getSnapshot(snapshotId);

            // In test mode the storage rollback and re-sharing are skipped, while the records are
            // still updated.
            if (!configuration.testMode) {
                poolService.rollbackSnapshot(snapshotToRollback.getSourcePath());

                // if volume wasn't shared before
                if (StringUtils.isBlank(volume.getIqn()) && !isCloudMode()) {
                    if (vdb != null) {
                        // if rollback is done for the volume of the existing VDB.
                        poolService.shareVolume(volume.getSourcePath(), volume.getType(), Sets.of(daoAgentService.getTargetHost(vdb.getDstDbHomeId())));
                    } else {
                        // if rollback is done for the volume from TDE
                        poolService.shareVolume(volume.getSourcePath(), volume.getType(), Sets.of(daoAgentService.getSourceHost(volume)));
                    }
                    poolService.changeVolumeOwner(volume.getSourcePath());
                }
            }

            // The volume takes the masked flag of the snapshot it now matches.
            volume.setMasked(snapshotToRollback.isMasked());
            volumeDao.updateVolume(volume);
            // nested snapshots of rollbacked volume are considered as invalid, and need to be cleaned from DB
            snapshotsAfterSelected.stream().filter(snapshot -> !snapshot.getId().equals(snapshotId)).forEach(snapshot -> deleteSnapshotRecordFromDb(snapshot.getId()));

            broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, userAuthToken,
                    Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                    mapper.createObjectNode().put("message", "Volume has been recovered" + messageSuffix),
                    BroadcastMessage.Status.COMPLETE));
        }
    }

    /**
     * Climbs from a volume through parent snapshots until it reaches a golden image or a
     * duplicate, then returns that volume's parent id. For example, clone c1 from snapshot s1 of
     * golden image g1 yields g1's parent, the source database id. A broken link throws
     * NotFoundException.
     */
    public String getSrcDatabaseIdForVolume(String volumeId) {
        if (logger.isDebugEnabled()) {
            logger.debug("getSrcDatabaseIdForVolume volumeId = ''{}''", volumeId);
        }
        Volume volume = getVolume(volumeId);
        if (null == volume) {
            throw new NotFoundException(MessageFormat.format("The volume with id ''{0}'' was not found", volumeId));
        } else {
            while (!(volume.getType().equals(VolumeType.GI_LIVE.name()) ||
                    volume.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name()) ||
                    volume.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name()) ||
                    volume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name()) ||
                    volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name()) ||
                    volume.getType().equals(VolumeType.GI_RMAN.name()) ||
                    volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name()) ||
                    volume.getType().equals(VolumeType.DUPLICATE.name()) ||
                    volume.getType().equals(VolumeType.MYSQL_GI_XTRA_BACKUP.name()) ||
                    volume.getType().equals(VolumeType.RDS_MYSQL_GI.name()) ||
                    volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name()))) {
                Snapshot snapshot = getSnapshot(volume.getParentId());
                if (null == snapshot) {
                    throw new NotFoundException(MessageFormat.format("Can not find snapshot for volume with id ''{0}''", volume.getId()));
                } else {
                    volume = getVolume(snapshot.getParentId());
                    if (null == volume) {
                        throw new NotFoundException(MessageFormat.format("Can not find volume with id ''{0}''", snapshot.getParentId()));
                    }
                }
            }
            String srcDatabaseId = volume.getParentId();
            return srcDatabaseId;
        }
    }

    /**
     * Logs the full stack trace. It releases the lock with an ERROR status and the given commands
     * only when a key exists, so callers that failed before locking pass null and only log.
     */
    private void logErrorAndUnlock(Throwable e, String lockKey,
                                   String userAuthToken, List<BroadcastMessage.Command> commands, String message) {
        logger.error(ExceptionUtils.getStackTrace(e));
        if (null != lockKey) {
            lockManager.unLock(lockKey, userAuthToken, BroadcastMessage.Topic.LVM, commands,
                    BroadcastMessage.Status.ERROR, message);
        }
    }

    public List<Volume> getAllVolumes() {
        if (logger.isDebugEnabled()) {
            logger.debug("getAllVolumes");
        }
        if (logger.isTraceEnabled()) {
            logger.trace("get all volumes from db");
        }
        List<Volume> allVolumes = volumeDao.getAllVolumes();
        if (logger.isTraceEnabled()) {
            logger.trace("got all volumes from db: {}", allVolumes);
        }

        return allVolumes;
    }

    public List<Volume> getVolumes(String parentId) {
        logger.debug("getVolumes parentId = ''{}''", parentId);
        logger.trace("get volumes from db: parentId = ''{}''", parentId);
        List<Volume> volumes = volumeDao.getVolumesByParentId(parentId);
        logger.trace("got volumes from db{}", volumes);

        return volumes;
    }

    public Volume getVolume(String id) {
        logger.debug("getVolume id = ''{}''", id);
        logger.trace("get volume from db: id = ''{}''", id);
        Volume volume = volumeDao.getVolume(id);
        logger.trace("got volume from db: {}", volume);

        return volume;
    }

    public Volume getVolumeByParentIdAndName(String parentId, String name) {
        logger.debug("getVolumeByParentIdAndName parentId = ''{}'', name = ''{}''", parentId, name);
        logger.trace("get volume from db: parentId = ''{}'', name = ''{}''", parentId, name);
        Volume volume = volumeDao.getVolumeByParentIdAndName(parentId, name);
        logger.trace("got volume from db: {}", volume);

        return volume;
    }

    /**
     * Picks the first child whose type contains "GI_" or "_GI". For example, GI_RMAN and
     * RDS_MYSQL_GI match, while CLONE and DUPLICATE do not. Returns null when none matches.
     */
    public Volume getGIBySrcDbId(String srcDbId) {
        Volume giVolume = null;
        if (logger.isDebugEnabled()) {
            logger.debug("get GI by srcDbId srcId = ''{}''", srcDbId);
        }
        if (logger.isTraceEnabled()) {
            logger.trace("get GI by srcDbId srcId = ''{}''", srcDbId);
        }
        List<Volume> volumes = volumeDao.getVolumesByParentId(srcDbId);
        giVolume = volumes.stream().filter((vol) -> {
            return vol.getType().contains("GI_") || vol.getType().contains("_GI");
        }).findFirst().orElse(null);

        if (logger.isTraceEnabled()) {
            logger.trace("got the GI volume from db: {}", giVolume);
        }

        return giVolume;
    }

    public Snapshot getSnapshot(String id) {
        logger.debug("getSnapshot id = ''{}''", id);
        logger.trace("get snapshot from db: id = ''{}''", id);
        Snapshot snapshot = volumeDao.getSnapshot(id);
        logger.trace("got snapshot from db: {}", snapshot);

        return snapshot;
    }

    public Vdb getVolumeVdb(String volumeId) {
        logger.debug("getVolumeVdb");
        logger.trace("get vdb from db: volumeId = ''{}''", volumeId);
        Vdb vdb = volumeDao.getVolumeVdb(volumeId);
        logger.trace("got vdb from db: {}", vdb);
        return vdb;
    }

    /**
     * Merges the templates for a VDB type with the volume's stored values. Each template starts
     * empty, except filesystemio_options, which starts as SETALL. A stored value replaces the
     * template value, and stored parameters without a template are added. The order of the result
     * is not fixed by this method.
     */
    public List<VolumeAdvancedParameter> getAdvancedParameters(String volumeId, VdbType vdbType) {
        logger.debug("getAdvancedParameters volumeId = ''{}''", volumeId);
        List<String> allAdvancedParamTemplates = advancedParamsService.getAllAdvancedParamTemplates(vdbType);
        List<VolumeAdvancedParameter> params = advancedParamsService.getVolumeAdvancedParameters(volumeId);

        Map<String, VolumeAdvancedParameter> resultMap = allAdvancedParamTemplates.stream()
                .map(parameterName -> buildVolumeAdvancedParameter(volumeId, parameterName))
                .collect(Collectors.toMap(VolumeAdvancedParameter::getName, Function.identity()));

        for (VolumeAdvancedParameter param : params) {
            VolumeAdvancedParameter existingParam = resultMap.get(param.getName());
            if (existingParam != null) {
                existingParam.setValue(param.getValue());
            } else {
                resultMap.put(param.getName(), param);
            }
        }

        return new ArrayList<>(resultMap.values());
    }

    /**
     * The name match ignores case, so "FILESYSTEMIO_OPTIONS" also gets SETALL.
     */
    private VolumeAdvancedParameter buildVolumeAdvancedParameter(String volumeId, String parameterName) {
        return new VolumeAdvancedParameter(volumeId, parameterName,
                "filesystemio_options".equalsIgnoreCase(parameterName) ? "SETALL" : "");
    }

    // DB methods
    private void addVolumeRecordToDb(Volume volume) {
        logger.trace("save volume to db: {}", volume);
        volumeDao.addVolume(volume);
        logger.trace("volume added to db");
    }

    private void updateVolumeRecordInDb(Volume volume) {
        logger.trace("update volume in db: {}", volume);
        volumeDao.updateVolume(volume);
        logger.trace("volume updated in db");
    }

    /**
     * Asks the agent that serves the data for its database time. With a VDB, the target DB home's
     * agent is asked, with the VDB port and SID added. Without one, the source agent is asked. A
     * clone without a VDB, and any failure, returns the server's current time instead.
     */
    private Timestamp getDbTimestamp(Vdb vdb, Volume parentVolume) {
        Timestamp timestamp;
        try {
            Agent agent;
            ObjectNode objectNode;
            if (vdb != null) {
                DstDBHome dstDBHome = daoAgentService.getDstDbHome(vdb.getDstDbHomeId());
                agent = daoAgentService.getTargetAgent(dstDBHome.getDstAgentId());
                objectNode = (ObjectNode) mapper.valueToTree(dstDBHome);
                objectNode.put("dbPort", vdb.getDbPort());
                objectNode.put("dbSid", vdb.getDbSid());
            } else {
                if (VolumeType.CLONE.name().equals(parentVolume.getType())) {
                    return new Timestamp(System.currentTimeMillis());
                }
                SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(parentVolume.getParentId());
                agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
                objectNode = (ObjectNode) mapper.valueToTree(sourceDatabase);
            }
            agent.setProperties(getPropertiesForAgent(agent.getClass()));
            String agentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);
            timestamp = httpUtilsService.sendDBTimestampRequestToAgent(agent, objectNode, agentAuthToken);

        } catch (Exception e) {
            logger.error("Unexpected error during DB timestamp retrieving for {}: {}", parentVolume.getId(), parentVolume.getName());
            timestamp = new Timestamp(System.currentTimeMillis());
        }
        return timestamp;
    }

    /**
     * Stores the agent-reported size and any error text, cut to 3000 characters. A failed write is
     * only logged, so snapshot creation is not affected.
     */
    private void updateVolumeWithDbSize(String sourceDatabaseId, String volumeId) {
        logger.debug("updateVolumeWithDbSize sourceDatabaseId = ''{}'' and volumeId = ''{}''", sourceDatabaseId, volumeId);
        VolumeDbSize volumeDbSize = askDbSizeOnAgent(sourceDatabaseId, volumeId);
        logger.debug("Current db size for volume {} is {} and error description is {}", volumeId, volumeDbSize.getDbSize(), volumeDbSize.getErrorDescription());
        logger.trace("Update Volume ''{}'' in DB with size ''{}''", volumeId, volumeDbSize.getDbSize());
        try {
            String errorDescription = volumeDbSize.getErrorDescription();
            if (errorDescription != null && errorDescription.length() > 3000) {
                errorDescription = volumeDbSize.getErrorDescription().substring(0, 3000);
            }
            volumeDao.updateVolumeWithDbSize(volumeId, volumeDbSize.getDbSize(), errorDescription);
            logger.trace("Volume has been updated");
        } catch (Exception e) {
            logger.error("Volume ''{}'' update with db size has been failed due to error", volumeId, e);
        }
    }

    /**
     * For eligible snapshots, fetches schema metadata from the agent and writes it to
     * DbScan/<snapshotId>.json. The scan is recorded as SUCCESS or FAILED, with an event and a
     * DB_SCAN_STATUS broadcast either way. An error text longer than 3000 characters keeps its
     * first 3000, and a null message stays null.
     */
    public void updateSnapshotWithDbMetadata(String snapshotId, String snapshotName, Volume parentVolume, SourceDatabase sourceDatabase, Vdb vdb, AuthInfo authInfo) {
        if (!isDbScanEligible(sourceDatabase, parentVolume, vdb)) return;
        logger.debug("updateSnapshotWithDbMetadata snapshotId = ''{}'' and sourceDatabaseId = ''{}'' and volumeId = ''{}''", snapshotId, sourceDatabase.getId(), parentVolume.getId());
        DbScanResultType resultType = DbScanResultType.SUCCESS;
        String dbScanErrorDescription = null;
        // The event component is "VDB" when metadata came from a running VDB, otherwise "TDE".
        String component = vdb != null ? "VDB" : "TDE";
        try {
            List<DbDefinition> metadata = askDbMetadataOnAgent(sourceDatabase, vdb);
            logger.debug("Successfully obtained db metadata = {} for snapshot id = {} and snapshot name = {} ", metadata, snapshotId, snapshotName);
            try {
                writeDbDefinitionsToFile(metadata, snapshotId);
                logger.debug("Successfully serialized db metadata on disk for snapshot id = {} and snapshot name = {} ", snapshotId, snapshotName);
                eventService.createEvent(new Event(
                        MessageFormat.format("Snapshot {0} has been successfully analysed", snapshotName),
                        EventSeverity.INFO,
                        component,
                        "Snapshot analysis",
                        component,
                        BroadcastMessage.Status.COMPLETE, authInfo
                ));
                broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.DB_SCAN_STATUS, authInfo.getToken(),
                        Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), mapper.createObjectNode().put("snapshotId", snapshotId), BroadcastMessage.Status.COMPLETE));
            } catch (Exception e) {
                logger.error("Could not serialize db metadata on disk for snapshot id = {} and snapshot name = {} due to error", snapshotId, snapshotName, e);
                throw e;
            }
        } catch (Exception e) {
            logger.error("Error happened due to retrieving database metadata and serializing on disc due to exception", e);
            eventService.createEvent(new Event(
                    MessageFormat.format("Failed to analyse snapshot {0}", snapshotName),
                    EventSeverity.ERROR,
                    component,
                    "Snapshot analysis",
                    component,
                    BroadcastMessage.Status.ERROR, authInfo
            ));
            broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.DB_SCAN_STATUS, authInfo.getToken(),
                    Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), mapper.createObjectNode().put("snapshotId", snapshotId), BroadcastMessage.Status.FAIL));
            resultType = DbScanResultType.FAILED;
            dbScanErrorDescription = e.getMessage() == null || e.getMessage().length() <= 3000 ? e.getMessage() : e.getMessage().substring(0, 3000);
        }
        volumeDao.updateSnapshotWithDbScanResults(snapshotId, resultType.name(), dbScanErrorDescription);
    }

    /**
     * Reads the JSON written by writeDbDefinitionsToFile from the DbScan directory under the
     * working directory. An absent file throws FileNotFoundException with the full path.
     */
    public List<DbDefinition> readDbDefinitionsFromFile(String snapshotId) throws IOException {
        String rootDir = new File(".").getCanonicalPath();
        Path outputPath = Paths.get(rootDir, "DbScan", snapshotId + ".json");
        File outputFile = outputPath.toFile();
        if (!outputFile.exists()) {
            throw new FileNotFoundException("Snapshot file not found: " + outputFile.getAbsolutePath());
        }
        return mapper.readValue(outputFile, new TypeReference<List<DbDefinition>>() {
        });
    }

    /**
     * Writes to the same path that readDbDefinitionsFromFile reads and creates DbScan on first
     * use. An existing file for the snapshot is replaced.
     */
    private void writeDbDefinitionsToFile(List<DbDefinition> dbDefinitions, String snapshotId) throws IOException {
        String rootDir = new File(".").getCanonicalPath();
        Path outputPath = Paths.get(rootDir, "DbScan", snapshotId + ".json");
        File outputFile = outputPath.toFile();

        // Ensure the parent directory exists, create it if it doesn't
        File parentDir = outputFile.getParentFile();
        if (!parentDir.exists()) {
            boolean created = parentDir.mkdirs();
            if (!created) {
                throw new IOException("Failed to create directory: " + parentDir.getAbsolutePath());
            }
        }

        mapper.writeValue(outputFile, dbDefinitions);
    }

    /**
     * Reads the PITR start marker from the source database's archive location and stores it only
     * when it parses. A missing marker or an unparsable value leaves the stored parameters
     * unchanged, and read or parse errors are only logged.
     */
    private void updatePitrParametersIfNeed(Volume parentVolume) {
        String sourceDatabaseId = parentVolume.getParentId();
        SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(sourceDatabaseId);
        if (sourceDatabase != null && sourceDatabase.getOraclePitrParameters() != null) {
            // For an archive source "/arch", the marker read is
            // "/arch/pitr_arch/pitr_init.timestamp".
            Path pitrInitTimestampPath = Paths.get(sourceDatabase.getOraclePitrParameters().getArchiveSource() + "/pitr_arch" + "/pitr_init.timestamp");
            if (Files.exists(pitrInitTimestampPath)) {
                try {
                    String pitrInitTimestampContent = FileUtils.readFileToString(pitrInitTimestampPath.toFile(), StandardCharsets.UTF_8);
                    if (StringUtil.isNotBlank(pitrInitTimestampContent)) {
                        DateTimeFormatter giPitrInitTimestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss XXX");
                        // The parse only validates the format, hours:minutes:seconds plus an
                        // offset such as "+02:00". The trimmed text is stored, not the parsed
                        // value.
                        ZonedDateTime.parse(pitrInitTimestampContent.trim(), giPitrInitTimestampFormatter);
                        sourceDatabase.getOraclePitrParameters().setInitTimestamp(pitrInitTimestampContent.trim());
                        daoAgentService.updateSourceDatabase(sourceDatabase);
                        logger.info("Oracle Point In Time Recovery for sourceDatabaseId={} created, initialize date {}", sourceDatabaseId, pitrInitTimestampContent);
                    }
                } catch (Exception e) {
                    logger.error("Error during update Oracle PITR for sourceDatabaseId {}, message: {}", pitrInitTimestampPath, e.getMessage());
                }
            }
        }
    }

    private void deleteVolumeRecordFromDb(String id) {
        if (logger.isTraceEnabled()) {
            logger.trace("remove volume from db: id = ''{}''", id);
        }
        volumeDao.deleteVolume(id);
        if (logger.isTraceEnabled()) {
            logger.trace("volume removed from db");
        }
    }

    public void addSnapshotRecordToDb(Snapshot snapshot) {
        logger.trace("save snapshot to db: {}", snapshot);
        volumeDao.addSnapshot(snapshot);
        logger.trace("snapshot saved to db");
    }

    private void deleteSnapshotRecordFromDb(String id) {
        logger.trace("remove snapshot from db: id = ''{}''", id);
        volumeDao.deleteSnapshot(id);
        logger.trace("snapshot removed from db");
    }

    /**
     * Throws when the parent volume already has a snapshot with exactly this name.
     */
    private void validateSnapshotName(String parentId, String snapshotName) throws AccServerException {
        logger.debug("validateSnapshotName parentId = ''{}'', snapshotName = ''{}''", parentId, snapshotName);
        logger.trace("get snapshot from db: parentId = ''{}'', name = ''{}''", parentId, snapshotName);
        Snapshot snapshot = volumeDao.getSnapshotByParentIdAndName(parentId, snapshotName);
        logger.trace("got snapshot from db: {}", snapshot);

        if (null != snapshot) {
            AccServerException e = new AccServerException(MessageFormat.format("Snapshot with the same name ''{0}'' already exists for this volume", snapshotName));
            logger.warn(e.getMessage());
            throw e;
        }
    }

    /**
     * Rejects a volume name that is already used under the same parent or is currently being created there.
     * For a clone, the name is also rejected if a clone of any sibling snapshot already uses it.
     */
    private void validateVolumeName(Volume volumeToCheck) throws AccServerException {
        logger.debug("validateVolumeName parentId = ''{}'', snapshotName = ''{}''", volumeToCheck.getParentId(), volumeToCheck.getName());

        Volume volume = getVolumeByParentIdAndName(volumeToCheck.getParentId(), volumeToCheck.getName());
        boolean volumeWithSameNameCurrentlyRunning = volumeToCheck.getName().equals(runningVolumes.get(volumeToCheck.getParentId()));

        String parentName;
        Volume parentVolume = getVolume(volumeToCheck.getParentId());
        if (null == parentVolume)
            parentName = "";
        else
            parentName = "'" + parentVolume.getName() + "'";

        if (null != volume || volumeWithSameNameCurrentlyRunning) {
            AccServerException e = new AccServerException(MessageFormat.format(
                    "{2} with the same name ''{0}'' already exists for this parent {1}", volumeToCheck.getName(),
                    parentName, null == volume ? "Clone" : volume.getType()));
            logger.warn(e.getMessage());
            throw e;
        }

        if (volumeToCheck.getType().equals(VolumeType.CLONE.name())) {
            String snapshotId = volumeToCheck.getParentId();
            Snapshot snap = getSnapshot(snapshotId);
            if (null == snap)
                return;
            List<Snapshot> snapshots = getSnapshots(snap.getParentId());
            for (Snapshot snapshot : snapshots) {
                Volume vol = getVolumeByParentIdAndName(snapshot.getId(), volumeToCheck.getName());
                if (null != vol) {
                    AccServerException e = new AccServerException(MessageFormat.format(
                            "Clone with the same name ''{0}'' already exists at Snapshot ''{1}''", volumeToCheck.getName(),
                            snapshot.getName()));
                    logger.warn(e.getMessage());
                    throw e;
                }
            }
        }

    }

    /**
     * validate that the given snapshot is not locked for delete.
     *
     * @param snapshotId the id of the snapshot to delete
     * @param isSilent   whether to validate volumes as well or not. true means not validate volumes therefore not
     *                   fail if this snapshot has volumes.
     * @return the snapshot if found
     */
    private Snapshot validateSnapshotForDeletion(String snapshotId, boolean isSilent) throws AccServerException {
        logger.debug("validateSnapshotForDeletion snapshotId = ''{}''", snapshotId);

        Snapshot snapshotToDelete = getSnapshot(snapshotId);
        if (null == snapshotToDelete) {
            throw new NotFoundException(MessageFormat.format("Snapshot with ID ''{0}'' was not found", snapshotId));
        }

        Set<LockActionEnum> lockActions = new HashSet<>();
        lockActions.add(LockActionEnum.DELETE);
        if (lockManager.isLocked(new LockObject(new InternalResource(snapshotToDelete.getId()), null, lockActions))) {
            throw new AccServerException(MessageFormat.format("The Snapshot ''{0}'' (id: {1}) is currently locked",
                    snapshotToDelete.getName(), snapshotToDelete.getId()));
        }

        // A duplicate's snapshot cannot be deleted while the duplicate has any snapshot, which
        // covers the snapshot being deleted itself.
        Volume volume = getVolume(snapshotToDelete.getParentId());
        if (volume.getType().equals(VolumeType.DUPLICATE.name()) && !Utils.isEmpty(getSnapshots(volume.getId()))) {
                throw new AccServerException("Can not delete duplicate’s snapshot.");
        }

        if (!isSilent) {
            List<Volume> volumes = getVolumes(snapshotToDelete.getId());
            if (!Utils.isEmpty(volumes)) {
                throw new AccServerException(MessageFormat.format("Snapshot ''{0}'' (id:{1}) could not be deleted because it has nested volumes", snapshotToDelete.getName(), snapshotToDelete.getId()));
            }
        }

        return snapshotToDelete;
    }

    /**
     * Resets the NFS server through the pool utilities and records an INFO event attributed to
     * SYSTEM.
     */
    public void resetNfsServer() throws IOException, InterruptedException {
        zfsUtilsService.resetNfsServer();
        eventService.createEvent(new Event("reset Nfs server has been executed", EventSeverity.INFO, ComponentType.SERVICE, EventAction.SYNCHRONIZATION, "---", "---", EventAction.SYNCHRONIZATION.name(), "SYSTEM"));
    }

    /**
     * Loads the source agent, applies its class properties and token, and sends the phase for the
     * volume. Agent errors propagate to the snapshot worker.
     */
    protected void sendBackupCommandToGiAgent(String volumeId, SourceDatabase sourceDatabase, BackupPhase phase) throws Exception {
        logger.debug("sendBackupCommandToGiAgent sourceDatabaseId = ''{}'', {}", sourceDatabase.getId(), phase);

        logger.trace("got srcDatabase from db: {}", sourceDatabase);
        logger.trace("get srcAgent from db: id = ''{}''", sourceDatabase.getAgentId());
        Agent agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
        logger.trace("got srcAgent from db: {}", agent);
        agent.setProperties(getPropertiesForAgent(agent.getClass()));

        String giAgentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);

        httpUtilsService.sendBackupCommandToGiAgent(volumeId, agent, sourceDatabase, giAgentAuthToken, phase);
    }

    // Asks the source agent for the size of the source database
    private VolumeDbSize askDbSizeOnAgent(String sourceDatabaseId, String volumeId) {
        try {
            logger.debug("askDbSizeOnAgent volumeId = ''{}''", volumeId);

            logger.trace("get srcDatabase from db: id = ''{}''", sourceDatabaseId);
            SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(sourceDatabaseId);
            logger.trace("got srcDatabase from db: {}", sourceDatabase);
            // Missing records and the Oracle standby type return ALLOWED with an explanation
            // instead of a size. Only DbSizeThrirdPartyLibException yields FORBIDDEN, and any
            // other error yields ALLOWED with its message.
            if (sourceDatabase == null) {
                return VolumeDbSize.of(volumeId, VolumeSanctions.ALLOWED.getValue(), "Internal error: could not retrieve Source Database from DB");
            }

            if (sourceDatabase.getType().equals(SourceDatabaseType.GI_RMAN_STANDBY.name())) {
                return VolumeDbSize.of(volumeId, VolumeSanctions.ALLOWED.getValue(), "DB size calculation is not supported for this type");
            }

            Agent agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
            logger.trace("got srcAgent from db: {}", agent);

            if (agent == null) {
                return VolumeDbSize.of(volumeId, VolumeSanctions.ALLOWED.getValue(), "Internal error: could not retrieve Agent from DB");
            }
            agent.setProperties(getPropertiesForAgent(agent.getClass()));

            String giAgentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);

            return VolumeDbSize.of(volumeId, httpUtilsService.sendDbSizeRequestToAgent(agent, sourceDatabase, giAgentAuthToken), null);
        } catch (DbSizeThrirdPartyLibException e) {
            logger.error("Could not define db size for volume {} due to error",  volumeId,  e);
            return VolumeDbSize.of(volumeId, VolumeSanctions.FORBIDDEN.getValue(), e.getMessage());
        } catch (Exception e) {
            logger.error("Could not define db size for volume {} due to error",  volumeId,  e);
            return VolumeDbSize.of(volumeId, VolumeSanctions.ALLOWED.getValue(), e.getMessage());
        }
    }
    
    /**
     * Uses the target agent of the VDB's DB home when a VDB exists, otherwise the source agent. An
     * absent agent throws AccServerException. Every failure is logged against the home or source
     * id and rethrown.
     */
    private List<DbDefinition> askDbMetadataOnAgent(@NotNull SourceDatabase sourceDatabase, Vdb vdb) throws DbSizeThrirdPartyLibException {
        DstDBHome dstDBHome = null;
        try {
            logger.debug("askDbMetadataOnAgent");
            String agentId;
            Agent agent;
            if (vdb != null) {
                dstDBHome = daoAgentService.getDstDbHome(vdb.getDstDbHomeId());
                agentId = dstDBHome.getDstAgentId();
                agent = daoAgentService.getTargetAgent(agentId);
            } else {
                agentId = sourceDatabase.getAgentId();
                agent = daoAgentService.getSourceAgent(agentId);
            }
            logger.trace("got agent from db: {}", agent);
            if (agent == null) {
                throw new AccServerException(MessageFormat.format("Could not retrieve Agent from DB by its id {0}", agentId));
            }
            agent.setProperties(getPropertiesForAgent(agent.getClass()));
            String agentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);

            return httpUtilsService.sendDbMetadataRequestToAgentAndGetResults(agent, agentAuthToken, sourceDatabase, dstDBHome, vdb);

        } catch (Exception e) {
            if (dstDBHome != null) {
                logger.error("Could not receive db metadata on agent for DstDBHome Id {} due to error", dstDBHome.getId(), e);
            } else {
                logger.error("Could not receive db metadata on agent for sourceDatabase Id {} due to error", sourceDatabase.getId(), e);
            }
            throw e;
        }
    }

    // Sends the backup phase command to the agent of the VDB's target DB home; errors are only logged
    private void sendBackupCommandToDstAgent(Vdb vdb, SourceDatabase sourceDatabase, BackupPhase phase) {
        logger.debug("sendBackupCommandToDstAgent {}, {}", vdb, phase);
        try {
            logger.trace("get dstDatabase from db: id = ''{}''", vdb.getDstDbHomeId());
            DstDBHome dstDBHome = daoAgentService.getDstDbHome(vdb.getDstDbHomeId());
            logger.trace("got dstDatabase from db: {}", dstDBHome);
            // A VDB whose DB home record is gone gets no backup command.
            if (null == dstDBHome)
                return;

            logger.trace("get dstAgent from db: id = ''{}''", dstDBHome.getDstAgentId());
            Agent dstAgent = daoAgentService.getTargetAgent(dstDBHome.getDstAgentId());
            logger.trace("got dstAgent from db: {}", dstAgent);
            dstAgent.setProperties(getPropertiesForAgent(dstAgent.getClass()));

            String dstAgentAuthToken = httpUtilsService.getAuthTokenForAgent(dstAgent);

            httpUtilsService.sendBackupCommandToDstAgent(dstAgent, vdb, sourceDatabase, dstDBHome, dstAgentAuthToken, null, null, dstDBHome.getType(), phase);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Human-readable label used in messages and events. Types not named here, such as CLONE, read
     * as "VDB".
     */
    public String getVolumeTypeHumanReadable(Volume volume) {
        String volumeType = "VDB";
        if (volume.getType().equals(VolumeType.DUPLICATE.name())) {
            volumeType = "Duplicate";
        } else if (volume.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name())) {
            volumeType = "Golden Image (Native SQL Server Backup)";
        } else if (volume.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name())) {
            volumeType = "Golden Image (AWS MSSQL RDS)";
        } else if (volume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name())) {
            volumeType = "Golden Image (Azure MSSQL)";
        } else if (volume.getType().equals(VolumeType.GI_LIVE.name()) || volume.getType().equals(VolumeType.GI_RMAN.name()) || volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name()) || volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name())) {
            volumeType = "Golden Image";
        } else if (volume.getType().equals(VolumeType.MYSQL_GI_XTRA_BACKUP.name())) {
            volumeType = "Golden Image (Mysql XTRA Backup)";
        } else if (volume.getType().equals(VolumeType.RDS_MYSQL_GI.name())) {
            volumeType = "Golden Image (AWS RDS/Aurora MySQL)";
        } else if (volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
            volumeType = "Golden Image (PostgreSQL Native Backup)";
        }
        return volumeType;
    }

    /**
     * Throws unless the action list for the snapshot's current key contains the requested action.
     * message completes the "You don't have permission for" text.
     */
    private void validateSnapshotActionForUser(Snapshot snapshot, AuthInfo authInfo, SnapshotActionEnum snapshotAction, String message) {
        SnapshotActionKey actionKey = getActionKeyByUserAndSnapshot(snapshot, authInfo);
        List<SnapshotActionEnum> snapshotActions = lvmPermissionHelper.getSnapshotActionsByKey(actionKey);
        if (!snapshotActions.contains(snapshotAction)) {
            throw new AccServerException("You don't have permission for " + message);
        }
    }

    /**
     * Same check as for snapshots, using the volume's current action key.
     */
    private void validateVolumeActionForUser(Volume volume, AuthInfo authInfo, VolumeActionEnum volumeAction, String message) {
        VolumeActionKey actionKey = getActionKeyByUserAndVolume(volume, authInfo);
        List<VolumeActionEnum> volumeActions = lvmPermissionHelper.getVolumeActions(actionKey);
        if (!volumeActions.contains(volumeAction)) {
            throw new AccServerException("You don't have permission for " + message);
        }
    }
    /**
     * Resolves the volume and the auth info from a raw token before checking.
     */
    public void validateVolumeActionForUser(String volumeId, String authToken, VolumeActionEnum volumeAction, String message) {
        validateVolumeActionForUser(getVolume(volumeId), authenticationService.getAuthInfo(authToken), volumeAction, message);
    }


    /**
     * Finds the roles that can receive a share by climbing from the snapshot's volume to its
     * source database.
     */
    public List<Role> getRoles4Share(String snapshotId, AuthInfo authInfo) {
        if (logger.isDebugEnabled()) {
            logger.debug("getRoles4Share");
        }
        Snapshot snapshot = getSnapshot(snapshotId);
        if (null == snapshot) {
            throw new NotFoundException("Can't find Snapshot with ID:" + snapshotId);
        }
        String srcDbId = getSrcDatabaseIdForVolume(snapshot.getParentId());
        if (Utils.isEmpty(srcDbId)) {
            throw new NotFoundException("Can't find SourceDB");
        }

        return userPermissionsService.getRolesBySrcDbId(srcDbId);
    }

    /**
     * True when any direct child of the source database is a golden-image type.
     */
    public boolean isGiCreatedFor(String srcDatabaseId) {
        return getVolumes(srcDatabaseId).stream().anyMatch(v -> VolumeType.valueOf(v.getType()).isGiVolume());
    }

    /**
     * True only while a createVolume worker for this parent is running, whatever the type of the
     * volume being created.
     */
    public boolean isGiCreating(String srcDatabaseId) {
        return runningVolumes.containsKey(srcDatabaseId);
    }
}
