package com.valnetra.server.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestServer;
import com.valnetra.stubs.agent.FakeAgent;
import com.valnetra.stubs.aws.AwsStandIn;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The cloud run mode (app_run_mode aws_centric_native) through the real server: volumes and snapshots are made,
 * rolled back and deleted on FSx, and storage capacity is read from CloudWatch, both the AWS stand-in of stubs/; the
 * cloud agent is the agent stand-in, which config agent.cloud.* points at.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class CloudModeJobsTest {

    static final String ACCESS_KEY = "AKIAVALNETRATEST0002";
    static final Path STATE = TestServer.createTempDir("aws-state");
    static final AwsStandIn AWS = TestServer.startAws(STATE, ACCESS_KEY, "us-east-2");
    static final FakeAgent AGENT = new FakeAgent();
    static final TestServer SERVER = new TestServer(ConfigOverride.config("agent.cloud.host", "127.0.0.1"),
            ConfigOverride.config("agent.cloud.port", String.valueOf(AGENT.port())));
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();
    private static final ObjectMapper JSON = new ObjectMapper();

    @AfterAll
    static void stopAws() {
        AWS.stop();
        AGENT.close();
    }

    @Test
    void volumeSnapshotRollbackAndDeletionGoToFsxAndCapacityToCloudWatch() throws Exception {
        String token = SERVER.signIn();
        assertEquals(200, post("v1/settings/aws", token, Map.of("accessKey", ACCESS_KEY, "secretKey", "s")).getStatus());
        assertEquals(200, post("v1/settings/app_run_mode", token, Map.of("appRunType", "aws_centric_native")).getStatus());
        JsonNode main = fileSystem("valnetra-main");
        assertEquals(200, post("v1/fsx/metadata/add", token, Map.of("rootId", main.at("/OpenZFSConfiguration/RootVolumeId").asText(), "type", "MAIN")).getStatus());
        // a cloud agent, validated and registered through the API, reaches its host over SSH through the agent stand-in
        String key = Base64.getEncoder().encodeToString("-----BEGIN OPENSSH PRIVATE KEY-----\nb3Blbg==\n-----END OPENSSH PRIVATE KEY-----\n".getBytes());
        Map<String, Object> agent = Map.of("name", "cloud", "host", "127.0.0.1", "port", 22, "protocol", "http",
                "ssh", Map.of("username", "ec2-user", "key", key));
        Response valid = post("v1/agents/validate", token, agent);
        assertEquals(200, valid.getStatus(), valid.readEntity(String.class));
        Response registered = post("v1/agents/source_agent", token, agent);
        JsonNode cloudAgent = registered.readEntity(JsonNode.class);
        assertEquals(200, registered.getStatus(), cloudAgent.toString());
        assertEquals("Linux", cloudAgent.at("/os/name").asText(), cloudAgent.toString());
        Response source = post("v1/databases/src_db", token, Map.of("name", "orcl", "agentId", cloudAgent.get("id").asText(),
                "type", "GI_RMAN", "dbUser", "system", "dbPassword", "secret", "dbPort", 1521, "dbService", "ORCL", "osUser", "oracle",
                "dbSid", "ORCL", "dbHomeDir", "/u01/app/oracle/product/19.0.0/dbhome_1"));
        JsonNode sourceDb = source.readEntity(JsonNode.class);
        assertEquals(200, source.getStatus(), sourceDb.toString());

        Response created = post("v1/lvm/volume", token, Map.of("parentId", sourceDb.get("id").asText(), "type", "GI_RMAN", "name", "gi", "description", ""));
        JsonNode answer = created.readEntity(JsonNode.class);
        assertEquals(200, created.getStatus(), answer.toString());
        String volumeId = answer.get("volume_id").asText();
        JsonNode volume = find("volumes.json", "VolumeId", volumeId);
        assertEquals(main.get("FileSystemId").asText(), volume.get("FileSystemId").asText());
        assertTrue(volume.get("Tags").toString().contains("GiValnetra_" + volumeId), volume.toString());

        Response snapped = post("v1/lvm/snapshot", token, Map.of("parentId", volumeId, "name", "s1", "description", ""));
        String snapshotId = snapped.readEntity(JsonNode.class).get("snapshot_id").asText();
        assertEquals(volumeId, find("snapshots.json", "SnapshotId", snapshotId).get("VolumeId").asText());

        // the file system's size and what its root volume and the GI volume hold (128 KiB each), from CloudWatch
        JsonNode diskUsage = SERVER.api("v1/storage_capacity/datasets", token).get(JsonNode.class).get("disk_usage");
        assertEquals("128.0GB", diskUsage.get("total").asText(), diskUsage.toString());
        assertEquals("256.0KB", diskUsage.get("used").asText(), diskUsage.toString());

        assertEquals(200, SERVER.api("v1/lvm/volume/rollback/" + volumeId + "/" + snapshotId, token).put(Entity.json("")).getStatus());
        assertEquals("VOLUME_RESTORE", find("volumes.json", "VolumeId", volumeId).at("/AdministrativeActions/0/AdministrativeActionType").asText());

        // a VDB volume is a clone of the snapshot, with its own first snapshot
        Response cloned = post("v1/lvm/volume", token, Map.of("parentId", snapshotId, "type", "CLONE", "name", "vdb", "description", ""));
        String cloneId = cloned.readEntity(JsonNode.class).get("volume_id").asText();
        JsonNode clone = find("volumes.json", "VolumeId", cloneId);
        assertEquals(find("snapshots.json", "SnapshotId", snapshotId).get("ResourceARN"), clone.at("/OpenZFSConfiguration/OriginSnapshot/SnapshotARN"));
        assertTrue(clone.get("Tags").toString().contains("VdbValnetra_" + cloneId), clone.toString());
        assertEquals("AVAILABLE", find("snapshots.json", "VolumeId", cloneId).get("Lifecycle").asText());

        // deleting a GI volume goes through the cloud agent first; a clone has none to ask
        assertEquals(200, SERVER.api("v1/lvm/volume/" + cloneId, token).delete().getStatus());
        awaitDeleting("volumes.json", "VolumeId", cloneId); // the server deletes in the background
        assertEquals("DELETING", find("snapshots.json", "VolumeId", cloneId).get("Lifecycle").asText());
        Response deleted = SERVER.api("v1/lvm/snapshot/" + snapshotId, token).delete();
        assertEquals(200, deleted.getStatus(), deleted.readEntity(String.class));
        awaitDeleting("snapshots.json", "SnapshotId", snapshotId);
        assertEquals(200, SERVER.api("v1/lvm/volume/" + volumeId, token).delete().getStatus());
        awaitDeleting("volumes.json", "VolumeId", volumeId);
    }

    private static Response post(String path, String token, Map<String, ?> body) {
        return SERVER.api(path, token).post(Entity.json(body));
    }

    /** The item of the stand-in's state file whose field has the value. */
    private static JsonNode find(String file, String field, String value) throws IOException {
        for (JsonNode item : JSON.readTree(STATE.resolve(file).toFile())) {
            if (value.equals(item.path(field).asText())) return item;
        }
        throw new AssertionError(value + " is not in " + file);
    }

    private static void awaitDeleting(String file, String field, String value) throws Exception {
        for (int i = 0; i < 100 && !"DELETING".equals(find(file, field, value).get("Lifecycle").asText()); i++) Thread.sleep(100);
        assertEquals("DELETING", find(file, field, value).get("Lifecycle").asText());
    }

    private static JsonNode fileSystem(String name) throws IOException {
        for (JsonNode fs : JSON.readTree(STATE.resolve("file-systems.json").toFile())) {
            if (fs.get("Tags").toString().contains("\"" + name + "\"")) return fs;
        }
        throw new AssertionError(name);
    }
}
