/*
 * Runs a step-by-step setup wizard, saved as it goes, that takes the server from an empty state to
 * a running virtual database. It also runs an SSH-driven routine that installs an agent on a
 * remote host. Wizard progress lives in one SelfDeploymentSteps object, stored as JSON in the
 * self_service_steps setting after each change and reloaded by the constructor. Each step method
 * first checks which steps are filled and which are still empty, so calls must go: pool and
 * password prompt, database type, source agent, target agent, the Oracle or MSSQL branch, then
 * createTDE, initialLoad, createVDB and startVDB. initialLoad and startVDB poll runtime history
 * every 300 ms on their own executors, so background threads update the same steps object as
 * request threads. Agent self-deployment runs on a separate executor and publishes live
 * per-deployment steps through an in-memory map.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.functions.JsonTransformer;
import com.valnetra.server.enums.AgentType;
import com.valnetra.server.enums.DatabaseType;
import com.valnetra.server.enums.PoolType;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.enums.ZfsDiskType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.AgentException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.DstAgent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.Pool;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.AsyncInfo;
import com.valnetra.server.model.representation.DatabaseConnectionDetails;
import com.valnetra.server.model.representation.PoolDiskDetails;
import com.valnetra.server.model.representation.request.CreateAgentRequest;
import com.valnetra.server.model.representation.request.CreateGoldenImageRequest;
import com.valnetra.server.model.representation.request.CreatePoolRequest;
import com.valnetra.server.model.representation.request.CreateSrcDatabaseRequest;
import com.valnetra.server.model.representation.request.CreateVdbRequest;
import com.valnetra.server.model.representation.request.CreateVolumeRequest;
import com.valnetra.server.model.representation.request.SelfServiceAddAgentRequest;
import com.valnetra.server.model.representation.request.StartVdbRequest;
import com.valnetra.server.model.representation.response.GetDatasetsStorageCapacityResponse;
import com.valnetra.server.model.representation.response.MsSqlInstanceResponse;
import com.valnetra.server.model.representation.response.TestDbConnectionResponse;
import com.valnetra.server.model.representation.self_service.AgentStep;
import com.valnetra.server.model.representation.self_service.BackupFolderStep;
import com.valnetra.server.model.representation.self_service.CreateMssqlDatabaseStep;
import com.valnetra.server.model.representation.self_service.CreateOracleSourceDatabaseStep;
import com.valnetra.server.model.representation.self_service.CreateOracleTargetDatabaseStep;
import com.valnetra.server.model.representation.self_service.DatabaseTypeStep;
import com.valnetra.server.model.representation.self_service.MssqlBackupFolderDatabaseList;
import com.valnetra.server.model.representation.self_service.MssqlStorageProtocolStep;
import com.valnetra.server.model.representation.self_service.ProvisionMssqlVdbStep;
import com.valnetra.server.model.representation.self_service.ProvisionOracleVdbStep;
import com.valnetra.server.model.representation.self_service.SelfDeploymentSteps;
import com.valnetra.server.model.representation.self_service.ShowPasswordChangeStep;
import com.valnetra.server.model.representation.self_service.StartVdbStep;
import com.valnetra.server.model.representation.self_service.StatusShort;
import com.valnetra.server.model.representation.self_service.StoragePoolStep;
import com.valnetra.server.model.representation.self_service.VolumeStatus;
import com.valnetra.server.model.representation.self_service.agent.AgentSelfServiceResponse;
import com.valnetra.server.model.representation.self_service.agent.AgentSelfServiceStep;
import com.valnetra.server.model.representation.self_service.agent.AgentSelfServiceStepStatus;
import com.valnetra.server.model.representation.self_service.agent.AgentSelfServiceSteps;
import com.valnetra.server.model.representation.self_service.agent.SshParametersFull;
import com.valnetra.server.utils.SystemUtils;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelfDeploymentService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(SelfDeploymentService.class);
    /**
     * Formats the start time of the MSSQL refresh schedule in the server's default time zone;
     * month and day are not zero-padded while hours and minutes always take two digits.
     */
    private static final DateTimeFormatter FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-M-d HH:mm").withZone(ZoneId.systemDefault());
    /**
     * Used as both the initial delay and the period of the initialLoad and startVDB polling loops,
     * so the first status check comes 300 ms after scheduling.
     */
    private static final int WAIT_PERIOD_MILLISECONDS = 300;
    /**
     * Share of the currently free dataset space held back on top of an iSCSI capacity request in
     * registerStorageProtocol; with 200 GB free the reserve is 10 GB.
     */
    private static final int FREE_SPACE_FOR_VDB_PERCENTAGE = 5;
    /**
     * Passed as the compression flag in both Oracle CreateSrcDatabaseRequest constructions, the
     * one in validateOracleSourceDatabase and the one in createTDE.
     */
    private final boolean COMPRESSION_DEFAULT_VALUE = false;

    private final LvmService lvmService;
    private final VdbService vdbService;
    private final PoolService poolService;
    private final AgentsService agentsService;
    private final OraUtilsService oraUtilsService;
    private final DatabasesService databasesService;
    private final HttpUtilsService httpUtilsService;
    private final StorageCapacityService storageCapacityService;
    private final BroadcastManager broadcastManager;
    private final AgentFactoryService agentFactoryService;
    private final ConnectionService connectionService;
    private final ZfsUtilsService zfsUtilsService;
    /**
     * Shared application ObjectMapper, used to read and write the wizard state and to build the
     * small JSON replies and broadcast payloads.
     */
    private final ObjectMapper mapper = ServerApp.getObjectMapper();
    /**
     * The only in-memory copy of the wizard state. Every step method reads its preconditions here
     * and persists the whole object through saveWizardSteps after changing it. It is reassigned by
     * the constructor, overrideAllSteps and resetAllSteps, and changed by request threads as well
     * as by the background polling and auto-start threads.
     */
    private SelfDeploymentSteps selfDeploymentSteps;

    /**
     * Maps each agent self-deployment id to the steps object of its response. The worker thread
     * changes that same object, so getAgentSelfDeploymentSteps returns live progress. The
     * concurrent map lets request threads read while new deployments are added.
     */
    private final Map<String, AgentSelfServiceSteps> agentsSelfServiceOperations = new ConcurrentHashMap<>();

    /**
     * Installation files per agent type, keyed by AgentType name so the request's agentType string
     * can be used as the key directly. copyInstallationPackageToRemoteHost sends the listed files
     * in order from the local DOWNLOADS directory, and the jar listed here is the one
     * installAndRunAgentOnRemoteHost runs. A type not in this map yields null and aborts the copy
     * step.
     */
    public static final Map<String, ArrayList<String>> AGENT_SELF_SERVICE_FILES = new HashMap<String, ArrayList<String>>() {{
        put(AgentType.Source.name(), new ArrayList<>(Arrays.asList("Valnetra_linux_source_agent_installation_kit.zip", "release-installer-1.0-SNAPSHOT.jar")));
        put(AgentType.Target.name(), new ArrayList<>(Arrays.asList("Valnetra_linux_target_agent_installation_kit.zip", "release-installer-1.0-SNAPSHOT.jar")));
    }};


    /**
     * Injected by Guice. After storing its collaborators it restores the wizard from the
     * self_service_steps setting. If that setting is missing, it starts an empty wizard and saves
     * it at once, so the property exists from then on. A stored value Jackson cannot parse makes
     * readValue throw, and the service cannot be built.
     */
    @Inject
    public SelfDeploymentService(
            ServerAppConfiguration configuration,
            SettingsService settingsService,
            EventService eventService,
            PoolService poolService,
            AgentsService agentsService,
            OraUtilsService oraUtilsService,
            StorageCapacityService storageCapacityService,
            DatabasesService databasesService,
            LvmService lvmService,
            VdbService vdbService,
            HttpUtilsService httpUtilsService,
            BroadcastManager broadcastManager,
            AgentFactoryService agentFactoryService,
            ConnectionService connectionService,
            ZfsUtilsService zfsUtilsService
    ) throws IOException {
        super(configuration, settingsService, eventService);
        this.lvmService = lvmService;
        this.vdbService = vdbService;
        this.poolService = poolService;
        this.agentsService = agentsService;
        this.oraUtilsService = oraUtilsService;
        this.databasesService = databasesService;
        this.httpUtilsService = httpUtilsService;
        this.storageCapacityService = storageCapacityService;
        this.broadcastManager = broadcastManager;
        this.agentFactoryService = agentFactoryService;
        this.connectionService = connectionService;
        this.zfsUtilsService = zfsUtilsService;

        if (settingsService.isPropertyExists("self_service_steps")) {
            final String valueString = settingsService.getProperty("self_service_steps", String.class);
            selfDeploymentSteps = mapper.readValue(valueString, SelfDeploymentSteps.class);
        } else {
            selfDeploymentSteps = new SelfDeploymentSteps();
            saveWizardSteps();
        }

        // The first-run flag is written as false only when it is missing, so an existing stored
        // value survives restarts; startVDB also clears it once a VDB run ends.
        if (!settingsService.isPropertyExists("initial_self_service_flag")) {
            saveStartInitialWizardFlag(false);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("{} created", getClass().getSimpleName());
        }
    }


    /**
     * Rebuilds the pool step from the actual MAIN pool, and persists it, before every read. The
     * returned state therefore shows whether a pool exists now, not what was saved earlier. The
     * result is a builder-made instance rather than the field itself.
     */
    public SelfDeploymentSteps getAllSteps() throws IOException {
        initializeStoragePool();
        return selfDeploymentSteps.toBuilder().build();
    }



    /**
     * First wizard step, allowed only while every later step, the database type included, is still
     * empty. With no pool step recorded it creates a pool from the request and blocks until
     * creation ends. Otherwise a MAIN pool must already exist, and its id is returned without
     * creating anything. The reply is a JSON object with the single field pool_id.
     */
    public ObjectNode registerStoragePool (StoragePoolStep storagePoolStep, AuthInfo authInfo) throws Exception {
        if (Objects.isNull(selfDeploymentSteps.getDatabaseType())
                && Objects.isNull(selfDeploymentSteps.getGiAgent())
                && Objects.isNull(selfDeploymentSteps.getDstAgent())
                && Objects.isNull(selfDeploymentSteps.getBackupFolderStep())
                && Objects.isNull(selfDeploymentSteps.getOracleSourceDatabase()) && Objects.isNull(selfDeploymentSteps.getMssqlSourceDatabase())
                && Objects.isNull(selfDeploymentSteps.getOracleTargetDatabase()) && Objects.isNull(selfDeploymentSteps.getMssqlTargetDatabase())
                && Objects.isNull(selfDeploymentSteps.getStorageProtocolStep())
                && Objects.isNull(selfDeploymentSteps.getProvisionOracleVdb()) && Objects.isNull(selfDeploymentSteps.getProvisionMssqlVdb())
                && Objects.isNull(selfDeploymentSteps.getCreateTDE())
                && Objects.isNull(selfDeploymentSteps.getInitialLoad())
                && Objects.isNull(selfDeploymentSteps.getCreateVDB())
                && Objects.isNull(selfDeploymentSteps.getStartVDB())) {
            String poolId;
            try {
                if (null == selfDeploymentSteps.getStoragePool()){
                    CreatePoolRequest createPoolRequest = new CreatePoolRequest(storagePoolStep.getPoolName(), storagePoolStep.getType(), null, storagePoolStep.getDisks(), true, false);
                    // Pool creation starts asynchronously; only the new pool's id comes back at
                    // once, under pool_id.
                    final ObjectNode creationResult = poolService.createPoolAsync(createPoolRequest, authInfo);
                    poolId = creationResult.get("pool_id").asText();
                    final Future<?> poolProcessFeature = poolService.getPoolProcessFeature(poolId);
                    // A null Future leaves nothing to wait on, so the step is recorded straight
                    // away.
                    if (null != poolProcessFeature) {
                        try {
                            // Blocks the request until the pool task ends; a failure inside the
                            // task arrives as ExecutionException, and the message of its deepest
                            // cause becomes the error text.
                            poolProcessFeature.get();
                        } catch (ExecutionException e) {
                            throw new AccServerException("Create pool failed: " + ExceptionUtils.getRootCause(e).getMessage());
                        }
                    }
                    // The step is stored only after creation succeeds, so a failed attempt leaves
                    // the wizard unchanged and the call can be retried.
                    this.selfDeploymentSteps.setStoragePool(storagePoolStep);
                    saveWizardSteps();
                } else {
                    // Reached when initializeStoragePool found a MAIN pool and filled the step
                    // from its disks.
                    Pool maninPool = getMainPool();
                    if(null == maninPool) {
                        throw new AccServerException("Main pool should be initialized at this moment");
                    }
                    poolId = maninPool.getId();
                }
            } catch (Exception e){
                logger.error("registerStoragePool throw an exception:{}", e.getMessage());
                // Any failure, including the wizard's own AccServerException, is logged and
                // rethrown, replaced by a generic message if its text exceeds 500 characters.
                throw replaceTooLongMessage(e);
            }

            return mapper.createObjectNode().put("pool_id", poolId);
        } else {
            throw new AccServerException("Illegal wizard state: " + this.selfDeploymentSteps);
        }
    }

    /**
     * Records whether the client should show the password-change prompt. It has the same
     * precondition as the pool step, so it is accepted only before a database type is chosen. The
     * stored flag is echoed back under show_password_change.
     */
    public ObjectNode showPasswordChangeStep (ShowPasswordChangeStep showPasswordChangeStep) throws IOException {
        if (Objects.isNull(selfDeploymentSteps.getDatabaseType())
                && Objects.isNull(selfDeploymentSteps.getGiAgent())
                && Objects.isNull(selfDeploymentSteps.getDstAgent())
                && Objects.isNull(selfDeploymentSteps.getBackupFolderStep())
                && Objects.isNull(selfDeploymentSteps.getOracleSourceDatabase()) && Objects.isNull(selfDeploymentSteps.getMssqlSourceDatabase())
                && Objects.isNull(selfDeploymentSteps.getOracleTargetDatabase()) && Objects.isNull(selfDeploymentSteps.getMssqlTargetDatabase())
                && Objects.isNull(selfDeploymentSteps.getStorageProtocolStep())
                && Objects.isNull(selfDeploymentSteps.getProvisionOracleVdb()) && Objects.isNull(selfDeploymentSteps.getProvisionMssqlVdb())
                && Objects.isNull(selfDeploymentSteps.getCreateTDE())
                && Objects.isNull(selfDeploymentSteps.getInitialLoad())
                && Objects.isNull(selfDeploymentSteps.getCreateVDB())
                && Objects.isNull(selfDeploymentSteps.getStartVDB())) {

            selfDeploymentSteps.setShowPasswordChange(showPasswordChangeStep.isShowPasswordChange());
            saveWizardSteps();

            return mapper.createObjectNode().put("show_password_change", selfDeploymentSteps.isShowPasswordChange());
        } else {
            throw new AccServerException("Illegal wizard state: " + this.selfDeploymentSteps);
        }
    }

    /**
     * Stores ORACLE or MSSQL as the wizard's branch, only while no later step is set. This gate
     * does not require a pool step, but the agent steps after it do. The reply carries the enum
     * name under databaseType.
     */
    public ObjectNode registerDatabaseType (DatabaseTypeStep databaseTypeStep) throws IOException {
        if (Objects.isNull(selfDeploymentSteps.getDatabaseType())
                && Objects.isNull(selfDeploymentSteps.getGiAgent())
                && Objects.isNull(selfDeploymentSteps.getDstAgent())
                && Objects.isNull(selfDeploymentSteps.getBackupFolderStep())
                && Objects.isNull(selfDeploymentSteps.getOracleSourceDatabase()) && Objects.isNull(selfDeploymentSteps.getMssqlSourceDatabase())
                && Objects.isNull(selfDeploymentSteps.getOracleTargetDatabase()) && Objects.isNull(selfDeploymentSteps.getMssqlTargetDatabase())
                && Objects.isNull(selfDeploymentSteps.getStorageProtocolStep())
                && Objects.isNull(selfDeploymentSteps.getProvisionOracleVdb()) && Objects.isNull(selfDeploymentSteps.getProvisionMssqlVdb())
                && Objects.isNull(selfDeploymentSteps.getCreateTDE())
                && Objects.isNull(selfDeploymentSteps.getInitialLoad())
                && Objects.isNull(selfDeploymentSteps.getCreateVDB())
                && Objects.isNull(selfDeploymentSteps.getStartVDB())) {

            selfDeploymentSteps.setDatabaseType(databaseTypeStep.getDatabaseType());
            saveWizardSteps();

            return mapper.createObjectNode().put("databaseType",selfDeploymentSteps.getDatabaseType().name());
        } else {
            throw new AccServerException("Illegal wizard state: " + this.selfDeploymentSteps);
        }
    }

    /**
     * Records the source agent and needs the database type and pool steps with no later step set.
     * An id in the request reuses an existing Source agent after checking its OS against the
     * branch. Without one, a new agent named like 'Source Agent 1' is created, with OS name
     * Windows for MSSQL and Linux otherwise, and added through agentsService. The agent's id is
     * written back into the step before the step is persisted.
     */
    public Agent registerGiAgent(AgentStep agentStep, AuthInfo authInfo) throws Exception {
        if (!Objects.isNull(selfDeploymentSteps.getDatabaseType())
                && !Objects.isNull(selfDeploymentSteps.getStoragePool())
                && Objects.isNull(selfDeploymentSteps.getGiAgent())
                && Objects.isNull(selfDeploymentSteps.getDstAgent())
                && Objects.isNull(selfDeploymentSteps.getBackupFolderStep())
                && Objects.isNull(selfDeploymentSteps.getOracleSourceDatabase()) && Objects.isNull(selfDeploymentSteps.getMssqlSourceDatabase())
                && Objects.isNull(selfDeploymentSteps.getOracleTargetDatabase()) && Objects.isNull(selfDeploymentSteps.getMssqlTargetDatabase())
                && Objects.isNull(selfDeploymentSteps.getStorageProtocolStep())
                && Objects.isNull(selfDeploymentSteps.getProvisionOracleVdb()) && Objects.isNull(selfDeploymentSteps.getProvisionMssqlVdb())
                && Objects.isNull(selfDeploymentSteps.getCreateTDE())
                && Objects.isNull(selfDeploymentSteps.getInitialLoad())
                && Objects.isNull(selfDeploymentSteps.getCreateVDB())
                && Objects.isNull(selfDeploymentSteps.getStartVDB())) {
            try {
                Agent agent;
                // isNotBlank treats null, empty and whitespace-only ids alike, so any of these
                // leads to creating a new agent.
                if (StringUtils.isNotBlank(agentStep.getId())) {
                    agent = (GiAgent) getExistingAgent(GiAgent.class, agentStep);
                    checkAgentOs(agent);
                } else {
                    validateAgentHostPort(agentStep);
                    String osName = this.selfDeploymentSteps.getDatabaseType() == DatabaseType.MSSQL ? "Windows" : "Linux";
                    String agentName = getUniqueAgentName(GiAgent.class);
                    agent = this.agentFactoryService.createNewAgent(null, agentName, "", agentStep.getHost(), agentStep.getPort(), agentStep.getProtocol(),
                            new AgentOS(osName, "", "amd64"), null, null, null, AgentType.Source);

                    agent = agentsService.addAgent(agent, authInfo, AgentType.Source);
                }
                // For a new agent this id is the one addAgent returned; getSavedAgent later finds
                // the agent by it.
                agentStep.setId(agent.getId());
                this.selfDeploymentSteps.setGiAgent(agentStep);
                saveWizardSteps();
                return agent;
            } catch (Exception e){
                logger.error("registerGiAgent throw an exception:{}", e.getMessage());
                throw replaceTooLongMessage(e);
            }
        } else {
            throw new AccServerException("Illegal wizard state: " + this.selfDeploymentSteps);
        }
    }

    /**
     * Searches agents of the type implied by the class: GiAgent maps to Source, any other class to
     * Target. It returns Object, so callers cast to the concrete class. An id matching no agent
     * throws AccServerException.
     */
    private <T extends Agent> Object getExistingAgent(Class<T> agentClass, AgentStep agentStep) {
        AgentType agentType = agentClass == GiAgent.class ? AgentType.Source : AgentType.Target;
        Object agent = this.agentsService.getAllAgents(agentType).stream()
                .filter(a -> a.getId().equals(agentStep.getId()))
                .findFirst()
                .orElseThrow(() -> new AccServerException("Cannot find Agent with id " + agentStep.getId()));
        return agent;
    }

    /**
     * Dry run of registerGiAgent with no wizard-state gate and nothing stored. For a new agent it
     * builds the same object and loads its properties. It then validates the agent with the list
     * of existing Source agents and checks the OS name that agentsService.requestForAgentOS
     * returns for it. An existing id only gets the OS check.
     */
    public Agent validateGiAgent(AgentStep agentStep) throws Exception{
        try{
            final Agent agent;
            if (StringUtils.isNotBlank(agentStep.getId())) {
                agent = (GiAgent) getExistingAgent(GiAgent.class, agentStep);
                checkAgentOs(agent);
            } else {
                validateAgentHostPort(agentStep);
                String agentName = getUniqueAgentName(GiAgent.class);
                String osName = this.selfDeploymentSteps.getDatabaseType() == DatabaseType.MSSQL ? "Windows" : "Linux";
                agent = this.agentFactoryService.createNewAgent(null, agentName, "", agentStep.getHost(), agentStep.getPort(), agentStep.getProtocol(),
                        new AgentOS(osName, "", "amd64"), null, null, null, AgentType.Source);
                // Properties are loaded before the validator and the OS request see the agent.
                agent.setProperties(getPropertiesForAgent(agent.getClass()));

                agent.validate(agentsService.getValidatorForAgent(), agentsService.getAllAgents(AgentType.Source));
                agent.validateAgentOsName(agentsService.getValidatorForAgent(), agentsService.requestForAgentOS(agent).getName());
            }
            return agent;
        } catch (Exception e){
            logger.error("validateGiAgent throw an exception:{}", e.getMessage());
            throw replaceTooLongMessage(e);
        }
    }

    /**
     * Target-side twin of registerGiAgent. It also needs the source agent step, produces names
     * like 'Target Agent 1', and adds the agent as AgentType.Target.
     */
    public Agent registerDstAgent(AgentStep agentStep, AuthInfo authInfo) throws Exception {
        if (!Objects.isNull(selfDeploymentSteps.getDatabaseType())
                && !Objects.isNull(selfDeploymentSteps.getStoragePool())
                && !Objects.isNull(selfDeploymentSteps.getGiAgent())
                && Objects.isNull(selfDeploymentSteps.getDstAgent())
                && Objects.isNull(selfDeploymentSteps.getBackupFolderStep())
                && Objects.isNull(selfDeploymentSteps.getOracleSourceDatabase()) && Objects.isNull(selfDeploymentSteps.getMssqlSourceDatabase())
                && Objects.isNull(selfDeploymentSteps.getOracleTargetDatabase()) && Objects.isNull(selfDeploymentSteps.getMssqlTargetDatabase())
                && Objects.isNull(selfDeploymentSteps.getStorageProtocolStep())
                && Objects.isNull(selfDeploymentSteps.getProvisionOracleVdb()) && Objects.isNull(selfDeploymentSteps.getProvisionMssqlVdb())
                && Objects.isNull(selfDeploymentSteps.getCreateTDE())
                && Objects.isNull(selfDeploymentSteps.getInitialLoad())
                && Objects.isNull(selfDeploymentSteps.getCreateVDB())
                && Objects.isNull(selfDeploymentSteps.getStartVDB())) {
            try {
                Agent agent;
                if (StringUtils.isNotBlank(agentStep.getId())) {
                    agent = (DstAgent) getExistingAgent(DstAgent.class, agentStep);
                    checkAgentOs(agent);
                } else {
                    validateAgentHostPort(agentStep);
                    String agentName = getUniqueAgentName(DstAgent.class);
                    String osName = this.selfDeploymentSteps.getDatabaseType() == DatabaseType.MSSQL ? "Windows" : "Linux";
                    agent = this.agentFactoryService.createNewAgent(null, agentName, "", agentStep.getHost(), agentStep.getPort(), agentStep.getProtocol(),
                            new AgentOS(osName, "", "amd64"), null, null, null, AgentType.Target);

                    agent = agentsService.addAgent(agent, authInfo, AgentType.Target);
                }
                agentStep.setId(agent.getId());
                this.selfDeploymentSteps.setDstAgent(agentStep);
                saveWizardSteps();
                return agent;
            } catch (Exception e){
                logger.error("registerDstAgent throw an exception:{}", e.getMessage());
                throw replaceTooLongMessage(e);
            }
        } else {
            throw new AccServerException("Illegal wizard state: " + this.selfDeploymentSteps);
        }
    }

    /**
     * Target-side twin of validateGiAgent. It validates against the existing Target agents and
     * stores nothing.
     */
    public Agent validateDstAgent(AgentStep agentStep) throws Exception{
        try{
            final Agent agent;
            if (StringUtils.isNotBlank(agentStep.getId())) {
                agent = (DstAgent) getExistingAgent(DstAgent.class, agentStep);
                checkAgentOs(agent);
            } else {
                this.validateAgentHostPort(agentStep);
                String agentName = this.getUniqueAgentName(DstAgent.class);
                String osName = selfDeploymentSteps.getDatabaseType() == DatabaseType.MSSQL ? "Windows" : "Linux";
                agent = agentFactoryService.createNewAgent(null, agentName, "", agentStep.getHost(), agentStep.getPort(), agentStep.getProtocol(),
                        new AgentOS(osName, "", "amd64"), null, null, null, AgentType.Target);
                agent.setProperties(getPropertiesForAgent(agent.getClass()));
                agent.validate(agentsService.getValidatorForAgent(), agentsService.getAllAgents(AgentType.Target));
                agent.validateAgentOsName(agentsService.getValidatorForAgent(), agentsService.requestForAgentOS(agent).getName());
            }
            return agent;
        } catch (Exception e){
            logger.error("validateDstAgent throw an exception:{}", e.getMessage());
            throw replaceTooLongMessage(e);
        }
    }

    /**
     * MSSQL branch: asks the source agent, using a freshly fetched token, which databases it finds
     * in the given backup folder. A non-empty result is stored as backupFolderDatabaseList, which
     * registerBackupFolder requires and validateMssqlSourceDatabase searches; the folder step
     * itself is not stored here. No wizard-state gate applies, but the source agent step must
     * already be recorded so getSavedAgent can find the agent.
     */
    public List<MssqlBackupFolderDatabaseList> validateBackupFolder(BackupFolderStep backupFolderStep) throws Exception{
        final GiAgent giAgent = getSavedAgent(GiAgent.class);
        giAgent.setProperties(getPropertiesForAgent(giAgent.getClass()));
        String agentAuthToken = httpUtilsService.getAuthTokenForAgent(giAgent);

        try {
            List<MssqlBackupFolderDatabaseList> databaseList = httpUtilsService.getMssqlBackupFolderDatabaseList(backupFolderStep, giAgent, agentAuthToken);

            // An empty list counts as failure, so later steps always have at least one database to
            // pick.
            if (databaseList.isEmpty()) {
                throw new AccServerException("GI-Agent returned empty backup folder database list");
            }

            this.selfDeploymentSteps.setBackupFolderDatabaseList(databaseList);
            saveWizardSteps();
            return databaseList;
        } catch (Exception e){
            logger.error("validateBackupFolder throw an exception:{}", e.getMessage());
                throw replaceTooLongMessage(e);
            }
        }

    /**
     * Accepts the folder only after validateBackupFolder has stored a non-empty database list.
     * Unlike the other register methods it does not check the surrounding steps, so it also
     * replaces a folder recorded earlier.
     */
    public BackupFolderStep registerBackupFolder(BackupFolderStep backupFolderStep) throws IOException {
        if (selfDeploymentSteps.getBackupFolderDatabaseList() != null &&
                !selfDeploymentSteps.getBackupFolderDatabaseList().isEmpty()) {
            this.selfDeploymentSteps.setBackupFolderStep(backupFolderStep);
            saveWizardSteps();
            return backupFolderStep;
        } else {
            throw new AccServerException("Backup folder database list is not initialized");
        }
    }

    /**
     * Oracle branch: needs both agent steps and no later Oracle step. The name the caller sent is
     * replaced by a generated unique one such as 'Test Data Environment 1', taken from
     * getDefaultNames. That name is returned, and provisionOracleVdb can change it later.
     */
    public String registerOracleSourceDatabase (CreateOracleSourceDatabaseStep createOracleSourceDatabaseStep) throws IOException {
        if (!Objects.isNull(selfDeploymentSteps.getDatabaseType())
                && !Objects.isNull(selfDeploymentSteps.getStoragePool())
                && !Objects.isNull(selfDeploymentSteps.getGiAgent())
                && !Objects.isNull(selfDeploymentSteps.getDstAgent())
                && Objects.isNull(selfDeploymentSteps.getOracleSourceDatabase()) && Objects.isNull(selfDeploymentSteps.getOracleTargetDatabase())
                && Objects.isNull(selfDeploymentSteps.getProvisionOracleVdb())
                && Objects.isNull(selfDeploymentSteps.getCreateTDE())
                && Objects.isNull(selfDeploymentSteps.getInitialLoad())
                && Objects.isNull(selfDeploymentSteps.getCreateVDB())
                && Objects.isNull(selfDeploymentSteps.getStartVDB())) {

            // The cast assumes the ORACLE branch, for which getDefaultNames builds a
            // ProvisionOracleVdbStep; the VDB name and password generated with it are dropped
            // here.
            ProvisionOracleVdbStep defaultProvisionValues = (ProvisionOracleVdbStep) this.getDefaultNames();
            createOracleSourceDatabaseStep.setName(defaultProvisionValues.getTdeName());
            this.selfDeploymentSteps.setOracleSourceDatabase(createOracleSourceDatabaseStep);
            saveWizardSteps();
            return createOracleSourceDatabaseStep.getName();
        } else {
            throw new AccServerException("Illegal wizard state: " + this.selfDeploymentSteps);
        }
    }

    /**
     * Resolves 'source' or 'target' to the saved agent, ignoring case and surrounding spaces. It
     * fetches a token for that agent and asks it for its SQL Server instances. A blank or other
     * value is rejected before any agent call, and an empty instance list counts as an error.
     */
    public List<MsSqlInstanceResponse> getAgentInstances(String sourceOrTarget) throws AgentException {
        if (StringUtils.isBlank(sourceOrTarget)) {
            throw new AccServerException("Path parameter should not be empty");
        }
        final Agent agent;
        String agentAuthToken;
        switch (sourceOrTarget.toLowerCase().trim()) {
            case "source":
                agent = getSavedAgent(GiAgent.class);
                agent.setProperties(getPropertiesForAgent(agent.getClass()));
                agentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);
                break;
            case "target":
                agent = getSavedAgent(DstAgent.class);
                agent.setProperties(getPropertiesForAgent(agent.getClass()));
                agentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);
                break;
            default:
                throw new AccServerException("Path parameter should be equal to the 'source' or 'target'");
        }
        List<MsSqlInstanceResponse> databaseList = httpUtilsService.getAgentInstances(agent, agentAuthToken);

        if (databaseList.isEmpty()) {
            throw new AccServerException("GI-Agent returned empty backup folder database list");
        }

        return databaseList;
    }

    /**
     * Checks Oracle source details twice and stores nothing. First it tests a direct connection to
     * the source agent's host with the given port, user, password and service. Then it asks
     * databasesService for the version through a SourceDatabase built from a request like the one
     * createTDE sends.
     */
    public void validateOracleSourceDatabase (CreateOracleSourceDatabaseStep createDatabaseStep) throws Exception{
        try {
            final GiAgent agent = getSavedAgent(GiAgent.class);
            DatabaseConnectionDetails databaseConnectionDetails = new DatabaseConnectionDetails()
                    .setAgentsName(agent.getName())
                    .setHost(agent.getHost())
                    .setPort(createDatabaseStep.getDbPort())
                    .setUsername(createDatabaseStep.getDbUser())
                    .setPassword(createDatabaseStep.getDbPassword())
                    .setService(createDatabaseStep.getDbService());
            oraUtilsService.testDBConnectionOracle(databaseConnectionDetails);

            // The database password fills both password slots here, whereas createTDE puts the
            // provision step's new password in the second one.
            CreateSrcDatabaseRequest createSrcDatabaseRequest = new CreateSrcDatabaseRequest(
                    agent.getId(),
                    createDatabaseStep.getName(), "Created automatically by self-service deployment",
                    createDatabaseStep.getDbUser(), createDatabaseStep.getDbPassword(), createDatabaseStep.getDbPassword(),
                    "", "", "", createDatabaseStep.getDbPort(), createDatabaseStep.getDbService(),
                    createDatabaseStep.getOsUser(),
                    createDatabaseStep.getDbSid(), createDatabaseStep.getDbHomeDir(),
                    SourceDatabaseType.GI_RMAN.name(),
                    4,
                    this.COMPRESSION_DEFAULT_VALUE,
                    false,
                    false,
                    false, "");

            SourceDatabase sourceDatabase = createSrcDatabaseRequest.toSourceDatabase();
            sourceDatabase.setAgent(agent);

            String dbVersionResponse = databasesService.getDbVersion(sourceDatabase);
            // getDbVersion is checked for two failure phrases in its text; a response with either
            // becomes an exception, and any other text is accepted.
            if (dbVersionResponse.contains("DB is not alive") || dbVersionResponse.contains("Network Adapter could not establish the connection")) {
                throw new AccServerException(dbVersionResponse);
            }
        } catch (Exception e){
            logger.error("validateOracleSourceDatabase throw an exception:{}", e.getMessage());
            throw replaceTooLongMessage(e);
        }
    }

    /**
     * Checks that the chosen MSSQL database can be restored on the source agent, and stores
     * nothing. The database must not exist there yet, and the named instance must exist on the
     * agent. The database must be one listed from the backup folder, and the instance's major
     * version must equal that backup entry's version.
     */
    public void validateMssqlSourceDatabase (CreateMssqlDatabaseStep createMssqlDatabaseStep) throws Exception{
        final GiAgent agent = getSavedAgent(GiAgent.class);

        SourceDatabase sourceDatabase = new SourceDatabase();
        sourceDatabase.setAgent(agent);
        sourceDatabase.setType(SourceDatabaseType.MSSQL_GI_NATIVE_BACKUP.name());
        sourceDatabase.setDbSid(createMssqlDatabaseStep.getDatabaseName());
        sourceDatabase.setInstanceName(createMssqlDatabaseStep.getInstanceName());
        try {
            // Inverted connection test: a successful test means the database already exists, which
            // is the error. The flag lets the catch tell this deliberate exception apart from an
            // AccServerException thrown by a failed test, which is the case that continues with
            // the checks below.
            boolean databaseFound = false;
            try {
                databasesService.testDbConnectionOnGiAgent(sourceDatabase);
                databaseFound = true;
                throw new AccServerException(MessageFormat.format("''{0}'' database is already running on the Agent",
                        createMssqlDatabaseStep.getDatabaseName()));
            } catch (AccServerException notFoundDatabaseException) {
                if (databaseFound) {
                    throw notFoundDatabaseException;
                }
                // Only if database does not exist on Gi-Agent
                // Get all instances from GI-Agent and check if specified instance is on the Agent
                List<MsSqlInstanceResponse> agentInstances = getAgentInstances("source");
                MsSqlInstanceResponse agentInstance = agentInstances.stream()
                        .filter(instanceInfo -> instanceInfo.getInstanceName().equalsIgnoreCase(createMssqlDatabaseStep.getInstanceName()))
                        .findFirst().orElse(null);
                if (agentInstance == null) {
                    throw new AccServerException(MessageFormat.format("Instance ''{0}'' not found on Gi-Agent", createMssqlDatabaseStep.getDatabaseName()));
                }

                // Check if user selected database from the list read by validateBackupFolder step
                MssqlBackupFolderDatabaseList selectedBackupFolderDatabase = selfDeploymentSteps.getBackupFolderDatabaseList()
                        .stream()
                        .filter(b -> b.getDatabaseName().equals(createMssqlDatabaseStep.getDatabaseName()))
                        .findFirst()
                        .orElseThrow(() -> new AccServerException(MessageFormat.format("Cannot find a backup folder database with name ''{0}''",
                                createMssqlDatabaseStep.getDatabaseName())));

                // Check if the version of Gi-Agent instance database is equal to the database version read by validateBackupFolder step
                String agentMajorDbVersion = Utils.getMajorVersion(agentInstance.getVersion());
                // Plain string equality between the reduced instance version and the version text
                // stored with the backup entry.
                if (!agentMajorDbVersion.equals(selectedBackupFolderDatabase.getDatabaseVersion())) {
                    throw new AccServerException(MessageFormat.format("Agent database version ''{0}'' mismatch " +
                            "to selected from backup folder ''{1}''", agentMajorDbVersion, selectedBackupFolderDatabase.getDatabaseVersion()));
                }
            } catch (JsonProcessingException e) {
                // Only a JsonProcessingException from the instance lookup is wrapped here; the
                // outer catch then logs it and rethrows it like any other failure.
                throw new RuntimeException(e);
            }
        } catch (Exception e){
            logger.error("validateMssqlSourceDatabase throw an exception:{}", e.getMessage());
            throw replaceTooLongMessage(e);
        }
    }

    /**
     * Records the source database choice once the backup folder step exists; no validation runs
     * here, so validateMssqlSourceDatabase is the place where the choice gets checked.
     */
    public CreateMssqlDatabaseStep registerMssqlSourceDatabase (CreateMssqlDatabaseStep createMssqlDatabaseStep) throws IOException {
        if (!Objects.isNull(selfDeploymentSteps.getDatabaseType())
                && !Objects.isNull(selfDeploymentSteps.getStoragePool())
                && !Objects.isNull(selfDeploymentSteps.getGiAgent())
                && !Objects.isNull(selfDeploymentSteps.getDstAgent())
                && !Objects.isNull(selfDeploymentSteps.getBackupFolderStep())
                && Objects.isNull(selfDeploymentSteps.getMssqlSourceDatabase()) && Objects.isNull(selfDeploymentSteps.getMssqlTargetDatabase())
                && Objects.isNull(selfDeploymentSteps.getStorageProtocolStep())
                && Objects.isNull(selfDeploymentSteps.getProvisionMssqlVdb())
                && Objects.isNull(selfDeploymentSteps.getCreateTDE())
                && Objects.isNull(selfDeploymentSteps.getInitialLoad())
                && Objects.isNull(selfDeploymentSteps.getCreateVDB())
                && Objects.isNull(selfDeploymentSteps.getStartVDB())) {
            this.selfDeploymentSteps.setMssqlSourceDatabase(createMssqlDatabaseStep);
            saveWizardSteps();
            return createMssqlDatabaseStep;
        } else {
            throw new AccServerException("Illegal wizard state: " + this.selfDeploymentSteps);
        }
    }

    /**
     * Only confirms that the requested instance exists on the target agent, ignoring case; the
     * database name is not looked up on the agent.
     */
    public void validateMssqlTargetDatabase (CreateMssqlDatabaseStep createMssqlDatabaseStep) throws AgentException{
        final List<MsSqlInstanceResponse> agentInstances = getAgentInstances("target");
        boolean instanceExistOnAgent = agentInstances.stream()
                .anyMatch(instanceInfo -> instanceInfo.getInstanceName().equalsIgnoreCase(createMssqlDatabaseStep.getInstanceName()));
        if (!instanceExistOnAgent) {
            throw new AccServerException(MessageFormat.format("Instance ''{0}'' not found on DST-Agent", createMssqlDatabaseStep.getDatabaseName()));
        }
    }

    /**
     * Needs the MSSQL source step with no target, protocol or later step set. For ISCSI it checks
     * that the requested capacity plus a 5% reserve fits into the free dataset space. Other
     * storage types are stored without a space check.
     */
    public MssqlStorageProtocolStep registerStorageProtocol (MssqlStorageProtocolStep storageProtocolStep, AuthInfo authInfo) throws IOException {
        if (!Objects.isNull(selfDeploymentSteps.getDatabaseType())
                && !Objects.isNull(selfDeploymentSteps.getStoragePool())
                && !Objects.isNull(selfDeploymentSteps.getGiAgent())
                && !Objects.isNull(selfDeploymentSteps.getDstAgent())
                && !Objects.isNull(selfDeploymentSteps.getBackupFolderStep())
                && !Objects.isNull(selfDeploymentSteps.getMssqlSourceDatabase())
                && Objects.isNull(selfDeploymentSteps.getMssqlTargetDatabase())
                && Objects.isNull(selfDeploymentSteps.getStorageProtocolStep())
                && Objects.isNull(selfDeploymentSteps.getProvisionMssqlVdb())
                && Objects.isNull(selfDeploymentSteps.getCreateTDE())
                && Objects.isNull(selfDeploymentSteps.getInitialLoad())
                && Objects.isNull(selfDeploymentSteps.getCreateVDB())
                && Objects.isNull(selfDeploymentSteps.getStartVDB())) {
            if (StorageTypeEnum.ISCSI.name().equals(storageProtocolStep.getStorageType())) {
                int expectedCapacityGB = storageProtocolStep.getCapacityGB();
                if (expectedCapacityGB <= 0) {
                    throw new AccServerException("Capacity should be positive number");
                }

                GetDatasetsStorageCapacityResponse datasetsInfo = storageCapacityService.getDatasetsInfo(authInfo);
                // The free value arrives as a size string. A value ending in MB is rejected as too
                // small, and any other value is read as gigabytes after every character except
                // digits and dots is removed.
                String freeString = datasetsInfo.getDiskUsage().getFree();
                if (StringUtils.isBlank(freeString)) {
                    throw new AccServerException("Cannot calculate datasets storage capacity. Free space value cannot be empty.");
                }
                if (freeString.endsWith("MB")) {
                    throw new AccServerException("There is too little space to continue: " + freeString);
                }

                String freeStringWithNumberOnly = freeString.replaceAll("[^\\d.]", "");
                double availableCapacityGB;
                try {
                    availableCapacityGB = Double.parseDouble(freeStringWithNumberOnly);
                } catch (NumberFormatException e) {
                    throw new AccServerException(
                            "Cannot convert free space to number. Free space value: " + freeStringWithNumberOnly);
                }
                // Example: with 200 GB free the reserve is 10 GB. A 189 GB request needs 199 GB
                // and passes, while 190 GB needs 200 GB and is refused, because the comparison is
                // <=.
                double freeSpaceForVdb = SystemUtils.roundValue((availableCapacityGB * FREE_SPACE_FOR_VDB_PERCENTAGE) / 100, 0);
                double expectedCapacityWithDeltaGB = expectedCapacityGB + freeSpaceForVdb; // 5% reserve for vdb creation
                if (availableCapacityGB <= expectedCapacityWithDeltaGB) {
                    throw new AccServerException(MessageFormat.format(
                            "Cannot create a volume of {0,number,#}GB (+ {1,number,#}GB reserve for the creation of VBD) because only {2,number,#}GB is available.",
                            expectedCapacityGB, freeSpaceForVdb, availableCapacityGB));
                }
            }
            this.selfDeploymentSteps.setStorageProtocolStep(storageProtocolStep);
            saveWizardSteps();
            return storageProtocolStep;
        } else {
            throw new AccServerException("Illegal wizard state: " + this.selfDeploymentSteps);
        }
    }

    /**
     * Records the target instance and database name after the storage protocol step; the step gets
     * its id only later, when createMssqlTargetDatabase registers the DB home.
     */
    public CreateMssqlDatabaseStep registerMssqlTargetDatabase (CreateMssqlDatabaseStep createMssqlDatabaseStep) throws IOException {
        if (!Objects.isNull(selfDeploymentSteps.getDatabaseType())
                && !Objects.isNull(selfDeploymentSteps.getStoragePool())
                && !Objects.isNull(selfDeploymentSteps.getGiAgent())
                && !Objects.isNull(selfDeploymentSteps.getDstAgent())
                && !Objects.isNull(selfDeploymentSteps.getBackupFolderStep())
                && !Objects.isNull(selfDeploymentSteps.getMssqlSourceDatabase())
                && !Objects.isNull(selfDeploymentSteps.getStorageProtocolStep())
                && Objects.isNull(selfDeploymentSteps.getMssqlTargetDatabase())
                && Objects.isNull(selfDeploymentSteps.getProvisionMssqlVdb())
                && Objects.isNull(selfDeploymentSteps.getCreateTDE())
                && Objects.isNull(selfDeploymentSteps.getInitialLoad())
                && Objects.isNull(selfDeploymentSteps.getCreateVDB())
                && Objects.isNull(selfDeploymentSteps.getStartVDB())) {
            this.selfDeploymentSteps.setMssqlTargetDatabase(createMssqlDatabaseStep);
            saveWizardSteps();
            return createMssqlDatabaseStep;
        } else {
            throw new AccServerException("Illegal wizard state: " + this.selfDeploymentSteps);
        }
    }

    /**
     * Oracle branch, after the source step. Unlike MSSQL, where registration waits until after
     * createTDE, it registers a target DB home on the target agent right away. The home gets a
     * generated name such as 'Target Oracle Home 1' and its version before it is saved. The saved
     * home's id goes into the step, and startVDB uses it as the target.
     */
    public DstDBHome registerOracleTargetDatabase (CreateOracleTargetDatabaseStep createDatabaseStep, AuthInfo authInfo) throws Exception{
        if (!Objects.isNull(selfDeploymentSteps.getDatabaseType())
                && !Objects.isNull(selfDeploymentSteps.getStoragePool())
                && !Objects.isNull(selfDeploymentSteps.getGiAgent())
                && !Objects.isNull(selfDeploymentSteps.getDstAgent())
                && !Objects.isNull(selfDeploymentSteps.getOracleSourceDatabase())
                && Objects.isNull(selfDeploymentSteps.getOracleTargetDatabase())
                && Objects.isNull(selfDeploymentSteps.getProvisionOracleVdb())
                && Objects.isNull(selfDeploymentSteps.getCreateTDE())
                && Objects.isNull(selfDeploymentSteps.getInitialLoad())
                && Objects.isNull(selfDeploymentSteps.getCreateVDB())
                && Objects.isNull(selfDeploymentSteps.getStartVDB())) {
            try {
                final DstAgent agent = getSavedAgent(DstAgent.class);
                String targetDatabaseName = getUniqueDbHomeName(this.selfDeploymentSteps.getDatabaseType());
                DstDBHome dstDBHome = new DstDBHome(null, agent, VdbType.ORACLE, null,
                        null, createDatabaseStep.getDbHomeDir(), createDatabaseStep.getOsUser(), createDatabaseStep.getDbPort(),
                        targetDatabaseName, "", "", "", "", "", "");

                String dbVersionResponse = databasesService.getDbVersion(dstDBHome);
                dstDBHome.setVersion(dbVersionResponse);
                DstDBHome dstDBHomeSaved = databasesService.registerDstDbHome(dstDBHome, authInfo);
                createDatabaseStep.setId(dstDBHomeSaved.getId());
                this.selfDeploymentSteps.setOracleTargetDatabase(createDatabaseStep);
                saveWizardSteps();
                return dstDBHomeSaved;
            } catch (Exception e){
                logger.error("registerOracleTargetDatabase throw an exception:{}", e.getMessage());
                throw replaceTooLongMessage(e);
            }
        } else {
            throw new AccServerException("Illegal wizard state: " + this.selfDeploymentSteps);
        }
    }

    /**
     * Asks the Oracle home on the target agent for its version through an unnamed, unsaved
     * DstDBHome and returns that version. The same two failure phrases as for the source are
     * turned into errors.
     */
    public TestDbConnectionResponse validateOracleTargetDatabase (CreateOracleTargetDatabaseStep createDatabaseStep) throws Exception{
        final DstAgent agent = getSavedAgent(DstAgent.class);
        DstDBHome dstDBHome = new DstDBHome(null, agent, VdbType.ORACLE, null,
                null, createDatabaseStep.getDbHomeDir(), createDatabaseStep.getOsUser(), createDatabaseStep.getDbPort(),
                "", "", "", "", "", "", "");
        final String dbVersion;

        try {
            dbVersion = databasesService.getDbVersion(dstDBHome);
            if (dbVersion.contains("DB is not alive") || dbVersion.contains("Network Adapter could not establish the connection")) {
                throw new AccServerException(dbVersion);
            }
        } catch (Exception e) {
            logger.error("validateOracleTargetDatabase throw an exception:{}", e.getMessage());
            throw replaceTooLongMessage(e);
        }

        return new TestDbConnectionResponse(dbVersion);
    }

    /**
     * Stores the MSSQL names and credentials once every MSSQL setup step is present. Unlike the
     * Oracle variant, it does not check these names against existing records.
     */
    public ProvisionMssqlVdbStep provisionMssqlVdb (ProvisionMssqlVdbStep provisionMssqlVdbStep) throws IOException {
        if (!Objects.isNull(selfDeploymentSteps.getDatabaseType())
                && !Objects.isNull(selfDeploymentSteps.getStoragePool())
                && !Objects.isNull(selfDeploymentSteps.getGiAgent())
                && !Objects.isNull(selfDeploymentSteps.getDstAgent())
                && !Objects.isNull(selfDeploymentSteps.getBackupFolderStep())
                && !Objects.isNull(selfDeploymentSteps.getMssqlSourceDatabase())
                && !Objects.isNull(selfDeploymentSteps.getMssqlTargetDatabase())
                && !Objects.isNull(selfDeploymentSteps.getStorageProtocolStep())
                && Objects.isNull(selfDeploymentSteps.getProvisionMssqlVdb())
                && Objects.isNull(selfDeploymentSteps.getCreateTDE())
                && Objects.isNull(selfDeploymentSteps.getInitialLoad())
                && Objects.isNull(selfDeploymentSteps.getCreateVDB())
                && Objects.isNull(selfDeploymentSteps.getStartVDB())) {
            this.selfDeploymentSteps.setProvisionMssqlVdb(provisionMssqlVdbStep);
            saveWizardSteps();

            return provisionMssqlVdbStep;
        } else {
            throw new AccServerException("Illegal wizard state: " + this.selfDeploymentSteps);
        }
    }

    /**
     * Last Oracle setup step. If the caller changed the TDE name, databasesService validates the
     * new name and it is written into the stored source step. The VDB name must not match any
     * existing VDB, ignoring case. Only then is the provision step stored.
     */
    public void provisionOracleVdb (ProvisionOracleVdbStep provisionOracleVdbStep) throws Exception{
        if (!Objects.isNull(selfDeploymentSteps.getDatabaseType())
                && !Objects.isNull(selfDeploymentSteps.getStoragePool())
                && !Objects.isNull(selfDeploymentSteps.getGiAgent())
                && !Objects.isNull(selfDeploymentSteps.getDstAgent())
                && !Objects.isNull(selfDeploymentSteps.getOracleSourceDatabase())
                && !Objects.isNull(selfDeploymentSteps.getOracleTargetDatabase())
                && Objects.isNull(selfDeploymentSteps.getProvisionOracleVdb())
                && Objects.isNull(selfDeploymentSteps.getCreateTDE())
                && Objects.isNull(selfDeploymentSteps.getInitialLoad())
                && Objects.isNull(selfDeploymentSteps.getCreateVDB())
                && Objects.isNull(selfDeploymentSteps.getStartVDB())) {
            try{
                final CreateOracleSourceDatabaseStep savedSourceDatabase = selfDeploymentSteps.getOracleSourceDatabase();
                if (!savedSourceDatabase.getName().equals(provisionOracleVdbStep.getTdeName())) {
                    databasesService.validateSrcDbName(provisionOracleVdbStep.getTdeName());
                    // This changes the object held in the wizard state; the rename is persisted by
                    // the saveWizardSteps call below, together with the provision step.
                    savedSourceDatabase.setName(provisionOracleVdbStep.getTdeName());
                }

                String userVdbName = provisionOracleVdbStep.getVdbName();

                if (vdbService.getAllVdb().stream().anyMatch(vdb -> userVdbName.equalsIgnoreCase(vdb.getName()))) {
                    throw new AccServerException(MessageFormat.format("VDB with the same name ''{0}'' already exists",
                            userVdbName));
                }
            } catch (Exception e){
                logger.error("provisionOracleVdb throw an exception:{}", e.getMessage());
                throw replaceTooLongMessage(e);
            }

            // Stored only after the checks pass, so a rejected name leaves the step empty and the
            // call can be retried.
            this.selfDeploymentSteps.setProvisionOracleVdb(provisionOracleVdbStep);
            saveWizardSteps();
        } else {
            throw new AccServerException("Illegal wizard state: " + this.selfDeploymentSteps);
        }
    }

    // Generates unique default names for the provisioning step of the selected database type
    public Object getDefaultNames() {
        // Names are computed fresh from current records on each call, so two calls made before
        // anything is saved return the same numbered names. A null database type makes this switch
        // throw NullPointerException, and an enum value other than ORACLE or MSSQL reaches the
        // IllegalStateException below.
        switch (this.selfDeploymentSteps.getDatabaseType()) {
            case ORACLE:
                return new ProvisionOracleVdbStep(getUniqueTDEName(), getUniqueVdbName(),
                        RandomStringUtils.randomAlphanumeric(8));
            case MSSQL:
                // The MSSQL defaults add a DB home name and a login of the form vdb_user_ plus
                // four random alphanumerics; the password is eight random alphanumerics in both
                // branches.
                return new ProvisionMssqlVdbStep(getUniqueTDEName(), getUniqueDbHomeName(selfDeploymentSteps.getDatabaseType()),
                        getUniqueVdbName(), "vdb_user_" + RandomStringUtils.randomAlphanumeric(4), RandomStringUtils.randomAlphanumeric(8));
        }

        throw new IllegalStateException("Unsupported DB type: " + this.selfDeploymentSteps.getDatabaseType().name());
    }


    /**
     * Runs the rest of the pipeline in one call. createTDE and, for MSSQL, the target home
     * registration run on the calling thread. initialLoad then starts on a new thread with
     * auto-start on, and it launches createVDB, which in turn launches startVDB, each on a further
     * thread. Only the TDE result is returned; later progress shows up in broadcasts and in the
     * stored steps.
     */
    public VolumeStatus createAllAutomatically(AuthInfo authInfo) throws Exception {
        VolumeStatus createTdeStep = createTDE(authInfo);
        if (selfDeploymentSteps.getDatabaseType() == DatabaseType.MSSQL) {
            // The stored target step itself is passed, so createMssqlTargetDatabase writes the new
            // home id into that same object.
            createMssqlTargetDatabase(selfDeploymentSteps.getMssqlTargetDatabase(), authInfo);
        }


        Thread thread = new Thread(() -> {
            try {
                initialLoad(authInfo, true);
            } catch (Exception e) {
                logger.error("Error during background execution of initialLoad from Self-Service: {}", e.getMessage(), e);
                // This rethrow ends only the background thread; the caller has already returned by
                // then.
                throw new RuntimeException(e);
            }
        });
        thread.start();

        return createTdeStep;
    }

    /**
     * Registers the source database, the test data environment, from the stored steps. Clauses of
     * the form !isMssql || x require x only on the MSSQL branch, so each branch checks just its
     * own steps. On success the source step gets the new id, createTDE is stored as COMPLETED, and
     * create_tde broadcasts go out at 1% and 100%.
     */
    public VolumeStatus createTDE(AuthInfo authInfo) throws IOException, AgentException {
        boolean isOracle = selfDeploymentSteps.getDatabaseType() == DatabaseType.ORACLE;
        boolean isMssql = selfDeploymentSteps.getDatabaseType() == DatabaseType.MSSQL;
        if (!Objects.isNull(selfDeploymentSteps.getDatabaseType())
                && !Objects.isNull(selfDeploymentSteps.getStoragePool())
                && !Objects.isNull(selfDeploymentSteps.getGiAgent())
                && !Objects.isNull(selfDeploymentSteps.getDstAgent())
                && (!isMssql || !Objects.isNull(selfDeploymentSteps.getBackupFolderStep()))
                && (!isOracle || !Objects.isNull(selfDeploymentSteps.getOracleSourceDatabase())) && (!isMssql || !Objects.isNull(selfDeploymentSteps.getMssqlSourceDatabase()))
                && (!isOracle || !Objects.isNull(selfDeploymentSteps.getOracleTargetDatabase())) && (!isMssql || !Objects.isNull(selfDeploymentSteps.getMssqlTargetDatabase()))
                && (!isMssql || !Objects.isNull(selfDeploymentSteps.getStorageProtocolStep()))
                && (!isOracle || !Objects.isNull(selfDeploymentSteps.getProvisionOracleVdb()))
                && (!isMssql || !Objects.isNull(selfDeploymentSteps.getProvisionMssqlVdb()))
                && Objects.isNull(selfDeploymentSteps.getCreateTDE())
                && Objects.isNull(selfDeploymentSteps.getInitialLoad())
                && Objects.isNull(selfDeploymentSteps.getCreateVDB())
                && Objects.isNull(selfDeploymentSteps.getStartVDB())) {

            CreateSrcDatabaseRequest createRequest = null;
            CreateOracleSourceDatabaseStep createDatabaseStep = null;
            CreateMssqlDatabaseStep createMssqlDatabaseStep = null;

            if (isOracle) {
                ProvisionOracleVdbStep provisionOracleVdbStep = selfDeploymentSteps.getProvisionOracleVdb();
                createDatabaseStep = selfDeploymentSteps.getOracleSourceDatabase();
                final GiAgent agent = getSavedAgent(GiAgent.class);
                createRequest = new CreateSrcDatabaseRequest(agent.getId(),
                        createDatabaseStep.getName(),
                        "Created automatically by self-service deployment",
                        createDatabaseStep.getDbUser(),
                        createDatabaseStep.getDbPassword(),
                        provisionOracleVdbStep.getNewDbPassword(),
                        "", "", "",
                        createDatabaseStep.getDbPort(),
                        createDatabaseStep.getDbService(),
                        createDatabaseStep.getOsUser(),
                        createDatabaseStep.getDbSid(),
                        createDatabaseStep.getDbHomeDir(),
                        SourceDatabaseType.GI_RMAN.name(),
                        4,
                        this.COMPRESSION_DEFAULT_VALUE,
                        false,
                        false,
                        false, "");
            }

            if (isMssql) {
                ProvisionMssqlVdbStep provisionMssqlVdb = selfDeploymentSteps.getProvisionMssqlVdb();
                createMssqlDatabaseStep = selfDeploymentSteps.getMssqlSourceDatabase();
                BackupFolderStep backupFolderStep = selfDeploymentSteps.getBackupFolderStep();
                final GiAgent agent = getSavedAgent(GiAgent.class);

                // The MSSQL request takes its name from the provision step's TDE name rather than
                // from the source step, and reads the backup path and credentials from the backup
                // folder step.
                CreateSrcDatabaseRequest.CreateSrcDatabaseRequestBuilder builder = CreateSrcDatabaseRequest.builder()
                        .name(provisionMssqlVdb.getTdeName())
                        .description("Created automatically by self-service deployment")
                        .force(false)
                        .agentId(agent.getId())
                        .dbSid(createMssqlDatabaseStep.getDatabaseName())
                        .instanceName(createMssqlDatabaseStep.getInstanceName())
                        .backupPath(backupFolderStep.getBackupPath())
                        .backupLogin(backupFolderStep.getStorageUser())
                        .backupPassword(backupFolderStep.getStoragePassword())
                        .type(SourceDatabaseType.MSSQL_GI_NATIVE_BACKUP.name())
                        .parallelProcessNo(4)
                        .storageType(selfDeploymentSteps.getStorageProtocolStep().getStorageType());
                // Capacity is sent only for ISCSI; storage credentials are added only when user
                // and password are both non-blank, so a user given without a password, or the
                // reverse, is left out.
                if (StorageTypeEnum.ISCSI.name().equals(selfDeploymentSteps.getStorageProtocolStep().getStorageType())) {
                    builder.capacityGB(selfDeploymentSteps.getStorageProtocolStep().getCapacityGB());
                    if (StringUtils.isNotBlank(selfDeploymentSteps.getStorageProtocolStep().getStorageUser()) &&
                            StringUtils.isNotBlank(selfDeploymentSteps.getStorageProtocolStep().getStoragePassword())) {
                        builder.storageUser(selfDeploymentSteps.getStorageProtocolStep().getStorageUser());
                        builder.storagePassword(selfDeploymentSteps.getStorageProtocolStep().getStoragePassword());
                    }
                }

                // Schedule fields sent with the request: count 4, interval HOURS, a start time of
                // now formatted with FORMATTER, and retentionCount 7.
                ObjectNode refreshSchedule = mapper.createObjectNode();
                refreshSchedule.put("count", 4)
                        .put("interval", "HOURS")
                        .put("startFromDate", FORMATTER.format(Instant.now()))
                        .put("retentionCount", 7);
                builder.refreshSchedule(refreshSchedule);
                createRequest = builder.build();
            }

            String sourceDatabaseId = null;
            try {
                SourceDatabase sourceDatabase = databasesService.registerSourceDatabase(createRequest, authInfo, false);
                sourceDatabaseId = sourceDatabase.getId();
                // RUNNING goes out only after registration returns; on failure the id is still
                // null, so the ERROR message carries a null volume_id.
                sendWebSocketMessage(authInfo, sourceDatabaseId, 1, "create_tde", BroadcastMessage.Status.RUNNING);
            } catch (Exception e) {
                logger.error("Register source database failed with error: {}", e.getMessage(), e);
                sendWebSocketMessage(authInfo, sourceDatabaseId, 1, "create_tde", BroadcastMessage.Status.ERROR);
                throw e;
            }

            if (isOracle) {
                // The id is written into the step objects already held by the wizard; the setters
                // re-assign them before the state is saved.
                createDatabaseStep.setId(sourceDatabaseId);
                selfDeploymentSteps.setOracleSourceDatabase(createDatabaseStep);
            }
            if (isMssql) {
                createMssqlDatabaseStep.setId(sourceDatabaseId);
                selfDeploymentSteps.setMssqlSourceDatabase(createMssqlDatabaseStep);
            }

            final VolumeStatus createTdeStep = new VolumeStatus(sourceDatabaseId, StatusShort.COMPLETED, "");
            selfDeploymentSteps.setCreateTDE(createTdeStep);
            saveWizardSteps();
            sendWebSocketMessage(authInfo, sourceDatabaseId, 100, "create_tde", BroadcastMessage.Status.COMPLETE);
            return createTdeStep;
        } else {
            throw new AccServerException("Illegal wizard state: " + this.selfDeploymentSteps);
        }
    }

    /**
     * MSSQL branch, after createTDE. It registers a target DB home built from the provision step's
     * new user, password and home name and the target step's instance and database name, with no
     * directory or OS user and port 0. The saved home id goes into the passed step, which then
     * replaces the stored target step.
     */
    public DstDBHome createMssqlTargetDatabase (CreateMssqlDatabaseStep createDatabaseStep, AuthInfo authInfo) throws Exception{
        if (!Objects.isNull(selfDeploymentSteps.getDatabaseType())
                && !Objects.isNull(selfDeploymentSteps.getStoragePool())
                && !Objects.isNull(selfDeploymentSteps.getGiAgent())
                && !Objects.isNull(selfDeploymentSteps.getDstAgent())
                && !Objects.isNull(selfDeploymentSteps.getBackupFolderStep())
                && !Objects.isNull(selfDeploymentSteps.getMssqlSourceDatabase())
                && !Objects.isNull(selfDeploymentSteps.getMssqlTargetDatabase())
                && !Objects.isNull(selfDeploymentSteps.getStorageProtocolStep())
                && !Objects.isNull(selfDeploymentSteps.getProvisionMssqlVdb())
                && !Objects.isNull(selfDeploymentSteps.getCreateTDE())
                && Objects.isNull(selfDeploymentSteps.getInitialLoad())
                && Objects.isNull(selfDeploymentSteps.getCreateVDB())
                && Objects.isNull(selfDeploymentSteps.getStartVDB())) {
            final DstAgent agent = getSavedAgent(DstAgent.class);

            DstDBHome dstDBHome = new DstDBHome(null, agent, VdbType.MSSQL, selfDeploymentSteps.getProvisionMssqlVdb().getNewDbUser(),
                    selfDeploymentSteps.getProvisionMssqlVdb().getNewDbPassword(),
                    null, null, 0,
                    selfDeploymentSteps.getProvisionMssqlVdb().getDbHomeName(), "", "", "", "",
                    selfDeploymentSteps.getMssqlTargetDatabase().getInstanceName(),
                    selfDeploymentSteps.getMssqlTargetDatabase().getDatabaseName());

            DstDBHome dstDBHomeSaved;
            try {
                // The version is read from the target before registration, so the saved home
                // carries it.
                String dbVersionResponse = databasesService.getDbVersion(dstDBHome);
                dstDBHome.setVersion(dbVersionResponse);
                dstDBHomeSaved = databasesService.registerDstDbHome(dstDBHome, authInfo);
                createDatabaseStep.setId(dstDBHomeSaved.getId());
            } catch (Exception e){
                logger.error("createMssqlTargetDatabase throw an exception:{}", e.getMessage());
                throw replaceTooLongMessage(e);
            }
            selfDeploymentSteps.setMssqlTargetDatabase(createDatabaseStep);
            saveWizardSteps();
            return dstDBHomeSaved;
        } else {
            throw new AccServerException("Illegal wizard state: " + this.selfDeploymentSteps);
        }
    }

    /**
     * Starts the golden-image load for the TDE and returns at once with an IN_PROGRESS step. A
     * single-thread scheduler then polls the image's runtime history every 300 ms. The first
     * result that is not IN_PROGRESS replaces the stored step and is persisted, and a COMPLETE
     * broadcast goes out. With autoStartNextStep, createVDB is launched on a new thread, and then
     * the scheduler shuts down.
     */
    public VolumeStatus initialLoad (AuthInfo authInfo,  boolean autoStartNextStep) throws ResourceLockException, IOException, InterruptedException {
        boolean isOracle = selfDeploymentSteps.getDatabaseType() == DatabaseType.ORACLE;
        boolean isMssql = selfDeploymentSteps.getDatabaseType() == DatabaseType.MSSQL;
        if (!Objects.isNull(selfDeploymentSteps.getDatabaseType())
                && !Objects.isNull(selfDeploymentSteps.getStoragePool())
                && !Objects.isNull(selfDeploymentSteps.getGiAgent())
                && !Objects.isNull(selfDeploymentSteps.getDstAgent())
                && (!isMssql || !Objects.isNull(selfDeploymentSteps.getBackupFolderStep()))
                && (!isOracle || !Objects.isNull(selfDeploymentSteps.getOracleSourceDatabase())) && (!isMssql || !Objects.isNull(selfDeploymentSteps.getMssqlSourceDatabase()))
                && (!isOracle || !Objects.isNull(selfDeploymentSteps.getOracleTargetDatabase())) && (!isMssql || !Objects.isNull(selfDeploymentSteps.getMssqlTargetDatabase()))
                && (!isMssql || !Objects.isNull(selfDeploymentSteps.getStorageProtocolStep()))
                && (!isOracle || !Objects.isNull(selfDeploymentSteps.getProvisionOracleVdb()))
                && (!isMssql || !Objects.isNull(selfDeploymentSteps.getProvisionMssqlVdb()))
                && !Objects.isNull(selfDeploymentSteps.getCreateTDE())
                && Objects.isNull(selfDeploymentSteps.getInitialLoad())
                && Objects.isNull(selfDeploymentSteps.getCreateVDB())
                && Objects.isNull(selfDeploymentSteps.getStartVDB())) {

            String giName = null;
            String giId = null;

            // Oracle takes name and id from the source step; MSSQL takes the name from the
            // provision step and the id from the source step, where createTDE stored it.
            if (isOracle) {
                giName = selfDeploymentSteps.getOracleSourceDatabase().getName();
                giId = selfDeploymentSteps.getOracleSourceDatabase().getId();
            }

            if (isMssql) {
                giName = selfDeploymentSteps.getProvisionMssqlVdb().getTdeName();
                giId = selfDeploymentSteps.getMssqlSourceDatabase().getId();
            }

            CreateGoldenImageRequest request = new CreateGoldenImageRequest(giName, "Created automatically by self-service deployment", giId, -1, null, null );
            Volume volume = databasesService.createGoldenImage(request, authInfo);
            sendWebSocketMessage(authInfo, volume.getId(), 1, "initial_load", BroadcastMessage.Status.RUNNING);
            final VolumeStatus initialLoadStep = new VolumeStatus(volume.getId(), StatusShort.IN_PROGRESS, "");
            // Once stored, even as IN_PROGRESS, this step meets createVDB's precondition and
            // blocks a second initialLoad call.
            this.selfDeploymentSteps.setInitialLoad(initialLoadStep);
            saveWizardSteps();
            final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutorService.scheduleAtFixedRate(() -> {
                final VolumeStatus rmanRuntimeHistory = databasesService.getGiRuntimeHistory(volume.getId());
                try {
                    // A null history counts like IN_PROGRESS, so polling goes on until a record
                    // with another status appears.
                    if (null != rmanRuntimeHistory && rmanRuntimeHistory.getStatus() != StatusShort.IN_PROGRESS) {
                        // Whatever final status arrives, failure included, is stored as the step;
                        // the broadcast still reports COMPLETE at 100%.
                        selfDeploymentSteps.setInitialLoad(rmanRuntimeHistory);
                        saveWizardSteps();
                        sendWebSocketMessage(authInfo, volume.getId(), 100, "initial_load", BroadcastMessage.Status.COMPLETE);
                        if (autoStartNextStep) {
                            Thread thread = new Thread(() -> {
                                try {
                                    createVDB(authInfo, true);
                                } catch (Exception e) {
                                    logger.error("Error during background execution of createVDB from Self-Service: {}", e.getMessage(), e);
                                    throw new RuntimeException(e);
                                }
                            });
                            thread.start();
                        }

                        // Shutting down from inside the task stops further runs; the current run
                        // ends normally.
                        scheduledExecutorService.shutdown();
                    }
                } catch (Exception e) {
                    sendWebSocketMessage(authInfo, volume.getId(), 1, "initial_load", BroadcastMessage.Status.ERROR);
                    logger.error("VDB scheduled executor service failed with error: {}", e.getMessage(), e);
                    scheduledExecutorService.shutdown();
                    // Rethrowing ends this periodic task, because a scheduled executor suppresses
                    // later runs of a task that threw; the executor was shut down just before.
                    throw new RuntimeException(e);
                }
            }, WAIT_PERIOD_MILLISECONDS, WAIT_PERIOD_MILLISECONDS, TimeUnit.MILLISECONDS);
            return initialLoadStep;
        } else {
            throw new AccServerException("Illegal wizard state: " + this.selfDeploymentSteps);
        }
    }

    /**
     * Clones the first snapshot of the golden-image volume, the initialLoad volume id, into a new
     * VDB named in the provision step. It blocks until the VDB service's worker thread finishes.
     * The new volume id is stored as a COMPLETED createVDB step and a COMPLETE broadcast is sent.
     * With autoStartNextStep, startVDB runs on a new thread.
     */
    public VolumeStatus createVDB (AuthInfo authInfo, boolean autoStartNextStep) throws IOException, ResourceLockException, InterruptedException, ConflictException, AgentException {
        boolean isOracle = selfDeploymentSteps.getDatabaseType() == DatabaseType.ORACLE;
        boolean isMssql = selfDeploymentSteps.getDatabaseType() == DatabaseType.MSSQL;
        if (!Objects.isNull(selfDeploymentSteps.getDatabaseType())
                && !Objects.isNull(selfDeploymentSteps.getStoragePool())
                && !Objects.isNull(selfDeploymentSteps.getGiAgent())
                && !Objects.isNull(selfDeploymentSteps.getDstAgent())
                && (!isMssql || !Objects.isNull(selfDeploymentSteps.getBackupFolderStep()))
                && (!isOracle || !Objects.isNull(selfDeploymentSteps.getOracleSourceDatabase())) && (!isMssql || !Objects.isNull(selfDeploymentSteps.getMssqlSourceDatabase()))
                && (!isOracle || !Objects.isNull(selfDeploymentSteps.getOracleTargetDatabase())) && (!isMssql || !Objects.isNull(selfDeploymentSteps.getMssqlTargetDatabase()))
                && (!isMssql || !Objects.isNull(selfDeploymentSteps.getStorageProtocolStep()))
                && (!isOracle || !Objects.isNull(selfDeploymentSteps.getProvisionOracleVdb()))
                && (!isMssql || !Objects.isNull(selfDeploymentSteps.getProvisionMssqlVdb()))
                && !Objects.isNull(selfDeploymentSteps.getCreateTDE())
                && !Objects.isNull(selfDeploymentSteps.getInitialLoad())
                && Objects.isNull(selfDeploymentSteps.getCreateVDB())
                && Objects.isNull(selfDeploymentSteps.getStartVDB())) {

            String vdbName = getStoredVdbName();

            final VolumeStatus createTdeStep = selfDeploymentSteps.getCreateTDE();
            String tdeId = createTdeStep.getVolumeId();
            String giId = selfDeploymentSteps.getInitialLoad().getVolumeId();

            final List<Snapshot> snapshots = lvmService.getSnapshots(giId);
            if (snapshots.isEmpty()) {
                throw new AccServerException("Cannot find snapshot for TDE " + tdeId);
            } else {
                // Which snapshot is used depends on the order in which lvmService.getSnapshots
                // returns them.
                final Snapshot snapshot = snapshots.get(0);
                final String snapshotVolumeId = snapshot.getId();

                final CreateVolumeRequest createVolumeRequest = new CreateVolumeRequest(vdbName, "Created automatically by self-service deployment", "CLONE", snapshotVolumeId);
                final StartVdbRequest startVdbRequest = new StartVdbRequest(vdbName, "Created automatically by self-service deployment", "volumeId", "dstDBHome", "dbSID");
                final CreateVdbRequest createVdbRequest = new CreateVdbRequest(createVolumeRequest, false, false, false, startVdbRequest);
                AsyncInfo asyncInfo = null;
                try {
                    // RUNNING is broadcast with an empty volume id, since the VDB id is only known
                    // once createVdb returns.
                    sendWebSocketMessage(authInfo, "", 1, "create_vdb", BroadcastMessage.Status.RUNNING);
                    asyncInfo = vdbService.createVdb(createVdbRequest, authInfo);
                } catch (Exception e) {
                    String vdbId = (asyncInfo != null && asyncInfo.getObjectNode() != null) ? asyncInfo.getObjectNode().get("volume_id").asText() : "";
                    sendWebSocketMessage(authInfo, vdbId, 1, "create_vdb", BroadcastMessage.Status.ERROR);
                    throw e;
                }
                // join waits for the asynchronous creation, so volume_id is read only after the
                // work ends; this request thread is held for that time.
                asyncInfo.getThread().join();
                String vdbId = asyncInfo.getObjectNode().get("volume_id").asText();
                final VolumeStatus createVdbStep = new VolumeStatus(vdbId, StatusShort.COMPLETED, "");
                selfDeploymentSteps.setCreateVDB(createVdbStep);
                saveWizardSteps();
                sendWebSocketMessage(authInfo, vdbId, 100, "create_vdb", BroadcastMessage.Status.COMPLETE);

                if (autoStartNextStep) {
                    Thread thread = new Thread(() -> {
                        try {
                            startVDB(authInfo);
                        } catch (Exception e) {
                            logger.error("Error during background execution of startVDB from Self-Service: {}", e.getMessage(), e);
                            throw new RuntimeException(e);
                        }
                    });
                    thread.start();
                }
                return createVdbStep;
            }
        } else {
            throw new AccServerException("Illegal wizard state: " + this.selfDeploymentSteps);
        }
    }

    /**
     * Starts the created VDB against the target DB home: Oracle uses the id stored in the Oracle
     * target step, MSSQL the one createMssqlTargetDatabase stored. It records an IN_PROGRESS start
     * step with the VDB's first snapshot id, then polls the VDB runtime history every 300 ms. The
     * first final status is stored with its message, the first-run flag is cleared, and a COMPLETE
     * broadcast is sent.
     */
    public StartVdbStep startVDB (AuthInfo authInfo) throws ResourceLockException, ConflictException, AgentException, IOException{
        boolean isOracle = selfDeploymentSteps.getDatabaseType() == DatabaseType.ORACLE;
        boolean isMssql = selfDeploymentSteps.getDatabaseType() == DatabaseType.MSSQL;
        if (!Objects.isNull(selfDeploymentSteps.getDatabaseType())
                && !Objects.isNull(selfDeploymentSteps.getStoragePool())
                && !Objects.isNull(selfDeploymentSteps.getGiAgent())
                && !Objects.isNull(selfDeploymentSteps.getDstAgent())
                && (!isMssql || !Objects.isNull(selfDeploymentSteps.getBackupFolderStep()))
                && (!isOracle || !Objects.isNull(selfDeploymentSteps.getOracleSourceDatabase())) && (!isMssql || !Objects.isNull(selfDeploymentSteps.getMssqlSourceDatabase()))
                && (!isOracle || !Objects.isNull(selfDeploymentSteps.getOracleTargetDatabase())) && (!isMssql || !Objects.isNull(selfDeploymentSteps.getMssqlTargetDatabase()))
                && (!isMssql || !Objects.isNull(selfDeploymentSteps.getStorageProtocolStep()))
                && (!isOracle || !Objects.isNull(selfDeploymentSteps.getProvisionOracleVdb()))
                && (!isMssql || !Objects.isNull(selfDeploymentSteps.getProvisionMssqlVdb()))
                && !Objects.isNull(selfDeploymentSteps.getCreateTDE())
                && !Objects.isNull(selfDeploymentSteps.getInitialLoad())
                && !Objects.isNull(selfDeploymentSteps.getCreateVDB())
                && Objects.isNull(selfDeploymentSteps.getStartVDB())) {
            String vdbName = getStoredVdbName();
            String targetDatabaseId = null;
            String tdeId = null;

            if (isMssql) {
                targetDatabaseId = selfDeploymentSteps.getMssqlTargetDatabase().getId();
                tdeId = selfDeploymentSteps.getMssqlSourceDatabase().getId();
            }

            if (isOracle) {
                targetDatabaseId = selfDeploymentSteps.getOracleTargetDatabase().getId();
                tdeId = selfDeploymentSteps.getOracleSourceDatabase().getId();
            }

            final VolumeStatus createVdbStep = this.selfDeploymentSteps.getCreateVDB();
            String vdbId = createVdbStep.getVolumeId();
            final StartVdbRequest vdbRequest = new StartVdbRequest(vdbName, "Created automatically by self-service deployment", vdbId, targetDatabaseId, "");

            sendWebSocketMessage(authInfo, vdbId, 1, "start_vdb", BroadcastMessage.Status.RUNNING);
            vdbService.startVdb(vdbRequest, authInfo);

            // The snapshot is looked up after startVdb returns; if none is found the call fails,
            // and no start step is stored.
            String snapshotId = lvmService.getSnapshotsByParentIdWithSharedInfo(vdbId).stream()
                    .findFirst()
                    .map(Snapshot::getId)
                    .orElseThrow(() -> new AccServerException("Cannot find a snapshot for VDB with Id: " + vdbId));

            final StartVdbStep startVdbStep = new StartVdbStep(tdeId, vdbId, snapshotId, StatusShort.IN_PROGRESS, "");
            this.selfDeploymentSteps.setStartVDB(startVdbStep);
            saveWizardSteps();

            final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            // tdeId is reassigned above, so the lambda needs this effectively final copy.
            String finalTdeId = tdeId;
            scheduledExecutorService.scheduleAtFixedRate(() -> {
                final VolumeStatus vdbRuntimeHistory = vdbService.getVdbRuntimeHistory(vdbId);
                try {
                    if (null != vdbRuntimeHistory && vdbRuntimeHistory.getStatus() != StatusShort.IN_PROGRESS) {
                        this.selfDeploymentSteps.setStartVDB(new StartVdbStep(finalTdeId, vdbId, snapshotId, vdbRuntimeHistory.getStatus(), vdbRuntimeHistory.getMessage()));
                        saveWizardSteps();
                        saveStartInitialWizardFlag(false);
                        sendWebSocketMessage(authInfo, vdbId, 100, "start_vdb", BroadcastMessage.Status.COMPLETE);
                        scheduledExecutorService.shutdown();
                    }
                } catch (Exception e) {
                    sendWebSocketMessage(authInfo, vdbId, 1, "start_vdb", BroadcastMessage.Status.ERROR);
                    logger.error("VDB scheduled executor service failed with error: {}", e.getMessage(), e);
                    scheduledExecutorService.shutdown();
                    throw new RuntimeException(e);
                }
            }, WAIT_PERIOD_MILLISECONDS, WAIT_PERIOD_MILLISECONDS, TimeUnit.MILLISECONDS);

            // Returns a new object carrying the initial IN_PROGRESS values, separate from the one
            // the poller later replaces in the wizard state.
            return new StartVdbStep(finalTdeId, vdbId, snapshotId, startVdbStep.getStatus(), startVdbStep.getMessage());
        } else {
            throw new AccServerException("Illegal wizard state: " + this.selfDeploymentSteps);
        }
    }

    /**
     * Writes the entire wizard state as pretty-printed JSON to the self_service_steps setting that
     * the constructor reads back; every step change is saved through here.
     */
    private void saveWizardSteps () throws IOException {
        settingsService.saveProperty("self_service_steps", mapper.writerWithDefaultPrettyPrinter().writeValueAsString(selfDeploymentSteps));
    }

    /**
     * Stores the first-run flag as '1' or '0' under initial_self_service_flag.
     */
    private void saveStartInitialWizardFlag (boolean isFirstRunOfSelfDeployWizard) {
        settingsService.saveProperty("initial_self_service_flag", isFirstRunOfSelfDeployWizard ? "1" : "0");
    }

    /**
     * The Boolean is unboxed, so the property has to exist; the constructor ensures that by
     * writing false when it is missing.
     */
    private boolean readStartInitialWizardFlag () {
        return settingsService.getProperty("initial_self_service_flag", Boolean.class);
    }

    /**
     * Picks the lowest free number in '<prefix> Agent N' among agents of the same type, starting
     * at 1. With 'Source Agent 1' and 'Source Agent 2' registered, the result is 'Source Agent 3'.
     * The # pattern prints numbers without grouping, so 1000 stays 1000.
     */
    private String getUniqueAgentName(Class<?> agentClass) {
        int agentStartNumber = 1;
        String agentPrefix = agentClass.getName().equals(GiAgent.class.getName()) ? "Source" : "Target";
        String agentName = MessageFormat.format("{0} Agent {1,number,#}", agentPrefix, agentStartNumber);

        AgentType agentType = agentClass == GiAgent.class ? AgentType.Source : AgentType.Target;
        List<Agent> agents = this.agentsService.getAllAgents(agentType);

        while (isAgentNameAlreadyExist(agentName, agents)) {
            ++agentStartNumber;
            agentName = MessageFormat.format("{0} Agent {1,number,#}", agentPrefix, agentStartNumber);
        }
        return agentName;
    }

    /**
     * Exact, case-sensitive comparison of the whole name.
     */
    private boolean isAgentNameAlreadyExist(String agentName, List<Agent> agents) {
        return agents.stream().anyMatch(giAgent -> giAgent.getName().equals(agentName));
    }

    /**
     * Resolves the agent recorded in the source or target step to the current agent of that type.
     * The unchecked cast relies on GiAgent mapping to Source agents and any other class to Target
     * agents. The matching agent step must be set, and an id found among no current agents throws
     * AccServerException.
     */
    public <T extends Agent> T getSavedAgent(Class<T> agentClass) {
        String agentId = agentClass == GiAgent.class ? this.selfDeploymentSteps.getGiAgent().getId() : this.selfDeploymentSteps.getDstAgent().getId();
        AgentType agentType = agentClass == GiAgent.class ? AgentType.Source : AgentType.Target;
        T agent = (T) this.agentsService.getAllAgents(agentType).stream()
                .filter(a -> a.getId().equals(agentId) )
                .findAny()
                .orElseThrow(() -> new AccServerException("Cannot find Agent with id " + agentId));
        return agent;
    }

    /**
     * Same lowest-free-number search as for agents, over all source database records, giving 'Test
     * Data Environment N'.
     */
    private String getUniqueTDEName() {
        int startNumber = 1;
        String tdeName = MessageFormat.format("Test Data Environment {0,number,#}", startNumber);

        List<SourceDatabase> srcDbRecords = this.databasesService.getAllSrcDbRecords();

        while (isTdeNameAlreadyExist(tdeName, srcDbRecords)) {
            ++startNumber;
            tdeName = MessageFormat.format("Test Data Environment {0,number,#}", startNumber);
        }
        return tdeName;
    }

    /**
     * Builds 'Target Oracle Home N' or 'Target MSSQL Home N' with the lowest N that no registered
     * DB home uses.
     */
    private String getUniqueDbHomeName(DatabaseType databaseType) {
        String typeName;
        switch (databaseType) {
            case ORACLE:
                typeName = "Oracle";
                break;
            case MSSQL:
                typeName = "MSSQL";
                break;
            default:
                throw new IllegalStateException("Unsupported DB type: " + databaseType);
        }

        int startNumber = 1;
        String tdeName = MessageFormat.format("Target {0} Home {1,number,#}", typeName, startNumber);

        List<DstDBHome> dstDbHomeRecords = this.databasesService.getAllDstDbHomeRecords();

        while (isDbHomeNameAlreadyExist(tdeName, dstDbHomeRecords)) {
            ++startNumber;
            tdeName = MessageFormat.format("Target {0} Home {1,number,#}", typeName, startNumber);
        }
        return tdeName;
    }

    /**
     * Lowest free 'VDB N' among existing VDBs, compared case-sensitively, whereas
     * provisionOracleVdb's own check ignores case.
     */
    private String getUniqueVdbName() {
        int startNumber = 1;
        String vdbName = MessageFormat.format("VDB {0,number,#}",  startNumber);

        List<Vdb> allVdb = this.vdbService.getAllVdb();

        while (isVdbNameAlreadyExist(vdbName, allVdb)) {
            ++startNumber;
            vdbName = MessageFormat.format("VDB {0,number,#}",  startNumber);
        }
        return vdbName;
    }

    /**
     * This and the next two helpers test for an exact, case-sensitive match on record names.
     */
    private boolean isTdeNameAlreadyExist(String tdeName, List<SourceDatabase> sourceDatabases) {
        return sourceDatabases.stream().anyMatch(tde -> tde.getName().equals(tdeName));
    }

    private boolean isDbHomeNameAlreadyExist(String tdeName, List<DstDBHome> dstDBHomes) {
        return dstDBHomes.stream().anyMatch(tde -> tde.getName().equals(tdeName));
    }

    private boolean isVdbNameAlreadyExist(String vdbName, List<Vdb> allVdb) {
        return allVdb.stream().anyMatch(tde -> tde.getName().equals(vdbName));
    }

    /**
     * True once a database type has been stored in the wizard state.
     */
    public boolean restartSelfDeployWizard () {
        return this.selfDeploymentSteps.getDatabaseType() != null;
    }

    /**
     * Returns the persisted first-run flag, which the constructor sets to false when it is missing
     * and startVDB sets to false when a run ends.
     */
    public boolean startFirstTimeSelfDeployWizard () {
        return readStartInitialWizardFlag();
    }

    /**
     * First pool whose type string equals the MAIN enum name, or null when there is none.
     */
    private Pool getMainPool() {
        List<Pool> allPools = this.poolService.getAllPools();
        return allPools.stream().filter(p -> p.getType().equals(PoolType.MAIN.name())).findFirst().orElse(null);
    }

    /**
     * Replaces the whole wizard state with the given object and persists it with no ordering
     * checks, so it can move the wizard to any state.
     */
    public SelfDeploymentSteps overrideAllSteps (SelfDeploymentSteps selfDeploymentSteps) throws IOException {
        this.selfDeploymentSteps = selfDeploymentSteps;
        saveWizardSteps();

        return this.selfDeploymentSteps;
    }

    /**
     * Starts the wizard over with empty steps and the password prompt off, and saves. It then
     * fills the pool step from an existing MAIN pool and saves again, so a reset keeps track of a
     * pool that already exists.
     */
    public SelfDeploymentSteps resetAllSteps () throws IOException {
        this.selfDeploymentSteps = new SelfDeploymentSteps();
        this.selfDeploymentSteps.setShowPasswordChange(false);
        saveWizardSteps();
        initializeStoragePool();

        return this.selfDeploymentSteps;
    }

    /**
     * Publishes wizard progress on the SELF_DEPLOY topic for the caller's token, with a payload of
     * volume_id, percent and label plus the given status.
     */
    private void sendWebSocketMessage(AuthInfo authInfo, String volumeId, int percent, String label, BroadcastMessage.Status status) {
        broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.SELF_DEPLOY,
                authInfo.getToken(), Collections.singletonList(BroadcastMessage.Command.INFO),
                mapper.createObjectNode().put("volume_id", volumeId).put("percent", percent).put("label", label), status));
    }

    /**
     * Returns the VDB name from the provision step of the active branch, or null when the type
     * matches neither branch.
     */
    private String getStoredVdbName() {
        String vdbName = null;

        if(selfDeploymentSteps.getDatabaseType() == DatabaseType.MSSQL) {
            vdbName = selfDeploymentSteps.getProvisionMssqlVdb().getVdbName();
        }

        if (selfDeploymentSteps.getDatabaseType() == DatabaseType.ORACLE) {
            vdbName = selfDeploymentSteps.getProvisionOracleVdb().getVdbName();
        }

        return vdbName;
    }

    /**
     * Oracle needs an agent whose OS name starts with 'Linux', MSSQL one whose name starts with
     * 'Windows'; being a prefix check, it also accepts longer names that begin with these words.
     */
    private void checkAgentOs(Agent agent) {
        String expectedOs;
        switch (this.selfDeploymentSteps.getDatabaseType()) {
            case ORACLE:
                expectedOs = "Linux";
                break;
            case MSSQL:
                expectedOs = "Windows";
                break;
            default:
                throw new IllegalStateException("Unsupported DB type: " + this.selfDeploymentSteps.getDatabaseType().name());
        }
        if (!agent.getOs().getName().startsWith(expectedOs)) {
            throw new AccServerException("Agent OS is " + agent.getOs().getName() + " but expected " + expectedOs);
        }
    }

    /**
     * Builds the pool step from what exists. If a MAIN pool exists, the step lists its disks, each
     * marked as a DATA disk; otherwise the step becomes null. The state is saved either way, and
     * registerStoragePool uses this null or non-null value to choose between creating a pool and
     * reusing the existing one.
     */
    private void initializeStoragePool () throws IOException {
        Pool maninPool = getMainPool();
        StoragePoolStep storagePoolStep = null;
        if(null != maninPool) {
            storagePoolStep = new StoragePoolStep();
            List<PoolDiskDetails> disks = maninPool.getDisks().stream()
                    .map(poolDisk -> new PoolDiskDetails(poolDisk.getName(), poolDisk.getDescription(), ZfsDiskType.DATA))
                    .collect(Collectors.toList());
            storagePoolStep.setDisks(disks);
        }
        this.selfDeploymentSteps.setStoragePool(storagePoolStep);
        saveWizardSteps();
    }

    private static void validateAgentHostPort(AgentStep agentStep) {
        // Null is tested before the <= 0 comparison, so the port is never unboxed when null; a
        // host with port 0 is rejected as well.
        if ((StringUtils.isBlank(agentStep.getHost()) || agentStep.getPort() == null) || agentStep.getPort() <= 0) {
            throw new AccServerException("Agent host and port cannot be blank");
        }
    }

    /**
     * Messages over 500 characters are replaced by a fixed AccServerException that points to the
     * log, where callers have already written the full message. Blank or shorter messages return
     * the original exception unchanged, with its type and cause.
     */
    private static Exception replaceTooLongMessage(Exception e) {
        String errorMessage = e.getMessage();
        if (StringUtils.isNotBlank(errorMessage) && errorMessage.length() > 500)
            return new AccServerException("The error text is too long. Check it in the system log.");
        else
            return e;
    }

    /**
     * Validates the SSH parameters, requires a MAIN pool and rejects a second agent of the same
     * type on the same host. It then returns at once with a new deployment id while a
     * single-thread executor does the work. The worker opens SSH, reads the remote directory,
     * checks ports, tests NFS write speed, copies and installs, waits for the agent port, closes
     * SSH and registers the agent. A thrown failure stops the sequence.
     */
    public AgentSelfServiceResponse startAgentSelfDeployment(@NotNull @Valid SelfServiceAddAgentRequest selfServiceAddAgentRequest, AuthInfo authInfo) throws AccServerException {
        selfServiceAddAgentRequest.getSshParameters().validate();
        validatePoolExistence();
        validateAgentUniqueness(selfServiceAddAgentRequest);
        AgentSelfServiceResponse result = new AgentSelfServiceResponse();
        // The id comes from Utils.generateRandomId(15); its steps object is put into the map
        // before the worker starts, so a client can poll it immediately.
        result.setDeploymentId(Utils.generateRandomId(15));
        agentsSelfServiceOperations.put(result.getDeploymentId(), result.getSteps());
        // The central server address is fetched on the request thread and later serves both as the
        // NFS server and as the target of the agent-to-central port check.
        String centralServerIp = poolService.getZfsPoolIP(AgentType.Source, PoolType.MAIN);

        // Runs after the response has been returned; exceptions from here reach only the log, so
        // clients learn of failures through the step statuses.
        Executors.newSingleThreadExecutor().execute(() -> {
            Session session = null;
            try {
                session = openSshSession(selfServiceAddAgentRequest, result.getSteps(), authInfo);
                String remoteUserHomePath = getRemoteUserHomePath(selfServiceAddAgentRequest, session);
                checkAgentPortOnRemoteHostBySsh(selfServiceAddAgentRequest, session, centralServerIp, result.getSteps(), authInfo);
                checkNfsWriteSpeedFromAgentToCentralZfs(selfServiceAddAgentRequest, session, centralServerIp, result, authInfo);
                copyInstallationPackageToRemoteHost(selfServiceAddAgentRequest, session, remoteUserHomePath, result.getSteps(), authInfo);
                installAndRunAgentOnRemoteHost(selfServiceAddAgentRequest, session, remoteUserHomePath, result.getSteps(), authInfo);
                checkInstalledAgentPortOnRemoteHostBySsh(selfServiceAddAgentRequest, session, result.getSteps(), authInfo);
                // The session is closed before registration and set to null so the catch block
                // does not try to close it a second time.
                session.disconnect();
                session = null;
                Agent agent = registerNewAgent(selfServiceAddAgentRequest, authInfo);
                logger.debug("Agent created successfully with id {}", agent.getId());
            } catch (Exception e) {
                try {
                    if (session != null && session.isConnected()) {
                        session.disconnect();
                    }
                } catch (Exception ex) {
                    logger.error("Agent self-deploy with id {} failed to close ssh session with error {}", result.getDeploymentId(), e.getMessage(), e);
                }
                logger.error("Agent self-deploy with id {} failed with {}", result.getDeploymentId(), e.getMessage(), e);
                throw new RuntimeException(e);
            }
        });

        return result;
    }

    private void validatePoolExistence() {
        if (StringUtils.isBlank(poolService.getMainPoolName())) {
            // The error names fsx in cloud mode and zfs otherwise.
            throw new AccServerException(MessageFormat.format("No {0} pool is registered in the system.", isCloudMode() ? "fsx" : "zfs"));
        }
    }

    private void validateAgentUniqueness(SelfServiceAddAgentRequest selfServiceAddAgentRequest) {
        // Compares only the agent class by simple name and the host, so a second agent of one type
        // on the same host is rejected even with a different port.
        String agentClassName = selfServiceAddAgentRequest.getAgentType().equals(AgentType.Source.name()) ? "GiAgent" : "DstAgent";
        Optional<Agent> sameHostAndPortAgent = agentsService.getAllAgents().stream()
                .filter(agent -> agent.getClass().getSimpleName().equals(agentClassName))
                .filter(agent -> agent.getHost().equals(selfServiceAddAgentRequest.getCreateAgentRequest().getHost()))
                .findFirst();

        if (sameHostAndPortAgent.isPresent()) {
            throw new AccServerException("Agent with the same type and host already exists: " + sameHostAndPortAgent.get().getName());
        }
    }

    /**
     * Marks the SSH step IN_PROGRESS, opens the session through connectionService and marks the
     * step COMPLETED or ERROR; the finally block broadcasts the final status on both paths.
     */
    private Session openSshSession(@NotNull @Valid SelfServiceAddAgentRequest selfServiceAddAgentRequest, AgentSelfServiceSteps steps, AuthInfo authInfo) {
        AgentSelfServiceStep step = steps.getOpenSshConnectionToAgentHost();
        step.setStatus(AgentSelfServiceStepStatus.IN_PROGRESS);
        sendBroadcastMessage(authInfo, steps);
        Session session;
        try {
            session = connectionService.openSession(selfServiceAddAgentRequest.getSshParameters());
            step.setStatus(AgentSelfServiceStepStatus.COMPLETED);
        } catch (Exception e) {
            String message = MessageFormat.format("Failed to open SSH connection to remote host {0}, message: {1}", selfServiceAddAgentRequest.getSshParameters().getHost(), e.getMessage());
            step.setStatus(AgentSelfServiceStepStatus.ERROR).setMessage(message);
            throw new AccServerException(message);
        } finally {
            sendBroadcastMessage(authInfo, steps);
        }

        return session;
    }

    /**
     * Builds the agent from the request with a Linux OS entry and loads its properties. It then
     * replaces that entry with the OS that requestForAgentOS reports before adding the agent under
     * the requested type. AgentType.valueOf throws on a type name it does not know.
     */
    private Agent registerNewAgent(@NotNull @Valid SelfServiceAddAgentRequest selfServiceAddAgentRequest, AuthInfo authInfo) throws ConflictException {
        CreateAgentRequest createAgentRequest = selfServiceAddAgentRequest.getCreateAgentRequest();
        AgentType agentType = AgentType.valueOf(selfServiceAddAgentRequest.getAgentType());
        Agent agent = agentFactoryService.createNewAgent(
                null,
                createAgentRequest.getName(),
                createAgentRequest.getDescription(),
                createAgentRequest.getHost(),
                createAgentRequest.getPort(),
                createAgentRequest.getProtocol(),
                new AgentOS("Linux", "", "amd64"),
                createAgentRequest.getMountOpt(),
                null,
                createAgentRequest.getSsh(),
                agentType);
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        AgentOS agentOSResult = agentsService.requestForAgentOS(agent);
        agent.setOs(agentOSResult);

        agent = agentsService.addAgent(agent, authInfo, agentType);

        return agent;
    }

    /**
     * Unless forceCreation is set, creates a temporary volume on the central server and mounts it
     * over NFS on the agent host. It times a write to the volume and reports the bandwidth.
     * Whenever a volume was created, the finally block unmounts it, removes the mount directory
     * and deletes the volume, on failure too.
     */
    private void checkNfsWriteSpeedFromAgentToCentralZfs(SelfServiceAddAgentRequest selfServiceAddAgentRequest, Session session, String centralServerIp, AgentSelfServiceResponse result, AuthInfo authInfo) throws JSchException, IOException {
        AgentSelfServiceSteps steps = result.getSteps();
        AgentSelfServiceStep step = steps.getCheckWriteSpeedFromAgentToCentralViaNfs();

        if (!selfServiceAddAgentRequest.isForceCreation()) {
            step.setStatus(AgentSelfServiceStepStatus.IN_PROGRESS);
            sendBroadcastMessage(authInfo, steps);
            Volume volume = null;
            try {
                volume = createVolume(authInfo, result.getDeploymentId());
                String nfsSourcePath = centralServerIp + ":" + volume.getSourcePath();
                mountVolumeToRemote(selfServiceAddAgentRequest, volume, session, nfsSourcePath);
                long totalTimeMillis = writeFileFromRemoteToZfsVolume(volume, session);
                // Equals the dd write in writeFileFromRemoteToZfsVolume: 12800 blocks of 8 KiB,
                // 8192 × 12800 = 104857600 bytes.
                double fileSizeBytes = 104857600;
                // Elapsed time is truncated to whole seconds. For example, 2600 ms counts as 2 s,
                // giving 104857600 / 2 = 52428800 B/s.
                long totalTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(totalTimeMillis);
                double bandwidthBytesSecond = fileSizeBytes / totalTimeSeconds;
                int recommendedBandwidthMegabytesSecond = 50;
                // The threshold is 50 × 1024 × 1024 = 52428800 B/s, so the 2 s example above lands
                // exactly on it and gets the warning, because the test uses <=.
                double expectedBandwidthBytesSecond = recommendedBandwidthMegabytesSecond * 1024 * 1024;
                String warningText = bandwidthBytesSecond <= expectedBandwidthBytesSecond ? MessageFormat.format(" WARNING: bandwidth under the {0,number,#} MB\\sec threshold is considered a problem.", recommendedBandwidthMegabytesSecond) : "";
                step
                        .setStatus(AgentSelfServiceStepStatus.COMPLETED)
                        .setMessage(MessageFormat.format("{0} of data written in {1,number,#} seconds, bandwidth: {2}\\sec.{3}", SystemUtils.humanReadableByteCountSI((long) fileSizeBytes), totalTimeSeconds, SystemUtils.humanReadableByteCountSI((long) bandwidthBytesSecond), warningText));
            } catch (Exception e) {
                String message = "Error during NFS write speed check: " + e.getMessage();
                step.setStatus(AgentSelfServiceStepStatus.ERROR).setMessage(message);
                throw new AccServerException(message);
            } finally {
                if (volume != null) {
                    // Cleanup runs over the same SSH session; failures of these two commands are
                    // not caught here, while a failed volume deletion is only logged as a warning.
                    String umountCommand = MessageFormat.format("sudo umount {0}", volume.getTargetPath());
                    connectionService.execSshCommand(session, umountCommand, false, new ArrayList<>());
                    String removeMountDirectoryCommand = MessageFormat.format("sudo rm -rf {0}", volume.getTargetPath());
                    connectionService.execSshCommand(session, removeMountDirectoryCommand, false, new ArrayList<>());
                    try {
                        lvmService.deleteVolume(volume.getId(), authInfo);
                    } catch (Exception e) {
                        logger.warn("Agent self-service: deleteVolume throw an exception:{}", e.getMessage());
                    }
                }
            }
        } else {
            step
                    .setStatus(AgentSelfServiceStepStatus.COMPLETED)
                    .setMessage("Skipped because the forceCreation option is selected.");
        }
        // Reached only on success or skip; on failure the ERROR status stays in the steps object
        // without a broadcast from this method.
        sendBroadcastMessage(authInfo, steps);
    }

    private void sendBroadcastMessage(AuthInfo authInfo, AgentSelfServiceSteps steps) {
        // Sends the whole steps object as JSON on the AGENT_SELF_DEPLOY topic, always with status
        // RUNNING; the outcome of each step is inside the payload.
        broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.AGENT_SELF_DEPLOY, authInfo.getToken(), Collections.singletonList(BroadcastMessage.Command.INFO), JsonTransformer.toJsonNode(steps), BroadcastMessage.Status.RUNNING));
    }

    public AgentSelfServiceSteps getAgentSelfDeploymentSteps(String deploymentId) throws AccServerException {
        // Returns the live steps object for a deployment id, or null for an id never issued.
        return agentsSelfServiceOperations.get(deploymentId);
    }

    /**
     * Writes 12800 blocks of 8k random data into the mounted volume with sudo dd and returns the
     * elapsed milliseconds of the SSH command, command start-up included.
     */
    private long writeFileFromRemoteToZfsVolume(Volume volume, Session session) throws JSchException, IOException {
        String writeToFileCommand = MessageFormat.format("sudo dd if=/dev/urandom of={0}/speed_test.valnetra bs=8k count=12800", volume.getTargetPath());
        long startedTime = System.currentTimeMillis();
        connectionService.execSshCommand(session, writeToFileCommand, false, new ArrayList<>());

        return System.currentTimeMillis() - startedTime;
    }

    /**
     * Creates the mount directory and mounts the NFS export there; any output from mkdir or mount
     * counts as failure. Mount options given in the request come right after mount and replace the
     * default NFSv3 option set, which uses timeo=10.
     */
    private void mountVolumeToRemote(@NotNull @Valid SelfServiceAddAgentRequest selfServiceAddAgentRequest, Volume volume, Session session, String nfsSourcePath) throws JSchException, IOException {
        CreateAgentRequest createAgentRequest = selfServiceAddAgentRequest.getCreateAgentRequest();
        SshParametersFull sshParameters = selfServiceAddAgentRequest.getSshParameters();
        String createDirectoryCommand = "sudo mkdir -p " + volume.getTargetPath();
        String createDirectoryCommandOutput = connectionService.execSshCommand(session, createDirectoryCommand, false, new ArrayList<>());
        if (StringUtils.isNotBlank(createDirectoryCommandOutput)) {
            throw new AccServerException(MessageFormat.format("Failed to create mount directory on remote host {0}, message: {1}", sshParameters.getHost(), createDirectoryCommandOutput));
        }
        String mountCommand;
        if (StringUtils.isNotBlank(createAgentRequest.getMountOpt())) {
            // Placeholder order: the options {2} come first, then the source {0} and the target
            // {1}.
            mountCommand = MessageFormat.format("sudo mount {2} {0} {1} ", nfsSourcePath, volume.getTargetPath(), createAgentRequest.getMountOpt());
        } else {
            mountCommand = MessageFormat.format("sudo mount -t nfs -o rw,bg,hard,nointr,rsize=32768,wsize=32768,tcp,vers=3,timeo={2,number,#},nolock {0} {1} ", nfsSourcePath, volume.getTargetPath(), 10);
        }
        String mountCommandOutput = connectionService.execSshCommand(session, mountCommand, true, new ArrayList<>());
        if (StringUtils.isNotBlank(mountCommandOutput)) {
            throw new AccServerException(MessageFormat.format("Failed to mount directory {0} on remote host {1}, message: {2}", volume.getTargetPath(), sshParameters.getHost(), mountCommandOutput));
        }
    }

    /**
     * Creates a temporary GI_LIVE volume built from the deployment id through lvmService. Its id
     * is read from volume_id in the async result and set on the local object so cleanup can delete
     * it.
     */
    private Volume createVolume(AuthInfo authInfo, String deploymentId) throws ResourceLockException {
        Volume volume = new Volume(null, deploymentId, SourceDatabaseType.GI_LIVE.name(), deploymentId, "Test volume for agent self-deploy " + deploymentId, null, null, null, 14);
        String newVolumeId = lvmService.createVolume(volume, authInfo, true).getObjectNode().get("volume_id").asText();
        volume.setId(newVolumeId);

        return volume;
    }

    /**
     * Creates a fixed subdirectory of the remote home, treating any mkdir output as failure. It
     * then copies each file registered for the agent type from the local ./DOWNLOADS directory by
     * SCP. After each file it broadcasts progress, so with two files the message reads 1 of 2 and
     * then 2 of 2.
     */
    private void copyInstallationPackageToRemoteHost(@NotNull @Valid SelfServiceAddAgentRequest selfServiceAddAgentRequest, Session session, String remoteUserHomePath, AgentSelfServiceSteps steps, AuthInfo authInfo) throws JSchException, IOException {
        AgentSelfServiceStep step = steps.getCopyAgentInstallationToRemoteHost();
        step.setStatus(AgentSelfServiceStepStatus.IN_PROGRESS);
        sendBroadcastMessage(authInfo, steps);
        ArrayList<String> filesToCopy = AGENT_SELF_SERVICE_FILES.get(selfServiceAddAgentRequest.getAgentType());
        if (filesToCopy != null && !filesToCopy.isEmpty()) {
            String remoteAgentFilePath = remoteUserHomePath + "/valnetra";
            String createDirectoryCommand = "mkdir -p " + remoteAgentFilePath;
            String createDirectoryCommandOutput = connectionService.execSshCommand(session, createDirectoryCommand, true, new ArrayList<>());
            if (StringUtils.isNotBlank(createDirectoryCommandOutput)) {
                throw new AccServerException(MessageFormat.format("Failed to create agent directory ''{0}'' on remote host {1}, message: {2}", "/valnetra", selfServiceAddAgentRequest.getCreateAgentRequest().getHost(), createDirectoryCommandOutput));
            }
            int copied = 0;
            for (String fileName : filesToCopy) {
                String localFilePath = "./DOWNLOADS/" + fileName;
                String remoteFilePath = MessageFormat.format("{0}/{1}", remoteAgentFilePath, fileName);
                connectionService.execScpCommand(session, localFilePath, remoteFilePath);
                ++copied;
                step.setMessage(MessageFormat.format("{0,number,#} of {1,number,#} files are copied", copied, filesToCopy.size()));
                sendBroadcastMessage(authInfo, steps);
            }
            step.setStatus(AgentSelfServiceStepStatus.COMPLETED);
            sendBroadcastMessage(authInfo, steps);
        } else {
            throw new AccServerException(MessageFormat.format("Files for copying are not registered for agent type {0}", selfServiceAddAgentRequest.getAgentType()));
        }
    }

    /**
     * Reads $PWD in the directory where a new SSH command starts and accepts it only as an
     * absolute path; the trailing newline and spaces are trimmed.
     */
    private String getRemoteUserHomePath(SelfServiceAddAgentRequest selfServiceAddAgentRequest, Session session) throws JSchException, IOException {
        String remoteUserPathCommandOutput = connectionService.execSshCommand(session, "echo $PWD", true, new ArrayList<>());
        if (StringUtils.isBlank(remoteUserPathCommandOutput) || !remoteUserPathCommandOutput.startsWith("/")) {
            throw new AccServerException(MessageFormat.format("Failed to read user home directory path on remote host {0}, message: {1}", selfServiceAddAgentRequest.getCreateAgentRequest().getHost(), remoteUserPathCommandOutput));
        }

        return remoteUserPathCommandOutput.trim();
    }

    /**
     * Two reachability probes, each cut off after 5 s, skipped with forceCreation. First the
     * central server runs ssh toward the agent host and port: a timeout means a firewall blocks
     * it, and signs of a listener mean the port is in use, both errors. Then the agent host runs
     * ssh toward port 111 of the central server, where a listener is required. A two-thread
     * scheduler runs each probe next to its cancel task.
     */
    private void checkAgentPortOnRemoteHostBySsh(@NotNull @Valid SelfServiceAddAgentRequest selfServiceAddAgentRequest, Session session, String centralServerIp, AgentSelfServiceSteps steps, AuthInfo authInfo) throws InterruptedException, ExecutionException {
        AgentSelfServiceStep checkPortFromCentralToAgentStep = steps.getCheckPortFromCentralToAgent();
        AgentSelfServiceStep checkPortFromAgentToCentralStep = steps.getCheckPortFromAgentToCentral();

        if (!selfServiceAddAgentRequest.isForceCreation()) {
            checkPortFromCentralToAgentStep.setStatus(AgentSelfServiceStepStatus.IN_PROGRESS);
            sendBroadcastMessage(authInfo, steps);
            ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
            try {
                // The host is single-quoted by shellQuote and placed after --, so ssh gets it as
                // one argument and never reads it as an option.
                String sshFromCentralToAgentCommand = MessageFormat.format("sudo ssh -tt -p {0,number,#} -- {1}", selfServiceAddAgentRequest.getCreateAgentRequest().getPort(), shellQuote(selfServiceAddAgentRequest.getCreateAgentRequest().getHost()));

                Future<String> serverToAgentFuture = executor.submit(() -> zfsUtilsService.executeBashCommandToString(sshFromCentralToAgentCommand, true));
                Runnable cancelTask = () -> serverToAgentFuture.cancel(true);
                // Cancels the probe after 5000 ms; get then throws CancellationException, the
                // output stays null, and isAppRunningOnPortBasedFromOutput below throws its 'no
                // result' error.
                executor.schedule(cancelTask, 5000, TimeUnit.MILLISECONDS);

                String sshFromCentralToAgentCommandOutput = null;
                try {
                    sshFromCentralToAgentCommandOutput = serverToAgentFuture.get();
                } catch (CancellationException ignored) {

                } catch (ExecutionException e) {
                    // Unwraps the task's failure: a null cause keeps the wrapper's message, an
                    // AccServerException is rethrown as it is, and anything else is wrapped with
                    // its own message.
                    if (e.getCause() == null) {
                        throw new AccServerException(e.getMessage(), e);
                    } else if (e.getCause() instanceof AccServerException) {
                        throw (AccServerException) e.getCause();
                    } else {
                        throw new AccServerException(e.getCause().getMessage(), e.getCause());
                    }
                }
                if (StringUtils.isNotBlank(sshFromCentralToAgentCommandOutput) && sshFromCentralToAgentCommandOutput.contains("Connection timed out")) {
                    String message = MessageFormat.format("Port {0,number,#} on {1} is closed by a firewall. Please check your firewall settings.", selfServiceAddAgentRequest.getCreateAgentRequest().getPort(), selfServiceAddAgentRequest.getCreateAgentRequest().getHost());
                    checkPortFromCentralToAgentStep.setStatus(AgentSelfServiceStepStatus.ERROR).setMessage(message);
                    sendBroadcastMessage(authInfo, steps);
                    throw new AccServerException(message);
                }
                // Here a listener is the failure case, since the agent about to be installed needs
                // this port free; output such as 'Connection refused' matches none of the phrases
                // and passes.
                if (isAppRunningOnPortBasedFromOutput(sshFromCentralToAgentCommand, sshFromCentralToAgentCommandOutput)) {
                    String message = MessageFormat.format("The application is already running (listening) on {0}:{1,number,#} (the firewall is open).", selfServiceAddAgentRequest.getCreateAgentRequest().getHost(), selfServiceAddAgentRequest.getCreateAgentRequest().getPort());
                    checkPortFromCentralToAgentStep.setStatus(AgentSelfServiceStepStatus.ERROR).setMessage(message);
                    sendBroadcastMessage(authInfo, steps);
                    throw new AccServerException(message);
                }
                checkPortFromCentralToAgentStep.setStatus(AgentSelfServiceStepStatus.COMPLETED);
                sendBroadcastMessage(authInfo, steps);
                checkPortFromAgentToCentralStep.setStatus(AgentSelfServiceStepStatus.IN_PROGRESS);
                sendBroadcastMessage(authInfo, steps);
                int nfsPort = 111; // rpcbind port
                String sshFromAgentToCentralNfsCommand = MessageFormat.format("sudo ssh -o ConnectionAttempts=1 -tt -p {0,number,#} {1}", nfsPort, centralServerIp);
                // This probe runs on the agent host through the open JSch session; any failure or
                // cancellation of its Future is reported as an NFS firewall problem.
                Future<String> agentToServerFuture = executor.submit(() -> connectionService.execSshCommand(session, sshFromAgentToCentralNfsCommand, false, new ArrayList<>()));
                cancelTask = () -> agentToServerFuture.cancel(true);
                executor.schedule(cancelTask, 5000, TimeUnit.MILLISECONDS);
                String sshFromAgentToCentralNfsCommandOutput;
                try {
                    sshFromAgentToCentralNfsCommandOutput = agentToServerFuture.get();
                } catch (Exception e) {
                    String message = MessageFormat.format("A firewall makes the NFS on {0}:{1,number,#} inaccessible. Please check your firewall settings.", centralServerIp, nfsPort);
                    checkPortFromAgentToCentralStep.setStatus(AgentSelfServiceStepStatus.ERROR).setMessage(message);
                    sendBroadcastMessage(authInfo, steps);
                    throw new AccServerException(message);
                }
                if (StringUtils.isNotBlank(sshFromAgentToCentralNfsCommandOutput) && sshFromAgentToCentralNfsCommandOutput.contains("Connection timed out")) {
                    String message = MessageFormat.format("A firewall makes the NFS on {0}:{1,number,#} inaccessible. Please check your firewall settings.", centralServerIp, nfsPort);
                    checkPortFromAgentToCentralStep.setStatus(AgentSelfServiceStepStatus.ERROR).setMessage(message);
                    sendBroadcastMessage(authInfo, steps);
                    throw new AccServerException(message);
                }
                // Opposite of the first probe: here a listener on the port is required, so output
                // matching none of the phrases fails.
                if (!isAppRunningOnPortBasedFromOutput(sshFromAgentToCentralNfsCommand, sshFromAgentToCentralNfsCommandOutput)) {
                    String message = MessageFormat.format("The NFS on {0}:{1,number,#} is not accessible from agent host.", centralServerIp, nfsPort);
                    checkPortFromAgentToCentralStep.setStatus(AgentSelfServiceStepStatus.ERROR).setMessage(message);
                    sendBroadcastMessage(authInfo, steps);
                    throw new AccServerException(message);
                }
                checkPortFromAgentToCentralStep.setStatus(AgentSelfServiceStepStatus.COMPLETED);
                sendBroadcastMessage(authInfo, steps);
            } finally {
                // With default settings the scheduled cancel tasks still fire after shutdown;
                // cancelling a Future that already finished has no effect.
                executor.shutdown();
            }
        } else {
            checkPortFromCentralToAgentStep.setStatus(AgentSelfServiceStepStatus.COMPLETED).setMessage("Skipped because the forceCreation option is selected.");
            checkPortFromAgentToCentralStep.setStatus(AgentSelfServiceStepStatus.COMPLETED).setMessage("Skipped because the forceCreation option is selected.");
            sendBroadcastMessage(authInfo, steps);
        }
    }

    /**
     * Runs the installer jar with sudo from the copied directory. When the agent port is not 8443,
     * it adds system properties that set the application connector to that port and an admin
     * connector to port + 1, e.g. 9443 and 9444. Blank output, 'Exception in thread' or lowercase
     * 'error' counts as failure, and the full output goes into the step details.
     */
    private void installAndRunAgentOnRemoteHost(@NotNull @Valid SelfServiceAddAgentRequest selfServiceAddAgentRequest, Session session, String remoteUserHomePath, AgentSelfServiceSteps steps, AuthInfo authInfo) throws JSchException, IOException {
        AgentSelfServiceStep step = steps.getInstallAgentOnRemoteHost();
        CreateAgentRequest createAgentRequest = selfServiceAddAgentRequest.getCreateAgentRequest();
        step.setStatus(AgentSelfServiceStepStatus.IN_PROGRESS);
        sendBroadcastMessage(authInfo, steps);
        String portOverride = "";
        if (createAgentRequest.getPort() != 8443) {
            portOverride = MessageFormat.format(" -Ddw.server.applicationConnectors[0].port={0,number,#} -Ddw.server.adminConnectors[1].port={1,number,#}", createAgentRequest.getPort(), createAgentRequest.getPort() + 1);
        }
        String runReleaseInstallerCommand = MessageFormat.format("cd {0}{1} ; sudo java -jar {2}{3}", remoteUserHomePath, "/valnetra", "release-installer-1.0-SNAPSHOT.jar", portOverride);
        String runReleaseInstallerCommandOutput = connectionService.execSshCommand(session, runReleaseInstallerCommand, false, new ArrayList<>());
        if (StringUtils.isBlank(runReleaseInstallerCommandOutput) || runReleaseInstallerCommandOutput.contains("Exception in thread") || runReleaseInstallerCommandOutput.contains("error")) {
            String message = "Release-installer failed to run agent.";
            step.setStatus(AgentSelfServiceStepStatus.ERROR).setMessage(message).setDetails(runReleaseInstallerCommandOutput);
            sendBroadcastMessage(authInfo, steps);
            throw new AccServerException(MessageFormat.format("{0} Output : {1}", message, runReleaseInstallerCommandOutput));
        }
        step.setStatus(AgentSelfServiceStepStatus.COMPLETED).setMessage("Agent installed and started on the remote host successfully.");
        sendBroadcastMessage(authInfo, steps);
    }

    /**
     * Unless forceCreation is set, probes the new agent's port from the agent host up to 30 times.
     * It sleeps 2 s before each try and stops once the output shows a listener. Attempt numbers
     * start at 0, so messages run from 0 to 29 of 30. A failed wait marks the step ERROR without
     * throwing, so the caller still registers the agent.
     */
    private void checkInstalledAgentPortOnRemoteHostBySsh(@NotNull @Valid SelfServiceAddAgentRequest selfServiceAddAgentRequest, Session session, AgentSelfServiceSteps steps, AuthInfo authInfo) throws JSchException, IOException, InterruptedException {
        AgentSelfServiceStep checkInstalledAgentOnRemoteHostStep = steps.getCheckInstalledAgentOnRemoteHost();
        CreateAgentRequest createAgentRequest = selfServiceAddAgentRequest.getCreateAgentRequest();

        if (!selfServiceAddAgentRequest.isForceCreation()) {
            checkInstalledAgentOnRemoteHostStep.setStatus(AgentSelfServiceStepStatus.IN_PROGRESS);
            int attemptsTotal = 30;
            int attemptsLeft = attemptsTotal;
            boolean isAgentRunningOnRemote;

            do {
                checkInstalledAgentOnRemoteHostStep.setMessage(MessageFormat.format("Connection attempt {0,number,#} from {1,number,#} ...", (attemptsTotal - attemptsLeft), attemptsTotal));
                sendBroadcastMessage(authInfo, steps);
                SystemUtils.sleepRuntimeException(2000);
                // Each ssh attempt stops trying to connect after 5 s and makes a single connection
                // attempt.
                String sshFromAgentToCentralNfsCommand = MessageFormat.format("sudo ssh -o ConnectTimeout=5 -o ConnectionAttempts=1 -tt -p {0,number,#} {1}", createAgentRequest.getPort(), createAgentRequest.getHost());
                String sshFromAgentToCentralNfsCommandOutput = connectionService.execSshCommand(session, sshFromAgentToCentralNfsCommand, false, new ArrayList<>());
                isAgentRunningOnRemote = isAppRunningOnPortBasedFromOutput(sshFromAgentToCentralNfsCommand, sshFromAgentToCentralNfsCommandOutput);
            } while (--attemptsLeft > 0 && !isAgentRunningOnRemote);

            if (isAgentRunningOnRemote) {
                checkInstalledAgentOnRemoteHostStep.setStatus(AgentSelfServiceStepStatus.COMPLETED).setMessage(MessageFormat.format("The Agent is up and running on {0}:{1,number,#} .", createAgentRequest.getHost(), createAgentRequest.getPort()));
            } else {
                checkInstalledAgentOnRemoteHostStep.setStatus(AgentSelfServiceStepStatus.ERROR).setMessage(MessageFormat.format("The Agent is not running on {0}:{1,number,#} (the firewall is open).", createAgentRequest.getHost(), createAgentRequest.getPort()));
            }
        } else {
            checkInstalledAgentOnRemoteHostStep.setStatus(AgentSelfServiceStepStatus.COMPLETED).setMessage("Skipped because the forceCreation option is selected.");
        }
        sendBroadcastMessage(authInfo, steps);
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each embedded quote into '\'' so the shell
        // passes it through literally; for example a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    // A non-SSH service answering on the port makes ssh fail with one of these messages
    private static boolean isAppRunningOnPortBasedFromOutput(String sshCommand, String sshCommandOutput) {
        // Blank output is an error rather than a false result; any other output without the three
        // phrases, such as a timeout or refused connection, returns false.
        if (StringUtils.isBlank(sshCommandOutput)) {
            throw new AccServerException(MessageFormat.format("The ssh command ''{0}'' return no result.", sshCommand));
        } else if (sshCommandOutput.contains("Connection reset by peer")
                || sshCommandOutput.contains("Connection closed by remote host")
                || sshCommandOutput.contains("invalid format")) {
            return true;
        } else {
            return false;
        }
    }

}
