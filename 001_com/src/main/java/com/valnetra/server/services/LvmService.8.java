package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.DbScanResultType;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.MaskingPhase;
import com.valnetra.server.enums.MaskingStatus;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.enums.VolumeActionEnum;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.model.VolumeDbSize;
import com.valnetra.server.model.db.DbDefinition;
import com.valnetra.server.model.representation.MaskingProcess;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.dropwizard.util.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.ws.rs.NotFoundException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmService extends BaseService {

    private final static Logger logger = LoggerFactory.getLogger(LvmService.class);

    private final VolumeDao volumeDao;
    private final BroadcastManager broadcastManager;
    private final LockManager lockManager;
    private final DaoAgentService daoAgentService;
    private final PoolService poolService;
    private final HttpUtilsService httpUtilsService;
    private final AdvancedParamsService advancedParamsService;
    private final AuthenticationService authenticationService;
    private final MaskingService maskingService;
    private final ServerAppConfiguration configuration;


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

    public void updateSnapshotWithDbMetadata(String snapshotId, String snapshotName, Volume parentVolume, SourceDatabase sourceDatabase, Vdb vdb, AuthInfo authInfo) {
        if (!isDbScanEligible(sourceDatabase, parentVolume, vdb)) return;
        logger.debug("updateSnapshotWithDbMetadata snapshotId = ''{}'' and sourceDatabaseId = ''{}'' and volumeId = ''{}''", snapshotId, sourceDatabase.getId(), parentVolume.getId());
        DbScanResultType resultType = DbScanResultType.SUCCESS;
        String dbScanErrorDescription = null;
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

}
