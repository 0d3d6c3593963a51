package com.valnetra.server.services;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.ComponentType;
import com.valnetra.server.enums.EventAction;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.SnapshotActionEnum;
import com.valnetra.server.enums.SnapshotActionKey;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeActionKey;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.DbSizeThrirdPartyLibException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.Role;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeDbSize;
import com.valnetra.server.model.VolumeSanctions;
import com.valnetra.server.model.db.DbDefinition;
import com.valnetra.server.utils.LvmPermissionHelper;
import com.valnetra.server.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;
import javax.ws.rs.NotFoundException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(LvmService.class);

    private final VolumeDao volumeDao;
    private final LockManager lockManager;
    private final DaoAgentService daoAgentService;
    private final HttpUtilsService httpUtilsService;
    private final UserPermissionsService userPermissionsService;
    private final AuthenticationService authenticationService;
    private final LvmPermissionHelper lvmPermissionHelper;
    private final ZfsUtilsService zfsUtilsService;

    private final Map<String, String> runningVolumes = new ConcurrentHashMap<>();                    // (src_database_id -> volume_name)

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

    private void updatePitrParametersIfNeed(Volume parentVolume) {
        String sourceDatabaseId = parentVolume.getParentId();
        SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(sourceDatabaseId);
        if (sourceDatabase != null && sourceDatabase.getOraclePitrParameters() != null) {
            Path pitrInitTimestampPath = Paths.get(sourceDatabase.getOraclePitrParameters().getArchiveSource() + "/pitr_arch" + "/pitr_init.timestamp");
            if (Files.exists(pitrInitTimestampPath)) {
                try {
                    String pitrInitTimestampContent = FileUtils.readFileToString(pitrInitTimestampPath.toFile(), StandardCharsets.UTF_8);
                    if (StringUtil.isNotBlank(pitrInitTimestampContent)) {
                        DateTimeFormatter giPitrInitTimestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss XXX");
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

    public void resetNfsServer() throws IOException, InterruptedException {
        zfsUtilsService.resetNfsServer();
        eventService.createEvent(new Event("reset Nfs server has been executed", EventSeverity.INFO, ComponentType.SERVICE, EventAction.SYNCHRONIZATION, "---", "---", EventAction.SYNCHRONIZATION.name(), "SYSTEM"));
    }

    public enum BackupPhase {
        BEGIN("begin"), END("end");

        String label;

        BackupPhase(String label) {
            this.label = label;
        }
    }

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

    private void validateSnapshotActionForUser(Snapshot snapshot, AuthInfo authInfo, SnapshotActionEnum snapshotAction, String message) {
        SnapshotActionKey actionKey = getActionKeyByUserAndSnapshot(snapshot, authInfo);
        List<SnapshotActionEnum> snapshotActions = lvmPermissionHelper.getSnapshotActionsByKey(actionKey);
        if (!snapshotActions.contains(snapshotAction)) {
            throw new AccServerException("You don't have permission for " + message);
        }
    }

    private void validateVolumeActionForUser(Volume volume, AuthInfo authInfo, VolumeActionEnum volumeAction, String message) {
        VolumeActionKey actionKey = getActionKeyByUserAndVolume(volume, authInfo);
        List<VolumeActionEnum> volumeActions = lvmPermissionHelper.getVolumeActions(actionKey);
        if (!volumeActions.contains(volumeAction)) {
            throw new AccServerException("You don't have permission for " + message);
        }
    }
    public void validateVolumeActionForUser(String volumeId, String authToken, VolumeActionEnum volumeAction, String message) {
        validateVolumeActionForUser(getVolume(volumeId), authenticationService.getAuthInfo(authToken), volumeAction, message);
    }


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

    public boolean isGiCreatedFor(String srcDatabaseId) {
        return getVolumes(srcDatabaseId).stream().anyMatch(v -> VolumeType.valueOf(v.getType()).isGiVolume());
    }

    public boolean isGiCreating(String srcDatabaseId) {
        return runningVolumes.containsKey(srcDatabaseId);
    }

}
