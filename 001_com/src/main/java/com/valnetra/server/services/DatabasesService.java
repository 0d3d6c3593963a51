package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.AbstractAgentDao;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.AgentProcessStatus;
import com.valnetra.server.enums.AgentType;
import com.valnetra.server.enums.DbConnectionState;
import com.valnetra.server.enums.DnfsStatus;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.GiStatusType;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.LogStatusEnum;
import com.valnetra.server.enums.PoolType;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.enums.VolumeType;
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
import com.valnetra.server.model.MysqlRdsConnectivityParameters;
import com.valnetra.server.model.PgNativeBackupParameters;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.StorageCapacity;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.model.representation.AsyncInfo;
import com.valnetra.server.model.representation.DatabaseConnectionDetails;
import com.valnetra.server.model.representation.SrcDbShort;
import com.valnetra.server.model.representation.request.CreateGoldenImageRequest;
import com.valnetra.server.model.representation.request.CreateSrcDatabaseRequest;
import com.valnetra.server.model.representation.request.MsSqlBackupFolder;
import com.valnetra.server.model.representation.request.MsSqlTestConnection;
import com.valnetra.server.model.representation.request.MssqlDiscoveryRequest;
import com.valnetra.server.model.representation.request.OracleDnfsRequest;
import com.valnetra.server.model.representation.request.OraclePdbRequest;
import com.valnetra.server.model.representation.request.RefreshSchedule;
import com.valnetra.server.model.representation.request.UpdateSrcDatabaseRequest;
import com.valnetra.server.model.representation.response.AgentProcessStatusResponse;
import com.valnetra.server.model.representation.response.CheckObjectState;
import com.valnetra.server.model.representation.response.MsSqlInstanceResponse;
import com.valnetra.server.model.representation.response.MssqlDiscoveryResponse;
import com.valnetra.server.model.representation.response.OracleDiscoveryResponse;
import com.valnetra.server.model.representation.response.OraclePdb;
import com.valnetra.server.model.representation.response.SourceDatabaseResponse;
import com.valnetra.server.model.representation.response.TestDbConnectionResponse;
import com.valnetra.server.model.representation.self_service.StatusShort;
import com.valnetra.server.model.representation.self_service.VolumeStatus;
import com.valnetra.server.utils.UnirestUtils;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.validation.ValidationException;
import javax.ws.rs.NotFoundException;

import kong.unirest.HttpResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source databases (Test Data Environments), their Golden Images (creation, refresh, force stop, mount, activation)
 * and target database homes, with the checks and discoveries made through the agents.
 */
