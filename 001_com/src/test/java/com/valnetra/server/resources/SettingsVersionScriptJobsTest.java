/*
 * Drives the settings, version, metrics and script-generation endpoints of a running server. The
 * static block sets AWS system properties and resets the ZFS host before the server is built.
 * AGENT is created before the server and closed after all tests. Most tests post a setting and
 * read it back, comparing JSON trees so that key order and spacing do not matter. The script test
 * writes rows straight into the server's database. It then asks for a bash script, checks its
 * syntax and variable values, and runs a second script against the live server.
 */
package com.valnetra.server.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Settings (SettingsResource, SettingsDashboardResource), version and metrics (VersionResource, MetricResource) and
 * script generation (ScriptGenerationResource) through the HTTP API of the real server.
 * The outside hosts (SMTP, LDAP, proxy, masking application, AWS, artifact storage) are 127.0.0.1 port 9, where nothing
 * listens; AWS gets a region and its endpoint there, so that no call leaves this machine.
 * The create-and-start-VDB script also runs for a clone of a real snapshot, on the ZFS stand-in of stubs/bin and an
 * agent stand-in ({@link VdbHost}).
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class SettingsVersionScriptJobsTest {

    static {
        // The AWS SDK reads these system properties, so any client the server builds gets this
        // region and endpoint. disableEc2Metadata keeps the SDK from querying the instance
        // metadata service.
        System.setProperty("aws.region", "us-east-1");
        System.setProperty("aws.endpointUrl", "http://127.0.0.1:9");
        System.setProperty("aws.disableEc2Metadata", "true");
        ZfsHost.reset();
    }

    /**
     * Created before SERVER in text order; the last test hands it to VdbHost, and stopAgent closes
     * it.
     */
    static final FakeAgent AGENT = new FakeAgent();

    static final TestServer SERVER = new TestServer();
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();
    /**
     * Used by json() to parse bodies into trees for comparison.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Expected both from the proxy test and from the new-version check, which use the same HTTP
     * path.
     */
    private static final String NO_CONNECTION =
            "Failed to open HTTP connection. Please check your internet or proxy configuration and try again.";

    @AfterAll
    static void stopAgent() throws Exception {
        AGENT.close();
    }

    @Test
    void advancedParameterTemplatesAreCreatedRenamedAndDeleted() {
        String token = SERVER.signIn();
        // The built-in POSTGRES templates include one with shared_buffers.
        JsonNode defaults = SERVER.api("v1/settings/listAdvParamTemplates/POSTGRES", token).get(JsonNode.class);
        assertTrue(defaults.toString().contains("shared_buffers"), defaults.toString());

        assertEquals(200, post("v1/settings/advParamTemplate/my_param/POSTGRES", token, "").getStatus());
        // The same name again is a duplicate and gets 400.
        assertEquals(400, post("v1/settings/advParamTemplate/my_param/POSTGRES", token, "").getStatus());
        assertEquals(200, SERVER.api("v1/settings/advParamTemplate/POSTGRES", token)
                .put(Entity.json("{\"templateName\":\"my_param\",\"newTemplateName\":\"my_param2\"}")).getStatus());
        String list = SERVER.api("v1/settings/listAdvParamTemplates/POSTGRES", token).get(String.class);
        // The quotes matter: my_param is a prefix of my_param2, so an unquoted check would always
        // find it.
        assertTrue(list.contains("\"my_param2\"") && !list.contains("\"my_param\""), list);
        assertEquals(200, SERVER.api("v1/settings/advParamTemplate/my_param2/POSTGRES", token).delete().getStatus());
        // A second delete finds nothing and gets 404.
        assertEquals(404, SERVER.api("v1/settings/advParamTemplate/my_param2/POSTGRES", token).delete().getStatus());
    }

    @Test
    void connectionSettingsAreSavedAndReadBack() {
        String token = SERVER.signIn();
        // Saved with a database type in the path but read back by name alone; an unknown name gets
        // 404.
        assertEquals(200, post("v1/settings/properties/my_prop/ORACLE", token, "my value").getStatus());
        assertEquals("my value", SERVER.api("v1/settings/properties/my_prop", token).get(String.class));
        assertEquals(404, SERVER.api("v1/settings/properties/no_such_prop", token).get().getStatus());

        String smtp = "{\"enabled\":true,\"host\":\"127.0.0.1\",\"port\":9,\"bindUsername\":\"mailer\",\"bindPassword\":\"pw\","
                + "\"useSSL\":false,\"emailFrom\":\"valnetra@example.com\",\"emailRecipients\":\"a@example.com, b@example.com\","
                + "\"sendErrors\":true,\"sendWarnings\":false,\"sendInfo\":true}";
        assertEquals(200, post("v1/settings/smtp", token, smtp).getStatus());
        // Compared as trees, so every posted field, the password included, must come back
        // unchanged.
        assertEquals(json(smtp), SERVER.api("v1/settings/smtp", token).get(JsonNode.class));
        // One bad entry in the comma-separated recipient list is enough for 400.
        assertEquals(400, post("v1/settings/smtp", token, smtp.replace("b@example.com", "not-an-address")).getStatus());

        String ad = "{\"enabled\":true,\"host\":\"127.0.0.1\",\"port\":9,\"authType\":\"simple\",\"domainName\":\"corp.local\","
                + "\"bindUsername\":\"binder\",\"bindPassword\":\"pw\",\"resetHour\":3}";
        assertEquals(200, post("v1/settings/active_directory", token, ad).getStatus());
        assertEquals(json(ad), SERVER.api("v1/settings/active_directory", token).get(JsonNode.class));

        String masking = "{\"isActive\":true,\"host\":\"127.0.0.1\",\"port\":9,\"username\":\"masker\",\"password\":\"pw\",\"policyId\":\"p1\"}";
        assertEquals(200, post("v1/settings/masking", token, masking).getStatus());
        assertEquals(json(masking), SERVER.api("v1/settings/masking", token).get(JsonNode.class));

        // the proxy password is stored encrypted, shown masked, and a masked password keeps the stored one
        String proxy = "{\"enabled\":true,\"host\":\"127.0.0.1\",\"port\":9,\"user\":\"pu\",\"password\":\"pw\"}";
        assertEquals(200, post("v1/settings/proxy", token, proxy).getStatus());
        // The raw stored value is compared before and after, not to "pw", because it is kept
        // encrypted.
        String storedPassword = SERVER.api("v1/settings/properties/http_proxy_password", token).get(String.class);
        assertEquals(200, post("v1/settings/proxy", token, proxy.replace("\"pw\"", "\"****\"")).getStatus());
        assertEquals(storedPassword, SERVER.api("v1/settings/properties/http_proxy_password", token).get(String.class));
        assertEquals(json(proxy.replace("\"pw\"", "\"************\"")), SERVER.api("v1/settings/proxy", token).get(JsonNode.class));
    }

    @Test
    void switchesAreSavedAndReadBack() {
        String token = SERVER.signIn();
        assertEquals(200, post("v1/settings/monitoring", token, "{\"isEnabled\":true}").getStatus());
        assertEquals(json("{\"isEnabled\":true}"), SERVER.api("v1/settings/monitoring", token).get(JsonNode.class));
        // Monitoring is switched off again so it ends disabled.
        assertEquals(200, post("v1/settings/monitoring", token, "{\"isEnabled\":false}").getStatus());
        assertEquals(200, post("v1/settings/statistic", token, "{\"enabled\":false}").getStatus());
        assertEquals(json("{\"enabled\":false}"), SERVER.api("v1/settings/statistic", token).get(JsonNode.class));
        assertEquals(200, post("v1/settings/nfs", token, "{\"isEnabled\":false}").getStatus());
        assertEquals(json("{\"isEnabled\":false}"), SERVER.api("v1/settings/nfs", token).get(JsonNode.class));
        assertEquals("false", SERVER.api("v1/settings/is_dual_ip_mode_activated", token).get(String.class));

        // Read before any change, so these are the defaults: LOCK_INSTANCE_FOR_BACKUP here and
        // DISABLED for zfs sync below.
        assertEquals(json("{\"mysqlSnapshotLockType\":\"LOCK_INSTANCE_FOR_BACKUP\"}"),
                SERVER.api("v1/settings/mysql_snapshot_lock_type", token).get(JsonNode.class));
        assertEquals(200, post("v1/settings/mysql_snapshot_lock_type", token, "{\"mysqlSnapshotLockType\":\"FLUSH_TABLES_WITH_READ_LOCK\"}").getStatus());
        assertEquals(json("{\"mysqlSnapshotLockType\":\"FLUSH_TABLES_WITH_READ_LOCK\"}"),
                SERVER.api("v1/settings/mysql_snapshot_lock_type", token).get(JsonNode.class));
        assertEquals(json("{\"zfsSyncType\":\"DISABLED\"}"), SERVER.api("v1/settings/zfs_sync", token).get(JsonNode.class));
        assertEquals(200, post("v1/settings/zfs_sync", token, "{\"zfsSyncType\":\"ENABLED_DURING_VDB_STARTUP_ONLY\"}").getStatus());
        assertEquals(json("{\"zfsSyncType\":\"ENABLED_DURING_VDB_STARTUP_ONLY\"}"), SERVER.api("v1/settings/zfs_sync", token).get(JsonNode.class));

        // The run mode is seen through the general endpoint; it is set back to independent at the
        // end.
        assertEquals(200, post("v1/settings/app_run_mode", token, "{\"appRunType\":\"aws_centric_native\"}").getStatus());
        assertEquals("aws_centric_native", SERVER.api("general", token).get(JsonNode.class).get("appRunMode").asText());
        assertEquals(200, post("v1/settings/app_run_mode", token, "{\"appRunType\":\"independent\"}").getStatus());
        assertEquals("independent", SERVER.api("general", token).get(JsonNode.class).get("appRunMode").asText());
    }

    @Test
    void poolThresholdsAndDashboardAreSavedAndReadBack() {
        String token = SERVER.signIn();
        String thresholds = "{\"thresholds\":[{\"poolName\":\"main_pool\",\"warningThresholdPercentage\":70,\"criticalThresholdPercentage\":90}]}";
        assertEquals(200, post("v1/settings/pools_utilization", token, thresholds).getStatus());
        // Compared as a string, so the property must hold the posted JSON verbatim.
        assertEquals(thresholds, SERVER.api("v1/settings/properties/pools_utilization_threshold", token).get(String.class));
        // "90" occurs once in the text, so only the critical value becomes 101, outside 1 to 100.
        Response outOfRange = post("v1/settings/pools_utilization", token, thresholds.replace("90", "101"));
        assertEquals(400, outOfRange.getStatus());
        assertTrue(outOfRange.readEntity(String.class).contains("Critical utilization must be in range between 1 and 100"));
        // no pool is registered (and no zpool command here): the pool screen lists no thresholds
        assertEquals(json("{\"thresholds\":[]}"), SERVER.api("v1/pool/pools_utilization", token).get(JsonNode.class));

        String dashboard = "{\"timeToGiProvision\":240.5,\"timeToVdbRefresh\":10.0,\"refreshFrequency\":3,"
                + "\"refreshTemporalType\":\"MONTH\",\"virtualizationCostRate\":50.0,\"annualPricePerGb\":2.25}";
        assertEquals(200, post("v1/settings/dashboard", token, dashboard).getStatus());
        assertEquals(json(dashboard), SERVER.api("v1/settings/dashboard", token).get(JsonNode.class));
        // refreshFrequency 11 is rejected with 400 while 3 is accepted.
        assertEquals(400, post("v1/settings/dashboard", token, dashboard.replace("\"refreshFrequency\":3", "\"refreshFrequency\":11")).getStatus());
    }

    @Test
    void connectionTestsAnswerCleanlyWhenTheHostIsAbsent() {
        String token = SERVER.signIn();
        // Each check needs a 400 whose message starts with the given text, not a server error.
        assertError(post("v1/settings/testSMTP", token, "{\"host\":\"127.0.0.1\",\"port\":9,\"bindUsername\":\"mailer\","
                + "\"bindPassword\":\"pw\",\"emailFrom\":\"valnetra@example.com\",\"emailRecipients\":\"a@example.com\"}"),
                "Could not send e-mail through 127.0.0.1:9");
        assertError(post("v1/settings/testAD", token, "{\"host\":\"127.0.0.1\",\"port\":9,\"authType\":\"simple\","
                + "\"domainName\":\"corp.local\",\"bindUsername\":\"binder\",\"bindPassword\":\"pw\"}"),
                "Could not connect to Active Directory 127.0.0.1:9");
        assertError(post("v1/settings/testProxy", token, "{\"host\":\"127.0.0.1\",\"port\":9}"), NO_CONNECTION);
        assertError(post("v1/settings/masking/policy", token, "{\"host\":\"127.0.0.1\",\"port\":9,\"username\":\"masker\",\"password\":\"pw\"}"),
                "Can not access Masking server at '127.0.0.1:9'");
        assertError(post("v1/settings/aws", token, "{\"accessKey\":\"AKIAEXAMPLE\",\"secretKey\":\"secret\"}"),
                "AWS FSX Credentials are invalid");
        // Empty fields after the rejected call show that the invalid credentials were not stored.
        assertEquals(json("{\"accessKey\":\"\",\"secretKey\":\"\",\"region\":\"\"}"), SERVER.api("v1/settings/aws", token).get(JsonNode.class));
    }

    @Test
    void versionInfoNewVersionCheckAndMetrics() throws InterruptedException {
        String token = SERVER.signIn();
        // A null token is passed, so the version is readable without signing in.
        JsonNode version = SERVER.api("general/version", null).get(JsonNode.class);
        assertEquals("v1", version.get("apiVersion").asText());
        JsonNode all = SERVER.api("general", token).get(JsonNode.class);
        assertEquals(version.get("artifactVersion"), all.get("artifactVersion"));
        assertTrue(all.get("appRunModeChangeAllowed").asBoolean());

        // the check job runs at start against 127.0.0.1:9
        Response newVersion = SERVER.api("general/version/new", token).get();
        // 404 means the check has not finished yet; it retries up to 100 times, 200 ms apart
        // (about 20 s), then needs 400 with the connection message.
        for (int i = 0; i < 100 && newVersion.getStatus() == 404; i++) {
            Thread.sleep(200);
            newVersion = SERVER.api("general/version/new", token).get();
        }
        assertEquals(400, newVersion.getStatus());
        assertEquals(NO_CONNECTION, newVersion.readEntity(String.class));

        Response metrics = SERVER.api("metrics", token).accept(MediaType.TEXT_PLAIN_TYPE).get();
        assertEquals(200, metrics.getStatus());
        // Metrics come in the text exposition format and include the VDB startup time summary.
        assertTrue(metrics.readEntity(String.class).contains("# TYPE vdb_startup_time summary"));
    }

    @Test
    void createAndStartVdbScriptCarriesTheRequestsValues() throws Exception {
        String token = SERVER.signIn();
        // The description holds a quote, $HOME and backticks, so the assertions below show they
        // stay literal in the script; %s takes the parentId.
        String request = """
                {"createVolumeRequest": {"name": "vdb1", "description": "it's $HOME `x`", "type": "CLONE",
                                         "parentId": "%s", "snapshotInterval": 60},
                 "startVdbRequest": {"name": "vdb1", "volumeId": "-", "dbSid": "ORCL", "dbPort": 1521,
                                     "racInstances": ["orcl1"], "parallelProcesses": 2,
                                     "advancedParams": [{"name": "processes", "value": "300"}]}}""";
        // Before the rows below exist, the snapshot id is unknown and generation fails with 400.
        assertError(SERVER.api("v1/script/generation/createAndStartVdb/BASH", token).accept(MediaType.TEXT_PLAIN_TYPE)
                .post(Entity.json(String.format(request, "00000904"))), "Snapshot has not been found for parentId '00000904'");

        // a golden image with a snapshot and a RAC target home, as the agents would have recorded them
        sql("INSERT INTO dst_agents (id, host, port, protocol, os, name) VALUES ('00000901', '127.0.0.1', 9, 'https', "
                        + "'{\"name\":\"Linux\",\"version\":\"6\",\"arch\":\"amd64\"}', 'target')",
                "INSERT INTO dst_databases (id, dst_agent_id, type, name, rac_instance_name) VALUES ('00000902', '00000901', 'ORACLE', 'home', 'orcl1')",
                "INSERT INTO volumes (id, type, name, source_path) VALUES ('00000903', 'GI_RMAN', 'gi', 'main_pool/gi')",
                "INSERT INTO snapshots (id, parent_id, source_path, name) VALUES ('00000904', '00000903', 'main_pool/gi@s1', 's1')");
        try {
            Response answer = SERVER.api("v1/script/generation/createAndStartVdb/BASH", token).accept(MediaType.TEXT_PLAIN_TYPE)
                    .post(Entity.json(String.format(request, "00000904")));
            String script = answer.readEntity(String.class);
            assertEquals(200, answer.getStatus(), script);
            assertTrue(script.startsWith("#!/bin/bash\n"), script);

            Path file = Files.createTempFile("create_and_start_vdb", ".sh");
            Files.writeString(file, script);
            // bash -n only parses the script; exit 0 with no output means it is valid syntax.
            assertEquals("", bash("bash", "-n", file.toString()));

            // head is the script up to the VALNETRA_URL= line, i.e. the variable assignments;
            // running it plus printf prints each variable on its own line.
            String head = script.substring(0, script.indexOf("VALNETRA_URL="));
            List<String> values = bash("bash", "-c", head + "printf '%s\\n' \"$AUTHORIZATION\" \"$VDB_NAME\" \"$VOLUME_DESCRIPTION\" "
                    + "\"$VOLUME_REFRESH_INTERVAL\" \"$GI_ID\" \"$SNAPSHOT_ID\" \"$SID\" \"$DB_PORT\" \"$DST_DB_HOME_ID\" "
                    + "\"$PARALLEL_PROCESSES\" \"$ADVANCED_PARAMS\" \"$RAC_INSTANCES\" \"$ORACLE_PITR_PARAMETERS\"").lines().toList();
            // GI_ID is the snapshot's parent 00000903 and DST_DB_HOME_ID is the home row 00000902,
            // since the request gives no dstDbHomeId.
            assertEquals(List.of("Bearer " + token, "vdb1", "it's $HOME `x`", "60", "00000903", "00000904", "ORCL", "1521",
                    "00000902", "2"), values.subList(0, 10));
            assertEquals(json("[{\"name\":\"processes\",\"value\":\"300\"}]"), json(values.get(10)));
            assertEquals(json("[\"orcl1\"]"), json(values.get(11)));
            // No PITR parameters were requested, so that variable holds the text null.
            assertEquals("null", values.get(12));
        } finally {
            // Deletes run child before parent, the reverse of the inserts, so no row is removed
            // while another still refers to it.
            sql("DELETE FROM snapshots WHERE id = '00000904'", "DELETE FROM volumes WHERE id = '00000903'",
                    "DELETE FROM dst_databases WHERE id = '00000902'", "DELETE FROM dst_agents WHERE id = '00000901'");
        }

        // run for a clone of a real snapshot: the clone is created in the background, and until it is recorded the
        // start answers 400 "Could not find GiVolume ..."; the script waits for it and ends at the licence check
        VdbHost host = new VdbHost(SERVER, AGENT, token);
        String script = SERVER.api("v1/script/generation/createAndStartVdb/BASH", token).accept(MediaType.TEXT_PLAIN_TYPE)
                .post(Entity.json(String.format("""
                        {"createVolumeRequest": {"name": "vdb2", "description": "qa", "type": "CLONE", "parentId": "%s"},
                         "startVdbRequest": {"name": "vdb2", "volumeId": "-", "dstDbHomeId": "%s", "dbSid": "VDB2",
                                             "dbPort": 1521}}""", host.snapshotId, host.homeId)), String.class);
        Path file = Files.createTempFile("create_and_start_vdb", ".sh");
        Files.writeString(file, script);
        ProcessBuilder run = new ProcessBuilder("bash", file.toString()).redirectErrorStream(true);
        // The script takes its server address and retry wait from these variables; START_RETRY_SEC
        // of 1 keeps the retries short.
        run.environment().put("VALNETRA_URL", "http://127.0.0.1:" + APP.getLocalPort());
        run.environment().put("START_RETRY_SEC", "1");
        Process process = run.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 1 is expected because the run stops at the licence check.
        assertEquals(1, process.waitFor(), output);
        // (?s) lets .* cross lines; the second pattern also needs the start failure to be the last
        // line of output.
        assertTrue(output.matches("(?s).*Volume \\d+ is being created\n.*"), output);
        assertTrue(output.matches("(?s).*\nVDB start failed \\(HTTP 400\\): \\{\"code\":400,\"message\":\"License not detected[^\n]*\n"), output);
        // The clone shows up in the volume tree as the first child of the first volume.
        assertEquals("vdb2", host.tree(token).at("/volumes/0/children/0/name").asText());
    }

    private static Response post(String path, String token, String json) {
        return SERVER.api(path, token).post(Entity.json(json));
    }

    /**
     * The body is read once and used both as the failure message and for the message prefix check.
     */
    private static void assertError(Response response, String message) {
        String body = response.readEntity(String.class);
        assertEquals(400, response.getStatus(), body);
        assertTrue(json(body).get("message").asText().startsWith(message), body);
    }

    /**
     * Wraps the checked IOException so the helper can be used inside assertion arguments; the
     * failing text becomes the exception message.
     */
    private static JsonNode json(String text) {
        try {
            return JSON.readTree(text);
        } catch (IOException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * Connects with the server's own database settings and runs the statements in order on one
     * connection; with JDBC's default auto-commit each one is committed at once.
     */
    private static void sql(String... statements) throws SQLException {
        var database = APP.getConfiguration().database;
        try (Connection connection = DriverManager.getConnection(database.getUrl(), database.getUser(), database.getPassword());
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.executeUpdate(sql);
            }
        }
    }

    /**
     * Merges stderr into stdout and reads all output before waitFor, so a full pipe cannot block
     * the process; any nonzero exit fails with the output shown.
     */
    private static String bash(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
