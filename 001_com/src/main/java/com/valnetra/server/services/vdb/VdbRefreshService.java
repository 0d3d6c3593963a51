/*
 * Refreshes a VDB in the background. It collects the CLONE volumes in the snapshot tree around the
 * VDB's volume and goes on only when the list of non-failed ids holds nothing but the VDB's id. It
 * then stops the related VDBs, deletes the related volumes and recreates the VDB from the newest
 * snapshot with its old settings. When the source database carries refresh metadata, a store
 * volume is created first and its id and path go to the stop and create calls. The store volume is
 * deleted again if creation fails. Each stop and delete runs on a worker thread that is joined
 * before the next starts, so every step runs in turn.
 */
package com.valnetra.server.services.vdb;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.VdbRefreshMetadata;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.model.representation.request.CreateVdbRequest;
import com.valnetra.server.model.representation.request.CreateVolumeRequest;
import com.valnetra.server.model.representation.request.RefreshSchedule;
import com.valnetra.server.model.representation.request.StartVdbRequest;
import com.valnetra.server.services.AdvancedParamsService;
import com.valnetra.server.services.BaseService;
import com.valnetra.server.services.EventService;
import com.valnetra.server.services.LvmService;
import com.valnetra.server.services.SettingsService;
import com.valnetra.server.services.VdbService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VdbRefreshService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(VdbRefreshService.class);

    private final VolumeDao volumeDao;
    private final LvmService lvmService;
    private final AdvancedParamsService advancedParamsService;
    private final VdbService vdbService;

    /**
     * Guice supplies every collaborator. The first three go to BaseService, and the Jackson mapper
     * used by extractSnapshotSchedule is inherited rather than declared here.
     */
    @Inject
    public VdbRefreshService(ServerAppConfiguration configuration,
                             SettingsService settingsService,
                             EventService eventService,
                             VolumeDao volumeDao,
                             LvmService lvmService,
                             AdvancedParamsService advancedParamsService,
                             VdbService vdbService) {
        super(configuration, settingsService, eventService);
        this.lvmService = lvmService;
        this.advancedParamsService = advancedParamsService;
        this.vdbService = vdbService;
        this.volumeDao = volumeDao;
        logger.debug("{} created", this.getClass().getSimpleName());
    }

    /**
     * run refresh Vdb process in separate thread
     */
    public void runRefresh(String vdbId, AuthInfo authInfo) {
        // The method returns at once. Any failure, including the AccServerException for child
        // VDBs, is only logged inside this thread, so the caller never sees a result or an error.
        Thread thread = new Thread(() -> {
            try {
                stopAndRemoveAllVdbs(vdbId, authInfo);
            } catch (Exception e) {
                logger.error("Vdb refresh process of vdb {} failed. Error {}", vdbId, e.getMessage(), e);
            }
        });
        thread.start();
    }

    /**
     * Depth-first walk: it starts from the volumes under the parent of volume, takes each one's
     * snapshots, then each snapshot's child volumes, and recurses into any not yet in result. A
     * volume is appended only after its descendants and only if its type is CLONE, ignoring case.
     * So deeper clones come before the ones they derive from, and other types are walked but never
     * returned. result is both the accumulator and the return value.
     */
    private List<Volume> getAllVolumes(List<Volume> result, Volume volume) {
        volumeDao.getChildrenVolumes(volume.getParentId()).stream()
                .map(_v -> volumeDao.getSnapshotsByParentId(_v.getId())) // getting snaps by rootId
                .flatMap(Collection::stream)
                .map(s -> volumeDao.getChildrenVolumes(s.getId())) // getting all child volumes by snapshot's id
                .flatMap(Collection::stream)
                .filter(_v -> !result.contains(_v))
                .forEach(e -> getAllVolumes(result, e));
        if (volume.getType().equalsIgnoreCase("CLONE") && !result.contains(volume))
            result.add(volume);
        return result;
    }

    private void stopAndRemoveAllVdbs(String vdbId, AuthInfo authInfo) {
        //Get vdb
        Vdb vdb = volumeDao.getVdb(vdbId);
        String volumeId = vdb.getVolumeId();
        Volume volume = volumeDao.getVolume(volumeId);
        //Get root volume and all related volumes
        List<Volume> relatedVolumes = getAllVolumes(new LinkedList<>(), volume);
        //Get all VDBs
        List<String> ids = relatedVolumes.stream()
                .filter(v1 -> !v1.isFailed())
                .map(Volume::getId)
                .collect(Collectors.toList());
        // ids comes from non-failed volumes only, while relatedVolumes keeps failed ones, and all
        // of those are deleted below. An empty ids fails contains, and two live ids fail the size
        // check. Both cases reach the exception in the else branch, so the refresh runs only when
        // ids is exactly vdbId.
        if (ids.size() <= 1 && ids.contains(vdbId)) {
            Volume giVolume = lvmService.getGiVolumeBy(volumeId);
            SourceDatabase sourceDatabase = lvmService.getSourceDatabaseRecordById(giVolume.getParentId());
            VdbRefreshMetadata vdbRefreshMetadata = sourceDatabase.getVdbRefreshMetadata();
            // The volume's parent id is read as a snapshot id. The new volume is built from the
            // latest snapshot that shares that snapshot's parent.
            Snapshot parentSnapshot = volumeDao.getSnapshot(volume.getParentId());
            //Get latest snapshot
            Snapshot snapshot = volumeDao.getLatestSnapshotByParentId(parentSnapshot.getParentId());
            //Get advanced parameters
            List<VolumeAdvancedParameter> advParams = advancedParamsService.getVolumeAdvancedParametersWithScripts(volumeId);
            List<Vdb> relatedVdbs = volumeDao.getVolumeVdbs(ids);
            // This flag lives outside the loop. Once set, later VDBs in the loop and the final
            // create request also receive the metadata.
            boolean shouldPassMetadata = false;
            for (Vdb v : relatedVdbs) {
                Thread thread = null;
                try {
                    // A store volume is made only for the VDB being refreshed, and only when the
                    // source database has refresh metadata.
                    if (vdb.getId().equals(v.getId()) && vdbRefreshMetadata != null) {
                        String volumeName = vdb.getName() + "-StoreVolume";
                        // create volume
                        Volume storeVolume = new Volume(null, giVolume.getId(), VolumeType.GI_LIVE.name(),
                                volumeName, "Store volume for export/import data", null, null,
                                null, 0);
                        // Any GI_LIVE volume whose name matches volumeName, ignoring case, is
                        // deleted first, so a stale store volume from an earlier run does not stay
                        // behind.
                        volumeDao.getAllVolumes().stream()
                                .filter(vol -> SourceDatabaseType.GI_LIVE.name().equals(vol.getType()))
                                .filter(vol -> vol.getName().equalsIgnoreCase(volumeName))
                                .findFirst()
                                .ifPresent(existingVolume -> volumeDao.deleteVolume(existingVolume.getId()));
                        //Create Store Volume
                        try {
                            // If creation fails, the refresh still goes on without export/import.
                            // The metadata is left unchanged and shouldPassMetadata stays false.
                            lvmService.createVolume(storeVolume, authInfo, true, false);
                            String storeVolumeSrcPath = storeVolume.getSourcePath();
                            // The id and source path are read from storeVolume after createVolume
                            // returns and stored in the metadata.
                            vdbRefreshMetadata.setStoreVolumeId(storeVolume.getId());
                            vdbRefreshMetadata.setStoreVolumeSourcePath(storeVolumeSrcPath);
                            shouldPassMetadata = true;
                        } catch (Exception e) {
                            logger.error("Further data export/import during VDB refresh is not possible due to error occurred during new volume creation. Error {}", e.getMessage());
                        }
                    }
                    thread = vdbService.stopVdbInSeparateThread(v.getId(), false, shouldPassMetadata
                            ? vdbRefreshMetadata : null, authInfo.getToken(), authInfo.getUserInfo());
                    logger.debug("Stopping vdb {}-{} is started in a separate thread {}-{}",
                            v.getId(), v.getName(), thread.getId(), thread.getName());
                    // Joining makes the stops run one at a time, and every VDB is stopped before
                    // any volume is deleted.
                    thread.join();
                } catch (InterruptedException e) {
                    logger.error("Unexpected exception during a forced stopping of thread {}-{}",
                            thread.getId(), thread.getName());
                    throw new AccServerException(e);
                } catch (Exception e) {
                    logger.error("Unexpected exception during a forced stopping of vdb {}-{}",
                            v.getId(), v.getName());
                    throw new AccServerException(e);
                }
            }
            // getting snapshot scheduling to restore
            RefreshSchedule refreshSchedule;
            // The schedule is parsed before any deletion, so a malformed schedule aborts while the
            // volumes still exist.
            try {
                refreshSchedule = extractSnapshotSchedule(volume.getRefreshSchedule());
            } catch (JsonProcessingException e) {
                logger.error("Unexpected error during parsing Snapshot Scheduling Policy of volume {}-{}",
                        volume.getId(), volume.getName());
                throw new AccServerException(e);
            }
            for (Volume v : relatedVolumes) {
                Thread thread = null;
                try {
                    // Deletion follows the order of relatedVolumes, deepest clones first, with
                    // each delete joined before the next.
                    thread = lvmService.deleteVolumeInSeparateThread(v.getId(), authInfo, false, true);
                    logger.debug("Deleting volume {}-{} is started in a separate thread {}-{}",
                            v.getId(), v.getName(), thread.getId(), thread.getName());
                    thread.join();
                } catch (InterruptedException e) {
                    logger.error("Unexpected exception during a volume deleting of thread {}-{}",
                            thread.getId(), thread.getName());
                    throw new AccServerException(e);
                } catch (Exception e) {
                    logger.error("Unexpected exception during a volume deleting {}-{}",
                            v.getId(), v.getName());
                    throw new AccServerException(e);
                }
            }
            // create request & refresh volume
            CreateVdbRequest createVdbRequest = new CreateVdbRequest(
                    new CreateVolumeRequest(volume.getName(), volume.getDescription(),
                            volume.getType(), snapshot.getId(), volume.getSnapshotInterval(), refreshSchedule),
                    ids.contains(vdbId), volume.isEncryptionEnabled(),
                    volume.isDbScanEnabled(),
                    new StartVdbRequest(vdb.getName(), vdb.getDescription(), null,
                            vdb.getDstDbHomeId(), vdb.getDbSid(), vdb.getDbPort(), advParams,
                            new ArrayList<>(), 1, "", "", null, "",
                            shouldPassMetadata ? vdbRefreshMetadata : null,
                            vdb.getVolumeId()));
            try {
                vdbService.createVdb(createVdbRequest, authInfo);
            } catch (Exception e) {
                // The store volume is removed only when it was actually created, so a failed
                // create leaves no extra volume behind.
                if (shouldPassMetadata) {
                    vdbService.deleteStoreVolume(vdbRefreshMetadata, authInfo);
                }
                throw new AccServerException(e);
            }
        } else {
            throw new AccServerException(
                    "You cannot run Vdb refresh process if there is any child Vdb.");
        }
    }

    /**
     * The mapper converts the stored JSON tree into a RefreshSchedule and throws
     * JsonProcessingException when the tree does not fit that type.
     */
    private RefreshSchedule extractSnapshotSchedule(ObjectNode json)
            throws JsonProcessingException {
        return mapper.treeToValue(json, RefreshSchedule.class);
    }
}
