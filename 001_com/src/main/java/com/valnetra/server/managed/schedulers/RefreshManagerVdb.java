/*
 * Runs a background refresh loop for the volumes behind VDBs. It collects each VDB volume whose
 * refresh schedule has a cron expression and a start date, and tracks them in the shared
 * scheduledVolumes list. When a volume is due, it creates an automatic snapshot and deletes
 * snapshots older than the schedule's retention age. The constructor reads configuration to decide
 * whether the loop runs, and start() creates an admin token and hands an anonymous
 * ScheduledProcessRunner to a new thread. The runner's overrides share scheduledVolumes,
 * adminToken and the services held by the RefreshManager base.
 */
package com.valnetra.server.managed.schedulers;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.request.RefreshSchedule;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.DatabasesService;
import com.valnetra.server.services.LvmService;
import com.valnetra.server.services.PoolService;
import com.valnetra.server.services.VdbService;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RefreshManagerVdb extends RefreshManager {

    private final static Logger logger = LoggerFactory.getLogger(RefreshManagerVdb.class);

    @Inject
    public RefreshManagerVdb(ServerAppConfiguration configuration, LvmService lvmService, DatabasesService databasesService, VdbService vdbService, AuthenticationService authService, LockManager lockManager, PoolService poolService) {
        super(configuration, lvmService, databasesService, authService, lockManager, vdbService, poolService);

        // If any configuration level is missing, runIntervalSec and schedulerShouldRun keep their
        // base-class values. A refreshIntervalSec of 300 gives a five-minute interval and enables
        // the scheduler, while 0 or a negative value leaves schedulerShouldRun false, so start()
        // does nothing.
        if (null != this.configuration && null != configuration.schedulerConfiguration && null != configuration.schedulerConfiguration.refreshConfiguration) {
            this.runIntervalSec = Duration.ofSeconds(configuration.schedulerConfiguration.refreshConfiguration.refreshIntervalSec);
            this.schedulerShouldRun = runIntervalSec.getSeconds() > 0;
        }
        this.vdbService = vdbService;

        logger.debug("{} created", this.getClass().getSimpleName());
    }

    @Override
    public void start() {

        if (this.schedulerShouldRun) {
            logger.debug("Init manager");
            this.continueProcess = true;
            // The token is created once per start() and reused for every snapshot create and
            // delete the runner issues.
            this.adminToken = authService.createToken(configuration.getAuthenticationConfiguration().getUsername());

            RefreshManager.ScheduledProcessRunner vdbRefresher = new RefreshManager.ScheduledProcessRunner() {
                @Override
                List<Volume> getObjectsFromDatabase() {
                    List<Volume> allVolumes = new ArrayList<>();

                    // Each VDB costs one volume lookup; a lookup that returns null still adds a
                    // null entry, which the filter below drops.
                    vdbService.getAllVdb().stream().forEach(vdb -> {
                        allVolumes.add(lvmService.getVolume(vdb.getVolumeId()));
                    });

                    List<Volume> scheduledOnly = allVolumes.stream().filter(vol -> {
                        boolean cronExpressionIsPresent;
                        // A volume is kept only if it is non-null, has a refresh schedule with
                        // non-empty cronExpression text, and has a startFromDate node. Later code
                        // reads these fields without null checks and relies on this filter.
                        if (vol == null || vol.getRefreshSchedule() == null || vol.getRefreshSchedule().get("cronExpression") == null || Utils.isEmpty(vol.getRefreshSchedule().get("cronExpression").asText())
                                || vol.getRefreshSchedule().get("startFromDate") == null)
                            cronExpressionIsPresent = false;
                        else cronExpressionIsPresent = true;
                        return cronExpressionIsPresent;
                    }).collect(Collectors.toList());// where cron expression != null

                    return scheduledOnly;
                }

                @Override
                void processRefreshing(Volume volume) {
                    try {
                        // The pool check runs first, so if it throws, no snapshot is requested,
                        // the exception is only logged, and the volume stays in scheduledVolumes.
                        poolService.checkCriticalUtilization(MAIN_POOL);
                        Snapshot snapshot = new Snapshot(volume.getId(), "Snapshot_" + databasesService.getNewId(), "created automatically by SnapshotManager");
                        snapshot.setMasked(volume.isMasked());
                        lvmService.createSnapshotAsync(snapshot, adminToken, true, false);
                        // After the async snapshot request, the volume's entry is dropped. The
                        // next refill adds it back as a fresh ScheduledObject because it is no
                        // longer found as already scheduled.
                        scheduledVolumes.removeIf(object -> object.getVolume().getId().equals(volume.getId()));
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }
                }

                @Override
                boolean objectIsReadyToProcess(Volume volume, LocalDateTime startFromDate) {
                    // The checks run in order and stop at the first failure; any exception also
                    // counts as not ready.
                    try {
                        ObjectNode refreshSchedule = volume.getRefreshSchedule();
                        if (!isStartFromDateOccurred(startFromDate, refreshSchedule)) return false;
                        if (lockManager.isLockedInternalRes(volume.getId())) return false;
                        // The volume is read again from the LVM service, so a volume deleted or
                        // detached from its VDB since listing is skipped.
                        if (lvmService.getVolume(volume.getId()) == null) return false;
                        if (null == lvmService.getVolumeVdb(volume.getId())) return false;
                        // cronExpression is present because of the filter in
                        // getObjectsFromDatabase; if it were missing, the resulting exception
                        // would be caught above and return false.
                        String cronExpression = refreshSchedule.get("cronExpression").asText();
                        return objectIsReadyToLeaveStorage(cronExpression);
                    } catch (Exception e) {
                        logger.error(ExceptionUtils.getStackTrace(e));
                        return false;
                    }
                }

                @Override
                List<ScheduledObject> refillScheduledVolumes() {
                    List<Volume> allObjects = getObjectsFromDatabase();
                    for (Volume objectToSchedule : allObjects) {
                        if (objectToSchedule == null) {
                            continue;
                        }
                        ObjectNode refreshSchedule = objectToSchedule.getRefreshSchedule();
                        if (refreshSchedule == null) {
                            continue;
                        }
                        // Volumes that already have an entry are skipped, so each volume is
                        // scheduled at most once per refill.
                        boolean objAlreadyScheduled = isVolumeInScheduledList(scheduledVolumes, objectToSchedule);
                        if (objAlreadyScheduled) continue;

                        // startFromDate is parsed with scheduleFormatter; a parse failure is not
                        // caught in this method.
                        scheduledVolumes.add(new ScheduledObject(objectToSchedule,
                                LocalDateTime.parse(refreshSchedule.get("startFromDate").asText(), RefreshManagerVdb.this.scheduleFormatter),
                                refreshSchedule.get("cronExpression").asText()));
                    }

                    // Stale entries are purged only after new ones are added, and the same shared
                    // list is returned.
                    scheduledVolumes.removeIf(object -> objectMustBeRemoved(allObjects, object));
                    return scheduledVolumes;
                }

                @Override
                boolean objectMustBeRemoved(List<Volume> allObjects, ScheduledObject object) {
                    String scheduledObjectId = object.getVolume().getId();
                    String currentCronExpression = object.getCronExpression();

                    // An entry is removed as soon as its volume is no longer among the listed
                    // volumes.
                    if (allObjects.stream()
                            .filter(Objects::nonNull)
                            .noneMatch(dbVolume -> dbVolume.getId().equals(scheduledObjectId)))
                        return true;

                    // An entry whose cron expression equals this fixed value is always removed.
                    if (currentCronExpression.equals("0 0 0 1 1 ? 2099"))
                        return true;
                    //extra validation
                    Volume volume = allObjects.stream()
                            .filter(Objects::nonNull)
                            .filter(v -> v.getId().equals(object.getVolume().getId()))
                            .findFirst()
                            .get();

                    // The findFirst().get() above cannot come up empty because the noneMatch check
                    // already confirmed the volume is present. A changed cron expression
                    // invalidates the entry, and the next refill rebuilds it from the stored
                    // schedule.
                    String cronExpressionFromDb = volume.getRefreshSchedule().get("cronExpression").asText();
                    if (!currentCronExpression.equals(cronExpressionFromDb)) {
                        return true;
                    }
                    // A changed start date likewise removes the entry so it can be rescheduled.
                    if (!LocalDateTime.parse(volume.getRefreshSchedule().get("startFromDate").asText(), RefreshManagerVdb.this.scheduleFormatter)
                            .equals(object.getStartFromDate())) {
                        return true;
                    }

                    return false;
                }

                @Override
                void deleteOldSnapshots(Volume volume) {
                    // Retention is skipped entirely unless both retentionInterval and
                    // retentionCount are set.
                    if (null == volume || null == volume.getRefreshSchedule() || null == volume.getRefreshSchedule().get("retentionInterval") || null == volume.getRefreshSchedule().get("retentionCount"))
                        return;
                    // valueOf throws on an unknown interval name and parseInt throws on
                    // non-numeric text; neither is caught here.
                    RefreshSchedule.Interval retentionInterval = RefreshSchedule.Interval.valueOf(volume.getRefreshSchedule().get("retentionInterval").asText());
                    int retentionIntervalCount = Integer.parseInt(volume.getRefreshSchedule().get("retentionCount").asText());
                    // For example, an interval whose getMilliseconds() is 3,600,000 with
                    // retentionCount 24 gives a TTL of 86,400,000 ms, so snapshots older than one
                    // day qualify.
                    long snapshotTTL = retentionInterval.getMilliseconds() * retentionIntervalCount;
                    // Linked IDs are fetched once per call, and any snapshot in this set is never
                    // deleted here, whatever its age.
                    Set<String> linkedSnapshotIds = getLinkedSnapshotsWithVdb();
                    for (Snapshot snapshotToDelete : lvmService.getSnapshots(volume.getId())) {
                        // Age is measured from the snapshot's createdAt to the current time, in
                        // milliseconds.
                        long snapshotAge = new Date().getTime() - snapshotToDelete.getCreatedAt().getTime();
                        if (snapshotAge > snapshotTTL) {
                            if (!linkedSnapshotIds.contains(snapshotToDelete.getId()))
                                try {
                                    lvmService.deleteSnapshotAsync(snapshotToDelete.getId(), adminToken, true, true);
                                } catch (Exception e) {
                                    // A failed delete is logged through logErrorOncePerPeriod,
                                    // keyed by snapshot ID, and the loop continues with the next
                                    // snapshot.
                                    logErrorOncePerPeriod(snapshotToDelete.getId(), logger, e);
                                }
                        }
                    }

                }


            };

            // The runner runs on its own thread, so start() returns without waiting for any
            // refresh work.
            Thread t = new Thread(vdbRefresher);
            t.start();
            logger.debug("Manager is initialized");
        }

    }

}
