/*
 * Manages storage pools and the datasets, snapshots, NFS shares and iSCSI targets on them: it
 * builds shell commands through the ZFS and pool helper services, runs them, and checks their text
 * output, while cloud (FSx) mode is sent to the FSx service instead. Pool records live in the pool
 * DAO, and getAllPools reloads them and overlays live state from the lock manager and zpool
 * commands; most other methods find the main or secondary pool through it. Create, expand and
 * reduce validate and lock on the caller's thread, then run on a fixed thread pool and report
 * through lock-release broadcasts and events. The registered host and dual source/target IPs are
 * cached in fields, loaded at construction and changed by the register methods.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.OpenZfsDao;
import com.valnetra.server.dao.PoolDao;
import com.valnetra.server.dao.SrcAgentDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.AclOperationEnum;
import com.valnetra.server.enums.AgentType;
import com.valnetra.server.enums.AppRunType;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.PoolType;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.enums.ZFSCompressionMethod;
import com.valnetra.server.enums.ZfsDiskType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.exceptions.ObjectBusyException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LinuxDistributive;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.OpenZfs;
import com.valnetra.server.model.Pool;
import com.valnetra.server.model.PoolDisk;
import com.valnetra.server.model.PoolHealthStatus;
import com.valnetra.server.model.PoolsHealth;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.StorageCapacity;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeDbSize;
import com.valnetra.server.model.representation.DualZfsIpAddresses;
import com.valnetra.server.model.representation.PoolDiskDetails;
import com.valnetra.server.model.representation.RegisterHost;
import com.valnetra.server.model.representation.request.CreatePoolRequest;
import com.valnetra.server.model.representation.request.UpdatePoolDiskRequest;
import com.valnetra.server.model.representation.request.ZfsPoolUtilizationParams;
import com.valnetra.server.model.representation.request.ZfsPoolUtilizationThresholds;
import com.valnetra.server.model.representation.response.AvailableSpaceResponse;
import com.valnetra.server.utils.SystemUtils;
import com.valnetra.server.utils.Utils;
import com.valnetra.server.validaton.ValidationUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.validation.constraints.NotNull;
import javax.ws.rs.NotFoundException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice keeps one instance, so the cached IP fields, the deep-copy thread map and the pool process
 * map below are shared by every caller of the service and by the background tasks it starts.
 */
@Singleton
public class PoolService extends BaseService {
    private final static Logger logger = LoggerFactory.getLogger(PoolService.class);
    /**
     * Used for reading and writing the utilization threshold JSON alongside the inherited mapper,
     * which builds the response and broadcast nodes.
     */
    private final static ObjectMapper JSON_MAPPER = new ObjectMapper();
    /**
     * Captures the digits after the last dot of an IQN at the end of a line, allowing one trailing
     * '>'; the greedy '.*' pushes the match to the last dot, so '<target iqn.x.ip-a:pool.42>'
     * yields 42. Case-insensitive, so 'IQN' matches too.
     */
    private static final Pattern IQN_ID_PATTERN = Pattern.compile("iqn.*\\.(\\d+)>?$", Pattern.CASE_INSENSITIVE);
    /**
     * validateNewPool refuses a new pool once exactly this many pool records exist; together with
     * its one-pool-per-type check, the pools present must all differ in type.
     */
    public static final int MAXIMUM_NUMBER_OF_POOLS = 2;
    /**
     * Output text from a snapshot destroy that deleteSnapshot tolerates: when the output contains
     * it, the remaining error lines are logged instead of thrown.
     */
    private static final String IGNORE_DELETE_SNAPSHOT_ERROR = "could not find any snapshots to destroy; check snapshot names.";
    /**
     * Sort order for a pool's disks in getAllPools; a type not in this list, including null, has
     * indexOf -1 and therefore sorts before DATA.
     */
    private final static List<ZfsDiskType> DISK_TYPE_ORDERED = Arrays.asList(ZfsDiskType.DATA, ZfsDiskType.CACHE, ZfsDiskType.LOG);

    private final PoolDao poolDao;
    private final VolumeDao volumeDao;
    private final SrcAgentDao srcAgentDao;
    private final PoolUtilsService poolUtilsService;
    private final ZfsUtilsService zfsUtilsService;
    private final LockManager lockManager;
    private final EventService eventService;
    private final OpenZfsEncryptionService openZfsEncryptionService;
    /**
     * Deep-copy worker threads keyed by volume id, present while createDeepCopy waits on them, so
     * createDeepCopyForceStop can interrupt one; a second copy started for the same id replaces
     * the entry.
     */
    final private Map<String, Thread> threadMap = new ConcurrentHashMap<>();
    /**
     * Runs pool creation, expansion and reduction in the background; with 20 threads, further
     * tasks queue until one finishes, and a long disk evacuation holds its thread for the whole
     * wait.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(20);
    /**
     * Futures of pool creations keyed by the generated pool id; each task removes its own entry
     * when it ends, so a null lookup means the id is unknown or its creation is over.
     */
    private final Map<String, Future<?>> poolsProcesses = new ConcurrentHashMap<>();
    private final OpenZfsDao openZfsDao;
    private final AwsFsxService awsFsxService;

    private final BroadcastManager broadcastManager;

    /**
     * Single registered server IP, stamped on new pool records and required by validateNewPool;
     * loaded from the DB at construction and changed by registerHost or auto-registration.
     */
    private String host;
    /**
     * Source and target IPs for dual IP mode, copied onto new pool records and used as the
     * fallback in getMainPoolDualZfsIpAddresses.
     */
    private String sourceZfsIp;
    private String targetZfsIp;
    /**
     * Guards only the pool listing in validateNewPool; the conflict checks that follow run outside
     * the lock on the copied list.
     */
    private final Object mutex = new Object();

    /**
     * Takes all collaborators from Guice, then reads cached IP state from the pool records and
     * logs the ZFS versions from the shell; failures in either step are only logged, so the
     * service is still built when the DB or ZFS is not ready.
     */
    @Inject
    public PoolService(ServerAppConfiguration configuration,
                       SettingsService settingsService,
                       EventService eventService,
                       PoolDao poolDao,
                       VolumeDao volumeDao,
                       SrcAgentDao srcAgentDao,
                       LockManager lockManager,
                       PoolUtilsService poolUtilsService,
                       ZfsUtilsService zfsUtilsService,
                       OpenZfsDao openZfsDao,
                       AwsFsxService awsFsxService,
                       BroadcastManager broadcastManager,
                       OpenZfsEncryptionService openZfsEncryptionService) {
        super(configuration, settingsService, eventService);
        this.poolDao = poolDao;
        this.volumeDao = volumeDao;
        this.srcAgentDao = srcAgentDao;
        this.poolUtilsService = poolUtilsService;
        this.zfsUtilsService = zfsUtilsService;
        this.lockManager = lockManager;
        this.eventService = eventService;
        this.openZfsDao = openZfsDao;
        this.awsFsxService = awsFsxService;
        this.broadcastManager = broadcastManager;

        this.openZfsEncryptionService = openZfsEncryptionService;
        try {
            // getCurrentPoolIp is the stored single-IP host; an empty value leaves host null,
            // which blocks validateNewPool until an IP is registered or auto-detected in init.
            String ipFromDb = poolDao.getCurrentPoolIp();
            if (!Utils.isEmpty(ipFromDb)) {
                host = ipFromDb;
            }
            // getDualZfsIpAddressesFromDb goes through getAllPools, so the lock manager and zpool
            // helpers are already called during construction; it returns null when no MAIN pool is
            // recorded, leaving both dual IP fields null.
            DualZfsIpAddresses dualZfsIpAddresses = getDualZfsIpAddressesFromDb();
            if (dualZfsIpAddresses != null) {
                sourceZfsIp = dualZfsIpAddresses.getSourceServerIp();
                targetZfsIp = dualZfsIpAddresses.getTargetServerIp();
            }
        } catch (Exception e) {
            logger.error(PoolService.class.getSimpleName() + ": ", e);
        }
        logger.debug("{} created", this.getClass().getSimpleName());

        try {
            // The version probes are only logged; any failure is reported as ZFS not being
            // available and construction continues.
            logger.info("ZFS Version: {}", this.zfsUtilsService.executeBashCommandToString(this.zfsUtilsService.getZfsVersionCommand()));
            logger.info("ZFS Pool Version: {}", this.zfsUtilsService.executeBashCommandToString(this.zfsUtilsService.getZPoolVersionCommand()));
        } catch (Exception e) {
            logger.warn("ZFS is not available.");
        }
    }

    /**
     * Must be called after construction; it does nothing unless auto-import on startup is
     * configured and the application runs in independent mode.
     */
    public void init() throws IOException, InterruptedException {
        if (configuration.authenticationConfiguration.isAutoImportPoolsOnStartup() && settingsService.getAppRunMode() == AppRunType.independent) {
            //Try to re-enable all volumes from ZFS
            try {
                // Imports existing pools so their datasets are present again; an import failure is
                // logged and does not stop IP auto-registration below.
                String result = poolUtilsService.executeBashCommandToString(poolUtilsService.importPoolCommand());
                logger.info("Try to re-enable all volumes from ZFS. Import ZFS result: " + result);
            } catch (Exception ex) {
                logger.warn("Unexpected error during running up a pool service. The error will be ignored. ", ex);
            }
            autoRegisterServerIpAddress();
        }
    }

    /**
     * Fills in the host IP only when the DB has none, by resolving the host name of the configured
     * server URL. An error event is raised when resolution yields nothing and an info event with
     * the IP when it succeeds; any exception is logged and swallowed so startup continues.
     */
    private void autoRegisterServerIpAddress() {
        try {
            logger.debug("Auto-Register IP address for Valnetra Server during starting up");
            String currentPoolIpFromDb = poolDao.getCurrentPoolIp();
            if (Utils.isEmpty(currentPoolIpFromDb)) {
                String detectedHostIpAddress = getIpFromValnetraServer();
                if (Utils.isEmpty(detectedHostIpAddress)) {
                    logger.error("Could not detect IP address of the Valnetra server");
                    // MessageFormat with an empty argument array returns the pattern text
                    // unchanged here, since it contains no placeholders or quotes.
                    String errorMessage = MessageFormat.format("Failed to automatically register the server IP address. Please register the IP address in the System Setup module. Check the logs", new Object[0]);
                    Event event = new Event(errorMessage, EventSeverity.ERROR, "Application", "Auto-Register IP for Valnetra Server", "Application",
                            BroadcastMessage.Status.COMPLETE.name(), "System");
                    this.eventService.createEvent(event);
                } else {
                    // The in-memory host is set together with the DB value so validateNewPool
                    // accepts new pools at once, without a restart.
                    this.host = detectedHostIpAddress;
                    poolDao.updatePoolIp(this.host);
                    logger.info("Updated pool with detected IP address of the Valnetra server {}", this.host);
                    String errorMessage = MessageFormat.format("Your server IP address has been successfully registered as {0}. You can proceed with the setup or update this IP anytime in the System Setup module.", this.host);
                    Event event = new Event(errorMessage, EventSeverity.INFO, "Application", "Auto-Register IP for Valnetra Server", "Application",
                            BroadcastMessage.Status.COMPLETE.name(), "System");
                    this.eventService.createEvent(event);
                }
            } else {
                logger.info("Current registered IP address of Valnetra server is {}", currentPoolIpFromDb);
            }
        } catch (Exception ex) {
            logger.error("Auto registration of acc server ip has been failed with error", ex);
        }
    }

    private String getIpFromValnetraServer() {
        logger.debug("getIpFromValnetraServer");
        String hostAddress = null;
        try {
            // Only the host part of the configured URL is resolved; a name resolves to its
            // address, and an IP literal is returned as is.
            InetAddress address = InetAddress.getByName(new URL(configuration.getUrl()).getHost());
            hostAddress = address.getHostAddress();
        } catch (Exception ex) {
            logger.error("Could not obtain host address of acc server based on InetAddress due to error", ex);
        }

        logger.debug("Found Ip address from Valnetra Server {}", hostAddress);
        return hostAddress;
    }

    /**
     * Switches the server to single IP mode: the host is checked, stored for all pools through
     * updatePoolIp, and dual IP mode is turned off in settings. The cached sourceZfsIp and
     * targetZfsIp are left as they were, and getZfsPoolIP stops using them once dual mode is off.
     */
    public String registerHost(RegisterHost hostRequest) throws AccServerException {
        logger.debug("registerHost {}", hostRequest);
        // The null or empty check comes first so the validators below always receive a host
        // string.
        if (null == hostRequest || Utils.isEmpty(hostRequest.getHost())) {
            AccServerException e = new AccServerException("The Host name may not be empty.");
            logger.warn(e.getMessage());
            throw e;
        }
        ValidationUtils.validate(hostRequest);
        ValidationUtils.validateHost(hostRequest.getHost());
        host = hostRequest.getHost();
        poolDao.updatePoolIp(host);
        settingsService.updateDualIpModeParams(false);
        logger.debug("Dual Ip mode is deactivated in settings");
        return host;
    }

    /**
     * Returns the cached host, which is null when none has been registered or detected.
     */
    public RegisterHost getRegisterHost() throws AccServerException {
        logger.debug("getRegisterHost()");
        return new RegisterHost(this.host);
    }

    /**
     * Both addresses must pass host validation and differ; they are written to every pool record,
     * cached, and only then is dual IP mode switched on, after which getZfsPoolIP hands out the
     * source or target IP by agent type.
     */
    public void activateDualIpMode(DualZfsIpAddresses request) throws AccServerException {
        logger.debug("activateDualIpMode {}", request);
        ValidationUtils.validateHost(request.getSourceServerIp());
        ValidationUtils.validateHost(request.getTargetServerIp());
        // Compared as exact strings, so two spellings of the same host are accepted as different.
        if (request.getSourceServerIp().equals(request.getTargetServerIp())) {
            AccServerException e = new AccServerException("The source and target server ip addresses must be different");
            logger.warn(e.getMessage());
            throw e;
        }
        poolDao.updateSourceAndTargetPoolIps(request.getSourceServerIp(), request.getTargetServerIp());
        logger.debug("All pools have been updated by source ip {} and target ip {}", request.getSourceServerIp(), request.getTargetServerIp());
        this.sourceZfsIp = request.getSourceServerIp();
        this.targetZfsIp = request.getTargetServerIp();
        settingsService.updateDualIpModeParams(true);
        logger.debug("Dual Ip mode is activated in settings");
    }

    /**
     * Prefers the IPs stored on the MAIN pool record, used only when both are non-blank; otherwise
     * it falls back to the cached fields and returns null unless both of those are set.
     */
    public DualZfsIpAddresses getMainPoolDualZfsIpAddresses() {
        logger.debug("getMainPoolDualZfsIpAddresses");
        List<Pool> allPools = getAllPools();

        Optional<DualZfsIpAddresses> addresses = allPools.stream()
                .filter(p -> p.getType().equals(PoolType.MAIN.name()))
                .filter(p -> StringUtils.isNotBlank(p.getSourceZfsIp())
                        && StringUtils.isNotBlank(p.getTargetZfsIp()))
                .map(p -> new DualZfsIpAddresses(p.getSourceZfsIp(), p.getTargetZfsIp()))
                .findFirst();
        return addresses.orElseGet(() -> sourceZfsIp != null && targetZfsIp != null ? new DualZfsIpAddresses(sourceZfsIp, targetZfsIp) : null);
    }

    /**
     * Blocking variant of createPoolAsync: it waits on the stored future, and since the task
     * rethrows failures as RuntimeException, get() throws and the error is only logged. When the
     * task has already finished and removed its entry there is nothing to wait on and the success
     * message is not logged.
     */
    public void createPoolOnlyForTests(CreatePoolRequest createPoolRequest, AuthInfo authInfo) throws ConflictException {
        logger.debug("createPool {}, {}", createPoolRequest, authInfo);
        ObjectNode createPoolResponse = createPoolAsync(createPoolRequest, authInfo);
        String poolId = createPoolResponse.get("pool_id").asText();
        Future<?> createPoolProcess = poolsProcesses.get(poolId);
        try {
            if (null != createPoolProcess) {
                createPoolProcess.get();
                logger.info(MessageFormat.format("Pool ''{0}'' was created successfully", createPoolRequest.getPoolName()));
            }
        } catch (Exception ex) {
            logger.error(ExceptionUtils.getStackTrace(ex));
        }
    }

