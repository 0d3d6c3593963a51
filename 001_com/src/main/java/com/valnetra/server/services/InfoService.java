/*
 * Builds and stores the informational records shown for volumes and virtual databases (VDBs).
 * getInfoByObjectId resolves an id as a volume or a VDB and reads the saved ObjectInfo for it. It
 * then pulls details from source databases, snapshots, destination homes and advanced parameters
 * through the DAOs and assembles label/value pairs into up to three captioned groups: PITR Info,
 * Volume Info and Connection Info. The remaining public methods save, read and delete ObjectInfo
 * records in either info or log storage, chosen by InfoType. getSrcDatabaseForVolume walks from a
 * volume back through snapshots to the volume backed directly by a source database.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.InfoDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.InfoType;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.ObjectInfo;
import com.valnetra.server.model.OraclePitrParameters;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.model.representation.DatabaseConnectionDetails;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.MoreObjects;
import com.google.inject.Inject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.NotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses mapper, settingsService and isCloudMode, which are not declared here and so come from
 * BaseService.
 */
public class InfoService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(InfoService.class);

    /**
     * Display labels. They serve both as keys when searching the saved data array and as labels in
     * the output pairs, so they must match stored labels exactly, because getJsonNodeValue
     * compares them with equals.
     */
    private static final String AGENT_NAME = "Agent's name";
    private static final String HOST = "Host";
    private static final String PORT = "Port";
    private static final String SERVICE = "Service";
    private static final String USERNAME = "Username";
    private static final String USER = "User";
    private static final String PASSWORD = "Password";
    private static final String DATABASES = "Databases";
    private static final String SID = "SID";
    private static final String ORACLE_HOME = "Oracle home";
    private static final String CLUSTER_NAME = "Cluster name";
    private static final String INSTANCE_NAME = "Instance name";
    private static final String DATABASE_NAME = "Database name";
    /**
     * Output label for the destination's Oracle home directory in the ORACLE connection branch.
     */
    private final static String ORA_HOME_DIR = "ORACLE_HOME";
    /**
     * Field names inside each entry of a saved data array: getJsonNodeValue matches on label,
     * reads value and falls back to options.
     */
    private final static String LABEL = "label";
    private final static String VALUE = "value";
    private final static String OPTIONS = "options";
    public static final String EXT_INFO_FIELD = "ext_info";
    public static final String LOG_INFO_FIELD = "log_info";
    public static final String CONNECTION_INFO_FIELD = "connection_info";
    public static final String MYSQL_HOME_DIR = "MySQL Home Dir";
    public static final String OS_USER = "OS User";
    public static final String PXB_BINARIES_PATH = "PXB binaries path";

    /**
     * Separate add, get and delete operations for info records and log records, keyed by the
     * owning object's id.
     */
    private final InfoDao infoDao;
    private final DaoAgentService daoAgentService;
    private final VolumeDao volumeDao;

    /**
     * Guice supplies every dependency; the first three are handed to BaseService.
     */
    @Inject
    public InfoService(ServerAppConfiguration configuration,
                       SettingsService settingsService,
                       EventService eventService,
                       InfoDao infoDao, VolumeDao volumeDao, DaoAgentService daoAgentService) {
        super(configuration, settingsService, eventService);
        this.infoDao = infoDao;
        this.volumeDao = volumeDao;
        this.daoAgentService = daoAgentService;

        logger.debug("{} created", this.getClass().getSimpleName());
    }

    /**
     * Looks up one ObjectInfo by its own record id, not by the owning object's id, and passes back
     * whatever the DAO returns.
     */
    public ObjectInfo getInfoById(String id) {
        if (logger.isDebugEnabled()) {
            logger.debug("getInfoById id = ''{}''", id);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("get objectInfo from db: id = ''{}''", id);
        }
        ObjectInfo info = infoDao.getInfo(id);

        if (logger.isTraceEnabled()) {
            logger.trace("got objectInfo from db: {}", info);
        }

        return info;
    }

    /**
     * Returns null only when the id matches neither a volume nor a VDB. Otherwise it returns an
     * array of caption nodes in the order PITR Info (if non-empty), Volume Info, Connection Info
     * (if non-empty). Any exception while the pairs are gathered is logged, and the array built so
     * far is returned, so a failure before the groups are added yields an empty array.
     */
    public ArrayNode getInfoByObjectId(String objectId) {
        logger.debug("getInfoByObjectId objectId = ''{}''", objectId);
        // try to get object as volume first, then as vdb
        Volume volume = getVolumeRecordById(objectId);
        Vdb vdb;
        logger.trace("get vdb from db: id = ''{}''", objectId);

        // Both lookups run whatever the first one returned, so either kind of id is accepted.
        vdb = volumeDao.getVdb(objectId);

        logger.trace("got vdb from db: {}", vdb);

        if (null == volume && null == vdb) {
            return null;
        }

        logger.trace("get objectInfo from db: id = ''{}''", objectId);
        // May be null; the saved-data branch below checks for that before reading it.
        ObjectInfo objectInfo = infoDao.getInfoByObjectId(objectId);

        logger.trace("got objectInfo from db: {}", objectInfo);

        // object is the volume when one matched, otherwise the VDB, and its name, description and
        // times are read reflectively so one path serves both types. For a VDB, volume is then
        // replaced by its backing volume.
        Object object = MoreObjects.firstNonNull(volume, vdb);
        if (null == volume) {
            volume = getVolumeRecordById(vdb.getVolumeId());
        }

        ArrayNode resultInfo = mapper.createArrayNode();

        try {
            List<Pair<String, String>> volumeInfo = new ArrayList<>();
            List<Pair<String, String>> pitrInfo = new ArrayList<>();
            List<Pair<String, String>> connectionInfo = new ArrayList<>();

            // invokeExactMethod needs a public no-arg getter with exactly this name on the
            // object's class; a missing method or a failed cast ends in the outer catch.
            volumeInfo.add(Pair.of("Name", (String) MethodUtils.invokeExactMethod(object, "getName")));
            volumeInfo.add(Pair.of("Description", (String) MethodUtils.invokeExactMethod(object, "getDescription")));

            // The volume's parent id may name either a snapshot or a source database. A snapshot
            // lookup failure is swallowed and treated as no snapshot, and only then is the parent
            // looked up as a source database.
            String parentId = volume.getParentId();
            Snapshot snapshot = null;
            SourceDatabase sourceDatabase = null;
            try {
                snapshot = volumeDao.getSnapshot(parentId);
            } catch (Exception ignored) {
            }

            if (null != snapshot) {
                volumeInfo.add(Pair.of("Snapshot", snapshot.getName()));
            } else {
                sourceDatabase = daoAgentService.getSourceDatabase(parentId);
            }

            volumeInfo.add(Pair.of("Created at", MethodUtils.invokeExactMethod(object, "getCreatedAt").toString()));

            // volume is null here only when a VDB's backing volume was not found; then every
            // volume-specific pair is skipped.
            if (null != volume) {
                // Types outside these six show a refresh schedule; the six show Updated at
                // instead.
                if (!volume.getType().equals(VolumeType.GI_RMAN.name())
                        && !volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name())
                        && !volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name())
                        && !volume.getType().equals(VolumeType.MYSQL_GI_XTRA_BACKUP.name())
                        && !volume.getType().equals(VolumeType.RDS_MYSQL_GI.name())
                        && !volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
                    ObjectNode refreshSchedule = null;

                    // GI_LIVE takes its schedule from the source database and CLONE from the
                    // volume itself; any other type leaves it null and adds nothing.
                    if (volume.getType().equals(VolumeType.GI_LIVE.name())) {
                        refreshSchedule = sourceDatabase.getRefreshSchedule();
                    } else if (volume.getType().equals(VolumeType.CLONE.name())) {
                        refreshSchedule = volume.getRefreshSchedule();
                    }

                    if (null != refreshSchedule) {
                        // asInt(0) turns a non-numeric count into 0, and a count of zero or less
                        // adds no pair. Example: count 3 with interval "HOURS" gives "3 hours".
                        int count = refreshSchedule.get("count").asInt(0);

                        if (count > 0) {
                            String interval = refreshSchedule.get("interval").asText();
                            volumeInfo.add(Pair.of("Snapshot interval",
                                    String.valueOf(count) + " "
                                            + interval.toLowerCase()));
                        }
                    }
                } else {
                    volumeInfo.add(Pair.of("Updated at", MethodUtils.invokeExactMethod(object, "getUpdatedAt").toString()));
                }

                // Stays UNKNOWN unless both timestamps are positive. Both getter results are
                // stringified and parsed as long, so a null or non-numeric value lands in the
                // catch and the error text is shown instead. Example: start 1000 and end 61000
                // give 60000 ms, passed to Utils.formatTimeFromMsec.
                String msg = "UNKNOWN";
                try {
                    long startActivationTime = Long.parseLong(MethodUtils.invokeExactMethod(object, "getStartActivationTime").toString());
                    long endActivationTime = Long.parseLong(MethodUtils.invokeExactMethod(object, "getEndActivationTime").toString());
                    if (startActivationTime > 0 && endActivationTime > 0) {
                        msg = Utils.formatTimeFromMsec(endActivationTime - startActivationTime);
                    }
                } catch (Exception e) {
                    msg = "Error during Calc:" + e.getMessage();
                }
                volumeInfo.add(Pair.of("Overall execution time", msg));

                // Non-null only for VDBs; later branches use it to tell a VDB from a plain volume.
                DstDBHome dstDBHome = null;
                if (Objects.nonNull(vdb)) {
                    dstDBHome = daoAgentService.getDstDbHome(vdb.getDstDbHomeId());

                    // A non-blank suffix replaces the last path segment. Example: "/mnt/data/vol1"
                    // with suffix "vdb2" gives "/mnt/data/vdb2". With no slash in the path,
                    // lastIndexOf returns -1 and the result is the suffix alone.
                    String targetPath = StringUtils.isBlank(vdb.getDstPathSuffix()) ? volume.getTargetPath() : volume.getTargetPath().substring(0, volume.getTargetPath().lastIndexOf("/") + 1) + vdb.getDstPathSuffix();
                    String storagePath = volume.getSourcePath();
                    String dstAgentTargetPath = targetPath;

                    // For MSSQL destinations both shown paths switch to backslashes, for example
                    // /a/b becomes \a\b; the stored values are unchanged.
                    if (VdbType.MSSQL == dstDBHome.getType()) {
                        storagePath = storagePath.replace("/", "\\"); //ALWAYS SHOW WINDOWS PATH STANDART for MSSQL only
                        dstAgentTargetPath = dstAgentTargetPath.replace("/", "\\");
                    }

                    volumeInfo.add(Pair.of("Storage path", storagePath));
                    volumeInfo.add(Pair.of("Target path", dstAgentTargetPath));
                } else {
                    // When the parent was a snapshot, no source database has been found yet, so
                    // the snapshot chain is walked. A broken chain throws NotFoundException, which
                    // the outer catch logs.
                    if (Objects.isNull(sourceDatabase)) {
                        sourceDatabase = this.getSrcDatabaseForVolume(volume.getId());
                    }

                    String storagePath;
                    // Only these four MSSQL source types get a backslash storage path; a null
                    // source database keeps the path as stored.
                    if (Objects.nonNull(sourceDatabase) && ((SourceDatabaseType.MSSQL_GI_LIVE.name()).equals(sourceDatabase.getType())
                            || SourceDatabaseType.MSSQL_GI_NATIVE_BACKUP.name().equals(sourceDatabase.getType())
                            || SourceDatabaseType.RDS_MSSQL_GI_BACKUP.name().equals(sourceDatabase.getType())
                            || SourceDatabaseType.AZURE_MSSQL_GI_BACKUP.name().equals(sourceDatabase.getType()))) {
                        storagePath = volume.getSourcePath().replace("/", "\\"); //ALWAYS SHOW WINDOWS PATH STANDART for MSSQL only
                    } else {
                        storagePath = volume.getSourcePath();
                    }

                    volumeInfo.add(Pair.of("Storage path", storagePath));
                }

                // The pair value is a JSON string holding the snapshot's parent id, id and name,
                // rather than plain text.
                if (Objects.nonNull(snapshot)) {
                    ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
                    objectNode.put("parentId", snapshot.getParentId());
                    objectNode.put("snapshotId", snapshot.getId());
                    objectNode.put("snapshotName", snapshot.getName());
                    volumeInfo.add(Pair.of("From snapshot", objectNode.toString()));
                }

                // Outside cloud mode, CLONE and DUPLICATE volumes report their own encryption and
                // scan flags. A volume has one type, so at most one of these blocks adds them.
                if (!isCloudMode()) {
                    if (VolumeType.CLONE.name().equals(volume.getType())) {
                        volumeInfo.add(Pair.of("Encrypted", volume.isEncryptionEnabled() ? "Yes" : "No"));
                        volumeInfo.add(Pair.of("Analyze Snapshots", volume.isDbScanEnabled() ? "Yes" : "No"));
                    }

                    if (VolumeType.DUPLICATE.name().equals(volume.getType())) {
                        volumeInfo.add(Pair.of("Encrypted", volume.isEncryptionEnabled() ? "Yes" : "No"));
                        volumeInfo.add(Pair.of("Analyze Snapshots", volume.isDbScanEnabled() ? "Yes" : "No"));
                    }
                }

                // Any type whose name contains the substring GI takes the flags from the source
                // database, showing No when none was found, and always reports DB size.
                if (volume.getType().contains("GI")) {
                    if (!isCloudMode()) {
                        volumeInfo.add(Pair.of("Encrypted", sourceDatabase != null && sourceDatabase.isEncryptionEnabled() ? "Yes" : "No"));
                        volumeInfo.add(Pair.of("Analyze Snapshots", sourceDatabase != null && sourceDatabase.isDbScanEnabled() ? "Yes" : "No"));
                    }

                    volumeInfo.add(Pair.of("DB size", String.valueOf(volume.getDbSize())));

                    if (volume.getDbSizeErrorDescription() != null) {
                        volumeInfo.add(Pair.of("DB size error description", volume.getDbSizeErrorDescription()));
                    }
                }

                // PITR pairs come from the source's Oracle PITR parameters, only for GI_RMAN and
                // GI_RMAN_STANDBY. Example: archive source "/arch" is shown as "/arch/pitr_arch".
                if (Objects.nonNull(sourceDatabase) && sourceDatabase.getOraclePitrParameters() != null
                        && (volume.getType().equals(VolumeType.GI_RMAN.name()) || volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name()))) {
                    OraclePitrParameters oraclePitrParameters = sourceDatabase.getOraclePitrParameters();

                    if (oraclePitrParameters.getArchiveSource() != null) {
                        pitrInfo.add(Pair.of("Archive file location", oraclePitrParameters.getArchiveSource() + "/pitr_arch"));
                    }
                    if (oraclePitrParameters.getRetentionDays() != null) {
                        pitrInfo.add(Pair.of("Archive Retention days", String.valueOf(oraclePitrParameters.getRetentionDays())));
                    }
                    if (oraclePitrParameters.getInitTimestamp() != null) {
                        pitrInfo.add(Pair.of("Archive logs start from", oraclePitrParameters.getInitTimestamp()));
                    }
                }

                // Connection info has three sources. GI_LIVE reads live details from the source
                // database and agent, with the password masked as one asterisk per character (abc
                // becomes ***). The four backup types in the else-if condition use agent details
                // only. All other types read the saved ObjectInfo data.
                if (volume.getType().equals(VolumeType.GI_LIVE.name())) {
                    DatabaseConnectionDetails connectionDetails = grabConnectionInformation(volume);

                    connectionInfo.add(Pair.of(AGENT_NAME, connectionDetails.getAgentsName()));
                    connectionInfo.add(Pair.of(HOST, connectionDetails.getHost()));
                    connectionInfo.add(Pair.of(PORT, String.valueOf(connectionDetails.getPort())));
                    connectionInfo.add(Pair.of(SERVICE, connectionDetails.getService()));
                    connectionInfo.add(Pair.of(USERNAME, connectionDetails.getUsername()));
                    if (Objects.nonNull(connectionDetails.getPassword())) {
                        connectionInfo.add(Pair.of(PASSWORD, connectionDetails.getPassword().replaceAll(".", "*")));
                    }
                } else if (!volume.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name())
                        && !volume.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name())
                        && !volume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name())
                        && !volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
                    // get DB info from our DB if exists
                    if (null != objectInfo) {
                        JsonNode dataNode = null;
                        try {
                            // The saved data's first element is an array of caption nodes, and the
                            // first node's data array holds the label/value entries. Any shape
                            // mismatch is logged and leaves dataNode null, which skips every
                            // saved-data pair.
                            dataNode = objectInfo.getData().get(0).get(0).get("data");
                        } catch (Exception e) {
                            logger.warn(e.getMessage());
                        }

                        if (null != dataNode) {
                            // For RAC-to-RAC destinations, the saved data holds either a single
                            // agent/host entry or numbered ones.
                            if (Objects.nonNull(dstDBHome) && dstDBHome.isRacToRacExecution()) {
                                String agentNameValue = getJsonNodeValue(dataNode, AGENT_NAME);
                                String hostValue = getJsonNodeValue(dataNode, HOST);

                                if (Objects.nonNull(agentNameValue) || Objects.nonNull(hostValue)) {
                                    connectionInfo.add(Pair.of(AGENT_NAME, agentNameValue));
                                    connectionInfo.add(Pair.of(HOST, hostValue));
                                } else {
                                    // RAC nodes are stored with numbered labels: "1.Host", "2.Host", ...
                                    int index = 1;
                                    // Example: entries 1.Agent's name, 1.Host, 2.Agent's name and
                                    // 2.Host give four pairs, and the loop stops at index 3, where
                                    // both are absent. An index with only one of the two still
                                    // counts; its null half is filtered out before output.
                                    do {
                                        String agentNameLabel = index + "." + AGENT_NAME;
                                        String hostLabel = index + "." + HOST;
                                        try {
                                            agentNameValue = getJsonNodeValue(dataNode, agentNameLabel);
                                            hostValue = getJsonNodeValue(dataNode, hostLabel);
                                            if (Objects.nonNull(agentNameValue) || Objects.nonNull(hostValue)) {
                                                connectionInfo.add(Pair.of(agentNameLabel, agentNameValue));
                                                connectionInfo.add(Pair.of(hostLabel, hostValue));
                                                index++;
                                            } else {
                                                break;
                                            }
                                        } catch (Exception e) {
                                            break;
                                        }
                                    } while (!Objects.isNull(agentNameValue) || !Objects.isNull(hostValue));
                                }

                                // One port is shown for all RAC nodes.
                                connectionInfo.add(Pair.of(PORT, getJsonNodeValue(dataNode, PORT)));
                            } else {
                                connectionInfo.add(Pair.of(AGENT_NAME, getJsonNodeValue(dataNode, AGENT_NAME)));
                                // A local_listener advanced parameter of the form host:port, such
                                // as db1:1522, overrides the saved host and port. A value without
                                // exactly one colon, or with an empty side, falls back to the
                                // saved values.
                                Optional<VolumeAdvancedParameter> localListener = volumeDao.getVolumeAdvancedParameters(volume.getId()).stream()
                                        .filter(p -> p.getName().equals("local_listener")).findFirst();
                                String host = null;
                                String port = null;

                                if (localListener.isPresent()) {
                                    String advValue = localListener.get().getValue();
                                    String[] parts = advValue.split(":");
                                    if (parts.length == 2) {
                                        host = parts[0];
                                        port = parts[1];
                                    }
                                }

                                if (Utils.isEmpty(host) || Utils.isEmpty(port)) {
                                    connectionInfo.add(Pair.of(HOST, getJsonNodeValue(dataNode, HOST)));
                                    connectionInfo.add(Pair.of(PORT, getJsonNodeValue(dataNode, PORT)));
                                } else {
                                    connectionInfo.add(Pair.of(HOST, host));
                                    connectionInfo.add(Pair.of(PORT, port));
                                }
                            }

                            // The destination home's type chooses the remaining labels. POSTGRES
                            // shows the stored SID as the cluster name. It also shows user and
                            // password only when the source database, resolved from the VDB's
                            // volume if not yet known, has the PG native backup type.
                            if (Objects.nonNull(dstDBHome)) {
                                switch (dstDBHome.getType()) {
                                    case POSTGRES:
                                        connectionInfo.add(Pair.of(CLUSTER_NAME, getJsonNodeValue 
                                        (dataNode, SID)));
                                        if (sourceDatabase == null) {
                                            sourceDatabase = getSrcDatabaseForVolume(vdb.getVolumeId());
                                        }
                                        if (sourceDatabase.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
                                            connectionInfo.add(Pair.of(USERNAME, getJsonNodeValue(dataNode, USER)));
                                            connectionInfo.add(Pair.of(PASSWORD, getJsonNodeValue(dataNode, PASSWORD)));
                                        }

                                        break;
                                    // ORACLE shows SID or service as chosen by showSidAsService,
                                    // plus the destination home directory.
                                    case ORACLE:
                                        showSidAsService(dataNode, connectionInfo);
                                        connectionInfo.add(Pair.of(ORA_HOME_DIR, dstDBHome.getDbHomeDir()));
                                        break;
                                    // MSSQL takes the instance name from the VDB; the database
                                    // name is stored under the SID label.
                                    case MSSQL:
                                        connectionInfo.add(Pair.of(INSTANCE_NAME, vdb.getInstanceName()));
                                        connectionInfo.add(Pair.of(DATABASE_NAME, getJsonNodeValue(dataNode, SID)));
                                        break;
                                    // MYSQL shows home directory and OS user. MYSQL_GI_XTRA_BACKUP
                                    // sources add the binaries path, and these sources plus
                                    // RDS_MYSQL_GI add the destination host. The username is a
                                    // fixed literal, not the saved one.
                                    case MYSQL:
                                        if (sourceDatabase == null) {
                                            sourceDatabase = getSrcDatabaseForVolume(vdb.getVolumeId());
                                        }
                                        connectionInfo.add(Pair.of(MYSQL_HOME_DIR, dstDBHome.getDbHomeDir()));
                                        connectionInfo.add(Pair.of(OS_USER, dstDBHome.getOsUser()));
                                        if (sourceDatabase.getType().equals(SourceDatabaseType.MYSQL_GI_XTRA_BACKUP.name())) {
                                            connectionInfo.add(Pair.of(PXB_BINARIES_PATH, dstDBHome.getPxbBinariesPath()));
                                        }
                                        if (sourceDatabase.getType().equals(SourceDatabaseType.MYSQL_GI_XTRA_BACKUP.name()) || sourceDatabase.getType().equals(SourceDatabaseType.RDS_MYSQL_GI.name())) {
                                        	connectionInfo.add(Pair.of(HOST, dstDBHome.getHost()));
                                        }
                                        connectionInfo.add(Pair.of(USERNAME, "valnetra"));
                                        connectionInfo.add(Pair.of(PASSWORD, getJsonNodeValue 
                                        (dataNode, PASSWORD)));
                                        break;
                                    // Any other destination type throws into the outer catch, and
                                    // the response comes back empty.
                                    default:
                                        throw new UnsupportedOperationException();
                                }
                            } else {
                                // A plain volume has no destination home, so only the SID or
                                // service is shown.
                                showSidAsService(dataNode, connectionInfo);
                            }

                            // MYSQL has already added its credentials. Other cases add the saved
                            // user and password unless the backing volume's chain leads to a PG
                            // native backup source. A saved user of sys is shown as system.
                            if (dstDBHome == null || dstDBHome.getType() != VdbType.MYSQL) {
                                SourceDatabase giSourceDatabase = getSrcDatabaseForVolume(volume.getId());
                                boolean doHide = giSourceDatabase != null && VolumeType.PG_GI_NATIVE_BACKUP.name().equals(giSourceDatabase.getType());
                                if (!doHide) {
                                    connectionInfo.add(Pair.of(USERNAME, replaceUsername 
                                    (getJsonNodeValue(dataNode, USER))));
                                    connectionInfo.add(Pair.of(PASSWORD, getJsonNodeValue(dataNode, PASSWORD)));
                                }
                            }
                            // Databases is shown only when present and non-blank.
                            String databases = getJsonNodeValue(dataNode, DATABASES);
                            if (StringUtils.isNotBlank(databases)) {
                                connectionInfo.add(Pair.of(DATABASES, databases));
                            }
                            // If any caption in the first group is Pitr Info, the caption node at
                            // position 1 is read as the PITR data, and each of its entries is
                            // copied as a label/value pair.
                            if (objectInfo.getData().get(0).findValuesAsText("caption").contains("Pitr Info")) {
                                JsonNode pitrNode = objectInfo.getData().get(0).get(1).get("data");
                                pitrNode.forEach((n)-> pitrInfo.add(Pair.of(n.get(LABEL).asText(),n.get(VALUE).asText())));
                            }
                        }
                    }
                } else {
                    // Backup types show the source agent's name and host. PG_GI_NATIVE_BACKUP also
                    // shows the staging port and OS user, which grabConnectionInformation fills
                    // for that type.
                    DatabaseConnectionDetails connectionDetails = grabConnectionInformation(volume);

                    connectionInfo.add(Pair.of(AGENT_NAME, connectionDetails.getAgentsName()));
                    connectionInfo.add(Pair.of(HOST, connectionDetails.getHost()));
                    if (volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
                        connectionInfo.add(Pair.of(PORT, String.valueOf(connectionDetails.getPort())));
                        connectionInfo.add(Pair.of(OS_USER, connectionDetails.getOsUser()));
                    }
                }
            }


            // Order of groups in the result: PITR Info, Volume Info, Connection Info.
            if (!pitrInfo.isEmpty()) {
                resultInfo.add(Utils.createUIResponseNode("PITR Info", pitrInfo));
            }

            resultInfo.add(Utils.createUIResponseNode("Volume Info", volumeInfo));

            if (!connectionInfo.isEmpty()) {
                // A port of "0" means none and is dropped, as is any pair whose value is null,
                // such as a Service label the saved data lacked.
                connectionInfo.removeIf(info -> info.getLeft().equals(PORT) && "0".equals(info.getRight()));
                connectionInfo.removeIf(info -> Objects.isNull(info.getRight()));
                resultInfo.add(Utils.createUIResponseNode("Connection Info", connectionInfo));
            }

        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
        }

        return resultInfo;
    }

    /**
     * When no saved service exists, the SID value is shown under the Service label; otherwise SID
     * and Service are each shown under their own labels.
     */
    private void showSidAsService(JsonNode dataNode, List<Pair<String, String>> connectionInfo) {
        if (Objects.isNull(getJsonNodeValue(dataNode, SERVICE))) {
            connectionInfo.add(Pair.of(SERVICE, getJsonNodeValue(dataNode, SID)));
        } else {
            connectionInfo.add(Pair.of(SID, getJsonNodeValue(dataNode, SID)));
            connectionInfo.add(Pair.of(SERVICE, getJsonNodeValue(dataNode, SERVICE)));
        }
    }

    /**
     * Linear scan of an array of label entries. It returns the first match's value as text, or its
     * options as text when value is absent, or null when no entry matches. An entry without a
     * label field throws NullPointerException, which the callers' outer catch handles.
     */
    private String getJsonNodeValue(JsonNode node, String label) {
        for (int index = 0; index < node.size(); index++) {
            if (label.equals(node.get(index).get(LABEL).asText())) {
                JsonNode value = node.get(index).get(VALUE);
                JsonNode options = node.get(index).get(OPTIONS);
                if (Objects.nonNull(value)) return value.asText();
                if (Objects.nonNull(options)) return options.asText();
            }
        }
        return null;
    }

    /**
     * Turns sys, in any letter case, into system; blank or null values pass through unchanged.
     */
    private String replaceUsername(String value) {
        if (StringUtils.isNotBlank(value) && value.equalsIgnoreCase("sys")) {
            return "system";
        }
        return value;
    }

    /**
     * Returns the text of the second entry's value in the first caption node's data of the log
     * record. It returns null when the record is missing or shaped differently, after logging a
     * warning.
     */
    public String getLogInfoByObjectId(String objectId) {
        if (logger.isDebugEnabled()) {
            logger.debug("getLogInfoByObjectId objectId = ''{}''", objectId);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("get volume from db: id = ''{}''", objectId);
        }

        String result = null;

        if (logger.isTraceEnabled()) {
            logger.trace("get objectLog from db: id = ''{}''", objectId);
        }
        ObjectInfo objectInfo = infoDao.getLogByObjectId(objectId);

        if (logger.isTraceEnabled()) {
            logger.trace("got objectLog from db: {}", objectInfo);
        }

        try {
            result = objectInfo.getData().get(0).get(0).get("data").get(1).get("value").asText();
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }

        return result;
    }

    /**
     * Treats the volume's parent id as a source database id. A missing source database or agent
     * throws NullPointerException, since both are dereferenced. For PG_GI_NATIVE_BACKUP, the
     * staging database's port replaces the source port and its OS user is added.
     */
    public DatabaseConnectionDetails grabConnectionInformation(Volume volume) {
        logger.debug("grabConnectionInformation {}", volume);

        logger.trace("get srcDatabase from db: id = ''{}''", volume.getParentId());
        SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(volume.getParentId());
        logger.trace("got srcDatabase from db: {}", sourceDatabase);

        logger.trace("get srcAgent from db: id = ''{}''", sourceDatabase.getAgentId());
        Agent giAgent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
        logger.trace("got srcAgent from db: {}", giAgent);

        DatabaseConnectionDetails databaseConnectionDetails = new DatabaseConnectionDetails()
                .setAgentsName(giAgent.getName())
                .setHost(giAgent.getHost())
                .setPort(sourceDatabase.getDbPort())
                .setUsername(sourceDatabase.getDbUser())
                .setPassword(sourceDatabase.getDbPassword())
                .setService(sourceDatabase.getDbService());
        if (VolumeType.PG_GI_NATIVE_BACKUP.name().equals(volume.getType())) {
            databaseConnectionDetails.setPort(sourceDatabase.getPgNativeBackupParameters().getStagingDbParameters().getPort());
            databaseConnectionDetails.setOsUser(sourceDatabase.getPgNativeBackupParameters().getStagingDbParameters().getOsUser());
        }
        return databaseConnectionDetails;
    }


    /**
     * Assigns a fresh id only when none is set, mutating the passed object, then writes it to info
     * or log storage by type. Any other InfoType saves nothing but still returns the object.
     */
    public ObjectInfo saveObjectInfo(ObjectInfo objectInfo, InfoType type) {
        if (logger.isDebugEnabled()) {
            logger.debug("saveObjectInfo {}, {}", objectInfo, type);
        }

        if (Utils.isEmpty(objectInfo.getId())) {
            objectInfo.setId(settingsService.getNewId());
        }

        switch (type) {
            case EXTRA_INFO:
                addInfoRecordToDb(objectInfo);
                break;
            case LOG_INFO:
                addLogRecordToDb(objectInfo);
                break;
            default:
                break;
        }

        return objectInfo;
    }

    /**
     * Always creates a new record with a fresh id and the given array as its data; storage is
     * chosen by type as in the other overload.
     */
    public ObjectInfo saveObjectInfo(String objectId, ArrayNode info, InfoType type) {
        if (logger.isDebugEnabled()) {
            logger.debug("saveObjectInfo objectId = ''{}'', {}, {}", objectId, info, type);
        }

        ObjectInfo objectInfo = new ObjectInfo();

        objectInfo.setId(settingsService.getNewId());
        objectInfo.setObjectId(objectId);
        objectInfo.setData(info);

        switch (type) {
            case EXTRA_INFO:
                addInfoRecordToDb(objectInfo);
                break;
            case LOG_INFO:
                addLogRecordToDb(objectInfo);
                break;
            default:
                break;
        }

        return objectInfo;
    }

    /**
     * Deletes by owning object id from the store chosen by type; any other InfoType deletes
     * nothing.
     */
    public void deleteObjectInfo(String objectId, InfoType type) {
        if (logger.isDebugEnabled()) {
            logger.debug("deleteObjectInfo objectId = ''{}'', {}", objectId, type);
        }

        switch (type) {
            case EXTRA_INFO:
                if (logger.isTraceEnabled()) {
                    logger.trace("remove objectInfo from db: id = ''{}''", objectId);
                }
                infoDao.deleteInfoByObjectId(objectId);

                if (logger.isTraceEnabled()) {
                    logger.trace("objectInfo removed from db: id = ''{}''", objectId);
                }

                break;
            case LOG_INFO:
                if (logger.isTraceEnabled()) {
                    logger.trace("remove objectLog from db: id = ''{}''", objectId);
                }

                infoDao.deleteLogByObjectId(objectId);

                if (logger.isTraceEnabled()) {
                    logger.trace("objectLog removed from db");
                }

                break;
            default:
                break;
        }
    }


    /**
     * Plain volume lookup with trace logging; the result may be passed on as null, and
     * getInfoByObjectId checks for that.
     */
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

    /**
     * Writes to info storage; the record's id must already be set by the caller.
     */
    private void addInfoRecordToDb(ObjectInfo objectInfo) {
        if (logger.isTraceEnabled()) {
            logger.trace("save objectInfo to db: {}", objectInfo);
        }
        infoDao.addInfo(objectInfo);

        if (logger.isTraceEnabled()) {
            logger.trace("objectInfo saved to db");
        }
    }

    /**
     * Writes to log storage; the record's id must already be set by the caller.
     */
    private void addLogRecordToDb(ObjectInfo objectInfo) {
        if (logger.isTraceEnabled()) {
            logger.trace("save objectLog to db: {}", objectInfo);
        }

        infoDao.addLog(objectInfo);

        if (logger.isTraceEnabled()) {
            logger.trace("objectLog saved to db");
        }
    }

    /**
     * Walks up from a volume to the one whose parent is a source database. Example: a clone whose
     * parent snapshot belongs to a GI_RMAN volume takes one step, from the snapshot to that
     * volume, whose parent id is then looked up as the source database. A missing volume or
     * snapshot at any step throws NotFoundException.
     */
    private SourceDatabase getSrcDatabaseForVolume(String volumeId) {
        logger.debug("getSrcDatabaseIdForVolume volumeId = ''{}''", volumeId);

        Volume volume = getVolume(volumeId);

        if (null == volume) {
            throw new NotFoundException(MessageFormat.format("The volume with id ''{0}'' was not found", volumeId));
        }

        // walk up the snapshot chain until a volume directly backed by a source database is found
        while (!volume.getType().equals(VolumeType.GI_LIVE.name())
                && !volume.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name())
                && !volume.getType().equals(VolumeType.GI_RMAN.name())
                && !volume.getType().equals(VolumeType.GI_RMAN_STANDBY.name())
                && !volume.getType().equals(VolumeType.DUPLICATE.name())
                && !volume.getType().equals(VolumeType.RDS_ORA_GI_RMAN.name())
                && !volume.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name())
                && !volume.getType().equals(VolumeType.AZURE_MSSQL_GI_BACKUP.name())
                && !volume.getType().equals(SourceDatabaseType.MYSQL_GI_XTRA_BACKUP.name())
                && !volume.getType().equals(SourceDatabaseType.RDS_MYSQL_GI.name())
                && !volume.getType().equals(VolumeType.PG_GI_NATIVE_BACKUP.name())) {
            final Snapshot snapshot = getSnapshot(volume.getParentId());
            if (null == snapshot) {
                throw new NotFoundException(MessageFormat.format("Can not find snapshot for volume with id ''{0}''", volume.getId()));
            }

            volume = getVolume(snapshot.getParentId());
            if (null == volume) {
                throw new NotFoundException(MessageFormat.format("Can not find volume with id ''{0}''", snapshot.getParentId()));
            }
        }

        // At a stopping type, the volume's parent id is taken to be the source database id.
        String srcDatabaseId = volume.getParentId();
        return daoAgentService.getSourceDatabase(srcDatabaseId);
    }

    /**
     * Same lookup as getVolumeRecordById, with debug logging added.
     */
    private Volume getVolume(String id) {
        if (logger.isDebugEnabled()) {
            logger.debug("getVolume id = ''{}''", id);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("get volume from db: id = ''{}''", id);
        }

        Volume volume = volumeDao.getVolume(id);

        if (logger.isTraceEnabled()) {
            logger.trace("got volume from db: {}", volume);
        }

        return volume;
    }

    /**
     * Unlike the snapshot lookup in getInfoByObjectId, exceptions from this one are not swallowed
     * and reach the caller.
     */
    private Snapshot getSnapshot(String id) {
        if (logger.isDebugEnabled()) {
            logger.debug("getSnapshot id = ''{}''", id);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("get snapshot from db: id = ''{}''", id);
        }

        Snapshot snapshot = volumeDao.getSnapshot(id);

        if (logger.isTraceEnabled()) {
            logger.trace("got snapshot from db: {}", snapshot);
        }

        return snapshot;
    }
}
