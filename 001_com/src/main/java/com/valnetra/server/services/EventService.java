/*
 * Records application events and derives VDB reports from the object history. createEvent stores
 * an event, then may add it to two queues. The static send deque is drained in batches by
 * sendEvent and posted as JSON to the collector gateway, and the instance e-mail queue is drained
 * completely by sendEmail into one message. start loads the SMTP settings, requeues stored events
 * not yet marked as sent, and schedules a daily removal of old events; stop cancels that schedule.
 * The report methods keep the VDB history rows overlapping the period, group them by operation
 * type and object id, and sum durations clipped to the period. The licence methods run the
 * validators or delegate to LicenseService, and record failures as events.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.conf.EventProperties;
import com.valnetra.server.dao.EventDao;
import com.valnetra.server.dao.ObjectHistoryDao;
import com.valnetra.server.enums.EventDownloadFileTypeEnum;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.TimePeriodEnum;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.LicenseException;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.representation.ObjectHistory;
import com.valnetra.server.model.representation.SMTPParameters;
import com.valnetra.server.model.representation.request.HttpProxyParameters;
import com.valnetra.server.model.representation.response.ReportResponse;
import com.valnetra.server.utils.DateTimeUtils;
import com.valnetra.server.utils.UnirestUtils;
import com.valnetra.server.utils.Utils;
import com.valnetra.server.validaton.ActionValidator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.dropwizard.lifecycle.Managed;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import kong.unirest.HttpResponse;
import kong.unirest.UnirestInstance;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application events: stores them (events table), hands them to the UsageMate collector (SendEventsJob) and to the
 * event e-mails (SendEventEmailJob), serves them to the UI, keeps the objects history (VDB lifetime, activity,
 * sizes) and builds the reports made from it. It also runs the licence checks that guard actions.
 */
@Singleton
public class EventService implements Managed {
    private static final Logger logger = LoggerFactory.getLogger(EventService.class);

    private static final String PROPERTY_SEND_EVENTS = "send_events_to_usage_mate";
    /**
     * Upper bound for the send deque; trimSendQueue drops the oldest items above it.
     */
    private static final int MAX_QUEUE_SIZE = 10_000;
    /**
     * Most events per POST to the collector; the rest stay queued for the next sendEvent call.
     */
    private static final int SEND_BATCH_SIZE = 500;
    /**
     * Used when the configured gateway timeout is zero or negative.
     */
    private static final int DEFAULT_GATEWAY_TIMEOUT_MS = 10_000;
    /**
     * Joda pattern used to turn the period bounds into the strings the DAO receives.
     */
    private static final String DB_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String REPORT_DATE_FORMAT = "dd/MM/yyyy HH:mm";
    private static final String SYSTEM_USER = "System";
    /**
     * Kept as a double so formatDays divides in floating point and keeps the fraction of a day.
     */
    private static final double MSEC_IN_DAY = DateTimeUtils.MSEC_IN_DAY;

    // sizes of the events table columns
    private static final int MESSAGE_LENGTH = 255;
    /**
     * Widths passed to StringUtils.abbreviate in fitToColumns. abbreviate stays within them, with
     * "..." counted in the width.
     */
    private static final int COMPONENT_LENGTH = 50;
    private static final int ACTION_LENGTH = 50;
    private static final int OBJECT_LENGTH = 50;
    private static final int STATUS_LENGTH = 20;
    private static final int USER_LENGTH = 50;

    /** Events waiting to be sent to the UsageMate collector, oldest first. */
    private static final Deque<SendEventItem> SEND_EVENT_QUEUE = new LinkedBlockingDeque<>();

    private final ServerAppConfiguration configuration;
    private final EventDao eventDao;
    private final ObjectHistoryDao objectHistoryDao;
    private final SettingsService settingsService;
    private final LicenseService licenseService;
    private final EmailService emailService;
    private final ObjectMapper mapper;

    /** Events waiting for the next event e-mail. */
    private final Queue<Event> emailQueue = new ConcurrentLinkedQueue<>();
    /**
     * Replaced by refreshSMTPParameters while createEvent and sendEmail may run on other threads.
     * Readers copy it to a local variable so one call works with a single settings object.
     */
    private volatile SMTPParameters smtpParameters;
    /**
     * Created only in start, so stop checks it for null.
     */
    private ScheduledExecutorService expiredEventsCleaner;

    @Inject
    public EventService(ServerAppConfiguration configuration,
                        EventDao eventDao,
                        ObjectHistoryDao objectHistoryDao,
                        SettingsService settingsService,
                        LicenseService licenseService,
                        EmailService emailService,
                        ObjectMapper mapper) {
        this.configuration = configuration;
        this.eventDao = eventDao;
        this.objectHistoryDao = objectHistoryDao;
        this.settingsService = settingsService;
        this.licenseService = licenseService;
        this.emailService = emailService;
        this.mapper = mapper;
        logger.debug("{} created", getClass().getSimpleName());
    }