    /**
     * Validation and the name lock happen on the caller's thread, so conflicts surface as
     * ConflictException at once; the zpool work runs on the executor and its outcome reaches
     * clients through the unlock broadcast and an event. The returned node carries the new pool
     * id, which getPoolProcessFeature uses to find the running future.
     */
    public ObjectNode createPoolAsync(CreatePoolRequest createPoolRequest, AuthInfo authInfo) throws ConflictException {
        logger.debug("createPoolAsync {}", createPoolRequest);
        validateNewPool(createPoolRequest);
        // The lock key is a fresh id, but the locked resource is the pool name, so a second create
        // for the same name fails tryLock while this one runs.
        String lockKey = settingsService.getNewId();
        LockObject lockObject = new LockObject(new InternalResource(createPoolRequest.getPoolName()),
                null, new HashSet<>(Collections.singletonList(LockActionEnum.UPDATE_POOL)));
        if (!lockManager.tryLock(lockKey, lockObject)) {
            throw new ConflictException(MessageFormat.format("Pool ''{0}'' is currently locked", createPoolRequest.getPoolName()));
        }
        // Generated before the task so one id serves as the DB record id, the pool id of each
        // PoolDisk and the key in poolsProcesses.
        String poolId = settingsService.getNewId();
        Future<?> createPoolProcess = executor.submit(new Thread(() -> {
                    String finalMessage = "";
                    Exception exception = null;
                    try {
                        List<PoolDiskDetails> disks = new ArrayList<>();
                        // Each disk name is swapped for its disk id when getDiskIdByName returns a
                        // non-empty one, otherwise the given name is kept; only this rewritten
                        // copy of the request goes to createPoolCommand.
                        for (PoolDiskDetails disk : createPoolRequest.getDisks()) {
                            String curDiskId = zfsUtilsService.getDiskIdByName(disk.getName());
                            String diskName = StringUtils.isNotEmpty(curDiskId) ? curDiskId : disk.getName();
                            disks.add(new PoolDiskDetails(diskName, disk.getZfsDiskType()));
                        }
                        CreatePoolRequest tmpRequest = new CreatePoolRequest(createPoolRequest.getPoolName(), createPoolRequest.getType(), createPoolRequest.getMountPoint(),
                                disks,
                                createPoolRequest.isCompressionEnabled(),
                                createPoolRequest.isEncryptionEnabled());

                        // createPoolCommand gets the rewritten request, while the original
                        // request, with the names as given, is still used for the DB record below.
                        poolUtilsService.executeBashCommandToString(poolUtilsService.createPoolCommand(tmpRequest));

                        //Set the default record size
                        poolUtilsService.executeBashCommandToString(poolUtilsService.setVolumeRecordSize(createPoolRequest.getPoolName(), "8k"));

                        // Compression is set to lz4 only when requested; otherwise no compression
                        // command runs after creation.
                        if (createPoolRequest.isCompressionEnabled()) {
                            poolUtilsService.executeBashCommandToString(zfsUtilsService.setCompressionCommand(ZFSCompressionMethod.lz4.name(), createPoolRequest.getPoolName()));
                        }

                        // Disks in the record keep the names from the request, each with a fresh
                        // id and its disk id looked up again; the record also copies the current
                        // host and dual IPs as they are at this moment.
                        Pool newPool = new Pool(poolId, createPoolRequest.getPoolName(), createPoolRequest.getType(), host,
                                createPoolRequest.isCompressionEnabled(), createPoolRequest.isEncryptionEnabled(),
                                createPoolRequest.getDisks().stream()
                                        .map(disk -> new PoolDisk(settingsService.getNewId(), poolId, disk.getName(),
                                                zfsUtilsService.getDiskIdByName(disk.getName()), disk.getDescription())).collect(Collectors.toList()),
                                sourceZfsIp, targetZfsIp);

                        // Sizes come from getAvailableDisks, which drops disks already in recorded
                        // pools; the new record is not saved yet, so its own disks are still
                        // listed. Saving the record before this step would hide them and leave
                        // every size unset. A disk not found by name keeps its default size.
                        List<StorageCapacity> allDisks = getAvailableDisks();
                        newPool.getDisks().forEach(poolDisk -> {
                            Optional<StorageCapacity> maybeDisk = allDisks.stream().filter(osDisk -> osDisk.getName().equals(poolDisk.getName())).findFirst();
                            if (maybeDisk.isPresent()) {
                                long diskSize = maybeDisk.get().getTotal();
                                poolDisk.setSize(diskSize);
                            }
                        });
                        // The DB record is written only after every zpool command succeeded, so a
                        // failed creation leaves no pool record behind.
                        addPoolRecordToDb(newPool);
                        finalMessage = MessageFormat.format("Pool ''{0}'' was created successfully", createPoolRequest.getPoolName());
                        eventService.createEvent(new Event(MessageFormat.format("Storage pool {0} was successfully created", createPoolRequest.getPoolName()),
                                EventSeverity.INFO, "Storage Pool", "Create Pool", createPoolRequest.getPoolName(),
                                BroadcastMessage.Status.COMPLETE.name(), authInfo.getUserInfo()));
                    } catch (Exception e) {
                        exception = e;
                        // The root cause's message has line breaks replaced with spaces so the
                        // unlock broadcast text stays on one line.
                        finalMessage = "Pool creation failed: " + ExceptionUtils.getRootCause(e).getMessage().replace(System.lineSeparator(), " ");
                        logger.error(finalMessage);
                        eventService.createEvent(new Event(MessageFormat.format("Failed to create storage pool {0} due to {1}",
                                createPoolRequest.getPoolName(), ExceptionUtils.getMessage(e)), EventSeverity.ERROR, "Storage Pool", "Create Pool",
                                createPoolRequest.getPoolName(), BroadcastMessage.Status.ERROR, authInfo));
                        // Rethrowing completes the future exceptionally, which is how
                        // createPoolOnlyForTests sees the failure; the finally block still runs
                        // first.
                        throw new RuntimeException(e);
                    } finally {
                        // Unlocking happens on success and failure alike and carries
                        // REFRESH_POOL_TREE with COMPLETE or ERROR plus the final message, which
                        // is how clients learn the result.
                        lockManager.unLock(lockKey, authInfo.getToken(), BroadcastMessage.Topic.POOL,
                                Collections.singletonList(BroadcastMessage.Command.REFRESH_POOL_TREE),
                                null == exception ? BroadcastMessage.Status.COMPLETE : BroadcastMessage.Status.ERROR, finalMessage);
                        // Removing the future here makes getPoolProcessFeature return null once
                        // creation has ended.
                        poolsProcesses.remove(poolId);
                    }
                }
        ));
        // Stored after submission; the task looks its entry up only to remove it, at the very end.
        poolsProcesses.put(poolId, createPoolProcess);
        // Returned while the task may still be running; clients follow the POOL topic for the
        // outcome.
        return mapper.createObjectNode().put("pool_id", poolId)
                .put("topic", BroadcastMessage.Topic.POOL.name())
                .put("message", "Pool creation is in progress");
    }

    /**
     * Creates a dataset in the main pool and returns its path as '/pool/volume'; in cloud mode it
     * delegates to the FSx service and returns that service's result. A blank name is replaced by
     * 8 random alphanumerics, and encrypted volumes use the encryption service's command builder.
     * The no-pool AccServerException thrown inside the try is caught by the general handler and
     * wrapped again.
     */
    public String createGIVolume(String volumeName, boolean isEncrypted) throws AccServerException {
        final String poolName;
        logger.debug("createGIVolume volumeName = `{}`", volumeName);
        poolName = getMainPoolName();
        try {
            if (StringUtils.isBlank(poolName)) {
                throw new AccServerException(MessageFormat.format("No {0} pool is registered in the system.", isCloudMode() ? "fsx" : "zfs"));
            }
            if (StringUtils.isBlank(volumeName)) {
                volumeName = RandomStringUtils.randomAlphanumeric(8);
            }

            // The cloud branch comes after the random-name step, so FSx volumes also get a
            // generated name when none is given.
            if (isCloudMode()) {
                return awsFsxService.createVolume(volumeName, poolName);
            }

            if(isEncrypted) {
                zfsUtilsService.executeBashCommandToString(openZfsEncryptionService.createVolumeCommand(poolName, volumeName));
            } else {
                zfsUtilsService.executeBashCommandToString(zfsUtilsService.createVolumeCommand(poolName, volumeName));
            }

            // e.g. pool 'tank' and name 'vol1' give '/tank/vol1'.
            return MessageFormat.format("/{0}/{1}", poolName, volumeName);
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to create ZFS volume: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to create ZFS Volume: {0}", ExceptionUtils.getMessage(e)), e);
        }

    }

    /**
     * Tags an FSx volume: the tag name is a fixed prefix plus the volume id, led by 'Gi' for GI
     * volume types or 'Vdb' for clones, and the tag value is volumeUrl with the id appended. Any
     * other volume type is rejected before the FSx service is called.
     */
    public void addNewTagInVolume(final String volumeId, final VolumeType volumeType, final String volumeUrl) throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        String giName = "Valnetra_" + volumeId;
        if (volumeType.isGiVolume()) {
            giName = "Gi"+giName;
        } else if (volumeType == VolumeType.CLONE) {
            giName = "Vdb"+giName;
        } else {
            throw new AccServerException(MessageFormat.format("VolumeType {0} is not allowed for tags in AWS FSX", volumeType.name()));
        }

