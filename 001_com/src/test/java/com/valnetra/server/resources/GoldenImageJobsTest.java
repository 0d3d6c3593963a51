/*
 * Exercises golden images over HTTP. A static block resets the ZFS host state. poolsAndAgent then
 * writes a databases.json with one POSTGRES and five ORACLE databases for the FakeAgent, registers
 * the local host, creates a MAIN and a SECONDARY pool, and registers the agent as a source. Each
 * test creates its own source through source and its image through createGi, waits with waitLoaded
 * until the image offers TAKE_SNAPSHOT, then works on volumes and snapshots. The static token and
 * agentId are shared by all tests, and each test uses its own name and SID. Every step that
 * completes in the background is polled through waitFor.
 */
package com.valnetra.server.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestServer;
import com.valnetra.server.ZfsHost;
import com.valnetra.stubs.agent.FakeAgent;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Golden images (DatabasesResource), their refresh (by hand and by RefreshManagerGi), volumes and snapshots
 * (LvmResource) through the HTTP API of the real server, with the agent stand-in of stubs started in-process and the
 * host-command stand-in of stubs/bin on PATH (main_pool on /dev/sdb, the SECONDARY copy_pool on /dev/sdc).
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class GoldenImageJobsTest {

    static {
        ZfsHost.reset();
    }

    /**
     * A 2-second refresh interval lets the scheduled refresh in
     * goldenImagesAreRefreshedByHandAndBySchedule add its snapshots well within waitFor's roughly
     * 90-second limit.
     */
    static final TestServer SERVER = new TestServer(ConfigOverride.config("scheduler.refresh.refreshIntervalSec", "2"));
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();

    /**
     * The three fields are set once in poolsAndAgent and read by every test and helper afterwards.
     */
    static FakeAgent agent;
    static String token;
    static String agentId;

    @BeforeAll
    static void poolsAndAgent() throws Exception {
        Path state = Files.createTempDirectory("agent-state");
        // A JSON object keyed by database name: it opens with the pg entry, the loop appends each
        // ORACLE entry after a comma, and the closing brace is appended when the file is written.
        StringBuilder databases = new StringBuilder("{\"pg\": {\"type\": \"POSTGRES\", \"version\": \"PostgreSQL 15.4\", \"alive\": true}");
        for (String name : new String[]{"CRM", "HR", "LIVE", "SCHED", "SNAP"}) {
            databases.append(", \"").append(name).append("\": {\"type\": \"ORACLE\", \"version\": \"19.3.0.0.0\", \"alive\": true}");
        }
        Files.writeString(state.resolve("databases.json"), databases.append("}"));
        agent = new FakeAgent(state);
        token = SERVER.signIn();
        // The host is registered first, because the pools below are created on it.
        post("v1/pool/register_host", "{\"host\": \"127.0.0.1\"}");
        post("v1/pool", "{\"poolName\": \"main_pool\", \"type\": \"MAIN\", \"disks\": [{\"name\": \"/dev/sdb\"}]}");
        // Pool creation finishes in the background, so the pool list is polled until the name
        // appears before the second pool is requested.
        waitFor(() -> get("v1/pool"), s -> s.contains("main_pool"));
        post("v1/pool", "{\"poolName\": \"copy_pool\", \"type\": \"SECONDARY\", \"disks\": [{\"name\": \"/dev/sdc\"}]}");
        waitFor(() -> get("v1/pool"), s -> s.contains("copy_pool"));
        // Registers the in-process agent as source agent; its id is what source attaches to every
        // database.
        agentId = post("v1/agents/source_agent", "{\"name\": \"src\", \"host\": \"127.0.0.1\", \"port\": " + agent.port()
                + ", \"protocol\": \"http\"}").readEntity(JsonNode.class).get("id").asText();
    }

    @AfterAll
    static void stopAgent() {
        agent.close();
    }

    @Test
    void goldenImagesAreLoadedStoppedMountedActivatedAndDeleted() throws Exception {
        // An empty extra leaves the request without type-specific parameters.
        String db = source("crm", "GI_RMAN", "CRM", "");
        JsonNode space = post("v1/databases/src_dbs/check_before_create_gi/" + db, "{}").readEntity(JsonNode.class);
        // The whole response is compared as a string, so field order and number formatting must
        // match as well as the values.
        assertEquals("{\"hasSpace\":true,\"gbSize\":0.0,\"availableSpace\":8.0}", space.toString());
        String gi = createGi(db, "crm-gi");
        // Right after creation, before the load is done, the volume status is expected to be
        // IN_PROGRESS.
        assertEquals("\"IN_PROGRESS\"", SERVER.api("v1/lvm/volume/" + gi + "/status", token).get(String.class));
        JsonNode volume = waitLoaded(db);
        // Files.list holds a directory handle, hence try-with-resources; the load is expected to
        // leave a CRM_*.bak file in the volume's source path.
        try (Stream<Path> files = Files.list(Path.of(volume.get("sourcePath").asText()))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("CRM_") && f.toString().endsWith(".bak")));
        }

        String pg = source("pg", "PG_GI_NATIVE_BACKUP", "pg", ", \"pgNativeBackupParameters\": {\"sourceDbParameters\": {\"host\": \"127.0.0.1\","
                + " \"dbUser\": \"postgres\", \"dbPassword\": \"pw\", \"dbName\": \"pg\"}, \"stagingDbParameters\": {\"osUser\": \"postgres\","
                + " \"sqlBinariesPath\": \"/usr/lib/postgresql/15/bin\"}}");
        createGi(pg, "pg-gi");
        // Force-stopping the native PostgreSQL image returns STOPPED; the agent's request log must
        // then show the refresh call it received.
        JsonNode stopped = SERVER.api("v1/databases/force_stop/postgres/native/" + pg, token).delete(JsonNode.class);
        assertEquals("STOPPED", stopped.get("status").asText());
        assertTrue(agent.requests().stream().anyMatch(r -> r.startsWith("POST /api/v1/gi/postgres/refresh ")));

        String live = source("live", "GI_LIVE", "LIVE", "");
        String liveGi = createGi(live, "live-gi");
        assertEquals("\"UP\"", SERVER.api("v1/databases/src_db/mountStatus/" + liveGi, token).get(String.class));
        assertEquals(200, post("v1/databases/src_db/remount/" + liveGi, "{}").getStatus());
        assertEquals(200, post("v1/databases/src_db/activate/" + liveGi, "{}").getStatus());

        // The image is deleted by its source database id; removal of the folder happens in the
        // background and is polled on the next line.
        assertEquals(200, SERVER.api("v1/databases/src_db/gi/" + db, token).delete().getStatus());
        waitFor(() -> Files.exists(Path.of(volume.get("sourcePath").asText())), exists -> !exists);
    }

    @Test
    void goldenImagesAreRefreshedByHandAndBySchedule() throws Exception {
        String db = source("hr", "GI_RMAN", "HR", "");
        createGi(db, "hr-gi");
        String gi = waitLoaded(db).get("id").asText();
        // For a GI_RMAN source the native refresh path is refused with 400 while the plain refresh
        // is accepted.
        assertEquals(400, post("v1/databases/src_db/refresh/native/" + db, "{}").getStatus());
        assertEquals(200, post("v1/databases/src_db/refresh/" + db, "{}").getStatus());
        assertEquals("STOPPED", SERVER.api("v1/databases/force_stop/" + db, token).delete(JsonNode.class).get("status").asText());
        // The refresh is retried every 500 ms until it returns 200 after the forced stop.
        waitFor(() -> post("v1/databases/src_db/refresh/" + db, "{}").getStatus(), status -> status == 200);
        // Exactly two snapshots are expected once the refresh has finished.
        waitFor(() -> snapshots(gi).size(), count -> count == 2);

        String pg = source("pg2", "PG_GI_NATIVE_BACKUP", "pg", "");
        // pg2 has no image of its own, so its native-backup refresh is refused with this message.
        assertEquals("The Golden Image of 'pg2' was not found", post("v1/databases/src_db/refresh/postgres/native_backup/" + pg, "{}")
                .readEntity(JsonNode.class).get("message").asText());

        String scheduled = source("sched", "GI_RMAN", "SCHED", "");
        // The refreshSchedule asks for a refresh every minute from a start in the past; the check
        // below accepts two or more snapshots, so further scheduled runs cannot fail it.
        assertEquals(200, post("v1/databases/src_dbs/volume", "{\"name\": \"sched-gi\", \"srcDatabaseId\": \"" + scheduled
                + "\", \"refreshSchedule\": {\"count\": 1, \"interval\": \"MINUTES\", \"startFromDate\": \"2020-01-01 00:00\"}}").getStatus());
        String schedGi = waitLoaded(scheduled).get("id").asText();
        waitFor(() -> snapshots(schedGi).size(), count -> count >= 2);
    }

    @Test
    void volumesAndSnapshotsOfAGoldenImage() throws Exception {
        String db = source("snap", "GI_RMAN", "SNAP", "");
        createGi(db, "snap-gi");
        JsonNode volume = waitLoaded(db);
        String gi = volume.get("id").asText();
        // The loaded image already holds one snapshot, so s1 brings the count to 2 and s2 to 3.
        takeSnapshot(gi, "s1");
        waitFor(() -> snapshots(gi).size(), count -> count == 2);
        // This file is written between s1 and s2 so the rollback to s1 can be shown to remove it.
        Files.writeString(Path.of(volume.get("sourcePath").asText(), "after-s1.txt"), "written after s1");
        takeSnapshot(gi, "s2");
        List<JsonNode> snaps = waitFor(() -> snapshots(gi), list -> list.size() == 3);
        snaps.forEach(s -> assertTrue(s.get("createdAt").isTextual(), "every snapshot keeps its creation time: " + s));
        String s1 = snaps.stream().filter(s -> s.get("name").asText().equals("s1")).findFirst().orElseThrow().get("id").asText();
        String s2 = snaps.stream().filter(s -> s.get("name").asText().equals("s2")).findFirst().orElseThrow().get("id").asText();
        // Nothing is written after s2, so its size is expected to read 0B.
        assertEquals("0B", SERVER.api("v1/lvm/snapshots/" + s2 + "/info", token).get(JsonNode.class).get("size_str").asText());
        assertEquals("[]", get("v1/lvm/snapshots/analyzed/" + gi));

        // The rollback to s1 must drop the file written after s1 and also the later snapshot s2.
        assertEquals(200, SERVER.api("v1/lvm/volume/rollback/" + gi + "/" + s1, token).put(Entity.json("")).getStatus());
        assertTrue(Files.notExists(Path.of(volume.get("sourcePath").asText(), "after-s1.txt")));
        // Other snapshots, such as the one from the load, are filtered out so only the fate of s1
        // and s2 is compared.
        assertEquals(List.of(s1), snapshots(gi).stream().map(s -> s.get("id").asText()).filter(id -> id.equals(s1) || id.equals(s2)).toList());
        assertTrue(post("v1/lvm/volumes_trees", "{\"srcDbIds\": [\"" + db + "\"]}").readEntity(String.class).contains("\"name\":\"snap-gi\""));
        assertTrue(get("v1/lvm/volume/adv_params/" + gi + "/ORACLE").contains("filesystemio_options"));
        assertEquals("snap-gi2", SERVER.api("v1/lvm/volume", token).put(Entity.json("{\"id\": \"" + gi + "\", \"name\": \"snap-gi2\","
                + " \"description\": \"d\"}")).readEntity(JsonNode.class).get("name").asText());

        String dstAgent = post("v1/agents/target_agent", "{\"name\": \"dst\", \"host\": \"127.0.0.1\", \"port\": " + agent.port()
                + ", \"protocol\": \"http\", \"forced\": true}").readEntity(JsonNode.class).get("id").asText();
        String home = post("v1/databases/dst_db_home", "{\"name\": \"ora19\", \"dstAgentId\": \"" + dstAgent + "\", \"type\": \"ORACLE\","
                + " \"dbUser\": \"system\", \"dbPassword\": \"secret\", \"dbHomeDir\": \"/u01/app/oracle/product/19.0.0/dbhome_1\","
                + " \"osUser\": \"oracle\", \"dbPort\": 1521}").readEntity(JsonNode.class).get("id").asText();
        // The role groups the source, the target home and the image, which makes it offered for
        // sharing s1 on the next line.
        String role = post("v1/roles", "{\"name\": \"QA\", \"sources\": [\"" + db + "\"], \"targets\": [\"" + home + "\"],"
                + " \"volumes\": [\"" + gi + "\"]}").readEntity(JsonNode.class).get("id").asText();
        assertTrue(get("v1/lvm/snapshot/share/roles/" + s1).contains("{\"id\":\"" + role + "\",\"name\":\"QA\""));
        assertEquals("[\"" + role + "\"]", SERVER.api("v1/lvm/snapshot/share", token).put(Entity.json("{\"id\": \"" + s1 + "\", \"roles\": [\""
                + role + "\"]}")).readEntity(JsonNode.class).get("roles").toString());
        // Sharing is checked through the snapshot list both after sharing and after unsharing.
        assertTrue(snapshot(gi, s1).get("shared").asBoolean());
        assertEquals("Snapshot has been unshared", SERVER.api("v1/lvm/snapshot/share/" + s1, token).delete(JsonNode.class).get("message").asText());
        assertFalse(snapshot(gi, s1).get("shared").asBoolean());

        // A deep copy of s1 is expected on the SECONDARY pool, as the path checks against
        // copy_pool below show.
        String copy = post("v1/lvm/volume/deep_copy", "{\"name\": \"copy\", \"description\": \"d\", \"snapshotId\": \"" + s1 + "\"}")
                .readEntity(JsonNode.class).get("id").asText();
        waitFor(() -> get("v1/lvm/volumes_tree/" + db), tree -> tree.contains("\"sourcePath\":\"/copy_pool/" + copy + "\""));
        assertTrue(snapshots(copy).get(0).get("sourcePath").asText().startsWith("copy_pool/" + copy + "@"));
        assertTrue(Files.isDirectory(Path.of("/copy_pool", copy)));
        // No dump is running for the copy, so the force stop answers 404 with the message checked
        // next.
        Response stop = SERVER.api("v1/lvm/volume/deep_copy_force_stop/" + copy, token).delete();
        assertEquals(404, stop.getStatus());
        assertEquals("There is no active Dump creation process for Volume with ID '" + copy + "'", stop.readEntity(JsonNode.class).get("message").asText());

        // The DB size on the info page is expected to match the total golden image size checked
        // two lines down.
        assertTrue(get("v1/lvm/info/" + gi).contains("{\"label\":\"DB size\",\"value\":\"208\"}"));
        assertEquals("", SERVER.api("v1/lvm/logs/" + gi, token).accept(MediaType.TEXT_PLAIN).get(String.class));
        assertEquals("208", SERVER.api("v1/lvm/volume/gi/size/total", token).accept(MediaType.TEXT_PLAIN).get(String.class));
        assertEquals(200, SERVER.api("v1/lvm/notification/" + gi, token).delete().getStatus());
        assertEquals(200, SERVER.api("v1/lvm/reset-nfs-server", token).get().getStatus());
        List<String> entries = new ArrayList<>();
        // The zip's entry names are collected in stream order, and that order is part of the
        // assertion.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(SERVER.api("v1/zipLogs?objectId=" + gi, token)
                .accept(MediaType.WILDCARD).get(byte[].class)))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        assertEquals(List.of("acc_server-backend.log", "config.txt", "storedLogs.txt", "agent_src.zip"), entries);

        // Taken from snaps, listed before the rollback: the one snapshot that is neither s1 nor
        // s2, i.e. the one the load made.
        String first = snaps.stream().filter(s -> !s.get("id").asText().equals(s1) && !s.get("id").asText().equals(s2)).findFirst().orElseThrow()
                .get("id").asText();
        // The response reports the deleted count under a key that is the message text itself;
        // after deleting one, only s1 remains.
        assertEquals(1, post("v1/lvm/snapshot/bulk_delete", "{\"snapshotIds\": [\"" + first + "\"]}").readEntity(JsonNode.class)
                .get("Snapshots deleted successfully").asInt());
        assertEquals(1, snapshots(gi).size());
        // The copy is deleted and its folder awaited before the image it was copied from is
        // deleted.
        assertEquals(200, SERVER.api("v1/lvm/volume/" + copy, token).delete().getStatus());
        waitFor(() -> Files.exists(Path.of("/copy_pool", copy)), exists -> !exists);
        assertEquals(200, SERVER.api("v1/lvm/volume/" + gi, token).delete().getStatus());
        waitFor(() -> Files.exists(Path.of(volume.get("sourcePath").asText())), exists -> !exists);
    }

    @Test
    void aSnapshotOfAMissingVolumeAndAGoldenImageWithoutAgentAreRefused() {
        // A parentId with no volume behind it yields 404 and a message naming that id.
        Response snapshot = post("v1/lvm/snapshot", "{\"parentId\": \"00009999\", \"name\": \"s\", \"description\": \"d\"}");
        assertEquals(404, snapshot.getStatus());
        assertEquals("The parent volume for the snapshot with ID '00009999' was not found", snapshot.readEntity(JsonNode.class).get("message").asText());
        // Without agentId the request fails validation with 400 before any other check.
        Response lonely = post("v1/databases/src_db", "{\"name\": \"lonely\", \"type\": \"GI_RMAN\", \"dbUser\": \"s\", \"dbPassword\": \"s\","
                + " \"dbPort\": 1521, \"dbService\": \"HR\", \"osUser\": \"o\", \"dbSid\": \"HR\", \"dbHomeDir\": \"/u\"}");
        assertEquals(400, lonely.getStatus());
        assertEquals("agentId: must not be blank", lonely.readEntity(JsonNode.class).get("message").asText());
        Response ghost = post("v1/databases/src_dbs/volume", "{\"name\": \"ghost-gi\", \"srcDatabaseId\": \"00009998\"}");
        assertEquals(400, ghost.getStatus());
        assertEquals("Test Data Environment with ID '00009998' was not found", ghost.readEntity(JsonNode.class).get("message").asText());
    }

    /**
     * POSTs a source database using sid as both service and SID and appends extra unchanged before
     * the closing brace, so extra must be empty or start with a comma. The id is cut from the raw
     * body: the lazy prefix stops at the first "id" field, so {"id":"a1","name":"x"} gives a1. A
     * body without such a field is returned whole.
     */
    private static String source(String name, String type, String sid, String extra) {
        Response created = post("v1/databases/src_db", "{\"name\": \"" + name + "\", \"agentId\": \"" + agentId + "\", \"type\": \"" + type + "\","
                + " \"dbUser\": \"system\", \"dbPassword\": \"secret\", \"dbPort\": 1521, \"dbService\": \"" + sid + "\","
                + " \"osUser\": \"oracle\", \"dbSid\": \"" + sid + "\", \"dbHomeDir\": \"/u01/oracle\"" + extra + "}");
        String body = created.readEntity(String.class);
        assertEquals(200, created.getStatus(), body);
        return body.replaceFirst(".*?\"id\":\"([^\"]+)\".*", "$1");
    }

    /**
     * Creates a golden image for the source database id and extracts the new id from the body the
     * same way as source.
     */
    private static String createGi(String db, String name) {
        Response gi = post("v1/databases/src_dbs/volume", "{\"name\": \"" + name + "\", \"srcDatabaseId\": \"" + db + "\"}");
        String body = gi.readEntity(String.class);
        assertEquals(200, gi.getStatus(), body);
        return body.replaceFirst(".*?\"id\":\"([^\"]+)\".*", "$1");
    }

    /** The GI of the source database once its load is done and it takes snapshots. */
    private static JsonNode waitLoaded(String db) throws InterruptedException {
        // Reads volumes[0], the first image of this source, until its actions include
        // TAKE_SNAPSHOT; a tree without volumes throws a NullPointerException at once rather than
        // being retried.
        return waitFor(() -> SERVER.api("v1/lvm/volumes_tree/" + db, token).get(JsonNode.class).get("volumes").get(0),
                v -> v.get("actions").toString().contains("TAKE_SNAPSHOT"));
    }

    private static void takeSnapshot(String gi, String name) {
        assertEquals(200, post("v1/lvm/snapshot", "{\"parentId\": \"" + gi + "\", \"name\": \"" + name + "\", \"description\": \"d\"}").getStatus());
    }

    private static List<JsonNode> snapshots(String gi) {
        List<JsonNode> list = new ArrayList<>();
        // The JSON array is copied into a list so callers can stream it and check its size.
        SERVER.api("v1/lvm/snapshots/" + gi, token).get(JsonNode.class).forEach(list::add);
        return list;
    }

    private static JsonNode snapshot(String gi, String id) {
        // Throws NoSuchElementException when no snapshot of the image has that id.
        return snapshots(gi).stream().filter(s -> s.get("id").asText().equals(id)).findFirst().orElseThrow();
    }

    private static String get(String path) {
        // get(String.class) throws a WebApplicationException on a non-2xx status, so callers
        // receive only successful bodies.
        return SERVER.api(path, token).get(String.class);
    }

    private static Response post(String path, String json) {
        // The Response is returned without checking its status, leaving the check to each caller.
        return SERVER.api(path, token).post(Entity.json(json));
    }

    /**
     * Reads once, then up to 180 more times 500 ms apart, about 90 s in all, stopping as soon as
     * done holds; a last failing value is shown in the assertion message, otherwise the value that
     * satisfied done is returned.
     */
    private static <T> T waitFor(Supplier<T> read, Predicate<T> done) throws InterruptedException {
        T value = read.get();
        for (int i = 0; i < 180 && !done.test(value); i++) {
            Thread.sleep(500);
            value = read.get();
        }
        assertTrue(done.test(value), String.valueOf(value));
        return value;
    }
}
