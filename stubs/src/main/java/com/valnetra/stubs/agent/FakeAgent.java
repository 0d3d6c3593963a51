package com.valnetra.stubs.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the Valnetra agent on a database host (the product's own agent program, not in this tree): the HTTP
 * API that the server calls on a source (GI) or target (DST) agent, over plain HTTP; the cloud variants go through
 * {@link CloudRoutes}.
 * <p>
 * It answers from the request and from its state folder:
 * <ul>
 * <li>{@code host.json} — this host's OS, its database homes by type (the Oracle ones are what discovery finds),
 * MSSQL instances and MSSQL backup folders; written with defaults on first use;</li>
 * <li>{@code databases.json} — the databases on this host by name: type, version, whether it is alive, edition,
 * block change tracking, PDBs; written with defaults on first use; a VDB that comes UP is added (alive until stopped);</li>
 * <li>{@code metadata/<database>.json} — the schemas and tables {@code dbMetadata} reports for a database;</li>
 * <li>{@code runtime.json} — what it is doing: processes under their GI/VDB id, mounts, dNFS state of homes, the
 * bytes of backup each GI process wrote;</li>
 * <li>{@code agent.log} — its own log, one line per request, which {@code zipLogs} returns.</li>
 * </ul>
 * Start: {@code java -cp stubs/target/valnetra-stubs.jar com.valnetra.stubs.agent.FakeAgent --port 8443
 * --state ./agent-state [--config conf/application.yml] [--user agent --password agent --version 1.0.0 --host 0.0.0.0]}.
 */
public final class FakeAgent implements AutoCloseable {

    private static final ObjectMapper M = new ObjectMapper();
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final String[] STAGES = {"Mounting the storage", "Copying the data files", "Recovering the database"};
    /** Keys that name a database in the bodies the server sends, in the order they are looked for. */
    private static final String[] DB_KEYS = {"dbSid", "sourceDbName", "databaseName", "oracleDstSid", "dbName",
            "clusterName", "dbService", "service", "sid"};

    private final HttpServer server;
    private final Path state;
    private final String user;
    private final String password;
    private final String version;
    private final CloudRoutes cloud;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** On a free port of 127.0.0.1 with a fresh state folder, user agent/agent and version 1.0.0. */
    public FakeAgent() {
        this(tempState());
    }

    /** On a free port of 127.0.0.1 with the given state folder, user agent/agent and version 1.0.0. */
    public FakeAgent(Path state) {
        this(state, "127.0.0.1", 0, "agent", "agent", "1.0.0");
    }

    public FakeAgent(Path state, String host, int port, String user, String password, String version) {
        this.state = state;
        this.user = user;
        this.password = password;
        this.version = version;
        this.cloud = new CloudRoutes(state);
        try {
            Files.createDirectories(state.resolve("metadata"));
            readState("host.json", FakeAgent::defaultHost);
            readState("databases.json", FakeAgent::defaultDatabases);
            readState("runtime.json", FakeAgent::emptyRuntime);
            server = HttpServer.create(new InetSocketAddress(host, port), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new ConcurrentHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        String port = options.get("port");
        if (port == null && options.containsKey("config")) {
            port = new YAMLMapper().readTree(Path.of(options.get("config")).toFile())
                    .path("server").path("applicationConnectors").path(0).path("port").asText(null);
        }
        FakeAgent agent = new FakeAgent(Path.of(options.getOrDefault("state", "agent-state")), options.getOrDefault("host", "0.0.0.0"),
                Integer.parseInt(port == null ? "8443" : port), options.getOrDefault("user", "agent"),
                options.getOrDefault("password", "agent"), options.getOrDefault("version", "1.0.0"));
        System.out.println("Agent stand-in on port " + agent.port() + ", state in " + agent.state().toAbsolutePath());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public Path state() {
        return state;
    }

    /** The requests received, each as "METHOD path body-without-whitespace". */
    public List<String> requests() {
        return requests;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // ------------------------------------------------------------------ HTTP

    /** An answer other than 200, with the message the server reads. */
    static final class Refusal extends RuntimeException {
        private final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + path + " " + body.replaceAll("\\s+", ""));
        int status = 200;
        Object answer;
        try {
            if (path.startsWith("/api/v1/") && !tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"))
                    .replaceFirst("^Bearer ", ""))) {
                throw new Refusal(401, "no token");
            }
            JsonNode request = body.isBlank() ? M.createObjectNode() : M.readTree(body);
            CloudRoutes.Call call = cloud.local(method, path, request);
            answer = call.answer != null ? call.answer : answer(call.method, call.path, exchange.getRequestURI().getRawQuery(), call.request);
        } catch (Refusal e) {
            status = e.status;
            answer = M.createObjectNode().put("message", e.getMessage());
        } catch (IOException | RuntimeException e) {
            status = 500;
            answer = M.createObjectNode().put("message", String.valueOf(e.getMessage()));
        }
        log(method + " " + path + " -> " + status);
        byte[] out = answer instanceof byte[] ? (byte[]) answer : M.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object answer(String method, String path, String query, JsonNode request) throws IOException {
        String route = method + " " + path.replaceFirst("^/api/v1", "");
        if (route.startsWith("GET /gi/status/") || route.startsWith("GET /vdb/status/")) {
            return processStatus(path.substring(path.lastIndexOf('/') + 1));
        }
        if (route.startsWith("DELETE /db/discovery/mssql/")) {
            return stopMssqlDiscovery(path.substring(path.lastIndexOf('/') + 1));
        }
        switch (route) {
            case "POST /api/createToken":
                return createToken(request);
            case "GET /api/general/os":
                return host().get("os");
            case "GET /api/general/version":
                return M.createObjectNode().put("artifactVersion", version).put("buildNumber", "1");
            case "GET /system/hardware/info":
                return HostFacts.hardware(state);
            case "GET /files/zipLogs":
                return zipLogs(query);
            case "POST /gi/dump":
            case "POST /gi/mssql/initialLoad":
            case "POST /gi/mssql/autoSync":
            case "POST /gi/mysql/refresh":
            case "POST /gi/postgres/refresh":
                return startProcess("gi", text(request, "giid"), request);
            case "POST /vdb/start":
                requireHome(request);
                return startProcess("vdb", text(request, "vdbId"), request);
            case "POST /gi/forceStop":
                return stopProcess(text(request, "giid"), "gi", false);
            case "POST /vdb/stop":
            case "POST /vdb/forceStop":
                return stopProcess(text(request, "vdbId"), "vdb", false);
            case "POST /gi/stop":
            case "POST /gi/oracle/rds/stop":
                return stopProcess(text(request, "giid"), "gi", true);
            case "POST /gi/mssql/stop":
                requireInstance(text(request, "instanceName"));
                requireDatabase(text(request, "databaseName"));
                runtime(r -> ((ObjectNode) r.get("processes")).remove(text(request, "clearBackupTablesForGiId")));
                return M.createObjectNode().put("status", "STOPPED");
            case "POST /gi/mount":
            case "POST /vdb/mount":
                return mount(request);
            case "POST /gi/isGiMounted":
                return M.createObjectNode().put("status", runtime().get("mounts").has(text(request, "target")) ? "UP" : "ABSENT");
            case "POST /gi/unmount":
            case "POST /vdb/unmount":
                return unmount(text(request, "target"));
            case "POST /db/activateLiveDB": {
                String name = dbName(request);
                JsonNode db = requireAlive(name);
                mount(request.path("mountConfiguration"));
                return M.createObjectNode().put("dbVersion", db.path("version").asText())
                        .set("logs", M.createArrayNode().add("Database " + name + " opened on " + text(request.path("mountConfiguration"), "target")));
            }
            case "POST /db/dbVersion":
                return M.createObjectNode().put("dbVersion", dbVersion(request));
            case "POST /db/testDbConnection":
                return M.createObjectNode().put("dbVersion", requireAlive(dbName(request)).path("version").asText());
            case "POST /db/dbEdition":
                return M.createObjectNode().put("value", requireDatabase(dbName(request)).path("edition").asText("Enterprise"));
            case "POST /db/blockChangeTracking/state":
                return M.createObjectNode().put("enabled", requireDatabase(dbName(request)).path("blockChangeTracking").asBoolean());
            case "POST /db/beginBackup":
            case "POST /db/endBackup":
                return backupMode(route.contains("begin"), request);
            case "POST /db/dbTimestamp":
                return M.createObjectNode().put("timestamp", LocalDateTime.now().format(STAMP));
            case "POST /db/dbSize":
                return dbSize(request);
            case "POST /db/dbMetadata":
                return dbMetadata(request);
            case "GET /db/discovery/oracle":
                return oracleDiscovery();
            case "POST /db/discovery/mssql":
                return mssqlDiscovery(request);
            case "GET /db/mssql/instances":
                return host().get("mssqlInstances");
            case "POST /db/mssql/backup_folder_list":
                return backupFolder(text(request, "sharedBackupLocation")).get("databases");
            case "POST /db/oracle/pdb/names":
                return pdbNames(request);
            case "POST /db/oracle/dnfs/status":
                return M.createObjectNode().put("status", runtime().get("dnfs").path(requireHomeDir("ORACLE", text(request, "dbHomeDir")))
                        .asText("DISABLED"));
            case "POST /db/oracle/dnfs/enable":
            case "POST /db/oracle/dnfs/disable":
                return dnfs(request, route.endsWith("enable") ? "ENABLED" : "DISABLED");
            case "POST /system/verify/directory/paths":
                for (JsonNode encoded : request.path("pathsBase64")) {
                    requirePath(new String(Base64.getDecoder().decode(encoded.asText()), StandardCharsets.UTF_8));
                }
                return M.createObjectNode().put("status", "OK");
            case "POST /db/postgres/binaries/verify":
                requireHomeDir("POSTGRES", text(request.path("pgNativeBackupParameters").path("stagingDbParameters"), "sqlBinariesPath"));
                return M.createObjectNode().put("status", "OK");
            case "POST /gi/check/windows/folderPath":
                requirePath(decode(request, "localFolderPathBase64"));
                return M.createObjectNode().put("status", "OK");
            case "POST /gi/check/windows/remotePath":
                backupFolder(decode(request, "remoteFolderPathBase64"));
                return M.createObjectNode().put("status", "OK");
            default:
                throw new Refusal(404, "no such endpoint on the agent: " + method + " " + path);
        }
    }

    // ------------------------------------------------------------------ calls

    private JsonNode createToken(JsonNode request) {
        if (!user.equals(text(request, "username")) || !password.equals(text(request, "password"))) {
            throw new Refusal(401, "bad credentials");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return M.createObjectNode().put("authToken", token);
    }

    /** Starts the long work of a GI load/refresh or a VDB start under the id of the request. */
    private JsonNode startProcess(String kind, String id, JsonNode request) throws IOException {
        if (id == null) {
            throw new Refusal(400, "no " + ("gi".equals(kind) ? "giid" : "vdbId") + " in the request");
        }
        String name = dbName(request);
        if ("gi".equals(kind) && !inBackupFolder(name)) {
            requireDatabase(name == null ? familyDatabase(text(request, "volumeType")) : name);
        }
        JsonNode mc = request.path("mountConfiguration");
        ObjectNode process = M.createObjectNode().put("kind", kind).put("status", "IN_PROGRESS").put("polls", 0)
                .put("db", name == null ? familyDatabase(text(request, "volumeType")) : name)
                .put("source", text(mc, "source")).put("target", text(mc, "target")).put("vdbType", text(mc, "vdbType"))
                .put("details", "Started " + kind + " " + id + " at " + LocalDateTime.now().format(STAMP));
        runtime(r -> {
            ((ObjectNode) r.get("processes")).set(id, process);
            ((ObjectNode) r.get("mounts")).put(text(mc, "target"), text(mc, "ip") + ":" + text(mc, "source"));
        });
        return M.createObjectNode().put("status", "IN_PROGRESS");
    }

    /** A process reports IN_PROGRESS with rising percent and stage for a few polls, then UP (a GI writes its backup). */
    private JsonNode processStatus(String id) throws IOException {
        ObjectNode runtime = runtime();
        ObjectNode process = (ObjectNode) runtime.get("processes").get(id);
        if (process == null) {
            return M.createObjectNode().put("status", "NOT_FOUND").put("details", "no process " + id + " on this agent");
        }
        ObjectNode answer = M.createObjectNode();
        if ("IN_PROGRESS".equals(process.get("status").asText())) {
            int polls = process.get("polls").asInt() + 1;
            process.put("polls", polls);
            if (polls < STAGES.length) {
                answer.put("percent", 100 * polls / STAGES.length).put("stageName", STAGES[polls - 1]).put("stagePercent", 100 * polls / STAGES.length);
            } else {
                finish(process);
            }
            writeState("runtime.json", runtime);
        }
        String db = process.get("db").asText();
        answer.put("status", process.get("status").asText()).put("details", process.get("details").asText());
        if ("UP".equals(answer.get("status").asText())) {
            answer.put("percent", 100.0).put("stageName", "Done");
        }
        JsonNode known = databases().get(db);
        if (known != null) {
            answer.put("oracleVersion", known.path("version").asText());
        }
        answer.put("dbSize", process.path("written").asLong()).put("msSqlPort", 1433);
        return answer;
    }

    private void finish(ObjectNode process) {
        if ("vdb".equals(process.get("kind").asText())) {
            vdbDatabase(process, true);
            process.put("status", "UP").put("details", process.get("details").asText() + "\nVDB " + process.get("db").asText() + " is open");
            return;
        }
        String db = process.get("db").asText();
        Path folder = Path.of(process.get("source").asText(""));
        try {
            if (!Files.isDirectory(folder)) {
                throw new IOException("mount of " + folder + " failed: no such export");
            }
            Path backup = folder.resolve(db + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".bak");
            String content = "Backup of database " + db + " made by the agent stand-in at " + LocalDateTime.now().format(STAMP) + "\n"
                    + M.writeValueAsString(metadata(db)) + "\n";
            Files.writeString(backup, content);
            process.put("status", "UP").put("details", process.get("details").asText() + "\nWrote " + backup)
                    .put("written", process.path("written").asLong() + content.length());
        } catch (IOException e) {
            process.put("status", "ERROR").put("details", process.get("details").asText() + "\n" + e.getMessage());
        }
    }

    private JsonNode stopProcess(String id, String kind, boolean remove) throws IOException {
        JsonNode process = runtime().get("processes").get(id);
        if (id == null || process == null || !kind.equals(process.get("kind").asText())) {
            throw new Refusal(400, "no " + ("gi".equals(kind) ? "golden image " : "VDB ") + id + " on this agent");
        }
        if ("vdb".equals(kind)) {
            vdbDatabase(process, false);
        }
        runtime(r -> {
            ObjectNode processes = (ObjectNode) r.get("processes");
            if (remove) {
                processes.remove(id);
            } else {
                ((ObjectNode) processes.get(id)).put("status", "STOPPED")
                        .put("details", process.get("details").asText() + "\nStopped at " + LocalDateTime.now().format(STAMP));
            }
            if ("vdb".equals(kind)) {
                ((ObjectNode) r.get("mounts")).remove(process.path("target").asText());
            }
        });
        return M.createObjectNode().put("status", "STOPPED");
    }

    /** A VDB that comes UP is a database of this host (alive until it is stopped), so connection tests find it. */
    private void vdbDatabase(JsonNode process, boolean alive) {
        try {
            ObjectNode dbs = (ObjectNode) databases();
            dbs.putObject(process.get("db").asText()).put("type", process.path("vdbType").asText()).put("version", "VDB on " + process.path("target").asText())
                    .put("alive", alive);
            writeState("databases.json", dbs);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonNode mount(JsonNode request) throws IOException {
        String target = text(request, "target");
        if (target == null || text(request, "source") == null) {
            return M.createObjectNode().put("status", "ERROR").put("details", "nothing to mount: source and target are needed");
        }
        runtime(r -> ((ObjectNode) r.get("mounts")).put(target, text(request, "ip") + ":" + text(request, "source")));
        return M.createObjectNode().put("status", "UP").put("details", "mounted " + text(request, "ip") + ":" + text(request, "source") + " on " + target);
    }

    private JsonNode unmount(String target) throws IOException {
        if (!runtime().get("mounts").has(String.valueOf(target))) {
            throw new Refusal(400, target + " is not mounted");
        }
        runtime(r -> ((ObjectNode) r.get("mounts")).remove(target));
        return M.createObjectNode().put("status", "OK");
    }

    private JsonNode backupMode(boolean begin, JsonNode request) throws IOException {
        String name = dbName(request);
        if (name != null && !knownDatabase(name)) {
            return M.createObjectNode().put("status", "ERROR").put("details", "no database " + name + " on this host");
        }
        return M.createObjectNode().put("status", "UP")
                .put("details", "Database " + (name == null ? "" : name) + (begin ? " put in backup mode" : " taken out of backup mode") + " for volume " + text(request, "volumeId"));
    }

    private JsonNode dbSize(JsonNode request) throws IOException {
        String name = dbName(request);
        name = name == null ? familyDatabase(text(request, "type")) : name;
        if (!knownDatabase(name)) {
            throw new Refusal(400, "no database " + name + " on this host");
        }
        long size = 0;
        for (JsonNode process : runtime().get("processes")) {
            size += name.equals(process.path("db").asText()) ? process.path("written").asLong() : 0;
        }
        return M.createObjectNode().put("size", size);
    }

    private JsonNode dbMetadata(JsonNode request) throws IOException {
        String name = text(request.path("dbParameters"), "dbName");
        name = name == null || name.isBlank() ? text(request, "name") : name;
        if (!knownDatabase(name)) {
            throw new Refusal(400, "no database " + name + " on this host");
        }
        return metadata(name);
    }

    /** The schemas and tables kept for a database; written with a default on first use, to be changed between snapshots. */
    private JsonNode metadata(String name) throws IOException {
        return readState("metadata/" + name.replaceAll("[^A-Za-z0-9_.-]", "_") + ".json", () -> {
            ArrayNode tables = M.createArrayNode();
            tables.addObject().put("name", "customers").put("rowCount", 100);
            tables.addObject().put("name", "orders").put("rowCount", 1000);
            ArrayNode definitions = M.createArrayNode();
            definitions.addObject().put("dbName", name).putArray("dbSchemas").addObject().put("name", "app").set("tables", tables);
            return definitions;
        });
    }

    private JsonNode oracleDiscovery() throws IOException {
        ArrayNode homes = M.createArrayNode();
        for (JsonNode home : host().path("homes").path("ORACLE")) {
            homes.addObject().put("homeDirectory", text(home, "homeDirectory")).put("osUser", text(home, "osUser")).set("sids", home.get("sids"));
        }
        if (homes.isEmpty()) {
            throw new Refusal(500, "no oratab: no Oracle home on this host");
        }
        return homes;
    }

    private JsonNode mssqlDiscovery(JsonNode request) throws IOException {
        requireInstance(text(request, "instanceName"));
        ArrayNode found = M.createArrayNode();
        for (JsonNode db : backupFolder(text(request, "backupLocation")).get("databases")) {
            found.addObject().put("originalDbName", text(db, "databaseName")).put("databaseVersion", text(db, "databaseVersion"))
                    .put("backupLocation", text(request, "backupLocation"));
        }
        runtime(r -> ((ObjectNode) r.get("discoveries")).put(String.valueOf(text(request, "clientRequestId")), text(request, "backupLocation")));
        return found;
    }

    private JsonNode stopMssqlDiscovery(String clientRequestId) throws IOException {
        if (!runtime().get("discoveries").has(clientRequestId)) {
            throw new Refusal(400, "no MSSQL discovery " + clientRequestId);
        }
        runtime(r -> ((ObjectNode) r.get("discoveries")).remove(clientRequestId));
        return M.createObjectNode().put("status", "STOPPED");
    }

    private JsonNode pdbNames(JsonNode request) throws IOException {
        ArrayNode pdbs = M.createArrayNode();
        requireAlive(dbName(request)).path("pdbs").forEach(p -> pdbs.addObject().put("pdbName", p.asText()));
        return pdbs;
    }

    private JsonNode dnfs(JsonNode request, String status) throws IOException {
        String home = requireHomeDir("ORACLE", text(request, "dbHomeDir"));
        runtime(r -> ((ObjectNode) r.get("dnfs")).put(home, status));
        return M.createObjectNode().put("status", status);
    }

    private byte[] zipLogs(String query) throws IOException {
        String date = query == null ? "" : URLDecoder.decode(query.replaceFirst(".*date=([^&]*).*", "$1"), StandardCharsets.UTF_8);
        Path log = state.resolve("agent.log");
        StringBuilder lines = new StringBuilder();
        for (String line : Files.exists(log) ? Files.readAllLines(log) : List.<String>of()) {
            if (line.startsWith(date)) {
                lines.append(line).append('\n');
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("agent.log"));
            zip.write(lines.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** The version of the database an SDB names, or of the home a DBH names ("DB is not alive" for a database that is down). */
    private String dbVersion(JsonNode request) throws IOException {
        String type = String.valueOf(text(request, "type"));
        if (Set.of("ORACLE", "POSTGRES", "MYSQL").contains(type)) {
            return homeOf(type, text(request, "dbHomeDir")).path("version").asText();
        }
        if ("MSSQL".equals(type)) {
            return requireInstance(text(request, "instanceName")).path("version").asText();
        }
        String name = dbName(request);
        JsonNode db = requireDatabase(name == null ? familyDatabase(type) : name);
        return db.path("alive").asBoolean(true) ? db.path("version").asText() : "DB is not alive";
    }

    // ------------------------------------------------------------------ state

    /** The database a request names: the first of the keys that name one, at the top level, then in nested objects. */
    private static String dbName(JsonNode request) {
        for (String key : DB_KEYS) {
            if (request.hasNonNull(key) && !request.get(key).asText().isBlank()) {
                return request.get(key).asText();
            }
        }
        for (Iterator<JsonNode> children = request.elements(); children.hasNext(); ) {
            JsonNode child = children.next();
            String name = child.isObject() ? dbName(child) : null;
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    /** For requests that name no database (MySQL, PostgreSQL backups): the first database of the family of the type. */
    private String familyDatabase(String type) throws IOException {
        String family = type == null ? "" : type.startsWith("PG_") ? "POSTGRES" : type.contains("MYSQL") ? "MYSQL"
                : type.contains("MSSQL") ? "MSSQL" : "ORACLE";
        for (Iterator<Map.Entry<String, JsonNode>> dbs = databases().fields(); dbs.hasNext(); ) {
            Map.Entry<String, JsonNode> db = dbs.next();
            if (family.equals(db.getValue().path("type").asText())) {
                return db.getKey();
            }
        }
        return type;
    }

    private boolean knownDatabase(String name) throws IOException {
        if (databases().has(String.valueOf(name))) {
            return true;
        }
        for (JsonNode process : runtime().get("processes")) {
            if (String.valueOf(name).equals(process.path("db").asText())) {
                return true;
            }
        }
        return false;
    }

    private JsonNode requireDatabase(String name) throws IOException {
        JsonNode db = databases().get(String.valueOf(name));
        if (db == null) {
            throw new Refusal(400, "no database " + name + " on this host");
        }
        return db;
    }

    private JsonNode requireAlive(String name) throws IOException {
        JsonNode db = requireDatabase(name);
        if (!db.path("alive").asBoolean(true)) {
            throw new Refusal(400, "DB is not alive: " + name);
        }
        return db;
    }

    private JsonNode requireInstance(String name) throws IOException {
        for (JsonNode instance : host().path("mssqlInstances")) {
            if (instance.path("instanceName").asText().equalsIgnoreCase(String.valueOf(name))) {
                return instance;
            }
        }
        throw new Refusal(400, "no MSSQL instance " + name + " on this host");
    }

    private JsonNode homeOf(String type, String dir) throws IOException {
        String wanted = String.valueOf(dir).replaceAll("/+$", "");
        for (JsonNode home : host().path("homes").path(type)) {
            if (wanted.equals(home.path("homeDirectory").asText())) {
                return home;
            }
        }
        throw new Refusal(500, "no such home: " + dir);
    }

    private String requireHomeDir(String type, String dir) throws IOException {
        return homeOf(type, dir).path("homeDirectory").asText();
    }

    /** The home a VDB start names. */
    private void requireHome(JsonNode request) throws IOException {
        if (request.has("oracleVariables")) {
            homeOf("ORACLE", text(request.get("oracleVariables"), "oracleHome"));
        } else if (request.has("postgresVariables")) {
            homeOf("POSTGRES", text(request.get("postgresVariables"), "dbHomeDir"));
        } else if (request.has("msSqlVariables")) {
            requireInstance(text(request.get("msSqlVariables"), "instanceName"));
        } else if (request.has("mysqlXtraBackupParameters")) {
            homeOf("MYSQL", text(request.get("mysqlXtraBackupParameters"), "mysqlBinariesPath"));
        }
    }

    private JsonNode backupFolder(String path) throws IOException {
        for (JsonNode folder : host().path("mssqlBackupFolders")) {
            if (folder.path("path").asText().equalsIgnoreCase(String.valueOf(path))) {
                return folder;
            }
        }
        throw new Refusal(400, "no backup folder " + path);
    }

    /** An MSSQL initial load restores a database from the backups in a backup folder of this host. */
    private boolean inBackupFolder(String name) throws IOException {
        for (JsonNode folder : host().path("mssqlBackupFolders")) {
            for (JsonNode db : folder.path("databases")) {
                if (db.path("databaseName").asText().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void requirePath(String path) throws IOException {
        boolean known = Files.exists(Path.of(path));
        for (JsonNode folder : host().path("mssqlBackupFolders")) {
            known |= folder.path("path").asText().equalsIgnoreCase(path);
        }
        if (!known) {
            throw new Refusal(400, "no such path: " + path);
        }
    }

    private JsonNode host() throws IOException {
        return readState("host.json", FakeAgent::defaultHost);
    }

    private JsonNode databases() throws IOException {
        return readState("databases.json", FakeAgent::defaultDatabases);
    }

    private ObjectNode runtime() throws IOException {
        return (ObjectNode) readState("runtime.json", FakeAgent::emptyRuntime);
    }

    private interface Change {
        void apply(ObjectNode runtime) throws IOException;
    }

    private void runtime(Change change) throws IOException {
        ObjectNode runtime = runtime();
        change.apply(runtime);
        writeState("runtime.json", runtime);
    }

    private interface Default {
        JsonNode make() throws IOException;
    }

    private JsonNode readState(String name, Default defaults) throws IOException {
        Path file = state.resolve(name);
        if (!Files.exists(file)) {
            writeState(name, defaults.make());
        }
        return M.readTree(file.toFile());
    }

    private void writeState(String name, JsonNode content) throws IOException {
        Files.writeString(state.resolve(name), M.writerWithDefaultPrettyPrinter().writeValueAsString(content));
    }

    private void log(String line) {
        try {
            Files.writeString(state.resolve("agent.log"), LocalDateTime.now().format(STAMP) + " " + line + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("agent.log: " + e.getMessage());
        }
    }

    private static JsonNode defaultHost() {
        ObjectNode host = M.createObjectNode();
        host.putObject("os").put("name", System.getProperty("os.name")).put("version", System.getProperty("os.version"))
                .put("arch", System.getProperty("os.arch"));
        ObjectNode homes = host.putObject("homes");
        homes.putArray("ORACLE").addObject().put("homeDirectory", "/u01/app/oracle/product/19.0.0/dbhome_1").put("osUser", "oracle")
                .put("version", "Oracle Database 19c Enterprise Edition").putArray("sids").add("ORCL");
        homes.putArray("POSTGRES").addObject().put("homeDirectory", "/usr/lib/postgresql/15/bin").put("osUser", "postgres")
                .put("version", "15.4");
        homes.putArray("MYSQL").addObject().put("homeDirectory", "/usr/bin").put("osUser", "mysql").put("version", "8.0.35");
        host.putArray("mssqlInstances").addObject().put("instanceName", "MSSQLSERVER").put("version", "Microsoft SQL Server 2019");
        ObjectNode folder = host.putArray("mssqlBackupFolders").addObject().put("path", "\\\\fileserver\\backups");
        folder.putArray("databases").addObject().put("databaseName", "crm").put("databaseVersion", "Microsoft SQL Server 2019")
                .put("databaseSizeMb", 120);
        return host;
    }

    private static JsonNode defaultDatabases() {
        ObjectNode dbs = M.createObjectNode();
        dbs.putObject("ORCL").put("type", "ORACLE").put("version", "Oracle Database 19c Enterprise Edition").put("alive", true)
                .put("edition", "Enterprise").put("blockChangeTracking", false).putArray("pdbs").add("PDB1");
        dbs.putObject("crm").put("type", "MSSQL").put("version", "Microsoft SQL Server 2019").put("alive", true);
        dbs.putObject("postgres").put("type", "POSTGRES").put("version", "PostgreSQL 15.4").put("alive", true);
        dbs.putObject("appdb").put("type", "MYSQL").put("version", "8.0.35").put("alive", true);
        return dbs;
    }

    private static JsonNode emptyRuntime() {
        ObjectNode runtime = M.createObjectNode();
        for (String part : new String[]{"processes", "mounts", "dnfs", "discoveries"}) {
            runtime.putObject(part);
        }
        return runtime;
    }

    private static Path tempState() {
        try {
            return Files.createTempDirectory("agent-state");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(JsonNode node, String key) {
        return node.hasNonNull(key) ? node.get(key).asText() : null;
    }

    private static String decode(JsonNode request, String key) {
        return new String(Base64.getDecoder().decode(String.valueOf(text(request, key))), StandardCharsets.UTF_8);
    }

    /** This machine's hardware figures. */
    private static final class HostFacts {
        static JsonNode hardware(Path state) throws IOException {
            com.sun.management.OperatingSystemMXBean os =
                    (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            ObjectNode hw = M.createObjectNode();
            Path release = Path.of("/etc/os-release");
            String osVersion = System.getProperty("os.name") + " " + System.getProperty("os.version");
            for (String line : Files.exists(release) ? Files.readAllLines(release) : List.<String>of()) {
                osVersion = line.startsWith("PRETTY_NAME=") ? line.substring(12).replace("\"", "") : osVersion;
            }
            String cpu = System.getProperty("os.arch");
            Path cpuInfo = Path.of("/proc/cpuinfo");
            for (String line : Files.exists(cpuInfo) ? Files.readAllLines(cpuInfo) : List.<String>of()) {
                cpu = line.startsWith("model name") ? line.replaceFirst("[^:]*:\\s*", "") : cpu;
            }
            var store = Files.getFileStore(state);
            hw.put("osVersion", osVersion).put("cpuDescription", os.getAvailableProcessors() + " x " + cpu)
                    .put("cpuUsage", (int) Math.round(Math.max(0, os.getCpuLoad()) * 100))
                    .put("memoryCapacityBytes", os.getTotalMemorySize()).put("memoryUsedBytes", os.getTotalMemorySize() - os.getFreeMemorySize())
                    .put("diskCapacityBytes", store.getTotalSpace()).put("diskUsedBytes", store.getTotalSpace() - store.getUnallocatedSpace())
                    .put("swapCapacityBytes", os.getTotalSwapSpaceSize()).put("swapUsedBytes", os.getTotalSwapSpaceSize() - os.getFreeSwapSpaceSize());
            return hw;
        }
    }
}
