/*
 * Drives the lifecycle of virtual databases (VDBs) built on clone volumes: creating the clone and
 * optionally starting it, starting and stopping the database through a destination agent over
 * HTTP, attaching VDBs to an external masking service, running per-VDB db exporter containers, and
 * reporting connection health. Start and stop both take LockManager locks on the volume and send
 * one request to the agent. They then hand off to a background thread that polls the agent until
 * it reports a terminal status and releases the locks when it ends. They share in-memory state:
 * runningVdbs for VDBs whose start is underway or done, forceStoppedVdbs for VDBs being force
 * stopped, runtimeVdbHistory for the last runtime outcome, and checkObjectStateHolder for
 * throttled health checks. Connection details stored as EXTRA_INFO by startVdb or getVdbInfo are
 * read back by caption and label in the masking and exporter methods.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.AclOperationEnum;
import com.valnetra.server.enums.AgentProcessStatus;
import com.valnetra.server.enums.AgentType;
import com.valnetra.server.enums.DatabaseType;
import com.valnetra.server.enums.DatabaseTypeMasking;
import com.valnetra.server.enums.DbConnectionState;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.InfoType;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.LogStatusEnum;
import com.valnetra.server.enums.MaskingCreationType;
import com.valnetra.server.enums.MaskingOptimizationType;
import com.valnetra.server.enums.MaskingStatus;
import com.valnetra.server.enums.PoolType;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.enums.VdbStatus;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.enums.ZfsSyncType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.AgentException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.exceptions.ErrorStateException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.exceptions.UnknownStateException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.CloudAgent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.ExternalResource;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.LogHistory;
import com.valnetra.server.model.OraclePitrParameters;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.VdbMaskingInfo;
import com.valnetra.server.model.VdbRefreshMetadata;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.model.representation.AsyncInfo;
import com.valnetra.server.model.representation.MaskingConfiguration;
import com.valnetra.server.model.representation.MaskingEnvironment;
import com.valnetra.server.model.representation.MaskingParameters;
import com.valnetra.server.model.representation.MaskingProcess;
import com.valnetra.server.model.representation.MaskingScheme;
import com.valnetra.server.model.representation.ObjectHistory;
import com.valnetra.server.model.representation.ProcessInfoHolderDto;
import com.valnetra.server.model.representation.request.CreateVdbRequest;
import com.valnetra.server.model.representation.request.CreateVolumeRequest;
import com.valnetra.server.model.representation.request.MaskVdbRequest;
import com.valnetra.server.model.representation.request.MaskingAuthRequest;
import com.valnetra.server.model.representation.request.MaskingCreateDataEnvironmentRequest;
import com.valnetra.server.model.representation.request.MaskingCreateDataSourceRequest;
import com.valnetra.server.model.representation.request.MaskingSensitiveSearchRequest;
import com.valnetra.server.model.representation.request.RefreshSchedule;
import com.valnetra.server.model.representation.request.StartVdbRequest;
import com.valnetra.server.model.representation.request.UpdateVolumeRequest;
import com.valnetra.server.model.representation.response.AgentProcessStatusResponse;
import com.valnetra.server.model.representation.response.CheckObjectState;
import com.valnetra.server.model.representation.response.CheckStatusesResponse;
import com.valnetra.server.model.representation.response.MaskingCreateDataEnvironmentResponse;
import com.valnetra.server.model.representation.response.MaskingCreateDataSourceResponse;
import com.valnetra.server.model.representation.response.MaskingSensitiveSearchResponse;
import com.valnetra.server.model.representation.response.VdbWithStatusResponse;
import com.valnetra.server.model.representation.self_service.StatusShort;
import com.valnetra.server.model.representation.self_service.VolumeStatus;
import com.valnetra.server.utils.DBUtils;
import com.valnetra.server.utils.Utils;
import com.valnetra.server.validaton.ActionValidator;
import com.valnetra.server.validaton.ValidationUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import io.prometheus.client.SimpleTimer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VdbService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(VdbService.class);
    /**
     * Advanced parameter names whose values are customer script paths. Each has a partner in
     * OS_SCRIPT_FILE_CONTENTS named by appending "FileContent". createFilesAndModifyPaths builds
     * that partner name by plain string concatenation, so the two sets must stay aligned name for
     * name.
     */
    public static final Set<String> OS_SCRIPT_PATHS = Sets.newHashSet("PreOsScriptPath", "PostOsScriptPath", "PostSqlScriptPath");
    /**
     * Parameters carrying Base64 script bodies. startVdb writes them to files and then drops them
     * from the list sent to the agent, while getAllVdbWithStatus still returns both kinds to its
     * caller.
     */
    public static final Set<String> OS_SCRIPT_FILE_CONTENTS = Sets.newHashSet("PreOsScriptPathFileContent", "PostOsScriptPathFileContent", "PostSqlScriptPathFileContent");
    
    /**
     * Scales the stop polling limit for RAC-to-RAC homes: with the default 60 attempts of 5
     * seconds, 60 × 10 = 600 attempts, about 50 minutes instead of 5.
     */
    public static final int RAC_TO_RAC_DURATION_MULTIPLIER = 10;
    /**
     * Field names inside the UI response nodes stored as object info: each section has a caption
     * and a data array, and each entry in that array carries a label and a value;
     * findJsonNodeByCaption and getJsonNodeValue read these keys.
     */
    private static final String LABEL = "label";
    private static final String VALUE = "value";
    private static final String DATA = "data";
    private static final String CAPTION = "caption";
    /**
     * Labels looked up inside a connection-info data array. getJsonNodeValue compares them with
     * String.equals, so case and spacing must match the stored labels exactly, or the lookup
     * throws IllegalArgumentException.
     */
    private static final String HOST = "Host";
    private static final String PORT = "Port";
    private static final String SERVICE = "Service";
    private static final String USERNAME = "Username";
    private static final String PASSWORD = "Password";
    private static final String CONNECTION_INFO = "Connection Info";
    private static final String CLUSTER_NAME = "Cluster name";
    private static final String DATABASE_NAME = "Database name";
    /**
     * The leading and trailing slashes let this be placed directly between a volume source path
     * and a bare script file name.
     */
    private static final String CUSTOMER_SCRIPTS_SUBDIRECTORY = "/customer_scripts/";

    private final VolumeDao volumeDao;
    private final DaoAgentService daoAgentService;
    private final BroadcastManager broadcastManager;
    private final LockManager lockManager;
    private final PoolService poolService;
    private final LvmService lvmService;
    private final InfoService infoService;
    private final HttpUtilsService httpUtilsService;
    private final AdvancedParamsService advancedParamsService;
    private final LogService logService;
    private final MsSqlUtilsService msSqlUtilsService;
    private final MaskingService maskingService;
    private final DockerService dockerService;
    private final MetricService metricService;
    private final DatabasesService databasesService;
    /**
     * Seconds slept before each agent status poll in both the start and the stop loops. It also
     * turns attempt counts into the seconds shown in log and error messages.
     */
    private int waitPeriodSec = 5;
    /**
     * Start polling gives up after this many polls: at 5 seconds each, 400 polls allow about 2000
     * seconds, roughly 33 minutes, before doRequestPeriodicallyForStart ends with a non-UP status.
     */
    private int maxWaitAttemptsStart = 400;
    /**
     * Stop polling limit for ordinary homes; RAC-to-RAC homes multiply it by
     * RAC_TO_RAC_DURATION_MULTIPLIER.
     */
    private int maxWaitAttemptsStop = 60;
    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
     */
    public final static int maxStopTimeout = 5 * 60 * 1000;

    /**
     * VDBs whose start task has begun, keyed by VDB id. The start task adds the entry before
     * waiting for the agent and removes it on failure. The stop thread removes it once the agent
     * reports the database down. Port conflict checks, force stop of a VDB with no saved record,
     * and the PITR share host list all read it.
     */
    private final Map<String, Vdb> runningVdbs;
    /**
     * IDs of VDBs with a force stop underway. While an id is here, broadcastVdbProgress sends
     * nothing for it, so a start task that is still polling does not overwrite the stop messages.
     * The stop thread clears the id in its finally block.
     */
    private final Set<String> forceStoppedVdbs = ConcurrentHashMap.newKeySet();
    /**
     * Last runtime outcome per VDB id (IN_PROGRESS, COMPLETED or ERROR), as written by the start
     * task. This class only adds or replaces entries, and getAllRunningVdbIds selects the
     * COMPLETED ones.
     */
    private final Map<String, VolumeStatus> runtimeVdbHistory = new ConcurrentHashMap<>();
    /**
     * Single worker, so the exporter start and stop batches submitted here run one at a time in
     * submission order.
     */
    private final ExecutorService dockerExecutor = Executors.newSingleThreadExecutor();
    /**
     * Cache of the most recent connection check per VDB id. vdbObjectStates uses it to avoid
     * checking more often than the configured interval, and the stop thread drops the entry when a
     * VDB stops.
     */
    private final Map<String, CheckObjectState> checkObjectStateHolder = new ConcurrentHashMap<>();

    @Inject
    public VdbService(ServerAppConfiguration configuration,
                      SettingsService settingsService,
                      EventService eventService,
                      VolumeDao volumeDao,
                      DaoAgentService daoAgentService,
                      BroadcastManager broadcastManager,
                      LockManager lockManager,
                      PoolService poolService,
                      LvmService lvmService,
                      InfoService infoService,
                      HttpUtilsService httpUtilsService,
                      AdvancedParamsService advancedParamsService,
                      LogService logService,
                      MsSqlUtilsService msSqlUtilsService, MaskingService maskingService,
                      DockerService dockerService,
                      MetricService metricService,
                      DatabasesService databasesService) {
        // Passes null for runningVdbs so the other constructor creates a fresh ConcurrentHashMap;
        // the injected instance therefore starts with no running VDBs.
        this(configuration, settingsService, eventService, volumeDao, daoAgentService, broadcastManager,
                lockManager, poolService, lvmService, infoService, httpUtilsService, advancedParamsService,
                logService, msSqlUtilsService, maskingService, dockerService, null, metricService, databasesService);
    }

    /**
     * Same wiring, but the caller can supply the running-VDB map so that it is shared or
     * preloaded.
     */
    public VdbService(ServerAppConfiguration configuration,
                      SettingsService settingsService,
                      EventService eventService,
                      VolumeDao volumeDao,
                      DaoAgentService daoAgentService,
                      BroadcastManager broadcastManager,
                      LockManager lockManager,
                      PoolService poolService,
                      LvmService lvmService,
                      InfoService infoService,
                      HttpUtilsService httpUtilsService,
                      AdvancedParamsService advancedParamsService,
                      LogService logService,
                      MsSqlUtilsService msSqlUtilsService,
                      MaskingService maskingService,
                      DockerService dockerService,
                      Map<String, Vdb> runningVdbs,
                      MetricService metricService,
                      DatabasesService databasesService) {
        super(configuration, settingsService, eventService);
        this.volumeDao = volumeDao;
        this.daoAgentService = daoAgentService;
        this.broadcastManager = broadcastManager;
        this.lockManager = lockManager;
        this.poolService = poolService;
        this.lvmService = lvmService;
        this.infoService = infoService;
        this.httpUtilsService = httpUtilsService;
        this.advancedParamsService = advancedParamsService;
        this.logService = logService;
        this.msSqlUtilsService = msSqlUtilsService;
        // A concurrent map is needed because request threads, start executor tasks and stop
        // threads all read and write it.
        this.runningVdbs = Objects.nonNull(runningVdbs) ? runningVdbs : new ConcurrentHashMap<>();
        this.maskingService = maskingService;
        this.dockerService = dockerService;
        this.metricService = metricService;
        this.databasesService = databasesService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    /**
     * Create volume and optionally start VDB
     *
     * @return async info holding the new volume ID
     */
    public AsyncInfo createVdb(CreateVdbRequest createVdbRequest, AuthInfo authInfo)
            throws AccServerException, ResourceLockException {
        // The main pool's utilization is checked before the request is validated or anything is
        // created.
        poolService.checkCriticalUtilization(MAIN_POOL);
        // Captures the start time so that the timeout event in the start thread can report the
        // elapsed time.
        ProcessInfoHolderDto processInfoHolderDto = new ProcessInfoHolderDto();
        ValidationUtils.validate(createVdbRequest);
        CreateVolumeRequest createVolumeRequest = createVdbRequest.getCreateVolumeRequest();
        ValidationUtils.validate(createVolumeRequest);
        // Must run before the Volume is built, because it may replace the request's parentId with
        // a snapshot chosen by PITR time.
        chooseSnapshotAutomaticallyIfOraclePitrIsEnabled(createVdbRequest);

        // The id is null here; lvmService.createVolume assigns it and returns it under "volume_id"
        // in the AsyncInfo node.
        Volume volume = new Volume(
                null,
                createVolumeRequest.getParentId(),
                createVolumeRequest.getType(),
                createVolumeRequest.getName(),
                createVolumeRequest.getDescription(),
                null,
                null,
                null,
                createVolumeRequest.getSnapshotInterval(),
                createVdbRequest.isEncryptionEnabled(),
                createVdbRequest.isDbScanEnabled()
        );
        volume.setStartImmediately(createVdbRequest.isStartImmidiately());
        // A clone of a masked snapshot is marked masked too. When getSnapshot yields null, the
        // volume keeps its default flag.
        Snapshot parentSnapshot = lvmService.getSnapshot(createVolumeRequest.getParentId());

        if (Objects.nonNull(parentSnapshot)) {
            volume.setMasked(parentSnapshot.isMasked());
        }
        // The schedule is stored as a JSON node. getInterval() and getRetentionInterval() are
        // dereferenced for name(), so both must be set whenever a schedule is sent.
        if (null != createVolumeRequest.getSnapshotSchedule()) {
            RefreshSchedule createSnapshotSchedule = createVolumeRequest.getSnapshotSchedule();
            ObjectNode createSnapshotData = mapper.createObjectNode()
                    .put("cronExpression", createSnapshotSchedule.getCronExpression())
                    .put("interval", createSnapshotSchedule.getInterval().name())
                    .put("count", createSnapshotSchedule.getCount())
                    .put("startFromDate", createSnapshotSchedule.getStartFromDate())
                    .put("retentionCount", createSnapshotSchedule.getRetentionCount())
                    .put("retentionInterval", createSnapshotSchedule.getRetentionInterval().name());

            volume.setRefreshSchedule(createSnapshotData);
        }
        // The returned AsyncInfo carries the new id. The immediate-start thread below does not
        // assume the clone is ready; it waits until the clone is listed and unlocked.
        AsyncInfo result = lvmService.createVolume(volume, authInfo.getToken(), authInfo.getUserInfo(), createVdbRequest.getStartVdbRequest().getMainPoolVdbCustomId());
        String newVolumeId = result.getObjectNode().get("volume_id").asText();
        // Records the mapping from the new volume id to the requested VDB name in object history,
        // before any start attempt.
        eventService.createObjectHistory(new ObjectHistory(newVolumeId, ObjectHistory.ObjectType.VDB.name(), ObjectHistory.OperationType.OBJECT_ID_TO_NAME.name(),
                createVdbRequest.getStartVdbRequest().getName(), new Timestamp(System.currentTimeMillis()), new Timestamp(System.currentTimeMillis())));

        if (createVdbRequest.isStartImmidiately()) {
            // Runs on a plain thread so the request returns as soon as the volume id is known. It
            // polls once per second, at most 50 times (about 50 seconds), until a CLONE volume
            // with the new id appears and no CREATE_CLONE lock remains on it, then starts the VDB.
            Thread thread = new Thread(() -> {
                int attemptsNo = 50;
                Set<LockActionEnum> lockActions = new HashSet<>();
                lockActions.add(LockActionEnum.CREATE_CLONE);
                // Describes the CREATE_CLONE lock on the new volume; isLocked on it tells whether
                // creation still holds the volume.
                LockObject lockObject = new LockObject(new InternalResource(newVolumeId), null, lockActions);
                List<Volume> tmpVolumes;
                do {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag; the loop still goes on to its next check
                        // rather than exiting.
                        Thread.currentThread().interrupt();
                    }

                    tmpVolumes = lvmService.getAllVolumes()
                            .stream()
                            .filter(giVolume -> giVolume.getType().equals(VolumeType.CLONE.name()))
                            .filter(giVolume -> giVolume.getId().equals(newVolumeId))
                            .collect(Collectors.toList());
                } while (--attemptsNo > 0 && (tmpVolumes.isEmpty() || lockManager.isLocked(lockObject)));

                // A positive counter means the loop ended because the clone became ready, not
                // because the attempts ran out.
                if (attemptsNo > 0) {
                    StartVdbRequest origStartVdbRequest = createVdbRequest.getStartVdbRequest();
                    // The start request is rebuilt with the new clone's id as its volume id; every
                    // other field is copied from the original.
                    StartVdbRequest startVdbRequest = new StartVdbRequest(
                            origStartVdbRequest.getName(),
                            origStartVdbRequest.getDescription(),
                            newVolumeId,
                            origStartVdbRequest.getDstDbHomeId(),
                            origStartVdbRequest.getDbSid(),
                            origStartVdbRequest.getDbPort(),
                            origStartVdbRequest.getAdvancedParams(),
                            origStartVdbRequest.getRacInstances(),
                            origStartVdbRequest.getParallelProcesses(),
                            origStartVdbRequest.getDatafileRenameFrom(),
                            origStartVdbRequest.getDatafileRenameTo(),
                            origStartVdbRequest.getOraclePitrParameters(),
                            origStartVdbRequest.getMainPoolVdbCustomId(),
                            origStartVdbRequest.getVdbRefreshMetadata(),
                            origStartVdbRequest.getStoppedVdbVolumeId()
                    );
                    try {
                        // CREATE history is recorded as Success before the start is attempted,
                        // because the clone itself exists at this point.
                        eventService.createObjectHistory(new ObjectHistory(newVolumeId, ObjectHistory.ObjectType.VDB.name(), ObjectHistory.OperationType.CREATE.name(),
                                "Success", new Timestamp(System.currentTimeMillis()), null));
                        // Goes through the two-argument overload, so the license check runs before
                        // the start.
                        startVdb(startVdbRequest, authInfo);
                    } catch (Exception ex) {
                        String errorMessage = MessageFormat.format("Failed to start VDB {0} due to {1}", volume.getName(), ExceptionUtils.getMessage(ex));
                        broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.VDB, authInfo.getToken(),
                                Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                                mapper.createObjectNode().put("message", errorMessage), BroadcastMessage.Status.ERROR));
                        logger.warn("Can not start VDB ''{}'' (Id={}). Error: {}", volume.getName(), newVolumeId, ex.getMessage());
                        // On start failure, the store volume named in the refresh metadata is
                        // deleted so it is not left behind; the error has already been broadcast
                        // to the user above.
                        deleteStoreVolume(startVdbRequest.getVdbRefreshMetadata(), authInfo);
                    }
                } else {
                    // Reached when 50 polls pass without a ready clone; no start is attempted and
                    // only an event is recorded.
                    logger.warn("Can not create Volume ''{}'' (Id={}).", volume.getName(), newVolumeId);
                    eventService.createEvent(new Event(MessageFormat.format("Failed to create VDB {0}", volume.getName()), EventSeverity.INFO,
                            "VDB", "Create VDB", createVdbRequest.getStartVdbRequest().getName(), BroadcastMessage.Status.COMPLETE, authInfo), processInfoHolderDto.calculateElapsedTime());
                }
            });
            thread.start();
        } else {
            // Without an immediate start, the CREATE history is written right away instead of by
            // the start thread.
            eventService.createObjectHistory(new ObjectHistory(
                    result
                            .getObjectNode()
                            .get("volume_id")
                            .asText(),
                    ObjectHistory.ObjectType.VDB.name(),
                    ObjectHistory.OperationType.CREATE.name(),
                    "Success",
                    new Timestamp(System.currentTimeMillis()),
                    null
            ));
        }

        return result;
    }

    /**
     * Applies only when the start request carries Oracle PITR parameters and cloud mode is off. It
     * requires both a PITR time and an archive source, and converts the time to the server zone.
     * It then replaces the requested parent snapshot with the first snapshot of the same GI volume
     * created before that time plus 30 seconds. When no snapshot qualifies it throws
     * AccServerException.
     */
    private void chooseSnapshotAutomaticallyIfOraclePitrIsEnabled(CreateVdbRequest createVdbRequest) {
        if (createVdbRequest.getStartVdbRequest() != null && createVdbRequest.getStartVdbRequest().getOraclePitrParameters() != null && !isCloudMode()) {
            if (StringUtils.isBlank(createVdbRequest.getStartVdbRequest().getOraclePitrParameters().getVdbPitrTime()) ||
                    StringUtils.isBlank(createVdbRequest.getStartVdbRequest().getOraclePitrParameters().getArchiveSource())) {
                throw new AccServerException("The Oracle PITR VDB cannot start without defined 'vdbPitrTime' and 'archiveSource'.");
            }

            OraclePitrParameters oraclePitrParameters = createVdbRequest.getStartVdbRequest().getOraclePitrParameters();

            LocalDateTime expectedPitrDate;
            try {
                // The pattern needs a space and a zone offset after the seconds, such as "+02:00";
                // any parse failure, including a missing offset, becomes the malformed-time error
                // below.
                ZonedDateTime originalPitrDate = ZonedDateTime.parse(oraclePitrParameters.getVdbPitrTime(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss XXX"));
                // Snapshot timestamps are compared as local server time, so the instant is moved
                // to the default zone first: 10:15:00 +02:00 on a UTC server becomes 08:15:00.
                ZonedDateTime originalPitrDateWithServerTZ = originalPitrDate.withZoneSameInstant(TimeZone.getDefault().toZoneId());
                // The 30-second margin also admits snapshots taken just after the requested time:
                // for 08:15:00 the cutoff is 08:15:30.
                expectedPitrDate = originalPitrDateWithServerTZ.plusSeconds(30).toLocalDateTime();
            } catch (Exception e) {
                throw new AccServerException(MessageFormat.format("The Oracle ''vdbPitrTime'' for VDB startup is malformed. Expect ''{0}'' to be formated as ''{1}''",
                        oraclePitrParameters.getVdbPitrTime(), "yyyy-MM-dd HH:mm:ss XXX"));
            }

            // The requested snapshot's parent is the GI volume, and every snapshot of that GI
            // volume is a candidate, not only the requested one.
            Snapshot parentSnapshot = lvmService.getSnapshot(createVdbRequest.getCreateVolumeRequest().getParentId());
            String parentId = parentSnapshot.getParentId();

            List<Snapshot> snapshots = lvmService.getSnapshots(parentId);
            // Reversing before findFirst picks the first qualifying snapshot in the reverse of
            // getSnapshots' order; if that order is oldest first, the result is the newest
            // snapshot before the cutoff.
            Collections.reverse(snapshots);
            Optional<Snapshot> optionalSnapshot = snapshots.stream()
                    .filter(snapshot -> snapshot.getCreatedAt().before(Timestamp.valueOf(expectedPitrDate)))
                    .findFirst();
            if (!optionalSnapshot.isPresent()) {
                throw new AccServerException(MessageFormat.format("Cannot find snapshot created before ''{0}''", oraclePitrParameters.getVdbPitrTime()));
            }

            // The request is changed in place, so createVdb reads the chosen snapshot id when it
            // builds the volume.
            createVdbRequest.getCreateVolumeRequest().setParentId(optionalSnapshot.get().getId());
        }
    }

    /**
     * Start VDB
     *
     * @return node with the broadcast topic
     */
    public ObjectNode startVdb(StartVdbRequest vdbRequest, AuthInfo authInfo)
            throws ResourceLockException, ConflictException, AgentException {
        // Checks the license against the GI volume behind the requested volume, then delegates
        // with volume-action validation turned on.
        eventService.checkEventForLicenseEligibility(Collections.singletonList(
                ActionValidator.of(() -> lvmService.getGiVolumeBy(vdbRequest.getVolumeId()).getId(),
                        eventService::validateLicenseAgainstGi)));

        return startVdb(vdbRequest, authInfo, true);
    }

    /**
     * Start VDB
     *
     * @return node with the broadcast topic
     */
    public ObjectNode startVdb(StartVdbRequest vdbRequest, AuthInfo authInfo, boolean validateVolActions)
            throws ResourceLockException, ConflictException, AgentException {
        logger.debug("startVdb {}, userInfo = ''{}''", vdbRequest, authInfo.getUserInfo());
        // startTime is kept for the START history entry that the task writes on success. The
        // metrics timer begun below is closed by endVdbStartUp only on success; both failure paths
        // record failVdb instead.
        final Timestamp startTime = new Timestamp(System.currentTimeMillis());
        ProcessInfoHolderDto processInfoHolderDto = new ProcessInfoHolderDto();
        // Start metrics measure
        SimpleTimer timer = metricService.beginVdbStartup();

        // For a RAC start, the DB home of the first listed instance replaces the requested
        // dstDbHomeId, so every later lookup and lock in this method uses that home.
        if (vdbRequest.getRacInstances() != null && !vdbRequest.getRacInstances().isEmpty()) {
            Map<String, DstDBHome> dstDbHomeByRacInstanceName = lvmService.mapDstOracleHomeByRacInstanceName(vdbRequest.getRacInstances());
            String firstDstDbHomeId = dstDbHomeByRacInstanceName
                    .get(vdbRequest.getRacInstances().get(0))
                    .getId();
            vdbRequest.setDstDbHomeId(firstDstDbHomeId);
        }

        // Read before any lock is taken. 0, which is also the fallback for an unparsable setting,
        // means the start task is never cancelled.
        int startVdbDurationSec = getStartVdbDurationSec(authInfo.getToken());

        String lockKey = null;
        SourceDatabase sourceDatabase = null;
        String dstDbHomeLockKey = null;
        try {
            // First lock: START_VDB on the destination DB home, so two starts on the same home
            // cannot run together. It is released by the start task's finally block, or by the
            // outer catch when the start fails before the task is submitted.
            LockObject dstDbHomeLockObject = new LockObject(null,
                    new ExternalResource(vdbRequest.getDstDbHomeId()),
                    Sets.newHashSet(LockActionEnum.START_VDB));
            dstDbHomeLockKey = settingsService.getNewId();
            if (!lockManager.tryLock(dstDbHomeLockKey, dstDbHomeLockObject)) {
                throw new ResourceLockException(MessageFormat.format("Resource with DestinationDatabaseId ''{0}'' is currently locked",
                        vdbRequest.getDstDbHomeId()));
            }
            dstDbHomeLockObject.getLockActions().add(LockActionEnum.DELETE);
            String volumeId = vdbRequest.getVolumeId();
            Volume volume = getVolumeRecordById(volumeId);
            if (null == volume) {
                throw new NotFoundException(MessageFormat.format("Volume with ID ''{0}'' was not found.", volumeId));
            }
            // When the request renames or re-describes the VDB, the volume record is updated
            // first. The local copy is then patched, so that the later updateVolume does not write
            // the old values back.
            if (!volume.getName().equals(vdbRequest.getName()) || !volume.getDescription().equals(vdbRequest.getDescription())) {
                UpdateVolumeRequest updateVolumeRequest = new UpdateVolumeRequest(volume.getId(), vdbRequest.getName(),
                        vdbRequest.getDescription(), volume.getSnapshotInterval(), null, volume.isDbScanEnabled());
                lvmService.updateVolume(updateVolumeRequest, authInfo, validateVolActions);
                volume.setName(vdbRequest.getName());
                volume.setDescription(vdbRequest.getDescription());
            }
            DstDBHome dstDbHome = lvmService.getDstDbHomeById(vdbRequest.getDstDbHomeId());
            if (null == dstDbHome) {
                throw new NotFoundException(MessageFormat.format("Dst DB Home with ID ''{0}'' was not found.",
                        vdbRequest.getDstDbHomeId()));
            }

            // MSSQL names a database instead of using a SID. A blank name defaults to "DB" plus
            // the volume id, so volume 42 gives "DB42". The name is checked by the MSSQL rules
            // rather than by ValidationUtils.
            boolean isMsSql = dstDbHome.getType() == VdbType.MSSQL;
            if (isMsSql) {
                if (StringUtils.isBlank(vdbRequest.getDbSid())) {
                    vdbRequest.setDbSid("DB" + volumeId);
                }
                msSqlUtilsService.validateDatabaseName(vdbRequest.getDbSid());
            } else {
                // Other types default the SID to the volume id when it has at most 8 characters
                // and cloud mode is off; otherwise an 8-character random alphanumeric SID is used.
                // So "12345678" is kept, while "123456789" is replaced.
                if (StringUtils.isBlank(vdbRequest.getDbSid())) {
                    String newDbSid = volumeId;
                    if (volumeId.length() > 8 || isCloudMode()) {
                        newDbSid = RandomStringUtils.randomAlphanumeric(8);
                    }

                    vdbRequest.setDbSid(newDbSid);
                }

                // Validation runs after the default SID is filled in, so a blank SID in the
                // request does not fail it.
                ValidationUtils.validate(vdbRequest);
                // MySQL needs a home directory, OS user, backup binaries path and host on the DB
                // home; other types check the SID against the generic naming rules for their type.
                if (dstDbHome.getType() == VdbType.MYSQL) {
                    validateMysqlRequiredData(dstDbHome);
                } else {
                    DBUtils.validateGenericDatabaseName(vdbRequest.getDbSid(), dstDbHome.getType());
                }
            }
            // Duplicate volumes and the GI volume types listed below are refused before any lock
            // on the volume is taken.
            if (volume.getType().equals(VolumeType.DUPLICATE.name())) {
                throw new AccServerException("Can not start VDB from Duplicate.");
            }
            if ((VolumeType.GI_RMAN.name().equals(volume.getType())) || (VolumeType.GI_LIVE.name().equals(volume.getType())) || (VolumeType.GI_RMAN_STANDBY.name().equals(volume.getType())) || (VolumeType.RDS_ORA_GI_RMAN.name().equals(volume.getType()))) {
                throw new AccServerException("Impossible to start VDB on GI volume.");
            }

            // The chosen RAC instances are saved on the DB home, so that the stop thread and the
            // failure path can later find which other homes to unmount.
            if (vdbRequest.getRacInstances() != null && !vdbRequest.getRacInstances().isEmpty()) {
                dstDbHome.setRacInstances(String.join(",", vdbRequest.getRacInstances()));
                daoAgentService.updateDstDbHomeOnlyRacInstancesField(dstDbHome.getId(), dstDbHome.getRacInstances());
            }

            String srcDatabaseId = lvmService.getSrcDatabaseIdForVolume(volumeId);
            sourceDatabase = lvmService.getSourceDatabaseRecordById(srcDatabaseId);
            if (null == sourceDatabase) {
                throw new NotFoundException(MessageFormat.format("SourceDatabase with ID ''{0}'' was not found",
                        srcDatabaseId));
            }
            Agent dstAgent = getDstAgentRecordById(dstDbHome.getDstAgentId());
            if (null == dstAgent) {
                throw new NotFoundException(MessageFormat.format("DstAgent with ID ''{0}'' was not found",
                        dstDbHome.getDstAgentId()));
            }

            // The agent kind is decided by simple class name. Anything other than CloudAgent
            // counts as a Java agent and gets the NFS share steps below.
            boolean isJavaAgent = !CloudAgent.class.getSimpleName().equals(dstAgent.getClass().getSimpleName());

            logger.trace("get vdbs from db by dstDbHomeId = ''{}''", srcDatabaseId);
            Optional<Vdb> existingVdb = Optional.empty();

            // A VDB with the same SID on the same home blocks the start unless this volume is
            // marked failed. In that case the record belonging to this volume, if any, is kept for
            // reuse when the task saves the VDB.
            List<Vdb> existingVdbs = volumeDao.getVdbBySidAndDstOraHome(vdbRequest.getDbSid(), vdbRequest.getDstDbHomeId());
            if (ObjectUtils.isNotEmpty(existingVdbs)) {
                existingVdb = existingVdbs.stream()
                        .filter(v -> Objects.equals(volume.getId(), v.getVolumeId()))
                        .findAny();

                if (!volume.isFailed()) {
                    String message = MessageFormat.format("The VDB cannot start with this SID. " +
                                    "There is another instance already running with the same SID ''{0}'' and target ''{1}'')",
                            vdbRequest.getDbSid(), dstDbHome.getName());

                    if (dstDbHome.getType().equals(VdbType.POSTGRES)) {
                        message = MessageFormat.format("The VDB cannot start with this Cluster Name. " +
                                        "There is another instance already running with the same Cluster Name ''{0}'' and target ''{1}'')",
                                vdbRequest.getDbSid(), dstDbHome.getName());
                    } else if (dstDbHome.getType().equals(VdbType.MSSQL)) {
                        message = MessageFormat.format("The VDB cannot start with this Database Name. " +
                                        "There is another instance already running with the same Database Name ''{0}'' and target ''{1}'')",
                                vdbRequest.getDbSid(), dstDbHome.getName());
                    }

                    throw new ConflictException(message);
                }
            }
            // Postgres and MySQL also need a free port per home. The saved records are checked,
            // and so is the in-memory this.runningVdbs map, which also covers starts still in
            // progress; the local variable of the same name holds only the saved records.
            if ((VdbType.POSTGRES == dstDbHome.getType()) || (VdbType.MYSQL == dstDbHome.getType())) {
                // Search duplicate port per host
                List<Vdb> runningVdbs = volumeDao.getVdbByDstOraHomeAndDbPort(dstDbHome.getId(), vdbRequest.getDbPort());
                if (ObjectUtils.isNotEmpty(runningVdbs)) {
                    existingVdb = runningVdbs.stream()
                            .filter(v -> Objects.equals(volume.getId(), v.getVolumeId()))
                            .findAny();
                }

                // Volumes marked failed skip the port conflict, as they skipped the SID conflict.
                if (!volume.isFailed() && ((this.runningVdbs.entrySet().stream().anyMatch(vdb -> Objects.equals(vdb.getValue().getDstDbHomeId(), vdbRequest.getDstDbHomeId()) && Objects.equals(vdb.getValue().getDbPort(), vdbRequest.getDbPort()))) || ObjectUtils.isNotEmpty(runningVdbs))) {
                    if (VdbType.POSTGRES == dstDbHome.getType()) {
                        throw new ConflictException(MessageFormat.format("The Postgres VDB cannot start with this port " +
                                        "on the same cluster. " +
                                        "There is another instance already running with the same port {0} on the same cluster {1}", vdbRequest.getDbPort(),
                                dstDbHome.getName()));
                    } else {
                        throw new ConflictException(MessageFormat.format("The MySQL VDB cannot start with this port on the " +
                                        "destination db home. " +
                                        "There is another instance already running with the same port ''{0}'' " +
                                        "on the same destination db home {1}", vdbRequest.getDbPort(),
                                dstDbHome.getName()));
                    }
                }
            }

            // Effectively final copy, so the start task lambda can read it.
            Optional<Vdb> finalExistingVdb = existingVdb;

            if (isMsSql) {
                volume.setLastInstanceName(dstDbHome.getInstanceName());
            }
            // The last SID, home and port are written to the volume before the agent is contacted,
            // so they are stored even if the start later fails.
            volume.setLastDbSid(vdbRequest.getDbSid());
            volume.setLastDbHome(vdbRequest.getDstDbHomeId());
            volume.setLastDbPort(vdbRequest.getDbPort());
            volumeDao.updateVolume(volume);
            logger.trace("update volume in db: {}", volume);

            // ZFS address of the main pool as seen from target agents. It goes to the agent in the
            // start request and to the RAC mount requests.
            String zfsIp = poolService.getZfsPoolIP(AgentType.Target, PoolType.MAIN);

            // The VDB id equals the volume id, which is why later code looks up volumes, history
            // and locks by vdb.getId(). The unique id is the main-pool custom id when one is
            // given, and the volume id otherwise.
            final Vdb vdb = new Vdb(
                    volumeId,
                    volumeId,
                    vdbRequest.getName(),
                    vdbRequest.getDescription(),
                    new Timestamp(System.currentTimeMillis()),
                    vdbRequest.getDstDbHomeId(),
                    vdbRequest.getDbSid(),
                    vdbRequest.getDbPort(),
                    getVolumeUniqueId(vdbRequest.getMainPoolVdbCustomId(), volumeId),
                    vdbRequest.getOraclePitrParameters() != null ? vdbRequest.getOraclePitrParameters().getVdbPitrTime() : null,
                    dstDbHome.isDnfsEnabled()
            );
            vdb.setInstanceName(dstDbHome.getInstanceName());

            // The agent's properties are loaded by its class before any HTTP call to it.
            dstAgent.setProperties(getPropertiesForAgent(dstAgent.getClass()));
            // Shows 1% right away; broadcastVdbProgress reports it as RUNNING.
            broadcastVdbProgress(authInfo, vdb, 1, null);
            // The action list is consulted only while the volume is not locked; when it is locked,
            // the tryLock below decides.
            if (!lockManager.isLockedInternalRes(volume.getId())) {
                List<VolumeActionEnum> availActions = lvmService.getActionsForVolume(volume, authInfo);
                if (!availActions.contains(VolumeActionEnum.START_VDB)) {
                    throw new AccServerException("The Start VDB is not available for this volume.");
                }
            }

            Set<LockActionEnum> lockActions = new HashSet<>();
            lockActions.add(LockActionEnum.START_VDB);
            // For MSSQL the lock also covers the destination agent, so two MSSQL starts on the
            // same agent exclude each other. Other types lock only the volume here, because the
            // home is covered by the earlier lock.
            ExternalResource externalResource = isMsSql ? new ExternalResource(dstAgent.getId()) : null;
            LockObject lockObject = new LockObject(new InternalResource(volumeId), externalResource, lockActions);
            lockKey = settingsService.getNewId();
            if (!lockManager.tryLock(lockKey, lockObject)) {
                throw new ResourceLockException(MessageFormat.format("Resource with VolumeId ''{0}'' and {1} ''{2}'' is currently locked",
                        volumeId, isMsSql ? "DestinationAgentId" : "DestinationDatabaseId", isMsSql ? dstAgent.getId() : dstDbHome.getId()));
            }
            lockObject.getLockActions().add(LockActionEnum.DELETE);
            lockObject.getLockActions().add(LockActionEnum.TAKE_SNAPSHOT);
            // The volume's stored advanced parameters are replaced by the request's non-empty
            // ones. Defaults from lvmService for the home's type are then appended for any name
            // the user did not set. For example, a user value for PreOsScriptPath hides the
            // default PreOsScriptPath, while the other defaults still pass through.
            List<VolumeAdvancedParameter> advancedParams = vdbRequest.getAdvancedParams() == null ? new ArrayList<>() : vdbRequest.getAdvancedParams();
            advancedParamsService.deleteAllVolumeAdvancedParameters(volumeId);
            if (!Utils.isEmpty(advancedParams)) {
                advancedParams = advancedParams.stream().filter(p -> !Utils.isEmpty(p.getValue())).collect(Collectors.toList());
                advancedParams.forEach(p -> {
                    p.setVolumeId(volumeId);
                    advancedParamsService.saveVolumeAdvancedParameter(p);
                });
            }
            Set<String> usersParams = advancedParams.stream().map(VolumeAdvancedParameter::getName).collect(Collectors.toCollection(HashSet::new));
            advancedParams.addAll(lvmService.getAdvancedParameters(volumeId, dstDbHome.getType()).stream()
                    .filter(p -> !Utils.isEmpty(p.getValue()))
                    .filter(p -> !usersParams.contains(p.getName()))
                    .collect(Collectors.toList()));

            // Script paths and contents are gathered by name for createFilesAndModifyPaths.
            // Collectors.toMap throws IllegalStateException if a name appears twice.
            Map<String, VolumeAdvancedParameter> scriptParams = advancedParams.stream().filter(p -> OS_SCRIPT_PATHS.contains(p.getName()) || OS_SCRIPT_FILE_CONTENTS.contains(p.getName())).collect(Collectors.toMap(VolumeAdvancedParameter::getName, Function.identity()));
            // The file contents are needed here, which is why they are removed from the list only
            // afterwards. The path parameters are changed in place, so the agent receives the
            // paths of the written files.
            createFilesAndModifyPaths(scriptParams, volume);
            advancedParams.removeIf(advancedParam -> OS_SCRIPT_FILE_CONTENTS.contains(advancedParam.getName()));

            // For RAC-to-RAC, the other RAC homes mount the volume before the start request goes
            // to the main agent; a failure here throws and is handled by the outer catch.
            if (dstDbHome.isRacToRacExecution()) {
                mountOrUnmountAllOracleHomesExceptCurrent(authInfo.getUserInfo(), volume, sourceDatabase, dstDbHome, zfsIp, vdb, true, false);
            }

            // Storage access is granted before the start. iSCSI binds the target ACL to the agent
            // host. Otherwise non-cloud agents get an NFS share on the clone, an updated share on
            // the GI volume, and mode or owner changes. Any failure in this block is only logged,
            // and the start goes on.
            try {
                if (StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {
                    int tId = poolService.getTIdByIqn(volume.getIqn());
                    poolService.changeTargetACL(AclOperationEnum.BIND, String.valueOf(tId), dstAgent.getHost());
                } else {
                    if (isJavaAgent) {
                        poolService.shareVolume(volume.getSourcePath(), sourceDatabase.getType(), Sets.newHashSet(dstAgent.getHost()));
                        // The GI volume is reached through the clone's parent snapshot, and the
                        // share on it is set to the hosts from getIpAddressesForAllNestedPitrVdbs.
                        Volume giVolume = lvmService.getGiVolumeBy(volumeDao.getSnapshot(volume.getParentId()).getParentId());
                        poolService.modifyShareOnGiVolume(vdb, giVolume, getIpAddressesForAllNestedPitrVdbs(vdb, giVolume));
                        if (VdbType.MSSQL == dstDbHome.getType()) {
                            poolService.changeVolumeMode(volume.getSourcePath());
                        }
                        poolService.changeVolumeOwner(volume.getSourcePath());
                    }
                }
            } catch (Exception e) {
                logger.warn(MessageFormat.format("Cannot share NFS Volume: {0}", ExceptionUtils.getMessage(e)));
            }

            // With dNFS, the host's /etc/exports entry for the clone path is rewritten to name
            // this agent; an error is logged and does not stop the start.
            if (dstDbHome.isDnfsEnabled()) {
                try {
                    updateEtcExportsValues(volume.getSourcePath(), dstAgent.getHost(), true);
                } catch (Exception e) {
                    logger.error(MessageFormat.format("Cannot modify /etc/exports file. Error: {0}", ExceptionUtils.getMessage(e)));
                }
            }

            // ENABLED_DURING_VDB_STARTUP_ONLY turns ZFS sync on for the start; after success the
            // task leaves it on only when the setting is ENABLED.
            ZfsSyncType zfsSyncType = settingsService.retrieveZfsSyncType();
            if (zfsSyncType == ZfsSyncType.ENABLED_DURING_VDB_STARTUP_ONLY) {
                poolService.setZfsSyncForVolume(volume.getSourcePath(), true);
            }

            // Tells the agent whether the source database runs on the same host as the
            // destination.
            boolean theSameHost = sourceDatabase.getAgent().getHost().equals(dstAgent.getHost());

            String dstAgentAuthToken = httpUtilsService.getAuthTokenForAgent(dstAgent);

            // The start request is sent synchronously on the request thread; waiting for the
            // database to come up happens in the task below.
            httpUtilsService.sendStartVDBToDstAgent(dstAgent, sourceDatabase, vdb, volume, dstDbHome, dstAgentAuthToken, zfsIp, advancedParams, theSameHost, vdbRequest);

            // Effectively final copies of the lock keys; from here on the task is responsible for
            // releasing both.
            String unlockKey = lockKey;
            String dstDbHomeUnlockKey = dstDbHomeLockKey;
            // Two threads: one runs the start task and the other fires the timeout that cancels
            // it. A new pool is created for each start.
            ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
            SourceDatabase finalSourceDatabase = sourceDatabase;
            // Start task: registers the VDB as running, waits for the agent, saves the record and
            // connection info, and restores ZFS sync. It then takes a first snapshot when needed,
            // starts the exporter, releases the volume lock, and writes events and history. Any
            // exception triggers the rollback in its catch, and its finally releases the home
            // lock.
            Future<?> handler = executor.submit(() -> {
                // Registered before waiting, so that port checks and force stop can see a VDB
                // whose start has not finished.
                this.runningVdbs.put(vdb.getId(), vdb);
                broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.VDB, authInfo.getToken(),
                        Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), mapper.createObjectNode()
                        .put("message", "VDB starting is in progress"), BroadcastMessage.Status.RUNNING));
                try {
                    // Marks the runtime state IN_PROGRESS; getVdbRuntimeHistory exposes it to
                    // callers.
                    runtimeVdbHistory.put(vdb.getId(), new VolumeStatus(vdb.getId(), StatusShort.IN_PROGRESS, ""));
                    // When the start replaces a stopped VDB, that VDB's log history is moved over
                    // to this volume id.
                    if (StringUtils.isNotBlank(vdbRequest.getStoppedVdbVolumeId())) {
                        logService.updateLogHistoryObjectId(vdb.getVolumeId(), vdbRequest.getStoppedVdbVolumeId());
                    }

                    // Blocks until the agent reports a terminal status or the attempts run out;
                    // anything but UP throws into the catch below. An InterruptedException caused
                    // by the timeout cancel also surfaces from here.
                    AgentProcessStatusResponse agentProcessStatusResponse = waitUntilAgentCompleteStart(dstAgent, vdb, dstAgentAuthToken, authInfo);
                    int dbPort;
                    // The reported port depends on the type. Oracle uses the home's port, and
                    // Postgres and MySQL use the requested port. MSSQL uses the port returned by
                    // the agent, which is written onto the VDB before it is saved. Any other type
                    // throws and fails the start.
                    switch (dstDbHome.getType()) {
                        case ORACLE:
                            dbPort = dstDbHome.getDbPort();
                            break;
                        case POSTGRES:
                        case MYSQL:
                            dbPort = vdb.getDbPort();
                            break;
                        case MSSQL:
                            dbPort = agentProcessStatusResponse.getMsSqlPort();
                            vdb.setDbPort(dbPort);
                            break;
                        default:
                            throw new UnsupportedOperationException();
                    }
                    logger.trace("save vdb to db: {}", vdb);
                    // A failed volume that already has a VDB record updates that existing record;
                    // otherwise the new VDB is inserted.
                    if (volume.isFailed() && finalExistingVdb.isPresent()) {
                        volumeDao.updateVdb(finalExistingVdb.get());
                    } else {
                        volumeDao.addVdb(vdb);
                    }

                    logger.trace("vdb saved to db");

                    // The pairs become the UI "Connection Info" section. For RAC-to-RAC with other
                    // homes, agent labels are numbered: the main agent gets "1.", and the others
                    // get "2.", "3." in RAC list order. Without other homes the labels carry no
                    // prefix.
                    List<Pair<String, String>> connectionInfo = new ArrayList<>();
                    if (dstDbHome.isRacToRacExecution()) {
                        List<DstDBHome> mountOnlyRacOracleHomes = getRacOracleHomes(dstDbHome);
                        String firstAgentPrefix = mountOnlyRacOracleHomes.isEmpty() ? "" : "1.";

                        connectionInfo.add(Pair.of(firstAgentPrefix + "Agent's name", dstAgent.getName()));
                        connectionInfo.add(Pair.of(firstAgentPrefix + "Host", dstAgent.getHost()));

                        int index = 2;
                        for (DstDBHome oraHome : mountOnlyRacOracleHomes) {
                            Agent agent = getDstAgentRecordById(oraHome.getDstAgentId());
                            connectionInfo.add(Pair.of(index + ".Agent's name", agent.getName()));
                            connectionInfo.add(Pair.of(index + ".Host", agent.getHost()));
                            index++;
                        }
                    } else {
                        connectionInfo.add(Pair.of("Agent's name", dstAgent.getName()));
                        connectionInfo.add(Pair.of("Host", dstAgent.getHost()));
                    }
                    connectionInfo.add(Pair.of("Port", String.valueOf(dbPort)));
                    connectionInfo.add(Pair.of("SID", vdb.getDbSid()));
                    // User and password sources depend on the source type. Postgres native backups
                    // and the MySQL backup and RDS types carry their own VDB credentials.
                    // Otherwise MSSQL uses the home's credentials, and the rest use the source
                    // database's user and new password.
                    if (finalSourceDatabase.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
                        connectionInfo.add(Pair.of("User",
                                finalSourceDatabase.getPgNativeBackupParameters()
                                        .getSourceDbParameters()
                                        .getDbUser()));
                    } else {
                        connectionInfo.add(Pair.of("User",
                                dstDbHome.getType() == VdbType.MSSQL ? dstDbHome.getDbUser() : finalSourceDatabase.getDbUser()));

                    }
                    if (finalSourceDatabase.getType().equals(VolumeType.MYSQL_GI_XTRA_BACKUP.name())) {
                        connectionInfo.add(Pair.of("Password",
                                finalSourceDatabase.getMysqlXtraBackupParameters()
                                        .getVdbPassword()));
                    } else if (finalSourceDatabase.getType().equals(VolumeType.RDS_MYSQL_GI.name())) {
                        connectionInfo.add(Pair.of("Password",
                                finalSourceDatabase.getMysqlRdsParameters()
                                        .getVdbPassword()));
                    } else if (finalSourceDatabase.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
                        connectionInfo.add(Pair.of("Password",
                                finalSourceDatabase.getPgNativeBackupParameters()
                                        .getStagingDbParameters()
                                        .getVdbPassword()));
                    } else {
                        connectionInfo.add(Pair.of("Password",
                                dstDbHome.getType() == VdbType.MSSQL ? dstDbHome.getDbPassword() : finalSourceDatabase.getNewDbPassword()));
                    }
                    // Service name and database list are added only when the agent reported them.
                    if (StringUtils.isNotBlank(agentProcessStatusResponse.getServiceName())) {
                        connectionInfo.add(Pair.of("Service", agentProcessStatusResponse.getServiceName()));
                    }
                    if (StringUtils.isNotBlank(agentProcessStatusResponse.getDatabases())) {
                        connectionInfo.add(Pair.of("Databases", agentProcessStatusResponse.getDatabases()));
                    }
                    ArrayNode arrayNode = mapper.createArrayNode();
                    arrayNode.add(Utils.createUIResponseNode("Connection Info", connectionInfo));
                    // Adds a "Pitr Info" section only when a PITR time was requested.
                    addPitrInfo(vdbRequest, arrayNode);

                    // Saved as EXTRA_INFO, so getVdbInfo returns it later instead of rebuilding it
                    // from the records.
                    infoService.saveObjectInfo(vdb.getId(), arrayNode, InfoType.EXTRA_INFO);
                    // The failed flag is cleared only after the agent has reported UP and the
                    // record is saved.
                    volume.setFailed(false);
                    logger.trace("update volume in db: {}", volume);
                    volumeDao.updateVolume(volume);
                    logger.trace("volume updated in db");
                    // Restores the steady-state sync, on when the setting is ENABLED and off
                    // otherwise, undoing the startup-only change above.
                    poolService.setZfsSyncForVolume(volume.getSourcePath(), zfsSyncType == ZfsSyncType.ENABLED);

                    // Create first snapshot automatically after clone created
                    List<Snapshot> existingSnapshots = volumeDao.getSnapshotsByParentId(volume.getId());
                    // When exactly one snapshot exists under the clone, an extra "First ready to
                    // use" snapshot is added, carrying the clone's masked flag. A failure to
                    // create it is logged and does not fail the start.
                    if (existingSnapshots != null && existingSnapshots.size() == 1) {
                        Snapshot snapshot = new Snapshot(settingsService.getNewId(), volume.getId(),
                                "First ready to use snapshot", null, null);
                        snapshot.setMasked(volume.isMasked());
                        try {
                            snapshot = lvmService.createSnapshotSync(snapshot);
                            logger.info("Snapshot({}) the First ready to use automatically added", snapshot.getId());
                        } catch (AccServerException e) {
                            logger.warn("Can not create First ready to use snapshot automatically (volumeId = ''{}'') due to error: {}"
                                    , volume.getId(), ExceptionUtils.getStackTrace(e));
                        }
                    }

                    // Flattens the pairs into a map for the exporter properties; if a label
                    // repeats, the last value wins.
                    Map<String, String> connectionMap = new HashMap<>();
                    connectionInfo.forEach(p -> {
                        String s = connectionMap.put(p.getKey(), p.getValue());
                    });

                    // Called here and again in finally. deleteStoreVolume clears the store id
                    // after a successful delete, so the second call does nothing.
                    deleteStoreVolume(vdbRequest.getVdbRefreshMetadata(), authInfo);

                    // Exporter properties come from the connection labels; a port that is not a
                    // number makes parseInt throw, which fails the start.
                    DockerService.DbProperties dbProperties = DockerService.DbProperties.builder()
                            .host(connectionMap.get(HOST))
                            .port(Integer.parseInt(connectionMap.get(PORT)))
                            .user(connectionMap.get("User"))
                            .password(connectionMap.get(PASSWORD))
                            .sid(connectionMap.get("SID"))
                            .dbType(DatabaseType.fromSourceDatabase(finalSourceDatabase.getType()))
                            .build();
                    // The exporter container is started only when the monitoring setting is on.
                    if (settingsService.getProperty("monitoring_is_enabled", Boolean.class)) {
                        dockerService.startDbExporter(volume.getId(), dbProperties);
                    } else {
                        logger.debug("Option MONITORING_IS_ENABLED is turned off in settings hence nothing to start in Docker");
                    }
                    // Releases the volume lock with a COMPLETE broadcast; the home lock is
                    // released separately in finally.
                    lockManager.unLock(unlockKey, authInfo.getToken(), BroadcastMessage.Topic.VDB,
                            Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), BroadcastMessage.Status.COMPLETE,
                            MessageFormat.format("The VDB {0} was successfully started", vdbRequest.getName()));

                    // Stop metrics measure
                    metricService.endVdbStartUp(timer, DatabaseType.fromSourceDatabase(finalSourceDatabase.getType()));
                    eventService.createEvent(new Event(MessageFormat.format("The VDB {0} was successfully started", vdbRequest.getName()),
                            EventSeverity.INFO, "VDB", "Start VDB", vdbRequest.getName(), BroadcastMessage.Status.COMPLETE, authInfo), processInfoHolderDto.calculateElapsedTime());
                    // COMPLETED is the status that getAllRunningVdbIds later selects for the
                    // exporter batches.
                    runtimeVdbHistory.put(vdb.getId(), new VolumeStatus(vdb.getId(), StatusShort.COMPLETED, ""));
                    // A 100% progress message is reported as COMPLETE by broadcastVdbProgress,
                    // unless a force stop is underway.
                    broadcastVdbProgress(authInfo, vdb, 100, null);
                    eventService.createObjectHistory(new ObjectHistory(vdb.getId(), ObjectHistory.ObjectType.VDB.name(), ObjectHistory.OperationType.ACTIVE.name(), "Success",
                            new Timestamp(System.currentTimeMillis()), null));
                    // Set start time to database
                    eventService.createObjectHistory(new ObjectHistory(vdb.getId(), ObjectHistory.ObjectType.VDB.name(), ObjectHistory.OperationType.START.name(), "Success",
                            startTime, new Timestamp(System.currentTimeMillis())));
                    // Set DB Size when start VDB
                    Volume giVolume = lvmService.getGiVolumeBy(vdbRequest.getVolumeId());
                    long dbSizeFromDb = giVolume.getDbSize();
                    // A negative size on the GI volume is recorded as 0, so -1 becomes "0".
                    String dbSize = String.valueOf(dbSizeFromDb < 0 ? 0 : dbSizeFromDb);
                    eventService.createObjectHistory(new ObjectHistory(vdb.getId(), ObjectHistory.ObjectType.VDB.name(), ObjectHistory.OperationType.MEASURE_REAL_DB_SIZE.name(), dbSize,
                            new Timestamp(System.currentTimeMillis()), null));
                    // Set Volume size when start VDB
                    String volumeSize = poolService.getSnapshotSize(volumeDao.getSnapshot(volumeDao.getVolume(vdb.getId()).getParentId()).getSourcePath(), false);
                    eventService.createObjectHistory(new ObjectHistory(vdb.getId(), ObjectHistory.ObjectType.VDB.name(), ObjectHistory.OperationType.MEASURE_VOLUME_SIZE.name(), giVolume.getId()
                            + "|" + volumeSize, new Timestamp(System.currentTimeMillis()), null));
                    // Activation times come from the holder; the stop path resets both to -1.
                    volume.setStartActivationTime(processInfoHolderDto.getStartTime());
                    volume.setEndActivationTime(processInfoHolderDto.getEndTime());
                    volumeDao.updateVolume(volume);
                } catch (Exception e) {
                    // Rollback for a failed start. It counts the failure, silently unmounts the
                    // other RAC homes and clears the saved RAC list, and force stops after a
                    // timeout. It then marks the volume failed, releases the volume lock with an
                    // error, drops the VDB from the running map, records ERROR and broadcasts the
                    // failure.
                    metricService.failVdb(DatabaseType.fromSourceDatabase(finalSourceDatabase.getType()).name());
                    if (dstDbHome.isRacToRacExecution()) {
                        mountOrUnmountAllOracleHomesExceptCurrent(authInfo.getUserInfo(), volume, finalSourceDatabase, dstDbHome, zfsIp, vdb, false, true);
                        dstDbHome.setRacInstances("");
                        daoAgentService.updateDstDbHomeOnlyRacInstancesField(dstDbHome.getId(), dstDbHome.getRacInstances());
                    }
                    String failMessage = "VDB creation has been failed";
                    // handler.cancel(true) interrupts this thread, so a timeout normally shows up
                    // as an InterruptedException root cause. In that case the VDB is force
                    // stopped, which runs on its own stop thread.
                    if (ExceptionUtils.getRootCause(e) instanceof InterruptedException) {
                        failMessage = MessageFormat.format("startVDB running time exceeded {0} sec. Process interrupted.", startVdbDurationSec);
                        logger.warn(failMessage);
                        stopVdb(vdb.getId(), true, authInfo.getToken(), authInfo.getUserInfo());
                    }
                    // Marking the volume failed lets a later start skip the SID and port conflicts
                    // and reuse the existing record.
                    volume.setFailed(true);
                    volumeDao.updateVolume(volume);
                    logErrorAndUnlock(e, unlockKey, authInfo.getToken(), failMessage);
                    // Removed so that port conflict checks and PITR share lists no longer count
                    // it.
                    this.runningVdbs.remove(vdb.getId());
                    runtimeVdbHistory.put(vdb.getId(), new VolumeStatus(vdb.getId(), StatusShort.ERROR, failMessage));
                    eventService.createEvent(new Event(MessageFormat.format("Failed to start VDB {0} due to {1}", vdbRequest.getName(), ExceptionUtils.getMessage(e)),
                            EventSeverity.ERROR, "VDB", "Start VDB", vdbRequest.getName(), BroadcastMessage.Status.ERROR, authInfo), processInfoHolderDto.calculateElapsedTime());
                    broadcastVdbFailure(authInfo, vdb, "VDB start failed: " + e.getMessage());
                    return "VDB creation succeed";
                } finally {
                    // Runs on success and on failure, so the home lock is released whenever the
                    // task reaches an end. The store volume delete is repeated in case the success
                    // path threw before reaching it.
                    deleteStoreVolume(vdbRequest.getVdbRefreshMetadata(), authInfo);
                    lockManager.unLock(dstDbHomeUnlockKey);
                }
                return "VDB creation succeed";
            });
            // A positive duration cancels the task with interruption after that many seconds, so
            // 900 gives 15 minutes; 0 or less leaves it unbounded.
            if (startVdbDurationSec > 0) {
                executor.schedule(() -> handler.cancel(true), startVdbDurationSec, TimeUnit.SECONDS);
            }
            // shutdown refuses new submissions, but the running task and the pending timeout still
            // run, because a ScheduledThreadPoolExecutor executes delayed tasks after shutdown by
            // default.
            executor.shutdown();
        } catch (Exception e) {
            // Synchronous failure before the task was submitted. It counts the failure by source
            // type, or as "undefined" when the source is not yet known, releases whichever locks
            // were taken, records an event and rethrows.
            metricService.failVdb(sourceDatabase == null ? "undefined" : DatabaseType.fromSourceDatabase(sourceDatabase.getType()).name());
            // lockKey is still null if the failure came before the volume lock, and
            // logErrorAndUnlock then only logs.
            logErrorAndUnlock(e, lockKey, authInfo.getToken(), null);
            if (null != dstDbHomeLockKey) {
                lockManager.unLock(dstDbHomeLockKey);
            }
            eventService.createEvent(new Event(MessageFormat.format("Failed to start VDB {0} due to {1}", vdbRequest.getName(), ExceptionUtils.getMessage(e)), EventSeverity.ERROR, "VDB", "Start VDB", vdbRequest.getName(),
                    BroadcastMessage.Status.ERROR, authInfo), processInfoHolderDto.calculateElapsedTime());
            throw e;
        }

        // Returns at once with the topic name; progress and completion arrive through broadcasts.
        return mapper.createObjectNode().put("topic", BroadcastMessage.Topic.VDB.name());
    }

    /**
     * Does nothing without metadata or with a blank store id. The delete runs on lvmService's
     * thread, and join makes it synchronous. On success the id is cleared, so repeat calls are
     * no-ops; any error is only logged.
     */
    public void deleteStoreVolume(VdbRefreshMetadata vdbRefreshMetadata, AuthInfo authInfo) {
        if (vdbRefreshMetadata != null && StringUtils.isNotBlank(vdbRefreshMetadata.getStoreVolumeId())) {
            try {
                String storeVolumeId = vdbRefreshMetadata.getStoreVolumeId();
                Thread deleteVolumeThread = lvmService.deleteVolumeInSeparateThread(storeVolumeId, authInfo, false, false);
                deleteVolumeThread.join();
                logger.debug("Store Volume for preserved DB objects has been deleted");
                vdbRefreshMetadata.setStoreVolumeId(null);
            } catch (Exception e) {
                logger.error("Couldn't delete Store volume due to error", e);
            }
        }
    }

    /**
     * For each script path given as a bare file name, this decodes the partner "<name>FileContent"
     * parameter from Base64 and writes it under the clone's customer_scripts directory. The path
     * then points at that file. For example, PreOsScriptPath "pre.sh" on source path "/pool/v7"
     * becomes "/pool/v7/customer_scripts/pre.sh". Paths containing "/" are left untouched.
     */
    private void createFilesAndModifyPaths(Map<String, VolumeAdvancedParameter> scriptParams, Volume vdbVolume) {
        for (Map.Entry<String, VolumeAdvancedParameter> entry : scriptParams.entrySet()) {
            String paramName = entry.getKey();
            VolumeAdvancedParameter param = entry.getValue();
            // Content parameters pass through this loop too, but only names in OS_SCRIPT_PATHS
            // qualify, so they are skipped.
            if (OS_SCRIPT_PATHS.contains(paramName) && !param.getValue().contains("/")) {
                logger.debug("Found script path {} with only file name", paramName);
                VolumeAdvancedParameter fileContentParam = scriptParams.get(paramName + "FileContent");
                if (fileContentParam == null) {
                    // A bare file name without its content parameter cannot be written out, so the
                    // start is refused.
                    throw new NotFoundException(MessageFormat.format("Not found file content parameter for script path ''{0}''", paramName));
                }
                // The decoded bytes become a String in the platform charset and are written back
                // as UTF-8.
                String fileContent = new String(Base64.getDecoder().decode(fileContentParam.getValue()));
                String fileDestination = vdbVolume.getSourcePath() + CUSTOMER_SCRIPTS_SUBDIRECTORY + param.getValue();
                try {
                    // writeStringToFile creates missing parent directories; a write error aborts
                    // the start as AccServerException.
                    FileUtils.writeStringToFile(new File(fileDestination), fileContent, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    logger.error("Could not write script to file due to error", e);
                    throw new AccServerException(e);
                }
                param.setValue(fileDestination);
            }
        }
    }

    /**
     * All four fields must be non-empty for a MySQL start.
     */
    private void validateMysqlRequiredData(DstDBHome dstDbHome) {
        if (Utils.isEmpty(dstDbHome.getDbHomeDir()) ||
                Utils.isEmpty(dstDbHome.getOsUser()) ||
                Utils.isEmpty(dstDbHome.getPxbBinariesPath()) ||
                Utils.isEmpty(dstDbHome.getHost())) {
            throw new AccServerException(
                    "The MySQL VDB cannot start without either DbHomdeDir or OsUser or PXB binaries path or Host ip");
        }
    }

    /**
     * Builds the host list for the GI volume share. It returns an empty set when NFS access
     * control is disabled, or when a given VDB is not PITR. Otherwise the set holds the GI source
     * host, the hosts of the PITR VDBs found by findAllNestedPitrVdbsFor, and the given VDB's host
     * if it is PITR. The stop path passes null to get the list without the stopped VDB.
     */
    private Set<String> getIpAddressesForAllNestedPitrVdbs(Vdb vdb, Volume giVolume) {
        logger.debug("getIpAddressesForAllNestedPitrVdbs vdb = {}", vdb);
        if (settingsService.retrieveNfsAccessParams().getIsEnabled() && (vdb == null || vdb.isPitrEnabled())) {
            Set<String> ipAddresses = new HashSet<>();

            ipAddresses.add(daoAgentService.getSourceHost(giVolume));

            List<Vdb> pitrVdbs = findAllNestedPitrVdbsFor();
            if (vdb != null && vdb.isPitrEnabled()) {
                pitrVdbs.add(vdb);
            }
            // Each PITR VDB contributes its destination agent's host; the set drops duplicates
            // when several VDBs share a host.
            for (Vdb pitrVdb : pitrVdbs) {
                DstDBHome dstDbHome = daoAgentService.getDstDbHome(pitrVdb.getDstDbHomeId());
                Agent dstAgent = getDstAgentRecordById(dstDbHome.getDstAgentId());

                ipAddresses.add(dstAgent.getHost());
            }
            return ipAddresses;
        }
        return io.dropwizard.util.Sets.of(new String[0]);
    }

    /**
     * Collects PITR VDBs: for every snapshot, the saved PITR VDB of each CLONE child, plus the
     * PITR VDBs in runningVdbs. The map keyed by VDB id removes duplicates, and a running entry
     * replaces a saved one with the same id.
     */
    private List<Vdb> findAllNestedPitrVdbsFor() {
        List<Snapshot> allSnapshots = volumeDao.getAllSnapshots();
        Map<String, Vdb> vdbs = new HashMap<>();
        for (Snapshot snapshot : allSnapshots) {
            List<Volume> volumes = volumeDao.getVolumesByParentId(snapshot.getId());
            // VolumeType.valueOf throws IllegalArgumentException for a type string it does not
            // know.
            volumes.stream()
                    .filter(v -> VolumeType.CLONE.equals(VolumeType.valueOf(v.getType())))
                    .map(v -> volumeDao.getVolumeVdb(v.getId()))
                    .filter(Objects::nonNull)
                    .filter(Vdb::isPitrEnabled)
                    .forEach(v -> {
                        Vdb vdb = vdbs.put(v.getId(), v);
                    });
        }
        runningVdbs.values().stream().filter(Vdb::isPitrEnabled).forEach(v -> {
            Vdb vdb = vdbs.put(v.getId(), v);
        });
        return new ArrayList<>(vdbs.values());
    }

    /**
     * A null or empty custom id falls back to the volume id: (null, "42") gives "42", and ("x9",
     * "42") gives "x9".
     */
    private String getVolumeUniqueId(String mainPoolVdbCustomId, String volumeId) {
        return StringUtils.isEmpty(mainPoolVdbCustomId) ? volumeId : mainPoolVdbCustomId;
    }

    /**
     * Maps each instance name to the first DB home with that RAC instance name. Optional.get
     * throws NoSuchElementException when no home matches, and a repeated name makes toMap throw
     * IllegalStateException.
     */
    private Map<String, DstDBHome> mapDstOracleHomeByRacInstanceName(List<String> racInstances) {
        List<DstDBHome> allDstDBHomes = daoAgentService.getAllDstDbHomes();
        return racInstances.stream().collect(Collectors.toMap(
                racInstanceName -> racInstanceName,
                racInstanceName -> allDstDBHomes.stream()
                        .filter(dstOracleHome -> Objects.equals(dstOracleHome.getRacInstanceName(), racInstanceName))
                        .findFirst().get()));
    }

    /**
     * Adds the PITR section only for a non-blank PITR time.
     */
    private static void addPitrInfo(StartVdbRequest vdbRequest, ArrayNode arrayNode) {
        if (vdbRequest.getOraclePitrParameters() != null && StringUtils.isNotBlank(vdbRequest.getOraclePitrParameters().getVdbPitrTime())) {
            List<Pair<String, String>> pitrInfo = new ArrayList<>();
            pitrInfo.add(Pair.of("VDB PITR time", vdbRequest.getOraclePitrParameters().getVdbPitrTime()));
            arrayNode.add(Utils.createUIResponseNode("Pitr Info", pitrInfo));
        }
    }

    /**
     * Sends a mount or unmount to every RAC home other than dstDBHome, each with its own agent
     * token, and records an INFO event per agent. isSilent goes to the agent unchanged; the
     * failure paths pass true. An exception for one agent ends the loop for the rest.
     */
    private void mountOrUnmountAllOracleHomesExceptCurrent(String userInfo, Volume volume, SourceDatabase sourceDatabase, DstDBHome dstDBHome, String zfsIp, Vdb vdb, boolean isMount, boolean isSilent) throws AccServerException, AgentException {
        List<DstDBHome> allOracleHomesExceptCurrent = getRacOracleHomes(dstDBHome);
        for (DstDBHome mountOrUnmountOnlyInstance : allOracleHomesExceptCurrent) {
            Agent dstAgentToMountOrUnmountOnly = getDstAgentRecordById(mountOrUnmountOnlyInstance.getDstAgentId());
            dstAgentToMountOrUnmountOnly.setProperties(getPropertiesForAgent(dstAgentToMountOrUnmountOnly.getClass()));
            String dstAgentAuthToken = httpUtilsService.getAuthTokenForAgent(dstAgentToMountOrUnmountOnly);
            httpUtilsService.sendMountOrUnmountToDSTAgent(dstAgentToMountOrUnmountOnly, vdb, volume, sourceDatabase, dstDBHome, dstAgentAuthToken, zfsIp, isMount, isSilent);
            eventService.createEvent(new Event(MessageFormat.format("RAC-TO-RAC VDB folder was successfully {0} on agent {1}",
                    isMount ? "mounted" : "unmounted",
                    dstAgentToMountOrUnmountOnly.getName()),
                    EventSeverity.INFO, "VDB", MessageFormat.format("{0} RAC-TO-RAC VDB folder",
                    isMount ? "Mount" : "Unmount"),
                    dstAgentToMountOrUnmountOnly.getName(), BroadcastMessage.Status.COMPLETE.name(), userInfo));
        }
    }

    /**
     * Splits the saved comma list, allowing spaces around the commas, so "orcl1, orcl2 ,orcl3"
     * gives three names. It then returns the homes other than dstDBHome.
     */
    private List<DstDBHome> getRacOracleHomes(DstDBHome dstDBHome) {
        List<String> racInstances = Arrays.stream(dstDBHome.getRacInstances().split("\\s*,\\s*"))
                .collect(Collectors.toList());
        Map<String, DstDBHome> dstOracleHomeByRacInstanceName = lvmService.mapDstOracleHomeByRacInstanceName(racInstances);
        return getRacDstOracleHomesOnlyForMount(dstDBHome, dstOracleHomeByRacInstanceName);
    }

    /**
     * Keeps the list order, skips the current home's own instance name, and refuses any name that
     * has no mapped home.
     */
    private List<DstDBHome> getRacDstOracleHomesOnlyForMount(DstDBHome dstOraHome, Map<String, DstDBHome> dstOracleHomeByRacInstanceName) {
        return Arrays.stream(dstOraHome.getRacInstances().split("\\s*,\\s*"))
                .filter(racInstanceName -> !racInstanceName.equals(dstOraHome.getRacInstanceName()))
                .map(racInstanceName -> {
                    DstDBHome dstAgentToMountOnly = dstOracleHomeByRacInstanceName.get(racInstanceName);
                    if (null == dstAgentToMountOnly) {
                        throw new NotFoundException(MessageFormat.format("DstAgent with RacInstanceName ''{0}'' was not found",
                                racInstanceName));
                    }
                    return dstAgentToMountOnly;
                }).collect(Collectors.toList());
    }

    /**
     * Validates and locks synchronously, sends the stop or force stop to the agent, then returns a
     * started thread that waits for the agent and cleans up. The cleanup unmounts other RAC homes,
     * unbinds iSCSI and removes the /etc/exports entry. It then deletes the VDB record and info,
     * narrows the GI share, stops the exporter, and writes events and history. The returned thread
     * lets callers join; stopVdb does not.
     */
    public Thread stopVdbInSeparateThread(String vdbId, boolean forceStop, VdbRefreshMetadata vdbRefreshMetadata, String userAuthToken, String userInfo)
            throws AccServerException, AgentException, ResourceLockException {
        logger.debug("stopVdb vdbId = ''{}''", vdbId);
        MaskingProcess maskingProcess = maskingService.getMaskingProcess(vdbId);
        if (Objects.nonNull(maskingProcess) && maskingProcess.getStatus() == MaskingStatus.IN_PROGRESS) {
            //todo: implement stop masking process if exists
        }
        Volume vdbVolume = null;
        String lockKey = null;
        try {
            // Force stop tolerates a missing record and falls back to the running map, which
            // covers a VDB whose start task has not saved it yet.
            Vdb vdbInfo = getVdbRecordById(vdbId);
            if (null == vdbInfo && !forceStop) {
                throw new NotFoundException(MessageFormat.format("VDB with ID ''{0}'' was not found", vdbId));
            }


            Vdb vdb = Optional.ofNullable(vdbInfo).orElse(runningVdbs.get(vdbId));
            if (null == vdb) {
                throw new AccServerException("The VDB has been force stopped");
            }
            String message = forceStop ? "force stop VDB" : "stop VDB";
            // The user's right to this action is checked against the volume before anything
            // changes.
            lvmService.validateVolumeActionForUser(vdb.getVolumeId(), userAuthToken,
                    forceStop ? VolumeActionEnum.FORCE_STOP_VDB : VolumeActionEnum.STOP_VDB, message);
            DstDBHome dstDBHome = lvmService.getDstDbHomeById(vdb.getDstDbHomeId());
            if (null == dstDBHome) {
                throw new NotFoundException(MessageFormat.format("DstOracleHome with ID ''{0}'' was not found",
                        vdb.getDstDbHomeId()));
            }
            Agent dstAgent = getDstAgentRecordById(dstDBHome.getDstAgentId());
            if (null == dstAgent) {
                throw new NotFoundException(MessageFormat.format("DstAgent with ID ''{0}'' was not found",
                        dstDBHome.getDstAgentId()));
            }
            logger.trace("get zfsIp property from db");
            String zfsIp = poolService.getZfsPoolIP(AgentType.Target, PoolType.MAIN);
            logger.trace("got zfsIp property from db: {}", zfsIp);
            vdbVolume = getVolumeRecordById(vdb.getVolumeId());
            // Activation times of -1 mark the volume as no longer active; startVdb sets real
            // values on success.
            vdbVolume.setStartActivationTime(-1L);
            vdbVolume.setEndActivationTime(-1L);
            volumeDao.updateVolume(vdbVolume);

            String srcDatabaseId = lvmService.getSrcDatabaseIdForVolume(vdb.getVolumeId());
            SourceDatabase sourceDatabase = lvmService.getSourceDatabaseRecordById(srcDatabaseId);
            // The source type is matched by substring, so any type name containing MSSQL refuses a
            // force stop.
            if (forceStop && sourceDatabase.getType().contains(DatabaseType.MSSQL.name())) {
                throw new AccServerException("Force stop for MSSQL not supported yet");
            }
            dstAgent.setProperties(getPropertiesForAgent(dstAgent.getClass()));

            Set<LockActionEnum> lockActions = new HashSet<>();
            lockActions.add(LockActionEnum.START_VDB);
            LockObject lockObject = new LockObject(new InternalResource(vdb.getVolumeId()), null, lockActions);
            lockKey = settingsService.getNewId();
            // A normal stop is refused while the volume is locked. A force stop goes ahead even
            // then, which is how a start still in progress can be stopped.
            if (!forceStop && lockManager.isLockedInternalRes(vdb.getVolumeId())) {
                throw new ResourceLockException(MessageFormat.format("Volume with id ''{0}'' is currently locked", vdb.getVolumeId()));
            }
            lockObject.getLockActions().add(LockActionEnum.DELETE);
            lockObject.getLockActions().add(LockActionEnum.TAKE_SNAPSHOT);
            broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, userAuthToken, Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                    mapper.createObjectNode().put("message", !forceStop ? "VDB stop is in progress" : "VDB force stop is in progress"),
                    BroadcastMessage.Status.COMPLETE));
            // Unlike startVdb, the lock is taken with lock rather than tryLock, with a broadcast
            // on the LVM topic; the stop thread's finally releases it.
            lockManager.lock(lockKey, lockObject, userAuthToken, BroadcastMessage.Topic.LVM,
                    Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), !forceStop ? "VDB stop is in progress" : "VDB force stop is in progress");

            String dstAgentAuthToken = httpUtilsService.getAuthTokenForAgent(dstAgent);
            AgentProcessStatus status;
            if (forceStop) {
                // Added before the request is sent, so any start task still polling stops
                // broadcasting progress. The volume is marked failed first, so the next start
                // skips the SID and port conflicts even if the force stop fails.
                forceStoppedVdbs.add(vdbId);
                vdbVolume.setFailed(true);
                volumeDao.updateVolume(vdbVolume);
                status = httpUtilsService.sendForceStopVDBToDstAgent(dstAgent, sourceDatabase, vdb, vdbVolume, dstDBHome, dstAgentAuthToken, zfsIp);
            } else {
                // Only the normal stop passes refresh metadata to the agent.
                status = httpUtilsService.sendStopVDBToDstAgent(dstAgent, sourceDatabase, vdb, vdbVolume, dstDBHome, dstAgentAuthToken, zfsIp, vdbRefreshMetadata);
            }

            String unlockKey = lockKey;
            Volume finalVdbVolume = vdbVolume;
            Thread thread = new Thread(() -> {
                try {
                    // RAC-to-RAC homes get ten times the attempts, 600 instead of 60 by default.
                    int maxWaitAttempts = dstDBHome.isRacToRacExecution() ? maxWaitAttemptsStop * RAC_TO_RAC_DURATION_MULTIPLIER : maxWaitAttemptsStop;
                    waitUntilAgentCompleteStop(dstAgent, vdb, maxWaitAttempts, dstAgentAuthToken, userAuthToken);
                    // Removed from the running map as soon as the agent reports STOPPED, before
                    // the rest of the cleanup.
                    runningVdbs.remove(vdb.getId());

                    // Silently unmounts the volume on the other RAC homes and clears the saved RAC
                    // list, as the start failure path does.
                    if (dstDBHome.isRacToRacExecution()) {
                        List<String> racInstances = Arrays.stream(dstDBHome.getRacInstances().split("\\s*,\\s*"))
                                .collect(Collectors.toList());
                        Map<String, DstDBHome> dstOracleHomeByRacInstanceName = lvmService.mapDstOracleHomeByRacInstanceName(racInstances);
                        List<DstDBHome> allOracleHomesExceptCurrent = getRacDstOracleHomesOnlyForMount(dstDBHome, dstOracleHomeByRacInstanceName);
                        for (DstDBHome mountOrUnmountOnlyInstance : allOracleHomesExceptCurrent) {
                            Agent dstAgentToMountOrUnmountOnly = getDstAgentRecordById(mountOrUnmountOnlyInstance.getDstAgentId());
                            dstAgentToMountOrUnmountOnly.setProperties(getPropertiesForAgent(dstAgentToMountOrUnmountOnly.getClass()));
                            String currentDstAgentAuthToken = httpUtilsService.getAuthTokenForAgent(dstAgentToMountOrUnmountOnly);
                            httpUtilsService.sendMountOrUnmountToDSTAgent(dstAgentToMountOrUnmountOnly, vdb, finalVdbVolume,
                                    sourceDatabase, dstDBHome, currentDstAgentAuthToken, zfsIp, false, true);
                        }
                        dstDBHome.setRacInstances("");
                        daoAgentService.updateDstDbHomeOnlyRacInstancesField(dstDBHome.getId(), dstDBHome.getRacInstances());
                    }

                    if (StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {
                        Volume volume = getVolumeRecordById(vdb.getVolumeId());
                        if (null == volume) {
                            throw new NotFoundException(MessageFormat.format("Volume with ID ''{0}'' was not found.", vdb.getVolumeId()));
                        }
                        int tId = poolService.getTIdByIqn(volume.getIqn());
                        // The ACL is unbound only for a positive target id.
                        if (tId > 0) {
                            poolService.changeTargetACL(AclOperationEnum.UNBIND, String.valueOf(tId), dstAgent.getHost());
                        }
                    }

                    if (dstDBHome.isDnfsEnabled()) {
                        try {
                            updateEtcExportsValues(finalVdbVolume.getSourcePath(), dstAgent.getHost(), false);
                        } catch (Exception e) {
                            logger.error(MessageFormat.format("Cannot modify /etc/exports file. Error: {0}", ExceptionUtils.getMessage(e)));
                        }
                    }

                    logger.trace("remove vdb from db: id = ''{}''", vdbId);
                    // Deleting the record and its EXTRA_INFO means that a later getVdbInfo for
                    // this id returns null.
                    volumeDao.deleteVdb(vdbId);
                    logger.trace("vdb removed from db");
                    infoService.deleteObjectInfo(vdbId, InfoType.EXTRA_INFO);
                    // The VDB id is passed where a volume id is expected, which works because the
                    // two are equal.
                    Volume giVolume = lvmService.getGiVolumeBy(vdbId);

                    // Non-cloud agents get the GI share recomputed. Passing null leaves out the
                    // stopped VDB, whose record and running entry are already gone.
                    if (!CloudAgent.class.getSimpleName().equals(dstAgent.getClass().getSimpleName())) {
                        poolService.modifyShareOnGiVolume(vdb, giVolume, getIpAddressesForAllNestedPitrVdbs(null, giVolume));
                    }

                    dockerService.stopDbExporter(vdbId);

                    // A null status from the agent is reported as "VDB is ABSENT".
                    broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, userAuthToken, Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                            mapper.createObjectNode().put("message", null == status ? "VDB is ABSENT" : !forceStop ? "The VDB has been stopped" : "The VDB has been force stopped"),
                            BroadcastMessage.Status.COMPLETE));
                    eventService.createEvent(new Event(MessageFormat.format("The VDB {0} was successfully stopped", vdb.getName()),
                            EventSeverity.INFO, "VDB", "Stop VDB", vdb.getName(), BroadcastMessage.Status.COMPLETE.name(), userInfo));
                    // Closes the ACTIVE history entry opened at start; the sizes are then recorded
                    // the same way.
                    updateVdbHistoryOnStop(vdbId, ObjectHistory.OperationType.ACTIVE, "Success");
                    long dbSizeFromDb = giVolume.getDbSize();
                    String dbSize = String.valueOf(dbSizeFromDb < 0 ? 0 : dbSizeFromDb);
                    updateVdbHistoryOnStop(vdbId, ObjectHistory.OperationType.MEASURE_REAL_DB_SIZE, dbSize);
                    String volumeSize = poolService.getSnapshotSize(volumeDao.getSnapshot(volumeDao.getVolume(vdbId).getParentId()).getSourcePath(), false);
                    updateVdbHistoryOnStop(vdbId, ObjectHistory.OperationType.MEASURE_VOLUME_SIZE, giVolume.getId() + "|" + volumeSize);
                    // Drops the cached health check, so a later check does not reuse the result
                    // from before the stop.
                    checkObjectStateHolder.remove(vdbId);
                } catch (Exception e) {
                    // Any cleanup error marks the volume failed and is rethrown as an
                    // AccServerException carrying only the message, which the uncaught-exception
                    // handler then inspects.
                    finalVdbVolume.setFailed(true);
                    volumeDao.updateVolume(finalVdbVolume);
                    logger.error(ExceptionUtils.getStackTrace(e));
                    throw new AccServerException(e.getMessage());
                } finally {
                    // Runs before the uncaught-exception handler, so the lock is released and the
                    // force-stop flag cleared whether or not the thread failed.
                    lockManager.unLock(unlockKey);
                    forceStoppedVdbs.remove(vdbId);
                }
            });
            // A non-STOPPED terminal status produces the exact message "VDB stop for Id '<id>'
            // interrupted." from doRequestPeriodicallyForStop. That message survives the rewrap in
            // the catch above, and here it is reported as a force stop with ERROR status. Other
            // errors are logged and broadcast with the VDB id.
            thread.setUncaughtExceptionHandler((th, ex) -> {
                if (ex instanceof AccServerException && MessageFormat.format("VDB stop for Id ''{0}'' interrupted.", vdb.getId()).equals(ex.getMessage())) {
                    lockManager.unLock(unlockKey, userAuthToken, BroadcastMessage.Topic.LVM, Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                            BroadcastMessage.Status.ERROR, "The VDB has been force stopped");
                } else {
                    logErrorAndUnlock(ex, unlockKey, userAuthToken, MessageFormat.format("VDB id:{1} stopping interrupted because of unexpected error: {0}", ExceptionUtils.getMessage(ex), vdbId));
                }
            });
            thread.start();
            return thread;
        } catch (Throwable e) {
            // Synchronous failure. A force stop still marks the volume failed if the volume was
            // loaded, and the lock key, if generated, is released with an error broadcast. An
            // event is then recorded and the error rethrown.
            if (forceStop && vdbVolume != null) {
                vdbVolume.setFailed(true);
                volumeDao.updateVolume(vdbVolume);
            }
            logErrorAndUnlock(e, lockKey, userAuthToken, null);

            eventService.createEvent(new Event(MessageFormat.format("Failed to stop VDB with ID: {0} due to {1}", vdbId, ExceptionUtils.getMessage(e)),
                    EventSeverity.ERROR, "VDB", "Stop VDB", vdbId, BroadcastMessage.Status.ERROR.name(), userInfo));
            throw e;
        }
    }

    /**
     * Stop VDB
     */
    public ObjectNode stopVdb(String vdbId, boolean forceStop, String userAuthToken, String userInfo)
            throws AccServerException, AgentException, ResourceLockException {
        // Starts the stop without refresh metadata and returns without waiting for the thread.
        stopVdbInSeparateThread(vdbId, forceStop, null, userAuthToken, userInfo);
        return mapper.createObjectNode().put("vdb_id", vdbId).put("topic", BroadcastMessage.Topic.VDB.name()).put("message", "Stopping VDB '{}' is in progress");
    }

    /**
     * Closes the most recent open history entry for this operation by setting its end time,
     * leaving its result unchanged. When no open entry exists, a closed one is created with start
     * and end both set to now and the given result.
     */
    private void updateVdbHistoryOnStop(String objectId, ObjectHistory.OperationType operationType, String operationResult) {
        ObjectHistory lastUncompletedVdbStatus = eventService.findLastUncompletedObjectHistoryBy(objectId, operationType.name());
        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
        if (lastUncompletedVdbStatus != null) {
            lastUncompletedVdbStatus.setEndTime(currentTimestamp);
            eventService.updateObjectHistory(lastUncompletedVdbStatus);
        } else {
            eventService.createObjectHistory(new ObjectHistory(objectId, ObjectHistory.ObjectType.VDB.name(), operationType.name(), operationResult, currentTimestamp, currentTimestamp));
        }
    }

    /**
     * Always logs the stack trace; the lock is released with an ERROR broadcast only when the key
     * is non-null.
     */
    private void logErrorAndUnlock(Throwable e, String lockKey, String userAuthToken, String message) {
        logger.error(ExceptionUtils.getStackTrace(e));
        if (null != lockKey) {
            lockManager.unLock(lockKey, userAuthToken, BroadcastMessage.Topic.VDB,
                    Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), BroadcastMessage.Status.ERROR, message);
        }
    }

    /**
     * Reads all VDBs with their saved status and shows any whose volume is locked as IN_PROGRESS,
     * then attaches their script path and content parameters. The VDB id serves as the volume id
     * for the lock check, because the two are equal.
     */
    public List<VdbWithStatusResponse> getAllVdbWithStatus() {
        logger.debug("getAllVdbWithStatus");

        logger.trace("get all vdbs with their status");
        List<VdbWithStatusResponse> vdbs = volumeDao.getAllVdbsWithStatus();
        for (VdbWithStatusResponse vdb : vdbs) {
            if (lockManager.isLockedInternalRes(vdb.getId())) {
                vdb.setStatus(VdbStatus.IN_PROGRESS);
            }

            // Only script parameters are attached; the other advanced parameters are not returned
            // here.
            List<VolumeAdvancedParameter> advancedParameters = advancedParamsService.getVolumeAdvancedParametersWithScripts(vdb.getVolumeId()).stream().filter(v -> OS_SCRIPT_PATHS.contains(v.getName()) || OS_SCRIPT_FILE_CONTENTS.contains(v.getName())).collect(Collectors.toList());
            vdb.setSubAdvancedParams(advancedParameters);
        }

        logger.trace("got all vdbs with their status from db: {}", vdbs);
        return vdbs;
    }

    /**
     * Get a list of all VDBs
     */
    public List<Vdb> getAllVdb() {
        if (logger.isDebugEnabled()) {
            logger.debug("getAllVdb");
        }
        if (logger.isTraceEnabled()) {
            logger.trace("get all vdbs from db");
        }
        // Returns the saved records only; runningVdbs is not consulted.
        List<Vdb> vdbs = volumeDao.getAllVdbs();
        if (logger.isTraceEnabled()) {
            logger.trace("got all vdbs from db: {}", vdbs);
        }
        return vdbs;
    }

    /**
     * Get VDB Info
     *
     * @return VDB Info
     */
    public ArrayNode getVdbInfo(String vdbId) {
        // Returns the saved EXTRA_INFO when its second section has data. Otherwise it rebuilds a
        // Connection Info section from the VDB, home, agent and source records, saves it and
        // returns it. It returns null when no VDB record exists.
        logger.debug("getVdbInfo vdbId = ''{}''", vdbId);
        ArrayNode resultObject = mapper.createArrayNode();
        ArrayNode objectInfo = infoService.getInfoByObjectId(vdbId);
        boolean isExtInfoEmpty = false;
        // Only the second element's "data" is tested. With fewer than two elements, next() throws,
        // the error is logged and the flag stays false, so the saved info is returned as is. A
        // null objectInfo also lands in the catch and leads to a rebuild.
        try {
            Iterator<JsonNode> it = objectInfo.elements();
            it.next();
            isExtInfoEmpty = it.next().get("data").isEmpty();
        } catch (Exception ex) {
            logger.error("Unable to check extInfo field", ex);
        }
        if (null != objectInfo && !isExtInfoEmpty) {
            resultObject = objectInfo;
        } else {
            Vdb vdb = getVdbRecordById(vdbId);
            if (null == vdb) {
                return null;
            }

            DstDBHome dstDBHome = lvmService.getDstDbHomeById(vdb.getDstDbHomeId());
            String sourceDatabaseId = lvmService.getSrcDatabaseIdForVolume(vdb.getVolumeId());
            SourceDatabase sourceDatabase = lvmService.getSourceDatabaseRecordById(sourceDatabaseId);
            String oraSid = vdb.getDbSid();
            String srcDbType = sourceDatabase.getType();
            boolean isMsSql = dstDBHome.getType() == VdbType.MSSQL;
            // MSSQL VDBs connect with the home's credentials; the others use the source database
            // user and its new password.
            String user = isMsSql ? dstDBHome.getDbUser() : sourceDatabase.getDbUser();
            String password = isMsSql ? dstDBHome.getDbPassword() : sourceDatabase.getNewDbPassword();
            Agent dstAgent = getDstAgentRecordById(dstDBHome.getDstAgentId());
            String host = dstAgent.getHost();
            // The port comes from the source database record, not from the VDB.
            int port = sourceDatabase.getDbPort();

            List<Pair<String, String>> connectionInfo = new ArrayList<>(5);
            connectionInfo.add(Pair.of("host", host));
            // MSSQL leaves out the port. Postgres live GIs and MSSQL list the instance and, when
            // present, the database name in place of a SID.
            if (!isMsSql) {
                connectionInfo.add(Pair.of("port", String.valueOf(port)));
            }
            if (srcDbType.equals(SourceDatabaseType.PG_GI_LIVE.toString()) || isMsSql) {
                connectionInfo.add(Pair.of("instance name", sourceDatabase.getInstanceName()));
                if (!Utils.isEmpty(sourceDatabase.getDbSid())) {
                    connectionInfo.add(Pair.of("database name", sourceDatabase.getDbSid()));
                }
            } else {
                connectionInfo.add(Pair.of("SID", oraSid));
            }
            connectionInfo.add(Pair.of("user", user));
            connectionInfo.add(Pair.of("password", password));

            // The rebuilt info has a single section, so the next call finds no second element and
            // returns it unchanged.
            resultObject.add(Utils.createUIResponseNode("Connection Info", connectionInfo));

            // save in DB
            infoService.saveObjectInfo(vdbId, resultObject, InfoType.EXTRA_INFO);
        }

        return resultObject;
    }

    /**
     * Returns null when no masking process exists; phase and percent are added only while the
     * process is IN_PROGRESS.
     */
    public ObjectNode getVdbMaskingInfo(String vdbId) {
        ObjectNode resultObject = null;

        MaskingProcess maskingProcess = maskingService.getMaskingProcess(vdbId);
        if (Objects.nonNull(maskingProcess)) {
            resultObject = mapper.createObjectNode();
            resultObject.put("status", maskingProcess.getStatus().name());
            if (maskingProcess.getStatus() == MaskingStatus.IN_PROGRESS) {
                resultObject.put("phase", maskingProcess.getPhase().name());
                resultObject.put("percent", maskingProcess.getPercent());
            }
        }

        return resultObject;
    }

    /**
     * Starts masking for a VDB. It requires masking to be active and no run in progress, takes a
     * backup snapshot and reads connection info. It reuses or creates the masking data source and
     * environment and applies a configuration if one is named. It then starts a sensitive-data
     * search, stores the resulting ids and registers monitoring. It returns the data model id.
     * Failures inside the try roll back the masking info, the monitoring and the backup snapshot.
     */
    public String maskVdb(String vdbId, MaskVdbRequest request) throws ResourceLockException, ConflictException, AgentException, InterruptedException {
        MaskingParameters maskingParameters = settingsService.getMaskingParams();
        // A null isActive counts as disabled here.
        if (null != maskingParameters.getIsActive() && maskingParameters.getIsActive()) {
            MaskingProcess maskingProcess = maskingService.getMaskingProcess(vdbId);
            // Only an IN_PROGRESS run blocks a new one; finished or failed runs do not.
            if (null != maskingProcess && maskingProcess.getStatus() == MaskingStatus.IN_PROGRESS) {
                throw new AccServerException("Masking process is already running");
            }
            Vdb vdb = getVdbRecordById(vdbId);
            if (null == vdb) {
                throw new NotFoundException(MessageFormat.format("VDB with ID ''{0}'' was not found", vdbId));
            }

            Volume volume = getVolumeRecordById(vdb.getVolumeId());
            if (null == volume) {
                throw new NotFoundException(MessageFormat.format("Volume with ID ''{0}'' was not found.", vdb.getVolumeId()));
            }

            String newId = settingsService.getNewId();
            // The backup snapshot is taken before the masking service is contacted, so it exists
            // for the rollback to delete.
            Snapshot snapshot = new Snapshot(newId, volume.getId(), "Snapshot_" + newId, "Backup snapshot before masking", null);
            lvmService.createSnapshotSync(snapshot);

            String sourceDatabaseId = lvmService.getSrcDatabaseIdForVolume(vdb.getVolumeId());
            SourceDatabase sourceDatabase = lvmService.getSourceDatabaseRecordById(sourceDatabaseId);
            DatabaseTypeMasking databaseTypeMasking = DatabaseTypeMasking.fromSourceDatabase(sourceDatabase.getType());

            // Connection details come from getVdbInfo. A missing "Connection Info" section throws
            // NotFoundException, and a missing label throws IllegalArgumentException.
            ArrayNode arrayNode = getVdbInfo(vdbId);
            JsonNode connectionInfo = findJsonNodeByCaption(arrayNode, CONNECTION_INFO).get(DATA);
            String host = getJsonNodeValue(connectionInfo, HOST);
            String port = getJsonNodeValue(connectionInfo, PORT);
            String databaseName;
            // The database name is read from a label that depends on the masking type; any type
            // other than these three throws.
            switch (databaseTypeMasking) {
                case ORACLE:
                    databaseName = getJsonNodeValue(connectionInfo, SERVICE);
                    break;
                case POSTGRESQL:
                    databaseName = getJsonNodeValue(connectionInfo, CLUSTER_NAME);
                    break;
                case MSSQL:
                    databaseName = getJsonNodeValue(connectionInfo, DATABASE_NAME);
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + databaseTypeMasking);
            }
            String username = getJsonNodeValue(connectionInfo, USERNAME);
            String password = getJsonNodeValue(connectionInfo, PASSWORD);

            MaskingAuthRequest authRequest = new MaskingAuthRequest(maskingParameters.getHost(), maskingParameters.getPort(),
                    maskingParameters.getUsername(), maskingParameters.getPassword());

            // The environment name is built from the VDB name, so VDB "sales" gives
            // "Virtualization VDB sales"; an existing environment with exactly that name is
            // reused.
            String maskingName = "Virtualization VDB " + vdb.getName();
            String authToken = httpUtilsService.getAuthTokenForMaskingClient(authRequest);

            MaskingCreateDataSourceRequest createDataSourceRequest = MaskingCreateDataSourceRequest.builder()
                    .dataSourceType(databaseTypeMasking)
                    .name(maskingName)
                    .dbName(databaseName)
                    .host(host)
                    .port(Integer.parseInt(port))
                    .username(username)
                    .password(password)
                    .creationType(MaskingCreationType.VIRTUALIZATION)
                    .build();

            // Stays empty when an existing environment is reused, and is stored that way in the
            // masking info.
            String endpointId = "";
            // check if masking environment with same name exist
            List<MaskingEnvironment> maskingEnvironments = httpUtilsService.getMaskingEnvironments(maskingParameters, authToken);
            MaskingSensitiveSearchResponse sensitiveSearchResponse = null;
            try {
                MaskingEnvironment existingEnvironment = getDataEnvironmentByName(maskingName, maskingEnvironments);

                String dataModelId;
                if (null == existingEnvironment) {
                    // For a new data source, the schemas listed for the new endpoint are passed
                    // into the environment request.
                    MaskingCreateDataSourceResponse dataSourceResponse = httpUtilsService.createMaskingDataSource(createDataSourceRequest, maskingParameters, authToken);
                    endpointId = dataSourceResponse.getId();

                    List<MaskingScheme> maskingSchemes = httpUtilsService.getMaskingSchemas(maskingParameters, endpointId, authToken);
                    logger.info("maskingSchemes {}", maskingSchemes);

                    MaskingCreateDataEnvironmentRequest environmentRequest = MaskingCreateDataEnvironmentRequest.builder()
                            .datamodelName(maskingName)
                            .endpointId(endpointId)
                            .creationType(MaskingCreationType.VIRTUALIZATION)
                            .schemas(maskingSchemes)
                            .build();

                    MaskingCreateDataEnvironmentResponse environmentResponse = httpUtilsService.createMaskingDataEnvironment(environmentRequest,
                            maskingParameters,
                            authToken);

                    logger.info("environmentResponse {}", environmentResponse);

                    // The environment id is taken from the environment list. That list is polled
                    // by name once per second, up to 100 times (about 100 seconds); if the
                    // environment never appears, NotFoundException is thrown.
                    MaskingEnvironment maskingEnvironment = null;
                    int maskingClientRetryCount = 0;
                    int maskingClientRetryLimit = 100;
                    while (maskingClientRetryCount < maskingClientRetryLimit) {
                        maskingClientRetryCount++;

                        Thread.sleep(1000);
                        maskingEnvironments = httpUtilsService.getMaskingEnvironments(maskingParameters, authToken);
                        Optional<MaskingEnvironment> optionalMaskingEnvironment = maskingEnvironments.stream()
                                .filter(ms -> ms.getName().equals(environmentRequest.getDatamodelName())).findFirst();
                        if (optionalMaskingEnvironment.isPresent()) {
                            maskingEnvironment = optionalMaskingEnvironment.get();
                            break;
                        }
                    }
                    if (maskingEnvironment == null) {
                        throw new com.valnetra.server.exceptions.NotFoundException("not found environment with name: " + environmentRequest.getDatamodelName());

                    }

                    dataModelId = maskingEnvironment.getId();
                } else {
                    dataModelId = existingEnvironment.getId();
                }

                // applyMaskingConfiguration
                if (!StringUtils.isBlank(request.getConfigurationId())) {
                    // The configuration is applied only if it appears in the service's list; any
                    // error is logged, and masking continues without it.
                    try {
                        List<MaskingConfiguration> maskingConfigurations = httpUtilsService.getMaskingConfigurations(maskingParameters, authToken);
                        if (maskingConfigurations.stream().anyMatch(mc -> request.getConfigurationId().equals(mc.getId()))) {
                            httpUtilsService.applyMaskingConfiguration(maskingParameters, dataModelId, request.getConfigurationId(), authToken);
                        }
                    } catch (Exception e) {
                        logger.error("error while set existing masking configuration", e);
                        //continue
                    }

                }

                // Naming a configuration makes the search incremental; the other search settings
                // are fixed values.
                boolean incremental = !StringUtils.isBlank(request.getConfigurationId());
                MaskingSensitiveSearchRequest sensitiveSearchRequest = MaskingSensitiveSearchRequest.builder()
                        .datamodelId(dataModelId)
                        .policyIds(Collections.singletonList(maskingParameters.getPolicyId()))
                        .autoRefresh(true)
                        .incremental(incremental)
                        .searchDepth(10)
                        .parallelProcesses(4)
                        .rowsNo(100)
                        .searchOptimizationType(MaskingOptimizationType.PERFORMANCE)
                        .maskConfigId(request.getConfigurationId())
                        .build();

                // Starting the search is retried once per second, up to 100 times, until a
                // response with a non-blank pid arrives. Exceptions are logged and retried, and
                // the check below throws if no pid came.
                int maskingClientRetryCount = 0;
                int maskingClientRetryLimit = 100;
                while (maskingClientRetryCount < maskingClientRetryLimit) {
                    maskingClientRetryCount++;

                    Thread.sleep(1000);

                    try {
                        sensitiveSearchResponse = httpUtilsService.startMaskingSensitiveSearch(sensitiveSearchRequest, maskingParameters, authToken);
                        if (sensitiveSearchResponse != null && StringUtils.isNotBlank(sensitiveSearchResponse.getPid())) {
                            break;
                        }
                    } catch (Exception e) {
                        logger.error("error while start sensitive search", e);
                        //continue
                    }

                }

                if (sensitiveSearchResponse == null || StringUtils.isBlank(sensitiveSearchResponse.getPid())) {
                    throw new AccServerException("couldn't start sensitive search for data model " + dataModelId);
                }

                VdbMaskingInfo vdbMaskingInfo = new VdbMaskingInfo(vdbId, endpointId, dataModelId, maskingParameters.getPolicyId(),
                        sensitiveSearchResponse.getPid(), new java.sql.Timestamp(System.currentTimeMillis()));
                // Updates the stored masking info when the environment was reused, and inserts it
                // otherwise.
                if (null != existingEnvironment) {
                    volumeDao.updateVdbMaskingInfo(vdbMaskingInfo);
                } else {
                    volumeDao.addVdbMaskingInfo(vdbMaskingInfo);
                }
                // Monitoring is registered with the data model id after the info is stored.
                maskingService.registerMaskingMonitoring(vdbId, dataModelId);

                return dataModelId;
            } catch (Exception e) {
                // Rollback deletes the masking info, unregisters monitoring and deletes the backup
                // snapshot. An AccServerException during rollback is only logged, so the original
                // error is what gets rethrown.
                try {
                    volumeDao.deleteVdbMaskingInfo(vdbId);
                    maskingService.unregisterMaskingMonitoring(vdbId);
                    lvmService.deleteSnapshotSync(snapshot, false, true);
                } catch (AccServerException ex) {
                    logger.error("Error while rollback changes after maskVdb failure: {}", ex.getMessage(), ex);
                }
                throw e;
            }
        } else {
            throw new AccServerException("Masking service is disabled in the system setup");
        }
    }

    /**
     * Same steps as the first half of maskVdb: checks, backup snapshot, connection info, then
     * reuse or creation of the data source and environment. It returns the data model id without
     * applying a configuration or starting a search.
     */
    public String createDatasourceAndEnvironment(String vdbId) throws ResourceLockException, ConflictException, AgentException, InterruptedException {
        MaskingParameters maskingParameters = settingsService.getMaskingParams();
        if (null != maskingParameters.getIsActive() && maskingParameters.getIsActive()) {
            MaskingProcess maskingProcess = maskingService.getMaskingProcess(vdbId);
            if (null != maskingProcess && maskingProcess.getStatus() == MaskingStatus.IN_PROGRESS) {
                throw new AccServerException("Masking process is already running");
            }
            Vdb vdb = getVdbRecordById(vdbId);
            if (null == vdb) {
                throw new NotFoundException(MessageFormat.format("VDB with ID ''{0}'' was not found", vdbId));
            }

            Volume volume = getVolumeRecordById(vdb.getVolumeId());
            if (null == volume) {
                throw new NotFoundException(MessageFormat.format("Volume with ID ''{0}'' was not found.", vdb.getVolumeId()));
            }

            String newId = settingsService.getNewId();
            Snapshot snapshot = new Snapshot(newId, volume.getId(), "Snapshot_" + newId, "Backup snapshot before masking", null);
            lvmService.createSnapshotSync(snapshot);

            String sourceDatabaseId = lvmService.getSrcDatabaseIdForVolume(vdb.getVolumeId());
            SourceDatabase sourceDatabase = lvmService.getSourceDatabaseRecordById(sourceDatabaseId);
            DatabaseTypeMasking databaseTypeMasking = DatabaseTypeMasking.fromSourceDatabase(sourceDatabase.getType());

            String databaseName = null;
            ArrayNode arrayNode = getVdbInfo(vdbId);
            JsonNode connectionInfo = findJsonNodeByCaption(arrayNode, CONNECTION_INFO).get(DATA);
            String host = getJsonNodeValue(connectionInfo, HOST);
            String port = getJsonNodeValue(connectionInfo, PORT);
            switch (databaseTypeMasking) {
                case ORACLE:
                    databaseName = getJsonNodeValue(connectionInfo, SERVICE);
                    break;
                case POSTGRESQL:
                    databaseName = getJsonNodeValue(connectionInfo, CLUSTER_NAME);
                    break;
                case MSSQL:
                    databaseName = getJsonNodeValue(connectionInfo, DATABASE_NAME);
                    break;
                default:
                    // Unlike maskVdb, an unsupported type leaves databaseName null instead of
                    // throwing.
                    break;
            }
            String username = getJsonNodeValue(connectionInfo, USERNAME);
            String password = getJsonNodeValue(connectionInfo, PASSWORD);

            MaskingAuthRequest authRequest = new MaskingAuthRequest(maskingParameters.getHost(), maskingParameters.getPort(),
                    maskingParameters.getUsername(), maskingParameters.getPassword());

            String maskingName = "Virtualization VDB " + vdb.getName();
            String authToken = httpUtilsService.getAuthTokenForMaskingClient(authRequest);

            MaskingCreateDataSourceRequest createDataSourceRequest = MaskingCreateDataSourceRequest.builder()
                    .dataSourceType(databaseTypeMasking)
                    .name(maskingName)
                    .dbName(databaseName)
                    .host(host)
                    .port(Integer.parseInt(port))
                    .username(username)
                    .password(password)
                    .creationType(MaskingCreationType.VIRTUALIZATION)
                    .build();

            String endpointId = "";
            // check if masking environment with same name exist
            List<MaskingEnvironment> maskingEnvironments = httpUtilsService.getMaskingEnvironments(maskingParameters, authToken);
            try {
                MaskingEnvironment existingEnvironment = getDataEnvironmentByName(maskingName, maskingEnvironments);

                String dataModelId;
                if (null == existingEnvironment) {
                    MaskingCreateDataSourceResponse dataSourceResponse = httpUtilsService.createMaskingDataSource(createDataSourceRequest, maskingParameters, authToken);
                    endpointId = dataSourceResponse.getId();

                    List<MaskingScheme> maskingSchemes = httpUtilsService.getMaskingSchemas(maskingParameters, endpointId, authToken);
                    logger.info("maskingSchemes {}", maskingSchemes);

                    MaskingCreateDataEnvironmentRequest environmentRequest = MaskingCreateDataEnvironmentRequest.builder()
                            .datamodelName(maskingName)
                            .endpointId(endpointId)
                            .creationType(MaskingCreationType.VIRTUALIZATION)
                            .schemas(maskingSchemes)
                            .build();

                    MaskingCreateDataEnvironmentResponse environmentResponse = httpUtilsService.createMaskingDataEnvironment(environmentRequest,
                            maskingParameters,
                            authToken);
                    logger.info("environmentResponse {}", environmentResponse);

                    MaskingEnvironment maskingEnvironment = null;
                    int maskingClientRetryCount = 0;
                    int maskingClientRetryLimit = 100;
                    while (maskingClientRetryCount < maskingClientRetryLimit) {
                        maskingClientRetryCount++;

                        Thread.sleep(1000);
                        maskingEnvironments = httpUtilsService.getMaskingEnvironments(maskingParameters, authToken);
                        Optional<MaskingEnvironment> optionalMaskingEnvironment = maskingEnvironments.stream()
                                .filter(ms -> ms.getName().equals(environmentRequest.getDatamodelName())).findFirst();
                        if (optionalMaskingEnvironment.isPresent()) {
                            maskingEnvironment = optionalMaskingEnvironment.get();
                            break;
                        }
                    }
                    if (maskingEnvironment == null) {
                        throw new com.valnetra.server.exceptions.NotFoundException("not found environment with name: " + environmentRequest.getDatamodelName());
                    }
                    dataModelId = maskingEnvironment.getId();
                } else {
                    dataModelId = existingEnvironment.getId();
                }

                // On success the backup snapshot taken above is kept.
                return dataModelId;
            } catch (Exception e) {
                try {
                    volumeDao.deleteVdbMaskingInfo(vdbId);
                    maskingService.unregisterMaskingMonitoring(vdbId);
                    lvmService.deleteSnapshotSync(snapshot, false, true);
                } catch (AccServerException ex) {
                    logger.error("Error while rollback changes after maskVdb failure: {}", ex.getMessage(), ex);
                }
                throw e;
            }
        } else {
            throw new AccServerException("Masking service is disabled in the system setup");
        }
    }

    /**
     * Only an explicit FALSE disables this call; unlike the other masking methods, a null isActive
     * lets it proceed.
     */
    public List<MaskingConfiguration> getCompatibleMaskingConfigs(String environmentId)
            throws ResourceLockException, ConflictException, AgentException, InterruptedException {
        MaskingParameters maskingParameters = settingsService.getMaskingParams();
        if (Boolean.FALSE.equals(maskingParameters.getIsActive())) {
            throw new AccServerException("Masking service is disabled in the system setup");
        } else {
            MaskingAuthRequest authRequest = new MaskingAuthRequest(maskingParameters.getHost(), maskingParameters.getPort(),
                    maskingParameters.getUsername(), maskingParameters.getPassword());

            String authToken = httpUtilsService.getAuthTokenForMaskingClient(authRequest);

            try {
                return httpUtilsService.getCompatibleMaskingConfigs(environmentId, maskingParameters, authToken);
            } catch (Exception e) {
                logger.error("Error getCompatibleMaskingConfigs failure: {}", e.getMessage(), e);
                throw e;
            }
        }

    }

    /**
     * Lists every configuration on the masking service after authenticating; errors are logged and
     * rethrown.
     */
    public List<MaskingConfiguration> getAllMaskingConfigs() throws AgentException {
        MaskingParameters maskingParameters = settingsService.getMaskingParams();
        if (null != maskingParameters.getIsActive() && maskingParameters.getIsActive()) {
            MaskingAuthRequest authRequest = new MaskingAuthRequest(maskingParameters.getHost(), maskingParameters.getPort(),
                    maskingParameters.getUsername(), maskingParameters.getPassword());

            String authToken = httpUtilsService.getAuthTokenForMaskingClient(authRequest);

            try {
                return httpUtilsService.getAllMaskingConfigs(maskingParameters, authToken);
            } catch (Exception e) {
                logger.error("Error getAllMaskingConfigs failure: {}", e.getMessage(), e);
                throw e;
            }
        } else {
            throw new AccServerException("Masking service is disabled in the system setup");
        }
    }

    /**
     * Returns the first environment whose name equals modelName exactly, or null.
     */
    private MaskingEnvironment getDataEnvironmentByName(String modelName, List<MaskingEnvironment> maskingEnvironments) {
        return maskingEnvironments.stream()
                .filter(me -> me.getName().equals(modelName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Stops masking for a VDB. Monitoring is unregistered first; then the job recorded in the
     * first masking info for the configured policy is stopped and the info deleted. With no
     * matching info, only the monitoring is removed.
     */
    public void stopVdbMasking(String vdbId, AuthInfo authInfo) throws AgentException {
        MaskingParameters maskingParameters = settingsService.getMaskingParams();
        if (null != maskingParameters.getIsActive() && maskingParameters.getIsActive()) {
            Vdb vdb = getVdbRecordById(vdbId);
            if (null == vdb) {
                throw new NotFoundException(MessageFormat.format("VDB with ID ''{0}'' was not found", vdbId));
            }

            Volume volume = getVolumeRecordById(vdb.getVolumeId());
            if (null == volume) {
                throw new NotFoundException(MessageFormat.format("Volume with ID ''{0}'' was not found.", vdb.getVolumeId()));
            }

            MaskingAuthRequest authRequest = new MaskingAuthRequest(maskingParameters.getHost(), maskingParameters.getPort(),
                    maskingParameters.getUsername(), maskingParameters.getPassword());

            // The token is fetched even when no masking info exists.
            String authToken = httpUtilsService.getAuthTokenForMaskingClient(authRequest);

            // remove vdb job detector
            maskingService.unregisterMaskingMonitoring(vdbId);

            List<VdbMaskingInfo> allMaskingInfo = volumeDao.getVdbMaskingInfoByVdbIdAndPolicyId(vdbId, maskingParameters.getPolicyId());
            if (!allMaskingInfo.isEmpty()) {
                VdbMaskingInfo maskingInfo = allMaskingInfo.get(0);
                // remove masking sensitive search
                httpUtilsService.stopMaskingJob(maskingParameters, maskingInfo.getPid(), authToken);

                volumeDao.deleteVdbMaskingInfo(vdbId);
            }
        } else {
            throw new AccServerException("Masking service is disabled in the system setup");
        }
    }

    /**
     * Removes a VDB's masking setup. When masking info exists for the configured policy,
     * monitoring is unregistered and the data model and endpoint are removed on a best-effort
     * basis. The info row is deleted even if those removals failed.
     */
    public void removeMaskingConfiguration(String vdbId) throws ResourceLockException, ConflictException, AgentException {
        MaskingParameters maskingParameters = settingsService.getMaskingParams();
        if (null != maskingParameters.getIsActive() && maskingParameters.getIsActive()) {
            Vdb vdb = getVdbRecordById(vdbId);
            if (null == vdb) {
                throw new NotFoundException(MessageFormat.format("VDB with ID ''{0}'' was not found", vdbId));
            }

            MaskingAuthRequest authRequest = new MaskingAuthRequest(maskingParameters.getHost(), maskingParameters.getPort(),
                    maskingParameters.getUsername(), maskingParameters.getPassword());

            String authToken = httpUtilsService.getAuthTokenForMaskingClient(authRequest);

            List<VdbMaskingInfo> allMaskingInfo = volumeDao.getVdbMaskingInfoByVdbIdAndPolicyId(vdbId, maskingParameters.getPolicyId());
            if (!allMaskingInfo.isEmpty()) {
                // remove vdb job detector
                maskingService.unregisterMaskingMonitoring(vdbId);

                VdbMaskingInfo maskingInfo = allMaskingInfo.get(0);
                try {
                    httpUtilsService.removeMaskingDatamodel(maskingParameters, maskingInfo, authToken);
                } catch (Exception e) {
                    //ignore
                    logger.warn("Ignore exception in removeMaskingDatamodel: {}", e.getMessage(), e);
                }
                try {
                    httpUtilsService.removeMaskingEndpoint(maskingParameters, maskingInfo, authToken);
                } catch (Exception e) {
                    //ignore
                    logger.warn("Ignore exception in removeMaskingEndpoint: {}", e.getMessage(), e);
                }
                volumeDao.deleteVdbMaskingInfo(vdbId);
            }
        } else {
            throw new AccServerException("Masking service is disabled in the system setup");
        }
    }

    /**
     * Starts an exporter for each VDB whose runtime status is COMPLETED, on the single docker
     * worker. Each VDB's connection info is read through getVdbInfo; a failure for one VDB is
     * logged and the rest continue. Null entries, meaning VDBs with no saved record, are skipped.
     */
    public Future<?> startDbExporterForRunningVdbs() {
        return dockerExecutor.submit(() -> {
            List<Vdb> runningVdbs = getAllRunningVdbIds();
            for (Vdb vdb : runningVdbs) {
                if (vdb != null) {
                    try {
                        String srcDatabaseId = lvmService.getSrcDatabaseIdForVolume(vdb.getVolumeId());
                        SourceDatabase sourceDatabase = lvmService.getSourceDatabaseRecordById(srcDatabaseId);

                        ArrayNode arrayNode = getVdbInfo(vdb.getId());
                        JsonNode connectionInfo = findJsonNodeByCaption(arrayNode, CONNECTION_INFO).get(DATA);
                        DatabaseType databaseType = DatabaseType.fromSourceDatabase(sourceDatabase.getType());

                        String sid = null;
                        // The sid comes from a type-specific label; other types leave it null.
                        switch (databaseType) {
                            case ORACLE:
                                sid = getJsonNodeValue(connectionInfo, SERVICE);
                                break;
                            case POSTGRES:
                                sid = getJsonNodeValue(connectionInfo, CLUSTER_NAME);
                                break;
                            case MSSQL:
                                sid = getJsonNodeValue(connectionInfo, DATABASE_NAME);
                                break;
                            default:
                                break;
                        }

                        DockerService.DbProperties dbProperties = DockerService.DbProperties.builder()
                                .host(getJsonNodeValue(connectionInfo, HOST))
                                .port(Integer.parseInt(getJsonNodeValue(connectionInfo, PORT)))
                                .user(getJsonNodeValue(connectionInfo, USERNAME))
                                .password(getJsonNodeValue(connectionInfo, PASSWORD))
                                .sid(sid)
                                .dbType(databaseType)
                                .build();

                        logger.info("Going to start db exporter's container {}", vdb.getId());
                        dockerService.startDbExporter(vdb.getId(), dbProperties);
                    } catch (Exception e) {
                        logger.error("Could not start db exporter's container {} due to error", vdb.getId(), e);
                    }
                }
            }
        });
    }

    /**
     * Stops the exporter for each VDB whose runtime status is COMPLETED, on the same worker; nulls
     * are skipped and errors are logged per VDB.
     */
    public Future<?> stopDbExporterForRunningVdbs() {
        return dockerExecutor.submit(() -> {
            List<Vdb> runningVdbs = getAllRunningVdbIds();
            for (Vdb vdb : runningVdbs) {
                if (vdb == null) {
                    continue;
                }
                try {
                    logger.info("Going to stop db exporter's container {}", vdb.getId());
                    dockerService.stopDbExporter(vdb.getId());
                } catch (Exception e) {
                    logger.error("Could not stop db exporter's container {} due to error", vdb.getId(), e);
                }
            }
        });
    }

    /**
     * Scans the sections in order and returns the first whose caption text equals the argument;
     * when none matches it throws the JAX-RS NotFoundException.
     */
    private JsonNode findJsonNodeByCaption(ArrayNode arrayNode, String caption) {
        Iterator<JsonNode> iterator = arrayNode.elements();
        while (iterator.hasNext()) {
            JsonNode jsonNode = iterator.next();
            if (caption.equals(jsonNode.get(CAPTION).asText())) {
                return jsonNode;
            }
        }
        throw new NotFoundException("not found vdb connection info");
    }

    /**
     * Returns the first entry with this label that has a value; a matching entry without a value
     * is passed over. With no usable entry it throws IllegalArgumentException.
     */
    private String getJsonNodeValue(JsonNode node, String label) {
        for (int index = 0; index < node.size(); index++) {
            if (label.equals(node.get(index).get(LABEL).asText())) {
                JsonNode value = node.get(index).get(VALUE);
                if (Objects.nonNull(value)) {
                    return value.asText();
                }
            }
        }
        throw new IllegalArgumentException("cannot find info for" + label);
    }

    /**
     * The returned status response carries the port, service name and databases that startVdb
     * records.
     */
    private AgentProcessStatusResponse waitUntilAgentCompleteStart(Agent dstAgent, Vdb vdb, String serviceAuthToken, AuthInfo authInfo) throws AccServerException, InterruptedException {
        logger.debug("waitUntilAgentCompleteStart {}, {}", dstAgent, vdb);
        AgentProcessStatusResponse agentProcessStatusResponse = doRequestPeriodicallyForStart(dstAgent, vdb, serviceAuthToken, authInfo);
        logger.info("''{}'' VDB start completed successfully", vdb.getId());
        return agentProcessStatusResponse;
    }

    /**
     * Logs the stop duration from the attempts used: a maximum of 60 with 54 left gives (60 − 54)
     * × 5 = 30 seconds.
     */
    private void waitUntilAgentCompleteStop(Agent dstAgent, Vdb vdb, int maxWaitAttempts, String serviceAuthToken, String userAuthToken)
            throws AccServerException, InterruptedException {
        logger.debug("waitUntilAgentCompleteStop {}, {}", dstAgent, vdb);
        int waitAttemptsLeft = doRequestPeriodicallyForStop(dstAgent, vdb, maxWaitAttempts, serviceAuthToken, userAuthToken);
        logger.info("''{}'' VDB stop completed successfully in {} second(s)",
                vdb.getId(), (maxWaitAttempts - waitAttemptsLeft) * waitPeriodSec);
    }

    /**
     * Polls the agent every waitPeriodSec seconds, sleeping first. It stops once the status is UP,
     * ABSENT, ERROR or STOPPED, or after maxWaitAttemptsStart polls. Each poll broadcasts the
     * attempt and progress and saves changed agent details into a log history row. Tagged lines in
     * the last details are then broadcast. UP marks the log OK and returns the last response; any
     * other status marks it FAIL and throws. Expired logs are purged in both cases.
     */
    private AgentProcessStatusResponse doRequestPeriodicallyForStart(Agent agent, Vdb vdb, String serviceAuthToken, AuthInfo authInfo)
            throws InterruptedException, AccServerException {
        logger.debug("doRequestPeriodicallyForStart {}, {}", agent, vdb);
        int attemptsCount = 0;
        AgentProcessStatus status = AgentProcessStatus.IN_PROGRESS;
        List<AgentProcessStatus> stopStatuses = new ArrayList<>(4);
        stopStatuses.add(AgentProcessStatus.UP);
        stopStatuses.add(AgentProcessStatus.ABSENT);
        stopStatuses.add(AgentProcessStatus.ERROR);
        stopStatuses.add(AgentProcessStatus.STOPPED);
        String currentLog = "";
        String previousLog = "";
        LogHistory logHistory = LogHistory.builder()
                .id(settingsService.getNewId())
                .objectId(vdb.getVolumeId())
                .operation("Start VDB")
                .uiCaption("Vdb Info")
                .status(LogStatusEnum.IN_PROGRESS)
                .content(currentLog)
                .build();
        logService.addLogHistory(logHistory);
        AgentProcessStatusResponse agentProcessStatusResponse = null;
        double percent = 1;
        // The sleep sits outside the try, so an interrupt from the timeout cancel leaves the loop
        // as an InterruptedException, while poll errors inside the try are only logged.
        do {
            TimeUnit.SECONDS.sleep(waitPeriodSec);
            attemptsCount++;
            try {
                broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.VDB, authInfo.getToken(),
                        Collections.singletonList(BroadcastMessage.Command.INFO), mapper.createObjectNode()
                        .put("message", "VDB starting is in progress").put("current_attempt", attemptsCount), BroadcastMessage.Status.RUNNING));
                logger.debug("Waiting {} second(s) for VDB Id ''{}'' startup. Current status is ''{}'', attempts passed {} ...",
                        waitPeriodSec, vdb.getId(), status, attemptsCount);
                agentProcessStatusResponse = httpUtilsService.requestDSTAgentStatus(agent, serviceAuthToken, vdb);
                // Progress never moves backward and stays below 100 until the caller broadcasts
                // completion: readings of 40 then 30 show 40, and a reading of 100 shows 99.
                percent = Math.max(agentProcessStatusResponse.getPercent(), percent);
                if (percent == 100) {
                    percent--;
                }
                broadcastVdbProgress(authInfo, vdb, percent, agentProcessStatusResponse.getStageName());
                // A failed poll leaves status as it was, so polling continues.
                status = agentProcessStatusResponse.getStatus();
                if (StringUtils.isNotBlank(agentProcessStatusResponse.getDetails())) {
                    currentLog = agentProcessStatusResponse.getDetails();
                    // The log row is rewritten only when the details text has changed since the
                    // last poll.
                    if (ObjectUtils.notEqual(previousLog, currentLog)) {
                        logHistory.setContent(currentLog);
                        logService.updateLogHistoryContent(logHistory);
                    }
                    previousLog = currentLog;
                }
            } catch (Exception e) {
                logger.error("Error during waiting for Start VDB  '{}': {}", vdb.getId(), e.getMessage());
            }
        } while (!stopStatuses.contains(status) && attemptsCount < maxWaitAttemptsStart);
        // Tagged messages are taken only from the final details text, after polling ends.
        searchAndBroadcastTaggedMessages(authInfo.getToken(), currentLog);
        if (status != AgentProcessStatus.UP) {
            logHistory.setStatus(LogStatusEnum.FAIL);
            logService.updateLogHistoryStatus(logHistory);
            // Deletes log rows older than the configured retention days, counted back from today.
            logService.deleteExpiredLogsByGivenThreshold(LocalDate.now().minusDays(configuration.getLogRetentionDays()));
            throw new AccServerException(MessageFormat.format("VDB start for Id ''{0}'' interrupted because of unexpected status ''{1}'', details: ''{2}''",
                    vdb.getId(), status, Utils.getLastLine(currentLog)));
        }
        logHistory.setStatus(LogStatusEnum.OK);
        logService.updateLogHistoryStatus(logHistory);
        logService.deleteExpiredLogsByGivenThreshold(LocalDate.now().minusDays(configuration.getLogRetentionDays()));
        return agentProcessStatusResponse;
    }

    /**
     * Broadcasts each details line that contains "[BROADCAST]". The text after the tag is the
     * message. The text before it sets the status: "[ERROR]" gives ERROR, else "[WARNING]" gives
     * WARNING, else RUNNING. So "[WARNING][BROADCAST]low space" is sent as WARNING with "low
     * space". Lines are split on \n or \r\n.
     */
    private void searchAndBroadcastTaggedMessages(String userAuthToken, String currentLog) {
        Arrays.stream(currentLog.split("\\r?\\n"))
                .filter(s -> s.contains("[BROADCAST]"))
                .map(s -> s.split("\\[BROADCAST\\]"))
                .forEach(split -> {
                    String messageMeta = split[0];
                    String messageText = split[1];
                    BroadcastMessage.Status messageStatus = BroadcastMessage.Status.RUNNING;
                    if (messageMeta.contains("[" + BroadcastMessage.Status.ERROR.name() + "]")) {
                        messageStatus = BroadcastMessage.Status.ERROR;
                    } else if (messageMeta.contains("[" + BroadcastMessage.Status.WARNING.name() + "]")) {
                        messageStatus = BroadcastMessage.Status.WARNING;
                    }
                    broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.VDB, userAuthToken,
                            Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), mapper.createObjectNode()
                            .put("message", messageText), messageStatus));
                });
    }

    /**
     * Deletes the old LOG_INFO, then polls every waitPeriodSec seconds until the status is
     * STOPPED, ABSENT or ERROR. It saves changed details into a log history row and broadcasts
     * progress. The status starts as UP, and the attempt check follows each poll; running out
     * throws InterruptedException. STOPPED returns the attempts left. ABSENT or ERROR throw the
     * "interrupted" AccServerException that the stop thread's handler recognizes.
     */
    private int doRequestPeriodicallyForStop(Agent agent, Vdb vdb, int maxWaitAttempts, String serviceAuthToken, String userAuthToken)
            throws InterruptedException, AccServerException {
        if (logger.isDebugEnabled()) {
            logger.debug("doRequestPeriodicallyForStop {}, {}, maxWaitAttempts = {}",
                    agent, vdb, maxWaitAttempts);
        }

        infoService.deleteObjectInfo(vdb.getVolumeId(), InfoType.LOG_INFO);

        int waitAttemptsLeft = maxWaitAttempts;
        AgentProcessStatus status = AgentProcessStatus.UP;
        String currentLog = "";
        String previousLog = "";
        LogHistory logHistory = LogHistory.builder()
                .id(settingsService.getNewId())
                .objectId(vdb.getVolumeId())
                .operation("Stop VDB")
                .uiCaption("Vdb Info")
                .status(LogStatusEnum.IN_PROGRESS)
                .content(currentLog)
                .build();
        logService.addLogHistory(logHistory);
        List<AgentProcessStatus> stopStatuses = new ArrayList<>(3);
        stopStatuses.add(AgentProcessStatus.STOPPED);
        stopStatuses.add(AgentProcessStatus.ABSENT);
        stopStatuses.add(AgentProcessStatus.ERROR);
        broadcastVolumeProgress(userAuthToken, vdb.getVolumeId(), "VDB stopping", 1, BroadcastMessage.Status.RUNNING, null);
        // Exceptions are caught inside the loop body, including those from the sleep, so an
        // interrupt here is logged and polling goes on.
        while (!stopStatuses.contains(status)) {
            try {
                broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.VDB, userAuthToken, Collections.singletonList(BroadcastMessage.Command.INFO),
                        mapper.createObjectNode().put("message", "VDB stop is in progress").put("current_attempt", waitAttemptsLeft), BroadcastMessage.Status.RUNNING));
                logger.debug("Waiting {} second(s) for VDB Id ''{}'' shut down. Current status is ''{}'', attempts left {} ...", waitPeriodSec, vdb.getId(), status, waitAttemptsLeft);
                TimeUnit.SECONDS.sleep(waitPeriodSec);
                AgentProcessStatusResponse agentProcessStatusResponse = httpUtilsService.requestDSTAgentStatus(agent, serviceAuthToken, vdb);
                status = agentProcessStatusResponse.getStatus();
                if (StringUtils.isNotBlank(agentProcessStatusResponse.getDetails())) {
                    currentLog = agentProcessStatusResponse.getDetails();
                    if (ObjectUtils.notEqual(previousLog, currentLog)) {
                        logHistory.setContent(currentLog);
                        logService.updateLogHistoryContent(logHistory);
                    }
                    previousLog = currentLog;
                }
                broadcastVolumeProgress(userAuthToken, vdb.getVolumeId(), "VDB stopping",
                        agentProcessStatusResponse.getPercent(), BroadcastMessage.Status.RUNNING, agentProcessStatusResponse.getStageName());
            } catch (Exception e) {
                logger.warn("Exception on VDB Stop waiting {} second(s) for VDB Id ''{}'' shut down. Current status is ''{}'', attempts left {} ...", waitPeriodSec, vdb.getId(), status, waitAttemptsLeft);
            }
            // The zero check follows the poll, so the limit allows maxWaitAttempts + 1 polls: 60
            // gives 61 polls, about 305 seconds, before the timeout exception.
            if (0 == waitAttemptsLeft) {
                throw new InterruptedException(MessageFormat.format("No changes in status of stopping VDB Id ''{1}'' after {0} seconds, status {2}  ",
                        maxWaitAttempts * waitPeriodSec, vdb.getId(), status.name()));
            }
            waitAttemptsLeft--;
        }
        // ABSENT and ERROR also end the loop, but they count as failure here.
        if (status != AgentProcessStatus.STOPPED) {
            logHistory.setStatus(LogStatusEnum.FAIL);
            logService.updateLogHistoryStatus(logHistory);
            logService.deleteExpiredLogsByGivenThreshold(LocalDate.now().minusDays(configuration.getLogRetentionDays()));
            throw new AccServerException(MessageFormat.format("VDB stop for Id ''{0}'' interrupted.", vdb.getId()));
        }
        logHistory.setStatus(LogStatusEnum.OK);
        logService.updateLogHistoryStatus(logHistory);
        logService.deleteExpiredLogsByGivenThreshold(LocalDate.now().minusDays(configuration.getLogRetentionDays()));
        return waitAttemptsLeft;
    }

    /**
     * Deletes the snapshot's data on the pool when one is given; with null it does nothing.
     */
    private void rollbackChanges(Vdb vdb, Snapshot snapshot)
            throws AccServerException {
        if (logger.isDebugEnabled()) {
            logger.debug("rollbackChanges {}, {}", vdb, snapshot);
        }
        if (null != snapshot) {
            poolService.deleteSnapshot(snapshot.getSourcePath());
        }

    }

    /**
     * The DAO result is returned as is; callers that check for null treat it as a missing agent.
     */
    private Agent getDstAgentRecordById(String id) {
        if (logger.isTraceEnabled()) {
            logger.trace("get dstAgent from db: id = ''{}''", id);
        }
        Agent dstAgent = daoAgentService.getTargetAgent(id);
        if (logger.isTraceEnabled()) {
            logger.trace("got dstAgent from db: {}", dstAgent);
        }
        return dstAgent;
    }

    private Volume getVolumeRecordById(String id) {
        if (logger.isTraceEnabled()) {
            logger.trace("get volume from db: id = ''{}''", id);
        }
        Volume volume = volumeDao.getVolume(id);
        if (logger.isTraceEnabled()) {
            logger.trace("got volume from db: {}", volume);
        }
        return volume;
    }

    private Vdb getVdbRecordById(String id) {
        if (logger.isTraceEnabled()) {
            logger.trace("get vdb from db: id = ''{}''", id);
        }
        Vdb vdb = volumeDao.getVdb(id);
        if (logger.isTraceEnabled()) {
            logger.trace("got vdb from db: {}", vdb);
        }
        return vdb;
    }

    /**
     * A new value applies to the next poll of every start and stop loop and to the durations in
     * their messages.
     */
    public void setWaitPeriodSec(int waitPeriodSec) {
        this.waitPeriodSec = waitPeriodSec;
    }

    public int getWaitPeriodSec() {
        return waitPeriodSec;
    }

    /**
     * Sets the start and stop limits to the same value; the getter reports the start limit.
     */
    public void setMaxWaitAttempts(int maxWaitAttempts) {
        this.maxWaitAttemptsStart = maxWaitAttempts;
        this.maxWaitAttemptsStop = maxWaitAttempts;
    }

    public int getMaxWaitAttempts() {
        return maxWaitAttemptsStart;
    }

    /**
     * Reads the start timeout from settings. Only a NumberFormatException is handled: it falls
     * back to 0 (no timeout) and warns the user through a broadcast.
     */
    private int getStartVdbDurationSec(String userAuthToken) {
        int startVdbDurationSec = 0;
        try {
            startVdbDurationSec = settingsService.getProperty("start_VDB_duration_sec", Integer.class);
        } catch (NumberFormatException e) {
            String errorMessage = MessageFormat.format("Invalid system setting 'start_VDB_duration_sec': {0}\nUse default: {1}", e.getMessage(), startVdbDurationSec);
            logger.warn(errorMessage);
            broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.VDB, userAuthToken, Collections.singletonList(BroadcastMessage.Command.INFO),
                    mapper.createObjectNode().put("message", errorMessage), BroadcastMessage.Status.WARNING));
        }

        return startVdbDurationSec;
    }

    /**
     * Sends nothing while the VDB is being force stopped. The status is RUNNING strictly between 0
     * and 100 and COMPLETE otherwise, so 1 and 99 give RUNNING and 100 gives COMPLETE.
     */
    private void broadcastVdbProgress(AuthInfo authInfo, Vdb vdb, double percent, String stageName) {
        if (!forceStoppedVdbs.contains(vdb.getId())) {
            BroadcastMessage.Status status = percent > 0 && percent < 100 ? BroadcastMessage.Status.RUNNING : BroadcastMessage.Status.COMPLETE;
            broadcastVolumeProgress(authInfo.getToken(), vdb.getId(), "VDB starting", percent, status, stageName);
        }
    }

    /**
     * A failure is shown as 100% with ERROR status.
     */
    private void broadcastVdbFailure(AuthInfo authInfo, Vdb vdb, String labelText) {
        broadcastVolumeProgress(authInfo.getToken(), vdb.getId(), labelText, 100, BroadcastMessage.Status.ERROR, null);
    }

    /**
     * Progress goes to the PERCENT topic keyed by volume id; stagePercent repeats the overall
     * percent.
     */
    private void broadcastVolumeProgress(String authToken, String volumeId, String labelText, double percent, BroadcastMessage.Status status, String stageName) {
        broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.PERCENT, authToken, Collections.singletonList(BroadcastMessage.Command.INFO),
                mapper.createObjectNode().put("volume_id", volumeId).put("percent", percent)
                .put("label", labelText)
                .put("stageName", stageName)
                .put("stagePercent", percent), status));
    }

    /**
     * Null for a VDB that has not been started since this service was created.
     */
    public VolumeStatus getVdbRuntimeHistory(String vdbId) {
        return runtimeVdbHistory.get(vdbId);
    }

    /**
     * Maps each COMPLETED runtime entry to its saved record. A stop leaves the runtime entry
     * unchanged but deletes the record, so a stopped VDB yields null here, and both exporter
     * batches skip nulls.
     */
    public List<Vdb> getAllRunningVdbIds() {
        return runtimeVdbHistory.entrySet().stream()
                .filter(e -> StatusShort.COMPLETED.equals(e.getValue().getStatus()))
                .map(e -> getVdbRecordById(e.getKey()))
                .collect(Collectors.toList());
    }

    /**
     * Rewrites /etc/exports. It keeps every non-blank trimmed line except those that start with
     * the source path and a space. On start it appends "<path> <agent host>
     * (rw,insecure,no_root_squash)". The file is read completely before FileWriter truncates it
     * for writing; a read or write error becomes AccServerException.
     */
    private void updateEtcExportsValues(String sourcePath, String targetServerIp, boolean isStart) {
        String etcExportsPath = "/etc/exports";
        String etcExportsDefaultParameters = "(rw,insecure,no_root_squash)";
        List<String> lines = new ArrayList<>();
        File f1 = new File(etcExportsPath);
        try (FileReader fr = new FileReader(f1); BufferedReader br = new BufferedReader(fr)) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // The trailing space keeps a path such as "/pool/v7" from also removing the entry
                // for "/pool/v70".
                if (line.startsWith(sourcePath + " ")) {
                    line = "";
                }
                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }
            }
            if (isStart) {
                lines.add(
                        MessageFormat.format("{0} {1} {2}", sourcePath, targetServerIp, etcExportsDefaultParameters)
                );
            }
        } catch (Exception ex) {
            throw new AccServerException(MessageFormat.format("Failed to read {0} content: . Errors: ''{1}''",
                    etcExportsPath, ex.getMessage()));
        }
        try (FileWriter fw = new FileWriter(f1); BufferedWriter out = new BufferedWriter(fw)) {
            for (String s : lines) {
                out.write(s);
                out.newLine();
            }
            out.flush();
        } catch (Exception ex) {
            throw new AccServerException(MessageFormat.format("Failed to write oranfstab content: ''{0}''. Errors: ''{1}''",
                    etcExportsPath, ex.getMessage()));
        }
    }

    /**
     * Collects the connection states of live GIs and VDBs.
     * Returns an empty response when the check interval is not positive.
     */
    public CheckStatusesResponse checkLiveGiAndVdbStates() {
        logger.debug("checkLiveGiAndVdbStates");
        // Gather check object status
        if (configuration.schedulerConfiguration.checkGisVdbsStateIntervalSec <= 0) {
            return new CheckStatusesResponse();
        }
        // GI states come first in the response, followed by the VDB states.
        List<CheckObjectState> objectStates = new ArrayList<>();
        objectStates.addAll(databasesService.giObjectStates());
        objectStates.addAll(vdbObjectStates());
        return new CheckStatusesResponse(objectStates);
    }

    public void checkLiveGiAndVdbStatesAndSendWs() throws IOException {
        logger.debug("checkLiveGiAndVdbStatesAndSendWs");
        // A separate mapper with indented output is used only to render the response as a JSON
        // string for the "json" field.
        ObjectMapper OBJECT_MAPPER = new ObjectMapper();
        OBJECT_MAPPER.enable(SerializationFeature.INDENT_OUTPUT);
        if (configuration.schedulerConfiguration.checkGisVdbsStateIntervalSec > 0) {
            CheckStatusesResponse checkStatusesResponse = checkLiveGiAndVdbStates();
            // The broadcast carries no user token.
            broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.GI_VDB_STATES,
                    null, Collections.singletonList(BroadcastMessage.Command.INFO),
                    mapper.createObjectNode()
                            .put("json", OBJECT_MAPPER.writeValueAsString(checkStatusesResponse)), BroadcastMessage.Status.COMPLETE)
            );
        }
    }

    /**
     * Builds one state per VDB. Locked VDBs get a bare state, and VDBs in ERROR or without a home
     * are left out. The rest are checked again only when the interval has passed since the cached
     * check; otherwise the cached state is returned.
     */
    private List<CheckObjectState> vdbObjectStates() {
        logger.debug("vdbObjectStates");
        List<CheckObjectState> states = new ArrayList<>();
        List<VdbWithStatusResponse> allVdbWithStatus = getAllVdbWithStatus();
        for (VdbWithStatusResponse vdbWithStatus : allVdbWithStatus) {
            CheckObjectState objectState = new CheckObjectState(vdbWithStatus.getId());
            if (vdbWithStatus.getStatus() == VdbStatus.IN_PROGRESS) {
                // Locked and in progress
                states.add(objectState);
                continue;
            }
            long timestamp = System.currentTimeMillis();
            if (vdbWithStatus.getStatus() != VdbStatus.ERROR && vdbWithStatus.getDstDbHomeId() != null) {
                // Without a cached entry, the new state's own last time is used.
                long lastTime = checkObjectStateHolder.getOrDefault(vdbWithStatus.getId(), objectState).getLastTime();
                // With a 60-second interval, a call 45 seconds after the last check returns the
                // cached state, and a call 61 seconds after runs a new check.
                if (timestamp - lastTime > (long) configuration.schedulerConfiguration.checkGisVdbsStateIntervalSec * 1000) {
                    DstDBHome dstDBHome = databasesService.retrieveDstDbHomeRecordById(vdbWithStatus.getDstDbHomeId());
                    // An unreachable agent maps to UNKNOWN and a failed database connection to
                    // ERROR. Any other exception still caches the state in finally and then leaves
                    // this method.
                    try {
                        databasesService.checkDbConnection(dstDBHome, vdbWithStatus.getVolumeId());
                        objectState.setConnectionState(DbConnectionState.OK);
                    } catch (UnknownStateException e) {
                        objectState.setConnectionState(DbConnectionState.UNKNOWN);
                        objectState.setErrorMessage("Cannot check the database state, since the agent is not available");
                    } catch (ErrorStateException e) {
                        objectState.setErrorMessage("VDB connection failed. \n" + e.getMessage());
                        objectState.setConnectionState(DbConnectionState.ERROR);
                    } finally {
                        // The state is cached with this timestamp whatever the outcome, so a
                        // failing VDB is not checked again before the interval passes.
                        objectState.setAnalyzedTime(databasesService.prepareAnalyzedTime(timestamp));
                        objectState.setLastTime(timestamp);
                        checkObjectStateHolder.put(vdbWithStatus.getId(), objectState);
                        logger.debug("Check vdb state for vdb [{}] ", vdbWithStatus.getId());
                    }
                    states.add(objectState);
                } else {
                    states.add(checkObjectStateHolder.getOrDefault(vdbWithStatus.getId(), objectState));
                }
            }
        }
        return states;
    }
}
