/*
 * Runs the real server with the built-in administrator renamed to chief, then checks what start
 * leaves behind, the monitoring websocket, the lock manager, every scheduled job and the Active
 * Directory token reset. The schema check reads the DDL text of each DAO's createTables and
 * createSequences by reflection and compares the names found with H2's information schema, queried
 * over the TCP port. Jobs are fired by hand through the admin task startjob. A trigger listener
 * sees when each run ends, while a Logback appender collects errors logged on scheduler worker
 * threads. Monitor keeps websocket texts in a queue that next() filters by topic, and waitFor
 * polls a condition every 200 ms until its deadline.
 */
package com.valnetra.server;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.AppenderBase;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.jobs.CheckFreeSpaceOfAccServerJob;
import com.valnetra.server.jobs.CheckRenewedLicenseJob;
import com.valnetra.server.jobs.RefreshLicenseJob;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.ExternalResource;
import com.valnetra.server.model.InternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.resources.WebsocketBroadcastResource;
import com.valnetra.server.services.AuthenticationService;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.knowm.sundial.SundialJobScheduler;
import org.quartz.core.JobExecutionContext;
import org.quartz.listeners.TriggerListener;
import org.quartz.triggers.Trigger;
import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.slf4j.LoggerFactory;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;
import java.lang.reflect.Method;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Jobs 1 (start), 25 (monitoring websocket) and 26 (scheduled work) on the real server with the shipped configuration.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class StartAndMonitoringJobsTest {

    /** The built-in administrator under another name than "admin", as authConfiguration allows. */
    static final TestServer SERVER = new TestServer(ConfigOverride.config("authConfiguration.username", "chief"));
    /**
     * Static so that the server starts once for all tests of the class; the tests share its
     * database, its locks and its schedulers.
     */
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();
    /**
     * Reads websocket messages and also the JSON that some of them carry inside a string field.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void startCreatesEveryDaoSchemaAndServesDocsStaticContentAndAdmin() throws Exception {
        // what every DAO's createTables/createSequences runs must exist, seen through the H2 TCP server
        Set<String> expected = new HashSet<>();
        // Takes the object name after each IF NOT EXISTS; for example "CREATE TABLE IF NOT EXISTS
        // users (" yields users, which is upper-cased below to match the names H2 stores.
        Pattern created = Pattern.compile("CREATE (?:TABLE|SEQUENCE|TRIGGER|ALIAS) IF NOT EXISTS (\\w+)", Pattern.CASE_INSENSITIVE);
        // Scans every @SqlUpdate method in the dao package, but only the methods named
        // createTables or createSequences count as schema creation.
        for (Method create : new Reflections("com.valnetra.server.dao", Scanners.MethodsAnnotated).getMethodsAnnotatedWith(SqlUpdate.class)) {
            if (create.getName().equals("createTables") || create.getName().equals("createSequences")) {
                Matcher m = created.matcher(create.getAnnotation(SqlUpdate.class).value());
                while (m.find()) expected.add(m.group(1).toUpperCase());
            }
        }
        // Checks the scan itself: if the annotation text or the pattern stopped matching, expected
        // would be empty and the later check would pass with nothing tested.
        assertTrue(expected.containsAll(Set.of("USERS", "VOLUMES", "EVENTS", "POOLS", "ID_SEQ", "TRG_DELETE_VOLUME")), expected::toString);
        Set<String> present = new HashSet<>();
        // Connects to the H2 TCP server with the configured port and credentials, so the query
        // sees the same database that the server writes.
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + APP.getConfiguration().getH2Configuration().getTcpPort()
                + "/valnetra", APP.getConfiguration().getDatabase().getUser(), APP.getConfiguration().getDatabase().getPassword());
             ResultSet names = h2.createStatement().executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
                     + " UNION SELECT SEQUENCE_NAME FROM INFORMATION_SCHEMA.SEQUENCES UNION SELECT TRIGGER_NAME FROM INFORMATION_SCHEMA.TRIGGERS"
                     + " UNION SELECT ROUTINE_NAME FROM INFORMATION_SCHEMA.ROUTINES")) {
            while (names.next()) present.add(names.getString(1));
        }
        // Removing every name that exists leaves only the missing ones, so a failure lists exactly
        // those.
        expected.removeAll(present);
        assertTrue(expected.isEmpty(), () -> "not created: " + expected);

        String root = "http://localhost:" + APP.getLocalPort() + "/";
        // The Swagger UI page and the generated OpenAPI document are both served under /api.
        assertTrue(APP.client().target(root + "api/swagger").request().get(String.class).contains("swagger-ui"));
        JsonNode openApi = SERVER.api("openapi.json", null).get(JsonNode.class);
        assertEquals("Valnetra API", openApi.at("/info/title").asText());
        assertTrue(openApi.get("paths").has("/v1/login"));

        // The root path returns the static page, which is recognised by a sentence it contains.
        assertTrue(APP.client().target(root).request().get(String.class).contains("static content served from the jar's /assets"));

        // admin() targets the admin connector, a port separate from the application's; the TYPE
        // line shows that the counter is registered.
        String metrics = admin("prometheusMetrics").get(String.class);
        assertTrue(metrics.contains("# TYPE number_of_failed_vdbs_total counter"), metrics);
        // \R splits on any kind of line break, so one whole line of the task listing must read
        // shutdown.
        assertTrue(Arrays.asList(admin("tasks").get(String.class).split("\\R")).contains("shutdown"));
    }

    @Test
    void monitoringWebsocketWelcomesThenBroadcastsAnActionAndPings() throws Exception {
        try (Monitor monitor = new Monitor()) {
            // The welcome text comes first and is compared as raw text; it is not JSON, which is
            // why next() skips messages that do not start with a brace.
            assertEquals(WebsocketBroadcastResource.WELCOME_MESSAGE, monitor.messages.poll(10, TimeUnit.SECONDS));

            // The job is started through the admin task rather than by waiting for its trigger,
            // and its broadcast is then awaited for up to 20 s.
            assertEquals(200, startJob("CheckGiAndVDBStatesJob").getStatus());
            JsonNode states = monitor.next("GI_VDB_STATES", 20);
            assertEquals("COMPLETE", states.get("status").asText());
            assertEquals("[\"INFO\"]", states.get("commands").toString());
            // data.json is a JSON document held as a string, so it is parsed a second time;
            // nothing in this class creates volumes, so the list of states is empty.
            assertEquals(0, JSON.readTree(states.at("/data/json").asText()).get("checkObjectStates").size());

            // BroadcastManager pings every session every 30 seconds
            assertEquals("{\"topic\":\"PING_UI\"}", monitor.next("PING_UI", 35).toString());
        }
    }

    @Test
    void lockManagerRefusesALockedActionAndTellsTheMonitorWithoutTheToken() throws Exception {
        // The LockManager comes from the running server's Guice injector, so locks taken here are
        // the same ones the server itself checks.
        LockManager locks = ServerApp.getGuiceInjector().getInstance(LockManager.class);
        String token = signIn();
        try (Monitor monitor = new Monitor()) {
            // This form of tryLock also sends monitors a PENDING message with the topic, the
            // commands and the text; the token is passed in but must not appear in what they
            // receive.
            assertTrue(locks.tryLock("delete-vol", lock("vol-1", null, LockActionEnum.DELETE), token,
                    BroadcastMessage.Topic.LVM, List.of(BroadcastMessage.Command.REFRESH_TREE), "Deleting vol-1"));
            JsonNode pending = monitor.next("LVM", 10);
            assertEquals("PENDING", pending.get("status").asText());
            assertEquals("Deleting vol-1", pending.at("/data/message").asText());
            assertFalse(pending.toString().contains(token));

            // Expected to be refused: the set includes DELETE on vol-1, which delete-vol holds.
            assertFalse(locks.tryLock("again", lock("vol-1", null, LockActionEnum.TAKE_SNAPSHOT, LockActionEnum.DELETE)));
            // Yet TAKE_SNAPSHOT alone on vol-1 is granted next to the DELETE lock, and this lock
            // also holds agent-1.
            assertTrue(locks.tryLock("snapshot-vol", lock("vol-1", "agent-1", LockActionEnum.TAKE_SNAPSHOT)));
            // Expected to be refused even though vol-2 is free, because agent-1 is held by
            // snapshot-vol.
            assertFalse(locks.tryLock("agent", lock("vol-2", "agent-1", LockActionEnum.START_VDB)));
            locks.unLock("delete-vol");
            locks.unLock("snapshot-vol");
            // After both unlocks, DELETE on the same volume and agent succeeds, so unLock freed
            // both; it is released again so that later tests find no locks.
            assertTrue(locks.tryLock("again", lock("vol-1", "agent-1", LockActionEnum.DELETE)));
            locks.unLock("again");
        }
    }

    @Test
    void everyScheduledJobRunsWithoutErrorsButTheAbsentHostsAndTheManagersRun() throws Exception {
        // The set equality requires these eleven names exactly, so it fails on an extra job as
        // well as on a missing one.
        Set<String> jobs = Set.of("SendEventsJob", "SendEventEmailJob", RefreshLicenseJob.NAME, "PrepareConfigurationEventsJob",
                "CheckNewVersionJob", CheckRenewedLicenseJob.NAME, "CheckAgentsStatusJob", CheckFreeSpaceOfAccServerJob.NAME,
                "CheckPoolsDegradedStatusJob", "CheckGiAndVDBStatesJob", "CheckPoolsUtilizationJob");
        Map<String, List<Trigger>> scheduled = new HashMap<>(SundialJobScheduler.getAllJobsAndTriggers());
        assertEquals(jobs, scheduled.keySet());
        // Each job must have exactly one trigger; the job name is the failure message.
        scheduled.forEach((job, triggers) -> assertEquals(1, triggers.size(), job));

        List<ILoggingEvent> errors = new CopyOnWriteArrayList<>();
        AppenderBase<ILoggingEvent> jobErrors = new AppenderBase<>() {
            @Override
            protected void append(ILoggingEvent event) {
                // Only ERROR events on Quartz worker threads count, so errors from request threads
                // or from start-up are not blamed on jobs.
                if (event.getLevel() == Level.ERROR && event.getThreadName().startsWith("Quartz_Scheduler_Worker")) errors.add(event);
            }
        };
        // AppenderBase ignores events until it is started, so start() must come before it is
        // attached.
        jobErrors.start();
        // The root logger receives events from every logger that keeps additivity, so errors from
        // any job's logger reach the appender.
        ch.qos.logback.classic.Logger root = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("ROOT");
        root.addAppender(jobErrors);
        Set<String> ran = ConcurrentHashMap.newKeySet();
        // A job's name is recorded only when its trigger completes, that is after the run has
        // ended, so ran lists finished runs and not runs just started.
        SundialJobScheduler.getScheduler().getListenerManager().addTriggerListener(new CompletedJobs(ran));
        try {
            // All jobs are fired first and then awaited together under one 60 s limit, so they may
            // run at the same time on worker threads.
            for (String job : jobs) assertEquals(200, startJob(job).getStatus(), job);
            waitFor(() -> ran.containsAll(jobs), 60);
        } finally {
            // Detached in finally so that the appender does not stay on the root logger for the
            // other tests in this JVM.
            root.detachAppender(jobErrors);
        }
        // the deliberately absent hosts: ZFS, the licence file and the outside addresses (127.0.0.1 port 9)
        List<String> unexpected = errors.stream()
                .map(e -> e.getFormattedMessage() + (e.getThrowableProxy() == null ? "" : ThrowableProxyUtil.asString(e.getThrowableProxy())))
                .filter(e -> !e.contains("zpool: command not found") && !e.contains("loki.cert") && !e.contains("Connect to 127.0.0.1:9 "))
                .collect(Collectors.toList());
        // Each error is joined with its stack trace so the filters can match text in either part;
        // on failure every remaining error is printed, separated by blank lines.
        assertTrue(unexpected.isEmpty(), () -> String.join("\n\n", unexpected));

        // Counts live threads that have a run frame of each runner class: two for the refresh
        // manager, one each for the user and broadcast managers.
        assertEquals(2, threadsIn("com.valnetra.server.managed.schedulers.RefreshManager$ScheduledProcessRunner"), "GI and VDB refresh schedulers");
        assertEquals(1, threadsIn("com.valnetra.server.managed.UserManager$UserADResetExecutor"));
        assertEquals(1, threadsIn("com.valnetra.server.managed.broadcast.BroadcastManager$Sender"));
    }

    @Test
    void userManagerDropsActiveDirectoryTokensAtTheResetHour() throws Exception {
        String admin = signIn();
        // Creates an administrator of Active Directory type through the API; no password is sent.
        assertEquals(200, SERVER.api("v1/users", admin).post(Entity.json(Map.of("authType", "ACTIVE_DIRECTORY",
                "login", "ad.user", "email", "ad.user@example.com", "admin", true))).getStatus());
        // signing in through Active Directory needs an LDAP server: the token is made the way LoginResource makes it
        String adToken = ServerApp.getGuiceInjector().getInstance(AuthenticationService.class).createToken("ad.user");
        // Before the reset, the made token is accepted like a token from a sign-in.
        assertEquals(200, SERVER.api("v1/check_token", adToken).get().getStatus());

        int hour = LocalDateTime.now().getHour();
        // Next hour first, for example hour 23 gives (23 + 1) % 24 = 0, so that the manager sees a
        // round outside the reset hour.
        saveActiveDirectoryResetHour(admin, (hour + 1) % 24);
        Thread.sleep(6_000); // one UserManager round (5 s) outside the reset hour re-arms it
        // Now the current hour is the reset hour, so the next round drops the Active Directory
        // tokens.
        saveActiveDirectoryResetHour(admin, hour);
        // 15 s covers several 5 s rounds; the dropped token must get 401 while the local
        // administrator's token below stays valid.
        waitFor(() -> SERVER.api("v1/check_token", adToken).get().getStatus() == 401, 15);
        assertEquals(200, SERVER.api("v1/check_token", admin).get().getStatus());
    }

    /**
     * Signs in as chief, the renamed administrator, with the shipped password; TestServer.signIn
     * uses the name admin and would fail in this class.
     */
    private static String signIn() {
        return SERVER.api("v1/login", null).post(Entity.json(Map.of("username", "chief", "password", "admin")), JsonNode.class)
                .get("authToken").asText();
    }

    private static void saveActiveDirectoryResetHour(String token, int hour) {
        // A complete Active Directory setting; between the two calls only resetHour changes and
        // the rest is sent unchanged.
        Map<String, Object> ad = Map.of("enabled", true, "host", "127.0.0.1", "port", 389, "authType", "SIMPLE",
                "domainName", "example.local", "bindUsername", "bind", "bindPassword", "bind", "resetHour", hour);
        assertEquals(200, SERVER.api("v1/settings/active_directory", token).post(Entity.json(ad)).getStatus());
    }

    private static LockObject lock(String volumeId, String agentId, LockActionEnum... actions) {
        // A null agent id gives no external resource, so the lock covers the volume alone.
        return new LockObject(new InternalResource(volumeId), agentId == null ? null : new ExternalResource(agentId), Set.of(actions));
    }

    private static javax.ws.rs.client.Invocation.Builder admin(String path) {
        // Requests to the admin connector, at the root of that port and not under /api.
        return APP.client().target("http://localhost:" + APP.getAdminPort() + "/" + path).request();
    }

    private static Response startJob(String job) {
        // The admin task reads the job name from JOB_NAME; the empty text body only exists because
        // a POST needs an entity.
        return APP.client().target("http://localhost:" + APP.getAdminPort() + "/tasks/startjob")
                .queryParam("JOB_NAME", job).request().post(Entity.text(""));
    }

    private static long threadsIn(String runnerClass) {
        // Takes a stack of every live thread; a thread counts when any frame is run() of the given
        // class, so a runner that is waiting inside run still counts.
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().equals(runnerClass) && f.getMethodName().equals("run")))
                .count();
    }

    private static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Uses nanoTime so that clock changes do not move the deadline; the condition is checked
        // before the first sleep, so one that is already true returns at once.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.getAsBoolean()) {
            // fail throws and so ends the wait; the condition was last checked just before, at or
            // past the deadline.
            if (System.nanoTime() > end) fail("not within " + seconds + " s");
            Thread.sleep(200);
        }
    }

    /** A client of the monitoring websocket /api/monitoring that keeps the text messages it receives. */
    private static final class Monitor extends WebSocketAdapter implements AutoCloseable {
        /**
         * Filled on the websocket client's threads and drained by the test thread, hence a
         * blocking queue.
         */
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        private final WebSocketClient client = new WebSocketClient();

        Monitor() throws Exception {
            // The client has to be started before connect; get waits up to 10 s for the
            // connection, so a test never begins unconnected.
            client.start();
            client.connect(this, URI.create("ws://localhost:" + APP.getLocalPort() + "/api/monitoring")).get(10, TimeUnit.SECONDS);
        }

        @Override
        public void onWebSocketText(String message) {
            messages.add(message);
        }

        /** The next message of the topic, skipping others. */
        JsonNode next(String topic, int seconds) throws Exception {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
            // Each poll waits only for the time left before the single deadline, so skipped
            // messages do not lengthen the wait; once that time is used up poll returns null and
            // the loop ends.
            for (String message; (message = messages.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
                // Texts that are not JSON, such as the welcome, are passed over; skipped messages
                // are taken from the queue and are gone for later calls of next.
                if (message.startsWith("{") && topic.equals(JSON.readTree(message).path("topic").asText())) return JSON.readTree(message);
            }
            throw new AssertionError("no " + topic + " message within " + seconds + " s");
        }

        @Override
        public void close() throws Exception {
            // Stopping the client closes its session with the server.
            client.stop();
        }
    }

    /** Records the name of every job whose run finished. */
    private static final class CompletedJobs implements TriggerListener {
        /**
         * Shared with the test thread; the caller passes a concurrent set because worker threads
         * add to it.
         */
        private final Set<String> ran;

        CompletedJobs(Set<String> ran) {
            this.ran = ran;
        }

        @Override
        public String getName() {
            return "test-completed-jobs";
        }

        @Override
        public void triggerFired(Trigger trigger, JobExecutionContext context) {
        }

        @Override
        public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
            // Never vetoes a run, so the listener only observes.
            return false;
        }

        @Override
        public void triggerMisfired(Trigger trigger) {
        }

        @Override
        public void triggerComplete(Trigger trigger, JobExecutionContext context, Trigger.CompletedExecutionInstruction instruction) {
            // Uses the job name, not the trigger name, so entries match the names that were fired
            // through startjob.
            ran.add(context.getJobDetail().getName());
        }
    }
}
