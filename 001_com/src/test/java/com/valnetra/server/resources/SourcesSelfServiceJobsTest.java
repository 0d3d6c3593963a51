package com.valnetra.server.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestServer;
import com.valnetra.stubs.agent.FakeAgent;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 6 (source databases), 20 (self-service deployment wizard, agent self-deployment) and 23 (DB metadata compare)
 * through the real HTTP API. The product's agent is replaced by {@link FakeAgent}; ZFS, SSH hosts and Oracle are not
 * here, so the steps that need them are checked for their clean refusal.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class SourcesSelfServiceJobsTest {

    /**
     * One server for the whole class, so the source agent registered by sourceAgent and the
     * databases created by earlier tests stay visible to later ones.
     */
    static final TestServer SERVER = new TestServer();
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();

    static FakeAgent agent;
    /**
     * Set on first use by sourceAgent and shared by every test, so the agent is registered only
     * once per server.
     */
    static String sourceAgentId;

    @BeforeAll
    static void startAgent() throws IOException {
        // the databases on the agent's host: all 19.3 Enterprise with block change tracking, DOWN is not alive
        Path state = Files.createTempDirectory("agent-state");
        // Builds one JSON object keyed by service name. The separator check tests for more than
        // the opening brace, so after CRM the builder holds "{\"CRM\": {...}" and DOWN is prefixed
        // with ", ". Only DOWN gets alive false.
        StringBuilder databases = new StringBuilder("{");
        for (String name : new String[]{"CRM", "DOWN", "NOGI", "WIZ"}) {
            databases.append(databases.length() > 1 ? ", " : "").append("\"").append(name).append("\": {\"type\": \"ORACLE\","
                    + " \"version\": \"19.3.0.0.0\", \"edition\": \"Enterprise\", \"blockChangeTracking\": true, \"alive\": ")
                    .append(!"DOWN".equals(name)).append("}");
        }
        Files.writeString(state.resolve("databases.json"), databases.append("}"));
        agent = new FakeAgent(state);
    }

    @AfterAll
    static void stopAgent() {
        agent.close();
    }

    // ---- job 6: source databases

    @Test
    void sourceDatabaseIsCreatedListedUpdatedCheckedAndDeleted() {
        String token = SERVER.signIn();
        String agentId = sourceAgent(token);

        // oracle leaves the object open, so each caller appends its own force field and closing
        // brace.
        Response created = post("v1/databases/src_db", token, oracle("crm", agentId, "CRM") + ", \"force\": false}");
        assertEquals(200, created.getStatus());
        JsonNode db = created.readEntity(JsonNode.class);
        String id = db.get("id").asText();
        assertEquals("19.3.0.0.0", db.get("version").asText());

        assertTrue(SERVER.api("v1/databases/src_dbs", token).get(JsonNode.class).toString().contains("\"id\":\"" + id + "\""));
        JsonNode listed = null;
        // Keeps the last entry with the created id. If none matches, listed stays null and the
        // next line throws a NullPointerException instead of an assertion failure.
        for (JsonNode byAgent : SERVER.api("v1/databases/src_dbs/" + agentId, token).get(JsonNode.class)) {
            listed = id.equals(byAgent.get("id").asText()) ? byAgent : listed;
        }
        assertEquals("crm", listed.get("name").asText());
        // The list never returns the real password, only eight asterisks.
        assertEquals("********", listed.get("dbPassword").asText());
        JsonNode info = SERVER.api("v1/databases/src_db/info/" + id, token).get(JsonNode.class);
        assertTrue(info.toString().contains("{\"label\":\"Agent's name\",\"value\":\"source-1\"}"));

        // the masked password sent back keeps the stored one, which the agent gets for the connection check
        Response updated = put("v1/databases/src_db", token, "{\"id\": \"" + id + "\", \"name\": \"crm-renamed\", \"description\": \"d\","
                + " \"dbPassword\": \"********\", \"dbPort\": 1522, \"force\": false}");
        assertEquals(200, updated.getStatus());
        // The reduce keeps the last dbVersion call, which is the one made by the update rather
        // than the create. It must carry "secret", so the mask sent in the update was swapped for
        // the stored password.
        assertTrue(agent.requests().stream().filter(r -> r.contains("/api/v1/db/dbVersion")).reduce((a, b) -> b)
                .orElseThrow().contains("\"dbPassword\":\"secret\""));
        JsonNode stored = SERVER.api("v1/databases/src_db/" + id, token).get(JsonNode.class);
        assertEquals("crm-renamed", stored.get("name").asText());
        assertEquals(1522, stored.get("dbPort").asInt());

        JsonNode statuses = SERVER.api("v1/databases/src_db/" + id + "/status", token).get(JsonNode.class);
        // The status is a two-element array: alive first, then the edition.
        assertEquals("[true,\"Enterprise\"]", statuses.toString());

        assertEquals(200, SERVER.api("v1/databases/src_db/" + id, token).delete().getStatus());
        assertEquals(404, SERVER.api("v1/databases/src_db/info/" + id, token).get().getStatus());
        // A second delete of the same id answers 404, so deletion is not repeatable.
        assertEquals(404, SERVER.api("v1/databases/src_db/" + id, token).delete().getStatus());
    }

    @Test
    void sourceDatabaseThatDoesNotAnswerIsRefusedUnlessForced() {
        String token = SERVER.signIn();
        String agentId = sourceAgent(token);

        Response refused = post("v1/databases/src_db", token, oracle("down", agentId, "DOWN") + ", \"force\": false}");
        assertEquals(400, refused.getStatus());
        assertEquals("DB is not alive", refused.readEntity(JsonNode.class).get("message").asText());

        // The same request without the force field is accepted, unlike force false above.
        Response forced = post("v1/databases/src_db", token, oracle("down", agentId, "DOWN") + "}");
        assertEquals(200, forced.getStatus());
        // The same DOWN service under another name is refused, and the message names the first
        // registration.
        Response same = post("v1/databases/src_db", token, oracle("down-again", agentId, "DOWN") + "}");
        assertEquals(400, same.getStatus());
        assertEquals("This database is already registered as the Test Data Environment 'down'",
                same.readEntity(JsonNode.class).get("message").asText());
    }

    @Test
    void refreshAndForceStopNeedTheGoldenImage() {
        String token = SERVER.signIn();
        // No force field here. NOGI is alive, so the create passes without it.
        String id = post("v1/databases/src_db", token, oracle("no-gi", sourceAgent(token), "NOGI") + "}")
                .readEntity(JsonNode.class).get("id").asText();

        Response refresh = post("v1/databases/src_db/refresh/" + id, token, "{}");
        assertEquals(404, refresh.getStatus());
        assertEquals("The Golden Image of 'no-gi' was not found", refresh.readEntity(JsonNode.class).get("message").asText());
        // The mysql refresh path refuses an Oracle source with 400, not 404.
        assertEquals(400, post("v1/databases/src_db/refresh/mysql/" + id, token, "{}").getStatus());
        // force_stop answers 404 both for a database without a golden image and for an id that
        // does not exist.
        assertEquals(404, SERVER.api("v1/databases/force_stop/" + id, token).delete().getStatus());
        assertEquals(404, SERVER.api("v1/databases/force_stop/unknown", token).delete().getStatus());
    }

    // ---- job 20: self-service deployment wizard and agent self-deployment

    @Test
    void wizardGoesFromDatabaseTypeToTheTestDataEnvironmentAndStopsAtTheGoldenImage() {
        String token = SERVER.signIn();
        assertEquals(200, post("v1/self_service/reset_steps", token, "{}").getStatus());

        // Steps out of order are refused, and the message dumps the wizard state, with the
        // database type still null.
        Response early = post("v1/self_service/gi_agent", token, "{\"host\": \"localhost\", \"port\": " + agent.port() + "}");
        assertEquals(400, early.getStatus());
        assertTrue(early.readEntity(JsonNode.class).get("message").asText().startsWith("Illegal wizard state: SelfDeploymentSteps{DatabaseType=null"));
        // The pool step checks for a registered central server before anything else.
        Response pool = post("v1/self_service/storage_pool", token, "{\"disks\": [{\"name\": \"sdb\", \"type\": \"DATA\"}]}");
        assertEquals(400, pool.getStatus());
        assertTrue(pool.readEntity(JsonNode.class).get("message").asText().startsWith("The central server was not registered"));

        assertEquals(200, post("v1/self_service/database_type", token, "{\"databaseType\": \"ORACLE\"}").getStatus());
        assertEquals("ORACLE", SERVER.api("v1/self_service/steps", token).get(JsonNode.class).get("databaseType").asText());

        // the pool step needs zpool here: its state is put in by override, as support would
        JsonNode steps = post("v1/self_service/override_steps", token, "{\"databaseType\": \"ORACLE\", \"storagePool\":"
                + " {\"poolName\": \"main_pool\", \"type\": \"MAIN\", \"disks\": [{\"name\": \"sdb\", \"type\": \"DATA\"}]}}").readEntity(JsonNode.class);
        assertEquals("main_pool", steps.get("storagePool").get("poolName").asText());
        String agentJson = "{\"host\": \"localhost\", \"port\": " + agent.port() + ", \"protocol\": \"http\"}";
        // The wizard names what it creates with a running number. These asserts expect the first
        // of each kind.
        assertEquals("Source Agent 1", post("v1/self_service/gi_agent", token, agentJson).readEntity(JsonNode.class).get("name").asText());
        assertEquals("Target Agent 1", post("v1/self_service/dst_agent", token, agentJson).readEntity(JsonNode.class).get("name").asText());
        JsonNode source = post("v1/self_service/oracle/source_database", token, "{\"dbUser\": \"system\", \"dbPassword\": \"secret\","
                + " \"dbPort\": 1521, \"dbService\": \"WIZ\", \"osUser\": \"oracle\", \"dbSid\": \"WIZ\", \"dbHomeDir\": \"/u01/oracle\"}")
                .readEntity(JsonNode.class);
        assertEquals("Test Data Environment 1", source.get("src_database_name").asText());
        JsonNode home = post("v1/self_service/oracle/target_database", token, "{\"osUser\": \"oracle\", \"dbHomeDir\": \"/u01/app/oracle/product/19.0.0/dbhome_1\", \"dbPort\": 1521}")
                .readEntity(JsonNode.class);
        assertEquals("Target Oracle Home 1", home.get("name").asText());
        assertEquals(200, post("v1/self_service/oracle/provision_vdb", token,
                "{\"tdeName\": \"Wizard TDE\", \"vdbName\": \"Wizard VDB\", \"newDbPassword\": \"vdbpass1\"}").getStatus());

        JsonNode tde = post("v1/self_service/create_tde", token, "{}").readEntity(JsonNode.class);
        assertEquals("COMPLETED", tde.get("status").asText());
        assertEquals("Wizard TDE", SERVER.api("v1/databases/src_db/" + tde.get("volumeId").asText(), token).get(JsonNode.class).get("name").asText());

        // Initial load needs ZFS to build the golden image, so here it stops with 400 after the
        // TDE was completed.
        Response load = post("v1/self_service/initial_load", token, "{}");
        assertEquals(400, load.getStatus());
        assertEquals("The Golden Image 'Wizard TDE' could not be created, see the events for the reason",
                load.readEntity(JsonNode.class).get("message").asText());

        // The reset clears every step, including those filled in by override.
        JsonNode reset = post("v1/self_service/reset_steps", token, "{}").readEntity(JsonNode.class);
        assertTrue(reset.get("databaseType").isNull() && reset.get("giAgent").isNull() && reset.get("createTDE").isNull());
        assertTrue(SERVER.api("v1/self_service/steps", token).get(JsonNode.class).get("oracleSourceDatabase").isNull());
    }

    @Test
    void agentSelfDeploymentNeedsAPoolAndSshCredentials() {
        String token = SERVER.signIn();
        // An unknown deployment id gives an empty object, not 404.
        assertEquals("{}", SERVER.api("v1/agent_self_service/status/unknown", token).get(JsonNode.class).toString());

        String request = "{\"agentType\": \"Source\", \"createAgentRequest\": {\"name\": \"remote\", \"host\": \"127.0.0.1\", \"port\": 8443},"
                + " \"sshParameters\": {\"user\": \"u\", \"host\": \"127.0.0.1\", \"port\": 22%s}}";
        Response noPool = post("v1/agent_self_service/agent_self_deployment", token, String.format(request, ", \"password\": \"p\""));
        assertEquals(400, noPool.getStatus());
        assertEquals("No zfs pool is registered in the system.", noPool.readEntity(JsonNode.class).get("message").asText());
        // No pool and no secret still reports the missing secret, so credentials are checked
        // before the pool. The status is not asserted.
        Response noSecret = post("v1/agent_self_service/agent_self_deployment", token, String.format(request, ""));
        assertEquals("privateKey or password should not be empty.", noSecret.readEntity(JsonNode.class).get("message").asText());
    }

    // ---- job 23: DB metadata compare

    @Test
    void snapshotsAreComparedFromTheirStoredMetadata() throws IOException {
        String token = SERVER.signIn();
        Response unknown = post("v1/databases/metadata/compare", token, "{\"leftSnapshotId\": \"none1\", \"rightSnapshotId\": \"none2\"}");
        // A missing snapshot file surfaces as 500 with the path in the message.
        assertEquals(500, unknown.getStatus());
        assertTrue(unknown.readEntity(JsonNode.class).get("message").asText().startsWith("Error: Snapshot file not found: "));

        // the files the snapshot analysis leaves in ./DbScan
        Path dir = Path.of("DbScan");
        Path left = dir.resolve("test-left.json");
        Path right = dir.resolve("test-right.json");
        Files.createDirectories(dir);
        try {
            Files.writeString(left, "[{\"dbName\": \"crm\", \"dbSchemas\": [{\"name\": \"app\", \"tables\": "
                    + "[{\"name\": \"orders\", \"rowCount\": 10}, {\"name\": \"old\", \"rowCount\": 1}]}]}]");
            Files.writeString(right, "[{\"dbName\": \"crm\", \"dbSchemas\": [{\"name\": \"app\", \"tables\": "
                    + "[{\"name\": \"orders\", \"rowCount\": 12}, {\"name\": \"fresh\", \"rowCount\": 0}]}]}]");

            // Path into the result: first database, its first schema, that schema's tables.
            JsonNode tables = post("v1/databases/metadata/compare", token, "{\"leftSnapshotId\": \"test-left\", \"rightSnapshotId\": \"test-right\"}")
                    .readEntity(JsonNode.class).get(0).get("children").get(0).get("children");
            // Tables come sorted by name: fresh only on the right, old only on the left, orders
            // changed 10 to 12.
            assertEquals("fresh NEW, old REMOVED, orders MODIFIED", tables.get(0).get("name").asText() + " " + tables.get(0).get("changeType").asText()
                    + ", " + tables.get(1).get("name").asText() + " " + tables.get(1).get("changeType").asText()
                    + ", " + tables.get(2).get("name").asText() + " " + tables.get(2).get("changeType").asText());
            assertEquals("Row count grew from 10 to 12", tables.get(2).get("children").get(0).get("changeDetails").asText());

            // allowedChangeTypes filters the tree, so only the NEW table is left.
            JsonNode onlyNew = post("v1/databases/metadata/compare", token, "{\"leftSnapshotId\": \"test-left\", \"rightSnapshotId\": \"test-right\","
                    + " \"allowedChangeTypes\": [\"NEW\"]}").readEntity(JsonNode.class).get(0).get("children").get(0).get("children");
            assertEquals(1, onlyNew.size());
            assertEquals("fresh", onlyNew.get(0).get("name").asText());
        } finally {
            Files.deleteIfExists(left);
            Files.deleteIfExists(right);
            // The directory is removed only when empty, so scan files already there are kept.
            try (var rest = Files.list(dir)) {
                if (rest.findAny().isEmpty()) {
                    Files.delete(dir);
                }
            }
        }
    }

    // ---- helpers

    /** The source agent on the fake agent, registered once through the agents API. */
    private static synchronized String sourceAgent(String token) {
        if (sourceAgentId == null) {
            Response created = post("v1/agents/source_agent", token,
                    "{\"name\": \"source-1\", \"host\": \"127.0.0.1\", \"port\": " + agent.port() + ", \"protocol\": \"http\"}");
            assertEquals(200, created.getStatus());
            sourceAgentId = created.readEntity(JsonNode.class).get("id").asText();
        }
        return sourceAgentId;
    }

    /** An Oracle RMAN source database request, without its closing brace. */
    private static String oracle(String name, String agentId, String service) {
        // The closing brace is left out so callers can append fields such as force.
        return "{\"name\": \"" + name + "\", \"agentId\": \"" + agentId + "\", \"type\": \"GI_RMAN\", \"dbUser\": \"system\","
                + " \"dbPassword\": \"secret\", \"dbPort\": 1521, \"dbService\": \"" + service + "\", \"osUser\": \"oracle\","
                + " \"dbSid\": \"" + service + "\", \"dbHomeDir\": \"/u01/oracle\"";
    }

    private static Response post(String path, String token, String json) {
        return SERVER.api(path, token).post(Entity.json(json));
    }

    private static Response put(String path, String token, String json) {
        return SERVER.api(path, token).put(Entity.json(json));
    }

    /**
     * The agent endpoints the server calls for these jobs, answered in the form it parses: sign-in, OS and version
     * (agent registration), database version (a service named DOWN is not alive), block change tracking and edition.
     */
}
