package com.valnetra.stubs.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the cloud variant of the Valnetra agent (the AWS-centric agent of the {@code aws_centric_native} run
 * mode, one endpoint at {@code agent.cloud.host:port}) in front of {@link FakeAgent}: it reaches the database host a
 * request names in its {@code sshParameters} and does there what the non-cloud agent does on its own host.
 * <p>
 * So each cloud call is checked for its SSH access and then answered as the non-cloud call it matches, with the
 * {@code volumeId} the server sends as the {@code giid}/{@code vdbId} of the process. SSH access is checked against
 * {@code ssh.json} in the state folder (written with defaults on first use): the port the hosts listen on and the users
 * that may log in; the private key must be a PEM private key. An FSx export ({@code <fsId>.fsx.<region>.amazonaws.com:/path})
 * is mounted as the folder {@code fsx/<fsId>/path} of the state folder, where a GI load writes its backup.
 */
final class CloudRoutes {

    private static final ObjectMapper M = new ObjectMapper();
    private static final Pattern FSX_EXPORT = Pattern.compile("(fs-[0-9a-zA-Z]+)\\.fsx\\.[a-z0-9-]+\\.amazonaws\\.com:(/fsx[^|]*)");
    /** Cloud path → non-cloud route; the id of the process moves from volumeId to the key given after the route. */
    private static final Map<String, String[]> ROUTES = Map.ofEntries(
            Map.entry("POST /api/remote/os", new String[]{"GET /api/general/os", null}),
            Map.entry("POST /api/v1/sources/oracle/rman", new String[]{"POST /api/v1/gi/dump", "giid"}),
            Map.entry("POST /api/v1/sources/forceStop", new String[]{"POST /api/v1/gi/forceStop", "giid"}),
            Map.entry("POST /api/v1/sources/db/discovery/oracle", new String[]{"GET /api/v1/db/discovery/oracle", null}),
            Map.entry("POST /api/v1/sources/db/oracle/pdb/names", new String[]{"POST /api/v1/db/oracle/pdb/names", null}),
            Map.entry("POST /api/v1/targets/vdb/start", new String[]{"POST /api/v1/vdb/start", "vdbId"}),
            Map.entry("POST /api/v1/targets/vdb/stop", new String[]{"POST /api/v1/vdb/stop", "vdbId"}),
            Map.entry("POST /api/v1/targets/vdb/forceStop", new String[]{"POST /api/v1/vdb/forceStop", "vdbId"}),
            Map.entry("POST /api/v1/targets/vdb/beginBackup", new String[]{"POST /api/v1/db/beginBackup", null}),
            Map.entry("POST /api/v1/targets/vdb/endBackup", new String[]{"POST /api/v1/db/endBackup", null}),
            Map.entry("POST /api/v1/targets/db/discovery/oracle", new String[]{"GET /api/v1/db/discovery/oracle", null}));

    /** A call to answer: either the non-cloud route and body it stands for, or an answer of its own. */
    static final class Call {
        final String method;
        final String path;
        final JsonNode request;
        final JsonNode answer;

        Call(String method, String path, JsonNode request, JsonNode answer) {
            this.method = method;
            this.path = path;
            this.request = request;
            this.answer = answer;
        }
    }

    private final Path state;

    CloudRoutes(Path state) {
        this.state = state;
    }

    /** The call as FakeAgent answers it; calls that are not cloud calls and carry no SSH access pass unchanged. */
    Call local(String method, String path, JsonNode request) throws IOException {
        String route = method + " " + path;
        if ("POST /api/remote/os".equals(route)) {
            requireSsh(request); // {user, host, privateKey, port} at the top level
        } else if (request.has("sshParameters") || route.matches("POST /api/v1/(sources|targets)/.*")) {
            requireSsh(request.get("sshParameters"));
        }
        if (route.startsWith("GET /api/v1/sources/status/") || route.startsWith("GET /api/v1/targets/status/")) {
            String kind = route.contains("/sources/") ? "gi" : "vdb";
            return new Call(method, "/api/v1/" + kind + "/status/" + path.substring(path.lastIndexOf('/') + 1), request, null);
        }
        if ("POST /api/v1/sources/validate".equals(route)) {
            return new Call(method, path, request, validate(request));
        }
        String[] local = ROUTES.get(route);
        if (local == null) {
            return new Call(method, path, request, null);
        }
        ObjectNode body = request.deepCopy();
        if (local[1] != null) {
            body.set(local[1], request.get("volumeId"));
        }
        JsonNode mc = request.path("mountConfiguration");
        if (mc.isObject()) {
            ((ObjectNode) body.get("mountConfiguration")).put("source", mountFsx(mc.path("source").asText()));
        }
        return new Call(local[0].split(" ")[0], local[0].split(" ")[1], body, null);
    }

    /** Mounts the FSx file system on the host and takes it off again. */
    private JsonNode validate(JsonNode request) throws IOException {
        String source = request.path("source").asText();
        String target = request.path("target").asText();
        Matcher export = FSX_EXPORT.matcher(source);
        if (!export.matches()) {
            throw new FakeAgent.Refusal(400, "mount.nfs: not an FSx export: " + source);
        }
        if (!target.startsWith("/")) {
            throw new FakeAgent.Refusal(400, "mount.nfs: mount point " + target + " is not an absolute path");
        }
        JsonNode ssh = request.get("sshParameters");
        return M.createObjectNode().put("status", "OK").put("details", "mounted " + source + " on " + target
                + (request.hasNonNull("mountOpt") ? " with " + request.get("mountOpt").asText() : "") + " as "
                + ssh.path("user").asText() + "@" + ssh.path("host").asText() + ", unmounted");
    }

    /** The folder of the state folder an FSx export is mounted as; other sources stay as they are. */
    private String mountFsx(String source) throws IOException {
        Matcher export = FSX_EXPORT.matcher(source);
        if (!export.matches()) {
            return source;
        }
        Path folder = state.resolve("fsx").resolve(export.group(1)).resolve(export.group(2).substring(1));
        Files.createDirectories(folder);
        return folder.toAbsolutePath().toString();
    }

    private void requireSsh(JsonNode ssh) throws IOException {
        if (ssh == null || ssh.path("host").asText().isBlank()) {
            throw new FakeAgent.Refusal(400, "ssh: no host to connect to");
        }
        JsonNode access = ssh();
        String where = ssh.path("host").asText() + " port " + ssh.path("port").asText();
        if (ssh.path("port").asInt() != access.path("port").asInt()) {
            throw new FakeAgent.Refusal(400, "ssh: connect to host " + where + ": Connection refused");
        }
        String key = new String(Base64.getMimeDecoder().decode(ssh.path("privateKey").asText()), StandardCharsets.UTF_8);
        boolean userKnown = false;
        for (JsonNode user : access.path("users")) {
            userKnown |= user.asText().equals(ssh.path("user").asText());
        }
        if (!userKnown || !key.startsWith("-----BEGIN") || !key.contains("PRIVATE KEY-----")) {
            throw new FakeAgent.Refusal(400, ssh.path("user").asText() + "@" + where + ": Permission denied (publickey)");
        }
    }

    private JsonNode ssh() throws IOException {
        Path file = state.resolve("ssh.json");
        if (!Files.exists(file)) {
            ObjectNode defaults = M.createObjectNode().put("port", 22);
            defaults.putArray("users").add("ec2-user").add("oracle");
            Files.writeString(file, M.writerWithDefaultPrettyPrinter().writeValueAsString(defaults));
        }
        return M.readTree(file.toFile());
    }
}
