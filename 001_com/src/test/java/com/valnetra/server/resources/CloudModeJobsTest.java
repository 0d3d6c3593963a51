package com.valnetra.server.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestServer;
import com.valnetra.stubs.aws.AwsStandIn;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The cloud run mode (app_run_mode aws_centric_native) through the real server: volumes and snapshots are made,
 * rolled back and deleted on FSx, and storage capacity is read from CloudWatch, both the AWS stand-in of stubs/.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class CloudModeJobsTest {

    static final String ACCESS_KEY = "AKIAVALNETRATEST0002";
    static final Path STATE = createTempDir();
    static final AwsStandIn AWS = startAws();
    static final TestServer SERVER = new TestServer();
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();
    private static final ObjectMapper JSON = new ObjectMapper();

    static AwsStandIn startAws() {
        try {
            AwsStandIn aws = new AwsStandIn(0, STATE, ACCESS_KEY, "us-east-2", 0).start();
            System.setProperty("aws.region", "us-east-2");
            System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + aws.port());
            System.setProperty("aws.disableEc2Metadata", "true");
            return aws;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @AfterAll
    static void stopAws() {
        AWS.stop();
    }

    @Test
    void volumeSnapshotRollbackAndDeletionGoToFsxAndCapacityToCloudWatch() throws Exception {
        String token = SERVER.signIn();
        assertEquals(200, post("v1/settings/aws", token, Map.of("accessKey", ACCESS_KEY, "secretKey", "s")).getStatus());
        assertEquals(200, post("v1/settings/app_run_mode", token, Map.of("appRunType", "aws_centric_native")).getStatus());
        JsonNode main = fileSystem("valnetra-main");
        assertEquals(200, post("v1/fsx/metadata/add", token, Map.of("rootId", main.at("/OpenZFSConfiguration/RootVolumeId").asText(), "type", "MAIN")).getStatus());
        // a cloud agent and its source database, as registering them through the agent would have recorded them
        sql("INSERT INTO cloud_agents (id, host, port, protocol, os, name, ssh) VALUES ('00000801', '127.0.0.1', 9, 'https', "
                        + "'{\"name\":\"Linux\",\"version\":\"6\",\"arch\":\"amd64\"}', 'cloud', '{\"username\":\"ec2-user\"}')",
                "INSERT INTO cloud_src_databases (id, cloud_agent_id, name, db_port, parallel_process_no, type) "
                        + "VALUES ('00000802', '00000801', 'orcl', 1521, 2, 'GI_RMAN')");

        Response created = post("v1/lvm/volume", token, Map.of("parentId", "00000802", "type", "GI_RMAN", "name", "gi", "description", ""));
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

    private static void sql(String... statements) throws Exception {
        var database = APP.getConfiguration().database;
        try (Connection connection = DriverManager.getConnection(database.getUrl(), database.getUser(), database.getPassword());
             Statement statement = connection.createStatement()) {
            for (String sql : statements) statement.executeUpdate(sql);
        }
    }

    private static Path createTempDir() {
        try {
            return Files.createTempDirectory("aws-state");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