    /**
     * Returns the live static deque itself; changes made through it affect what sendEvent sends.
     */
    public static Queue<SendEventItem> getSendEventQueue() {
        return SEND_EVENT_QUEUE;
    }

    @Override
    public void start() {
        // Loaded before anything else so that events created from now on are matched against the
        // current e-mail settings.
        refreshSMTPParameters();
        if (isSendEventsEnabled()) {
            // Ids already in the deque, such as events created before start, are skipped so no
            // event is queued twice. The rest are sorted oldest first, with null dates first, to
            // match the deque's order.
            Set<String> queuedIds = SEND_EVENT_QUEUE.stream().map(item -> item.getEvent().getId()).collect(Collectors.toSet());
            List<Event> unsentEvents = eventDao.getUnsentEvents().stream()
                    .filter(event -> !queuedIds.contains(event.getId()))
                    .sorted(Comparator.comparing(Event::getDate, Comparator.nullsFirst(Comparator.naturalOrder())))
                    .collect(Collectors.toList());
            logger.info("{} events were not sent to the collector yet, they are queued again", unsentEvents.size());
            // Requeued events carry a null body, since only the event itself comes back from the
            // DAO.
            unsentEvents.forEach(event -> addToSendQueue(new SendEventItem(event, null)));
        }
        expiredEventsCleaner = Executors.newSingleThreadScheduledExecutor();
        // The initial delay of 0 runs the cleanup right away at start, then every day on the
        // executor's single thread.
        expiredEventsCleaner.scheduleAtFixedRate(this::removeExpiredEvents, 0, 1, TimeUnit.DAYS);
    }

    @Override
    public void stop() {
        if (null != expiredEventsCleaner) {
            // shutdownNow also interrupts a cleanup that is running.
            expiredEventsCleaner.shutdownNow();
        }
    }

    // ------------------------------------------ EVENTS --------------------------------------------------------------

    public void createEvent(Event event) {
        createEvent(event, null);
    }

    /**
     * Stores the event and queues it for the collector (with the given body) and for the event e-mail.
     * A failure is logged and never breaks the caller's operation.
     *
     * @param body details sent to the collector with the event (configuration, elapsed time ...), may be null
     */
    public void createEvent(Event event, @Nullable Object body) {
        logger.debug("createEvent {}", event);
        try {
            // An event without an id gets a new one from the settings service before it is
            // truncated and stored.
            if (StringUtils.isBlank(event.getId())) {
                event.setId(settingsService.getNewId());
            }
            fitToColumns(event);
            eventDao.createEvent(event);
        } catch (Exception e) {
            logger.error("Could not store event {}", event, e);
            // A failed store ends here, so that event is neither queued for the collector nor
            // e-mailed.
            return;
        }
        // Queued only after a successful store, so the flag set by sendEvent always refers to a
        // stored row.
        if (isSendEventsEnabled()) {
            addToSendQueue(new SendEventItem(event, body));
        }
        if (isEmailRequired(event)) {
            emailQueue.add(event);
        }
    }

    public List<Event> getLastEvents(TimePeriodEnum period, @Nullable AuthInfo authInfo) {
        logger.debug("getLastEvents {}", period);
        return getEvents(getPeriodStart(period), DateTime.now(), authInfo);
    }

    /**
     * @param fromDate start of the period, ISO 8601 (2024-01-31T10:00:00)
     * @param toDate   end of the period, ISO 8601
     */
    public List<Event> getEventsBetweenDates(String fromDate, String toDate, @Nullable AuthInfo authInfo) {
        logger.debug("getEventsBetweenDates fromDate = ''{}'', toDate = ''{}''", fromDate, toDate);
        // Both bounds are parsed before the query; a malformed date becomes an AccServerException.
        return getEvents(parseDate(fromDate), parseDate(toDate), authInfo);
    }