@Singleton
public class DatabasesService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(DatabasesService.class);

    /**
     * Display label used in messages, event categories and event operation names such as "Add Test
     * Data Environment".
     */
    private static final String TDE = "Test Data Environment";
    private static final String DST_DB_HOME = "Target DB Home";
    private static final String GOLDEN_IMAGE = "Golden Image";
    /**
     * Pause before each status poll in waitForGiProcess; together with MAX_STATUS_FAILURES it sets
     * how long the agent may stay unreachable: 12 failed polls × 5 s is roughly one minute of
     * consecutive failures before the GI process is failed.
     */
    private static final int WAIT_PERIOD_SEC = 5;
    /**
     * Counts consecutive status-poll failures only; any successful poll resets the counter to
     * zero, so scattered failures over a long run never add up to this limit.
     */
    private static final int MAX_STATUS_FAILURES = 12;
    /**
     * Substrings that mark a version reply from the agent as a connection failure;
     * isDbVersionError matches them with contains, so they may appear anywhere in the returned
     * text.
     */
    private static final String[] DB_VERSION_ERRORS = {"DB is not alive", "Network Adapter could not establish the connection"};

    /**
     * Live source types have no load process on the agent: createGoldenImage mounts their GI
     * instead, and toVolumeType maps all three to VolumeType.GI_LIVE.
     */
    private static final Set<SourceDatabaseType> LIVE_TYPES = EnumSet.of(
            SourceDatabaseType.GI_LIVE, SourceDatabaseType.PG_GI_LIVE, SourceDatabaseType.MSSQL_GI_LIVE);
    /**
     * Types refreshed by refreshSourceDatabaseRman and loaded through sendDumpToGiAgent; the set
     * also drives the dispatch in sendGiRequest.
     */
    private static final Set<SourceDatabaseType> RMAN_TYPES = EnumSet.of(
            SourceDatabaseType.GI_RMAN, SourceDatabaseType.GI_RMAN_STANDBY, SourceDatabaseType.RDS_ORA_GI_RMAN);
    /**
     * Types accepted by refreshNativeGi and autoSyncDatabaseMsSql; sendGiRequest sends a full
     * native dump for their first load and an auto-sync request for every later refresh.
     */
    private static final Set<SourceDatabaseType> MSSQL_BACKUP_TYPES = EnumSet.of(
            SourceDatabaseType.MSSQL_GI_NATIVE_BACKUP, SourceDatabaseType.RDS_MSSQL_GI_BACKUP, SourceDatabaseType.AZURE_MSSQL_GI_BACKUP);
    /**
     * getSourceDatabaseInfo picks the parameter group to show from this set, and refreshMysqlGi
     * accepts only these types.
     */
    private static final Set<SourceDatabaseType> MYSQL_TYPES = EnumSet.of(
            SourceDatabaseType.MYSQL_GI_XTRA_BACKUP, SourceDatabaseType.RDS_MYSQL_GI);
    /**
     * A single-member set, kept as a set so the same contains-based dispatch works for every
     * family of types.
     */
    private static final Set<SourceDatabaseType> POSTGRES_TYPES = EnumSet.of(SourceDatabaseType.PG_GI_NATIVE_BACKUP);

    private final DaoAgentService daoAgentService;
    private final HttpUtilsService httpUtilsService;
    private final LvmService lvmService;
    private final PoolService poolService;
    private final VolumeDao volumeDao;
    /**
     * Used for two kinds of lock: internal-resource locks on GI volumes taken in startGiProcess,
     * and a read-only check of external-resource locks on target homes in deleteDstDbHome.
     */
    private final LockManager lockManager;
    private final BroadcastManager broadcastManager;
    private final UserPermissionsService userPermissionsService;
    private final AuthenticationService authenticationService;
    private final OraUtilsService oraUtilsService;
    private final AdvancedParamsService advancedParamsService;
    private final LogService logService;

    /** Last known state of the GI processes (creation and refresh), by GI volume id. */
    private final Map<String, VolumeStatus> runtimeGiHistory = new ConcurrentHashMap<>();
    /** Lock keys of the GI processes running on the agents, by GI volume id. */
    private final Map<String, String> runningGiProcesses = new ConcurrentHashMap<>();
    /** Agents running an MSSQL discovery, by the client request id. */
    private final Map<String, String> runningMssqlDiscoveries = new ConcurrentHashMap<>();
    /** Last connection state of the live GIs, by GI volume id. */
    private final Map<String, CheckObjectState> giStateHolder = new ConcurrentHashMap<>();

    /**
     * Created once by Guice as a singleton, so the in-memory maps above are shared by every
     * request thread and every GI follower thread for the life of the process.
     */
    @Inject
    public DatabasesService(ServerAppConfiguration configuration,
                            SettingsService settingsService,
                            EventService eventService,
                            DaoAgentService daoAgentService,
                            HttpUtilsService httpUtilsService,
                            LvmService lvmService,
                            PoolService poolService,
                            VolumeDao volumeDao,
                            LockManager lockManager,
                            BroadcastManager broadcastManager,
                            UserPermissionsService userPermissionsService,
                            AuthenticationService authenticationService,
                            OraUtilsService oraUtilsService,
                            AdvancedParamsService advancedParamsService,
                            LogService logService) {
        super(configuration, settingsService, eventService);
        this.daoAgentService = daoAgentService;
        this.httpUtilsService = httpUtilsService;
        this.lvmService = lvmService;
        this.poolService = poolService;
        this.volumeDao = volumeDao;
        this.lockManager = lockManager;
        this.broadcastManager = broadcastManager;
        this.userPermissionsService = userPermissionsService;
        this.authenticationService = authenticationService;
        this.oraUtilsService = oraUtilsService;
        this.advancedParamsService = advancedParamsService;
        this.logService = logService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    // ------------------------------------------------------------------ agents and records

    @SuppressWarnings("rawtypes")
    public AbstractAgentDao getDaoForAgent(Class<? extends Agent> agentClass) {
        // Delegates to DaoAgentService; raw types are kept because the DAO returned is generic
        // over the agent class.
        return daoAgentService.getDaoForAgent(agentClass);
    }

    @SuppressWarnings("rawtypes")
    public AbstractAgentDao getDaoForAgent(AgentType agentType) {
        return daoAgentService.getDaoForAgent(agentType);
    }

    public Agent getSourceAgent(String agentId) {
        // Returns null for an unknown id, unlike requireSourceAgent, which throws
        // NotFoundException.
        return daoAgentService.getSourceAgent(agentId);
    }

    /**
     * The source agent with the given id, null when there is none.
     */
    public Agent getAgentRecordById(String agentId) {
        // Same lookup as getSourceAgent with a debug trace; callers must handle the null result.
        logger.debug("getAgentRecordById ''{}''", agentId);
        return daoAgentService.getSourceAgent(agentId);
    }

    /**
     * IDs from settingsService are used in this class for record IDs, lock keys, log history IDs
     * and generated snapshot names.
     */
    public String getNewId() {
        return settingsService.getNewId();
    }

    public List<SourceDatabase> getAllSrcDbRecords() {
        return daoAgentService.getAllSourceDatabases();
    }

    public List<DstDBHome> getAllDstDbHomeRecords() {
        return daoAgentService.getAllDstDbHomes();
    }

    public List<SourceDatabase> getSourceDatabasesByAgent(String agentId) {
        return daoAgentService.getSourceDatabasesByAgent(agentId);
    }

    public List<DstDBHome> getDstDbHomesByAgent(String dstAgentId) {
        logger.debug("getDstDbHomesByAgent ''{}''", dstAgentId);
        // Each home is masked in place before it is returned, so callers never see the stored
        // password of a target home through this method.
        return daoAgentService.getDstDbHomesByAgent(dstAgentId).stream()
                .map(this::maskPasswords)
                .collect(Collectors.toList());
    }

    /**
     * The source database with the given id, null when there is none.
     */
    public SourceDatabase getSrcDatabase(String srcDatabaseId) {
        // Null for an unknown id; getSourceDatabaseById below throws NotFoundException instead.
        return daoAgentService.getSourceDatabase(srcDatabaseId);
    }

    public SourceDatabase getSourceDatabaseById(String srcDatabaseId) {
        // Throwing variant of getSrcDatabase, through requireSourceDatabase.
        return requireSourceDatabase(srcDatabaseId);
    }

    public DstDBHome retrieveDstDbHomeRecordById(String dstDbHomeId) {
        // Null when the id is unknown; requireDstDbHome is the throwing form used inside this
        // class.
        return daoAgentService.getDstDbHome(dstDbHomeId);
    }

    // ------------------------------------------------------------------ source databases

    public List<SrcDbShort> getSourceDatabasesShortInfo(AuthInfo authInfo) {
        logger.debug("getSourceDatabasesShortInfo {}", authInfo);
        // The full list is loaded first and then narrowed, so a non-admin's result is always a
        // subset of what an admin sees.
        List<SourceDatabase> sourceDatabases = daoAgentService.getAllSourceDatabases();
        if (!authInfo.isAdmin()) {
            // Copied into a HashSet so that each filter test below is a constant-time lookup
            // rather than a scan of the permission list.
            Set<String> allowedIds = new HashSet<>(userPermissionsService.getSrcDBs4User(authInfo));
            sourceDatabases = sourceDatabases.stream().filter(s -> allowedIds.contains(s.getId())).collect(Collectors.toList());
        }
        // Only the short form leaves this method, so full records with their passwords are not
        // returned here.
        return sourceDatabases.stream().map(SrcDbShort::new).collect(Collectors.toList());
    }

    public List<SourceDatabaseResponse> getSourceDatabasesResponseByAgent(String agentId) {
        logger.debug("getSourceDatabasesResponseByAgent ''{}''", agentId);
        // An unknown agent gives an AccServerException here, while getTdeList answers the same
        // case with NotFoundException.
        if (null == daoAgentService.getSourceAgent(agentId)) {
            throw new AccServerException(MessageFormat.format("Source agent with ID ''{0}'' was not found", agentId));
        }
        List<SourceDatabaseResponse> result = new ArrayList<>();
        for (SourceDatabase sourceDatabase : daoAgentService.getSourceDatabasesByAgent(agentId)) {
            // The flag is true both for a finished GI and for one still being created, so the UI
            // can tell that a second GI must not be started.
            SourceDatabaseResponse response = new SourceDatabaseResponse(sourceDatabase, lvmService.getGIBySrcDbId(sourceDatabase.getId()))
                    .setGiCreatedOrInProgress(lvmService.isGiCreatedFor(sourceDatabase.getId()) || lvmService.isGiCreating(sourceDatabase.getId()));
            // Each response is masked before it is added to the result list.
            maskPasswords(response);
            result.add(response);
        }
        return result;
    }

    public SourceDatabase getSourceDatabasesById(String srcDatabaseId) {
        logger.debug("getSourceDatabasesById ''{}''", srcDatabaseId);
        SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(srcDatabaseId);
        // A missing record is reported as AccServerException rather than the NotFoundException
        // used by requireSourceDatabase.
        if (null == sourceDatabase) {
            throw new AccServerException(MessageFormat.format("{0} with ID ''{1}'' was not found", TDE, srcDatabaseId));
        }
        // Masking changes the passwords on the returned object itself.
        return maskPasswords(sourceDatabase);
    }

    public List<MsSqlInstanceResponse> getMsSqlInstancesByAgent(String agentId) {
        logger.debug("getMsSqlInstancesByAgent ''{}''", agentId);
        Agent agent = daoAgentService.getSourceAgent(agentId);
        if (null == agent) {
            throw new AccServerException(MessageFormat.format("Source agent with ID ''{0}'' was not found", agentId));
        }
        // The properties for the agent's class are set on the freshly loaded instance before it is
        // handed to the HTTP helpers, the same step taken before the other agent calls in this
        // class.
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        try {
            return httpUtilsService.getMsSqlInstancesByAgent(agent, httpUtilsService.getAuthTokenForAgent(agent));
        } catch (AgentException e) {
            // The agent failure is rethrown unchecked, keeping its message and the original
            // exception as cause.
            throw new AccServerException(e.getMessage(), e);
        }
    }

    public ArrayNode getSourceDatabaseInfo(String srcDatabaseId) {
        logger.debug("getSourceDatabaseInfo ''{}''", srcDatabaseId);
        // Throws NotFoundException for an unknown id before any agent or GI lookup is made.
        SourceDatabase sourceDatabase = requireSourceDatabase(srcDatabaseId);
        Agent agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
        // The stored type string must name a SourceDatabaseType constant; otherwise valueOf throws
        // IllegalArgumentException and no info is built.
        SourceDatabaseType type = SourceDatabaseType.valueOf(sourceDatabase.getType());

        List<Pair<String, String>> info = new ArrayList<>();
        info.add(Pair.of("Name", sourceDatabase.getName()));
        info.add(Pair.of("Description", sourceDatabase.getDescription()));
        info.add(Pair.of("Type", sourceDatabase.getType()));
        info.add(Pair.of("Version", sourceDatabase.getVersion()));
        // A source database whose agent record is gone still gets its info; only the agent name
        // and host rows are left out.
        if (null != agent) {
            info.add(Pair.of("Agent's name", agent.getName()));
            info.add(Pair.of("Host", agent.getHost()));
        }
        // Branches are tried in order: for a MySQL type the xtra-backup parameters win over the
        // RDS ones when both are set; a MySQL source with neither group reaches the final branch
        // and shows the generic port, service and SID rows.
        if (MYSQL_TYPES.contains(type) && null != sourceDatabase.getMysqlXtraBackupParameters()) {
            info.addAll(sourceDatabase.getMysqlXtraBackupParameters().paramsInfo());
        } else if (MYSQL_TYPES.contains(type) && null != sourceDatabase.getMysqlRdsParameters()) {
            info.addAll(sourceDatabase.getMysqlRdsParameters().paramsInfo());
        } else if (POSTGRES_TYPES.contains(type) && null != sourceDatabase.getPgNativeBackupParameters()
                && null != sourceDatabase.getPgNativeBackupParameters().getSourceDbParameters()) {
            info.add(Pair.of("Port", String.valueOf(sourceDatabase.getPgNativeBackupParameters().getSourceDbParameters().getPort())));
            info.add(Pair.of("Database name", sourceDatabase.getPgNativeBackupParameters().getSourceDbParameters().getDbName()));
            info.add(Pair.of("User", sourceDatabase.getPgNativeBackupParameters().getSourceDbParameters().getDbUser()));
        } else if (MSSQL_BACKUP_TYPES.contains(type) || type == SourceDatabaseType.MSSQL_GI_LIVE) {
            info.add(Pair.of("Instance name", sourceDatabase.getInstanceName()));
            info.add(Pair.of("Database name", sourceDatabase.getDbSid()));
            info.add(Pair.of("Backup path", sourceDatabase.getBackupPath()));
            info.add(Pair.of("Copy-only backup", String.valueOf(sourceDatabase.isCopyOnlyBackup())));
        } else {
            info.add(Pair.of("Port", String.valueOf(sourceDatabase.getDbPort())));
            info.add(Pair.of("Service", sourceDatabase.getDbService()));
            info.add(Pair.of("SID", sourceDatabase.getDbSid()));
            info.add(Pair.of("User", sourceDatabase.getDbUser()));
            info.add(Pair.of("Oracle home", sourceDatabase.getDbHomeDir()));
            info.add(Pair.of("OS User", sourceDatabase.getOsUser()));
            info.add(Pair.of("Parallel processes", String.valueOf(sourceDatabase.getParallelProcessNo())));
            info.add(Pair.of("Compression", String.valueOf(sourceDatabase.isCompression())));
        }
        // These rows follow every branch, so every type shows storage type, encryption and
        // creation time last.
        info.add(Pair.of("Storage type", sourceDatabase.getStorageType()));
        info.add(Pair.of("Encryption", String.valueOf(sourceDatabase.isEncryptionEnabled())));
        // A missing creation time becomes a null value in the pair rather than the text "null".
        info.add(Pair.of("Created at", null == sourceDatabase.getCreatedAt() ? null : sourceDatabase.getCreatedAt().toString()));

        // The array holds one node for the source database and, when a GI exists, a second node
        // for it.
        ArrayNode result = mapper.createArrayNode();
        result.add(Utils.createUIResponseNode(TDE, info));

        Volume gi = lvmService.getGIBySrcDbId(srcDatabaseId);
        if (null != gi) {
            List<Pair<String, String>> giInfo = new ArrayList<>();
            giInfo.add(Pair.of("Name", gi.getName()));
            giInfo.add(Pair.of("Type", lvmService.getVolumeTypeHumanReadable(gi)));
            giInfo.add(Pair.of("Storage path", gi.getSourcePath()));
            // The status is only in memory: it is absent before the first GI process of this
            // server run and after deleteGIbySrcDbId removes it, and then the row is omitted.
            VolumeStatus status = runtimeGiHistory.get(gi.getId());
            if (null != status) {
                giInfo.add(Pair.of("Last operation", status.getStatus().name()));
            }
            result.add(Utils.createUIResponseNode(GOLDEN_IMAGE, giInfo));
        }
        return result;
    }

    /**
     * Registers a new source database.
     *
     * @param checkConnection ask the agent for the database version first; when it fails the registration fails
     *                        unless the request is forced
     */
    public SourceDatabase registerSourceDatabase(CreateSrcDatabaseRequest request, AuthInfo authInfo, boolean checkConnection) throws AgentException {
        // Validation runs first (type, agent, name), then the record is built, checked for
        // uniqueness, optionally checked against the database, and only then given an ID and
        // stored.
        logger.debug("registerSourceDatabase {}, checkConnection = {}", request, checkConnection);
        try {
            // Called only to validate: an unknown type name throws IllegalArgumentException, which
            // the outer catch records as a failure event before rethrowing.
            SourceDatabaseType.valueOf(request.getType());
            // Throws NotFoundException for a blank or unknown agent id; the catch below still
            // records the failed creation.
            Agent agent = requireSourceAgent(request.getAgentId());
            validateSrcDbName(request.getName());

            // toSourceDatabase builds the base record; the parameter groups, the VDB user and
            // password, the PDB list and the refresh metadata are then copied explicitly from the
            // request.
            SourceDatabase sourceDatabase = request.toSourceDatabase();
            sourceDatabase.setAgent(agent);
            sourceDatabase.setAwsParameters(request.getAwsParameters());
            sourceDatabase.setOracleRdsParameters(request.getOracleRdsParameters());
            sourceDatabase.setMssqlRdsParameters(request.getMssqlRdsParameters());
            sourceDatabase.setMssqlVdbUser(request.getMssqlVdbUser());
            sourceDatabase.setMssqlVdbPassword(request.getMssqlVdbPassword());
            sourceDatabase.setOraclePdbParameters(request.getOraclePdbs());
            sourceDatabase.setVdbRefreshMetadata(request.getVdbRefreshMetadata());
            // A schedule is normalized only when present; normalizeSchedule turns an unreadable
            // one into IllegalArgumentException, which aborts the registration.
            if (null != request.getRefreshSchedule()) {
                sourceDatabase.setRefreshSchedule(normalizeSchedule(request.getRefreshSchedule()));
            }
            // The new record has no ID yet, so any record found at the same host, port and service
            // or instance is treated as a conflict.
            validateSourceDatabaseIsUnique(sourceDatabase, agent);

            // With checkConnection false no agent is contacted and the version stays whatever
            // toSourceDatabase put there.
            if (checkConnection) {
                try {
                    sourceDatabase.setVersion(requireDbVersion(sourceDatabase));
                } catch (AgentException | AccServerException e) {
                    // A forced request swallows the failed check and goes on, so the record is
                    // stored without a version from the agent.
                    if (!request.isForce()) {
                        throw e;
                    }
                    logger.warn("The connection check of the new {} ''{}'' failed, registering it anyway: {}", TDE, request.getName(), e.getMessage());
                }
            }

            // ID and creation time are set only after every check has passed, so a failed
            // registration never reaches the DAO.
            sourceDatabase.setId(settingsService.getNewId());
            sourceDatabase.setCreatedAt(new Timestamp(System.currentTimeMillis()));
            daoAgentService.addSourceDatabase(sourceDatabase);

            // The broadcast goes to the caller's token with REFRESH_TREE so clients reload their
            // tree after the add.
            broadcast(BroadcastMessage.Topic.DATABASE, authInfo, TDE + " " + sourceDatabase.getName() + " has been added");
            eventService.createEvent(new Event(MessageFormat.format("{0} {1} was successfully created", TDE, sourceDatabase.getName()),
                    EventSeverity.INFO, TDE, "Add " + TDE, sourceDatabase.getName(), BroadcastMessage.Status.COMPLETE, authInfo));
            return sourceDatabase;
        } catch (Exception e) {
            eventService.createEvent(new Event(MessageFormat.format("Failed to create {0} {1} due to {2}", TDE, request.getName(), ExceptionUtils.getMessage(e)),
                    EventSeverity.ERROR, TDE, "Add " + TDE, request.getName(), BroadcastMessage.Status.ERROR, authInfo));
            throw e;
        }
    }

    public SourceDatabase updateSrcDatabase(UpdateSrcDatabaseRequest request, AuthInfo authInfo) throws AgentException {
        logger.debug("updateSrcDatabase {}", request);
        // An unknown id throws NotFoundException before the try, so no failure event is written
        // for it.
        SourceDatabase sourceDatabase = requireSourceDatabase(request.getId());
        // Kept so the failure event names the database as it was before a rename in this request.
        String oldName = sourceDatabase.getName();
        try {
            Volume gi = lvmService.getGIBySrcDbId(sourceDatabase.getId());
            // A GI busy with a load process or held by an internal-resource lock blocks every
            // update of its source database, not only changes that touch the GI.
            if (null != gi && (runningGiProcesses.containsKey(gi.getId()) || lockManager.isLockedInternalRes(gi.getId()))) {
                throw new AccServerException(MessageFormat.format("{0} ''{1}'' can not be updated while its GI ''{2}'' is busy, try later",
                        TDE, oldName, gi.getName()));
            }

            // Renaming is validated only when the name actually changes; re-sending the current
            // name would otherwise fail the uniqueness lookup against the record itself.
            if (StringUtils.isNotBlank(request.getName()) && !request.getName().equals(oldName)) {
                validateSrcDbName(request.getName());
                sourceDatabase.setName(request.getName());
            }
            if (StringUtils.isNotBlank(request.getType()) && !request.getType().equals(sourceDatabase.getType())) {
                // Checks the new type name; an unknown name throws IllegalArgumentException before
                // the record is changed.
                SourceDatabaseType.valueOf(request.getType());
                sourceDatabase.setType(request.getType());
            }
            Agent agent;
            // A different agent id must name an existing source agent; otherwise the stored agent
            // is reloaded and must still exist, so a record whose agent was deleted can not be
            // updated without a new agent id.
            if (StringUtils.isNotBlank(request.getAgentId()) && !request.getAgentId().equals(sourceDatabase.getAgentId())) {
                agent = requireSourceAgent(request.getAgentId());
            } else {
                agent = requireSourceAgent(sourceDatabase.getAgentId());
            }
            sourceDatabase.setAgent(agent);

            sourceDatabase.setDescription(request.getDescription());
            // Blank values keep the stored field: a request with dbUser "" or "  " leaves the
            // saved user as it is.
            sourceDatabase.setDbUser(StringUtils.defaultIfBlank(request.getDbUser(), sourceDatabase.getDbUser()));
            // Masked or empty passwords keep the saved secret; only a real new value replaces it
            // (see keepIfMasked).
            sourceDatabase.setDbPassword(keepIfMasked(request.getDbPassword(), sourceDatabase.getDbPassword()));
            sourceDatabase.setNewDbPassword(keepIfMasked(request.getNewDbPassword(), sourceDatabase.getNewDbPassword()));
            sourceDatabase.setSysPassword(keepIfMasked(request.getSysPassword(), sourceDatabase.getSysPassword()));
            // Overwritten as sent, so a request without a backup login clears the saved one.
            sourceDatabase.setBackupLogin(request.getBackupLogin());
            sourceDatabase.setBackupPassword(keepIfMasked(request.getBackupPassword(), sourceDatabase.getBackupPassword()));
            // Port 0 or a negative port means "not sent" and keeps the stored port.
            if (request.getDbPort() > 0) {
                sourceDatabase.setDbPort(request.getDbPort());
            }
            sourceDatabase.setDbService(StringUtils.defaultIfBlank(request.getDbService(), sourceDatabase.getDbService()));
            sourceDatabase.setOsUser(StringUtils.defaultIfBlank(request.getOsUser(), sourceDatabase.getOsUser()));
            sourceDatabase.setDbSid(StringUtils.defaultIfBlank(request.getDbSid(), sourceDatabase.getDbSid()));
            sourceDatabase.setDbHomeDir(StringUtils.defaultIfBlank(request.getDbHomeDir(), sourceDatabase.getDbHomeDir()));
            sourceDatabase.setInstanceName(StringUtils.defaultIfBlank(request.getInstanceName(), sourceDatabase.getInstanceName()));
            sourceDatabase.setBackupPath(StringUtils.defaultIfBlank(request.getBackupPath(), sourceDatabase.getBackupPath()));
            if (null != request.getIsLocalBackupFolder()) {
                sourceDatabase.setIsLocalBackupFolder(request.getIsLocalBackupFolder());
            }
            // The fields from here to the schedule are always replaced by the request values, so a
            // client must send the current values to keep them.
            sourceDatabase.setParallelProcessNo(request.getParallelProcessNo());
            sourceDatabase.setCompression(request.isCompression());
            sourceDatabase.setTnsAlias(StringUtils.defaultString(request.getTnsAlias()));
            sourceDatabase.setCopyOnlyBackup(request.isCopyOnlyBackup());
            sourceDatabase.setDbScanEnabled(request.isDbScanEnabled());
            // A missing schedule clears the saved one; a present one is rebuilt with
            // toScheduleNode, which fills the default retention interval.
            sourceDatabase.setRefreshSchedule(null == request.getRefreshSchedule() ? null : toScheduleNode(request.getRefreshSchedule()));
            // Each parameter group is replaced only when the request carries it; a null group
            // leaves the stored one untouched.
            if (null != request.getAwsParameters()) {
                sourceDatabase.setAwsParameters(request.getAwsParameters());
            }
            if (null != request.getOracleRdsParameters()) {
                sourceDatabase.setOracleRdsParameters(request.getOracleRdsParameters());
            }
            if (null != request.getOraclePitrParameters()) {
                sourceDatabase.setOraclePitrParameters(request.getOraclePitrParameters());
            }
            if (null != request.getMssqlRdsParameters()) {
                sourceDatabase.setMssqlRdsParameters(request.getMssqlRdsParameters());
            }
            if (null != request.getMssqlAzureParameters()) {
                sourceDatabase.setMssqlAzureParameters(request.getMssqlAzureParameters());
            }
            if (null != request.getMysqlXtraBackupParameters()) {
                sourceDatabase.setMysqlXtraBackupParameters(request.getMysqlXtraBackupParameters());
            }
            if (null != request.getMysqlRdsParameters()) {
                sourceDatabase.setMysqlRdsParameters(request.getMysqlRdsParameters());
            }
            if (null != request.getPgNativeBackupParameters()) {
                sourceDatabase.setPgNativeBackupParameters(request.getPgNativeBackupParameters());
            }
            if (null != request.getVdbRefreshMetadata()) {
                sourceDatabase.setVdbRefreshMetadata(request.getVdbRefreshMetadata());
            }
            if (StringUtils.isNotBlank(request.getMssqlVdbUser())) {
                sourceDatabase.setMssqlVdbUser(request.getMssqlVdbUser());
            }
            sourceDatabase.setMssqlVdbPassword(keepIfMasked(request.getMssqlVdbPassword(), sourceDatabase.getMssqlVdbPassword()));
            // Runs after all fields are merged, so the uniqueness check sees the final host, port,
            // service and instance; a match with this record's own ID is allowed.
            validateSourceDatabaseIsUnique(sourceDatabase, agent);

            // Unless forced, a database that does not answer aborts the update and nothing is
            // saved.
            if (!request.isForce()) {
                sourceDatabase.setVersion(requireDbVersion(sourceDatabase));
            }

            // The record is saved before maskPasswords runs, because masking writes the masked
            // values into this same object.
            daoAgentService.updateSourceDatabase(sourceDatabase);
            broadcast(BroadcastMessage.Topic.DATABASE, authInfo, TDE + " " + sourceDatabase.getName() + " has been updated");
            eventService.createEvent(new Event(MessageFormat.format("{0} {1} was successfully updated", TDE, sourceDatabase.getName()),
                    EventSeverity.INFO, TDE, "Update " + TDE, sourceDatabase.getName(), BroadcastMessage.Status.COMPLETE, authInfo));
            return maskPasswords(sourceDatabase);
        } catch (Exception e) {
            // The failure event uses the name from before the update, since a rename may have been
            // applied to the object already.
            eventService.createEvent(new Event(MessageFormat.format("Failed to update {0} {1} due to {2}", TDE, oldName, ExceptionUtils.getMessage(e)),
                    EventSeverity.ERROR, TDE, "Update " + TDE, oldName, BroadcastMessage.Status.ERROR, authInfo));
            throw e;
        }
    }

    public void deleteSourceDatabase(String srcDatabaseId, AuthInfo authInfo) throws ConflictException {
        logger.debug("deleteSourceDatabase ''{}''", srcDatabaseId);
        // The lookup is outside the try, so an unknown id throws NotFoundException without an
        // error event.
        SourceDatabase sourceDatabase = requireSourceDatabase(srcDatabaseId);
        try {
            // Refused while a GI is being created and while any volume still has this source
            // database as parent; the GI has to be deleted first.
            if (lvmService.isGiCreating(srcDatabaseId) || !lvmService.getVolumes(srcDatabaseId).isEmpty()) {
                throw new ConflictException(MessageFormat.format("The {0} ''{1}'' can''t be deleted. Delete its Golden Image first",
                        TDE, sourceDatabase.getName()));
            }
            daoAgentService.deleteSourceDatabase(srcDatabaseId);
            broadcast(BroadcastMessage.Topic.DATABASE, authInfo, TDE + " " + sourceDatabase.getName() + " has been deleted");
            eventService.createEvent(new Event(MessageFormat.format("{0} {1} was successfully removed", TDE, sourceDatabase.getName()),
                    EventSeverity.INFO, TDE, "Remove " + TDE, sourceDatabase.getName(), BroadcastMessage.Status.COMPLETE, authInfo));
        } catch (Exception e) {
            eventService.createEvent(new Event(MessageFormat.format("Failed to remove {0} {1} due to {2}", TDE, sourceDatabase.getName(), ExceptionUtils.getMessage(e)),
                    EventSeverity.ERROR, TDE, "Remove " + TDE, sourceDatabase.getName(), BroadcastMessage.Status.ERROR, authInfo));
            throw e;
        }
    }

    public void validateSrcDbName(String name) {
        // Checks run in order: blank, longer than 50 characters, then taken; a 51-character name
        // fails at the second check without a DAO call.
        if (StringUtils.isBlank(name)) {
            throw new AccServerException(MessageFormat.format("The name of the {0} should not be empty", TDE));
        }
        if (name.length() > 50) {
            throw new AccServerException(MessageFormat.format("The name of the {0} must be at most 50 characters long", TDE));
        }
        // Any existing record with the name fails this check, including the record being renamed,
        // which is why updateSrcDatabase calls it only for a changed name.
        if (null != daoAgentService.getSourceDatabaseByName(name)) {
            throw new AccServerException(MessageFormat.format("{0} with the name ''{1}'' already exists", TDE, name));
        }
    }

    public ArrayNode getTdeList(String agentId) {
        logger.debug("getTdeList ''{}''", agentId);
        // This method answers an unknown agent with NotFoundException, unlike
        // getSourceDatabasesResponseByAgent.
        if (null == daoAgentService.getSourceAgent(agentId)) {
            throw new NotFoundException(MessageFormat.format("Source agent with ID ''{0}'' was not found", agentId));
        }
        ArrayNode result = mapper.createArrayNode();
        for (SourceDatabase sourceDatabase : daoAgentService.getSourceDatabasesByAgent(agentId)) {
            // The GI lookup runs once per source database; a database without GI shows a null "GI"
            // row.
            Volume gi = lvmService.getGIBySrcDbId(sourceDatabase.getId());
            List<Pair<String, String>> info = new ArrayList<>();
            info.add(Pair.of("ID", sourceDatabase.getId()));
            info.add(Pair.of("Name", sourceDatabase.getName()));
            info.add(Pair.of("Description", sourceDatabase.getDescription()));
            info.add(Pair.of("Type", sourceDatabase.getType()));
            info.add(Pair.of("Version", sourceDatabase.getVersion()));
            info.add(Pair.of("GI", null == gi ? null : gi.getName()));
            result.add(Utils.createUIResponseNode(sourceDatabase.getName(), info));
        }
        return result;
    }

    /**
     * A message for the UI: class names of wrapping exceptions removed and database constraint errors explained.
     */
    public String buildReadableMessage(String message) {
        // Null, empty and whitespace-only messages all become "Unknown error".
        if (StringUtils.isBlank(message)) {
            return "Unknown error";
        }
        // Class names of wrapping exceptions are stripped first, so the constraint texts below are
        // searched in the cleaned message.
        String readable = Utils.getHumanReadableExceptionText(message);
        // Unique-key failures get an explanation prefixed; the cleaned database text stays after
        // it.
        if (readable.contains("Unique index or primary key violation")) {
            return "An object with the same unique values already exists. " + readable;
        }
        if (readable.contains("Referential integrity constraint violation")) {
            return "The object refers to an object that does not exist. " + readable;
        }
        return readable;
    }

    // ------------------------------------------------------------------ golden images

    /**
     * Creates the GI volume of a source database and starts loading it: a live GI is mounted on the source host,
     * any other GI is filled by its agent in the background (follow it with {@link #getGiRuntimeHistory(String)}).
     */
    public Volume createGoldenImage(CreateGoldenImageRequest request, AuthInfo authInfo) throws ResourceLockException {
        // Order of steps: refuse a second GI, save a requested schedule, create the volume, save
        // its advanced parameters, then mount a live GI or start the background load.
        logger.debug("createGoldenImage {}", request);
        // Throws NotFoundException for an unknown source id before anything is created.
        SourceDatabase sourceDatabase = requireSourceDatabase(request.getSrcDatabaseId());
        // Only one GI per source database: both a finished GI and one still being created block a
        // new one.
        if (lvmService.isGiCreating(sourceDatabase.getId()) || lvmService.isGiCreatedFor(sourceDatabase.getId())) {
            throw new AccServerException(MessageFormat.format("The {0} of ''{1}'' already exists or is being created",
                    GOLDEN_IMAGE, sourceDatabase.getName()));
        }
        // The schedule is saved before the volume is created, so it remains on the source database
        // even when the GI creation then fails.
        if (null != request.getSnapshotSchedule()) {
            sourceDatabase.setRefreshSchedule(toScheduleNode(request.getSnapshotSchedule()));
            daoAgentService.updateSourceDatabase(sourceDatabase);
        }

        SourceDatabaseType sourceType = SourceDatabaseType.valueOf(sourceDatabase.getType());
        // The GI's parent id is the source database id; that link is what getGIBySrcDbId and
        // deleteSourceDatabase rely on within this class.
        Volume volume = new Volume(null, sourceDatabase.getId(), toVolumeType(sourceType).name(), request.getName(),
                StringUtils.defaultString(request.getDescription()), null, null, null, request.getSnapshotInterval());
        // The ID of the new volume is read from the "volume_id" field of the node returned by
        // createVolume.
        AsyncInfo creation = lvmService.createVolume(volume, authInfo, true);
        String volumeId = creation.getObjectNode().get("volume_id").asText();
        // The volume is read back by that ID; a missing volume means creation failed and an
        // AccServerException is thrown.
        Volume gi = lvmService.getVolume(volumeId);
        if (null == gi) {
            throw new AccServerException(MessageFormat.format("The {0} ''{1}'' could not be created, see the events for the reason",
                    GOLDEN_IMAGE, request.getName()));
        }

        List<VolumeAdvancedParameter> advancedParams = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(request.getAdvancedParams())) {
            for (VolumeAdvancedParameter parameter : request.getAdvancedParams()) {
                // Parameters with an empty value are skipped, so they are neither saved nor passed
                // to the agent.
                if (StringUtils.isNotEmpty(parameter.getValue())) {
                    // Each kept parameter is bound to the new GI before it is saved.
                    parameter.setVolumeId(gi.getId());
                    advancedParamsService.saveVolumeAdvancedParameter(parameter);
                    advancedParams.add(parameter);
                }
            }
        }

        // Live types are mounted right away on the source host and the call returns when the mount
        // is done; the other types return once the agent has accepted the request and a follower
        // thread has started.
        if (LIVE_TYPES.contains(sourceType)) {
            mountLiveGi(sourceDatabase, gi, authInfo);
        } else {
            startGiProcess(sourceDatabase, gi, authInfo, true, null, advancedParams);
        }
        return gi;
    }

    public VolumeStatus getGiRuntimeHistory(String volumeId) {
        // Null when no GI process has been recorded for the volume during this server run.
        return runtimeGiHistory.get(volumeId);
    }

    /**
     * Refreshes an RMAN GI (Oracle, Oracle standby, Oracle on AWS RDS) by a new backup on the GI agent.
     *
     * @param snapshotName       name of the snapshot taken once the refresh is done; null for a generated one
     * @param advancedParameters advanced parameters for the backup; null for the ones saved with the GI
     */
    public ObjectNode refreshSourceDatabaseRman(String srcDatabaseId, AuthInfo authInfo, String snapshotName,
                                                List<VolumeAdvancedParameter> advancedParameters) throws ResourceLockException {
        logger.debug("refreshSourceDatabaseRman ''{}''", srcDatabaseId);
        // The type check runs before the GI lookup, so a non-RMAN source is refused even when it
        // has a GI.
        SourceDatabase sourceDatabase = requireSourceDatabaseOfType(srcDatabaseId, RMAN_TYPES, "RMAN");
        Volume gi = requireGi(sourceDatabase);
        // A null list falls back to the parameters saved with the GI; an empty list is used as
        // given, so no advanced parameters are sent.
        List<VolumeAdvancedParameter> parameters = null != advancedParameters ? advancedParameters
                : advancedParamsService.getVolumeAdvancedParameters(gi.getId());
        // Only the node is returned; the follower thread in the AsyncInfo is dropped here, so the
        // caller does not wait.
        return startGiProcess(sourceDatabase, gi, authInfo, false, snapshotName, parameters).getObjectNode();
    }

    /**
     * Refreshes an MSSQL native backup GI (also AWS RDS and Azure) from the latest backups.
     */
    public ObjectNode refreshNativeGi(String srcDatabaseId, AuthInfo authInfo, String snapshotName) throws ResourceLockException {
        logger.debug("refreshNativeGi ''{}''", srcDatabaseId);
        // Refused with IllegalArgumentException for any type outside MSSQL_BACKUP_TYPES.
        SourceDatabase sourceDatabase = requireSourceDatabaseOfType(srcDatabaseId, MSSQL_BACKUP_TYPES, "MSSQL native backup");
        return startGiProcess(sourceDatabase, requireGi(sourceDatabase), authInfo, false, snapshotName, null).getObjectNode();
    }

    /**
     * Synchronizes an MSSQL native backup GI with the latest backups (used by the scheduler); join the returned thread
     * to wait for the end.
     */
    public AsyncInfo autoSyncDatabaseMsSql(String srcDatabaseId, AuthInfo authInfo) throws ResourceLockException {
        logger.debug("autoSyncDatabaseMsSql ''{}''", srcDatabaseId);
        SourceDatabase sourceDatabase = requireSourceDatabaseOfType(srcDatabaseId, MSSQL_BACKUP_TYPES, "MSSQL native backup");
        // With no snapshot name the follower thread names the snapshot "Snapshot_" plus a new ID;
        // the AsyncInfo keeps the thread so a scheduler can join it.
        return startGiProcess(sourceDatabase, requireGi(sourceDatabase), authInfo, false, null, null);
    }

    public ObjectNode refreshMysqlGi(String srcDatabaseId, AuthInfo authInfo, String snapshotName) throws ResourceLockException {
        logger.debug("refreshMysqlGi ''{}''", srcDatabaseId);
        // Accepts only MYSQL_TYPES; sendGiRequest then adds the main pool's free space to the
        // refresh request.
        SourceDatabase sourceDatabase = requireSourceDatabaseOfType(srcDatabaseId, MYSQL_TYPES, "MySQL");
        return startGiProcess(sourceDatabase, requireGi(sourceDatabase), authInfo, false, snapshotName, null).getObjectNode();
    }

    public ObjectNode refreshPostgresGi(String srcDatabaseId, AuthInfo authInfo, String snapshotName) throws ResourceLockException {
        logger.debug("refreshPostgresGi ''{}''", srcDatabaseId);
        // Accepts only POSTGRES_TYPES and sends the refresh with the main pool's free space, as
        // for MySQL.
        SourceDatabase sourceDatabase = requireSourceDatabaseOfType(srcDatabaseId, POSTGRES_TYPES, "PostgreSQL native backup");
        return startGiProcess(sourceDatabase, requireGi(sourceDatabase), authInfo, false, snapshotName, null).getObjectNode();
    }

    /**
     * Stops the GI process (creation or refresh) running on the agent of a source database.
     *
     * @param processName name of the process for the messages (RMAN, Native Mssql, MySQL, Postgres)
     */
    public ObjectNode forceStopGi(String srcDatabaseId, AuthInfo authInfo, String processName) throws ConflictException {
        logger.debug("forceStopGi ''{}'' {}", srcDatabaseId, processName);
        SourceDatabase sourceDatabase = requireSourceDatabase(srcDatabaseId);
        Volume gi = requireGi(sourceDatabase);
        // Only a process started by this server and still followed here can be stopped; otherwise
        // a ConflictException is thrown.
        if (!runningGiProcesses.containsKey(gi.getId())) {
            throw new ConflictException(MessageFormat.format("There is no running {0} process for the GI ''{1}''", processName, gi.getName()));
        }
        Agent agent = requireSourceAgent(sourceDatabase.getAgentId());
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        AgentProcessStatus status;
        try {
            // The stop is sent to the agent of the source database; the agent's status reply is
            // returned to the caller.
            status = httpUtilsService.sendStopToGiAgent(agent, gi, sourceDatabase, httpUtilsService.getAuthTokenForAgent(agent),
                    poolService.getZfsPoolIP(AgentType.Source, PoolType.MAIN), true);
        } catch (AgentException e) {
            // Agent failures surface unchecked with the same message.
            throw new AccServerException(e.getMessage(), e);
        }
        // runningGiProcesses is not cleared here; the follower thread removes the entry and
        // releases the lock once its polling ends, whether through a final status or an error.
        String message = MessageFormat.format("The {0} process of the GI ''{1}'' has been force stopped", processName, gi.getName());
        eventService.createEvent(new Event(message, EventSeverity.WARNING, GOLDEN_IMAGE, "Force stop " + GOLDEN_IMAGE, gi.getName(),
                BroadcastMessage.Status.COMPLETE, authInfo));
        return mapper.createObjectNode()
                .put("topic", BroadcastMessage.Topic.LVM.name())
                .put("message", message)
                .put("status", status.name());
    }

    public void deleteGIbySrcDbId(String srcDatabaseId, AuthInfo authInfo) {
        logger.debug("deleteGIbySrcDbId ''{}''", srcDatabaseId);
        SourceDatabase sourceDatabase = requireSourceDatabase(srcDatabaseId);
        Volume gi = requireGi(sourceDatabase);
        // Deleting is refused while a load or refresh is followed for the GI, since the follower
        // thread would then work on a deleted volume.
        if (runningGiProcesses.containsKey(gi.getId())) {
            throw new AccServerException(MessageFormat.format("The GI ''{0}'' is being loaded by its agent; force stop the process first", gi.getName()));
        }
        try {
            // A lock held on the volume by another operation turns into an AccServerException.
            lvmService.deleteVolume(gi.getId(), authInfo);
        } catch (ResourceLockException e) {
            throw new AccServerException(e.getMessage(), e);
        }
        // The in-memory history and connection state are dropped after the volume is gone, so
        // neither refers to a deleted GI.
        runtimeGiHistory.remove(gi.getId());
        giStateHolder.remove(gi.getId());
    }

    public AgentProcessStatus getOracleLiveGiMountStatus(String liveVolumeId) {
        logger.debug("getOracleLiveGiMountStatus ''{}''", liveVolumeId);
        // The volume's parent id must name a source database, whose agent answers for the mount
        // status.
        Volume volume = requireVolume(liveVolumeId);
        SourceDatabase sourceDatabase = requireSourceDatabase(volume.getParentId());
        Agent agent = requireSourceAgent(sourceDatabase.getAgentId());
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        try {
            // The request carries the main pool's IP for the source agents so the agent can check
            // the mount.
            return httpUtilsService.getMountStatusFromGiAgent(agent, volume, sourceDatabase, poolService.getZfsPoolIP(AgentType.Source, PoolType.MAIN));
        } catch (AgentException e) {
            throw new AccServerException(e.getMessage(), e);
        }
    }

    public String remountGi(String volumeId) {
        logger.debug("remountGi ''{}''", volumeId);
        Volume volume = requireVolume(volumeId);
        SourceDatabase sourceDatabase = requireSourceDatabase(volume.getParentId());
        Agent agent = requireSourceAgent(sourceDatabase.getAgentId());
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        try {
            // Sends a fresh mount of the volume to the source agent with a new agent token and the
            // main pool IP.
            httpUtilsService.sendMountToGiAgent(agent, volume, sourceDatabase, httpUtilsService.getAuthTokenForAgent(agent),
                    poolService.getZfsPoolIP(AgentType.Source, PoolType.MAIN));
        } catch (AgentException e) {
            throw new AccServerException(e.getMessage(), e);
        }
        // A confirmation message for the UI; nothing is stored.
        return MessageFormat.format("The GI ''{0}'' has been remounted on the agent ''{1}''", volume.getName(), agent.getName());
    }

    /**
     * The requested states of the source database, in the order asked (all of them when none is asked):
     * block change tracking enabled (boolean), Oracle edition (string).
     */
    public List<Object> retrieveStatuses(String srcDatabaseId, List<GiStatusType> statuses) {
        logger.debug("retrieveStatuses ''{}'' {}", srcDatabaseId, statuses);
        SourceDatabase sourceDatabase = requireSourceDatabase(srcDatabaseId);
        Agent agent = requireSourceAgent(sourceDatabase.getAgentId());
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        // One agent token serves every status request of this call.
        String token = httpUtilsService.getAuthTokenForAgent(agent);
        // A null or empty list asks for every GiStatusType in declaration order; otherwise the
        // result follows the requested order, duplicates included.
        List<GiStatusType> requested = CollectionUtils.isEmpty(statuses) ? Arrays.asList(GiStatusType.values()) : statuses;
        List<Object> result = new ArrayList<>();
        for (GiStatusType statusType : requested) {
            switch (statusType) {
                case CHECK_ORACLE_BLOCK_CHANGE_TRACKING:
                    // This request declares no AgentException, so it is not wrapped like the
                    // edition request below.
                    result.add(httpUtilsService.sendBlockChangeTrackingStateRequestToAgent(agent, sourceDatabase, token));
                    break;
                case CHECK_ORACLE_EDITION:
                    try {
                        result.add(httpUtilsService.getOracleGiDatabaseEdition(agent, sourceDatabase, token));
                    } catch (AgentException e) {
                        throw new AccServerException(e.getMessage(), e);
                    }
                    break;
                default:
                    // A new GiStatusType constant without a case here fails the whole call with
                    // IllegalArgumentException.
                    throw new IllegalArgumentException("Unknown status type " + statusType);
            }
        }
        return result;
    }

    /**
     * Activates a live GI: the agent checks that the database files are in the GI directory and reports the version,
     * then the activating snapshot is taken. VDBs can be made from the GI only after that.
     */
    public void activateDatabase(String liveVolumeId, AuthInfo authInfo) throws ResourceLockException {
        logger.debug("activateDatabase ''{}''", liveVolumeId);
        Volume volume = requireVolume(liveVolumeId);
        // Only volumes of type GI_LIVE can be activated; any other GI is refused.
        if (!VolumeType.GI_LIVE.name().equals(volume.getType())) {
            throw new IllegalArgumentException(MessageFormat.format("The volume ''{0}'' is not a live GI", volume.getName()));
        }
        // Activation is judged by the presence of snapshots: a live GI with any snapshot counts as
        // activated, and giObjectStates checks the same condition before testing the connection.
        if (!lvmService.getSnapshots(liveVolumeId).isEmpty()) {
            throw new AccServerException(MessageFormat.format("The live GI ''{0}'' is already activated", volume.getName()));
        }
        SourceDatabase sourceDatabase = requireSourceDatabase(volume.getParentId());
        Agent agent = requireSourceAgent(sourceDatabase.getAgentId());

        // The agent gets the GI id and the source type, then the mount data and the database
        // connection data in two nested objects.
        ObjectNode requestOptions = mapper.createObjectNode()
                .put("giid", volume.getId())
                .put("volumeType", sourceDatabase.getType());
        requestOptions.set("mountConfiguration", mapper.createObjectNode()
                .put("ip", StringUtils.defaultIfBlank(poolService.getZfsPoolIP(AgentType.Source, PoolType.MAIN), Utils.getLocalHostIpAddress()))
                .put("source", volume.getSourcePath())
                .put("target", volume.getTargetPath())
                .put("mountOpt", agent.getMountOpt()));
        requestOptions.set("databaseConfiguration", mapper.createObjectNode()
                .put("port", sourceDatabase.getDbPort())
                .put("sid", sourceDatabase.getDbService())
                .put("username", sourceDatabase.getDbUser())
                .put("password", sourceDatabase.getDbPassword())
                .put("osUser", sourceDatabase.getOsUser())
                .put("dbSid", sourceDatabase.getDbSid())
                .put("dbHomeDir", sourceDatabase.getDbHomeDir())
                .put("instanceName", sourceDatabase.getInstanceName())
                .put("tnsAlias", sourceDatabase.getTnsAlias()));

        // The agent checks the database in the GI directory and returns its version as text.
        String dbVersion = httpUtilsService.retrieveDatabaseVersion(liveVolumeId, agent, requestOptions);
        // The literal string "null" counts as no version, so a reply of "null" leaves the stored
        // version as it is.
        if (StringUtils.isNotBlank(dbVersion) && !"null".equals(dbVersion)) {
            sourceDatabase.setVersion(dbVersion);
            daoAgentService.updateSourceDatabase(sourceDatabase);
        }
        // The name joins a fixed prefix with a new ID, so repeated activations can not clash on
        // snapshot names.
        Snapshot snapshot = new Snapshot(liveVolumeId, "activating snapshot " + settingsService.getNewId(), "Live GI activation");
        // The snapshot is created asynchronously and not joined, so the method can return and
        // write its event before the snapshot exists; until it does, giObjectStates treats the GI
        // as not activated.
        lvmService.createSnapshotAsync(snapshot, authInfo.getToken(), false, true);
        eventService.createEvent(new Event(MessageFormat.format("The live GI {0} was successfully activated", volume.getName()),
                EventSeverity.INFO, GOLDEN_IMAGE, "Activate live GI", volume.getName(), BroadcastMessage.Status.COMPLETE, authInfo));
    }

    /**
     * Connection states of the databases of the activated live GIs; a state is checked again once the check interval
     * has passed, a GI in an operation keeps its last state.
     */
    public List<CheckObjectState> giObjectStates() {
        logger.debug("giObjectStates");
        // A missing interval means every call checks each eligible GI again; 60 seconds, for
        // example, becomes 60,000 ms.
        Integer interval = configuration.schedulerConfiguration.checkGisVdbsStateIntervalSec;
        long intervalMs = null == interval ? 0 : interval * 1000L;
        List<CheckObjectState> states = new ArrayList<>();
        // Only live GIs are watched; other GI types never get a connection state here.
        List<Volume> liveGis = lvmService.getAllVolumes().stream()
                .filter(v -> VolumeType.GI_LIVE.name().equals(v.getType()))
                .collect(Collectors.toList());
        // States of GIs that are no longer live volumes are dropped, so the holder does not keep
        // entries for deleted GIs.
        giStateHolder.keySet().retainAll(liveGis.stream().map(Volume::getId).collect(Collectors.toSet()));
        for (Volume gi : liveGis) {
            CheckObjectState previous = giStateHolder.get(gi.getId());
            // A GI under a load process, locked, or not yet activated (no snapshot) is not
            // contacted; it keeps its last state, or gets an empty state object the first time.
            if (runningGiProcesses.containsKey(gi.getId()) || lockManager.isLockedInternalRes(gi.getId())
                    || lvmService.getSnapshots(gi.getId()).isEmpty()) {
                states.add(null == previous ? new CheckObjectState(gi.getId()) : previous);
                continue;
            }
            long now = System.currentTimeMillis();
            // With a 60,000 ms interval, a state checked 30 s ago is reused and one checked 61 s
            // ago is tested again.
            if (null != previous && now - previous.getLastTime() <= intervalMs) {
                states.add(previous);
                continue;
            }
            CheckObjectState state = new CheckObjectState(gi.getId());
            try {
                // Throws instead of returning, so reaching the next line means the agent reached
                // the database.
                checkSourceDbConnection(gi);
                state.setConnectionState(DbConnectionState.OK);
            } catch (UnknownStateException e) {
                state.setConnectionState(DbConnectionState.UNKNOWN);
                state.setErrorMessage("Cannot check the database state, since the agent is not available");
            } catch (ErrorStateException e) {
                state.setConnectionState(DbConnectionState.ERROR);
                state.setErrorMessage("GI database connection failed. \n" + e.getMessage());
            }
            // Both times come from the same now value, so the shown time matches the time used for
            // the interval test.
            state.setAnalyzedTime(prepareAnalyzedTime(now));
            state.setLastTime(now);
            // Only freshly tested states are stored; reused and skipped states keep their earlier
            // timestamps.
            giStateHolder.put(gi.getId(), state);
            states.add(state);
        }
        return states;
    }

    public String prepareAnalyzedTime(long timestamp) {
        // Formatting is left to Utils so the state times read the same as elsewhere in the UI.
        return Utils.convertTimestampToString(timestamp);
    }

    // ------------------------------------------------------------------ target database homes

    /**
     * The target database homes the user may use: all of them for an admin, else those of the user's roles.
     */
    public List<DstDBHome> getDstDbHomes(String username) {
        logger.debug("getDstDbHomes ''{}''", username);
        // All homes are loaded and then narrowed, as for the source databases.
        List<DstDBHome> dstDbHomes = daoAgentService.getAllDstDbHomes();
        if (!userPermissionsService.isAdminUser(username)) {
            // A non-admin may use the union of the target homes allowed by any of the user's
            // roles; a home in two roles appears once.
            Set<String> allowedIds = userPermissionsService.getRolesForUser(username).stream()
                    .flatMap(role -> userPermissionsService.getRoleDstPermissions(role).stream())
                    .collect(Collectors.toSet());
            dstDbHomes = dstDbHomes.stream().filter(d -> allowedIds.contains(d.getId())).collect(Collectors.toList());
        }
        // Each home returned is masked in place.
        return dstDbHomes.stream().map(this::maskPasswords).collect(Collectors.toList());
    }

    public ArrayNode getDstDbHomeInfo(String dstDbHomeId) {
        logger.debug("getDstDbHomeInfo ''{}''", dstDbHomeId);
        // An unknown home id throws NotFoundException before the agent is looked up.
        DstDBHome dstDBHome = requireDstDbHome(dstDbHomeId);
        // The target agent may be gone; then its name and host rows are left out.
        Agent agent = daoAgentService.getTargetAgent(dstDBHome.getDstAgentId());

        List<Pair<String, String>> info = new ArrayList<>();
        info.add(Pair.of("Name", dstDBHome.getName()));
        info.add(Pair.of("Description", dstDBHome.getDescription()));
        // A home without a type shows a null type and, as non-MSSQL, the directory, OS user and
        // port rows.
        info.add(Pair.of("Type", null == dstDBHome.getType() ? null : dstDBHome.getType().name()));
        info.add(Pair.of("Version", dstDBHome.getVersion()));
        if (null != agent) {
            info.add(Pair.of("Agent's name", agent.getName()));
            info.add(Pair.of("Host", agent.getHost()));
        }
        if (VdbType.MSSQL == dstDBHome.getType()) {
            info.add(Pair.of("Instance name", dstDBHome.getInstanceName()));
            info.add(Pair.of("Database name", dstDBHome.getDatabaseName()));
            info.add(Pair.of("User", dstDBHome.getDbUser()));
        } else {
            info.add(Pair.of("Home directory", dstDBHome.getDbHomeDir()));
            info.add(Pair.of("OS User", dstDBHome.getOsUser()));
            info.add(Pair.of("Port", String.valueOf(dstDBHome.getDbPort())));
        }
        // The Direct NFS row appears only for Oracle homes, with the RAC instances added when
        // RAC-to-RAC execution is on.
        if (VdbType.ORACLE == dstDBHome.getType()) {
            info.add(Pair.of("Direct NFS", dstDBHome.isDnfsEnabled() ? DnfsStatus.ENABLED.name() : DnfsStatus.DISABLED.name()));
            if (dstDBHome.isRacToRacExecution()) {
                info.add(Pair.of("RAC instances", dstDBHome.getRacInstances()));
            }
        }
        // Shown for any type that has a path set.
        if (StringUtils.isNotBlank(dstDBHome.getPxbBinariesPath())) {
            info.add(Pair.of("PXB binaries path", dstDBHome.getPxbBinariesPath()));
        }
        ArrayNode result = mapper.createArrayNode();
        result.add(Utils.createUIResponseNode(DST_DB_HOME, info));
        return result;
    }

    public DstDBHome registerDstDbHome(DstDBHome dstDBHome, AuthInfo authInfo) {
        logger.debug("registerDstDbHome {}", dstDBHome);
        try {
            // Registration needs an empty ID; the ID is assigned by this server.
            if (StringUtils.isNotEmpty(dstDBHome.getId())) {
                throw new IllegalArgumentException("ID should be empty for the new entity creation");
            }
            // The type is required because the uniqueness check and the info rows branch on it.
            if (null == dstDBHome.getType()) {
                throw new IllegalArgumentException("The type of the " + DST_DB_HOME + " should be given");
            }
            // Throws NotFoundException for a blank or unknown target agent id; the catch below
            // records it as a failed add.
            Agent agent = requireTargetAgent(dstDBHome.getDstAgentId());
            dstDBHome.setDstAgent(agent);
            // The name is checked before the home's place, so a duplicate name is reported even
            // when the place is new.
            validateDstDbHomeIsUnique(dstDBHome);
            // A blank host falls back to the target agent's host.
            if (StringUtils.isBlank(dstDBHome.getHost())) {
                dstDBHome.setHost(agent.getHost());
            }
            // A failed version lookup is only logged; the home is still registered, without a
            // version.
            if (StringUtils.isBlank(dstDBHome.getVersion())) {
                try {
                    dstDBHome.setVersion(requireDbVersion(dstDBHome));
                } catch (AgentException | AccServerException e) {
                    logger.warn("Could not get the database version of the new {} ''{}'': {}", DST_DB_HOME, dstDBHome.getName(), e.getMessage());
                }
            }
            // The ID is assigned only after every check, so a failed registration stores nothing.
            dstDBHome.setId(settingsService.getNewId());
            daoAgentService.addDstDbHome(dstDBHome);

            broadcast(BroadcastMessage.Topic.DATABASE, authInfo, DST_DB_HOME + " " + dstDBHome.getName() + " has been added");
            eventService.createEvent(new Event(MessageFormat.format("{0} {1} was successfully created", DST_DB_HOME, dstDBHome.getName()),
                    EventSeverity.INFO, DST_DB_HOME, "Add " + DST_DB_HOME, dstDBHome.getName(), BroadcastMessage.Status.COMPLETE, authInfo));
            return dstDBHome;
        } catch (RuntimeException e) {
            createDstDbHomeErrorEvent("Add", dstDBHome.getName(), e, authInfo);
            throw e;
        }
    }

    public DstDBHome updateDstDbHome(DstDBHome updatedDstDbHome, String authToken) {
        logger.debug("updateDstDbHome {}", updatedDstDbHome);
        // The bare token is wrapped in a Bearer header value, which is the form getUserAuthInfo is
        // given elsewhere in this class too.
        AuthInfo authInfo = authenticationService.getUserAuthInfo("Bearer " + authToken);
        // The existing home is read outside the try, so an unknown id throws NotFoundException
        // without an error event.
        DstDBHome existing = requireDstDbHome(updatedDstDbHome.getId());
        try {
            // Type, version and RAC instances not sent are taken from the stored home; the other
            // fields of the request replace the stored ones as sent.
            if (null == updatedDstDbHome.getType()) {
                updatedDstDbHome.setType(existing.getType());
            }
            Agent agent = requireTargetAgent(updatedDstDbHome.getDstAgentId());
            updatedDstDbHome.setDstAgent(agent);
            // A masked or empty password keeps the saved one.
            updatedDstDbHome.setDbPassword(keepIfMasked(updatedDstDbHome.getDbPassword(), existing.getDbPassword()));
            if (StringUtils.isBlank(updatedDstDbHome.getVersion())) {
                updatedDstDbHome.setVersion(existing.getVersion());
            }
            if (StringUtils.isBlank(updatedDstDbHome.getHost())) {
                updatedDstDbHome.setHost(agent.getHost());
            }
            if (StringUtils.isBlank(updatedDstDbHome.getRacInstances())) {
                updatedDstDbHome.setRacInstances(existing.getRacInstances());
            }
            // Runs on the merged home; matches with the home's own ID are allowed.
            validateDstDbHomeIsUnique(updatedDstDbHome);

            daoAgentService.updateDstDbHome(updatedDstDbHome);
            broadcast(BroadcastMessage.Topic.DATABASE, authInfo, DST_DB_HOME + " " + updatedDstDbHome.getName() + " has been updated");
            eventService.createEvent(new Event(MessageFormat.format("{0} {1} was successfully updated", DST_DB_HOME, updatedDstDbHome.getName()),
                    EventSeverity.INFO, DST_DB_HOME, "Update " + DST_DB_HOME, updatedDstDbHome.getName(), BroadcastMessage.Status.COMPLETE, authInfo));
            // Saved before masking, because maskPasswords changes this same object.
            return maskPasswords(updatedDstDbHome);
        } catch (RuntimeException e) {
            createDstDbHomeErrorEvent("Update", existing.getName(), e, authInfo);
            throw e;
        }
    }

    public void deleteDstDbHome(String dstDbHomeId, String authToken, String userInfo) throws ConflictException, ResourceLockException {
        logger.debug("deleteDstDbHome ''{}''", dstDbHomeId);
        // Unlike the other delete, the caller passes a raw token and user info, which are turned
        // into the AuthInfo used for the broadcast and the events.
        AuthInfo authInfo = authenticationService.getUserAuthInfo("Bearer " + authToken);
        authInfo.setUserInfo(userInfo);
        DstDBHome dstDBHome = requireDstDbHome(dstDbHomeId);
        try {
            // Any VDB still built on the home blocks the delete, and the message names all of
            // them.
            List<Vdb> vdbs = volumeDao.getVdbsByDstDbHome(dstDbHomeId);
            if (!vdbs.isEmpty()) {
                throw new ConflictException(MessageFormat.format("The {0} ''{1}'' can''t be deleted. There are VDBs on it: {2}",
                        DST_DB_HOME, dstDBHome.getName(), vdbs.stream().map(Vdb::getName).collect(Collectors.joining(", "))));
            }
            // Only checks for a DELETE lock on the home as an external resource; no lock is taken
            // here, so the check and the delete below are not atomic.
            LockObject lockObject = new LockObject(null, new ExternalResource(dstDbHomeId), new HashSet<>(Collections.singleton(LockActionEnum.DELETE)));
            if (lockManager.isLocked(lockObject)) {
                throw new ResourceLockException(MessageFormat.format("The {0} ''{1}'' is currently locked", DST_DB_HOME, dstDBHome.getName()));
            }
            daoAgentService.deleteDstDbHome(dstDbHomeId);
            broadcast(BroadcastMessage.Topic.DATABASE, authInfo, DST_DB_HOME + " " + dstDBHome.getName() + " has been deleted");
            eventService.createEvent(new Event(MessageFormat.format("{0} {1} was successfully removed", DST_DB_HOME, dstDBHome.getName()),
                    EventSeverity.INFO, DST_DB_HOME, "Remove " + DST_DB_HOME, dstDBHome.getName(), BroadcastMessage.Status.COMPLETE, authInfo));
        } catch (Exception e) {
            createDstDbHomeErrorEvent("Remove", dstDBHome.getName(), e, authInfo);
            throw e;
        }
    }

    public DnfsStatus checkOracleDnfsStatus(OracleDnfsRequest request) throws JsonProcessingException {
        logger.debug("checkOracleDnfsStatus agentId = ''{}'', dbHomeDir = ''{}''", request.getAgentId(), request.getDbHomeDir());
        Agent agent = requireTargetAgent(request.getAgentId());
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        // The check runs on the target agent for the given home directory and OS user; nothing is
        // stored.
        return httpUtilsService.checkOracleDnfsStatusOnDestinationAgent(agent, request.getDbHomeDir(), request.getOsUser());
    }

    /**
     * Enables or disables Direct NFS in an Oracle home of a target agent and keeps the new state in the homes registered
     * with that directory.
     */
    public DnfsStatus configureOracleDnfsOnDestinationAgent(OracleDnfsRequest request, boolean enabled) throws JsonProcessingException {
        logger.debug("configureOracleDnfsOnDestinationAgent agentId = ''{}'', dbHomeDir = ''{}'', enabled = {}",
                request.getAgentId(), request.getDbHomeDir(), enabled);
        Agent agent = requireTargetAgent(request.getAgentId());
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        DnfsStatus status = httpUtilsService.configureOracleDnfsOnDestinationAgent(agent, request.getDbHomeDir(), request.getOsUser(), enabled);
        // Every Oracle home of that agent registered with the same directory gets the new flag;
        // trailing slashes are stripped first, so "/u01/db/" and "/u01/db" match.
        for (DstDBHome dstDBHome : daoAgentService.getDstDbHomesByAgent(request.getAgentId())) {
            if (VdbType.ORACLE == dstDBHome.getType() && StringUtils.equals(StringUtils.stripEnd(dstDBHome.getDbHomeDir(), "/"),
                    StringUtils.stripEnd(request.getDbHomeDir(), "/"))) {
                // The stored flag follows the status the agent reports, not the one requested.
                dstDBHome.setDnfsEnabled(status == DnfsStatus.ENABLED);
                daoAgentService.updateDstDbHome(dstDBHome);
            }
        }
        return status;
    }

    /**
     * Checks the connection to the database of a VDB through its target agent.
     *
     * @throws UnknownStateException when the agent can not be asked
     * @throws ErrorStateException   when the agent can not connect to the database
     */
    public void checkDbConnection(DstDBHome dstDBHome, String volumeId) throws UnknownStateException, ErrorStateException {
        logger.debug("checkDbConnection {}, volumeId = ''{}''", dstDBHome, volumeId);
        // A missing home is reported as an unknown state rather than a failed connection.
        if (null == dstDBHome) {
            throw new UnknownStateException("The target DB home of the VDB was not found");
        }
        Vdb vdb = volumeDao.getVolumeVdb(volumeId);
        // The top volume of the VDB leads to the source database, whose type decides which
        // credentials are used below.
        Volume topVolume = volumeDao.getTopVolume(volumeId);
        SourceDatabase sourceDatabase = null == topVolume ? null : daoAgentService.getSourceDatabase(topVolume.getParentId());
        Agent agent = daoAgentService.getTargetAgent(dstDBHome.getDstAgentId());
        // Any missing record gives UNKNOWN, so giObjectStates-style callers can tell missing data
        // from a database that refuses connections.
        if (null == vdb || null == sourceDatabase || null == agent) {
            throw new UnknownStateException(MessageFormat.format("The VDB, its source database or its agent for volume ''{0}'' was not found", volumeId));
        }
        agent.setProperties(getPropertiesForAgent(agent.getClass()));

        SourceDatabaseType sourceType = SourceDatabaseType.valueOf(sourceDatabase.getType());
        // Default credentials are the source user with its new password; the branches below
        // override them by target or source type.
        String user = sourceDatabase.getDbUser();
        String password = sourceDatabase.getNewDbPassword();
        // MSSQL homes use their own user and password whatever the source type is.
        if (VdbType.MSSQL == dstDBHome.getType()) {
            user = dstDBHome.getDbUser();
            password = dstDBHome.getDbPassword();
        } else if (sourceType == SourceDatabaseType.PG_GI_NATIVE_BACKUP && null != sourceDatabase.getPgNativeBackupParameters()) {
            user = sourceDatabase.getPgNativeBackupParameters().getSourceDbParameters().getDbUser();
            password = sourceDatabase.getPgNativeBackupParameters().getStagingDbParameters().getVdbPassword();
        } else if (sourceType == SourceDatabaseType.MYSQL_GI_XTRA_BACKUP && null != sourceDatabase.getMysqlXtraBackupParameters()) {
            password = sourceDatabase.getMysqlXtraBackupParameters().getVdbPassword();
        } else if (sourceType == SourceDatabaseType.RDS_MYSQL_GI && null != sourceDatabase.getMysqlRdsParameters()) {
            password = sourceDatabase.getMysqlRdsParameters().getVdbPassword();
        }
        DatabaseConnectionDetails details = new DatabaseConnectionDetails()
                .setAgentsName(agent.getName())
                .setHost(agent.getHost())
                .setPort(VdbType.ORACLE == dstDBHome.getType() ? dstDBHome.getDbPort() : vdb.getDbPort())
                .setUsername(user)
                .setPassword(password)
                .setService(vdb.getDbSid());
        // The agent's reply is turned into an UNKNOWN or ERROR exception by testConnectionOnAgent.
        testConnectionOnAgent(agent, details);
    }

    // ------------------------------------------------------------------ connection tests and discoveries

    /**
     * The version of an Oracle database, asked over JDBC from this server.
     */
    public String testDbOracleConnection(DatabaseConnectionDetails databaseConnectionDetails) {
        logger.debug("testDbOracleConnection {}", databaseConnectionDetails);
        // Runs from this server, not through an agent, so this server needs network access to the
        // database.
        return oraUtilsService.queryOracleVersion(databaseConnectionDetails);
    }

    /**
     * Tests a database connection from the source agent given by name, or else by host.
     */
    public TestDbConnectionResponse testDbConnectionOnSourceAgent(DatabaseConnectionDetails databaseConnectionDetails) throws AgentException {
        logger.debug("testDbConnectionOnSourceAgent {}", databaseConnectionDetails);
        // An agent whose name equals the given name wins; a blank name skips that match and the
        // first source agent on the given host is used.
        Agent agent = daoAgentService.getAllSourceAgents().stream().map(Agent.class::cast)
                .filter(a -> StringUtils.isNotBlank(databaseConnectionDetails.getAgentsName())
                        && databaseConnectionDetails.getAgentsName().equals(a.getName()))
                .findFirst()
                .orElseGet(() -> daoAgentService.getSourceAgentsByHost(databaseConnectionDetails.getHost()).stream().map(Agent.class::cast).findFirst().orElse(null));
        // Neither match found: the request fails before any agent call.
        if (null == agent) {
            throw new AccServerException("Source-Agent not found for given host");
        }
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        return httpUtilsService.testDbConnectionOnAgent(agent, databaseConnectionDetails);
    }

    /**
     * The version of the database as its agent reports it; the text tells when the database could not be reached.
     */
    public String getDbVersion(SourceDatabase sourceDatabase) throws AgentException {
        logger.debug("getDbVersion {}", sourceDatabase);
        // The agent attached to the record is used when it has a host; otherwise it is reloaded by
        // id, which throws NotFoundException when unknown.
        Agent agent = sourceDatabase.getAgent();
        if (null == agent || StringUtils.isBlank(agent.getHost())) {
            agent = requireSourceAgent(sourceDatabase.getAgentId());
        }
        // The whole record, converted to JSON, is the request body.
        return requestDbVersion(agent, mapper.valueToTree(sourceDatabase));
    }

    public String getDbVersion(DstDBHome dstDBHome) throws AgentException {
        logger.debug("getDbVersion {}", dstDBHome);
        // Same fallback as for source databases, but through the target agents.
        Agent agent = dstDBHome.getDstAgent();
        if (null == agent || StringUtils.isBlank(agent.getHost())) {
            agent = requireTargetAgent(dstDBHome.getDstAgentId());
        }
        return requestDbVersion(agent, mapper.valueToTree(dstDBHome));
    }

    /**
     * Checks on the GI agent that the source database answers.
     *
     * @throws AccServerException when it does not
     */
    public void testDbConnectionOnGiAgent(SourceDatabase sourceDatabase) throws JsonProcessingException {
        logger.debug("testDbConnectionOnGiAgent {}", sourceDatabase);
        // requireDbVersion also fails on a blank version or a known error text, which arrives here
        // as AccServerException unchanged.
        try {
            requireDbVersion(sourceDatabase);
        } catch (AgentException e) {
            throw new AccServerException(e.getMessage(), e);
        }
    }

    public void testMsSqlNativeConnectionOnGiAgent(MsSqlTestConnection msSqlTestConnection, Agent agent) throws JsonProcessingException {
        logger.debug("testMsSqlNativeConnectionOnGiAgent {}", agent);
        // A transient record built only for the check; it is never saved, and the agent given is
        // used directly.
        SourceDatabase sourceDatabase = new SourceDatabase();
        sourceDatabase.setAgent(agent);
        sourceDatabase.setType(SourceDatabaseType.MSSQL_GI_NATIVE_BACKUP.name());
        sourceDatabase.setInstanceName(msSqlTestConnection.getInstanceName());
        sourceDatabase.setDbSid(msSqlTestConnection.getOriginalDbName());
        testDbConnectionOnGiAgent(sourceDatabase);
    }

    /**
     * Checks a MySQL source: the paths of the binaries and parameter file on the GI agent, then the connection.
     */
    public void testMysqlConnectionOnSourceAgent(SourceDatabase sourceDatabase) throws AgentException, JsonProcessingException {
        logger.debug("testMysqlConnectionOnSourceAgent {}", sourceDatabase);
        Agent agent = requireSourceAgent(sourceDatabase.getAgentId());
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        sourceDatabase.setAgent(agent);
        if (null != sourceDatabase.getMysqlXtraBackupParameters()) {
            // Only non-blank paths are sent; when all three are blank the path check is skipped
            // and only the connection is tested.
            List<String> paths = new ArrayList<>();
            addIfNotBlank(paths, sourceDatabase.getMysqlXtraBackupParameters().getMysqlBinariesPath());
            addIfNotBlank(paths, sourceDatabase.getMysqlXtraBackupParameters().getPxbBinariesPath());
            addIfNotBlank(paths, sourceDatabase.getMysqlXtraBackupParameters().getParameterFilePath());
            if (!paths.isEmpty()) {
                httpUtilsService.sendPathsVerificationOnGiAgent(sourceDatabase.getMysqlXtraBackupParameters(), paths, agent);
            }
        }
        // Runs after the path check, so a wrong path fails before the database is contacted.
        testDbConnectionOnGiAgent(sourceDatabase);
    }

    /**
     * Runs the AWS RDS/Aurora MySQL checks of a source database on its GI agent; masked passwords are taken from the
     * saved source database.
     */
    public void testMysqlRdsConnectionOnSourceAgent(UpdateSrcDatabaseRequest request) throws AgentException {
        logger.debug("testMysqlRdsConnectionOnSourceAgent {}", request);
        if (null == request.getMysqlRdsParameters()) {
            throw new IllegalArgumentException("AWS RDS/Aurora MySQL parameters should be given");
        }
        // A blank id means a database not yet saved; then no stored passwords can be restored.
        SourceDatabase saved = StringUtils.isBlank(request.getId()) ? null : daoAgentService.getSourceDatabase(request.getId());
        // The request's agent id wins; otherwise the saved record's agent is used, and with
        // neither the lookup throws NotFoundException.
        String agentId = StringUtils.isNotBlank(request.getAgentId()) ? request.getAgentId() : null == saved ? null : saved.getAgentId();
        Agent agent = requireSourceAgent(agentId);
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        if (null != saved && null != saved.getMysqlRdsParameters()) {
            // Masked passwords in the request are replaced in place with the saved ones, so the
            // request object itself is changed.
            request.getMysqlRdsParameters().setDbPassword(keepIfMasked(request.getMysqlRdsParameters().getDbPassword(), saved.getMysqlRdsParameters().getDbPassword()));
            request.getMysqlRdsParameters().setVdbPassword(keepIfMasked(request.getMysqlRdsParameters().getVdbPassword(), saved.getMysqlRdsParameters().getVdbPassword()));
        }
        httpUtilsService.runMysqlRdsChecksOnGiAgent(request.getMysqlRdsParameters(), httpUtilsService.getAuthTokenForAgent(agent), agent);
    }

    /**
     * Tests the connection from the GI agent to the master or the replica of an AWS RDS/Aurora MySQL database.
     */
    public void testRdsMysqlConnection(MysqlRdsConnectivityParameters connectivityParameters, String agentId) throws AgentException {
        logger.debug("testRdsMysqlConnection {}, agentId = ''{}''", connectivityParameters, agentId);
        Agent agent = requireSourceAgent(agentId);
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        // The RDS hostname is set as both host and target host; the agent making the connection is
        // the one named by agentId.
        DatabaseConnectionDetails details = new DatabaseConnectionDetails()
                .setAgentsName(agent.getName())
                .setHost(connectivityParameters.getHostname())
                .setTargetHost(connectivityParameters.getHostname())
                .setPort(connectivityParameters.getPort())
                .setUsername(connectivityParameters.getDbUser())
                .setPassword(connectivityParameters.getDbPassword())
                .setService(connectivityParameters.getDbName());
        httpUtilsService.testDbConnectionOnAgent(agent, details);
    }

    /**
     * Asks the GI agent whether the PostgreSQL binaries of the staging database fit the version of the source database.
     */
    public void verifyBinariesForNativePostgresDb(PgNativeBackupParameters pgNativeBackupParameters, String agentId) throws AgentException {
        logger.debug("verifyBinariesForNativePostgresDb {}, agentId = ''{}''", pgNativeBackupParameters, agentId);
        Agent agent = requireSourceAgent(agentId);
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        // The parameters are sent as a nested "pgNativeBackupParameters" object.
        ObjectNode requestBody = mapper.createObjectNode();
        requestBody.set("pgNativeBackupParameters", mapper.valueToTree(pgNativeBackupParameters));
        String url = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + "/db/postgres/binaries/verify";
        HttpResponse<kong.unirest.JsonNode> response = HttpUtilsService.postJsonWithAuthToken(url, httpUtilsService.getAuthTokenForAgent(agent), requestBody);
        // Any status other than 200 counts as failure, including other 2xx codes.
        if (response.getStatus() != 200) {
            // The "#" pattern prints the port without grouping, so 8443 appears as "8443" and not
            // "8,443".
            throw new AgentException(MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to verify the PostgreSQL binaries: {2}",
                    agent.getHost(), agent.getPort(), agentErrorMessage(response)));
        }
    }

    public Set<? extends OracleDiscoveryResponse> discoverOracleDb(String agentId, boolean isSource) {
        logger.debug("discoverOracleDb agentId = ''{}'', isSource = {}", agentId, isSource);
        // The flag chooses both the DAO lookup and the discovery mode sent to the agent.
        Agent agent = isSource ? daoAgentService.getSourceAgent(agentId) : daoAgentService.getTargetAgent(agentId);
        if (null == agent) {
            throw new AccServerException(MessageFormat.format("{0} agent with ID ''{1}'' was not found", isSource ? "Source" : "Target", agentId));
        }
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        return httpUtilsService.requestOracleDiscovery(agent, isSource);
    }

    /**
     * Lists the databases found in the MSSQL backups of an instance; the discovery can be stopped by its client request id
     * while it runs.
     */
    public Set<? extends MssqlDiscoveryResponse> discoverMssqlDb(MssqlDiscoveryRequest request) {
        logger.debug("discoverMssqlDb {}", request);
        Agent agent = daoAgentService.getSourceAgent(request.getAgentId());
        if (null == agent) {
            throw new AccServerException(MessageFormat.format("Source agent with ID ''{0}'' was not found", request.getAgentId()));
        }
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        // A masked backup password in the request is replaced with the saved one before the
        // request goes to the agent.
        fillMaskedBackupPassword(request);
        // The entry exists only while the discovery call runs, which lets stopMssqlDiscovery find
        // the agent from another request thread.
        runningMssqlDiscoveries.put(request.getClientRequestId(), agent.getId());
        try {
            return httpUtilsService.requestMssqlDiscovery(agent, request);
        } finally {
            runningMssqlDiscoveries.remove(request.getClientRequestId());
        }
    }

    public ObjectNode stopMssqlDiscovery(String clientRequestId) throws AgentException {
        logger.debug("stopMssqlDiscovery ''{}''", clientRequestId);
        // No entry means the discovery finished, never started, or was stopped already.
        String agentId = runningMssqlDiscoveries.get(clientRequestId);
        if (null == agentId) {
            throw new AccServerException(MessageFormat.format("There is no running MSSQL discovery with the client request id ''{0}''", clientRequestId));
        }
        Agent agent = requireSourceAgent(agentId);
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        httpUtilsService.stopMssqlDiscoveryRunningProcess(agent, clientRequestId);
        // Removed here as well, so the later removal in discoverMssqlDb's finally is a no-op.
        runningMssqlDiscoveries.remove(clientRequestId);
        return mapper.createObjectNode().put("message", "The MSSQL discovery has been stopped");
    }

    public List<OraclePdb> getOraclePdbNames(OraclePdbRequest request) {
        logger.debug("getOraclePdbNames agentId = ''{}''", request.getAgentId());
        Agent agent = requireSourceAgent(request.getAgentId());
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        // The agent answers with the PDB list for the request's connection data.
        return httpUtilsService.sendOraclePdbNamesRequest(request, agent);
    }

    /**
     * Checks the MSSQL backup folder from the GI agent: the local path, or the share with its credentials.
     */
    public void verifyMsSqlBackupFolder(MsSqlBackupFolder msSqlBackupFolder) throws AgentException {
        logger.debug("verifyMsSqlBackupFolder agentId = ''{}'', path = ''{}''", msSqlBackupFolder.getAgentId(), msSqlBackupFolder.getBackupPath());
        // A blank path is refused before any agent lookup.
        if (StringUtils.isBlank(msSqlBackupFolder.getBackupPath())) {
            throw new IllegalArgumentException("The backup path should not be empty");
        }
        Agent agent = requireSourceAgent(msSqlBackupFolder.getAgentId());
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        String token = httpUtilsService.getAuthTokenForAgent(agent);
        // A local folder is checked by path alone; a share also needs login and password.
        if (msSqlBackupFolder.isLocalBackupFolder()) {
            httpUtilsService.checkMsSqlLocalBackupFolderOnGiAgent(agent, msSqlBackupFolder.getBackupPath(), token);
        } else {
            String password = msSqlBackupFolder.getBackupPassword();
            // For a saved source database a masked password is replaced by the stored one.
            if (StringUtils.isNotBlank(msSqlBackupFolder.getSourceDbId())) {
                SourceDatabase saved = daoAgentService.getSourceDatabase(msSqlBackupFolder.getSourceDbId());
                if (null != saved) {
                    password = keepIfMasked(password, saved.getBackupPassword());
                }
            }
            // Null login or password are sent as empty strings.
            httpUtilsService.checkMsSqlRemoteBackupFolderOnGiAgent(agent, msSqlBackupFolder.getBackupPath(),
                    StringUtils.defaultString(msSqlBackupFolder.getBackupLogin()), StringUtils.defaultString(password), token);
        }
    }

    /**
     * Checks that the MSSQL backups of the instance hold a backup of the given database.
     */
    public void verifyMsSqlNativeBackupFile(MssqlDiscoveryRequest request, String originalDbName) {
        logger.debug("verifyMsSqlNativeBackupFile {}, ''{}''", request, originalDbName);
        // Runs a full discovery, including its registration in runningMssqlDiscoveries, and then
        // searches the result.
        Set<? extends MssqlDiscoveryResponse> found = discoverMssqlDb(request);
        // Every non-null property value of every item is compared, ignoring case; "Sales" matches
        // a value "SALES" in any property, not only in a database-name field.
        boolean present = found.stream()
                .flatMap(item -> item.getProperties().values().stream())
                .filter(Objects::nonNull)
                .anyMatch(value -> originalDbName.equalsIgnoreCase(String.valueOf(value)));
        if (!present) {
            throw new AccServerException(MessageFormat.format("No backup of the database ''{0}'' was found in ''{1}''",
                    originalDbName, request.getBackupLocation()));
        }
    }

    // ------------------------------------------------------------------ GI processes on the agents

    /**
     * Sends the GI request to the agent and follows the process in a background thread: progress is broadcast and
     * written to the log history; once the agent is done a snapshot of the GI is taken.
     *
     * @param initialLoad the first load of a new GI (else a refresh)
     */
    private AsyncInfo startGiProcess(SourceDatabase sourceDatabase, Volume gi, AuthInfo authInfo, boolean initialLoad,
                                     String snapshotName, List<VolumeAdvancedParameter> advancedParameters) throws ResourceLockException {
        String operation = (initialLoad ? "Create " : "Refresh ") + GOLDEN_IMAGE;
        // Each run gets its own lock key, which is stored in runningGiProcesses and later used to
        // release exactly this lock.
        String lockKey = settingsService.getNewId();
        // The internal-resource lock blocks source updates, snapshots and deletes on the GI for
        // the whole run.
        LockObject lockObject = new LockObject(new InternalResource(gi.getId()), null,
                new HashSet<>(Arrays.asList(LockActionEnum.UPDATE_SRC_DB, LockActionEnum.TAKE_SNAPSHOT, LockActionEnum.DELETE)));
        // The map check comes first, so a GI already followed here fails without trying the lock
        // and leaves no lock to release.
        if (runningGiProcesses.containsKey(gi.getId()) || !lockManager.tryLock(lockKey, lockObject)) {
            throw new ResourceLockException(MessageFormat.format("The GI ''{0}'' (id: {1}) is currently locked by another operation",
                    gi.getName(), gi.getId()));
        }
        // The entry is added only after the lock is held, and every failure path below removes
        // both.
        runningGiProcesses.put(gi.getId(), lockKey);

        Agent agent;
        String agentToken;
        // Everything up to the agent accepting the request runs in the caller's thread, so such
        // failures are reported to the caller directly.
        try {
            agent = requireSourceAgent(sourceDatabase.getAgentId());
            agent.setProperties(getPropertiesForAgent(agent.getClass()));
            agentToken = httpUtilsService.getAuthTokenForAgent(agent);
            sendGiRequest(agent, gi, sourceDatabase, agentToken, initialLoad, advancedParameters);
        } catch (AgentException | RuntimeException e) {
            // The map entry and the lock are released before the history and event are written, so
            // the GI is free again when the caller sees the error.
            runningGiProcesses.remove(gi.getId());
            lockManager.unLock(lockKey);
            String message = MessageFormat.format("Failed to {0} {1} due to {2}", operation.toLowerCase(), gi.getName(), ExceptionUtils.getMessage(e));
            runtimeGiHistory.put(gi.getId(), new VolumeStatus(gi.getId(), StatusShort.ERROR, message));
            eventService.createEvent(new Event(message, EventSeverity.ERROR, GOLDEN_IMAGE, operation, gi.getName(), BroadcastMessage.Status.ERROR, authInfo));
            if (initialLoad) {
                // Only a failed first load marks the volume as failed; a failed refresh leaves the
                // flag as it was.
                volumeDao.updateVolumeFailedFlag(gi.getId(), true);
            }
            // Runtime exceptions are rethrown as they are; the agent's checked exception is
            // wrapped in AccServerException.
            throw e instanceof RuntimeException ? (RuntimeException) e : new AccServerException(e.getMessage(), e);
        }

        // Set before the thread starts, so a status request right after this call already sees
        // IN_PROGRESS.
        runtimeGiHistory.put(gi.getId(), new VolumeStatus(gi.getId(), StatusShort.IN_PROGRESS, ""));
        // The catch always throws, so agent and agentToken are definitely assigned here, which
        // lets the lambda capture them; the thread name carries the GI id.
        Thread thread = new Thread(() -> followGiProcess(sourceDatabase.getId(), gi, agent, agentToken, authInfo, operation,
                initialLoad, snapshotName, lockKey), "gi-" + gi.getId());
        thread.start();
        // The node gives the volume id, topic and message to the UI; the thread is kept in the
        // AsyncInfo for callers that wait.
        return new AsyncInfo(mapper.createObjectNode()
                .put("volume_id", gi.getId())
                .put("topic", BroadcastMessage.Topic.LVM.name())
                .put("message", operation + " is in progress"), thread);
    }

    private void sendGiRequest(Agent agent, Volume gi, SourceDatabase sourceDatabase, String agentToken, boolean initialLoad,
                               List<VolumeAdvancedParameter> advancedParameters) throws AgentException {
        // Every request sent below carries the main pool's IP for the source agents.
        String zfsIp = poolService.getZfsPoolIP(AgentType.Source, PoolType.MAIN);
        SourceDatabaseType type = SourceDatabaseType.valueOf(sourceDatabase.getType());
        // Dispatch follows the type sets; live types never arrive here because createGoldenImage
        // mounts them and the refresh methods accept other sets only.
        if (RMAN_TYPES.contains(type)) {
            httpUtilsService.sendDumpToGiAgent(agent, gi, sourceDatabase, agentToken, zfsIp, advancedParameters);
        } else if (MSSQL_BACKUP_TYPES.contains(type)) {
            // A first MSSQL load sends a full native dump; later refreshes send an auto-sync
            // request to the same agent.
            if (initialLoad) {
                httpUtilsService.sendNativeDumpToGiAgent(agent, gi, sourceDatabase, agentToken, zfsIp);
            } else {
                httpUtilsService.sendAutoSyncMsSqlToGiAgent(agent, gi, sourceDatabase, agentToken, zfsIp);
            }
        } else if (MYSQL_TYPES.contains(type)) {
            // MySQL and PostgreSQL requests also carry the main pool's free space, 0 when unknown.
            httpUtilsService.sendMysqlGiRefreshRequest(agent, gi, sourceDatabase, agentToken, zfsIp, mainPoolFreeSpace());
        } else if (POSTGRES_TYPES.contains(type)) {
            httpUtilsService.sendPostgresGiRefreshRequest(agent, gi, sourceDatabase, agentToken, zfsIp, mainPoolFreeSpace());
        } else {
            // Thrown inside startGiProcess's try, so the lock and map entry are released and an
            // error event is written.
            throw new IllegalArgumentException(MessageFormat.format("The GI of a {0} source database is not loaded by its agent", type));
        }
    }

    private long mainPoolFreeSpace() {
        StorageCapacity capacity = poolService.getPoolCapacity(poolService.getMainPoolName());
        // A pool without capacity data reports 0 free space.
        return null == capacity ? 0 : capacity.getAvail();
    }

    private void followGiProcess(String sourceDatabaseId, Volume gi, Agent agent, String agentToken, AuthInfo authInfo, String operation,
                                 boolean initialLoad, String snapshotName, String lockKey) {
        // Tracks whether the lock was released already, so the error path does not release it a
        // second time.
        boolean unlocked = false;
        try {
            AgentProcessStatusResponse response = waitForGiProcess(agent, agentToken, gi, authInfo, operation);
            // The GI is freed as soon as the agent is done, before the snapshot is taken; the
            // snapshot step does not run under this GI lock.
            runningGiProcesses.remove(gi.getId());
            lockManager.unLock(lockKey);
            unlocked = true;

            // The record is read again by id rather than using the one captured at start, and a
            // deleted record is simply skipped.
            SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(sourceDatabaseId);
            // The version reported by the agent replaces the stored one only when it is non-blank
            // and different, avoiding an update that changes nothing.
            if (null != sourceDatabase && StringUtils.isNotBlank(response.getOracleVersion())
                    && !response.getOracleVersion().equals(sourceDatabase.getVersion())) {
                sourceDatabase.setVersion(response.getOracleVersion());
                daoAgentService.updateSourceDatabase(sourceDatabase);
            }
            // A successful first load clears the failed flag set by any earlier attempt.
            if (initialLoad) {
                volumeDao.updateVolumeFailedFlag(gi.getId(), false);
            }

            // A blank name gets "Snapshot_" plus a new ID, for example when a scheduler refresh
            // passes null.
            Snapshot snapshot = new Snapshot(gi.getId(), StringUtils.defaultIfBlank(snapshotName, "Snapshot_" + settingsService.getNewId()),
                    "created automatically after " + operation.toLowerCase());
            // A new token is made for the user rather than reusing the request token for the
            // snapshot.
            String snapshotToken = authenticationService.createToken(authInfo.getUsername());
            // Joining waits for the snapshot thread, so COMPLETED is reported only after the
            // snapshot step has ended.
            lvmService.createSnapshotAsync(snapshot, snapshotToken, true, false).getThread().join();

            String message = MessageFormat.format("{0} {1} has been completed", operation, gi.getName());
            runtimeGiHistory.put(gi.getId(), new VolumeStatus(gi.getId(), StatusShort.COMPLETED, ""));
            // The final 100 percent is sent only here; during polling the percent is capped at 99.
            broadcastProgress(authInfo, gi.getId(), operation, 100, BroadcastMessage.Status.COMPLETE, null);
            broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, authInfo.getToken(),
                    Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), mapper.createObjectNode().put("message", message),
                    BroadcastMessage.Status.COMPLETE));
            eventService.createEvent(new Event(message, EventSeverity.INFO, GOLDEN_IMAGE, operation, gi.getName(),
                    BroadcastMessage.Status.COMPLETE, authInfo));
        } catch (Exception e) {
            // Sleep and join can be interrupted; the interrupt flag is restored before the failure
            // is recorded.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.error("{} {} failed", operation, gi.getName(), e);
            // Removed on every failure, including failures after the earlier removal, which is
            // harmless for a map.
            runningGiProcesses.remove(gi.getId());
            String message = MessageFormat.format("Failed to {0} {1} due to {2}", operation.toLowerCase(), gi.getName(), ExceptionUtils.getMessage(e));
            // Released only when polling itself failed; this variant of unLock also broadcasts the
            // error with REFRESH_TREE to the user.
            if (!unlocked) {
                lockManager.unLock(lockKey, authInfo.getToken(), BroadcastMessage.Topic.LVM,
                        Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), BroadcastMessage.Status.ERROR, message);
            }
            // Failure of a first load marks the volume failed even when the agent finished and
            // only the snapshot step failed.
            if (initialLoad) {
                volumeDao.updateVolumeFailedFlag(gi.getId(), true);
            }
            // The history keeps the last error message for getGiRuntimeHistory and for the "Last
            // operation" row.
            runtimeGiHistory.put(gi.getId(), new VolumeStatus(gi.getId(), StatusShort.ERROR, message));
            broadcastProgress(authInfo, gi.getId(), message, 100, BroadcastMessage.Status.ERROR, null);
            eventService.createEvent(new Event(message, EventSeverity.ERROR, GOLDEN_IMAGE, operation, gi.getName(),
                    BroadcastMessage.Status.ERROR, authInfo));
        }
    }

    private AgentProcessStatusResponse waitForGiProcess(Agent agent, String agentToken, Volume gi, AuthInfo authInfo, String operation)
            throws InterruptedException {
        // A missing timeout configuration or a value of 0 means no timeout at all.
        int timeoutSec = null == configuration.timeoutConfiguration ? 0 : configuration.timeoutConfiguration.getGiRefreshTimeoutSeconds();
        // For a 7,200 s timeout the deadline is start plus 7,200,000 ms; the check runs after each
        // sleep, so the failure can come up to one wait period past it.
        long deadline = timeoutSec > 0 ? System.currentTimeMillis() + timeoutSec * 1000L : Long.MAX_VALUE;
        // One log history entry per run, created as IN_PROGRESS with empty content and closed as
        // OK or FAIL below.
        LogHistory logHistory = LogHistory.builder()
                .id(settingsService.getNewId())
                .objectId(gi.getId())
                .operation(operation)
                .uiCaption("GI Info")
                .status(LogStatusEnum.IN_PROGRESS)
                .content("")
                .build();
        logService.addLogHistory(logHistory);

        // Local copy, since the token may be replaced after failed polls.
        String token = agentToken;
        String currentLog = "";
        AgentProcessStatusResponse response = null;
        AgentProcessStatus status = AgentProcessStatus.IN_PROGRESS;
        // Starts at 1 so the first broadcast never shows 0 percent.
        double percent = 1;
        int failures = 0;
        do {
            // The sleep comes before the first poll, so the agent has at least one wait period to
            // start the process.
            TimeUnit.SECONDS.sleep(WAIT_PERIOD_SEC);
            if (System.currentTimeMillis() > deadline) {
                failLog(logHistory);
                throw new AccServerException(MessageFormat.format("{0} {1} running time exceeded {2,number,#} sec", operation, gi.getName(), timeoutSec));
            }
            try {
                response = httpUtilsService.requestGiAgentStatus(agent, token, gi);
                // A successful poll resets the failure count, so only consecutive failures reach
                // MAX_STATUS_FAILURES.
                failures = 0;
            } catch (AccServerException e) {
                logger.warn("Could not get the status of GI {} from its agent: {}", gi.getId(), e.getMessage());
                if (++failures >= MAX_STATUS_FAILURES) {
                    failLog(logHistory);
                    throw e;
                }
                // A new token is tried after each failed poll; continue jumps to the loop test,
                // where status still holds IN_PROGRESS, so polling goes on.
                token = refreshAgentToken(agent, token);
                continue;
            }
            status = response.getStatus();
            // Percent never goes back and stays below 100: after 40, a reply of 30 still shows 40
            // and a reply of 100 shows 99.
            percent = Math.max(percent, Math.min(response.getPercent(), 99));
            broadcastProgress(authInfo, gi.getId(), operation, percent, BroadcastMessage.Status.RUNNING, response.getStageName());
            // The log is rewritten only when the agent's details change, and blank details never
            // clear it.
            if (StringUtils.isNotBlank(response.getDetails()) && !response.getDetails().equals(currentLog)) {
                currentLog = response.getDetails();
                logHistory.setContent(currentLog);
                logService.updateLogHistoryContent(logHistory);
            }
        } while (status == AgentProcessStatus.IN_PROGRESS);

        // Any final status other than UP fails the run; the last line of the agent's details is
        // added to the message.
        if (status != AgentProcessStatus.UP) {
            failLog(logHistory);
            throw new AccServerException(MessageFormat.format("{0} {1} ended with the status ''{2}'': {3}",
                    operation, gi.getName(), status, Utils.getLastLine(currentLog)));
        }
        // The response holds the final UP status here; followGiProcess reads the version from it.
        logHistory.setStatus(LogStatusEnum.OK);
        logService.updateLogHistoryStatus(logHistory);
        return response;
    }

    private String refreshAgentToken(Agent agent, String token) {
        try {
            // On failure the old token is kept, so the next poll is tried with it.
            return httpUtilsService.getAuthTokenForAgent(agent);
        } catch (AccServerException e) {
            return token;
        }
    }

    private void failLog(LogHistory logHistory) {
        // Marks the run's log as failed; the content stays as last received.
        logHistory.setStatus(LogStatusEnum.FAIL);
        logService.updateLogHistoryStatus(logHistory);
    }

    private void mountLiveGi(SourceDatabase sourceDatabase, Volume gi, AuthInfo authInfo) {
        String operation = "Create " + GOLDEN_IMAGE;
        try {
            // The mount runs in the caller's thread, with no lock and no entry in
            // runningGiProcesses.
            Agent agent = requireSourceAgent(sourceDatabase.getAgentId());
            agent.setProperties(getPropertiesForAgent(agent.getClass()));
            httpUtilsService.sendMountToGiAgent(agent, gi, sourceDatabase, httpUtilsService.getAuthTokenForAgent(agent),
                    poolService.getZfsPoolIP(AgentType.Source, PoolType.MAIN));
            // COMPLETED is recorded as soon as the agent accepts the mount.
            runtimeGiHistory.put(gi.getId(), new VolumeStatus(gi.getId(), StatusShort.COMPLETED, ""));
            eventService.createEvent(new Event(MessageFormat.format("The live GI {0} has been created and mounted on the agent {1}", gi.getName(), agent.getName()),
                    EventSeverity.INFO, GOLDEN_IMAGE, operation, gi.getName(), BroadcastMessage.Status.COMPLETE, authInfo));
        } catch (AgentException | RuntimeException e) {
            String message = MessageFormat.format("Failed to mount the live GI {0} due to {1}", gi.getName(), ExceptionUtils.getMessage(e));
            runtimeGiHistory.put(gi.getId(), new VolumeStatus(gi.getId(), StatusShort.ERROR, message));
            // A failed mount marks the new GI volume failed; the volume itself is not removed.
            volumeDao.updateVolumeFailedFlag(gi.getId(), true);
            eventService.createEvent(new Event(message, EventSeverity.ERROR, GOLDEN_IMAGE, operation, gi.getName(), BroadcastMessage.Status.ERROR, authInfo));
            throw new AccServerException(message, e);
        }
    }

    private void broadcastProgress(AuthInfo authInfo, String volumeId, String label, double percent, BroadcastMessage.Status status, String stageName) {
        // stagePercent always equals percent; the stage name may be null, for example on
        // completion and errors.
        broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.PERCENT, authInfo.getToken(),
                Collections.singletonList(BroadcastMessage.Command.INFO), mapper.createObjectNode()
                .put("volume_id", volumeId)
                .put("percent", percent)
                .put("label", label)
                .put("stageName", stageName)
                .put("stagePercent", percent), status));
    }

    private void broadcast(BroadcastMessage.Topic topic, AuthInfo authInfo, String message) {
        // Sends a REFRESH_TREE command with the message, always with status COMPLETE.
        broadcastManager.addMessage(new BroadcastMessage(topic, authInfo.getToken(),
                Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE), mapper.createObjectNode().put("message", message),
                BroadcastMessage.Status.COMPLETE));
    }

    // ------------------------------------------------------------------ agent requests

    private String requireDbVersion(SourceDatabase sourceDatabase) throws AgentException {
        // Turns a version text that signals a failure into an exception, so callers can use the
        // result as a real version.
        String version = getDbVersion(sourceDatabase);
        if (isDbVersionError(version)) {
            throw new AccServerException(version);
        }
        return version;
    }

    private String requireDbVersion(DstDBHome dstDBHome) throws AgentException {
        String version = getDbVersion(dstDBHome);
        if (isDbVersionError(version)) {
            throw new AccServerException(version);
        }
        return version;
    }

    private static boolean isDbVersionError(String version) {
        return StringUtils.isBlank(version) || Arrays.stream(DB_VERSION_ERRORS).anyMatch(version::contains);
    }

    private String requestDbVersion(Agent agent, ObjectNode requestBody) throws AgentException {
        // Properties are set here too, so callers may pass an agent straight from the DAO.
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        // Only cloud agents that have SSH settings add an sshParameters object to the request.
        if (agent instanceof CloudAgent && null != ((CloudAgent) agent).getSsh()) {
            CloudAgent cloudAgent = (CloudAgent) agent;
            requestBody.set("sshParameters", mapper.createObjectNode()
                    .put("host", cloudAgent.getHost())
                    .put("port", cloudAgent.getPort())
                    .put("user", cloudAgent.getSsh().getUsername())
                    .put("privateKey", Base64.getEncoder().encodeToString(cloudAgent.getSsh().getKey().getBytes())));
        }
        String url = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + "/db/dbVersion";
        HttpResponse<kong.unirest.JsonNode> response = HttpUtilsService.postJsonWithAuthToken(url, httpUtilsService.getAuthTokenForAgent(agent), requestBody);
        // A non-200 reply is an AgentException; the message carries the status code and the
        // agent's message.
        if (response.getStatus() != 200) {
            throw new AgentException(MessageFormat.format("Agent ''{0}:{1,number,#}'' failed to get the database version. Response code: {2}, response message: {3}",
                    agent.getHost(), agent.getPort(), response.getStatus(), agentErrorMessage(response)));
        }
        try {
            JsonNode body = mapper.readTree(response.getBody().toString());
            // The first non-null field among dbVersion, value and version wins; a plain value body
            // is returned as text, any other body as its JSON text.
            for (String field : new String[]{"dbVersion", "value", "version"}) {
                if (body.hasNonNull(field)) {
                    return body.get(field).asText();
                }
            }
            return body.isValueNode() ? body.asText() : body.toString();
        } catch (JsonProcessingException e) {
            // A body that is not valid JSON is returned as raw text, which isDbVersionError may
            // then classify.
            return response.getBody().toString();
        }
    }

    private static String agentErrorMessage(HttpResponse<kong.unirest.JsonNode> response) {
        if (null == response.getBody()) {
            // No body: the HTTP status text is used.
            return response.getStatusText();
        }
        kong.unirest.json.JSONObject body = response.getBody().getObject();
        // The agent's "message" field is preferred; otherwise the whole body text is returned.
        return null != body && body.has("message") ? String.valueOf(body.get("message")) : response.getBody().toString();
    }

    /**
     * Tests a database connection on the agent; an agent that can not be asked gives an unknown state.
     */
    private void testConnectionOnAgent(Agent agent, DatabaseConnectionDetails details) throws UnknownStateException, ErrorStateException {
        try {
            httpUtilsService.testDbConnectionOnAgent(agent, details);
        } catch (AgentException e) {
            // An agent exception becomes ERROR and a server-side failure becomes UNKNOWN; the two
            // exception types carry only the message.
            throw new ErrorStateException(e.getMessage());
        } catch (AccServerException e) {
            throw new UnknownStateException(e.getMessage());
        }
    }

    private void checkSourceDbConnection(Volume gi) throws UnknownStateException, ErrorStateException {
        // The GI's parent id leads to the source database; a missing database or agent gives
        // UNKNOWN.
        SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(gi.getParentId());
        Agent agent = null == sourceDatabase ? null : daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
        if (null == agent) {
            throw new UnknownStateException(MessageFormat.format("The source database or the agent of GI ''{0}'' was not found", gi.getName()));
        }
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        DatabaseConnectionDetails details = new DatabaseConnectionDetails()
                .setAgentsName(agent.getName())
                .setHost(agent.getHost())
                .setPort(sourceDatabase.getDbPort())
                .setUsername(sourceDatabase.getDbUser())
                .setPassword(sourceDatabase.getDbPassword())
                .setService(StringUtils.defaultIfBlank(sourceDatabase.getDbService(), sourceDatabase.getDbSid()))
                .setOsUser(sourceDatabase.getOsUser())
                .setTnsAlias(sourceDatabase.getTnsAlias());
        testConnectionOnAgent(agent, details);
    }

    // ------------------------------------------------------------------ lookups and checks

    private SourceDatabase requireSourceDatabase(String srcDatabaseId) {
        SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(srcDatabaseId);
        if (null == sourceDatabase) {
            // NotFoundException is the JAX-RS exception for a missing resource, answered as HTTP
            // 404.
            throw new NotFoundException(MessageFormat.format("{0} with ID ''{1}'' was not found", TDE, srcDatabaseId));
        }
        return sourceDatabase;
    }

    private SourceDatabase requireSourceDatabaseOfType(String srcDatabaseId, Set<SourceDatabaseType> types, String typeName) {
        SourceDatabase sourceDatabase = requireSourceDatabase(srcDatabaseId);
        // The stored type must be in the given set; otherwise an IllegalArgumentException names
        // the type that was expected.
        if (!types.contains(SourceDatabaseType.valueOf(sourceDatabase.getType()))) {
            throw new IllegalArgumentException(MessageFormat.format("The {0} ''{1}'' of type {2} is not a {3} source database",
                    TDE, sourceDatabase.getName(), sourceDatabase.getType(), typeName));
        }
        return sourceDatabase;
    }

    private Volume requireGi(SourceDatabase sourceDatabase) {
        Volume gi = lvmService.getGIBySrcDbId(sourceDatabase.getId());
        if (null == gi) {
            // A source database without GI fails with NotFoundException before any agent call.
            throw new NotFoundException(MessageFormat.format("The {0} of ''{1}'' was not found", GOLDEN_IMAGE, sourceDatabase.getName()));
        }
        return gi;
    }

    private Volume requireVolume(String volumeId) {
        Volume volume = lvmService.getVolume(volumeId);
        if (null == volume) {
            throw new NotFoundException(MessageFormat.format("Volume with ID ''{0}'' was not found", volumeId));
        }
        return volume;
    }

    private DstDBHome requireDstDbHome(String dstDbHomeId) {
        DstDBHome dstDBHome = daoAgentService.getDstDbHome(dstDbHomeId);
        if (null == dstDBHome) {
            throw new NotFoundException(MessageFormat.format("{0} with ID ''{1}'' was not found", DST_DB_HOME, dstDbHomeId));
        }
        return dstDBHome;
    }

    private Agent requireSourceAgent(String agentId) {
        // A blank id fails without a DAO call, and the message shows the id as given.
        Agent agent = StringUtils.isBlank(agentId) ? null : daoAgentService.getSourceAgent(agentId);
        if (null == agent) {
            throw new NotFoundException(MessageFormat.format("Source agent with ID ''{0}'' was not found", agentId));
        }
        return agent;
    }

    private Agent requireTargetAgent(String agentId) {
        // Same contract as requireSourceAgent, but against the target agents.
        Agent agent = StringUtils.isBlank(agentId) ? null : daoAgentService.getTargetAgent(agentId);
        if (null == agent) {
            throw new NotFoundException(MessageFormat.format("Target agent with ID ''{0}'' was not found", agentId));
        }
        return agent;
    }

    private static VolumeType toVolumeType(SourceDatabaseType sourceType) {
        // Live types map to GI_LIVE; every other type must have a VolumeType constant of the same
        // name, so GI_RMAN becomes VolumeType.GI_RMAN, and a missing constant throws
        // IllegalArgumentException.
        return LIVE_TYPES.contains(sourceType) ? VolumeType.GI_LIVE : VolumeType.valueOf(sourceType.name());
    }

    /**
     * Another source database at the same place (Oracle: host, port and service; MSSQL: host, port, instance and database)
     * makes a conflict.
     */
    private void validateSourceDatabaseIsUnique(SourceDatabase sourceDatabase, Agent agent) {
        SourceDatabaseType type = SourceDatabaseType.valueOf(sourceDatabase.getType());
        SourceDatabase existing = null;
        // Only these Oracle and MSSQL types are checked, and only when the service (Oracle) or
        // database name (MSSQL) is set; all other types are never checked for duplicates.
        if ((type == SourceDatabaseType.GI_LIVE || type == SourceDatabaseType.GI_RMAN || type == SourceDatabaseType.GI_RMAN_STANDBY)
                && StringUtils.isNotBlank(sourceDatabase.getDbService())) {
            existing = daoAgentService.getSourceDatabaseByHostPortService(agent.getHost(), sourceDatabase.getDbPort(), sourceDatabase.getDbService());
        } else if ((type == SourceDatabaseType.MSSQL_GI_LIVE || type == SourceDatabaseType.MSSQL_GI_NATIVE_BACKUP)
                && StringUtils.isNotBlank(sourceDatabase.getDbSid())) {
            existing = daoAgentService.getSourceDatabaseByHostPortInstanceNameDbName(agent.getHost(), sourceDatabase.getDbPort(),
                    sourceDatabase.getInstanceName(), sourceDatabase.getDbSid());
        }
        // A match with the record's own ID is allowed for updates; during registration the ID is
        // still null, so every match is a conflict.
        if (null != existing && !existing.getId().equals(sourceDatabase.getId())) {
            throw new AccServerException(MessageFormat.format("This database is already registered as the {0} ''{1}''", TDE, existing.getName()));
        }
    }

    private void validateDstDbHomeIsUnique(DstDBHome dstDBHome) {
        // A blank name is refused before any lookup.
        if (StringUtils.isBlank(dstDBHome.getName())) {
            throw new IllegalArgumentException("The name of the " + DST_DB_HOME + " should not be empty");
        }
        DstDBHome sameName = daoAgentService.getDstDbHomeByName(dstDBHome.getName());
        // Names are unique among target homes; the home's own record does not count.
        if (null != sameName && !sameName.getId().equals(dstDBHome.getId())) {
            throw new AccServerException(MessageFormat.format("{0} with the name ''{1}'' already exists", DST_DB_HOME, dstDBHome.getName()));
        }
        DstDBHome samePlace = null;
        // MSSQL homes are unique by instance name on the agent, other homes by directory, agent
        // and port; a blank instance name or directory skips the place check.
        if (VdbType.MSSQL == dstDBHome.getType()) {
            if (StringUtils.isNotBlank(dstDBHome.getInstanceName())) {
                samePlace = daoAgentService.getDstInstanceNameAgentId(dstDBHome.getInstanceName(), dstDBHome.getDstAgentId());
            }
        } else if (StringUtils.isNotBlank(dstDBHome.getDbHomeDir())) {
            samePlace = daoAgentService.getDstDbHomeByDbHomeDirHostPort(dstDBHome.getDbHomeDir(), dstDBHome.getDstAgentId(),
                    String.valueOf(dstDBHome.getDbPort()));
        }
        if (null != samePlace && !samePlace.getId().equals(dstDBHome.getId())) {
            throw new AccServerException(MessageFormat.format("This database home is already registered as the {0} ''{1}''",
                    DST_DB_HOME, samePlace.getName()));
        }
    }

    private void createDstDbHomeErrorEvent(String action, String name, Exception e, AuthInfo authInfo) {
        // Builds the ERROR event from the action word, so "Add" gives "Failed to add Target DB
        // Home ... due to ...".
        eventService.createEvent(new Event(MessageFormat.format("Failed to {0} {1} {2} due to {3}", action.toLowerCase(), DST_DB_HOME, name,
                ExceptionUtils.getMessage(e)), EventSeverity.ERROR, DST_DB_HOME, action + " " + DST_DB_HOME, name, BroadcastMessage.Status.ERROR, authInfo));
    }

    private void fillMaskedBackupPassword(MssqlDiscoveryRequest request) {
        // Without a source id, or with an unknown one, the request password is sent as given.
        if (StringUtils.isNotBlank(request.getSourceDbId())) {
            SourceDatabase saved = daoAgentService.getSourceDatabase(request.getSourceDbId());
            if (null != saved) {
                request.setBackupPassword(keepIfMasked(request.getBackupPassword(), saved.getBackupPassword()));
            }
        }
    }

    private static void addIfNotBlank(List<String> list, String value) {
        // Null, empty and whitespace-only values are skipped.
        if (StringUtils.isNotBlank(value)) {
            list.add(value);
        }
    }

    // ------------------------------------------------------------------ passwords and schedules

    /**
     * A password sent back masked (or not sent) keeps its saved value.
     */
    private static String keepIfMasked(String newValue, String savedValue) {
        // Null, "" or "****" keep the saved value; "pa**" or any other text replaces it, so a
        // password made only of asterisks can never be stored.
        return StringUtils.isEmpty(newValue) || newValue.matches("^\\*+$") ? savedValue : newValue;
    }

    private SourceDatabase maskPasswords(SourceDatabase sourceDatabase) {
        // Masks in place and returns the same object, so masking must come after any save of this
        // object.
        sourceDatabase.setDbPassword(Utils.maskPassword(sourceDatabase.getDbPassword()));
        sourceDatabase.setNewDbPassword(Utils.maskPassword(sourceDatabase.getNewDbPassword()));
        sourceDatabase.setSysPassword(Utils.maskPassword(sourceDatabase.getSysPassword()));
        sourceDatabase.setBackupPassword(Utils.maskPassword(sourceDatabase.getBackupPassword()));
        sourceDatabase.setStoragePassword(Utils.maskPassword(sourceDatabase.getStoragePassword()));
        sourceDatabase.setMssqlVdbPassword(Utils.maskPassword(sourceDatabase.getMssqlVdbPassword()));
        return sourceDatabase;
    }

    private DstDBHome maskPasswords(DstDBHome dstDBHome) {
        // Only the database password of a target home is masked.
        dstDBHome.setDbPassword(Utils.maskPassword(dstDBHome.getDbPassword()));
        return dstDBHome;
    }

    /**
     * The refresh schedule as it is saved with the source database, with the cron expression the schedulers run by.
     */
    private ObjectNode normalizeSchedule(ObjectNode schedule) {
        try {
            // The node is read into RefreshSchedule and rebuilt, so the stored schedule always has
            // the field set written by toScheduleNode.
            return toScheduleNode(mapper.treeToValue(schedule, RefreshSchedule.class));
        } catch (JsonProcessingException e) {
            // Read and validation failures both become IllegalArgumentException with the original
            // message.
            throw new IllegalArgumentException("The refresh schedule is not valid: " + e.getOriginalMessage(), e);
        } catch (ValidationException e) {
            throw new IllegalArgumentException("The refresh schedule is not valid: " + e.getMessage(), e);
        }
    }

    private ObjectNode toScheduleNode(RefreshSchedule schedule) {
        // A missing retention interval defaults to DAYS; a missing interval is written as null.
        RefreshSchedule.Interval retentionInterval = null == schedule.getRetentionInterval() ? RefreshSchedule.Interval.DAYS : schedule.getRetentionInterval();
        return mapper.createObjectNode()
                .put(SourceDatabase.CRON_EXPRESSION_FIELD, schedule.getCronExpression())
                .put(SourceDatabase.INTERVAL_FIELD, null == schedule.getInterval() ? null : schedule.getInterval().name())
                .put(SourceDatabase.COUNT_FIELD, schedule.getCount())
                .put(SourceDatabase.START_DATE_FIELD, schedule.getStartFromDate())
                .put(SourceDatabase.RETENTION_COUNT_FIELD, schedule.getRetentionCount())
                .put(SourceDatabase.RETENTION_INTERVAL_FIELD, retentionInterval.name());
    }
}
