package com.valnetra.server.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestServer;
import com.valnetra.server.VdbHost;
import com.valnetra.server.ZfsHost;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.model.ExternalResource;
import com.valnetra.server.model.LockObject;
import com.valnetra.stubs.agent.FakeAgent;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.valnetra.server.VdbHost.startBehindLicenceCheck;
import static com.valnetra.server.VdbHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * VDBs (VdbResource) through the real server on the ZFS stand-in of stubs/bin and an agent stand-in as source and
 * target agent ({@link VdbHost}). The start over HTTP is refused by the licence check; the test starts behind it.
 * A start request without advancedParams is what the test sends (it failed with UnsupportedOperationException).
 * The target home has Direct NFS enabled, so a start writes the VDB's export into /etc/exports (kept and put back).
 * RefreshManagerVdb runs every 2 seconds.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class VdbJobsTest {

    static {
        ZfsHost.reset();
    }

    static final FakeAgent AGENT = new FakeAgent();
    static final TestServer SERVER = new TestServer(ConfigOverride.config("scheduler.refresh.refreshIntervalSec", "2"));
    /**
     * DropwizardExtensionsSupport finds this static extension field, so one application instance
     * serves every test in the class.
     */
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();
    static final Path EXPORTS = Path.of("/etc/exports");
    /**
     * Must stay after EXPORTS, which keepExports reads during class initialization; a null result
     * means the file did not exist beforehand.
     */
    static final byte[] SAVED_EXPORTS = keepExports();

    @AfterAll
    static void stopAgent() throws Exception {
        AGENT.close();
        // If there was no exports file before the tests, the one keepExports created is removed
        // rather than written back.
        if (SAVED_EXPORTS == null) {
            Files.delete(EXPORTS);
        } else {
            Files.write(EXPORTS, SAVED_EXPORTS);
        }
    }

    @Test
    void vdbIsCreatedFromASnapshotStartedStoppedRefreshedAndListed() throws Exception {
        String token = SERVER.signIn();
        VdbHost host = new VdbHost(SERVER, AGENT, token);
        Map<String, Object> start = host.createVdb(token);
        String vdbId = (String) start.get("volumeId");
        // Direct NFS must be enabled on the target home before any start, because only then does a
        // start write the VDB's export line.
        assertEquals(200, host.post("v1/databases/dst_db_home/dnfs/enable", token,
                Map.of("agentId", host.dstAgentId, "dbHomeDir", VdbHost.ORACLE_HOME, "osUser", "oracle")).getStatus());
        assertTrue(new File("/main_pool/" + vdbId).list()[0].startsWith("ORCL_"), "the clone holds the golden image's backup");

        Response refused = host.post("v1/vdb/start", token, start);
        assertEquals(400, refused.getStatus());
        assertTrue(refused.readEntity(JsonNode.class).get("message").asText().startsWith("License not detected."));

        // a start on a target home that another job holds (a deletion of the home) is refused
        LockManager locks = VdbHost.injector().getInstance(LockManager.class);
        // Holds the target home under a DELETE action, so the start's own lock on that home
        // conflicts and throws ResourceLockException.
        locks.tryLock("home-held", new LockObject(null, new ExternalResource(host.homeId), Set.of(LockActionEnum.DELETE)));
        assertThrows(ResourceLockException.class, () -> startBehindLicenceCheck(token, start));
        // The lock is released by its id, so the starts below can take the home.
        locks.unLock("home-held");

        startAndWaitUp(host, token, start);
        // The one export line expected: the clone's pool path, the loopback host and the export
        // options.
        String export = "/main_pool/" + vdbId + " 127.0.0.1 (rw,insecure,no_root_squash)";
        assertEquals(List.of(export), Files.readAllLines(EXPORTS));
        JsonNode info = SERVER.api("v1/vdb/" + vdbId + "/info", token).get(JsonNode.class);
        assertEquals("VDB1", info.at("/1/data/3/value").asText());
        assertEquals("/main_pool/" + vdbId, info.at("/0/data/5/value").asText());
        JsonNode states = SERVER.api("v1/vdb/gi-vdb-states", token).get(JsonNode.class).get("checkObjectStates");
        assertEquals(vdbId + " OK", states.at("/0/id").asText() + " " + states.at("/0/connectionState").asText());
        // A delete without force only stops the VDB, which is why the test then waits for STOPPED
        // rather than for its removal.
        assertEquals(200, SERVER.api("v1/vdb/" + vdbId, token).delete().getStatus());
        waitFor(() -> host.vdbs(token), l -> l.at("/0/status").asText().equals("STOPPED"));
        // Stopping removes the export line, so the file is back to the empty baseline.
        assertEquals(List.of(), Files.readAllLines(EXPORTS));

        startAndWaitUp(host, token, start);
        // Refreshing the source database takes a second snapshot; the wait below treats entry 0 of
        // the two as the newest.
        host.post("v1/databases/src_db/refresh/" + host.srcDbId, token, Map.of()).close();
        String latest = waitFor(() -> host.snapshots(token), l -> l.size() == 2).at("/0/id").asText();
        assertEquals(200, SERVER.api("v1/vdb/" + vdbId + "/refresh", token).put(Entity.json("")).getStatus());
        // path("id").asText(vdbId) falls back to the old id when the child has no id yet, so a
        // missing node counts as not refreshed; the child must also offer START_VDB.
        JsonNode refreshed = waitFor(() -> host.tree(token).at("/volumes/0/children/0"), c -> !c.path("id").asText(vdbId).equals(vdbId)
                && c.get("actions").toString().contains("START_VDB"));
        assertEquals("vdb1 from " + latest, refreshed.get("name").asText() + " from " + refreshed.get("parentId").asText());

        String refreshedId = refreshed.get("id").asText();
        // Reusing the start request with the new volume id makes the next start target the
        // refreshed VDB.
        start.put("volumeId", refreshedId);
        // scheduled before the start: a start rewrites the volume it read when it ends, after the VDB is listed UP
        assertEquals(200, SERVER.api("v1/lvm/volume", token).put(Entity.json(Map.of("id", refreshedId, "name", "vdb1", "description", "qa",
                "refreshSchedule", Map.of("count", 5, "interval", "SECONDS", "startFromDate", "2020-01-01 00:00")))).getStatus());
        startAndWaitUp(host, token, start);
        // The schedule asks for five snapshots at second intervals, so waiting for one automatic
        // snapshot proves the schedule outlived the start that followed it.
        waitFor(() -> SERVER.api("v1/lvm/snapshots/" + refreshedId, token).get(JsonNode.class),
                l -> l.findValuesAsText("description").contains("created automatically by SnapshotManager"));
        assertEquals(200, SERVER.api("v1/vdb/" + refreshedId + "?force=true", token).delete().getStatus());
        waitFor(() -> host.vdbs(token), l -> !l.at("/0/status").asText().equals("UP"));
        // Matches on the recorded request's method, path and the start of its JSON body, which
        // carries the refreshed id.
        assertTrue(AGENT.requests().stream().anyMatch(r -> r.startsWith("POST /api/v1/vdb/forceStop {\"vdbId\":\"" + refreshedId)));
    }

    @Test
    void startOfAnUnknownVdbIsRefused() {
        String token = SERVER.signIn();
        // None of these ids exist, so the server cannot resolve the volume and answers 400.
        Response refused = SERVER.api("v1/vdb/start", token)
                .post(Entity.json(Map.of("name", "none", "volumeId", "nosuch", "dstDbHomeId", "none", "dbSid", "NONE")));
        assertEquals(400, refused.getStatus());
        assertEquals("Could not find GiVolume for volumeId 'nosuch' due to error: NotFoundException: In the hierarchy there is no any top volume"
                + " for such volumeId", refused.readEntity(JsonNode.class).get("message").asText());
    }

    private static byte[] keepExports() {
        try {
            byte[] saved = Files.exists(EXPORTS) ? Files.readAllBytes(EXPORTS) : null;
            // Truncating the file means only exports written by these tests are present when it is
            // read.
            Files.write(EXPORTS, new byte[0]);
            return saved;
        } catch (Exception e) {
            // Checked exceptions cannot escape a static initializer, so they are wrapped.
            throw new IllegalStateException(e);
        }
    }

    /** Starts behind the licence check; the list shows the VDB IN_PROGRESS while the agent starts it, then UP. */
    private static void startAndWaitUp(VdbHost host, String token, Map<String, Object> start) throws Exception {
        // The start reply's topic identifies it as a VDB job.
        assertEquals("VDB", startBehindLicenceCheck(token, start).get("topic").asText());
        assertEquals("IN_PROGRESS", host.vdbs(token).at("/0/status").asText());
        waitFor(() -> host.vdbs(token), l -> l.at("/0/status").asText().equals("UP"));
    }
}
