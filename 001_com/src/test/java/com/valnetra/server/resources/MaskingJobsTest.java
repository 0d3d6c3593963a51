package com.valnetra.server.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestServer;
import com.valnetra.server.VdbHost;
import com.valnetra.server.ZfsHost;
import com.valnetra.stubs.agent.FakeAgent;
import com.valnetra.stubs.masking.MaskingStandIn;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static com.valnetra.server.VdbHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Masking through the HTTP API of the real server (SettingsResource, VdbResource) against the masking application
 * stand-in of stubs/ (user masking/masking), started on a free port with its state in a fresh folder; the VDB part
 * on the ZFS and agent stand-ins ({@link VdbHost}), with the VDB started behind the licence check.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class MaskingJobsTest {

    static {
        ZfsHost.reset();
    }

    /**
     * Started in a static initialiser so its port is known before the server and every test use
     * it.
     */
    static final MaskingStandIn MASKING = startMasking();
    static final FakeAgent AGENT = new FakeAgent();
    static final TestServer SERVER = new TestServer();
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();

    @AfterAll
    static void stopMasking() throws Exception {
        MASKING.stop();
        AGENT.close();
    }

    @Test
    void aVdbIsMaskedToCompleteAndItsMaskingDeleted() throws Exception {
        String token = SERVER.signIn();
        // The masking settings are saved before the VDB is built, and the masking calls below rely
        // on them.
        saveSettings(token, "masking");
        VdbHost host = new VdbHost(SERVER, AGENT, token);
        Map<String, Object> start = host.createVdb(token);
        String vdbId = (String) start.get("volumeId");
        VdbHost.startBehindLicenceCheck(token, start);
        // Polls the VDB list until the first VDB reports UP.
        waitFor(() -> host.vdbs(token), l -> l.at("/0/status").asText().equals("UP"));

        // The initial masking call returns a datamodel_id, which serves as the environment for the
        // compatibility lookup.
        String environment = post("v1/vdb/" + vdbId + "/masking/initial", token, Map.of()).readEntity(JsonNode.class).get("datamodel_id").asText();
        JsonNode compatible = SERVER.api("v1/vdb/masking/configs/compatible/" + environment, token).get(JsonNode.class);
        assertEquals(List.of("cfg-hr-oracle"), compatible.findValuesAsText("id"));
        Response masking = post("v1/vdb/" + vdbId + "/masking", token, Map.of("configurationId", "cfg-hr-oracle"));
        // The supplier reads the body only when the assertion fails.
        assertEquals(200, masking.getStatus(), () -> masking.readEntity(String.class));
        // The null check allows polling while no masking info exists yet, until the status reaches
        // COMPLETED.
        waitFor(() -> SERVER.api("v1/vdb/" + vdbId + "/masking_info", token).get(JsonNode.class), i -> i != null && i.path("status").asText().equals("COMPLETED"));
        // The after-masking snapshot is awaited; once it is there, the before-masking one must
        // exist as well.
        JsonNode snapshots = waitFor(() -> SERVER.api("v1/lvm/snapshots/" + vdbId, token).get(JsonNode.class),
                l -> l.findValuesAsText("description").contains("Backup snapshot after masking"));
        assertTrue(snapshots.findValuesAsText("description").contains("Backup snapshot before masking"), snapshots::toString);
        // The VDB is the first child of the first volume in the tree, and it must now be flagged
        // as masked.
        JsonNode vdb = host.tree(token).at("/volumes/0/children/0");
        assertEquals(vdbId, vdb.get("id").asText());
        assertTrue(vdb.get("masked").asBoolean());
        assertEquals(200, SERVER.api("v1/vdb/" + vdbId + "/masking", token).delete().getStatus());
    }

    @Test
    void maskingSettingsAreSavedAndReachTheMaskingApplication() {
        String token = SERVER.signIn();
        Response policies = post("v1/settings/masking/policy", token, credentials("masking"));
        assertEquals(200, policies.getStatus());
        assertEquals("policy-gdpr", policies.readEntity(JsonNode.class).get(0).get("id").asText());

        Map<String, Object> settings = saveSettings(token, "masking");
        // Reading the settings back must give exactly the map that was saved.
        assertEquals(settings, SERVER.api("v1/settings/masking", token).get(Map.class));
        JsonNode configs = SERVER.api("v1/vdb/masking/configs", token).get(JsonNode.class);
        // All three configurations are listed, in this order.
        assertEquals(List.of("cfg-hr-oracle", "cfg-billing-pg", "cfg-crm-mssql"), configs.findValuesAsText("id"));
    }

    @Test
    void wrongMaskingCredentialsAreRefusedWithTheMaskingMessage() {
        String token = SERVER.signIn();
        String refusal = "Can not access Masking server at '127.0.0.1:" + MASKING.port()
                + "'. Response is: 401, Invalid username or password";
        Response policies = post("v1/settings/masking/policy", token, credentials("wrong"));
        assertEquals(400, policies.getStatus());
        assertEquals(refusal, policies.readEntity(JsonNode.class).get("message").asText());

        // Saving wrong credentials still returns 200; the refusal only appears when the
        // configurations are fetched.
        saveSettings(token, "wrong");
        Response configs = SERVER.api("v1/vdb/masking/configs", token).get();
        assertEquals(400, configs.getStatus());
        assertEquals(refusal, configs.readEntity(JsonNode.class).get("message").asText());
    }

    private static Map<String, Object> credentials(String password) {
        return Map.of("host", "127.0.0.1", "port", MASKING.port(), "username", "masking", "password", password);
    }

    private static Map<String, Object> saveSettings(String token, String password) {
        Map<String, Object> settings = Map.of("isActive", true, "host", "127.0.0.1", "port", MASKING.port(),
                "username", "masking", "password", password, "policyId", "policy-gdpr");
        assertEquals(200, post("v1/settings/masking", token, settings).getStatus());
        return settings;
    }

    private static Response post(String path, String token, Object body) {
        return SERVER.api(path, token).post(Entity.json(body));
    }

    private static MaskingStandIn startMasking() {
        try {
            return MaskingStandIn.start(0, Files.createTempDirectory("masking-state"), "masking", "masking", 200);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
