/*
 * Builds the setup that VDB tests start from through the API of a running TestServer: the pool,
 * the source and target agents, the source database, the golden image with one snapshot and a
 * target database home. The steps run in that order because each one needs ids from the steps
 * before it. Each asynchronous step is followed by waitFor, which polls a GET every 500 ms up to
 * 120 times. createVdb then makes a clone VDB over HTTP, and startBehindLicenceCheck calls
 * VdbService directly, using the injector read from ServerApp by reflection.
 */
package com.valnetra.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.valnetra.server.model.representation.request.StartVdbRequest;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.VdbService;
import com.valnetra.stubs.agent.FakeAgent;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * What a VDB test needs on a running {@link TestServer} with the ZFS stand-in reset: main_pool, one agent stand-in as
 * source and target agent, the source DB ORCL with its golden image loaded once (one snapshot), an Oracle target home;
 * and the VDB start that follows the licence check, called on the server's own VdbService.
 */
public final class VdbHost {

    public static final String ORACLE_HOME = "/u01/app/oracle/product/19.0.0/dbhome_1";
    private static final ObjectMapper JSON = new ObjectMapper();

    public final TestServer server;
    public final String srcDbId;
    public final String giId;
    public final String snapshotId;
    public final String homeId;
    public final String dstAgentId;

    public VdbHost(TestServer server, FakeAgent agent, String token) throws InterruptedException {
        this.server = server;
        post("v1/pool/register_host", token, Map.of("host", "127.0.0.1")).close();
        post("v1/pool", token, Map.of("poolName", "main_pool", "type", "MAIN", "disks", List.of(Map.of("name", "/dev/sdb")))).close();
        // Waits until the pool list holds exactly one pool before any agent is added.
        waitFor(() -> server.api("v1/pool", token).get(JsonNode.class), p -> p.size() == 1);
        // The same FakeAgent serves both roles: as source, named src, and as target, named dst and
        // sent with forced true.
        String src = id(post("v1/agents/source_agent", token, agent(agent, "src", false)));
        String dst = id(post("v1/agents/target_agent", token, agent(agent, "dst", true)));
        dstAgentId = dst;
        srcDbId = id(post("v1/databases/src_db", token, Map.of("name", "orcl", "agentId", src, "type", "GI_RMAN", "dbUser", "system",
                "dbPassword", "secret", "dbPort", 1521, "dbService", "ORCL", "osUser", "oracle", "dbSid", "ORCL", "dbHomeDir", ORACLE_HOME)));
        // The volume answer carries volume_id instead of the id that the other creations return,
        // so id() does not apply here.
        giId = post("v1/lvm/volume", token, Map.of("name", "gi", "type", "GI_RMAN", "parentId", srcDbId, "description", "gi"))
                .readEntity(JsonNode.class).get("volume_id").asText();
        waitFor(() -> tree(token), t -> t.get("volumes").size() == 1);
        // Refreshing the source database loads the golden image; the first snapshot's id is then
        // taken once exactly one exists.
        post("v1/databases/src_db/refresh/" + srcDbId, token, Map.of()).close();
        snapshotId = waitFor(() -> snapshots(token), l -> l.size() == 1).at("/0/id").asText();
        homeId = id(post("v1/databases/dst_db_home", token, Map.of("name", "ora19", "dstAgentId", dst, "type", "ORACLE",
                "dbUser", "system", "dbPassword", "secret", "dbHomeDir", ORACLE_HOME, "osUser", "oracle", "dbPort", 1521)));
    }

    /** Creates VDB vdb1 (SID VDB1) from the golden image's snapshot over HTTP; returns its start request. */
    public Map<String, Object> createVdb(String token) throws InterruptedException {
        // volumeId starts as none and is overwritten with the created volume's id, so the map must
        // be a mutable HashMap, since Map.of would throw on put.
        Map<String, Object> start = new HashMap<>(Map.of("name", "vdb1", "description", "qa", "volumeId", "none",
                "dstDbHomeId", homeId, "dbSid", "VDB1", "dbPort", 1521));
        Response created = post("v1/vdb", token, Map.of("createVolumeRequest", Map.of("name", "vdb1", "type", "CLONE",
                "parentId", snapshotId, "description", "qa"), "startVdbRequest", start));
        assertEquals(200, created.getStatus());
        start.put("volumeId", created.readEntity(JsonNode.class).get("volume_id").asText());
        // Waits until the first child of the first volume offers START_VDB among its actions.
        waitFor(() -> tree(token), t -> t.at("/volumes/0/children/0/actions").toString().contains("START_VDB"));
        return start;
    }

    /** The start that follows the licence check, on the server's own VdbService (from the Guice injector ServerApp builds). */
    public static JsonNode startBehindLicenceCheck(String token, Map<String, Object> start) throws Exception {
        Injector injector = injector();
        // Jackson turns the map into a StartVdbRequest, and the user is looked up from the token
        // in the same Bearer header form that requests use.
        return injector.getInstance(VdbService.class).startVdb(JSON.convertValue(start, StartVdbRequest.class),
                injector.getInstance(AuthenticationService.class).getUserAuthInfo("Bearer " + token), true);
    }

    /** The Guice injector of the running ServerApp. */
    public static Injector injector() throws ReflectiveOperationException {
        // Reads ServerApp's static injector field; setAccessible lifts the access check, and
        // get(null) works because the field is static.
        Field field = ServerApp.class.getDeclaredField("injector");
        field.setAccessible(true);
        return (Injector) field.get(null);
    }

    public JsonNode vdbs(String token) {
        return server.api("v1/vdb", token).get(JsonNode.class);
    }

    public JsonNode tree(String token) {
        return server.api("v1/lvm/volumes_tree/" + srcDbId, token).get(JsonNode.class);
    }

    public JsonNode snapshots(String token) {
        return server.api("v1/lvm/snapshots/" + giId, token).get(JsonNode.class);
    }

    public Response post(String path, String token, Object body) {
        return server.api(path, token).post(Entity.json(body));
    }

    public static JsonNode waitFor(Supplier<JsonNode> get, Predicate<JsonNode> done) throws InterruptedException {
        JsonNode last = null;
        // 120 tries with 500 ms sleeps make about a minute plus the time of the calls; the last
        // answer goes into the error, so a timeout shows what was seen.
        for (int i = 0; i < 120; i++) {
            last = get.get();
            if (done.test(last)) {
                return last;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("timed out, last answer: " + last);
    }

    private static String id(Response response) {
        // Reads the id field of the JSON answer for the creations that return one.
        return response.readEntity(JsonNode.class).get("id").asText();
    }

    private static Map<String, Object> agent(FakeAgent agent, String name, boolean forced) {
        // forced is sent as the agent's flag, true here only for the target agent.
        return Map.of("name", name, "host", "127.0.0.1", "port", agent.port(), "protocol", "http", "forced", forced);
    }
}
