/*
 * Runs a background scheduler that refreshes MSSQL native-backup volumes, covering both the GI
 * native backup and RDS backup types. start builds an anonymous ScheduledProcessRunner whose hooks
 * choose the eligible volumes and keep the shared scheduledVolumes list in step with them. A
 * volume is treated as ready when it is unlocked and its agent is not busy; it is then refreshed
 * through a synchronous wait on an async sync, and snapshots older than the retention period are
 * pruned. The adminToken created in start is shared by the sync and deletion hooks.
 */
package com.valnetra.server.managed.schedulers;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.enums.AgentProcessStatus;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.AsyncInfo;
import com.valnetra.server.model.representation.request.RefreshSchedule;
import com.valnetra.server.model.representation.response.AgentProcessStatusResponse;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.DatabasesService;
import com.valnetra.server.services.HttpUtilsService;
import com.valnetra.server.services.LvmService;
import com.valnetra.server.services.PoolService;
import com.valnetra.server.services.VdbService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RefreshManagerNativeMsSql extends RefreshManager {
    private static final Logger logger = LoggerFactory.getLogger(RefreshManagerNativeMsSql.class);

    private final HttpUtilsService httpUtilsService;

    @Inject
    public RefreshManagerNativeMsSql(ServerAppConfiguration configuration,
                                     LvmService lvmService,
                                     DatabasesService databasesService,
                                     AuthenticationService authService,
                                     LockManager lockManager,
                                     HttpUtilsService httpUtilsService,
                                     VdbService vdbService,
                                     PoolService poolService) {
        super(configuration, lvmService, databasesService, authService, lockManager, vdbService, poolService);

        // The interval is only overridden when the whole configuration chain is present; otherwise
        // the values set by the base class stay in effect.
        if (Objects.nonNull(this.configuration) && Objects.nonNull(configuration.schedulerConfiguration) && Objects.nonNull(configuration.schedulerConfiguration.refreshConfiguration)) {
            runIntervalSec = Duration.ofSeconds(configuration.schedulerConfiguration.refreshConfiguration.nativeBackupRefreshIntervalSec);
            // A value of 300 enables the scheduler, while 0 or a negative value leaves
            // schedulerShouldRun false, so start does nothing.
            schedulerShouldRun = runIntervalSec.getSeconds() > 0;
        }
        this.httpUtilsService = httpUtilsService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    @Override
    public void start() throws Exception {
        if (schedulerShouldRun) {
            logger.debug("Init manager");
            continueProcess = true;
            // The token is created once per start and reused for every later sync and snapshot
            // deletion.
            adminToken = authService.createToken(configuration.getAuthenticationConfiguration().getUsername());
            ScheduledProcessRunner nativeMsSqlRefreshener = new ScheduledProcessRunner() {
                @Override
                List<Volume> getObjectsFromDatabase() {
                    // A volume must be one of the two backup types and already have at least one
                    // snapshot, and its source database must not use copy-only backups. Each
                    // candidate costs a snapshot lookup plus a source-database lookup.
                    return lvmService.getAllVolumes().stream()
                            .filter(v -> v.getType().equals(VolumeType.MSSQL_GI_NATIVE_BACKUP.name()) || v.getType().equals(VolumeType.RDS_MSSQL_GI_BACKUP.name()))
                            .filter(v -> !lvmService.getSnapshots(v.getId()).isEmpty())
                            .filter(v -> {
                                String srcDatabaseId = lvmService.getSrcDatabaseIdForVolume(v.getId());
                                SourceDatabase sourceDatabase = databasesService.getSourceDatabaseById(srcDatabaseId);
                                return !sourceDatabase.isCopyOnlyBackup();
                            })
                            .collect(Collectors.toList());
                }

                @Override
                void processRefreshing(Volume volume) {
                    try {
                        AuthInfo authInfo = authService.getAuthInfo(adminToken);
                        // The sync runs on the thread carried by AsyncInfo. Joining it blocks this
                        // runner until the sync ends, so the volume is only unscheduled after its
                        // refresh completes.
                        AsyncInfo asyncInfo = databasesService.autoSyncDatabaseMsSql(volume.getParentId(), authInfo);
                        try {
                            asyncInfo.getThread().join();
                        } catch (InterruptedException e) {
                            logger.error(e.getMessage());
                            // This restores the interrupt flag. The wrapping exception is caught
                            // by the outer catch and only logged, so the volume stays in
                            // scheduledVolumes.
                            Thread.currentThread().interrupt();
                            throw new AccServerException(e);
                        }
                        // The volume is still returned by getObjectsFromDatabase, so the next
                        // refill adds it back as a fresh ScheduledObject.
                        scheduledVolumes.removeIf(object -> object.getVolume().getId().equals(volume.getId()));
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }
                }

                @Override
                void deleteOldSnapshots(Volume volume) {
                    SourceDatabase srcDatabase = databasesService.getSrcDatabase(volume.getParentId());
                    // Without a retentionCount in the refresh schedule, no snapshot is deleted.
                    if (Objects.isNull(srcDatabase) || Objects.isNull(srcDatabase.getRefreshSchedule()) || Objects.isNull(srcDatabase.getRefreshSchedule().get("retentionCount"))) {
                        return;
                    }
                    // Non-numeric text makes parseInt throw, and that exception is not caught
                    // inside this method.
                    int retentionIntervalCount = Integer.parseInt(srcDatabase.getRefreshSchedule().get("retentionCount").asText());
                    // With retentionCount 3, the TTL is three times the DAYS interval in
                    // milliseconds, and any snapshot older than that becomes a deletion candidate.
                    long snapshotTTL = RefreshSchedule.Interval.DAYS.getMilliseconds() * retentionIntervalCount;
                    Set<String> linkedSnapshotIds = getLinkedSnapshotsWithVdb();

                    for (Snapshot snapshotToDelete : lvmService.getSnapshots(volume.getId())) {
                        long snapshotAge = new Date().getTime() - snapshotToDelete.getCreatedAt().getTime();
                        if (snapshotAge > snapshotTTL) {
                            // Snapshots linked to a VDB are kept regardless of age.
                            if (linkedSnapshotIds.contains(snapshotToDelete.getId())) continue;
                            try {
                                // Deletion is asynchronous. Failures are logged through
                                // logErrorOncePerPeriod, keyed by snapshot id, and the loop
                                // carries on with the remaining snapshots.
                                lvmService.deleteSnapshotAsync(snapshotToDelete.getId(), adminToken, true, true);
                            } catch (Exception e) {
                                logErrorOncePerPeriod(snapshotToDelete.getId(), logger, e);
                            }
                        }
                    }
                }

                @Override
                boolean objectIsReadyToProcess(Volume volume, LocalDateTime startFromDate) {
                    try {
                        // A volume locked as an internal resource is skipped for this pass.
                        if (lockManager.isLockedInternalRes(volume.getId())) return false;

                        SourceDatabase sourceDatabase = databasesService.getSrcDatabase(volume.getParentId());
                        Agent giAgent = databasesService.getAgentRecordById(sourceDatabase.getAgentId());

                        // The agent's properties are loaded by agent class before its auth token
                        // and status are requested.
                        giAgent.setProperties(databasesService.getPropertiesForAgent(giAgent.getClass()));
                        String giAgentAuthToken = httpUtilsService.getAuthTokenForAgent(giAgent);
                        AgentProcessStatusResponse agentProcessStatusResponse = httpUtilsService.requestGiAgentStatus(giAgent, giAgentAuthToken, volume);
                        // The volume is ready unless the agent reports IN_PROGRESS; a null status
                        // also counts as ready. Any exception, such as a missing source database
                        // or agent, is logged with its stack trace and yields false.
                        return ObjectUtils.notEqual(agentProcessStatusResponse.getStatus(), AgentProcessStatus.IN_PROGRESS);
                    } catch (Exception e) {
                        logger.error(ExceptionUtils.getStackTrace(e));
                    }
                    return false;
                }

                @Override
                List<ScheduledObject> refillScheduledVolumes() {
                    List<Volume> allObjectsFromDb = getObjectsFromDatabase();

                    for (Volume objectToSchedule : allObjectsFromDb) {
                        // This id check keeps the same volume from being scheduled twice.
                        if (isVolumeInScheduledList(scheduledVolumes, objectToSchedule)) {
                            continue;
                        }
                        scheduledVolumes.add(ScheduledObject.builder().volume(objectToSchedule).build());
                    }

                    // Entries whose volume is no longer eligible are dropped after the new ones
                    // are added.
                    scheduledVolumes.removeIf(object -> objectMustBeRemoved(allObjectsFromDb, object));

                    return scheduledVolumes;
                }

                @Override
                boolean objectMustBeRemoved(List<Volume> allObjects, ScheduledObject object) {
                    String scheduledObjectId = object.getVolume().getId();
                    // Null entries are ignored. The method returns true when no eligible volume
                    // shares the scheduled object's id.
                    return allObjects
                            .stream()
                            .filter(Objects::nonNull)
                            .noneMatch(dbVolume -> dbVolume.getId().equals(scheduledObjectId));
                }
            };
            // The runner runs on a new thread, so start returns at once. Each call to start while
            // enabled launches another runner thread.
            new Thread(nativeMsSqlRefreshener).start();
            logger.debug("Manager is initialized");
        }
    }

}
