package com.valnetra.server.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestServer;
import com.valnetra.server.VdbHost;
import com.valnetra.server.ZfsHost;
import com.valnetra.stubs.agent.FakeAgent;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;
import java.io.File;
import java.util.Map;

import static com.valnetra.server.VdbHost.startBehindLicenceCheck;
import static com.valnetra.server.VdbHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * VDBs (VdbResource) through the real server on the ZFS stand-in of stubs/bin and an agent stand-in as source and
 * target agent ({@link VdbHost}). The start over HTTP is refused by the licence check; the test starts behind it.
 * A start request without advancedParams is what the test sends (it failed with UnsupportedOperationException).
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class VdbJobsTest {

    static {
        ZfsHost.reset();
    }

    static final FakeAgent AGENT = new FakeAgent();
    static final TestServer SERVER = new TestServer();
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();

    @AfterAll
    static void stopAgent() {
        AGENT.close();
    }

    @Test
    void vdbIsCreatedFromASnapshotStartedStoppedRefreshedAndListed() throws Exception {
        String token = SERVER.signIn();
        VdbHost host = new VdbHost(SERVER, AGENT, token);
        Map<String, Object> start = host.createVdb(token);
        String vdbId = (String) start.get("volumeId");
        assertTrue(new File("/main_pool/" + vdbId).list()[0].startsWith("ORCL_"), "the clone holds the golden image's backup");

        Response refused = host.post("v1/vdb/start", token, start);
        assertEquals(400, refused.getStatus());
        assertTrue(refused.readEntity(JsonNode.class).get("message").asText().startsWith("License not detected."));

        startAndWaitUp(host, token, start);
        JsonNode info = SERVER.api("v1/vdb/" + vdbId + "/info", token).get(JsonNode.class);
        assertEquals("VDB1", info.at("/1/data/3/value").asText());
        assertEquals("/main_pool/" + vdbId, info.at("/0/data/5/value").asText());
        JsonNode states = SERVER.api("v1/vdb/gi-vdb-states", token).get(JsonNode.class).get("checkObjectStates");
        assertEquals(vdbId + " OK", states.at("/0/id").asText() + " " + states.at("/0/connectionState").asText());
        assertEquals(200, SERVER.api("v1/vdb/" + vdbId, token).delete().getStatus());
        waitFor(() -> host.vdbs(token), l -> l.at("/0/status").asText().equals("STOPPED"));

        startAndWaitUp(host, token, start);
        host.post("v1/databases/src_db/refresh/" + host.srcDbId, token, Map.of()).close();
        String latest = waitFor(() -> host.snapshots(token), l -> l.size() == 2).at("/0/id").asText();
        assertEquals(200, SERVER.api("v1/vdb/" + vdbId + "/refresh", token).put(Entity.json("")).getStatus());
        JsonNode refreshed = waitFor(() -> host.tree(token).at("/volumes/0/children/0"), c -> !c.path("id").asText(vdbId).equals(vdbId)
                && c.get("actions").toString().contains("START_VDB"));
        assertEquals("vdb1 from " + latest, refreshed.get("name").asText() + " from " + refreshed.get("parentId").asText());

        String refreshedId = refreshed.get("id").asText();
        start.put("volumeId", refreshedId);
        startAndWaitUp(host, token, start);
        assertEquals(200, SERVER.api("v1/vdb/" + refreshedId + "?force=true", token).delete().getStatus());
        waitFor(() -> host.vdbs(token), l -> !l.at("/0/status").asText().equals("UP"));
        assertTrue(AGENT.requests().stream().anyMatch(r -> r.startsWith("POST /api/v1/vdb/forceStop {\"vdbId\":\"" + refreshedId)));
    }

    @Test
    void startOfAnUnknownVdbIsRefused() {
        String token = SERVER.signIn();
        Response refused = SERVER.api("v1/vdb/start", token)
                .post(Entity.json(Map.of("name", "none", "volumeId", "nosuch", "dstDbHomeId", "none", "dbSid", "NONE")));
        assertEquals(400, refused.getStatus());
        assertEquals("Could not find GiVolume for volumeId 'nosuch' due to error: NotFoundException: In the hierarchy there is no any top volume"
                + " for such volumeId", refused.readEntity(JsonNode.class).get("message").asText());
    }

    /** Starts behind the licence check; the list shows the VDB IN_PROGRESS while the agent starts it, then UP. */
    private static void startAndWaitUp(VdbHost host, String token, Map<String, Object> start) throws Exception {
        assertEquals("VDB", startBehindLicenceCheck(token, start).get("topic").asText());
        assertEquals("IN_PROGRESS", host.vdbs(token).at("/0/status").asText());
        waitFor(() -> host.vdbs(token), l -> l.at("/0/status").asText().equals("UP"));
    }
}
