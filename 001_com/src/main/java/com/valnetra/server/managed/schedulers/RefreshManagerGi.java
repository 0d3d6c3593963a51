/*
 * Supplies the concrete refresh scheduler for source databases that have a refresh schedule,
 * covering live snapshots and backup-based refreshes for several engines. On start, if the
 * configured interval is positive, it creates an admin token and launches one runner thread. A
 * volume qualifies when its type is in the fixed list and its source database holds a non-blank
 * cron expression. Each pass adds newly qualifying volumes to the schedule and drops entries whose
 * volume or schedule changed. Due volumes are then refreshed by type, and afterwards snapshots
 * older than the retention window are deleted unless a VDB still depends on them.
 */
package com.valnetra.server.managed.schedulers;

import static com.valnetra.server.enums.VolumeType.*;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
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
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RefreshManagerGi extends RefreshManager {
    private static final Logger logger = LoggerFactory.getLogger(RefreshManagerGi.class);

    @Inject
    public RefreshManagerGi(ServerAppConfiguration configuration,
                            LvmService lvmService,
                            DatabasesService databasesService,
                            AuthenticationService authService,
                            LockManager lockManager,
                            VdbService vdbService,
                            PoolService poolService) {

        super(configuration, lvmService, databasesService, authService, lockManager, vdbService, poolService);
        // Overrides the base five-second interval only when the refresh configuration is present;
        // a value of zero or less leaves the scheduler disabled.
        if (null != this.configuration && null != configuration.schedulerConfiguration && null != configuration.schedulerConfiguration.refreshConfiguration) {
            runIntervalSec = Duration.ofSeconds(configuration.schedulerConfiguration.refreshConfiguration.refreshIntervalSec);
            schedulerShouldRun = runIntervalSec.getSeconds() > 0;
        }
        logger.debug("{} created", getClass().getSimpleName());
    }

    @Override
    public void start() {
        if (schedulerShouldRun) {
            logger.debug("Init manager");
            continueProcess = true;
            // The token and the resolved authInfo are created once per start and shared by every
            // refresh the runner performs.
            adminToken = authService.createToken(configuration.getAuthenticationConfiguration().getUsername());
            AuthInfo authInfo = authService.getAuthInfo(adminToken);

            ScheduledProcessRunner giRefreshener = new ScheduledProcessRunner() {
                @Override
                List<Volume> getObjectsFromDatabase() {
                    return lvmService.getAllVolumes().stream()
                            .filter(v -> v.getType().equals(GI_LIVE.name())
                                    || v.getType().equals(GI_RMAN.name())
                                    || v.getType().equals(GI_RMAN_STANDBY.name())
                                    || v.getType().equals(RDS_ORA_GI_RMAN.name())
                                    || v.getType().equals(MYSQL_GI_XTRA_BACKUP.name())
                                    || v.getType().equals(RDS_MYSQL_GI.name())
                                    || v.getType().equals(PG_GI_NATIVE_BACKUP.name())
                                    || v.getType().equals(MSSQL_GI_NATIVE_BACKUP.name())
                                    || v.getType().equals(RDS_MSSQL_GI_BACKUP.name()))
                            .filter(v -> {
                                // Drops volumes whose source database is missing or has no refresh
                                // schedule, before the next filter reads that schedule.
                                if (databasesService.getSrcDatabase(v.getParentId()) == null) {
                                    return false;
                                }
                                return databasesService.getSrcDatabase(v.getParentId()).getRefreshSchedule() != null;
                            })
                            .filter(vol -> {
                                SourceDatabase srcDb = databasesService.getSrcDatabase(vol.getParentId());
                                boolean cronExpressionIsPresent;
                                // Keeps only volumes with a non-blank cronExpression, and copies
                                // the source database's schedule onto the volume as a side effect.
                                if (srcDb.getRefreshSchedule() != null && srcDb.getRefreshSchedule().get("cronExpression") != null && !Utils.isEmpty(srcDb.getRefreshSchedule().get("cronExpression").asText())) {
                                    cronExpressionIsPresent = true;
                                    vol.setRefreshSchedule(srcDb.getRefreshSchedule());
                                } else cronExpressionIsPresent = false;
                                return cronExpressionIsPresent;
                            })
                            .collect(Collectors.toList());
                }

                @Override
                void processRefreshing(Volume volume) {
                    try {
                        // If this check throws, the catch below skips the whole refresh and leaves
                        // the entry scheduled.
                        poolService.checkCriticalUtilization(MAIN_POOL);
                        // A live volume gets an automatic snapshot named from a new id and carries
                        // its masking flag over; the backup types below refresh the source
                        // database instead.
                        if (volume.getType().equals(GI_LIVE.name())) {
                            Snapshot snapshot = new Snapshot(volume.getId(), "Snapshot_" + databasesService.getNewId(), "created automatically by SnapshotManager");
                            snapshot.setMasked(volume.isMasked());
                            lvmService.createSnapshotAsync(snapshot, adminToken, true, false);
                        }

                        if (volume.getType().equals(GI_RMAN.name()) || volume.getType().equals(GI_RMAN_STANDBY.name()) || volume.getType().equals(RDS_ORA_GI_RMAN.name()) || volume.getType().equals(MYSQL_GI_XTRA_BACKUP.name()) || volume.getType().equals(RDS_MYSQL_GI.name()) || volume.getType().equals(PG_GI_NATIVE_BACKUP.name()) || volume.getType().equals(MSSQL_GI_NATIVE_BACKUP.name()) || volume.getType().equals(RDS_MSSQL_GI_BACKUP.name())) {
                            String sourceDbId = volume.getParentId();
                            // This mutates the authInfo object shared by all refreshes from this
                            // runner.
                            authInfo.setUserInfo("N/A");
                            if (volume.getType().equals(MYSQL_GI_XTRA_BACKUP.name()) || volume.getType().equals(RDS_MYSQL_GI.name())) {
                                databasesService.refreshMysqlGi(sourceDbId, authInfo, null);
                            } else if (volume.getType().equals(MSSQL_GI_NATIVE_BACKUP.name()) || volume.getType().equals(RDS_MSSQL_GI_BACKUP.name())) {
                                // The MSSQL branch checks utilization a second time and resolves
                                // fresh auth info from the admin token rather than using the
                                // shared object.
                                poolService.checkCriticalUtilization(MAIN_POOL);
                                databasesService.autoSyncDatabaseMsSql(volume.getParentId(), authService.getAuthInfo(adminToken));
                            } else if (volume.getType().equals(PG_GI_NATIVE_BACKUP.name())) {
                                databasesService.refreshPostgresGi(sourceDbId, authInfo, null);
                            } else {
                                databasesService.refreshSourceDatabaseRman(sourceDbId, authInfo, null, null);
                            }
                        }
                        // A successful refresh removes the entry, so the next refill adds it back
                        // with the current schedule and start date.
                        scheduledVolumes.removeIf(object -> object.getVolume().getId().equals(volume.getId()));
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }
                }

                @Override
                void deleteOldSnapshots(Volume volume) {
                    SourceDatabase srcDatabase = databasesService.getSrcDatabase(volume.getParentId());
                    // Retention runs only when both retentionInterval and retentionCount are set;
                    // otherwise no snapshots are deleted.
                    if (null != srcDatabase
                            && null != srcDatabase.getRefreshSchedule()
                            && null != srcDatabase.getRefreshSchedule().get("retentionInterval")
                            && null != srcDatabase.getRefreshSchedule().get("retentionCount")) {
                        RefreshSchedule.Interval retentionInterval = RefreshSchedule.Interval.valueOf(srcDatabase.getRefreshSchedule().get("retentionInterval").asText());
                        int retentionIntervalCount = Integer.parseInt(srcDatabase.getRefreshSchedule().get("retentionCount").asText());
                        // The time-to-live is the interval's length in milliseconds times the
                        // count; for example, a count of 7 gives seven interval lengths. A
                        // non-numeric count makes parseInt throw out of this method.
                        long snapshotTTL = retentionInterval.getMilliseconds() * retentionIntervalCount;
                        // Fetched once per volume so each snapshot check is a set lookup.
                        Set<String> linkedSnapshotIds = getLinkedSnapshotsWithVdb();

                        for (Snapshot snapshotToDelete : lvmService.getSnapshots(volume.getId())) {
                            long snapshotAge = new Date().getTime() - snapshotToDelete.getCreatedAt().getTime();
                            // A snapshot is deleted only if it is strictly older than the TTL and
                            // is not the parent of any VDB volume.
                            if (snapshotAge > snapshotTTL && !linkedSnapshotIds.contains(snapshotToDelete.getId())) {
                                try {
                                    lvmService.deleteSnapshotAsync(snapshotToDelete.getId(), adminToken, true, true);
                                } catch (Exception e) {
                                    // Delete failures are logged per snapshot id at most once per
                                    // logging period, so repeated failures on every pass do not
                                    // flood the log.
                                    logErrorOncePerPeriod(snapshotToDelete.getId(), logger, e);
                                }
                            }
                        }
                    }
                }

                @Override
                boolean objectIsReadyToProcess(Volume volume, LocalDateTime startFromDate) {
                    try {
                        SourceDatabase srcDatabase = databasesService.getSrcDatabase(volume.getParentId());
                        if (null == srcDatabase) return false;

                        ObjectNode refreshSchedule = srcDatabase.getRefreshSchedule();
                        // The cheaper checks run first: the source database must exist, the start
                        // date must be reached and the volume must be unlocked before the cron
                        // window is tested.
                        if (!RefreshManager.isStartFromDateOccurred(startFromDate, refreshSchedule)) {
                            return false;
                        }

                        if (lockManager.isLockedInternalRes(volume.getId())) return false;

                        String cronExpression = refreshSchedule.get("cronExpression").asText();
                        return objectIsReadyToLeaveStorage(cronExpression);
                    } catch (Exception e) {
                        logger.error(ExceptionUtils.getStackTrace(e));
                        return false;
                    }
                }

                @Override
                List<ScheduledObject> refillScheduledVolumes() {
                    List<Volume> allObjectsFromDb = getObjectsFromDatabase();

                    for (Volume objectToSchedule : allObjectsFromDb) {
                        String srcDatabaseId = objectToSchedule.getParentId();
                        SourceDatabase srcDatabase = databasesService.getSrcDatabase(srcDatabaseId);

                        // Entries that already exist keep their parsed start date and cron
                        // expression; changes to these are detected by objectMustBeRemoved.
                        boolean objAlreadyScheduled = isVolumeInScheduledList(scheduledVolumes, objectToSchedule);
                        if (objAlreadyScheduled) continue;

                        ObjectNode refreshSchedule = srcDatabase.getRefreshSchedule();
                        scheduledVolumes.add(
                                new ScheduledObject(
                                        objectToSchedule,
                                        LocalDateTime.parse(refreshSchedule.get("startFromDate").asText(), scheduleFormatter),
                                        refreshSchedule.get("cronExpression").asText()
                                ));
                    }

                    // Removal runs after the additions, so a volume that no longer qualifies is
                    // dropped in the same pass.
                    scheduledVolumes.removeIf(object -> objectMustBeRemoved(allObjectsFromDb, object));
                    // Returns the same shared list instance that the loop assigns back to
                    // scheduledVolumes.
                    return scheduledVolumes;
                }

                @Override
                boolean objectMustBeRemoved(List<Volume> allObjects, ScheduledObject object) {
                    String scheduledObjectId = object.getVolume().getId();
                    String scheduledObjectCronExpression = object.getCronExpression();

                    SourceDatabase srcDb = databasesService.getSrcDatabase(object.getVolume().getParentId());

                    // Removes the entry when its source database, schedule or cron expression has
                    // disappeared.
                    if (null == srcDb || null == srcDb.getRefreshSchedule() || null == srcDb.getRefreshSchedule().get("cronExpression")) return true;

                    String cronExpressionFromDb = srcDb.getRefreshSchedule().get("cronExpression").asText();

                    // Also removes entries whose volume no longer qualifies in this pass's list
                    // from the database.
                    if (allObjects.stream().filter(Objects::nonNull).noneMatch(dbVolume -> dbVolume.getId().equals(scheduledObjectId)))
                        return true;

                    // An entry whose stored cron expression is exactly this value is removed.
                    if (scheduledObjectCronExpression.equals("0 0 0 1 1 ? 2099")) return true;

                    // A changed cron expression or start date causes removal; the next refill adds
                    // the entry again with the new values.
                    if (!cronExpressionFromDb.equals(scheduledObjectCronExpression)) return true;

                    if (!LocalDateTime.parse(srcDb.getRefreshSchedule().get("startFromDate").asText(), scheduleFormatter).equals(object.getStartFromDate()))
                        return true;

                    return false;
                }
            };

            // Runs on a separate plain thread so start returns immediately; refresh work itself
            // runs on the base class's pool.
            new Thread(giRefreshener).start();
            logger.debug("Manager is initialized");
        }
    }
}
