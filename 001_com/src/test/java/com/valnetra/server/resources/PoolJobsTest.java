/*
 * Drives the pool endpoints of a running server end to end: each test signs in, registers the
 * local host, then sends create, expand, reduce, resize, compress, dual-IP and delete requests.
 * Pool jobs run in the background, so results are read by polling the pool list (waitForPool) or
 * the event feed (waitForEvent) until the expected state appears. Both tests share one server and
 * one set of host disks, and sdd is used by both.
 */
package com.valnetra.server.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestServer;
import com.valnetra.server.ZfsHost;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import javax.ws.rs.client.Entity;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ZFS pool jobs (PoolResource) through the HTTP API of the real server, on the host-command stand-in of stubs/bin
 * (zpool, zfs, lsblk, ls of /dev/disk/by-id) that surefire puts first on PATH. Its disks: /dev/sdb and /dev/sdc 8 GiB,
 * /dev/sdd 16 GiB, /dev/sde 4 GiB.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class PoolJobsTest {

    /**
     * Bytes in one GiB, so expected sizes read as sums of disk sizes: 16 * GIB is sdb plus sdc at
     * 8 GiB each.
     */
    private static final long GIB = 1024L * 1024 * 1024;

    static {
        // Static initializers run in text order, so the host disks are reset before SERVER and APP
        // below build the server.
        ZfsHost.reset();
    }

    static final TestServer SERVER = new TestServer();
    /**
     * DropwizardExtensionsSupport finds this extension field and starts the application before the
     * class's tests and stops it after them.
     */
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();

    @Test
    void poolsAreCreatedListedExpandedReducedResizedCompressedAndDestroyed() throws Exception {
        String token = SERVER.signIn();
        // Pool requests need a registered ZFS host; the pool's zfsIp is later checked against this
        // host.
        assertEquals(200, SERVER.api("v1/pool/register_host", token).post(Entity.json(Map.of("host", "127.0.0.1"))).getStatus());

        assertEquals(200, createPool(token, "main_pool", "MAIN", "/dev/sdb", "/dev/sdc").getStatus());
        // Creation is asynchronous, so this polls until both requested disks are listed; the
        // expected 16 GiB is 8 + 8.
        JsonNode main = waitForPool(token, p -> p.get("disks").size() == 2);
        assertEquals(16 * GIB, main.get("sizeInBytes").asLong());
        assertEquals("127.0.0.1", main.get("zfsIp").asText());
        assertFalse(main.get("degraded").asBoolean());
        assertEquals("/dev/sdb", main.at("/disks/0/name").asText());
        assertEquals("scsi-0QEMU_QEMU_HARDDISK_drive-scsi1", main.at("/disks/0/diskId").asText());
        assertEquals("DATA", main.at("/disks/1/zfsDiskType").asText());
        assertEquals(8 * GIB, main.at("/disks/1/sizeInBytes").asLong());
        assertTrue(Files.isDirectory(Paths.get("/main_pool")));
        // sdc already belongs to main_pool, so a second pool on it is refused with this message.
        assertEquals("Disk with name '/dev/sdc' already exists in another Pool",
                createPool(token, "twin_pool", "SECONDARY", "/dev/sdc").readEntity(JsonNode.class).get("message").asText());
        assertEquals("SUCCESS", SERVER.api("v1/pool/health", token).get(JsonNode.class).get("status").asText());
        List<String> available = SERVER.api("v1/pool/availableDisks", token).get(JsonNode.class).findValuesAsText("name");
        // sdd is free, sdb is taken by main_pool and sda is not offered at all.
        assertTrue(available.contains("/dev/sdd") && !available.contains("/dev/sdb") && !available.contains("/dev/sda"), available.toString());
        String info = SERVER.api("v1/pool/info/main_pool", token).get(String.class);
        // A new pool gets lz4 compression, and its size is shown as 16.0GB.
        assertTrue(info.contains("lz4") && info.contains("\"16.0GB\""), info);
        // With no saved thresholds, the one pool gets the default 80 and 95 percent.
        assertEquals("[{\"poolName\":\"main_pool\",\"warningThresholdPercentage\":80,\"criticalThresholdPercentage\":95}]",
                SERVER.api("v1/pool/pools_utilization", token).get(JsonNode.class).get("thresholds").toString());

        assertEquals(200, SERVER.api("v1/pool/compress/gzip", token).post(Entity.json("")).getStatus());
        assertTrue(SERVER.api("v1/pool/info/main_pool", token).get(String.class).contains("gzip"));
        // "best" is not an accepted algorithm name, so it gets 400.
        assertEquals(400, SERVER.api("v1/pool/compress/best", token).post(Entity.json("")).getStatus());

        assertEquals(200, updateDisks(token, "expand", "/dev/sdd").getStatus());
        // Adding the 16 GiB sdd gives 8 + 8 + 16 = 32 GiB; the wait also needs locked to be false,
        // so the job has finished.
        assertEquals(32 * GIB, waitForPool(token, p -> p.get("disks").size() == 3 && !p.get("locked").asBoolean())
                .get("sizeInBytes").asLong());
        assertEquals(200, updateDisks(token, "reduce", "/dev/sdd").getStatus());
        assertEquals(16 * GIB, waitForPool(token, p -> p.get("disks").size() == 2).get("sizeInBytes").asLong());

        // Grows sdb on the host; the size update then rereads the disks, giving 12 + 8 = 20 GiB.
        ZfsHost.resizeDisk("/dev/sdb", 12 * GIB);
        assertEquals(200, SERVER.api("v1/pool/update/size/main_pool", token).put(Entity.json("")).getStatus());
        // The predicate accepts the first listing, so the new sizes must already be stored when
        // the PUT returns.
        main = waitForPool(token, p -> true);
        assertEquals(12 * GIB, main.at("/disks/0/sizeInBytes").asLong());
        assertEquals(20 * GIB, main.get("sizeInBytes").asLong());

        assertEquals(200, SERVER.api("v1/pool/activate_dual_ips", token)
                .post(Entity.json(Map.of("sourceServerIp", "127.0.0.2", "targetServerIp", "127.0.0.3"))).getStatus());
        JsonNode ips = SERVER.api("v1/pool/dualIpAddresses", token).get(JsonNode.class);
        assertEquals("127.0.0.2/127.0.0.3", ips.get("sourceServerIp").asText() + "/" + ips.get("targetServerIp").asText());
    }

    @Test
    void aSecondaryPoolIsDestroyedAndAPoolOnAMissingDiskIsRefused() throws Exception {
        String token = SERVER.signIn();
        SERVER.api("v1/pool/register_host", token).post(Entity.json(Map.of("host", "127.0.0.1"))).close();
        // A pool on a missing disk is still accepted with 200; the failure only shows later as an
        // event carrying the zpool error.
        assertEquals(200, createPool(token, "backup_pool", "SECONDARY", "/dev/nodisk").getStatus());
        String events = waitForEvent(token, "Failed to create storage pool backup_pool");
        assertTrue(events.contains("cannot open '/dev/nodisk': no such device in /dev"), events);

        assertEquals(200, createPool(token, "backup_pool", "SECONDARY", "/dev/sde").getStatus());
        waitForEvent(token, "Storage pool backup_pool was successfully created");
        assertTrue(Files.isDirectory(Paths.get("/backup_pool")));
        // With backup_pool in place, a further SECONDARY pool gets 409.
        assertEquals(409, createPool(token, "other_pool", "SECONDARY", "/dev/sdd").getStatus());
        assertEquals(200, SERVER.api("v1/pool/backup_pool", token).delete().getStatus());
        assertFalse(Files.exists(Paths.get("/backup_pool")));
        assertFalse(SERVER.api("v1/pool", token).get(String.class).contains("backup_pool"));
    }

    /**
     * Sends poolName, type and a disks array of {name} objects, one per given device.
     */
    private static javax.ws.rs.core.Response createPool(String token, String name, String type, String... disks) {
        return SERVER.api("v1/pool", token).post(Entity.json(Map.of("poolName", name, "type", type,
                "disks", java.util.Arrays.stream(disks).map(d -> Map.of("name", d)).toArray())));
    }

    /**
     * Always targets main_pool; action becomes the path segment, expand or reduce.
     */
    private static javax.ws.rs.core.Response updateDisks(String token, String action, String disk) {
        return SERVER.api("v1/pool/" + action, token).put(Entity.json(Map.of("poolName", "main_pool",
                "disks", new Object[] {Map.of("name", disk)})));
    }

    /**
     * Polls up to 60 times, 500 ms apart (about 30 s), and returns the first main_pool entry the
     * predicate accepts; on timeout it fails with the current list as the message.
     */
    private static JsonNode waitForPool(String token, Predicate<JsonNode> done) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            for (JsonNode pool : SERVER.api("v1/pool", token).get(JsonNode.class)) {
                if (pool.get("name").asText().equals("main_pool") && done.test(pool)) {
                    return pool;
                }
            }
            Thread.sleep(500);
        }
        throw new AssertionError(SERVER.api("v1/pool", token).get(String.class));
    }

    /**
     * Sleeps before each fetch, for up to 60 rounds, then asserts and returns the whole feed so
     * callers can check more text in it.
     */
    private static String waitForEvent(String token, String text) throws InterruptedException {
        String events = "";
        for (int i = 0; i < 60 && !events.contains(text); i++) {
            Thread.sleep(500);
            events = SERVER.api("v1/events/last_24h", token).get(String.class);
        }
        assertTrue(events.contains(text), events);
        return events;
    }
}
