/*
 * Runs a background loop that, at a fixed interval, decides which scheduled volumes are due for a
 * refresh and hands each due volume to a shared cached thread pool. The loop also submits a
 * snapshot-retention sweep on every pass. The concrete subclass supplies the runner: which volumes
 * qualify, how the schedule list is rebuilt, the due test and the refresh and cleanup work. The
 * runner reads and replaces the shared scheduledVolumes list, and stop only clears
 * continueProcess, so the loop ends after its current pass and delay. Static helpers check whether
 * a schedule's start date has been reached and collect the snapshots that VDBs still use.
 */
package com.valnetra.server.managed.schedulers;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.request.RefreshSchedule;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.DatabasesService;
import com.valnetra.server.services.LvmService;
import com.valnetra.server.services.PoolService;
import com.valnetra.server.services.VdbService;
import com.valnetra.server.utils.SystemUtils;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.dropwizard.lifecycle.Managed;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RefreshManager implements Managed {
    private static final Logger logger = LoggerFactory.getLogger(RefreshManager.class);
    public static final String MAIN_POOL = "main_pool";

    private final ExecutorService executor = Executors.newCachedThreadPool();
    protected ServerAppConfiguration configuration;
    /**
     * Length of one loop pass and also the match window for cron firings; subclasses may replace
     * the five-second default from configuration.
     */
    protected Duration runIntervalSec = Duration.ofSeconds(5);
    protected boolean schedulerShouldRun = false;
    /**
     * Read on every loop pass; stop sets it false, and the subclass sets it true again on start.
     */
    protected boolean continueProcess = true;
    protected String adminToken;

    protected final AuthenticationService authService;
    protected final DatabasesService databasesService;

    protected LvmService lvmService;
    protected VdbService vdbService;
    protected PoolService poolService;
    protected LockManager lockManager;
    /**
     * Quartz cron syntax, which has a leading seconds field and allows "?", so stored expressions
     * must follow that form.
     */
    protected CronParser cronParser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
    /**
     * Copy-on-write, so the pool threads removing finished entries do not disturb the loop reading
     * the list.
     */
    protected List<ScheduledObject> scheduledVolumes = new CopyOnWriteArrayList<>();
    /**
     * Parses stored startFromDate text: month and day may have one or two digits, and the time is
     * 24-hour to the minute.
     */
    protected DateTimeFormatter scheduleFormatter = DateTimeFormatter.ofPattern("yyyy-M-d HH:mm");
    protected Duration logErrorIntervalMin;
    protected Map<String, Exception> logWriteExpiringLock;

    public RefreshManager(ServerAppConfiguration configuration,
                          LvmService lvmService,
                          DatabasesService databasesService,
                          AuthenticationService authService,
                          LockManager lockManager,
                          VdbService vdbService,
                          PoolService poolService) {

        this.lvmService = lvmService;
        this.databasesService = databasesService;
        this.authService = authService;
        this.lockManager = lockManager;
        this.configuration = configuration;
        this.vdbService = vdbService;
        this.poolService = poolService;
        logErrorIntervalMin = Duration.ofMinutes(configuration.schedulerConfiguration.refreshConfiguration.logErrorIntervalMin);
        // Entries expire logErrorIntervalMin after insertion, which limits how often the same key
        // can be logged.
        logWriteExpiringLock = new PassiveExpiringMap<>(logErrorIntervalMin.toMillis());
    }

    @Override
    public void stop() {
        continueProcess = false;
    }

    abstract class ScheduledProcessRunner implements Runnable {
        /**
         * Returns true when the most recent cron firing is no more than one run interval ago. For
         * example, with a 5 s interval and a firing at 12:00:00, a check at 12:00:03 gives 3 ≤ 5
         * and returns true, while a check at 12:00:07 returns false. If the cron has no previous
         * firing, the duration stays zero and the result is true.
         */
        protected boolean objectIsReadyToLeaveStorage(String cronSchedulerExpression) {
            ExecutionTime executionTime = ExecutionTime.forCron(cronParser.parse(cronSchedulerExpression));
            Duration timeFromLastExecution = Duration.ofSeconds(0);
            if (executionTime.timeFromLastExecution(ZonedDateTime.now()).isPresent()) {
                timeFromLastExecution = executionTime.timeFromLastExecution(ZonedDateTime.now()).get();
            }

            if (timeFromLastExecution.getSeconds() > runIntervalSec.getSeconds()) {
                return false;
            } else
                return true;
        }

        @Override
        public void run() {
            while (continueProcess) {
                try {
                    // Each pass first rebuilds the schedule from current data, so schedule edits
                    // take effect on the next pass.
                    scheduledVolumes = refillScheduledVolumes();
                    int i = scheduledVolumes.size();
                    // Walks the list from the last index down to the first; due volumes are
                    // refreshed on pool threads, so a slow refresh does not block the loop.
                    while (i-- > 0) {
                        ScheduledObject volumeItem = scheduledVolumes.get(i);
                        if (objectIsReadyToProcess(volumeItem.getVolume(), volumeItem.getStartFromDate())) {
                            executor.execute(() -> processRefreshing(volumeItem.getVolume()));
                        }
                    }
                    // The retention sweep runs on every pass for every qualifying volume, whether
                    // or not a refresh was due.
                    executor.execute(() -> getObjectsFromDatabase().forEach(this::deleteOldSnapshots));
                    SystemUtils.delay(runIntervalSec.toMillis());
                } catch (Exception e) {
                    logger.error(ExceptionUtils.getStackTrace(e));
                    SystemUtils.delay(runIntervalSec.toMillis());
                }
            }
        }

        abstract List<Volume> getObjectsFromDatabase();

        abstract void processRefreshing(Volume volume);

        abstract void deleteOldSnapshots(Volume volume);

        abstract boolean objectIsReadyToProcess(Volume volume, LocalDateTime startFromDate);

        abstract List<ScheduledObject> refillScheduledVolumes();

        boolean isVolumeInScheduledList(List<ScheduledObject> scheduledVolumes, Volume objectToSchedule) {
            return scheduledVolumes.stream().anyMatch(scheduledItem -> scheduledItem.getVolume().getId().equals(objectToSchedule.getId()));
        }

        abstract boolean objectMustBeRemoved(List<Volume> allObjects, ScheduledObject object);

        /**
         * Logs a failure for a key only when no unexpired entry exists. For example, with a 10 min
         * period and a snapshot failing every 5 s, its stack trace is logged about once every 10
         * minutes.
         */
        void logErrorOncePerPeriod(String snapshotId, Logger logger, Exception e) {
            if (!logWriteExpiringLock.containsKey(snapshotId)) {
                logWriteExpiringLock.put(snapshotId, e);
                logger.error(ExceptionUtils.getStackTrace(e));
            }
        }
    }

    /**
     * Sub-day intervals require the start moment to have strictly passed. Every other interval
     * also accepts any time on the same calendar day, so a start set for 23:00 today counts as
     * reached at 09:00. An unknown interval name makes valueOf throw.
     */
    public static boolean isStartFromDateOccurred(LocalDateTime startFromDate, ObjectNode refreshSchedule) {
        RefreshSchedule.Interval interval = RefreshSchedule.Interval.valueOf(refreshSchedule.get("interval").asText());
        switch (interval) {
            case SECONDS:
            case MINUTES:
            case HOURS: {
                if (startFromDate.isBefore(LocalDateTime.now()))
                    return true;
                else
                    return false;
            }
            default:
                if (startFromDate.isBefore(LocalDateTime.now()) || isSameDay(startFromDate))
                    return true;
                else
                    return false;
        }
    }

    public static boolean isSameDay(LocalDateTime scheduledDate) {
        // Compares calendar days in the JVM's current zone, converting the LocalDateTime through
        // that zone.
        return DateUtils.isSameDay(DateTime.now().toDate(), Date.from(scheduledDate.atZone(ZonedDateTime.now().getZone()).toInstant()));
    }

    /**
     * Returns the parent ids of every VDB's volume; the retention sweep treats these as snapshots
     * that must not be deleted.
     */
    public Set<String> getLinkedSnapshotsWithVdb() {
        List<Volume> allVdbVolumes = new ArrayList<>();
        vdbService.getAllVdb().forEach(vdb -> allVdbVolumes.add(lvmService.getVolume(vdb.getVolumeId())));
        return allVdbVolumes.stream().map(Volume::getParentId).collect(Collectors.toCollection(HashSet::new));
    }
}
