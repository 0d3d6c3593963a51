package com.valnetra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for the product's agent on a database host, over plain HTTP on a free localhost port. It answers the
 * agent endpoints the server calls: POST /api/createToken (user agent/agent from conf/application.yml), the
 * unversioned /api/general/* endpoints and the /api/v1/* ones, each with a fixed JSON answer that a test may change.
 * The versioned endpoints want the token it gave. Every request is recorded as "METHOD path body".
 */
public final class FakeAgent implements AutoCloseable {

    public static final String TOKEN = "fake-agent-token";

    private final HttpServer server;
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public FakeAgent() {
        answer("POST", "/api/createToken", 200, "{\"authToken\":\"" + TOKEN + "\"}");
        answer("GET", "/api/general/os", 200, "{\"name\":\"Linux\",\"version\":\"5.15.0\",\"arch\":\"amd64\"}");
        answer("GET", "/api/general/version", 200, "{\"artifactVersion\":\"2.3.4\",\"buildNumber\":\"77\"}");
        answer("GET", "/api/v1/system/hardware/info", 200, "{\"osVersion\":\"Ubuntu 22.04\",\"cpuDescription\":\"4 x Xeon\","
                + "\"cpuUsage\":12,\"memoryCapacityBytes\":8000000000,\"memoryUsedBytes\":2000000000}");
        answer("POST", "/api/v1/db/dbVersion", 200, "{\"dbVersion\":\"Oracle Database 19c Enterprise Edition\"}");
        answer("POST", "/api/v1/db/oracle/dnfs/status", 200, "{\"status\":\"DISABLED\"}");
        answer("POST", "/api/v1/db/oracle/dnfs/enable", 200, "{\"status\":\"ENABLED\"}");
        answer("POST", "/api/v1/db/oracle/dnfs/disable", 200, "{\"status\":\"DISABLED\"}");
        answer("GET", "/api/v1/db/discovery/oracle", 200,
                "[{\"homeDirectory\":\"/u01/app/oracle/product/19.0.0/dbhome_1\",\"osUser\":\"oracle\",\"sids\":[\"ORCL\"]}]");
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Sets the answer to {@code method path}. */
    public FakeAgent answer(String method, String path, int status, String json) {
        answers.put(method + " " + path, new String[]{String.valueOf(status), json});
        return this;
    }

    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + path + " " + body.replaceAll("\\s+", ""));
        String[] answer = answers.get(method + " " + path);
        if (null == answer) {
            answer = new String[]{"404", "{\"message\":\"no such endpoint on the fake agent\"}"};
        } else if (path.equals("/api/createToken") && !body.replaceAll("\\s+", "").contains("\"password\":\"agent\"")) {
            answer = new String[]{"401", "{\"message\":\"bad credentials\"}"};
        } else if (path.startsWith("/api/v1/")
                && !("Bearer " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer = new String[]{"401", "{\"message\":\"no token\"}"};
        }
        byte[] out = answer[1].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(Integer.parseInt(answer[0]), out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