    /**
     * The events of the period (or, without a period, between the dates) as a JSON or CSV file.
     */
    public byte[] downloadEvents(@Nullable TimePeriodEnum period, String fromDate, String toDate,
                                 EventDownloadFileTypeEnum fileType, @Nullable AuthInfo authInfo) {
        logger.debug("downloadEvents period = {}, fromDate = ''{}'', toDate = ''{}'', fileType = {}", period, fromDate, toDate, fileType);
        List<Event> events;
        // A period takes priority; the dates are used only when no period is given, and then both
        // are required.
        if (null != period) {
            events = getLastEvents(period, authInfo);
        } else if (StringUtils.isNoneBlank(fromDate, toDate)) {
            events = getEventsBetweenDates(fromDate, toDate, authInfo);
        } else {
            throw new AccServerException("Either the period or both dates should be given to download the events");
        }
        if (EventDownloadFileTypeEnum.json == fileType) {
            try {
                // JSON is written as a pretty-printed array of the events, in the order getEvents
                // returns them.
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(events);
            } catch (JsonProcessingException e) {
                throw new AccServerException("Could not write the events as JSON: " + e.getMessage(), e);
            }
        }
        // Any file type other than json falls through to CSV. Each line is built by csvLine, which
        // quotes every field.
        StringBuilder csv = new StringBuilder("Date,Severity,Component,Action,Object,Status,User,Message\n");
        for (Event event : events) {
            csv.append(csvLine(event.getDate(), event.getSeverity(), event.getComponent(), event.getAction(),
                    event.getObject(), event.getStatus(), event.getUser(), event.getMessage()));
        }
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Sends the queued events to the UsageMate collector. Events the collector accepted are marked as sent;
     * on a failure they stay queued for the next run.
     */
    public void sendEvent() {
        // Nothing is sent and the deque is left untouched when no gateway URL is configured.
        EventProperties eventProperties = getEventProperties();
        String gatewayUrl = null == eventProperties ? null : eventProperties.getGatewayURL();
        if (StringUtils.isBlank(gatewayUrl)) {
            logger.debug("No events gateway URL is configured, {} events stay queued", SEND_EVENT_QUEUE.size());
            return;
        }
        List<SendEventItem> batch = new ArrayList<>();
        SendEventItem item;
        // Takes at most SEND_BATCH_SIZE items from the head of the deque, so the oldest events go
        // first. With 1200 queued, three calls send 500, 500 and 200.
        while (batch.size() < SEND_BATCH_SIZE && null != (item = SEND_EVENT_QUEUE.pollFirst())) {
            batch.add(item);
        }
        if (batch.isEmpty()) {
            return;
        }
        // A timeout of zero or less in the configuration means the default of 10 seconds.
        int timeoutMs = eventProperties.getGatewayTimeoutMs() > 0 ? eventProperties.getGatewayTimeoutMs() : DEFAULT_GATEWAY_TIMEOUT_MS;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(timeoutMs)) {
            HttpProxyParameters proxy = settingsService.getHttpProxyParameters();
            if (null != proxy && proxy.isEnabled()) {
                // The proxy is applied only when proxy settings exist and are enabled.
                uniREST.config().proxy(proxy.toUnirestProxy());
            }
            HttpResponse<String> response = uniREST.post(gatewayUrl)
                    .header("Content-Type", "application/json")
                    .body(mapper.writeValueAsString(buildCollectorPayload(batch)))
                    .asString();
            // A non-2xx answer is thrown so the catch below puts the batch back in the deque.
            if (!response.isSuccess()) {
                throw new AccServerException(MessageFormat.format("the collector answered {0,number,#} {1}",
                        response.getStatus(), StringUtils.defaultString(response.getBody())));
            }
            // Each event is marked and updated one by one. An exception here also reaches the
            // catch below, which puts the whole batch back.
            for (SendEventItem sent : batch) {
                sent.getEvent().setSentToCollector(true);
                eventDao.update(sent.getEvent());
            }
            logger.debug("{} events were sent to the collector", batch.size());
        } catch (Exception e) {
            logger.warn("Could not send {} events to the collector {}: {}", batch.size(), gatewayUrl, e.getMessage());
            // Walking the batch backwards with addFirst restores its order at the head. For a
            // batch [e1, e2, e3], adding e3, then e2, then e1 leaves e1 first again, with events
            // created meanwhile behind them.
            for (int i = batch.size() - 1; i >= 0; i--) {
                SEND_EVENT_QUEUE.addFirst(batch.get(i));
            }
            // Events may have been added during the POST, so the deque is trimmed again. Trimming
            // drops from the head, which now holds the requeued batch.
            trimSendQueue();
        }
    }

    /**
     * Reloads the SMTP settings the event e-mails are sent with.
     */
    public void refreshSMTPParameters() {
        smtpParameters = settingsService.getSMTPParameters();
        logger.debug("SMTP parameters refreshed: {}", smtpParameters);
    }

    /**
     * Sends one e-mail with the events queued since the last run (the severities chosen in the SMTP settings).
     */
    public void sendEmail() {
        // Read once into a local so the enabled check and the send use the same settings.
        SMTPParameters parameters = smtpParameters;
        if (null == parameters || !parameters.isEnabled()) {
            // While e-mails are off the queue is emptied, so enabling them later does not send a
            // backlog of old events.
            emailQueue.clear();
            return;
        }
        List<Event> events = new ArrayList<>();
        Event event;
        // Drains with poll; an event added concurrently goes into this e-mail or the next one.
        while (null != (event = emailQueue.poll())) {
            events.add(event);
        }
        if (events.isEmpty()) {
            return;
        }
        // The #-pattern avoids grouping, so 3 events give "Valnetra: 3 new event(s)".
        String subject = MessageFormat.format("Valnetra: {0,number,#} new event(s)", events.size());
        String body = events.stream().map(Event::toEmailText).collect(Collectors.joining("\n\n"));
        try {
            emailService.sendEmail(parameters, subject, body);
            logger.debug("Event e-mail with {} events sent", events.size());
        } catch (Exception e) {
            // A failed e-mail is only logged; its events are already off the queue and are not
            // sent again.
            logger.warn("Could not send the e-mail with {} events: {}", events.size(), e.getMessage());
        }
    }

