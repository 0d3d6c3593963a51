/*
 * Drives the agent, target database home, source database, TDE and discovery endpoints over HTTP
 * against the running server, with each test signing in and starting its own FakeAgent on
 * localhost. Tests create what they need through the API and check results via the list and info
 * endpoints. They delete in dependency order, database or home before its agent, so leftovers do
 * not disturb other tests sharing the one server. Some tests rewrite the fake's host.json between
 * requests to make it answer differently.
 */
package com.valnetra.server.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestServer;
import com.valnetra.stubs.agent.FakeAgent;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Agents, target database homes, TDE list and the connection tests and discoveries that go through an agent
 * (jobs 5, 8, 13 and part of 9), over HTTP against the running server, each with a {@link FakeAgent} on localhost.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class AgentsJobsTest {

    /**
     * One server serves the whole class; the extension starts and stops it around the tests.
     */
    static final TestServer SERVER = new TestServer();
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();

    @Test
    void sourceAndTargetAgentsAreRegisteredListedUpdatedAndDeleted() {
        String token = SERVER.signIn();
        try (FakeAgent fake = new FakeAgent()) {
            // The same sequence runs for both agent kinds on one fake agent, and each agent is
            // deleted before the next kind is registered.
            for (String type : new String[]{"source", "target"}) {
                Response created = SERVER.api("v1/agents/" + type + "_agent", token)
                        .post(Entity.json(agent(type + "-host", fake.port())));
                // The message supplier reads the body only if the status is not 200, so the
                // readEntity below still gets the body.
                assertEquals(200, created.getStatus(), () -> created.readEntity(String.class));
                JsonNode agent = created.readEntity(JsonNode.class);
                String id = agent.get("id").asText();
                // The os object is filled from what the fake reports, not from the request.
                assertEquals("Linux", agent.get("os").get("name").asText(), "the OS comes from the agent");
                assertTrue(names(SERVER.api("v1/agents/" + type + "_agents", token).get(JsonNode.class)).contains(type + "-host"));

                Map<String, Object> update = agent(type + "-host-renamed", fake.port());
                update.put("id", id);
                // The id selects the agent to update; protocol is sent as an explicit null, and
                // the description set here is read back in the info check below.
                update.put("protocol", null);
                update.put("description", "renamed");
                JsonNode updated = SERVER.api("v1/agents/" + type + "_agent", token).put(Entity.json(update), JsonNode.class);
                assertEquals(type + "-host-renamed", updated.get("name").asText());
                assertEquals("http", updated.get("protocol").asText(), "an update without protocol keeps the stored one");

                JsonNode info = SERVER.api("v1/agents/" + type + "_agent/info/" + id, token).get(JsonNode.class);
                assertEquals("renamed", value(info, "Description"));
                assertEquals("Linux", value(info, "OS"));

                JsonNode hardware = SERVER.api("v1/agents/hardware/info/" + id, token).get(JsonNode.class);
                assertTrue(value(hardware, "OS").length() > 0);
                // CPU usage must be a whole number followed by %, such as 37%.
                assertTrue(value(hardware, "CPU usage").matches("\\d+%"));

                assertEquals(200, SERVER.api("v1/agents/" + type + "_agent/" + id, token).delete().getStatus());
                assertFalse(names(SERVER.api("v1/agents/" + type + "_agents", token).get(JsonNode.class)).contains(type + "-host-renamed"));
            }
            // The server must have called the fake's version endpoint at least once.
            assertTrue(fake.requests().stream().anyMatch(r -> r.startsWith("GET /api/general/version")));
        }

        // Sent after the fake is closed and with port 22; the 400 response carries a message that
        // the call is only for Cloud mode.
        Response validate = SERVER.api("v1/agents/validate", token).post(Entity.json(agent("cloud", 22)));
        assertEquals(400, validate.getStatus());
        assertTrue(validate.readEntity(String.class).contains("only for Cloud mode"));
    }

    @Test
    void agentsOnTakenOrUnreachableAddressesAreRefused() throws IOException {
        String token = SERVER.signIn();
        try (FakeAgent fake = new FakeAgent(); FakeAgent second = new FakeAgent()) {
            // The first agent holds the fake's port for the whole test and is deleted at the end.
            String id = SERVER.api("v1/agents/source_agent", token).post(Entity.json(agent("rules-a", fake.port())), JsonNode.class)
                    .get("id").asText();

            // Same host and port as rules-a: refused with 409 even with forced true.
            Response samePort = SERVER.api("v1/agents/source_agent", token).post(Entity.json(agent("rules-b", fake.port())));
            assertEquals(409, samePort.getStatus());

            Map<String, Object> otherPort = agent("rules-b", second.port());
            // A different port on the same host with forced false is also a 409, and the message
            // names the forced flag.
            otherPort.put("forced", false);
            Response unforced = SERVER.api("v1/agents/source_agent", token).post(Entity.json(otherPort));
            assertEquals(409, unforced.getStatus());
            assertTrue(unforced.readEntity(String.class).contains("forced"));

            // Nothing listens on a fresh free port, so the server cannot reach an agent and
            // answers 400.
            Response down = SERVER.api("v1/agents/source_agent", token).post(Entity.json(agent("rules-c", TestServer.freePort())));
            assertEquals(400, down.getStatus());
            assertTrue(down.readEntity(String.class).contains("Error establishing connection"));

            // The test relies on the fake answering from host.json in its state folder; rewriting
            // the OS name to SunOS makes the next target registration fail as not supported.
            ObjectNode host = (ObjectNode) new ObjectMapper().readTree(fake.state().resolve("host.json").toFile());
            ((ObjectNode) host.get("os")).put("name", "SunOS");
            new ObjectMapper().writeValue(fake.state().resolve("host.json").toFile(), host);
            Response sunOs = SERVER.api("v1/agents/target_agent", token).post(Entity.json(agent("rules-d", fake.port())));
            assertEquals(400, sunOs.getStatus());
            assertTrue(sunOs.readEntity(String.class).contains("not supported"));

            assertEquals(404, SERVER.api("v1/agents/source_agent/nosuch", token).delete().getStatus());
            assertEquals(200, SERVER.api("v1/agents/source_agent/" + id, token).delete().getStatus());
        }
    }

    @Test
    void targetDbHomesAreCreatedListedUpdatedAndDeletedWithDirectNfs() {
        String token = SERVER.signIn();
        try (FakeAgent fake = new FakeAgent()) {
            String agentId = SERVER.api("v1/agents/target_agent", token).post(Entity.json(agent("home-host", fake.port())), JsonNode.class)
                    .get("id").asText();
            // A HashMap rather than Map.of is used so the same body can later take id, description
            // and a new password for the update.
            Map<String, Object> home = new HashMap<>();
            home.put("name", "ora19");
            home.put("dstAgentId", agentId);
            home.put("type", "ORACLE");
            home.put("dbUser", "system");
            home.put("dbPassword", "secret");
            home.put("dbHomeDir", "/u01/app/oracle/product/19.0.0/dbhome_1");
            home.put("osUser", "oracle");
            home.put("dbPort", 1521);
            Response created = SERVER.api("v1/databases/dst_db_home", token).post(Entity.json(home));
            assertEquals(200, created.getStatus(), () -> created.readEntity(String.class));
            JsonNode saved = created.readEntity(JsonNode.class);
            String id = saved.get("id").asText();
            assertEquals("Oracle Database 19c Enterprise Edition", saved.get("version").asText(), "the version comes from the agent");

            JsonNode all = SERVER.api("v1/databases/dst_db_homes", token).get(JsonNode.class);
            assertTrue(names(all).contains("ora19"));
            JsonNode byAgent = SERVER.api("v1/databases/dst_db_homes/" + agentId, token).get(JsonNode.class);
            assertEquals(1, byAgent.size());
            // The listed password must not contain the plain secret.
            assertFalse(byAgent.get(0).get("dbPassword").asText().contains("secret"));

            // This home folder ends with a slash while the stored one does not; the status, enable
            // and disable calls all use this body.
            Map<String, Object> dnfs = Map.of("agentId", agentId, "dbHomeDir", "/u01/app/oracle/product/19.0.0/dbhome_1/", "osUser", "oracle");
            assertEquals("DISABLED", SERVER.api("v1/databases/dst_db_home/dnfs/status", token).post(Entity.json(dnfs), JsonNode.class).get("status").asText());
            assertEquals("ENABLED", SERVER.api("v1/databases/dst_db_home/dnfs/enable", token).post(Entity.json(dnfs), JsonNode.class).get("status").asText());
            // The home's info shows ENABLED while Direct NFS is on, and the later info check
            // expects DISABLED after the disable call.
            assertEquals("ENABLED", value(SERVER.api("v1/databases/dst_db_home/info/" + id, token).get(JsonNode.class), "Direct NFS"));
            assertEquals("DISABLED", SERVER.api("v1/databases/dst_db_home/dnfs/disable", token).post(Entity.json(dnfs), JsonNode.class).get("status").asText());

            home.put("id", id);
            home.put("description", "updated");
            // The update sends the password as asterisks and must still answer 200.
            home.put("dbPassword", "******");
            Response updated = SERVER.api("v1/databases/dst_db_home", token).put(Entity.json(home));
            assertEquals(200, updated.getStatus(), () -> updated.readEntity(String.class));
            JsonNode info = SERVER.api("v1/databases/dst_db_home/info/" + id, token).get(JsonNode.class);
            assertEquals("updated", value(info, "Description"));
            assertEquals("home-host", value(info, "Agent's name"));
            assertEquals("DISABLED", value(info, "Direct NFS"));

            // An agent that still has a home is refused with 409, and the message names the home,
            // so the home has to be deleted first.
            Response agentInUse = SERVER.api("v1/agents/target_agent/" + agentId, token).delete();
            assertEquals(409, agentInUse.getStatus());
            assertTrue(agentInUse.readEntity(String.class).contains("ora19"));

            assertEquals(200, SERVER.api("v1/databases/dst_db_home/" + id, token).delete().getStatus());
            // After deletion, the home's info answers 404.
            assertEquals(404, SERVER.api("v1/databases/dst_db_home/info/" + id, token).get().getStatus());
            assertEquals(200, SERVER.api("v1/agents/target_agent/" + agentId, token).delete().getStatus());
        }
    }

    @Test
    void dbHomeOfAnUnknownAgentAndDirectNfsErrorOfTheAgentAreRefused() {
        String token = SERVER.signIn();
        // A home for an unknown agent id is a 400, answered without any fake agent running.
        Response noAgent = SERVER.api("v1/databases/dst_db_home", token)
                .post(Entity.json(Map.of("name", "orphan", "dstAgentId", "nosuch", "type", "ORACLE")));
        assertEquals(400, noAgent.getStatus());
        try (FakeAgent fake = new FakeAgent()) {
            String agentId = SERVER.api("v1/agents/target_agent", token).post(Entity.json(agent("dnfs-host", fake.port())), JsonNode.class)
                    .get("id").asText();
            // The fake fails for an unknown home folder, and the response carries the no such home
            // text with a 400.
            Response failed = SERVER.api("v1/databases/dst_db_home/dnfs/enable", token)
                    .post(Entity.json(Map.of("agentId", agentId, "dbHomeDir", "/nowhere", "osUser", "oracle")));
            assertEquals(400, failed.getStatus());
            assertTrue(failed.readEntity(String.class).contains("no such home"));
            assertEquals(200, SERVER.api("v1/agents/target_agent/" + agentId, token).delete().getStatus());
        }
    }

    @Test
    void tdeListsTheSourceDatabasesOfAnAgent() {
        String token = SERVER.signIn();
        try (FakeAgent fake = new FakeAgent()) {
            String agentId = SERVER.api("v1/agents/source_agent", token).post(Entity.json(agent("tde-host", fake.port())), JsonNode.class)
                    .get("id").asText();
            // A new agent has no source databases, so its TDE list is empty.
            assertEquals(0, SERVER.api("v1/tde/" + agentId, token).get(JsonNode.class).size());
            // A GI_RMAN source database on this agent, which the TDE list then shows.
            Map<String, Object> crm = Map.of("name", "crm", "agentId", agentId, "type", "GI_RMAN", "dbUser", "system",
                    "dbPassword", "pw", "dbPort", 1521, "dbService", "ORCL", "osUser", "oracle", "dbHomeDir", "/u01/h");
            Response created = SERVER.api("v1/databases/src_db", token).post(Entity.json(crm));
            assertEquals(200, created.getStatus(), () -> created.readEntity(String.class));
            String dbId = created.readEntity(JsonNode.class).get("id").asText();

            JsonNode list = SERVER.api("v1/tde/" + agentId, token).get(JsonNode.class);
            assertEquals(1, list.size());
            assertEquals("crm", list.get(0).get("caption").asText());
            assertEquals("Oracle Database 19c Enterprise Edition", value(list, "Version"));
            // value returns null for a JSON null, so the GI entry is present but empty.
            assertNull(value(list, "GI"));
            // An unknown agent id gives 404 here, while the discovery call below answers 400 for
            // one.
            assertEquals(404, SERVER.api("v1/tde/nosuch", token).get().getStatus());

            // The source database keeps the agent in use until that database is deleted.
            Response agentInUse = SERVER.api("v1/agents/source_agent/" + agentId, token).delete();
            assertEquals(409, agentInUse.getStatus());
            assertTrue(agentInUse.readEntity(String.class).contains("crm"));
            assertEquals(200, SERVER.api("v1/databases/src_db/" + dbId, token).delete().getStatus());
            assertEquals(200, SERVER.api("v1/agents/source_agent/" + agentId, token).delete().getStatus());
        }
    }

    @Test
    void connectionTestsAndDiscoveriesAnswerWithWhatTheAgentReturns() throws IOException {
        String token = SERVER.signIn();
        try (FakeAgent fake = new FakeAgent()) {
            String agentId = SERVER.api("v1/agents/source_agent", token).post(Entity.json(agent("discovery-host", fake.port())), JsonNode.class)
                    .get("id").asText();
            Map<String, Object> mssql = Map.of("name", "crm", "agentId", agentId, "type", "MSSQL_GI_LIVE",
                    "instanceName", "MSSQLSERVER", "dbSid", "crm", "dbUser", "sa", "dbPassword", "pw");
            Response version = SERVER.api("v1/databases/mssql/version", token).post(Entity.json(mssql));
            assertEquals(200, version.getStatus(), () -> version.readEntity(String.class));
            assertEquals("Microsoft SQL Server 2019", version.readEntity(JsonNode.class).get("dbVersion").asText());
            // The request the server sent to the agent must carry the instance name.
            assertTrue(fake.requests().stream().anyMatch(r -> r.startsWith("POST /api/v1/db/dbVersion") && r.contains("MSSQLSERVER")));

            Response discovery = SERVER.api("v1/databases/discovery/oracle/" + agentId + "/true", token).get();
            // Discovery answers with the homes the fake reports: one home, with SID ORCL.
            assertEquals(200, discovery.getStatus(), () -> discovery.readEntity(String.class));
            JsonNode homes = discovery.readEntity(JsonNode.class);
            assertEquals(1, homes.size());
            assertEquals("/u01/app/oracle/product/19.0.0/dbhome_1", homes.get(0).get("homeDirectory").asText());
            assertEquals("ORCL", homes.get(0).get("sids").get(0).asText());

            // An empty ORACLE list in the fake's homes makes the same discovery fail with a no
            // oratab message.
            ObjectNode host = (ObjectNode) new ObjectMapper().readTree(fake.state().resolve("host.json").toFile());
            ((ObjectNode) host.get("homes")).putArray("ORACLE");
            new ObjectMapper().writeValue(fake.state().resolve("host.json").toFile(), host);
            Response failed = SERVER.api("v1/databases/discovery/oracle/" + agentId + "/true", token).get();
            assertEquals(400, failed.getStatus());
            assertTrue(failed.readEntity(String.class).contains("no oratab"));
            assertEquals(400, SERVER.api("v1/databases/discovery/oracle/nosuch/false", token).get().getStatus());

            assertEquals(200, SERVER.api("v1/agents/source_agent/" + agentId, token).delete().getStatus());
        }
    }

    /** An agent on the fake agent's host, reached over http; forced, since other tests' agents run on the same host. */
    private static Map<String, Object> agent(String name, int port) {
        // A HashMap lets callers add id or forced, or put null values; Map.of rejects nulls and
        // cannot be changed.
        Map<String, Object> agent = new HashMap<>();
        agent.put("name", name);
        agent.put("host", "127.0.0.1");
        agent.put("port", port);
        agent.put("protocol", "http");
        agent.put("forced", true);
        return agent;
    }

    private static List<String> names(JsonNode list) {
        List<String> names = new ArrayList<>();
        list.forEach(a -> names.add(a.get("name").asText()));
        return names;
    }

    /** The value of a label in the first {caption, data:[{label, value}]} block. */
    private static String value(JsonNode info, String label) {
        // Only the first block of the response is searched.
        for (JsonNode pair : info.get(0).get("data")) {
            if (label.equals(pair.get("label").asText())) {
                // A JSON null becomes a Java null rather than the text null.
                return pair.get("value").isNull() ? null : pair.get("value").asText();
            }
        }
        // A missing label fails the test and shows the whole response.
        throw new AssertionError("no " + label + " in " + info);
    }

}
