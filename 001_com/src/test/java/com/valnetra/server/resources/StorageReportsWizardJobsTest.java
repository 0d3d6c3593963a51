package com.valnetra.server.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Injector;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestServer;
import com.valnetra.server.VdbHost;
import com.valnetra.server.ZfsHost;
import com.valnetra.server.model.representation.request.StartVdbRequest;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.VdbService;
import com.valnetra.stubs.agent.FakeAgent;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Storage capacity, the reports and the self-service wizard (issue 14) through the real server, on the ZFS stand-in of
 * stubs/bin and the agent stand-in. The wizard runs first and leaves main_pool, a golden image with its snapshot and a
 * VDB, which the storage capacity and the reports then list.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StorageReportsWizardJobsTest {

    static {
        ZfsHost.reset();
    }

    static final TestServer SERVER = new TestServer();
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();
    static final FakeAgent AGENT = new FakeAgent();

    /**
     * Set by the order 1 wizard test and read by the later ones, which fail if run alone.
     */
    static String tdeId;
    static String giId;
    static String vdbId;

    @AfterAll
    static void stopAgent() {
        AGENT.close();
    }

    @Test
    @Order(1)
    void wizardGoesFromThePoolToAStartedVdb() throws Exception {
        // a Windows host with SQL Server whose backup folder holds crm, which does not yet run there
        Files.writeString(AGENT.state().resolve("host.json"), Files.readString(AGENT.state().resolve("host.json")).replace(
                "\"name\" : \"" + System.getProperty("os.name") + "\"", "\"name\" : \"Windows Server 2019\""));
        // No databases on the host, so crm is only in the backup folder.
        Files.writeString(AGENT.state().resolve("databases.json"), "{}");
        String token = SERVER.signIn();
        // Registers the central server that the pool step requires. Its status is not asserted.
        post("v1/pool/register_host", token, "{\"host\": \"127.0.0.1\"}");
        assertEquals(200, post("v1/self_service/storage_pool", token,
                "{\"poolName\": \"main_pool\", \"type\": \"MAIN\", \"disks\": [{\"name\": \"/dev/sdb\"}, {\"name\": \"/dev/sdc\"}]}").getStatus());
        assertEquals(200, post("v1/self_service/database_type", token, "{\"databaseType\": \"MSSQL\"}").getStatus());
        assertEquals("main_pool", SERVER.api("v1/pool", token).get(JsonNode.class).get(0).get("name").asText());

        String agentJson = "{\"host\": \"127.0.0.1\", \"port\": " + AGENT.port() + ", \"protocol\": \"http\"}";
        assertEquals(200, post("v1/self_service/gi_agent", token, agentJson).getStatus());
        assertEquals(200, post("v1/self_service/dst_agent", token, agentJson).getStatus());
        // After Java and JSON unescaping, the backup path is the UNC path \\fileserver\backups.
        String folder = "{\"backupPath\": \"\\\\\\\\fileserver\\\\backups\", \"storageUser\": \"u\", \"storagePassword\": \"p\"}";
        JsonNode inFolder = post("v1/self_service/mssql/backup_folder/validate", token, folder).readEntity(JsonNode.class);
        assertEquals("crm", inFolder.get(0).get("databaseName").asText(), inFolder.toString());
        assertEquals(200, post("v1/self_service/mssql/backup_folder", token, folder).getStatus());
        String source = "{\"databaseName\": \"crm\", \"instanceName\": \"MSSQLSERVER\"}";
        Response valid = post("v1/self_service/mssql/source_database/validate", token, source);
        assertEquals(200, valid.getStatus(), valid.readEntity(String.class));
        assertEquals(200, post("v1/self_service/mssql/source_database", token, source).getStatus());
        Response protocol = post("v1/self_service/mssql/storage_protocol", token, "{\"storageType\": \"NFS\"}");
        assertEquals(200, protocol.getStatus(), protocol.readEntity(String.class));
        assertEquals(200, post("v1/self_service/mssql/target_database/validate", token, "{\"databaseName\": \"master\", \"instanceName\": \"MSSQLSERVER\"}").getStatus());
        assertEquals(200, post("v1/self_service/mssql/target_database", token, "{\"databaseName\": \"master\", \"instanceName\": \"MSSQLSERVER\"}").getStatus());
        assertEquals(200, post("v1/self_service/mssql/provision_vdb", token, "{\"tdeName\": \"crm\", \"dbHomeName\": \"crm_home\","
                + " \"vdbName\": \"crm_vdb\", \"newDbUser\": \"vdb_user\", \"newDbPassword\": \"vdbpass1\"}").getStatus());

        // VDB creation is refused while the earlier automatic steps have not run.
        Response early = post("v1/self_service/create_vdb", token, "{}");
        assertTrue(early.readEntity(JsonNode.class).get("message").asText().startsWith("Illegal wizard state: "));

        Response auto = post("v1/self_service/finish_creation_automatically", token, "{}");
        assertEquals(200, auto.getStatus(), auto.readEntity(String.class));
        // The automatic finish runs in the background, so the steps are polled until createVDB is
        // filled.
        JsonNode steps = waitFor(() -> SERVER.api("v1/self_service/steps", token).get(JsonNode.class), s -> !s.path("createVDB").isNull());
        tdeId = steps.at("/createTDE/volumeId").asText();
        giId = steps.at("/initialLoad/volumeId").asText();
        vdbId = steps.at("/createVDB/volumeId").asText();
        assertEquals("COMPLETED", steps.at("/initialLoad/status").asText());

        // The wizard's start is refused without a licence.
        Response start = post("v1/self_service/start_vdb", token, "{}");
        assertEquals(400, start.getStatus());
        assertTrue(start.readEntity(JsonNode.class).get("message").asText().startsWith("License not detected."));

        // behind the licence check: the start that follows it, as the wizard asks for it
        Injector injector = VdbHost.injector();
        // Calls the service directly, past the licence check, with the same name and description
        // the wizard would use.
        injector.getInstance(VdbService.class).startVdb(new StartVdbRequest("crm_vdb", "Created automatically by self-service deployment",
                vdbId, steps.at("/mssqlTargetDatabase/id").asText(), ""), injector.getInstance(AuthenticationService.class).getUserAuthInfo("Bearer " + token), true);
        waitFor(() -> SERVER.api("v1/vdb", token).get(JsonNode.class).get(0), v -> "UP".equals(v.get("status").asText()));

        // Fills in the startVDB step that the refused wizard call left null. The replace relies on
        // the compact "\"startVDB\":null" form of JsonNode.toString.
        JsonNode overridden = post("v1/self_service/override_steps", token, steps.toString().replace("\"startVDB\":null",
                "\"startVDB\":{\"tdeId\":\"" + tdeId + "\",\"vdbId\":\"" + vdbId + "\",\"status\":\"COMPLETED\"}")).readEntity(JsonNode.class);
        assertEquals(vdbId, overridden.at("/startVDB/vdbId").asText());
        assertTrue(post("v1/self_service/reset_steps", token, "{}").readEntity(JsonNode.class).get("createVDB").isNull());
    }

    @Test
    @Order(2)
    void storageCapacityListsTheGoldenImageItsVdbAndSnapshotsFromZfs() {
        String token = SERVER.signIn();
        JsonNode datasets = SERVER.api("v1/storage_capacity/datasets", token).get(JsonNode.class);
        // One dataset, crm, with two volumes (the golden image and the VDB listed below) and three
        // snapshots.
        assertEquals("crm 2 3", datasets.at("/datasets/0/name").asText() + " " + datasets.at("/datasets/0/volumes_cnt").asInt()
                + " " + datasets.at("/datasets/0/snapshots_cnt").asInt());
        assertEquals("16.0GB", datasets.at("/disk_usage/total").asText());
        // Used space must be a positive byte count: no leading zero, B suffix.
        assertTrue(datasets.at("/disk_usage/used").asText().matches("[1-9][0-9]*B"), datasets.toString());

        JsonNode environments = SERVER.api("v1/storage_capacity/environments/" + tdeId, token).get(JsonNode.class);
        assertEquals(List.of(giId, vdbId), environments.get("environments").findValuesAsText("id"));
        assertEquals("VDB", environments.at("/environments/1/type").asText());

        JsonNode snapshots = SERVER.api("v1/storage_capacity/databases/" + giId, token).get(JsonNode.class);
        assertEquals(1, snapshots.get("snapshots").size());
        // For a clone that has not diverged, virtual and saved space are equal.
        assertEquals(snapshots.at("/space_saving/virtual").asText(), snapshots.at("/space_saving/saved").asText());
    }

    @Test
    @Order(3)
    void reportsCarryTheGoldenImageAndTheVdb() {
        String token = SERVER.signIn();
        assertEquals("Total virtual", report("spaceSavings", token).at("/listableFields/0/Name").asText());
        JsonNode discUsage = report("discUsage", token);
        // 16.0GB above in binary units is 16 × 1024³ = 17,179,869,184 bytes, shown here in decimal
        // GB as 17.18.
        assertEquals("17.18 17.18GB", discUsage.at("/listableFields/0/Size, GB").asText() + " " + discUsage.at("/fields/total").asText());
        JsonNode datasets = report("datasets", token);
        assertEquals("crm 3", datasets.at("/listableFields/0/Name").asText() + " " + datasets.at("/listableFields/0/No. of snaps").asText());

        JsonNode costs = post("v1/reports/lifetime/costs/last_24h", token, "").readEntity(JsonNode.class);
        assertEquals("1", costs.at("/listableFields/0/Value").asText());
        JsonNode availability = post("v1/reports/vdb/availability/last_24h", token, "").readEntity(JsonNode.class);
        assertEquals("crm_vdb", availability.at("/listableFields/0/Name").asText());
        JsonNode uptime = post("v1/reports/vdb/uptime/lifetime", token, "").readEntity(JsonNode.class);
        assertEquals("crm_vdb Active", uptime.at("/listableFields/0/Name").asText() + " " + uptime.at("/listableFields/0/Status").asText());
    }

    @Test
    void licenceUsageAnswersWithoutALicence() {
        Response usage = SERVER.api("v1/reports/license/usage", SERVER.signIn()).get();
        assertEquals(200, usage.getStatus());
        assertEquals("Expiration date:", usage.readEntity(JsonNode.class).at("/listableFields/1/column1").asText());
    }

    private static JsonNode report(String name, String token) {
        return SERVER.api("v1/reports/" + name, token).get(JsonNode.class);
    }

    private static <T> T waitFor(Supplier<T> read, Predicate<T> done) throws InterruptedException {
        // Up to 60 reads one second apart, about a minute. The failure message makes one more
        // read.
        for (int i = 0; i < 60; i++) {
            T value = read.get();
            if (done.test(value)) {
                return value;
            }
            Thread.sleep(1000);
        }
        throw new AssertionError("not reached: " + read.get());
    }

    private static Response post(String path, String token, String json) {
        return SERVER.api(path, token).post(Entity.json(json));
    }
}