    // ------------------------------------------ LICENCE -------------------------------------------------------------

    /**
     * Runs the licence checks that guard an action; a failed check is recorded as an event and thrown.
     */
    public void checkEventForLicenseEligibility(List<? extends ActionValidator<?>> validators) throws LicenseException {
        // Validators run in list order; the first LicenseException stops the loop, and later
        // validators do not run.
        for (ActionValidator<?> validator : validators) {
            try {
                validator.validate();
            } catch (LicenseException e) {
                // The failure is stored as an ERROR event before it is rethrown to the caller.
                createEvent(new Event(MessageFormat.format("The action is not allowed by the license: {0}", e.getMessage()),
                        EventSeverity.ERROR, "License", "Check License", "License", BroadcastMessage.Status.ERROR.name(), SYSTEM_USER));
                throw e;
            }
        }
    }

    /**
     * Checks the licence against the golden images (absent, expired, size limit exceeded, size unknown).
     */
    public void validateLicenseAgainstGi(@Nullable String giVolumeId) throws LicenseException {
        licenseService.validateLicenseAgainstGi(giVolumeId);
    }

    /**
     * Checks the licence after the golden images changed; when it is no longer valid (for example the size limit is
     * exceeded now), records a warning event and tells the UI.
     */
    public void checkLicenseAndBroadcastEvent(BroadcastManager broadcastManager, @Nullable AuthInfo authInfo) {
        try {
            // A null id asks LicenseService to check the licence without naming a single golden
            // image.
            validateLicenseAgainstGi(null);
        } catch (LicenseException e) {
            logger.warn("License check failed: {}", e.getMessage());
            // The warning is attributed to the calling user when known, otherwise to the system
            // user.
            createEvent(new Event(e.getMessage(), EventSeverity.WARNING, "License", "Check License", "License",
                    BroadcastMessage.Status.WARNING.name(), null == authInfo ? SYSTEM_USER : authInfo.getUserInfo()));
            broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.ACC_SERVER,
                    null == authInfo ? null : authInfo.getToken(),
                    Collections.singletonList(BroadcastMessage.Command.INFO),
                    mapper.createObjectNode().put("message", e.getMessage()),
                    BroadcastMessage.Status.WARNING));
        }
    }

    // ------------------------------------------ OBJECTS HISTORY -----------------------------------------------------

    public void createObjectHistory(ObjectHistory objectHistory) {
        logger.debug("createObjectHistory {}", objectHistory);
        try {
            objectHistoryDao.createObjectHistory(objectHistory);
        } catch (Exception e) {
            logger.error("Could not store object history {}", objectHistory, e);
        }
    }

    public void updateObjectHistory(ObjectHistory objectHistory) {
        logger.debug("updateObjectHistory {}", objectHistory);
        try {
            objectHistoryDao.updateObjectHistory(objectHistory);
        } catch (Exception e) {
            logger.error("Could not update object history {}", objectHistory, e);
        }
    }

    public ObjectHistory findLastUncompletedObjectHistoryBy(String objectId, String operationType) {
        return objectHistoryDao.findLastUncompletedObjectHistoryBy(objectId, operationType);
    }

    // ------------------------------------------ REPORTS -------------------------------------------------------------

    /**
     * Costs and benefits of the VDBs started in the period: the size of the databases they provide against the
     * storage they take (each golden image counted once) and the provisioning time.
     */
    public ReportResponse getLifeTimeCostsReport(TimePeriodEnum period) {
        // Counts only START rows that began inside the period, though the history also holds rows
        // that began earlier. Each start adds its duration, with an open row counted up to now.
        // The average divides the total by the number of starts, using integer division.
        long from = getPeriodStart(period).getMillis();
        long to = System.currentTimeMillis();
        List<ObjectHistory> history = getVdbHistoryOverlapping(from, to);

        List<ObjectHistory> starts = byOperation(history, ObjectHistory.OperationType.START).stream()
                .filter(h -> h.getStartTime().getTime() >= from)
                .collect(Collectors.toList());
        long provisioningMs = starts.stream().mapToLong(h -> durationMs(h, to)).sum();

        // For each VDB, only its latest database-size measurement counts; those values are summed.
        // An unparsable result counts as 0.
        long virtualBytes = latestPerObject(byOperation(history, ObjectHistory.OperationType.MEASURE_REAL_DB_SIZE)).values().stream()
                .mapToLong(h -> parseLong(h.getOperationResult()))
                .sum();
        Map<String, Long> physicalBytesByGi = new HashMap<>();
        for (ObjectHistory h : latestPerObject(byOperation(history, ObjectHistory.OperationType.MEASURE_VOLUME_SIZE)).values()) {
            // A volume measurement result reads "golden image|size". The largest size is kept per
            // golden image, so each image is counted once. For example, "g1|500", "g1|700" and
            // "g2|300" give 700 + 300 = 1000. A result without '|' counts as size 0.
            String[] giAndSize = StringUtils.defaultString(h.getOperationResult()).split("\\|", 2);
            long size = giAndSize.length > 1 ? parseLong(giAndSize[1]) : 0;
            physicalBytesByGi.merge(giAndSize[0], size, Math::max);
        }
        long physicalBytes = physicalBytesByGi.values().stream().mapToLong(Long::longValue).sum();
        // Clamped at 0 so storage larger than the databases never shows a negative saving.
        long savedBytes = Math.max(0, virtualBytes - physicalBytes);

        ReportResponse report = new ReportResponse();
        report.getListableFields().add(reportRow("VDBs started", String.valueOf(starts.size())));
        report.getListableFields().add(reportRow("Databases size provided, GB", Utils.humanReadableGbCountSI(virtualBytes)));
        report.getListableFields().add(reportRow("Storage used, GB", Utils.humanReadableGbCountSI(physicalBytes)));
        report.getListableFields().add(reportRow("Storage saved, GB", Utils.humanReadableGbCountSI(savedBytes)));
        report.getListableFields().add(reportRow("Total provisioning time", DateTimeUtils.humanReadableDateTime(provisioningMs)));
        report.getListableFields().add(reportRow("Average provisioning time",
                DateTimeUtils.humanReadableDateTime(starts.isEmpty() ? 0 : provisioningMs / starts.size())));
        report.getFields().put("total", Utils.humanReadableGbCountSI(savedBytes) + "GB");
        // The legend is the saving as a share of the provided size: 4000 provided and 1000 used
        // gives 3000 saved, which is 75%. With nothing provided it is 0%.
        report.getFields().put("legend", (virtualBytes > 0 ? Math.round(savedBytes * 100.0 / virtualBytes) : 0) + "%");
        return report;
    }

    /**
     * For every VDB that existed in the period: how long it existed, how long it was active and the share of its
     * life it was active (utilization).
     */
    public ReportResponse getVdbAvailability(TimePeriodEnum period) {
        long from = getPeriodStart(period).getMillis();
        long to = System.currentTimeMillis();
        List<ObjectHistory> history = getVdbHistoryOverlapping(from, to);
        Map<String, String> names = getVdbNames(history);
        // ACTIVE rows are grouped per VDB once, so each CREATE group below can look up its active
        // time by id.
        Map<String, List<ObjectHistory>> activeByVdb = byOperation(history, ObjectHistory.OperationType.ACTIVE).stream()
                .collect(Collectors.groupingBy(ObjectHistory::getObjectId));

        ReportResponse report = new ReportResponse();
        long totalLifeMs = 0;
        long totalActiveMs = 0;
        // LinkedHashMap keeps rows in the order each VDB first appears in the history list.
        for (Map.Entry<String, List<ObjectHistory>> created : byOperation(history, ObjectHistory.OperationType.CREATE).stream()
                .collect(Collectors.groupingBy(ObjectHistory::getObjectId, LinkedHashMap::new, Collectors.toList())).entrySet()) {
            // Life and active time are clipped to the period. With a period of days 0 to 10, a
            // CREATE row open since day -5 gives 10 days. ACTIVE rows for days 2 to 4 and from day
            // 8 still open give 4 days, so utilization is 40%.
            long lifeMs = created.getValue().stream().mapToLong(h -> overlapMs(h, from, to)).sum();
            long activeMs = activeByVdb.getOrDefault(created.getKey(), Collections.emptyList()).stream()
                    .mapToLong(h -> overlapMs(h, from, to)).sum();
            totalLifeMs += lifeMs;
            totalActiveMs += activeMs;
            Map<String, String> row = new HashMap<>();
            row.put("Name", names.getOrDefault(created.getKey(), created.getKey()));
            row.put("Lifetime (days)", formatDays(lifeMs));
            // Active time is capped at the lifetime for display; percent caps the utilization at
            // 100 as well.
            row.put("Active (days)", formatDays(Math.min(activeMs, lifeMs)));
            row.put("Utilization (%)", String.valueOf(percent(activeMs, lifeMs)));
            report.getListableFields().add(row);
        }
        // The total is the number of VDB rows; the legend is the utilization over all of them
        // together.
        report.getFields().put("total", String.valueOf(report.getListableFields().size()));
        report.getFields().put("legend", percent(totalActiveMs, totalLifeMs) + "%");
        return report;
    }

    /**
     * For every VDB active in the period: its uptime in the period, its last start and whether it is active now.
     */
    public ReportResponse getUptime(TimePeriodEnum period) {
        long from = getPeriodStart(period).getMillis();
        long to = System.currentTimeMillis();
        List<ObjectHistory> history = getVdbHistoryOverlapping(from, to);
        Map<String, String> names = getVdbNames(history);
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        SimpleDateFormat dateFormat = new SimpleDateFormat(REPORT_DATE_FORMAT);

        ReportResponse report = new ReportResponse();
        int activeNow = 0;
        for (Map.Entry<String, List<ObjectHistory>> active : byOperation(history, ObjectHistory.OperationType.ACTIVE).stream()
                .collect(Collectors.groupingBy(ObjectHistory::getObjectId, LinkedHashMap::new, Collectors.toList())).entrySet()) {
            long uptimeMs = active.getValue().stream().mapToLong(h -> overlapMs(h, from, to)).sum();
            // The row with the latest start decides the last start and the status. Every group has
            // at least one row, so orElseThrow is not reached.
            ObjectHistory last = active.getValue().stream().max(Comparator.comparing(ObjectHistory::getStartTime)).orElseThrow(IllegalStateException::new);
            // An ACTIVE row without an end time means the VDB is still running.
            boolean isActiveNow = null == last.getEndTime();
            if (isActiveNow) {
                activeNow++;
            }
            Map<String, String> row = new HashMap<>();
            row.put("Name", names.getOrDefault(active.getKey(), active.getKey()));
            row.put("Uptime (days)", formatDays(uptimeMs));
            row.put("Last start time", dateFormat.format(last.getStartTime()));
            row.put("Status", isActiveNow ? "Active" : "Stopped");
            report.getListableFields().add(row);
        }
        // The total counts VDBs active now, not the rows listed.
        report.getFields().put("total", String.valueOf(activeNow));
        report.getFields().put("legend", activeNow + " active");
        return report;
    }

    // ------------------------------------------ HELPERS -------------------------------------------------------------

    private List<Event> getEvents(DateTime from, DateTime to, @Nullable AuthInfo authInfo) {
        // The DAO receives both bounds as formatted strings. The result is filtered by user and
        // sorted newest first; reversing nullsFirst puts events without a date last.
        DateTimeFormatter formatter = DateTimeFormat.forPattern(DB_TIMESTAMP_FORMAT);
        return eventDao.getEventsBetweenDates(formatter.print(from), formatter.print(to)).stream()
                .filter(event -> isVisibleFor(event, authInfo))
                .sorted(Comparator.comparing(Event::getDate, Comparator.nullsFirst(Comparator.naturalOrder())).reversed())
                .collect(Collectors.toList());
    }

    /**
     * An administrator sees every event, another user the events of his own actions.
     */
    private static boolean isVisibleFor(Event event, @Nullable AuthInfo authInfo) {
        // Without auth info, as in internal calls, every event is visible.
        if (null == authInfo || authInfo.isAdmin()) {
            return true;
        }
        String user = StringUtils.defaultString(event.getUser());
        // A non-admin sees an event whose user is exactly his username or starts with it followed
        // by " /". So "ann" matches "ann" and "ann / x" but not "anne". A blank username sees no
        // events.
        return StringUtils.isNotBlank(authInfo.getUsername())
                && (user.equals(authInfo.getUsername()) || user.startsWith(authInfo.getUsername() + " /"));
    }

    private static DateTime parseDate(String date) {
        try {
            // Joda's DateTime.parse reads ISO 8601; any parse failure becomes an
            // AccServerException.
            return DateTime.parse(date);
        } catch (Exception e) {
            throw new AccServerException(MessageFormat.format("Invalid date ''{0}'', expected ISO 8601 like 2024-01-31T10:00:00", date));
        }
    }

    /**
     * Periods count back from now with Joda calendar arithmetic, so a month follows the calendar
     * rather than a fixed number of days. lifetime returns the epoch, which covers every record.
     */
    static DateTime getPeriodStart(TimePeriodEnum period) {
        DateTime now = DateTime.now();
        switch (period) {
            case last_24h:
                return now.minusHours(24);
            case last_week:
                return now.minusWeeks(1);
            case last_month:
                return now.minusMonths(1);
            case last_3month:
                return now.minusMonths(3);
            case last_6month:
                return now.minusMonths(6);
            case last_year:
                return now.minusYears(1);
            case lifetime:
                return new DateTime(0L);
            default:
                throw new AccServerException("Unsupported period " + period);
        }
    }

    /**
     * Events go to the collector when its URL is configured and sending is on (the setting, by default the
     * configuration).
     */
    private boolean isSendEventsEnabled() {
        EventProperties eventProperties = getEventProperties();
        if (null == eventProperties || StringUtils.isBlank(eventProperties.getGatewayURL())) {
            return false;
        }
        // Needs a gateway URL first. The stored setting then decides, with the configuration's
        // flag as the default when the setting is absent.
        return settingsService.getProperty(PROPERTY_SEND_EVENTS, Boolean.class, eventProperties.isSendEventsToUsageMate());
    }

    private EventProperties getEventProperties() {
        // Returns null when the scheduler configuration is missing, and every caller handles that
        // null.
        return null == configuration.getSchedulerConfiguration() ? null : configuration.getSchedulerConfiguration().getEventsConfiguration();
    }

    private boolean isEmailRequired(Event event) {
        SMTPParameters parameters = smtpParameters;
        // No e-mail when the settings are missing or disabled, or when the event has no severity.
        if (null == parameters || !parameters.isEnabled() || null == event.getSeverity()) {
            return false;
        }
        switch (event.getSeverity()) {
            case ERROR:
                return parameters.isSendErrors();
            case WARNING:
                return parameters.isSendWarnings();
            case INFO:
                return parameters.isSendInfo();
            // Severities other than the three listed are never e-mailed.
            default:
                return false;
        }
    }

    private static void addToSendQueue(SendEventItem item) {
        // Every add is followed by a trim, so the deque stays within MAX_QUEUE_SIZE after each
        // call.
        SEND_EVENT_QUEUE.addLast(item);
        trimSendQueue();
    }

    private static void trimSendQueue() {
        int dropped = 0;
        // Drops from the head, the oldest items, until at most MAX_QUEUE_SIZE remain. With 10,003
        // items, three are dropped.
        while (SEND_EVENT_QUEUE.size() > MAX_QUEUE_SIZE && null != SEND_EVENT_QUEUE.pollFirst()) {
            dropped++;
        }
        if (dropped > 0) {
            logger.warn("The queue of events for the collector is full, {} oldest events are dropped", dropped);
        }
    }

    /**
     * The licence info is read once per batch. Each event is serialized by the mapper and extended
     * with its body and the environment, licence and customer ids. The licence fields are null
     * when there is no licence info.
     */
    private ArrayNode buildCollectorPayload(List<SendEventItem> items) {
        LicenseService.LicenseInfo licenseInfo = licenseService.getLicenseInfo();
        ArrayNode payload = mapper.createArrayNode();
        for (SendEventItem item : items) {
            ObjectNode node = mapper.valueToTree(item.getEvent());
            node.set("body", mapper.valueToTree(item.getBody()));
            node.put("environment", settingsService.getEnvironmentInfo());
            node.put("licenseId", null == licenseInfo ? null : licenseInfo.getLicenseId());
            node.put("customerId", null == licenseInfo ? null : licenseInfo.getCustomerId());
            payload.add(node);
        }
        return payload;
    }

    private void removeExpiredEvents() {
        EventProperties eventProperties = getEventProperties();
        // A retention of zero or fewer days turns the cleanup off.
        if (null == eventProperties || eventProperties.getRemoveAfterDays() <= 0) {
            return;
        }
        try {
            // Everything older than now minus the retention days is removed; a failure is logged
            // and the next daily run tries again.
            eventDao.removeEventsBeforeDate(DateTime.now().minusDays(eventProperties.getRemoveAfterDays()).toDate());
        } catch (Exception e) {
            logger.error("Could not remove the events older than {} days", eventProperties.getRemoveAfterDays(), e);
        }
    }

    /** Cuts the texts that do not fit the events table columns. */
    private static void fitToColumns(Event event) {
        // Message and component become "" when null. Action, object and status stay null when
        // null, because abbreviate returns null. A blank user becomes the system user. A
        // 300-character message becomes 252 characters plus "...", exactly 255.
        event.setMessage(StringUtils.abbreviate(StringUtils.defaultString(event.getMessage()), MESSAGE_LENGTH));
        event.setComponent(StringUtils.abbreviate(StringUtils.defaultString(event.getComponent()), COMPONENT_LENGTH));
        event.setAction(StringUtils.abbreviate(event.getAction(), ACTION_LENGTH));
        event.setObject(StringUtils.abbreviate(event.getObject(), OBJECT_LENGTH));
        event.setStatus(StringUtils.abbreviate(event.getStatus(), STATUS_LENGTH));
        event.setUser(StringUtils.abbreviate(StringUtils.defaultIfBlank(event.getUser(), SYSTEM_USER), USER_LENGTH));
    }

    private static String csvLine(Object... values) {
        // Every value is quoted, with inner quotes doubled and null written as empty. So a message
        // say "a" is written as "say ""a""", and each line ends with \n.
        return Arrays.stream(values)
                .map(value -> null == value ? "" : String.valueOf(value))
                .map(value -> "\"" + value.replace("\"", "\"\"") + "\"")
                .collect(Collectors.joining(",", "", "\n"));
    }

    private List<ObjectHistory> getVdbHistoryOverlapping(long from, long to) {
        // Loads the whole history and filters in memory. A VDB row is kept when it started by `to`
        // and ended at or after `from`, or is still open. Rows without a start time are dropped,
        // so the helpers below can read getStartTime safely.
        return objectHistoryDao.getAllObjectsHistory().stream()
                .filter(h -> ObjectHistory.ObjectType.VDB.name().equals(h.getObjectType()))
                .filter(h -> null != h.getStartTime())
                .filter(h -> h.getStartTime().getTime() <= to && (null == h.getEndTime() || h.getEndTime().getTime() >= from))
                .collect(Collectors.toList());
    }

    private static List<ObjectHistory> byOperation(List<ObjectHistory> history, ObjectHistory.OperationType operationType) {
        // Operation types are stored as strings and compared with the enum name.
        return history.stream()
                .filter(h -> operationType.name().equals(h.getOperationType()))
                .collect(Collectors.toList());
    }

    private static Map<String, ObjectHistory> latestPerObject(List<ObjectHistory> history) {
        // When an object has several rows, the one with the later start wins; on equal starts the
        // later row in the list wins.
        return history.stream().collect(Collectors.toMap(ObjectHistory::getObjectId, Function.identity(),
                (a, b) -> a.getStartTime().after(b.getStartTime()) ? a : b));
    }

    private Map<String, String> getVdbNames(List<ObjectHistory> history) {
        // With no VDB ids, the DAO is not called and the reports fall back to showing ids.
        List<String> vdbIds = history.stream().map(ObjectHistory::getObjectId).distinct().collect(Collectors.toList());
        if (vdbIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Uses each VDB's latest name record; blank names are dropped, so those VDBs are shown by
        // id.
        return latestPerObject(objectHistoryDao.findAllByObjectIdListAndOperation(ObjectHistory.ObjectType.VDB.name(),
                ObjectHistory.OperationType.OBJECT_ID_TO_NAME.name(), vdbIds)).values().stream()
                .filter(h -> StringUtils.isNotBlank(h.getOperationResult()))
                .collect(Collectors.toMap(ObjectHistory::getObjectId, ObjectHistory::getOperationResult));
    }

    private static long durationMs(ObjectHistory h, long now) {
        Timestamp end = h.getEndTime();
        // An open row lasts until `now`; an end before the start gives 0 rather than a negative
        // duration.
        return Math.max(0, (null == end ? now : end.getTime()) - h.getStartTime().getTime());
    }

    private static long overlapMs(ObjectHistory h, long from, long to) {
        // Clips the row to the period: a row from 5 to 20 in a period from 10 to 15 gives 5. An
        // open row ends at `to`, and no overlap gives 0.
        long start = Math.max(from, h.getStartTime().getTime());
        long end = Math.min(to, null == h.getEndTime() ? to : h.getEndTime().getTime());
        return Math.max(0, end - start);
    }

    private static long percent(long part, long whole) {
        // Rounded and capped at 100, and 0 when the whole is 0: for example, 1 of 3 gives 33.
        return whole > 0 ? Math.min(100, Math.round(part * 100.0 / whole)) : 0;
    }

    private static String formatDays(long ms) {
        // Locale.ROOT always uses a dot as the decimal mark: 129,600,000 ms gives "1.5".
        return String.format(Locale.ROOT, "%.1f", ms / MSEC_IN_DAY);
    }

    private static long parseLong(String value) {
        try {
            // Null, blank or non-numeric text counts as 0, so one bad measurement does not break a
            // report.
            return Long.parseLong(StringUtils.trimToEmpty(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Rows of the costs report are maps with "Name" and "Value" keys, unlike the per-VDB rows of
     * the other reports.
     */
    private static Map<String, String> reportRow(String name, String value) {
        Map<String, String> row = new HashMap<>();
        row.put("Name", name);
        row.put("Value", value);
        return row;
    }

    /**
     * An event waiting to be sent to the collector, with the details sent along.
     */
    public static final class SendEventItem {
        private final Event event;
        /**
         * Serialized with the mapper's valueToTree into the "body" field of the payload, so any
         * Jackson-serializable value fits; null gives a JSON null.
         */
        private final Object body;

        public SendEventItem(Event event, @Nullable Object body) {
            this.event = event;
            this.body = body;
        }

        public Event getEvent() {
            return event;
        }

        public Object getBody() {
            return body;
        }
    }
}
