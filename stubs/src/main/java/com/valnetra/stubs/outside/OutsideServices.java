package com.valnetra.stubs.outside;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.concurrent.Executors;

/**
 * Stands in for the maker's outside services that the Valnetra server calls over HTTP (app.* and
 * scheduler.events.gatewayURL of conf/application.yml), all on one port:
 * <ul>
 *   <li>the licence service: {@code GET /license/free}, {@code GET /license/aws} and {@code GET /license/renewed/<id>}.
 *   It issues no licence: a request without the headers the server sends is refused with 400, any other with 409
 *   (free, AWS) or 404 (renewed) and a text naming what was asked; each request is appended to
 *   {@code license-requests.log} in the state folder;</li>
 *   <li>the new-version information and the EC2 instance metadata: any other {@code GET /<path>} answers the file
 *   {@code <state folder>/<path>} as plain text (e.g. {@code valnetra/new-version.txt},
 *   {@code latest/meta-data/instance-id}), 404 when there is none;</li>
 *   <li>the events gateway (UsageMate collector): {@code POST /events} with a JSON array of events appends the array
 *   as one line to {@code events.jsonl} in the state folder and answers 200 with the number kept.</li>
 * </ul>
 * Start: {@code java -cp stubs/target/valnetra-stubs.jar com.valnetra.stubs.outside.OutsideServices [--port 9400]
 * [--state ./outside-state]} (the state folder may also be given by the env variable OUTSIDE_STATE_DIR).
 */
public final class OutsideServices {

    public static final String LICENSE_LOG = "license-requests.log";
    public static final String EVENTS_FILE = "events.jsonl";

    private final ObjectMapper json = new ObjectMapper();
    private final Path state;
    private final HttpServer server;

    /** Binds 127.0.0.1:port (0 takes a free port) and serves from the state folder, which is created if absent. */
    public OutsideServices(int port, Path stateFolder) throws IOException {
        this.state = Files.createDirectories(stateFolder).toAbsolutePath().normalize();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public OutsideServices start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 9400;
        String stateFolder = System.getenv().getOrDefault("OUTSIDE_STATE_DIR", "outside-state");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--state" -> stateFolder = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        OutsideServices services = new OutsideServices(port, Paths.get(stateFolder)).start();
        System.out.println("Outside services stand-in on 127.0.0.1:" + services.port() + ", state in " + services.state);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.startsWith("/license/") && method.equals("GET")) {
                license(exchange, path.substring("/license/".length()));
            } else if (path.equals("/events") && method.equals("POST")) {
                events(exchange);
            } else if (method.equals("GET")) {
                file(exchange, path);
            } else {
                answer(exchange, 405, method + " is not served here");
            }
        } finally {
            exchange.close();
        }
    }

    private void license(HttpExchange exchange, String kind) throws IOException {
        var headers = exchange.getRequestHeaders();
        String company = headers.getFirst("company_name");
        String email = headers.getFirst("email");
        String instance = headers.getFirst(kind.equals("aws") ? "aws_instance_id" : "instance_id");
        append(LICENSE_LOG, Instant.now() + " GET /license/" + kind + " company_name=" + company + " email=" + email
                + " instance=" + instance + "\n");
        if (kind.startsWith("renewed/")) {
            answer(exchange, 404, "No renewed licence is issued for licence " + kind.substring("renewed/".length()));
        } else if (!kind.equals("free") && !kind.equals("aws")) {
            answer(exchange, 404, "No licence service at /license/" + kind);
        } else if (company == null || email == null || instance == null) {
            answer(exchange, 400, "The headers company_name, email and the instance id are required");
        } else {
            answer(exchange, 409, "No " + kind + " licence is issued to " + company + " <" + email + "> for instance " + instance);
        }
    }

    private void events(HttpExchange exchange) throws IOException {
        JsonNode events;
        try {
            events = json.readTree(exchange.getRequestBody());
        } catch (IOException e) {
            answer(exchange, 400, "The body is not JSON: " + e.getMessage());
            return;
        }
        if (events == null || !events.isArray()) {
            answer(exchange, 400, "The body must be a JSON array of events");
            return;
        }
        append(EVENTS_FILE, json.writeValueAsString(events) + "\n");
        answer(exchange, 200, "{\"received\":" + events.size() + "}");
    }

    private void file(HttpExchange exchange, String path) throws IOException {
        Path file = state.resolve(path.substring(1)).normalize();
        if (!file.startsWith(state) || !Files.isRegularFile(file)) {
            answer(exchange, 404, "No file " + path);
            return;
        }
        answer(exchange, 200, Files.readString(file));
    }

    private synchronized void append(String name, String text) throws IOException {
        Files.writeString(state.resolve(name), text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
