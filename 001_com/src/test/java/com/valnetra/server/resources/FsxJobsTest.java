package com.valnetra.server.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestServer;
import com.valnetra.stubs.aws.AwsStandIn;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The FSx for OpenZFS jobs (FsxResource, the AWS settings) through the real server, whose AWS SDK clients are pointed
 * at the AWS stand-in of stubs/ with the SDK's own settings.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class FsxJobsTest {

    static final String ACCESS_KEY = "AKIAVALNETRATEST0001";
    static final AwsStandIn AWS = TestServer.startAws(TestServer.createTempDir("aws-state"), ACCESS_KEY, "eu-west-1");
    static final TestServer SERVER = new TestServer();
    /**
     * DropwizardExtensionsSupport picks up this static DropwizardAppExtension field and runs the
     * real server once for the whole class.
     */
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();
    private static final ObjectMapper JSON = new ObjectMapper();

    @AfterAll
    static void stopAws() {
        AWS.stop();
    }

    @Test
    void openZfsFileSystemsAreListedAddedResizedVerifiedAndRemoved() throws Exception {
        String token = SERVER.signIn();
        // A key other than ACCESS_KEY must be rejected with 400 and the message checked below;
        // only after that is the matching key saved, and every later call runs with it in place.
        Response refused = SERVER.api("v1/settings/aws", token).post(Entity.json(Map.of("accessKey", "AKIAOTHERKEY00000000", "secretKey", "s")));
        assertEquals(400, refused.getStatus());
        assertEquals("AWS FSX Credentials are invalid", refused.readEntity(JsonNode.class).get("message").asText());
        assertEquals(200, SERVER.api("v1/settings/aws", token).post(Entity.json(Map.of("accessKey", ACCESS_KEY, "secretKey", "s"))).getStatus());

        JsonNode all = SERVER.api("v1/fsx/openzfs/all/list", token).get(JsonNode.class);
        assertEquals(2, all.size(), all.toString()); // the stand-in's LUSTRE file system is left out
        // The two entries may come back in either order, so whichever is named valnetra-main is
        // taken, otherwise the second one.
        JsonNode main = all.get(0).get("name").asText().equals("valnetra-main") ? all.get(0) : all.get(1);
        String fsId = main.get("fileSystemId").asText();
        String rootId = main.get("rootId").asText();
        // Before the root is registered as metadata, the created list is expected to be empty.
        assertEquals(0, SERVER.api("v1/fsx/openzfs/created/list", token).get(JsonNode.class).size());

        assertEquals(200, SERVER.api("v1/fsx/metadata/add", token).post(Entity.json(Map.of("rootId", rootId, "type", "MAIN"))).getStatus());
        assertEquals(rootId, SERVER.api("v1/fsx/metadata/list", token).get(JsonNode.class).get(0).get("rootId").asText());
        JsonNode created = SERVER.api("v1/fsx/openzfs/created/list", token).get(JsonNode.class).get(0);
        assertEquals(fsId, created.get("fileSystemId").asText());
        assertEquals("NONE", created.get("compressionType").asText());
        // The used space comes back in GiB: 131,072 bytes / (1024 × 1024 × 1024) ≈ 0.000122 GiB,
        // compared with a tolerance of 1e-12.
        assertEquals(131_072 / (1024.0 * 1024 * 1024), created.get("usedCapacityGiB").asDouble(), 1e-12);

        Response increased = SERVER.api("v1/fsx/openzfs/capacity/increase", token)
                .put(Entity.json(Map.of("fileSystemId", fsId, "newCapacityGiB", 141)));
        assertEquals("New capacity 141 GiB has been applied", increased.readEntity(JsonNode.class).get("response").asText());
        assertEquals(141, SERVER.api("v1/fsx/openzfs/created/list", token).get(JsonNode.class).get(0).get("capacityGiB").asInt());

        // The monitor connects before the verify POST so that no FSX_POOL message of the run is
        // missed; try-with-resources stops its client when the block ends.
        try (Monitor monitor = new Monitor()) {
            assertEquals(200, SERVER.api("v1/fsx/openzfs/verify", token)
                    .post(Entity.json(Map.of("fileSystemId", fsId, "clientRequestID", "check-1"))).getStatus());
            // The seven steps must arrive in exactly this order, one queued message each, each
            // COMPLETE and carrying the clientRequestID sent with the request.
            for (String step : new String[]{"#1 Get details of the filesystem", "#2 Create volume", "#3 Get details of the volume",
                    "#4 Create snapshot", "#5 Get details of the snapshot", "#6 Delete snapshot", "#7 Delete volume"}) {
                JsonNode result = monitor.nextFsxPool();
                assertEquals(step, result.at("/data/message").asText(), result.toString());
                assertEquals("COMPLETE", result.get("status").asText(), result.toString());
                assertEquals("check-1", result.at("/data/clientRequestId").asText());
            }
        }

        assertEquals(200, SERVER.api("v1/fsx/metada/remove/" + rootId, token).delete().getStatus());
        assertEquals(0, SERVER.api("v1/fsx/metadata/list", token).get(JsonNode.class).size());
    }

    /** A client of the monitoring websocket /api/monitoring that keeps the FSX_POOL messages. */
    private static final class Monitor extends WebSocketAdapter implements AutoCloseable {
        /**
         * Filled on the websocket thread by onWebSocketText and drained on the test thread by
         * nextFsxPool; the blocking queue lets the test wait for messages added on the other
         * thread.
         */
        private final BlockingQueue<JsonNode> fsxPool = new LinkedBlockingQueue<>();
        private final WebSocketClient client = new WebSocketClient();

        /**
         * The client is started, then the connection is awaited for up to 10 s; a slow connect
         * makes the constructor throw a TimeoutException.
         */
        Monitor() throws Exception {
            client.start();
            client.connect(this, URI.create("ws://localhost:" + APP.getLocalPort() + "/api/monitoring")).get(10, TimeUnit.SECONDS);
        }

        @Override
        public void onWebSocketText(String message) {
            try {
                // Text that does not start with '{' is skipped without parsing; only objects whose
                // topic is FSX_POOL are queued, so other monitoring topics never reach the test.
                JsonNode node = message.startsWith("{") ? JSON.readTree(message) : null;
                if (node != null && "FSX_POOL".equals(node.path("topic").asText())) fsxPool.add(node);
            } catch (IOException e) {
                // The callback cannot declare IOException, so a parse failure is rethrown
                // unchecked.
                throw new UncheckedIOException(e);
            }
        }

        JsonNode nextFsxPool() throws InterruptedException {
            // Each call waits up to 20 s for the next message; poll returns null on timeout, which
            // fails the assertion below.
            JsonNode message = fsxPool.poll(20, TimeUnit.SECONDS);
            assertNotNull(message, "no FSX_POOL message within 20 s");
            return message;
        }

        @Override
        public void close() throws Exception {
            client.stop();
        }
    }
}