        awsFsxService.addNewTagInVolume(volumeId, giName, volumeUrl + volumeId);
    }

    /**
     * Uses the main pool's name; see the two-argument overload for the format.
     */
    public String generateIqnName(String volumeId) throws AccServerException {
        logger.debug("generateIqnName `{}`", volumeId);
        String mainPoolName = getMainPoolName();
        return generateIqnName(volumeId, mainPoolName);
    }

    /**
     * Builds 'iqn.<year-month>.ip-<ip>:<pool>.<volumeId>' from the current year and month, the IP
     * that getZfsPoolIP gives the Source agent for the MAIN pool with dots turned into hyphens
     * ('undefined' when none), and the pool name with underscores removed, so pool 'main_pool' and
     * id 42 end in ':mainpool.42'. The trailing id is what extractVolumeId reads back. The IP
     * comes from the MAIN pool even when another pool name is passed.
     */
    public String generateIqnName(String volumeId, String poolName) throws AccServerException {
        logger.debug("generateIqnName `{}`, `{}`", volumeId, poolName);
        String zfsIp = getZfsPoolIP(AgentType.Source, PoolType.MAIN);
        String iqn = MessageFormat.format("iqn.{0}.ip-{1}:{2}.{3}",
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM")),
                zfsIp != null ? zfsIp.replaceAll("\\.", "-") : "undefined",
                poolName.replaceAll("_", ""),
                volumeId);
        return iqn;
    }

    /**
     * Parses the targets listing into an insertion-ordered map from target name to target id. Each
     * line is split on ': ' and only lines with exactly two parts count, so '3: iqn.x:pool.7' maps
     * 'iqn.x:pool.7' to 3; other lines are skipped. A non-numeric left part throws
     * NumberFormatException, reported as an AccServerException, and a repeated name keeps the last
     * id.
     */
    public Map<String, Integer> getIscsiTargets() throws AccServerException {
        logger.debug("getIscsiTargets");
        try {
            String targetsOutput = zfsUtilsService.executeBashCommandToString(zfsUtilsService.getIscsiTargetsCommand());
            final String[] targetsOutputLines = targetsOutput.split("\\r?\\n");
            final Map<String, Integer> map = new LinkedHashMap<>();
            for (String targetOutputLine : targetsOutputLines) {
                final String[] targetParts = targetOutputLine.split(": ");
                if (targetParts.length == 2) {
                    map.put(targetParts[1].trim(), Integer.valueOf(targetParts[0].trim()));
                }
            }
            return map;
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to get iSCSI targets info: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to get iSCSI targets info: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * IO and interruption errors are logged as warnings and anything else with a stack trace; both
     * are rethrown as AccServerException with the cause attached, the pattern most command
     * wrappers below follow.
     */
    public void addIscsiTarget(int tId, String targetName) throws AccServerException {
        logger.debug("addIscsiTarget tId = `{}`, targetName = `{}`", tId, targetName);
        try {
            final String cmdCreateISCSITargetCommand = zfsUtilsService.addIscsiTargetCommand(tId, targetName);
            zfsUtilsService.executeBashCommandToString(cmdCreateISCSITargetCommand);
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to create iSCSI target: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to create iSCSI target : {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Loads the encryption key for dataset pool/volume; the dataset name is shell-quoted because
     * it becomes part of a command string.
     */
    public void loadSecurityEncryptedKey(String dstPoolName, String volumeId) {
        logger.debug("loadSecurityEncryptedKey dstPoolName = `{}`, volumeId = `{}`", dstPoolName, volumeId);
        try {
            final String loadKeyCommand = MessageFormat.format("zfs load-key {0}", shellQuote(dstPoolName + "/" + volumeId));
            zfsUtilsService.executeBashCommandToString(loadKeyCommand);
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to load key to open zfs encryption file: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to load key to open zfs encryption file: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Turns a path like '/tank/vol1' into the dataset name 'tank/vol1' and sets sync to standard
     * or disabled. Failures are only logged, so the caller continues even if the property did not
     * change.
     */
    public void setZfsSyncForVolume(String volumePath, boolean isStandard) {
        logger.debug("setZfsSyncForVolume volumePath = `{}`, isStandard = `{}`", volumePath, isStandard);
        if (volumePath.startsWith("/"))
            volumePath = volumePath.substring(1);
        final String zfsSyncCommand = MessageFormat.format("zfs set sync={0} {1}", isStandard ? "standard" : "disabled", shellQuote(volumePath));
        try {
            this.zfsUtilsService.executeBashCommandToString(zfsSyncCommand);
        } catch (Exception e) {
            final String message = MessageFormat.format("Failed to configure zfs sync. Command:\n\r{0}\n\rError: {1}", zfsSyncCommand, ExceptionUtils.getMessage(e));
            logger.error(message, e);
        }
    }

    /**
     * Like createGIVolume but with a size in GB and without the cloud branch or the random name: a
     * blank volume name is an error. Returns '/pool/volume'.
     */
    public String createGIVolumeFixedSize(String volumeName, int capacityGb, boolean isEncrypted) throws AccServerException {
        final String poolName;
        logger.debug("createGIVolumeFixedSize volumeName = `{}`, capacityGb = `{}`", volumeName, capacityGb);
        poolName = getMainPoolName();
        try {
            if (StringUtils.isBlank(poolName)) {
                throw new AccServerException(MessageFormat.format("No {0} pool is registered in the system.", isCloudMode() ? "fsx" : "zfs"));
            }
            if (StringUtils.isBlank(volumeName)) {
                throw new AccServerException("volumeName should be not empty.");
            }

            if(isEncrypted) {
                zfsUtilsService.executeBashCommandToString(openZfsEncryptionService.createVolumeCommandWithFixedSize(poolName, volumeName, capacityGb));
            } else {
                zfsUtilsService.executeBashCommandToString(zfsUtilsService.createVolumeCommand(poolName, volumeName, capacityGb));
            }

            return MessageFormat.format("/{0}/{1}", poolName, volumeName);
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to create ZFS volume with fixed size: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to create ZFS Volume with fixed size: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Uses the main pool; the three-argument overload does the work and rejects a blank pool name.
     */
    public void addMappedLUNToTarget(String tId, String volumeName) throws AccServerException {
        logger.debug("addMappedLUNToTarget tId = `{}`, volumeName = `{}`", tId, volumeName);
        final String poolName = getMainPoolName();
        addMappedLUNToTarget(tId, volumeName, poolName);
    }

    /**
     * Maps the volume as LUN '1' of the target. Pool and volume names must be non-blank; those
     * checks throw inside the try, so they are wrapped by the general handler like command errors.
     */
    public void addMappedLUNToTarget(String tId, String volumeName, String poolName) throws AccServerException {
        logger.debug("addMappedLUNToTarget tId = `{}`, volumeName = `{}`, poolName = `{}`", tId, volumeName, poolName);
        try {
            if (StringUtils.isBlank(poolName)) {
                throw new AccServerException(MessageFormat.format("No {0} pool is registered in the system.", isCloudMode() ? "fsx" : "zfs"));
            }
            if (StringUtils.isBlank(volumeName)) {
                throw new AccServerException("volumeName should be not empty.");
            }

            final String cmdCreateLun = zfsUtilsService.addMappedLUNToTargetCommand(tId, "1", poolName, volumeName);
            zfsUtilsService.executeBashCommandToString(cmdCreateLun);
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to create ZFS volume: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to create ZFS Volume: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Adds an iSCSI account, logging only a masked password. With ignoreAccountAlreadyExists set,
     * a runtime failure whose message contains 'account already exists' is logged at debug and
     * swallowed, so the call can be repeated for an existing account; every other runtime failure,
     * including the blank-argument checks, is rethrown wrapped.
     */
    public void addISCSIAuthentication(String user, String password, boolean ignoreAccountAlreadyExists) throws AccServerException {
        logger.debug("addISCSIAuthentication user = `{}`, password = `{}`", user, Utils.displayPassword(password));
        try {
            if (StringUtils.isBlank(user)) {
                throw new AccServerException("user should be not empty.");
            }
            if (StringUtils.isBlank(password)) {
                throw new AccServerException("password should be not empty.");
            }
            zfsUtilsService.executeBashCommandToString(zfsUtilsService.addISCSIAuthenticationCommand(user, password));
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to add iSCSI authentication: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (RuntimeException e) {
            String msg = MessageFormat.format("Exceptions thrown while trying to add iSCSI authentication: {0}", ExceptionUtils.getMessage(e));
            if (ignoreAccountAlreadyExists && StringUtils.isNotBlank(e.getMessage()) && e.getMessage().contains("account already exists")) {
                logger.debug("Ignore " + msg);
            } else {
                logger.error(ExceptionUtils.getStackTrace(e));
                throw new AccServerException(msg, e);
            }
        }
    }

    /**
     * Only IO and interruption errors are wrapped here; the blank-user AccServerException and
     * other runtime failures from the command leave this method as thrown.
     */
    public void deleteISCSIAuthentication(String user) throws AccServerException {
        logger.debug("deleteISCSIAuthentication user = `{}`", user);
        try {
            if (StringUtils.isBlank(user)) {
                throw new AccServerException("user should be not empty.");
            }
            zfsUtilsService.executeBashCommandToString(zfsUtilsService.deleteISCSIAuthenticationCommand(user));
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to delete iSCSI authentication: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Binds the user to the target with the BIND operation; tid, user and password must all be
     * non-blank before the command runs.
     */
    public void bindUserToAccessLUN(String tid, String user, String password) throws AccServerException {
        logger.debug("bindUserToAccessLUN tid = `{}`, user = `{}`, password = `{}`", tid, user, Utils.displayPassword(password));
        try {
            if (StringUtils.isBlank(tid)) {
                throw new AccServerException("tid should be not empty.");
            }
            if (StringUtils.isBlank(user)) {
                throw new AccServerException("user should be not empty.");
            }
            if (StringUtils.isBlank(password)) {
                throw new AccServerException("password should be not empty.");
            }
            zfsUtilsService.executeBashCommandToString(zfsUtilsService.bindUserToAccessLUNCommand(AclOperationEnum.BIND, tid, user));
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to bind user to access target LUN: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to bind user to access target LUN: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Rewrites /etc/tgt/targets.conf from the live iSCSI configuration dump, changing only
     * 'incominguser' lines. It walks the dump in order, remembering the volume id of the latest
     * IQN line; an incominguser line under it is replaced with the credentials of the source
     * database that owns that volume's top volume, or blanked when that database lacks either
     * value. Lines before the first IQN line, and targets whose database has no iSCSI storage
     * security, are copied unchanged.
     */
    public void persistIscsiConfiguration() throws AccServerException {
        logger.debug("persistIscsiConfiguration");
        try {
            // Indexed by id so each incominguser line needs one map lookup after the top-volume
            // query.
            final Map<String, SourceDatabase> sourceDatabasesWithIscsiStorageSecurity = new HashMap<>();
            for (SourceDatabase sourceDatabase : this.srcAgentDao.getSourceDatabasesWithIscsiStorageSecurity()) {
                sourceDatabasesWithIscsiStorageSecurity.put(sourceDatabase.getId(), sourceDatabase);
            }

            String currentBlockVolumeId = null;
            final List<String> newFileLines = new ArrayList<>();
            final String iscsiConfigurationDump = this.zfsUtilsService.executeBashCommandToString(this.zfsUtilsService.dumpIscsiConfigurationCommand());
            final String[] iscsiConfigurationLines = iscsiConfigurationDump.split("\\r?\\n");
            for (String originalDumpLine : iscsiConfigurationLines) {
                final String trimmedDumpLine = originalDumpLine.trim();
                final Optional<String> optionalVolumeId = extractVolumeId(trimmedDumpLine);
                if (optionalVolumeId.isPresent()) {
                    // A line holding an IQN starts a new block; its id then applies to every
                    // following line until the next IQN line.
                    currentBlockVolumeId = optionalVolumeId.get();
                }
                if (trimmedDumpLine.startsWith("incominguser") && StringUtils.isNotBlank(currentBlockVolumeId)) {
                    // getTopVolume resolves the volume id to a volume whose parent id is matched
                    // against the source databases; a null result leaves the line unchanged.
                    Volume topVolume = this.volumeDao.getTopVolume(currentBlockVolumeId);
                    if (topVolume != null && sourceDatabasesWithIscsiStorageSecurity.containsKey(topVolume.getParentId())) {
                        SourceDatabase sourceDatabase = sourceDatabasesWithIscsiStorageSecurity.get(topVolume.getParentId());
                        if (StringUtils.isNotBlank(sourceDatabase.getStorageUser()) && StringUtils.isNotBlank(sourceDatabase.getStoragePassword())) {
                            // The leading tab keeps the rewritten line indented like the dump
                            // lines around it.
                            originalDumpLine = MessageFormat.format("\tincominguser {0} {1}", sourceDatabase.getStorageUser(), sourceDatabase.getStoragePassword());
                        } else {
                            // An empty string is still added, so the line becomes blank in the
                            // file rather than disappearing.
                            originalDumpLine = "";
                        }
                    }
                }
                // Each line is added untrimmed unless replaced, so the file keeps the dump's
                // layout.
                newFileLines.add(originalDumpLine);
            }
            // The file is overwritten, not appended, and opened only after the whole dump has been
            // processed, so a failure during the walk leaves the old file untouched.
            File targetsFile = new File("/etc/tgt/targets.conf");
            try (FileWriter fileWriter = new FileWriter(targetsFile);
                 BufferedWriter writer = new BufferedWriter(fileWriter)) {
                for (String line : newFileLines) {
                    writer.write(line);
                    writer.newLine();
                }
                writer.flush();
            }
        } catch (IOException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to Persist iSCSI configuration: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to Persist iSCSI configuration: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Adds or removes an initiator address on a target's ACL according to the operation, whose
     * command word also appears in the log and error messages.
     */
    public void changeTargetACL(AclOperationEnum operationEnum, String tId, String initiatorAddress) throws AccServerException {
        logger.debug("changeTargetACL AclOperationEnum = `{}`, tId = `{}`, initiatorAddress = `{}`", operationEnum.getCommand(), tId, initiatorAddress);
        try {
            if (StringUtils.isBlank(tId)) {
                throw new AccServerException("tId should be not empty.");
            }
            if (StringUtils.isBlank(initiatorAddress)) {
                throw new AccServerException("initiatorAddress should be not empty.");
            }
            this.zfsUtilsService.executeBashCommandToString(this.zfsUtilsService.changeTargetACLCommand(operationEnum, tId, initiatorAddress));
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to {0} Target ACL for tid {1}, Error: {2}",
                    operationEnum.getCommand(), tId, ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to {0} Target ACL for tid {1}, Error: {2}",
                    operationEnum.getCommand(), tId, ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Strict lookup: a missing target throws instead of returning 0.
     */
    public int getTIdByIqn(String iqn) {
        logger.debug("getTIdByIqn = `{}`", iqn);
        return getTIdByIqn(iqn, true);
    }

    /**
     * Returns the numeric id of the target whose name equals the IQN exactly. With isRequired, an
     * empty target list or a missing IQN throws; without it, a missing IQN gives 0, which callers
     * must treat as not found.
     */
    public int getTIdByIqn(String iqn, boolean isRequired) {
        logger.debug("getTIdByIqn = `{}`, isRequired `{}`", iqn, isRequired);
        final Map<String, Integer> iscsiTargets = getIscsiTargets();
        int tid;
        if (iscsiTargets.isEmpty() && isRequired) {
            throw new AccServerException("iSCSI targets info should not be empty at this stage");
        }
        Optional<Integer> tidOpt = iscsiTargets.entrySet().stream().filter(e -> e.getKey().equals(iqn)).map(Map.Entry::getValue).findFirst();
        if (isRequired) {
            tid = tidOpt.orElseThrow(() -> new AccServerException(MessageFormat.format("Failed to find iSCSI Target ''{0}''", iqn)));
        } else {
            tid = tidOpt.orElse(0);
        }
        return tid;
    }

    /**
     * The blank-id check throws inside the try and is wrapped by the general handler with the same
     * tid in the message.
     */
    public void deleteTargetIscsi(String tId) throws AccServerException {
        logger.debug("deleteTargetIscsi tId = `{}`", tId);
        try {
            if (StringUtils.isBlank(tId)) {
                throw new AccServerException("tId should be not empty.");
            }

            zfsUtilsService.executeBashCommandToString(zfsUtilsService.deleteTargetIscsiCommand(tId));
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to delete iSCSI target with tid {0}, Error: {1}",
                    tId, ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to delete iSCSI target with tid {0} , Error: {1}",
                    tId, ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Clones the snapshot into a dataset named after volumeId in the snapshot's own pool, found
     * with parsePoolName: '/tank/vol1@s1' gives pool 'tank' and returns '/tank/<volumeId>'. Null
     * arguments fail requireNonNull and are wrapped like any other error.
     */
    public String createClone(String volumeId, String snapshotPath) throws AccServerException {
        logger.debug("createClone volumeId = `{}`, snapshotPath = `{}`", volumeId, snapshotPath);
        try {
            Objects.requireNonNull(volumeId, "name must not be null");
            Objects.requireNonNull(snapshotPath, "snapshot must not be null");

            final String poolName = parsePoolName(snapshotPath);
            if (StringUtils.isBlank(poolName)) {
                throw new AccServerException(MessageFormat.format("No {0} pool is registered in the system.", isCloudMode() ? "fsx" : "zfs"));
            }
            final String cmdCreateClone = zfsUtilsService.createVolumeFromSnapshotCommand(poolName, volumeId, snapshotPath);
            zfsUtilsService.executeBashCommandToString(cmdCreateClone);
            return MessageFormat.format("/{0}/{1}", poolName, volumeId);
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to creates ZFS storage pool: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to create the new Volume: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * In cloud mode the main pool name is the FSx root volume id (see getMainPoolName), which
     * becomes the parent of the new volume.
     */
    public String createVolumeFromSnapshotInCloud(String volumeName, String snapshotArn) {
        logger.debug("createVolumeFromSnapshotInCloud volumeName = `{}`, snapshotArn = `{}`", volumeName, snapshotArn);
        final String rootVolumeId = getMainPoolName();
        if (StringUtils.isBlank(rootVolumeId)) {
            throw new AccServerException(MessageFormat.format("No {0} pool is registered in the system.", isCloudMode() ? "fsx" : "zfs"));
        }

        try {
            return awsFsxService.createVolumeFromExistingSnapshot(volumeName, rootVolumeId, snapshotArn);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to create the new Volume from existing snapshot in cloud: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Keeps everything before the last '/' and then drops all slashes: '/tank/vol1' gives 'tank',
     * while '/a/b/c' gives 'ab'. A path without '/' makes substring(0, -1) throw
     * StringIndexOutOfBoundsException.
     */
    public static String parsePoolName(String snapshotPath) {
        return snapshotPath.substring(0, snapshotPath.lastIndexOf("/")).replaceAll("/", "");
    }

    /**
     * Copies a snapshot into another pool, the secondary pool when none is given, and returns
     * '/pool/volumeId'. The command runs in its own thread which the caller joins, so this call
     * blocks until the copy ends, and meanwhile the thread is reachable through threadMap for
     * createDeepCopyForceStop. A stop kills the process and surfaces here as InterruptedException;
     * a non-zero exit or launch error surfaces as AccServerException.
     */
    public String createDeepCopy(String volumeId, String snapshotPath, String dstPoolName, boolean isEncrypted) throws AccServerException, InterruptedException {
        logger.debug("createDeepCopy volumeId = `{}`, snapshotPath = `{}`", volumeId, snapshotPath);
        Objects.requireNonNull(volumeId, "name must not be null");
        Objects.requireNonNull(snapshotPath, "snapshot must not be null");

        String poolName = dstPoolName;
        if (StringUtils.isBlank(poolName)) {
            poolName = getSecondaryPoolName();
        }

        // Checked after the fallback, so this fires only when neither the argument nor a secondary
        // pool record gives a name.
        if (StringUtils.isBlank(poolName))
            throw new AccServerException("The secondary pool is not registered.");
        // The key file location is passed even when isEncrypted is false; the command builder
        // decides whether it is used.
        final String cmdCreateDeepCopy = zfsUtilsService.createDeepCopyFromSnapshotCommand(poolName, volumeId, snapshotPath, isEncrypted,  openZfsEncryptionService.getSecurityKeyFilePathLocation());
        AtomicBoolean wasInterrupted = new AtomicBoolean(false);
        AtomicReference<String> failure = new AtomicReference<>();
        // The worker polls once per second instead of blocking on the process; Thread.sleep throws
        // as soon as the thread is interrupted, so a force stop kills the process within that
        // wait.
        Thread t = new Thread(() -> {
            boolean interrupted = false;
            try {
                ProcessBuilder builder = new ProcessBuilder();
                // stdout and stderr are merged but never read; only the exit code decides success.
                builder.redirectErrorStream(true);
                builder.command("/bin/bash", "-c", cmdCreateDeepCopy);
                Process process = builder.start();
                while (process.isAlive()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        interrupted = true;
                        process.destroyForcibly();
                        break;
                    }
                }
                // After a forced kill the exit code is not checked, so only the interrupt flag
                // reports the stop.
                if (!interrupted && process.exitValue() != 0) {
                    failure.set("Deep copy command exited with code " + process.exitValue());
                }
            } catch (IOException e) {
                logger.warn(e.getMessage());
                failure.set(ExceptionUtils.getMessage(e));
            } catch (Exception e) {
                logger.error(ExceptionUtils.getStackTrace(e));
                failure.set(ExceptionUtils.getMessage(e));
            } finally {
                // Results cross back to the caller through the two atomics, which join makes
                // visible once the worker has ended.
                if (interrupted) {
                    wasInterrupted.set(true);
                    // Restores the interrupt flag on the worker thread, which ends right after;
                    // the caller learns of the stop through wasInterrupted.
                    Thread.currentThread().interrupt();
                }
            }
        });
        t.start();
        // Registered under volumeId for createDeepCopyForceStop and removed again once join
        // returns.
        threadMap.put(volumeId, t);
        t.join();
        threadMap.remove(volumeId);
        // Interruption is checked before failure, so a forced stop is reported as
        // InterruptedException even if a failure was also recorded.
        if (wasInterrupted.get()) {
            throw new InterruptedException("Create deep copy has been forced stopped");
        }
        if (failure.get() != null) {
            throw new AccServerException(MessageFormat.format("Failed to create deep copy: {0}", failure.get()));
        }
        return MessageFormat.format("/{0}/{1}", poolName, volumeId);
    }

    /**
     * Interrupts the worker registered for volumeId, if any; an unknown id does nothing. The
     * worker then kills the copy process and createDeepCopy throws InterruptedException in its own
     * caller.
     */
    public void createDeepCopyForceStop(String volumeId) throws AccServerException {
        logger.debug("createDeepCopyForceStop volumeId = `{}`", volumeId);
        try {
            Objects.requireNonNull(volumeId, "name must not be null");
            Thread t = threadMap.get(volumeId);
            if (null != t) {
                t.interrupt();
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to stop the deep copy creation: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Takes a path like '/tank/vol1', reads the pool as the text between the first character and
     * the last '/', and accepts only the main or secondary pool. A blank name gets 8 random
     * alphanumerics. The result drops the leading slash: '/tank/vol1' with 's1' returns
     * 'tank/vol1@s1'.
     */
    public String createSnapshot(String parentVolumePath, String snapshotName) throws AccServerException {
        logger.debug("createSnapshot parentVolumePath = `{}`, snapshotName = `{}`", parentVolumePath, snapshotName);
        try {
            Objects.requireNonNull(parentVolumePath, "parentVolumePath must not be null");
            // For '/tank/a/b' the pool part is 'tank/a', which matches no pool name and is
            // rejected as not registered.
            String poolName = parentVolumePath.substring(1, parentVolumePath.lastIndexOf("/"));
            if (!poolName.equals(getMainPoolName()) && !poolName.equals(getSecondaryPoolName())) {
                throw new AccServerException(MessageFormat.format("Pool {0} is not registered", poolName));
            }
            if (StringUtils.isBlank(snapshotName)) {
                snapshotName = RandomStringUtils.randomAlphanumeric(8);
            }
            final String cmdCreateSnapshot = zfsUtilsService.createSnapshotCommand(parentVolumePath, snapshotName);
            zfsUtilsService.executeBashCommandToString(cmdCreateSnapshot);
            return MessageFormat.format("{0}@{1}", parentVolumePath.substring(1), snapshotName);
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to creates ZFS storage pool: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to create Snapshot: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * A blank snapshot name gets 8 random alphanumerics as in createSnapshot; the FSx service
     * returns the snapshot's ARN.
     */
    public String createSnapshotInCloud(String volumeId, String snapshotName) throws AccServerException {
        logger.debug("createSnapshotInCloud volumeId = `{}`, snapshotName = `{}`", volumeId, snapshotName);
        try {
            Objects.requireNonNull(volumeId, "volumeId must not be null");
            if (StringUtils.isBlank(snapshotName)) {
                snapshotName = RandomStringUtils.randomAlphanumeric(8);
            }
            return awsFsxService.createSnapshotAndGetArn(volumeId, snapshotName);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to create Snapshot: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Rolls a dataset back to the snapshot, through FSx in cloud mode or a zfs rollback otherwise;
     * every failure, including a null path, is wrapped into AccServerException.
     */
    public void rollbackSnapshot(String srcPath) throws AccServerException {
        logger.debug("rollbackSnapshot srcPath = `{}`", srcPath);
        try {
            Objects.requireNonNull(srcPath, "The snapshot must not be null");
            if (isCloudMode()) {
                awsFsxService.rollbackSnapshot(srcPath);
            } else {
                zfsUtilsService.executeBashCommandToString(zfsUtilsService.rollbackToSnapshotCommand(srcPath));
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to rollback Snapshot: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Lists datasets of the main pool, keeping lines that start with 'pool/' and stripping the
     * pool prefix: 'tank/vol1' gives 'vol1' and 'tank/vol1/sub' gives 'vol1/sub'. The pool's own
     * line has no slash after the name and is dropped.
     */
    public List<String> getZfsVolumes() throws AccServerException {
        logger.debug("getZfsVolumes");
        try {
            final String poolName = getMainPoolName();
            if (StringUtils.isBlank(poolName)) {
                throw new AccServerException(MessageFormat.format("No {0} pool is registered in the system.", isCloudMode() ? "fsx" : "zfs"));
            }
            return zfsUtilsService.executeBashCommandToLinesList(zfsUtilsService.zfsVolumeListCommand())
                    .stream()
                    .filter(s -> s.startsWith(poolName + "/"))
                    .map(s -> s.substring(s.indexOf("/") + 1))
                    .collect(Collectors.toList());
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to creates ZFS storage pool: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to read Zfs Volumes: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Keeps snapshot lines that start with exactly '<pool>/<volume>@' and returns the part after
     * '@': 'tank/vol1@s1' gives 's1'. Snapshots of 'vol1/sub' do not match the prefix.
     */
    public List<String> getVolumeSnapshots(String volumeName) throws AccServerException {
        logger.debug("getVolumeSnapshots volumeName = {}", volumeName);
        try {
            Objects.requireNonNull(volumeName, "volumeName must not be null");
            final String poolName = getMainPoolName();
            if (StringUtils.isBlank(poolName)) {
                throw new AccServerException(MessageFormat.format("No {0} pool is registered in the system.", isCloudMode() ? "fsx" : "zfs"));
            }
            return zfsUtilsService.executeBashCommandToLinesList(zfsUtilsService.zfsSnapshotListCommand())
                    .stream()
                    .filter(s -> s.startsWith(MessageFormat.format("{0}/{1}@", poolName, volumeName)))
                    .map(s -> s.substring(s.indexOf("@") + 1))
                    .collect(Collectors.toList());
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to creates ZFS storage pool: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to read Volume Snapshots: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Runs the destroy and inspects its output instead of relying on an exception: lines saying a
     * dataset does not exist are discarded, and if anything else remains the call fails unless the
     * output contains IGNORE_DELETE_SNAPSHOT_ERROR, in which case it is logged as a warning.
     */
    public void deleteSnapshot(String sourcePath) throws AccServerException {
        logger.debug("deleteSnapshot srcPath = `{}`", sourcePath);
        try {
            Objects.requireNonNull(sourcePath, "The Snapshot's source path must be defined");
            final String cmdDeleteSnapshot = zfsUtilsService.deleteSnapshotCommand(sourcePath, false);
            final String commandOutput = zfsUtilsService.executeBashCommandToString(cmdDeleteSnapshot, true);
            // Dropping 'cannot open ... dataset does not exist' lines lets a delete of an already
            // missing snapshot pass.
            final List<String> errorLines = Utils.excludeLineByRegex(Arrays.asList(commandOutput.split("\\r?\\n")), "^cannot open .* dataset does not exist.*");
            if (!errorLines.isEmpty()) {
                if (!commandOutput.contains(IGNORE_DELETE_SNAPSHOT_ERROR)) {
                    throw new AccServerException(MessageFormat.format("Failed to delete ZFS snapshot with error: {0}", commandOutput));
                } else {
                    logger.warn("Following ZFS delete snapshot errors are ignored: {}", commandOutput);
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new AccServerException(MessageFormat.format("Failed to creates ZFS storage pool: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to delete Snapshot: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * A null id fails requireNonNull and is wrapped like any FSx error.
     */
    public void deleteSnapshotInCloud(String snapshotId) {
        logger.debug("deleteSnapshotInCloud snapshotId = `{}`", snapshotId);
        try {
            Objects.requireNonNull(snapshotId, "The Snapshot ID must be defined");
            awsFsxService.deleteSnapshot(snapshotId);
        } catch (Exception e) {
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to delete Snapshot in cloud: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Destroys a dataset at '/pool/volume' in the main or secondary pool. Output lines about
     * missing datasets are ignored, any other line fails the call, and ignored output that remains
     * is logged. A failure whose message contains 'dataset is busy' becomes ObjectBusyException
     * with a hint to restart NFS; every other failure is an AccServerException.
     */
    public void deleteVolume(String srcPath) throws Exception {
        logger.debug("deleteVolume srcPath = `{}`", srcPath);
        try {
            Objects.requireNonNull(srcPath, "srcPath must not be null");

            String volumesPoolName = srcPath.substring(1, srcPath.lastIndexOf("/"));
            if (!volumesPoolName.equals(getMainPoolName()) && !volumesPoolName.equals(getSecondaryPoolName())) {
                throw new AccServerException(MessageFormat.format("Pool {0} is not registered", volumesPoolName));
            }

            final String cmdDeleteVolume = zfsUtilsService.deleteVolumeCommand(srcPath, true);
            final String commandOutput = zfsUtilsService.executeBashCommandToString(cmdDeleteVolume, true);
            final List<String> errorLines = Utils.excludeLineByRegex(Arrays.asList(commandOutput.split("\\r?\\n")), "^cannot open .* dataset does not exist.*");
            // This exception is caught by the general handler below, so busy text in the zfs
            // output also turns into ObjectBusyException there.
            if (!errorLines.isEmpty()) {
                throw new AccServerException(MessageFormat.format("Failed to delete ZFS volume with error: {0}", commandOutput));
            }
            if (StringUtils.isNotEmpty(commandOutput)) {
                logger.warn("Following ZFS delete volume errors are ignored: {}", commandOutput);
            }
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to creates ZFS storage pool: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            String message = MessageFormat.format("Exceptions thrown while trying to delete Volume: {0}", ExceptionUtils.getMessage(e));
            Exception exception = new AccServerException(message, e);
            if (e.getMessage().contains("dataset is busy")) {
                message += ". Use the System screen > Maintenance to restart the NFS service and then retry the operation.";
                exception = new ObjectBusyException(message);
            }
            logger.error(message, ExceptionUtils.getStackTrace(e));
            throw exception;
        }
    }

    /**
     * Applies the same 'dataset is busy' mapping as deleteVolume to failures from the FSx service.
     */
    public void deleteVolumeRecursivelyInCloud(String volumeId) throws Exception {
        logger.debug("deleteVolumeRecursivelyInCloud volumeId = `{}`", volumeId);
        try {
            Objects.requireNonNull(volumeId, "volumeId must not be null");
            awsFsxService.deleteVolumeRecursively(volumeId);
        } catch (Exception e) {
            String message = MessageFormat.format("Exceptions thrown while trying to delete Volume in cloud: {0}", ExceptionUtils.getMessage(e));
            Exception exception = new AccServerException(message, e);
            if (e.getMessage().contains("dataset is busy")) {
                message += ". Use the System screen > Maintenance to restart the NFS service and then retry the operation.";
                exception = new ObjectBusyException(message);
            }
            logger.error(message, ExceptionUtils.getStackTrace(e));
            throw exception;
        }
    }

    /**
     * Picks the dataset path in order: the volume's source path, else '/<targetPath>/<id>', else
     * '/<secondary pool>/<id>'. Unlike deleteVolume, any output at all counts as failure, with no
     * lines ignored.
     */
    public void forceDeleteDeepCopy(Volume volume) throws AccServerException {
        logger.debug("forceDeleteDeepCopy volumeId = `{}`", volume.getId());
        try {
            Objects.requireNonNull(volume.getId(), "volumeId must not be null");

            String srcPath;
            if (StringUtils.isNotBlank(volume.getSourcePath())) {
                srcPath = volume.getSourcePath();
            } else if (StringUtils.isNotBlank(volume.getTargetPath())) {
                srcPath = "/" + volume.getTargetPath() + "/" + volume.getId();
            } else {
                srcPath = "/" + getSecondaryPoolName() + "/" + volume.getId();
            }

            final String cmdDeleteDeepCopy = zfsUtilsService.deleteVolumeCommand(srcPath, true);
            final String commandOutput = zfsUtilsService.executeBashCommandToString(cmdDeleteDeepCopy);
            if (StringUtils.isNotEmpty(commandOutput)) {
                throw new AccServerException(MessageFormat.format("Failed to delete Deep Copy with error: {0}", commandOutput));
            }
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to delete Deep Copy: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to delete Deep Copy: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Destroys the zpool even when it has no DB record, only warning in that case, but refuses
     * when recorded volumes live in it. After the destroy it deletes the record, drops the pool's
     * utilization threshold from settings and raises an event. Each failure path raises an error
     * event before rethrowing, and a ConflictException stays a ConflictException.
     */
    public void destroyPool(@NotNull String poolName, String userInfo) throws AccServerException, ConflictException {
        logger.debug("destroyPool poolName = `{}`", poolName);
        try {
            //Step 1: Validation
            Pool poolToDelete = validatePoolToDelete(poolName);
            if (null == poolToDelete) {
                logger.warn(MessageFormat.format("Trying to delete zfs pool which is not registered in the system. " +
                        "Proceed with delete zfs pool ''{0}''.", poolName));
            }
            //Step 2: Destroy ZFS pool
            poolUtilsService.executeBashCommandToString(poolUtilsService.destroyPoolCommand(poolName, true));

            //Step 3: Delete zfs pool record from db
            logger.trace("remove poolName property from db");
            // The DB record is removed only after the zpool destroy returned, so a failed destroy
            // leaves the record in place.
            if (null != poolToDelete) {
                logger.trace("remove pool from db: id = `{}`", poolToDelete.getId());
                poolDao.deletePool(poolToDelete.getId());
                logger.trace("pool removed from db");
            }
            // Thresholds for all pools are stored as one JSON document; it is rewritten only when
            // it exists and has a threshold list.
            String json = settingsService.getProperty("pools_utilization_threshold", String.class, "");
            ZfsPoolUtilizationParams savedParams = StringUtils.isBlank(json) ? null : mapper.readValue(json, ZfsPoolUtilizationParams.class);
            if (savedParams != null && savedParams.getThresholds() != null) {
                // Matched ignoring case, so a threshold saved as 'Tank' is removed with pool
                // 'tank'.
                savedParams.getThresholds().removeIf(t -> t.getPoolName().equalsIgnoreCase(poolName));
                settingsService.saveProperty("pools_utilization_threshold", JSON_MAPPER.writeValueAsString(savedParams));
            }

            logger.trace("poolName property removed from db");
            eventService.createEvent(new Event(MessageFormat.format("Storage pool {0} was successfully removed", poolName),
                    EventSeverity.INFO, "Storage Pool", "Remove Pool", poolName,
                    BroadcastMessage.Status.COMPLETE.name(), userInfo));
        } catch (IOException | InterruptedException e) {
            String message = ExceptionUtils.getMessage(e);
            eventService.createEvent(new Event(MessageFormat.format("Failed to remove storage pool {0} due to {1}",
                    poolName, message), EventSeverity.ERROR, "Storage Pool", "Remove Pool", poolName,
                    BroadcastMessage.Status.ERROR.name(), userInfo));
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to creates ZFS storage pool: {0}", message), e);
        } catch (ConflictException e) {
            String message = ExceptionUtils.getMessage(e);
            eventService.createEvent(new Event(MessageFormat.format("Failed to remove storage pool {0} due to {1}",
                    poolName, message), EventSeverity.ERROR, "Storage Pool", "Remove Pool", poolName,
                    BroadcastMessage.Status.ERROR.name(), userInfo));
            logger.warn(e.getMessage());
            throw new ConflictException(e);
        } catch (Exception e) {
            String message = ExceptionUtils.getMessage(e);
            eventService.createEvent(new Event(MessageFormat.format("Failed to remove storage pool {0} due to {1}",
                    poolName, message), EventSeverity.ERROR, "Storage Pool", "Remove Pool", poolName,
                    BroadcastMessage.Status.ERROR.name(), userInfo));
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to destroy pool: {0}", message), e);
        }
    }

    /**
     * Shares the dataset over NFS; the IP list is passed only when NFS access restriction is
     * enabled in settings, otherwise null goes to shareVolumeCommand.
     */
    public void shareVolume(String srcPath, String volumeType, Set<String> ipAddresses) throws AccServerException {
        logger.debug("shareVolume srcPath = {}", srcPath);
        try {
            boolean isNfsAccessEnabled = settingsService.retrieveNfsAccessParams().getIsEnabled();
            final String shareFSCommand = zfsUtilsService.shareVolumeCommand(srcPath, volumeType, isNfsAccessEnabled ? ipAddresses : null);
            zfsUtilsService.executeBashCommandToString(shareFSCommand);
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to share ZFS dataset over NFS: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to share ZFS dataset over NFS: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Reshares the GI volume with the given IPs only when restriction by IP is enabled and the VDB
     * has PITR enabled; in every other case no command runs.
     */
    public void modifyShareOnGiVolume(Vdb vdb, Volume giVolume, Set<String> ipAddresses) throws AccServerException {
        logger.debug("modifyShareOnGiVolume vdb = {}", vdb);
        try {
            if (!settingsService.retrieveNfsAccessParams().getIsEnabled()) {
                logger.trace("Restrict NFS access by IP is disabled by demand, hence share is not going to be changed on GI volume");
            } else if (!vdb.isPitrEnabled()) {
                logger.trace("Vdb is not configured with PITR option, therefore share is not going to be changed on GI volume");
            } else {
                final String shareGiVolumeForVdbCommand = zfsUtilsService.shareVolumeCommand(giVolume.getSourcePath(), giVolume.getType(), ipAddresses);
                zfsUtilsService.executeBashCommandToString(shareGiVolumeForVdbCommand);
            }
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to share ZFS dataset over NFS: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to share ZFS dataset over NFS: {0}", ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Requires a main pool, then changes the path's owner and group to the pair chosen for this
     * Linux distribution and returns that pair for the caller to reuse.
     */
    public Pair<String, String> changeVolumeOwner(String srcPath) throws AccServerException {
        logger.debug("changeVolumeOwner srcPath = {}", srcPath);
        final String poolName = getMainPoolName();
        try {
            if (StringUtils.isBlank(poolName)) {
                throw new AccServerException(MessageFormat.format("No {0} pool is registered in the system.", isCloudMode() ? "fsx" : "zfs"));
            }
            Pair<String, String> ownerAndGroup = getOwnerAndGroup();
            final String changeVolOwnerCommand = zfsUtilsService.changeOwnerCommand(ownerAndGroup.getKey(), ownerAndGroup.getValue(), srcPath);
            zfsUtilsService.executeBashCommandToString(changeVolOwnerCommand);
            return ownerAndGroup;
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Failed to change ownership of {0} folder. Error: {1}", srcPath, ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Gives nobody:nogroup on OTHER_OS_UNIX, Ubuntu, Mint and Debian and nobody:nobody elsewhere;
     * on OTHER_OS_UNIX the nogroup group is created first when getent prints nothing for it.
     */
    private Pair<String, String> getOwnerAndGroup() throws IOException, InterruptedException {
        logger.debug("getOwnerAndGroup");
        Pair<String, String> ownerAndGroup;
        LinuxDistributive linuxDistributive = LinuxDistributive.define();
        if (LinuxDistributive.OTHER_OS_UNIX == linuxDistributive) {
            String output = zfsUtilsService.executeBashCommandToString("sudo getent group nogroup");
            if (StringUtils.isNotBlank(output)) {
                logger.debug("Group nogroup exists hence nothing to add");
            } else {
                zfsUtilsService.executeBashCommandToString("sudo groupadd nogroup");
                logger.debug("Absent group nogroup has been added");
            }
            ownerAndGroup = Pair.of("nobody", "nogroup");
        } else if (LinuxDistributive.UBUNTU == linuxDistributive || LinuxDistributive.MINT == linuxDistributive || LinuxDistributive.DEBIAN == linuxDistributive) {
            ownerAndGroup = Pair.of("nobody", "nogroup");
        } else {
            ownerAndGroup = Pair.of("nobody", "nobody");
        }
        logger.debug("For Linux distribution {} owner is {} and group is {}", linuxDistributive.name(), ownerAndGroup.getKey(), ownerAndGroup.getValue());
        return ownerAndGroup;
    }


    /**
     * Sets mode 777 on the path; failures reuse the ownership error message.
     */
    public void changeVolumeMode(String srcPath) throws AccServerException {
        logger.debug("changeVolumeMode srcPath = {}", srcPath);
        try {
            final String command = zfsUtilsService.changeModeCommand("777", srcPath);
            zfsUtilsService.executeBashCommandToString(command);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Failed to change ownership of {0} folder. Error: {1}", srcPath, ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Needs a main pool; the unshare output is filtered like deleteVolume: missing-dataset lines
     * are tolerated and logged, anything else fails the call.
     */
    public void unshareVolume(String srcPath) throws AccServerException {
        logger.debug("unshareVolume srcPath = `{}`", srcPath);
        final String poolName = getMainPoolName();
        try {
            if (StringUtils.isBlank(poolName)) {
                throw new AccServerException(MessageFormat.format("No {0} pool is registered in the system.", isCloudMode() ? "fsx" : "zfs"));
            }
            String unshareVolumeCommand = zfsUtilsService.unshareVolumeCommand(srcPath);
            String commandOutput = zfsUtilsService.executeBashCommandToString(unshareVolumeCommand, true);
            List<String> errorLines = Utils.excludeLineByRegex(Arrays.asList(commandOutput.split("\\r?\\n")), "^cannot open .* dataset does not exist.*");
            if (!errorLines.isEmpty()) {
                throw new AccServerException(MessageFormat.format("Failed to unshare Volume with error: {0}", commandOutput));
            }
            if (StringUtils.isNotEmpty(commandOutput)) {
                logger.warn("Following unshare Volume errors are ignored: {}", commandOutput);
            }
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to unshare ZFS dataset over NFS: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to unshare ZFS dataset over NFS: {0}", ExceptionUtils.getMessage(e)), e);
        }

    }

    /**
     * Promotes pool/volume in the main pool; unlike the create methods, the returned path has no
     * leading slash.
     */
    public String promoteVolume(String volumeName) throws AccServerException {
        logger.debug("promoteVolume volumeName = `{}`", volumeName);
        String poolName = getMainPoolName();
        try {
            Objects.requireNonNull(volumeName, "volumeName must not be null");
            if (StringUtils.isBlank(poolName)) {
                throw new AccServerException(MessageFormat.format("No {0} pool is registered in the system.", isCloudMode() ? "fsx" : "zfs"));
            }
            zfsUtilsService.executeBashCommandToString(zfsUtilsService.promoteVolumeCommand(poolName, volumeName));
            return MessageFormat.format("{0}/{1}", poolName, volumeName);
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to promote Volume over NFS: {0}", ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to promote Volume over NFS: {0}", ExceptionUtils.getMessage(e)), e);
        }

    }

    /**
     * Sets compression on the main pool and reads it back before touching the DB. parse checks the
     * method name first, so an unknown name fails before any command runs. The read-back skips the
     * header line and takes the next; the record is updated only if that line starts with the pool
     * name and contains the method surrounded by spaces, so 'tank  compression  lz4  local'
     * confirms 'lz4'.
     */
    public void compress(String compressionMethod) throws AccServerException {
        logger.debug("compress compressionMethod = `{}`", compressionMethod);
        final String poolName = getMainPoolName();
        if (StringUtils.isBlank(poolName)) {
            throw new AccServerException(MessageFormat.format("No {0} pool is registered in the system.", isCloudMode() ? "fsx" : "zfs"));
        }
        ZFSCompressionMethod.parse(compressionMethod);
        try {
            final String cmdSetCompression = zfsUtilsService.setCompressionCommand(compressionMethod, poolName);
            zfsUtilsService.executeBashCommandToString(cmdSetCompression);
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to set ZFS compression: {0}", ExceptionUtils.getMessage(e)), e);
        }

        String setCompression;
        try {
            setCompression = zfsUtilsService.executeBashCommandToLinesList(zfsUtilsService.getCompressionCommand(poolName)).stream()
                    .skip(1).findFirst().orElseThrow(() -> new AccServerException("Failed to get ZFS compression"));
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to get ZFS compression: {0}", ExceptionUtils.getMessage(e)), e);
        }
        if (setCompression.startsWith(poolName) && setCompression.contains(" " + compressionMethod + " ")) {
            final Pool poolToCompress = getPoolRecordFromDbByName(poolName);
            // Compression counts as enabled for every method except 'off', compared ignoring case.
            poolToCompress.setCompressionEnabled(!(compressionMethod.equalsIgnoreCase("off")));
            updatePoolRecordInDb(poolToCompress);
        } else {
            throw new AccServerException(MessageFormat.format("ZFS compression is not set: {0}", setCompression));
        }
    }

    /**
     * Returns server disks whose names are not used by any recorded pool; matching is by disk
     * name, not id. Any failure is logged and yields an empty list, so callers cannot tell a
     * failure from no free disks.
     */
    public List<StorageCapacity> getAvailableDisks() {
        logger.debug("getAvailableDisks");
        List<StorageCapacity> availableDisks = new ArrayList<>();
        try {
            List<StorageCapacity> allDisksOnServer = zfsUtilsService.getDisksInformation();
            List<String> allDisksInPools = new ArrayList<>();
            getAllPoolRecordsFromDb().forEach(pool -> allDisksInPools.addAll(
                    pool.getDisks().stream().map(PoolDisk::getName).collect(Collectors.toList())));
            availableDisks = allDisksOnServer.stream()
                    .filter(serverDisk -> !allDisksInPools.contains(serverDisk.getName()))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
        }
        return availableDisks;
    }

    /**
     * Loads pool records and enriches each with live state: disk size strings, the locked flag and
     * per-disk status from the lock manager, total and used bytes from zfs, the degraded flag from
     * pool health, and each disk's ZFS type from the zpool layout, then sorts disks DATA, CACHE,
     * LOG. Statuses stored in the DB are overwritten by setPoolAsLockedAndDisksStatuses.
     */
    public List<Pool> getAllPools() {
        logger.debug("getAllPools");
        List<Pool> allPools = this.getAllPoolRecordsFromDb().stream()
                .peek(pool -> pool.setDisks(pool.getDisks().stream().peek(disk -> disk.setSizeStr(SystemUtils.formatSize(disk.getSize())))
                        .collect(Collectors.toList())))
                .collect(Collectors.toList());

        Map<String, String> poolStatuses = new HashMap<>();
        try {
            // A failure here leaves the map empty, so every pool defaults to ONLINE and is not
            // flagged degraded.
            poolStatuses = this.zfsUtilsService.poolHealth();
        } catch (Exception ex) {
            logger.error("Could not retrieve all pools statuses to detect Degraded status due to error", ex);
        }
        for (Pool pool : allPools) {
            setPoolAsLockedAndDisksStatuses(pool);
            final StorageCapacity poolInfo = getPoolCapacity(pool.getName());
            try {
                // A pool missing from the health map counts as ONLINE; only a DEGRADED status,
                // ignoring case, sets the flag.
                pool.setDegraded(poolStatuses.getOrDefault(pool.getName(), "ONLINE").equalsIgnoreCase("DEGRADED"));
            } catch (Exception e) {
                logger.error("Could not identify whether pool {} is Degraded or not due to error", pool.getName(), e);
            }
            // With no capacity entry the size and used fields keep whatever the record carried.
            if (null != poolInfo) {
                pool.setSizeInBytes(poolInfo.getTotal());
                pool.setUsedInBytes(poolInfo.getUsed());
                pool.setSizeStr(SystemUtils.formatSize(pool.getSizeInBytes()));
                pool.setUsedStr(SystemUtils.formatSize(pool.getUsedInBytes()));
            }
            List<PoolDisk> disks = pool.getDisks();
            for (PoolDisk disk : disks) {
                Map<String, ZfsDiskType> diskTypes = poolUtilsService.getDiskTypesFromZpool(pool.getName());
                // Types are keyed by disk id; a disk whose id is absent from the zpool layout gets
                // a null type and sorts first.
                disk.setZfsDiskType(diskTypes.get(disk.getDiskId()));
            }
            disks.sort(Comparator.comparingInt(disk -> DISK_TYPE_ORDERED.indexOf(disk.getZfsDiskType())));
            pool.setDisks(disks);
        }
        return allPools;
    }

    /**
     * Reports WARNING if any pool is degraded, else SUCCESS; errors are logged and rethrown,
     * unlike getAllPools, which tolerates them.
     */
    public PoolsHealth getPoolsHealth() throws IOException, InterruptedException {
        logger.debug("getPoolsHealth");
        PoolsHealth poolsHealth = new PoolsHealth();
        try {
            boolean isAnyPoolDegraded = zfsUtilsService.isAnyPoolDegraded();
            poolsHealth.setStatus(isAnyPoolDegraded ? PoolHealthStatus.WARNING : PoolHealthStatus.SUCCESS);
        } catch (Exception ex) {
            logger.error("Could not detect whether any pool is Degraded or not due to error", ex);
            throw ex;
        }

        return poolsHealth;
    }

    /**
     * Broadcasts the overall health on POOL_DEGRADED on every call, with ERROR status when
     * degraded and COMPLETE otherwise, so clients also receive the all-clear.
     */
    public void checkPoolsDegradedStatusAndSendWs() throws IOException, InterruptedException {
        logger.debug("checkPoolsDegradedStatusAndSendWs");
        PoolsHealth poolsHealth = getPoolsHealth();
        BroadcastMessage.Status status = PoolHealthStatus.WARNING == poolsHealth.getStatus() ? BroadcastMessage.Status.ERROR : BroadcastMessage.Status.COMPLETE;
        broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.POOL_DEGRADED, null,
                Collections.singletonList(BroadcastMessage.Command.INFO),
                mapper.createObjectNode()
                        .put("status", poolsHealth.getStatus().name()),
                status));
    }

    /**
     * Returns one threshold per current pool: the saved one whose name matches ignoring case,
     * otherwise 80% warning and 95% critical. Saved thresholds for pools that no longer exist are
     * left out. Any error, such as unreadable JSON, is logged and replaced by a generic
     * AccServerException.
     */
    public ZfsPoolUtilizationParams retrievePoolsUtilizationParams() {
        try {
            String json = settingsService.getProperty("pools_utilization_threshold", String.class, "");
            ZfsPoolUtilizationParams savedParams = StringUtils.isBlank(json) ? null : mapper.readValue(json, ZfsPoolUtilizationParams.class);
            List<ZfsPoolUtilizationThresholds> thresholds = new ArrayList<>();
            for (Pool pool : getAllPools()) {
                if (savedParams != null) {
                    ZfsPoolUtilizationThresholds savedThreshold = savedParams.getThresholds().stream()
                            .filter(t -> pool.getName().equalsIgnoreCase(t.getPoolName()))
                            .findFirst().orElse(null);
                    if (savedThreshold != null) {
                        thresholds.add(new ZfsPoolUtilizationThresholds(pool.getName(), savedThreshold.getWarningThresholdPercentage(),
                                savedThreshold.getCriticalThresholdPercentage()));
                    } else {
                        thresholds.add(new ZfsPoolUtilizationThresholds(pool.getName(), 80, 95));
                    }
                } else {
                    thresholds.add(new ZfsPoolUtilizationThresholds(pool.getName(), 80, 95));
                }
            }
            return new ZfsPoolUtilizationParams(thresholds);
        } catch (Exception e) {
            logger.error("Could not retrieve ZFS pool utilization settings parameters due to error", e);
            throw new AccServerException("Error happened during reading ZFS pool utilization settings parameters. " +
                    "Please see the logs for more details.");
        }
    }

    /**
     * Without saved JSON, an existing pool gets 80/95 and an unknown pool gets null; with saved
     * JSON, the first threshold whose name matches exactly (case-sensitive, unlike
     * retrievePoolsUtilizationParams) is returned, else 80/95 for whatever name was asked.
     */
    public ZfsPoolUtilizationThresholds retrievePoolsUtilizationThreshold(String poolName) {
        try {
            String json = settingsService.getProperty("pools_utilization_threshold", String.class, "");
            if (StringUtils.isBlank(json)) {
                return this.getAllPools().stream()
                        .filter(pool -> pool.getName().equals(poolName))
                        .map(p -> new ZfsPoolUtilizationThresholds(p.getName(), 80, 95))
                        .findFirst()
                        .orElse(null);
            }

            ZfsPoolUtilizationParams zfsPoolUtilizationParams = JSON_MAPPER
                    .readValue(json, ZfsPoolUtilizationParams.class);

            return zfsPoolUtilizationParams.getThresholds().stream()
                    .filter(threshold -> threshold.getPoolName().equals(poolName))
                    .findFirst()
                    .orElse(new ZfsPoolUtilizationThresholds(poolName, 80, 95));
        } catch (Exception e) {
            logger.error("Could not retrieve ZFS pool utilization settings parameters for pool {} due to error", poolName, e);
            throw new AccServerException("Error happened during reading ZFS pool utilization settings parameters. " +
                    "Please see the logs for more details.");
        }
    }

    /**
     * For each threshold, compares used GB with the percentages of used plus available GB: used 85
     * and available 15 give size 100, so critical is 95 and warning 80, and 85 raises a warning.
     * Critical is tested first and wins. A breach is broadcast on POOL_UTILIZATION and recorded as
     * an event attributed to 'admin'; pools under both limits produce nothing.
     */
    public void checkPoolsUtilizationThresholdsAndSendWs(ZfsPoolUtilizationParams poolUtilizationParams) {
        logger.debug("checkPoolsUtilizationThresholdsAndSendWs");
        for (ZfsPoolUtilizationThresholds threshold : poolUtilizationParams.getThresholds()) {
            StorageCapacity poolStorageCapacity = getPoolCapacity(threshold.getPoolName());
            if (poolStorageCapacity == null) {
                logger.warn("There is no registered pool {} in the system", threshold.getPoolName());
                return;
            }

            // Size is used plus available rather than the pool total, so the percentages apply to
            // the space zfs reports as usable.
            double poolSize = poolStorageCapacity.getUsedGB() + poolStorageCapacity.getAvailGB();
            double warningSize = (poolSize * threshold.getWarningThresholdPercentage()) / 100;
            double criticalSize = (poolSize * threshold.getCriticalThresholdPercentage()) / 100;
            double usedPoolSize = poolStorageCapacity.getUsedGB();
            String message = null;
            BroadcastMessage.Status status = null;
            EventSeverity eventSeverity = null;
            if (usedPoolSize >= criticalSize) {
                message = MessageFormat.format("Critical UTILIZATION {0}% reached", threshold.getCriticalThresholdPercentage());
                status = BroadcastMessage.Status.ERROR;
                eventSeverity = EventSeverity.ERROR;
                logger.error(message);
            } else if (usedPoolSize >= warningSize) {
                message = MessageFormat.format("Warning UTILIZATION {0}% reached", threshold.getWarningThresholdPercentage());
                status = BroadcastMessage.Status.WARNING;
                eventSeverity = EventSeverity.WARNING;
                logger.warn(message);
            }

            if (message != null) {
                broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.POOL_UTILIZATION, null,
                        Collections.singletonList(BroadcastMessage.Command.INFO),
                        mapper.createObjectNode()
                                .put("message", message)
                                .put("pool_name", threshold.getPoolName())
                                .put("status", status.name()),
                        status));

                eventService.createEvent(new Event(
                        MessageFormat.format("{0} for {1}", message, threshold.getPoolName()),
                        eventSeverity, "Storage Pool", "Pool Utilization", threshold.getPoolName(),
                        eventSeverity.name(), "admin"
                ));
            }
        }
    }

    /**
     * Throws when the pool is at or above its critical threshold; a pool without a threshold, as
     * reported by retrievePoolsUtilizationThreshold, passes.
     */
    public void checkCriticalUtilization(String poolName) {
        if (isCriticalUtilizationReached(poolName)) {
            throw new AccServerException(String.format("Critical Utilization reached for %s pool", poolName));
        }
    }

    /**
     * Uses the same size formula as checkPoolsUtilizationThresholdsAndSendWs but only the critical
     * level. Any exception in the check becomes an AccServerException, so a failed check stops the
     * caller instead of letting it pass.
     */
    private boolean isCriticalUtilizationReached(String poolName) {
        logger.debug("isCriticalUtilizationReached poolName {}", poolName);
        try {
            ZfsPoolUtilizationThresholds threshold = retrievePoolsUtilizationThreshold(poolName);
            if (threshold == null) {
                logger.warn("There is no registered pool {} in the system so that define whether pool is critical or not", poolName);
                return false;
            }

            StorageCapacity poolStorageCapacity = getPoolCapacity(threshold.getPoolName());
            double poolSize = poolStorageCapacity.getUsedGB() + poolStorageCapacity.getAvailGB();
            double usedPoolSize = poolStorageCapacity.getUsedGB();
            double criticalSize = (poolSize * threshold.getCriticalThresholdPercentage()) / 100;
            if (usedPoolSize >= criticalSize) {
                String message;
                message = MessageFormat.format("Critical UTILIZATION {0}% reached", threshold.getCriticalThresholdPercentage());
                logger.error(message);
                return true;
            }

            return false;
        } catch (Exception e) {
            logger.error("Could not identify whether utilization critical or not due to error", e);
            throw new AccServerException("Could not identify whether utilization critical or not due to error. See the logs");
        }
    }

    /**
     * Returns disks as stored in the DB, without the live status and type that getAllPools adds;
     * an unknown pool name gives NotFoundException.
     */
    public List<PoolDisk> getPoolDisksBy(String poolName) {
        logger.debug("getPoolDisksBy poolName {}", poolName);
        Pool pool = this.getPoolRecordFromDbByName(poolName);
        if (null == pool) {
            throw new NotFoundException(MessageFormat.format("Pool with Name ''{0}'' was not found", poolName));
        }
        return pool.getDisks();
    }

    /**
     * Builds the UI info node for one pool. Compression is read from zfs: the header is skipped,
     * the line must start with the pool name, and the first ZFSCompressionMethod constant in
     * declaration order whose name occurs anywhere in the line is taken. Any failure leaves
     * 'unknown', which leaves the Compression row empty; 'off' shows Off and anything else On plus
     * a Compression Type row.
     */
    public ArrayNode getPoolInfoByName(String poolName) {
        logger.debug("getPoolInfoByName poolName {}", poolName);
        Pool pool = this.getPoolRecordFromDbByName(poolName);
        if (null == pool) {
            throw new NotFoundException(MessageFormat.format("Pool with Name ''{0}'' was not found", poolName));
        }
        String compression = "unknown";
        try {
            final String getCompressionCommandResult = this.zfsUtilsService.executeBashCommandToLinesList(this.zfsUtilsService.getCompressionCommand(poolName)).stream()
                    .skip(1).findFirst().orElseThrow(() -> new AccServerException("Failed to get ZFS compression"));
            if (!getCompressionCommandResult.startsWith(poolName)) {
                throw new AccServerException(MessageFormat.format("ZFS compression is not set: {0}", getCompressionCommandResult));
            }

            compression = Arrays.stream(ZFSCompressionMethod.values())
                    .map(Enum::name)
                    .filter(getCompressionCommandResult::contains)
                    .findFirst()
                    .orElseThrow(() -> new AccServerException(MessageFormat.format("Failed to get ZFS compression in {0}", getCompressionCommandResult)));
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        String compressionStatus = "";
        String compressionType = "";
        if (!compression.equals("unknown")) {
            compressionStatus = ZFSCompressionMethod.off.name().equals(compression) ? "Off" : "On";
            compressionType = compressionStatus.equals("Off") ? "" : compression;
        }
        StorageCapacity poolCapacity = this.getPoolCapacity(pool.getName());
        String capacity = "";
        String usage = "";
        // Capacity rows stay empty strings when zfs has no entry for the pool.
        if (null != poolCapacity) {
            capacity = SystemUtils.formatSize(poolCapacity.getTotal());
            usage = SystemUtils.formatSize(poolCapacity.getUsed());
        }
        List<Pair<String, String>> labelValuePairs = new ArrayList<>();
        labelValuePairs.add(Pair.of("Name", pool.getName()));
        labelValuePairs.add(Pair.of("Total", capacity));
        labelValuePairs.add(Pair.of("Used", usage));
        labelValuePairs.add(Pair.of("Compression", compressionStatus));
        if (compressionStatus.equals("On")) {
            labelValuePairs.add(Pair.of("Compression Type", compressionType));
        }
        labelValuePairs.add(Pair.of("Encryption", pool.isEncryptionEnabled() ? "On" : "Off"));
        ArrayNode arrayNode = ServerApp.getObjectMapper().createArrayNode();
        arrayNode.add(Utils.createUIResponseNode("Storage Pool", labelValuePairs));
        logger.trace("got getPoolInfoByName: {}", arrayNode);
        return arrayNode;
    }

    /**
     * Removes disks from a pool in the background. On the caller's thread it checks that the pool
     * and every named disk exist, locks each disk separately, marks them REMOVING and saves the
     * pool. The worker then removes disks one by one, waiting until each disappears from zpool
     * status and streaming evacuation progress; each finished disk leaves the record and its lock
     * is released with a success broadcast. A failure unlocks all, resets the remaining disks to
     * READY and reports an error.
     */
    public ObjectNode reducePool(UpdatePoolDiskRequest updatePoolDiskRequest, String userAuthToken, String userInfo) throws ResourceLockException, NotFoundException {
        logger.debug("reducePool {}", updatePoolDiskRequest);
        ValidationUtils.validate(updatePoolDiskRequest);
        String poolName = updatePoolDiskRequest.getPoolName();
        List<PoolDiskDetails> disksToRemove = updatePoolDiskRequest.getDisks();
        List<String> disksNamesToRemove = updatePoolDiskRequest.getDisks().stream().map(PoolDiskDetails::getName).collect(Collectors.toList());
        Pool pool = getPoolRecordFromDbByName(poolName);

        //Check availability of all disks before locking disks
        if (null == pool) {
            String message = MessageFormat.format("Pool with the name ''{0}'' was not found", poolName);
            eventService.createEvent(new Event(MessageFormat.format("Failed to reduce storage pool {0} due to {1}",
                    updatePoolDiskRequest.getPoolName(),
                    message), EventSeverity.ERROR, "Storage Pool", "Reduce Pool",
                    updatePoolDiskRequest.getPoolName(), BroadcastMessage.Status.ERROR.name(), userInfo));
            throw new NotFoundException(message);
        }

        Map<PoolDisk, String> poolDisksToRemove = new HashMap<>();
        for (PoolDiskDetails diskDetail : disksToRemove) {
            // A missing disk raises its error event inside orElseThrow, so the event is recorded
            // before the exception leaves the stream.
            PoolDisk poolDisk = pool.getDisks().stream()
                    .filter(disk -> disk.getName().equals(diskDetail.getName()))
                    .findFirst()
                    .orElseThrow(() -> {
                        String noDiskMessage = MessageFormat.format("No disk with the name ''{0}'' was found in a pool ''{1}''", diskDetail.getName(), poolName);
                        eventService.createEvent(new Event(MessageFormat.format("Failed to reduce storage pool {0} due to {1}",
                                updatePoolDiskRequest.getPoolName(),
                                noDiskMessage), EventSeverity.ERROR, "Storage Pool", "Reduce Pool",
                                updatePoolDiskRequest.getPoolName(), BroadcastMessage.Status.ERROR.name(), userInfo));
                        return new NotFoundException(noDiskMessage);
                    });

            //Assign a lock key to every disk that is going to be removed
            String lockKey = settingsService.getNewId();
            // setStatus returns the disk itself, so the REMOVING-marked disk becomes the map key;
            // HashMap iteration order then decides the removal order.
            poolDisksToRemove.put(poolDisk.setStatus(PoolDisk.Status.REMOVING.name()), lockKey);
        }

        for (PoolDisk poolDisk : poolDisksToRemove.keySet()) {
            String lockKey = poolDisksToRemove.get(poolDisk);
            // Each lock covers one disk id with UPDATE_POOL and REDUCE_POOL;
            // setPoolAsLockedAndDisksStatuses reads REDUCE_POOL to show the disk as REMOVING.
            LockObject lockObject = new LockObject(new InternalResource(poolDisk.getId()),
                    null, new HashSet<>(Arrays.asList(LockActionEnum.UPDATE_POOL,
                    LockActionEnum.REDUCE_POOL)));

            if (!lockManager.tryLock(lockKey, lockObject)) {
                // On the first refused lock every key in the map is released, including keys of
                // disks not yet locked, before the error is thrown.
                poolDisksToRemove.forEach((poolDiskToUnlock, unlockKey) -> {
                    if (!Utils.isEmpty(unlockKey)) {
                        lockManager.unLock(unlockKey);
                    }
                });
                String message = MessageFormat.format("Pool ''{0}'' is currently locked", pool.getName());
                eventService.createEvent(new Event(MessageFormat.format("Failed to reduce storage pool {0} due to {1}",
                        updatePoolDiskRequest.getPoolName(),
                        message), EventSeverity.ERROR, "Storage Pool", "Reduce Pool",
                        updatePoolDiskRequest.getPoolName(), BroadcastMessage.Status.ERROR.name(), userInfo));
                throw new ResourceLockException(message);
            }
        }

        // The statuses are set again by name on the pool's own disk list before saving; the map
        // keys are the same objects taken from that list.
        pool.getDisks().stream().filter(d -> disksNamesToRemove.contains(d.getName()))
                .collect(Collectors.toList()).forEach(d -> d.setStatus(PoolDisk.Status.REMOVING.name()));
        updatePoolRecordInDb(pool);

        lockManager.unLock("-123", userAuthToken, BroadcastMessage.Topic.POOL,
                Collections.singletonList(BroadcastMessage.Command.REFRESH_POOL_TREE),
                BroadcastMessage.Status.PENDING, null);

        executor.execute(() -> {
            String currentDisk = "";
            try {
                for (PoolDisk poolDisk : poolDisksToRemove.keySet()) {
                    final String cmdRemoveDisk;
                    currentDisk = poolDisk.getName();
                    //use disk id if present, otherwise disk name
                    String diskToDelete = StringUtils.isNotEmpty(poolDisk.getDiskId()) ? poolDisk.getDiskId() : currentDisk;
                    cmdRemoveDisk = zfsUtilsService.reducePoolCommand(poolName, diskToDelete);
                    String commandOutput = zfsUtilsService.executeBashCommandToString(cmdRemoveDisk);
                    // Empty output means zpool accepted the removal; any text is treated as
                    // failure and aborts the remaining disks.
                    if (Utils.isEmpty(commandOutput)) {
                        boolean shouldWait = true;
                        while (shouldWait) {
                            Thread.sleep(2000);
                            final List<String> zpoolOutput = zfsUtilsService.executeBashCommandToLinesList(zfsUtilsService.statusPoolCommand(poolName));
                            // Waiting continues while any status line mentions the disk, checked
                            // every 2 seconds with no time limit.
                            shouldWait = zpoolOutput.stream().anyMatch(line -> line.contains(diskToDelete));
                            // Progress is broadcast only when parseZpoolRemoveProgress finds an
                            // evacuation line for this disk.
                            String progressLine = PoolService.parseZpoolRemoveProgress(String.join("\n", zpoolOutput), diskToDelete);
                            if (StringUtils.isNotBlank(progressLine)) {
                                broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.POOL_EVACUATION_STATUS, null,
                                        Collections.singletonList(BroadcastMessage.Command.INFO),
                                        mapper.createObjectNode()
                                                .put("message", progressLine)
                                                .put("pool_name", poolName)
                                                .put("diskId", poolDisk.getDiskId())
                                                .put("status", BroadcastMessage.Status.RUNNING.name()),
                                        BroadcastMessage.Status.RUNNING));
                            }
                        }
                    } else {
                        String message = MessageFormat.format("Failed to reduce storage pool {0} due to {1}",
                                updatePoolDiskRequest.getPoolName(), commandOutput);
                        eventService.createEvent(new Event(message,
                                EventSeverity.ERROR, "Storage Pool", "Reduce Pool",
                                updatePoolDiskRequest.getPoolName(), BroadcastMessage.Status.ERROR.name(), userInfo));
                        throw new AccServerException(commandOutput);
                    }

                    //remove specific disk from db
                    pool.getDisks().remove(poolDisk);
                    updatePoolRecordInDb(pool);
                    String unLockKey = poolDisksToRemove.get(poolDisk);
                    lockManager.unLock(unLockKey, userAuthToken, BroadcastMessage.Topic.POOL,
                            Collections.singletonList(BroadcastMessage.Command.REFRESH_POOL_TREE),
                            BroadcastMessage.Status.COMPLETE,
                            MessageFormat.format("Disk ''{0}'' was successfully removed from the pool ''{1}''", poolDisk.getName(), poolName));
                }
                // Sums the sizes of all disks that were to be removed, so two 100 GiB disks give
                // 200 GiB; an empty set gives -1 and the event then shows 'N/A'.
                long reducedByBytes = poolDisksToRemove.keySet().stream().map(PoolDisk::getSize).reduce(Long::sum).orElse(-1L);
                String reducedByString = reducedByBytes > 0 ? SystemUtils.formatSize(reducedByBytes) : "N/A";
                eventService.createEvent(new Event(MessageFormat.format("Storage pool {0} was successfully reduced to {1}",
                        updatePoolDiskRequest.getPoolName(), reducedByString), EventSeverity.INFO, "Storage Pool",
                        "Reduce Pool", updatePoolDiskRequest.getPoolName(), BroadcastMessage.Status.COMPLETE.name(), userInfo));
            } catch (Exception e) {
                String errorMessage = MessageFormat.format("Unable to remove disk ''{0}'' from the pool ''{1}'' : {2}", currentDisk, poolName, e.getMessage());
                logger.error(errorMessage + ": " + ExceptionUtils.getStackTrace(e));
                // The last non-empty key seen is kept to send the error broadcast through unLock
                // after the plain unlocks.
                AtomicReference<String> defaultUnLockKey = new AtomicReference<>("");
                poolDisksToRemove.forEach((poolDiskToUnlock, unlockKey) -> {
                    if (!Utils.isEmpty(unlockKey)) {
                        defaultUnLockKey.set(unlockKey);
                        lockManager.unLock(unlockKey);
                    }
                });

                // Disks still in the record go back to READY; disks already removed earlier in the
                // loop are gone from the record and stay removed.
                pool.getDisks().stream().filter(d -> disksNamesToRemove.contains(d.getName()))
                        .collect(Collectors.toList()).forEach(d -> d.setStatus(PoolDisk.Status.READY.name()));
                updatePoolRecordInDb(pool);
                lockManager.unLock(defaultUnLockKey.get(), userAuthToken, BroadcastMessage.Topic.POOL,
                        Collections.singletonList(BroadcastMessage.Command.REFRESH_POOL_TREE),
                        BroadcastMessage.Status.ERROR, errorMessage);

                eventService.createEvent(new Event(MessageFormat.format("Failed to reduce storage pool {0} due to {1}",
                        updatePoolDiskRequest.getPoolName(),
                        errorMessage), EventSeverity.ERROR, "Storage Pool", "Reduce Pool",
                        updatePoolDiskRequest.getPoolName(), EventSeverity.ERROR.name(), userInfo));
            }
        });
        return mapper.createObjectNode().put("topic", BroadcastMessage.Topic.POOL.name())
                .put("message", "Reducing Pool is in progress");
    }

    /**
     * Adds disks to a pool in the background. Unless forced, every requested name must be unused
     * by all pools and known to the server. After the pool-level lock is taken, the new disks are
     * added to the record, every disk is marked BUSY and the record saved; the worker runs the
     * expand command, and empty output counts as success.
     */
    public ObjectNode expandPool(
            UpdatePoolDiskRequest updatePoolDiskRequest,
            String userAuthToken,
            String userInfo
    ) throws AccServerException, NotFoundException, ResourceLockException {
        logger.debug("expandPool {}", updatePoolDiskRequest);
        ValidationUtils.validate(updatePoolDiskRequest);
        String poolName = updatePoolDiskRequest.getPoolName();
        List<PoolDiskDetails> disksDetails = updatePoolDiskRequest.getDisks();
        List<String> disksNames = disksDetails.stream().map(PoolDiskDetails::getName).collect(Collectors.toList());

        Pool pool = getPoolRecordFromDbByName(poolName);
        if (null == pool) {
            throw new NotFoundException(MessageFormat.format("Pool with the name ''{0}'' was not found", poolName));
        }

        if (!updatePoolDiskRequest.isForced()) {
            // A requested name is refused when it contains any pool disk's name as a substring, so
            // '/dev/sdb1' is refused if 'sdb' is in a pool. getAllPools is reloaded for every
            // requested name.
            for (String dskName : disksNames) {
                List<Pool> pools = getAllPools();
                for (Pool curPool : pools) {
                    List<PoolDisk> poolDisks = curPool.getDisks();
                    for (PoolDisk poolDisk : poolDisks) {
                        if (dskName.contains(poolDisk.getName())) {
                            throw new AccServerException(MessageFormat.format("Disk ''{0}'' is currently used in pool ''{1}''", dskName, curPool.getName()));
                        }
                    }
                }
            }
            try {
                List<StorageCapacity> allDisksOnServer = zfsUtilsService.getDisksInformation();
                // Each requested name must equal a disk name the server reports; the first unknown
                // name aborts, and any error here becomes one AccServerException listing every
                // requested disk.
                disksDetails.forEach(disksDetail ->
                        allDisksOnServer.stream()
                                .filter(diskOnServer -> diskOnServer.getName().equals(disksDetail.getName()))
                                .findAny().orElseThrow(() -> new AccServerException("cannot resolve path " + disksDetail.getName()))
                );
            } catch (Exception e) {
                logger.error("error in checking disks on server", e);
                String errorMessage = MessageFormat.format("Unable to add disks ''{0}'' to the pool ''{1}'': {2}",
                        String.join(", ", disksNames), poolName, e.getMessage());
                throw new AccServerException(errorMessage);
            }
        }
        List<PoolDisk> disksToAdd = new ArrayList<>();
        for (PoolDiskDetails disk : disksDetails) {
            PoolDisk newPoolDisk = new PoolDisk(settingsService.getNewId(), pool.getId(),
                    disk.getName(), zfsUtilsService.getDiskIdByName(disk.getName()), disk.getDescription());
            // A failed size lookup is only logged; the disk is then added without size
            // information.
            try {
                //try to add size
                zfsUtilsService.getDisksInformation().stream().filter(sc -> sc.getName().equals(disk.getName())).findFirst()
                        .ifPresent(diskInfo -> newPoolDisk.setSize(diskInfo.getTotal()).setSizeStr(SystemUtils.formatSize(diskInfo.getTotal())));
            } catch (Exception e) {
                logger.warn(MessageFormat.format("Can not get the info for disk ''{0}''", disk.getName()));
            }
            newPoolDisk.setZfsDiskType(disk.getZfsDiskType());
            disksToAdd.add(newPoolDisk);
        }
        // The lock covers the pool id, not the disks, and announces 'Expand Pool started' to
        // clients on the POOL topic when taken.
        String lockKey = settingsService.getNewId();
        LockObject lockObject = new LockObject(new InternalResource(pool.getId()),
                null, new HashSet<>(Collections.singletonList(LockActionEnum.UPDATE_POOL)));
        if (!lockManager.tryLock(lockKey, lockObject,
                userAuthToken,
                BroadcastMessage.Topic.POOL,
                Collections.singletonList(BroadcastMessage.Command.REFRESH_POOL_TREE),
                "Expand Pool started")) {
            String message = MessageFormat.format("Pool ''{0}'' is currently locked", pool.getName());
            eventService.createEvent(new Event(MessageFormat.format("Failed to expand storage pool {0} due to {1}",
                    updatePoolDiskRequest.getPoolName(),
                    message), EventSeverity.ERROR, "Storage Pool", "Expand Pool",
                    updatePoolDiskRequest.getPoolName(), BroadcastMessage.Status.ERROR.name(), userInfo));
            throw new ResourceLockException(message);
        }
        pool.getDisks().addAll(disksToAdd);
        // Every disk in the pool, old and new, is marked BUSY in the saved record.
        pool.getDisks().forEach(poolDisk -> poolDisk.setStatus(PoolDisk.Status.BUSY.name()));
        updatePoolRecordInDb(pool);
        Map<String, ZfsDiskType> diskNamesWithTypesToAdd = new HashMap<>();
        for (PoolDisk disk : disksToAdd) {
            // Disks are passed by id when known, else by name, each with the ZFS type requested
            // for it.
            diskNamesWithTypesToAdd.put(StringUtils.isNotEmpty(disk.getDiskId()) ? disk.getDiskId() : disk.getName(), disk.getZfsDiskType());
        }
        executor.execute(() -> {
            try {
                final String command = zfsUtilsService.expandPoolCommand(poolName, diskNamesWithTypesToAdd);
                final String commandOutput = zfsUtilsService.executeBashCommandToString(command);
                if (Utils.isEmpty(commandOutput)) {
                    // Success sets every disk to READY; the finally block saves that state.
                    pool.getDisks().forEach(poolDisk -> poolDisk.setStatus(PoolDisk.Status.READY.name()));
                    lockManager.unLock(lockKey, userAuthToken, BroadcastMessage.Topic.POOL, Arrays.asList(BroadcastMessage.Command.INFO, BroadcastMessage.Command.REFRESH_POOL_TREE), BroadcastMessage.Status.COMPLETE,
                            MessageFormat.format("Disks ''{0}'' successfully added to the pool ''{1}''", String.join(", ", disksNames), poolName));
                    // Sums sizes only of disks whose names were requested; a sum that is not
                    // positive shows 'N/A' in the event.
                    long expandedByBytes = pool.getDisks().stream().filter(poolDisk -> disksNames.contains(poolDisk.getName())).map(PoolDisk::getSize).reduce(Long::sum).orElse(-1L);
                    String expandedByString = expandedByBytes > 0 ? SystemUtils.formatSize(expandedByBytes) : "N/A";
                    eventService.createEvent(new Event(MessageFormat.format("Storage pool {0} was successfully expanded to {1}",
                            updatePoolDiskRequest.getPoolName(), expandedByString), EventSeverity.INFO, "Storage Pool",
                            "Expand Pool", updatePoolDiskRequest.getPoolName(), BroadcastMessage.Status.COMPLETE.name(), userInfo));
                } else {
                    eventService.createEvent(new Event(MessageFormat.format("Failed to expand storage pool {0} due to {1}",
                            updatePoolDiskRequest.getPoolName(),
                            "Unexpected command output: " + commandOutput), EventSeverity.ERROR, "Storage Pool", "Expand Pool",
                            updatePoolDiskRequest.getPoolName(), BroadcastMessage.Status.ERROR.name(), userInfo));
                    throw new AccServerException(commandOutput);
                }
            } catch (Exception expandError) {
                String expandErrorMessage = MessageFormat.format("Unable to add disks ''{0}'' to the pool ''{1}'': {2}",
                        String.join(", ", disksNames), poolName, expandError.getMessage());
                logger.error(expandErrorMessage + ":" + ExceptionUtils.getStackTrace(expandError));
                // Only the new disks are taken out of the record on failure; the finally block
                // then saves the record either way.
                pool.getDisks().removeAll(disksToAdd);
                lockManager.unLock(lockKey, userAuthToken, BroadcastMessage.Topic.POOL,
                        Collections.singletonList(BroadcastMessage.Command.REFRESH_POOL_TREE),
                        BroadcastMessage.Status.ERROR, expandErrorMessage);

                eventService.createEvent(new Event(MessageFormat.format("Failed to expand storage pool {0} due to {1}",
                        updatePoolDiskRequest.getPoolName(),
                        ExceptionUtils.getMessage(expandError)), EventSeverity.ERROR, "Storage Pool", "Expand Pool",
                        updatePoolDiskRequest.getPoolName(), BroadcastMessage.Status.ERROR.name(), userInfo));
            } finally {
                updatePoolRecordInDb(pool);
            }
        });
        return mapper.createObjectNode().put("topic", BroadcastMessage.Topic.DATABASE.name())
                .put("message", "Expanding Pool is in progress");
    }

    /**
     * Returns the first non-blank IP among pools of the given type: the single pool IP when dual
     * mode is off, otherwise the source or target IP by agent type; null when none is found.
     */
    public String getZfsPoolIP(AgentType agentType, PoolType poolType) {
        logger.debug("getZfsPoolIP");
        boolean isDualModeActivated = settingsService.isDualIpModeActivated();
        List<Pool> allPools = getAllPools();

        return allPools.stream()
                .filter(p -> p.getType().equals(poolType.name()))
                .map(p -> !isDualModeActivated ? p.getZfsIp() :
                        agentType == AgentType.Source ? p.getSourceZfsIp() : p.getTargetZfsIp()
                )
                .filter(StringUtils::isNotBlank)
                .findFirst().orElse(null);
    }

    /**
     * In cloud mode returns the FSx root id of the MAIN entry, otherwise the MAIN pool's name;
     * both give an empty string when none exists, which callers test with isBlank. The non-cloud
     * path goes through getAllPools, so every call runs the live zfs and lock lookups.
     */
    public String getMainPoolName() {
        logger.debug("getMainPoolName");

        if(isCloudMode()) {
            return openZfsDao.getAllOpenZfs().stream()
                    .filter(p -> p.getType().equals(PoolType.MAIN.name()))
                    .map(OpenZfs::getRootId)
                    .findFirst().orElse("");
        }

        List<Pool> allPools = getAllPools();
        return allPools.stream()
                .filter(p -> p.getType().equals(PoolType.MAIN.name()))
                .map(Pool::getName)
                .findFirst().orElse("");
    }

    /**
     * There is no cloud branch: the secondary pool name comes from pool records only, and is an
     * empty string when none exists.
     */
    public String getSecondaryPoolName() {
        logger.debug("getSecondaryPoolName");
        List<Pool> allPools = getAllPools();
        return allPools.stream()
                .filter(p -> p.getType().equals(PoolType.SECONDARY.name()))
                .map(Pool::getName)
                .findFirst().orElse("");
    }

    /**
     * Returns the MAIN pool's stored dual IPs even if they are blank; null when there is no MAIN
     * pool.
     */
    public DualZfsIpAddresses getDualZfsIpAddressesFromDb() {
        logger.debug("getDualZfsIpAddresses");
        return getAllPools().stream()
                .filter(p -> p.getType().equals(PoolType.MAIN.name()))
                .findFirst()
                .map(p -> new DualZfsIpAddresses(p.getSourceZfsIp(), p.getTargetZfsIp()))
                .orElse(null);
    }

    /**
     * Finds the pool's entry in the zfs pools information by exact name; returns null when the
     * lookup fails, the list is empty or no entry matches.
     */
    public StorageCapacity getPoolCapacity(String poolName) {
        logger.debug("getPoolCapacity poolName = `{}`", poolName);
        StorageCapacity res = null;
        List<StorageCapacity> poolCapacities;
        try {
            poolCapacities = zfsUtilsService.getPoolsInformation();
        } catch (Exception e) {
            logger.error(MessageFormat.format("Error reading pools capacity: {0}", e.getMessage()));
            poolCapacities = new ArrayList<>(0);
        }
        if (!poolCapacities.isEmpty()) {
            Optional<StorageCapacity> poolCapacity = poolCapacities.stream()
                    .filter(pi -> pi.getName().equals(poolName))
                    .findFirst();
            if (poolCapacity.isPresent()) {
                res = poolCapacity.get();
            } else {
                logger.warn("No information was found for pool '{}'", poolName);
            }
        }
        return res;
    }

    /**
     * Rejects a new pool when no host IP is registered, when the pool count has reached
     * MAXIMUM_NUMBER_OF_POOLS, or when an existing pool shares its name, its type or any disk
     * name. For a full system, names 'a' and 'b' are joined as "a', 'b" and quoted by the pattern
     * into 'a', 'b'.
     */
    private void validateNewPool(CreatePoolRequest request) throws ConflictException {
        logger.debug("validateNewPool {}", request);
        ValidationUtils.validate(request);
        if (Utils.isEmpty(host)) {
            throw new ConflictException(MessageFormat.format("The central server was not registered. " +
                    "Please use \"System Setup\"->\"General\" screen to register it.", new Object[0]));
        }
        List<Pool> allPools;
        synchronized (mutex) {
            allPools = getAllPools();
        }
        // The check fires when exactly MAXIMUM_NUMBER_OF_POOLS records exist.
        if (allPools.size() == MAXIMUM_NUMBER_OF_POOLS) {
            String errorMessage = allPools.stream().map(Pool::getName).collect(Collectors.joining("', '"));
            throw new ConflictException(MessageFormat.format("Maximum number ({0}) of pools is exceeded: ''{1}''", MAXIMUM_NUMBER_OF_POOLS, errorMessage));
        }
        Optional<Pool> optPool = allPools.stream()
                .filter(p -> p.getName().equals(request.getPoolName()))
                .findFirst();
        if (optPool.isPresent()) {
            throw new ConflictException(MessageFormat.format("Pool with name ''{0}'' already exists", request.getPoolName()));
        }
        optPool = allPools.stream()
                .filter(p -> p.getType().equals(request.getType()))
                .findFirst();
        if (optPool.isPresent()) {
            throw new ConflictException(MessageFormat.format("Pool with type ''{0}'' already exists, pool name is ''{1}''", request.getType(), optPool.get().getName()));
        }

        // Disk conflicts are checked by name only, against the names stored in each pool's
        // records.
        List<PoolDisk> allDisks = new ArrayList<>();
        allPools.forEach(p -> allDisks.addAll(p.getDisks()));
        for (PoolDiskDetails disk : request.getDisks()) {
            Optional<PoolDisk> optPoolDisk = allDisks.stream()
                    .filter(d -> d.getName().equals(disk.getName()))
                    .findFirst();
            if (optPoolDisk.isPresent()) {
                throw new ConflictException(MessageFormat.format("Disk with name ''{0}'' already exists in another Pool", disk.getName()));
            }
        }

    }

    /**
     * Synchronized on the service instance. Returns null when the pool has no record, letting
     * destroyPool go on. Otherwise any volume whose source path starts with '/<pool>/', or which
     * has no source path and a target path equal to the pool name, blocks deletion with a
     * ConflictException naming them; two volumes read 'volumes are located there: v1, v2'.
     */
    private synchronized Pool validatePoolToDelete(String poolName) throws ConflictException {
        logger.debug("validatePoolToDelete poolName = `{}`", poolName);
        Objects.requireNonNull(poolName, "poolName must not be null");
        Pool poolToDelete = this.getPoolRecordFromDbByName(poolName);
        if (null == poolToDelete) {
            return null;
        }
        logger.trace("get all volumes from db");
        List<Volume> allVolumes = this.volumeDao.getAllVolumes();
        logger.trace("got all volumes from db: {}", allVolumes);
        String expPoolPath = MessageFormat.format("/{0}/", poolName);
        List<String> volumesName = allVolumes.stream().filter(v -> (v.getSourcePath() != null && v.getSourcePath().startsWith(expPoolPath)) ||
                        ((v.getSourcePath() == null && v.getTargetPath() != null && v.getTargetPath().equals(poolName))))
                .map(Volume::getName).collect(Collectors.toList());
        if (!volumesName.isEmpty()) {
            throw new ConflictException(MessageFormat.format("Can not destroy {0}, because the following volume{1} located there: {2}",
                    poolName, volumesName.size() > 1 ? "s are" : " is", String.join(", ", volumesName)));
        }
        return poolToDelete;
    }

    /**
     * Clears each disk's status, then for every disk id held by the lock manager marks the pool
     * locked and the disk BUSY, or REMOVING when its lock includes REDUCE_POOL. Only disk-level
     * locks count here; the pool-id lock taken by expandPool does not set the locked flag.
     */
    private void setPoolAsLockedAndDisksStatuses(Pool pool) {
        logger.debug("setPoolAsLockedAndDisksStatuses {}", pool);
        pool.setLocked(false);
        for (PoolDisk disk : pool.getDisks()) {
            disk.setStatus(null);
            if (lockManager.isLockedInternalRes(disk.getId())) {
                pool.setLocked(true);
                if (lockManager.getActionsByInternalRes(disk.getId()).contains(LockActionEnum.REDUCE_POOL)) {
                    disk.setStatus(PoolDisk.Status.REMOVING.name());
                } else {
                    disk.setStatus(PoolDisk.Status.BUSY.name());
                }
            }
        }
    }

    private void addPoolRecordToDb(Pool pool) {
        logger.trace("save pool to db: {}", pool);
        poolDao.addPool(pool);
        logger.trace("pool saved to db");
    }

    private List<Pool> getAllPoolRecordsFromDb() {
        logger.trace("get all pools from db");
        List<Pool> allPools = poolDao.getAllPools();
        logger.trace("got all pools from db: {}", allPools);
        return allPools;
    }

    /**
     * Returns null for an unknown name; each caller decides whether that is an error.
     */
    private Pool getPoolRecordFromDbByName(String name) {
        logger.trace("get pool from db: name = `{}`", name);
        final Pool pool = poolDao.getPoolByName(name);
        logger.trace("got pool from db: {}", pool);
        return pool;
    }

    private void updatePoolRecordInDb(Pool pool) {
        logger.trace("update pool in db: {}", pool);
        poolDao.updatePool(pool);
        logger.trace("pool updated in db");
    }

    /**
     * Lists files under searchPath whose names match the regex, descending into every
     * subdirectory.
     */
    public Collection<File> findFilesRecursively(String searchPath, String regexFileFilter) {
        return FileUtils.listFiles(new File(searchPath), new RegexFileFilter(regexFileFilter), DirectoryFileFilter.DIRECTORY);
    }

    /**
     * Copies the file into targetDir under its own file name, replacing an existing file, and
     * reports whether the copy exists afterwards.
     */
    public boolean copyFile(String fileAbsolutePath, String targetDir) throws IOException {
        final Path fileToCopyPath = Paths.get(fileAbsolutePath);
        final Path targetDirPath = Paths.get(targetDir);
        final Path path = Files.copy(fileToCopyPath, targetDirPath.resolve(fileToCopyPath.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        return Files.exists(path);
    }

    public boolean fileExists(String fileAbsolutePath) {
        return Files.exists(Paths.get(fileAbsolutePath));
    }

    /**
     * Returns the used size of the first capacity entry for the path, formatted or as plain bytes;
     * an empty string when nothing is found or any error occurs, since errors are swallowed.
     */
    public String getSnapshotSize(String path, boolean withFormatting) {
        logger.debug("getSnapshotSize `{}`", path);
        String size = "";
        try {
            List<StorageCapacity> snapshotsStorageCapacity;
            if(isCloudMode()) {
                snapshotsStorageCapacity = awsFsxService.getSnapshotsCapacitiesFromFSX(awsFsxService.getVolumeIdFor(path));
            } else {
                snapshotsStorageCapacity = zfsUtilsService.getStorageCapacitiesFromZFS(zfsUtilsService.snapshotsListCommand() + " " + shellQuote(path));
            }
            if (!Utils.isEmpty(snapshotsStorageCapacity)) {
                size = withFormatting ? SystemUtils.formatSize(snapshotsStorageCapacity.get(0).getUsed()) :
                        String.valueOf(snapshotsStorageCapacity.get(0).getUsed());
            }
        } catch (Exception e) {
            //ignore
        }
        return size;
    }

    /**
     * Returns null once the creation task has finished, since the task removes its own entry.
     */
    public Future<?> getPoolProcessFeature(String poolId) {
        logger.debug("getPoolProcessFeature {}", poolId);
        return poolsProcesses.get(poolId);
    }

    /**
     * Sets the record size property on the dataset; both error kinds are wrapped with the path in
     * the message.
     */
    public void volumeRecordSize(String srcPath, String recordSize) throws AccServerException {
        try {
            this.zfsUtilsService.executeBashCommandToString(this.poolUtilsService.setVolumeRecordSize(srcPath, recordSize));
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getMessage());
            throw new AccServerException(MessageFormat.format("Failed to set volume record size for {0}: {1}", srcPath, ExceptionUtils.getMessage(e)), e);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format("Failed to set volume record size for {0}: {1}", srcPath, ExceptionUtils.getMessage(e)), e);
        }
    }

    /**
     * Lets a pool use disks that have grown: it runs the distribution-specific expand steps, then
     * copies the new disk sizes into the record. An unknown pool name fails first; every error is
     * logged at debug level and rethrown.
     */
    public void updatePoolSize(String poolName) throws IOException, InterruptedException {
        try {
            logger.debug("updatePoolSize {}", poolName);
            Pool existingPool = this.getPoolRecordFromDbByName(poolName);
            if(existingPool == null) {
                throw new AccServerException(MessageFormat.format("There is no any existing pool {0}", poolName));
            }
            LinuxDistributive linuxDistributive = LinuxDistributive.define();
            if(linuxDistributive.isRedHatOrCentOs()) {
                autoExpandOnRedHatOrCentos(poolName);
            } else {
                autoExpandOnOtherLinuxDistributive(poolName);
            }
            updatePoolDisksWithNewSize(existingPool);
        } catch (Exception e) {
            logger.debug("Could not update zpool size for pool {} due to error", poolName, e);
            throw e;
        }
    }

    /**
     * Runs the RedHat expand command once per recorded disk path, plus the by-id path from
     * findSpecificPathToDisk when one is found; each failure is logged and the loop moves on.
     */
    private void autoExpandOnRedHatOrCentos(String poolName) {
        logger.debug("autoExpandOnRedHatOrCentos poolName {}", poolName);
        List<PoolDisk> poolDisks = this.getPoolDisksBy(poolName);
        if(CollectionUtils.isEmpty(poolDisks)) {
            logger.debug("There are no disks for pool {} hence nothing to update", poolName);
            return;
        }
        // A set, so adding the by-id path cannot duplicate a recorded name.
        Set<String> pathsToDisk = poolDisks.stream().map(PoolDisk::getName).collect(Collectors.toCollection(HashSet::new));
        String specificPathToDisk = findSpecificPathToDisk(poolName, pathsToDisk);
        if(specificPathToDisk != null) {
            pathsToDisk.add(specificPathToDisk);
            logger.trace("Added specific path to disk {} to other disks", specificPathToDisk);
        }

        for (String pathToDisk : pathsToDisk) {
            try {
                final String autoExpandCommand = poolUtilsService.autoExpandZpoolCommandOnRedHat(poolName, pathToDisk);
                logger.debug("Going to perform auto expand zpool by command {}", autoExpandCommand);
                this.poolUtilsService.executeBashCommandToString(autoExpandCommand);
                logger.debug("Successfully auto expanded disk {} in pool {}", pathToDisk, poolName);
            } catch (Exception ex) {
                logger.debug("Could not auto expand disk {} in pool {} because it had not been expanded, error:", pathToDisk, poolName, ex);
            }
        }
    }

    /**
     * Asks zfs for a disk id candidate for the pool, then scans the full disk-id listing for lines
     * containing the candidate followed by a space. The last token of such a line is a device path
     * whose base name, e.g. 'sdb' from '../../sdb', must occur inside some recorded disk name;
     * then '/dev/disk/by-id/<candidate>' is returned. Any error or no match gives null.
     */
    private String findSpecificPathToDisk(String poolName, Set<String> diskNames) {
        logger.debug("findSpecificPathToDisk poolName {}, diskNames {}", poolName, diskNames);
        String specificPathToDisk = null;
        try {
            final String specificDiskIdCandidateCommand = poolUtilsService.specificDiskIdCommandOnRedHat(poolName);
            final String specificDiskIdCandidate = this.poolUtilsService.executeBashCommandToString(specificDiskIdCandidateCommand);
            if(StringUtils.isBlank(specificDiskIdCandidate)) {
                logger.debug("Could not find specific disk id candidate, output is blank");
                return specificPathToDisk;
            }
            final String allSpecificDiskIdsCommand = poolUtilsService.allDiskIdsCommandOnRedHat();
            final String allSpecificDiskIds = this.poolUtilsService.executeBashCommandToString(allSpecificDiskIdsCommand);
            for (String line : allSpecificDiskIds.split("\n")) {
                if(!line.contains(specificDiskIdCandidate + " ")) {
                    continue;
                }
                String[] parts = line.split(" ");
                String diskPathCandidate = parts[parts.length - 1];
                String diskNameCandidate = diskPathCandidate.contains("/") ? diskPathCandidate.substring(diskPathCandidate.lastIndexOf("/") + 1) : diskPathCandidate;
                if(diskNames.stream().anyMatch(d -> d.contains(diskNameCandidate))) {
                    specificPathToDisk = "/dev/disk/by-id/" + specificDiskIdCandidate;
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("Could not obtain specific disk id for RedHat/Centos due to error", e);
        }

        logger.debug(specificPathToDisk == null ? "Not found specific path to disk for RedHat/Centos": "Found {} specific path to disk for RedHat/Centos", specificPathToDisk);
        return specificPathToDisk;
    }

    /**
     * Runs the generic expand command for the whole pool, then partprobe; a failure in either
     * propagates to updatePoolSize.
     */
    private void autoExpandOnOtherLinuxDistributive(String poolName) throws IOException, InterruptedException {
        logger.debug("autoExpandOnOtherLinuxDistributive poolName {}", poolName);
        final String autoExpandCommand = poolUtilsService.autoExpandZpoolCommand(poolName);
        logger.debug("Going to perform auto expand zpool by command {}", autoExpandCommand);
        this.poolUtilsService.executeBashCommandToString(autoExpandCommand);

        final String partprobeCommand = poolUtilsService.partprobeCommand();
        logger.debug("Going to perform partprobe command by command {}", partprobeCommand);
        poolUtilsService.executeBashCommandToString(partprobeCommand);
    }

    /**
     * Compares each recorded disk size with the server's total for the same name and saves the
     * pool only if at least one changed; disks not found on the server keep their size.
     */
    private void updatePoolDisksWithNewSize(Pool existingPool) throws IOException, InterruptedException {
        final List<StorageCapacity> allDisksOnServer = this.zfsUtilsService.getDisksInformation();
        boolean isPoolChanged = false;
        for (PoolDisk poolDisk : existingPool.getDisks()) {
            Optional<StorageCapacity> maybeDisk = allDisksOnServer.stream().filter(osDisk ->
                    osDisk.getName().equals(poolDisk.getName())).findFirst();
            if (maybeDisk.isPresent() && poolDisk.getSize() != maybeDisk.get().getTotal()) {
                logger.debug("Size of disk {} has been changed from old value {} to new value {}", poolDisk.getName(), poolDisk.getSize(), maybeDisk.get().getTotal());
                poolDisk.setSize(maybeDisk.get().getTotal());
                isPoolChanged = true;
            }
        }
        if(isPoolChanged) {
            updatePoolRecordInDb(existingPool);
            logger.debug("Pool {} has been updated in DB due to its disks size has been changed", existingPool.getName());
        }
    }

    /**
     * Joins the main or secondary pool name with the volume name as '/pool/volume'; with no such
     * pool the result starts with '//'.
     */
    public String buildVolumePath(String volumeName, boolean isMainPool) {
        return MessageFormat.format("/{0}/{1}", isMainPool ? getMainPoolName() : getSecondaryPoolName(), volumeName);
    }

    /**
     * Parses the main pool's free space from text with a unit suffix into GB: '512G' gives 512,
     * '1.5T' gives 1536, '512M' gives 0.5, and otherwise the number before 'K' is divided by 1024
     * twice. The database fits when its size in GB is at most that free space times the configured
     * percent, so 100 GB free at 80% allows 80 GB.
     */
    public AvailableSpaceResponse checkThatDbFitsAvailableSpace(VolumeDbSize volumeDbSize) throws IOException, InterruptedException {
        logger.debug("checkThatDbFitsAvailableSpace");
        final String printedFreeSpaceOnMainPool = zfsUtilsService.executeBashCommandToString(zfsUtilsService.getAvailableStorageSpaceInMainPoolCommand());
        // A negative database size is kept as is rather than converted, so it passes the
        // comparison whenever free space is not negative.
        final double volumeSizeInGb = volumeDbSize.getDbSize() >= 0 ? Utils.bytesToGb(volumeDbSize.getDbSize()) : volumeDbSize.getDbSize();
        final double freeSpaceOnMainPoolInGb;
        if (printedFreeSpaceOnMainPool.contains("G")) {
            freeSpaceOnMainPoolInGb = Double.parseDouble(printedFreeSpaceOnMainPool.substring(0, printedFreeSpaceOnMainPool.indexOf("G")));
        } else if (printedFreeSpaceOnMainPool.contains("T")) {
            freeSpaceOnMainPoolInGb = Double.parseDouble(printedFreeSpaceOnMainPool.substring(0, printedFreeSpaceOnMainPool.indexOf("T"))) * 1024.0;
        } else if (printedFreeSpaceOnMainPool.contains("M")) {
            freeSpaceOnMainPoolInGb = Double.parseDouble(printedFreeSpaceOnMainPool.substring(0, printedFreeSpaceOnMainPool.indexOf("M"))) / 1024.0;
        } else {
            freeSpaceOnMainPoolInGb = Double.parseDouble(printedFreeSpaceOnMainPool.substring(0, printedFreeSpaceOnMainPool.indexOf("K"))) / 1024.0 / 1024.0;
        }
        logger.debug("dbSize {}Gb", volumeSizeInGb);
        logger.debug("Free Space on Main pool {}Gb", freeSpaceOnMainPoolInGb);
        return new AvailableSpaceResponse(volumeSizeInGb <= freeSpaceOnMainPoolInGb * configuration.getAppConfiguration().getRequiredAvailableSpacePercent() / 100,
                volumeSizeInGb, freeSpaceOnMainPoolInGb);
    }

    /**
     * Returns the evacuation progress line for a disk from zpool status output. The section runs
     * from 'remove:' to the next 'config:' line; null is returned when that section mentions
     * 'removal of', when it lacks 'evacuation of' or the disk name, or when no later line holds
     * both 'copied out of' and 'done'. Null input and any exception also give null.
     */
    public static String parseZpoolRemoveProgress(final String zpoolOutput, final String diskName) {
        try {
            if (zpoolOutput == null || diskName == null) return null;
            // нормализуем переносы строк
            final String s = zpoolOutput.replace("\r\n", "\n").replace('\r', '\n');

            // ищем секцию remove
            final int start = s.indexOf("remove:");
            if (start < 0) return null;

            // The section must end at a line starting 'config:'; output without one yields null.
            final int end = s.indexOf("\nconfig:", start);
            if (end < 0) return null;

            final String removeSection = s.substring(start, end).trim();

            // если remove завершён
            final String lower = removeSection.toLowerCase(Locale.ROOT);
            if (lower.contains("removal of")) {
                return null;
            }

            // нас интересуют только строки про evacuation
            if (!lower.contains("evacuation of") || !removeSection.contains(diskName)) {
                return null;
            }

            // берём первую строку прогресса
            final String[] lines = removeSection.split("\n");
            // Starts at index 1 because the first line of the section is the 'remove:' header
            // itself.
            for (int i = 1; i < lines.length; i++) {
                final String line = lines[i].trim();
                if (line.contains("copied out of") && line.contains("done")) {
                    return line;
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Waits for the zvol device '/dev/zvol/<main pool>/<name>': up to 10 seconds polling every 2,
     * then 'udevadm settle', then another 10 seconds. If it is still missing, the volume is
     * deleted and an AccServerException is thrown; a failed delete throws its own exception
     * instead.
     */
    public void waitForVolume(String volumeName) {
        logger.debug("waitLoopForVolume {}", volumeName);
        int sleepSeconds = 2;
        int maxWaitSeconds = 10;

        String volumePath = "/dev/zvol/" + getMainPoolName() + "/" + volumeName;

        if (waitLoopForVolume(volumePath, maxWaitSeconds, sleepSeconds)) {
            return;
        }

        udevadmSettle();

        if (waitLoopForVolume(volumePath, maxWaitSeconds, sleepSeconds)) {
            return;
        }

        try {
            deleteVolume(buildVolumePath(volumeName, true));
        } catch (Exception e) {
            throw new AccServerException(MessageFormat.format("Could not delete volume {0} due to error", volumePath), e);
        }

        throw new AccServerException(
                "ZFS volume has not appeared: " + volumePath +
                        " (waited " + maxWaitSeconds + "s + udevadm settle + " + maxWaitSeconds + "s). Volume was deleted.");
    }

    /**
     * Checks before each sleep and compares with the deadline using <=, so a 10 s wait with 2 s
     * sleeps makes about six checks. An interrupt restores the flag and aborts with
     * AccServerException.
     */
    private boolean waitLoopForVolume(String volumePath, int maxWaitSeconds, int sleepSeconds) {
        long deadlineMillis = System.currentTimeMillis() + maxWaitSeconds * 1000L;
        while (System.currentTimeMillis() <= deadlineMillis) {
            if (existsVolumeBy(volumePath)) {
                return true;
            }
            try {
                Thread.sleep(sleepSeconds * 1000L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new AccServerException("Interrupted while waiting for ZFS volume to appear", ie);
            }
        }
        return false;
    }

    /**
     * Treats the path as present when ls prints anything; stderr goes to /dev/null, and only
     * non-blank output counts.
     */
    private boolean existsVolumeBy (String volumePath) {
        final String output;
        try {
            output = zfsUtilsService.executeBashCommandToString("ls -l " + shellQuote(volumePath) + " 2>/dev/null");
        } catch (IOException | InterruptedException e) {
            logger.error(e.getMessage());
            throw new AccServerException("Failed to run command so that find out whether newly created volume exists or not", e);
        }

        return output != null && !output.trim().isEmpty();
    }

    /**
     * Lets udev finish pending device events so a new zvol node can appear before the second wait.
     */
    private void udevadmSettle() {
        try {
            zfsUtilsService.executeBashCommandToString("sudo udevadm settle");
        } catch (IOException | InterruptedException e) {
            logger.error(e.getMessage());
            throw new AccServerException("Failed to set udevadm settle command", e);
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '"'"' (close,
     * double-quoted quote, reopen), so it's becomes 'it'"'"'s' and the shell reads it as one
     * literal word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Returns the trailing numeric id of an IQN in the line (see IQN_ID_PATTERN), or empty for
     * null or non-matching lines; persistIscsiConfiguration uses a present result to mark the
     * start of a target block.
     */
    public static Optional<String> extractVolumeId(final String line) {
        if (line == null) return Optional.empty();
        final Matcher matcher = IQN_ID_PATTERN.matcher(line);
        return matcher.find() ? Optional.of(matcher.group(1)) : Optional.empty();
    }
}
