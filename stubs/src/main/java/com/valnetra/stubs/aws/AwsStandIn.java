package com.valnetra.stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for AWS FSx for OpenZFS and Amazon CloudWatch, the two AWS services the Valnetra server calls through the
 * AWS SDK for Java 2 (services/AwsFsxService.java). One HTTP endpoint answers both, as the SDK sends them when
 * -Daws.endpointUrl points at it:
 * <ul>
 *   <li>FSx: AWS JSON 1.1, POST / with {@code X-Amz-Target: AWSSimbaAPIService_v20180301.<Operation>}; the operations
 *   DescribeFileSystems, DescribeVolumes, CreateVolume, TagResource, CreateSnapshot, DescribeSnapshots, DeleteSnapshot,
 *   DeleteVolume, RestoreVolumeFromSnapshot and UpdateFileSystem, answered from the state folder (FsxStore);</li>
 *   <li>CloudWatch: the AWS query protocol (form-encoded {@code Action=GetMetricStatistics}, XML answer), which SDK
 *   2.40.2 uses; the AWS/FSx metrics StorageCapacity and UsedStorageCapacity come from what the state holds.</li>
 * </ul>
 * Every request must carry a SigV4 Authorization header whose Credential names the access key the stand-in was
 * started with; other keys are refused as AWS refuses them. Start:
 * {@code java -cp stubs/target/valnetra-stubs.jar com.valnetra.stubs.aws.AwsStandIn --port 4566 --state ./aws-state
 * --access-key AKIA... [--region us-east-1] [--delay-ms 0]}
 */
public final class AwsStandIn {

    private static final String FSX_TARGET_PREFIX = "AWSSimbaAPIService_v20180301.";
    private static final String CLOUDWATCH_XMLNS = "http://monitoring.amazonaws.com/doc/2010-08-01/";
    private static final String INVALID_TOKEN = "The security token included in the request is invalid.";
    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/");

    private final ObjectMapper json = new ObjectMapper();
    private final FsxStore store;
    private final String accessKey;
    private final HttpServer server;

    /**
     * Binds 127.0.0.1:port (0 takes a free port) and loads the state folder.
     *
     * @param delayMs how long created, deleted, restored and resized things stay in their passing state
     */
    public AwsStandIn(int port, Path stateFolder, String accessKey, String region, long delayMs) throws IOException {
        this.accessKey = accessKey;
        this.store = new FsxStore(stateFolder, region, delayMs);
        store.load();
        // AWS endpoints use HTTPS, but this serves plain HTTP and listens only on the loopback
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>(Map.of("--port", "4566", "--state", "./aws-state", "--region", "us-east-1", "--delay-ms", "0"));
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        if (!options.containsKey("--access-key") || args.length % 2 != 0) {
            System.err.println("usage: AwsStandIn --access-key KEY [--port 4566] [--state ./aws-state] [--region us-east-1] [--delay-ms 0]");
            System.exit(2);
        }
        AwsStandIn standIn = new AwsStandIn(Integer.parseInt(options.get("--port")), Path.of(options.get("--state")),
                options.get("--access-key"), options.get("--region"), Long.parseLong(options.get("--delay-ms")));
        standIn.start();
        System.out.println("AWS FSx and CloudWatch stand-in on http://127.0.0.1:" + standIn.port() + ", state in "
                + Path.of(options.get("--state")).toAbsolutePath());
    }

    public AwsStandIn start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        boolean fsx = target != null;
        String operation = fsx ? target.substring(target.indexOf('.') + 1) : form(body).getOrDefault("Action", List.of("")).get(0);
        try {
            checkKey(exchange.getRequestHeaders().getFirst("Authorization"), fsx);
            store.settle();
            if (fsx) {
                if (!target.startsWith(FSX_TARGET_PREFIX)) throw AwsError.badRequest("UnknownOperationException", "Unknown target " + target);
                send(exchange, 200, "application/x-amz-json-1.1", json.writeValueAsString(fsx(operation, json.readTree(body.isEmpty() ? "{}" : body))));
            } else {
                send(exchange, 200, "text/xml", cloudWatch(operation, form(body)));
            }
            System.out.println(operation + " 200");
        } catch (AwsError e) {
            System.out.println(operation + " " + e.status + " " + e.code + ": " + e.getMessage());
            if (fsx) {
                exchange.getResponseHeaders().add("x-amzn-ErrorType", e.code);
                send(exchange, e.status, "application/x-amz-json-1.1",
                        json.createObjectNode().put("__type", e.code).put("message", e.getMessage()).toString());
            } else {
                send(exchange, e.status, "text/xml", "<ErrorResponse xmlns=\"" + CLOUDWATCH_XMLNS + "\"><Error><Type>Sender</Type><Code>"
                        + e.code + "</Code><Message>" + xml(e.getMessage()) + "</Message></Error><RequestId>" + UUID.randomUUID()
                        + "</RequestId></ErrorResponse>");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Unexpected failures come back as a plain-text 500 holding the exception text, not as
            // the JSON or XML error body that AWS sends.
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void checkKey(String authorization, boolean fsx) {
        if (authorization == null) {
            throw new AwsError(fsx ? 400 : 403, fsx ? "MissingAuthenticationTokenException" : "MissingAuthenticationToken",
                    "Request is missing Authentication Token");
        }
        Matcher credential = CREDENTIAL.matcher(authorization);
        // Only the access key named in the Credential is compared, and the SigV4 signature, date
        // and region are never checked, whereas AWS rejects a request whose signature does not
        // match.
        if (!credential.find() || !credential.group(1).equals(accessKey)) {
            throw fsx ? new AwsError(400, "UnrecognizedClientException", INVALID_TOKEN) : new AwsError(403, "InvalidClientTokenId", INVALID_TOKEN);
        }
    }

    private JsonNode fsx(String operation, JsonNode request) {
        return switch (operation) {
            case "DescribeFileSystems" -> store.describeFileSystems(request);
            case "DescribeVolumes" -> store.describeVolumes(request);
            case "DescribeSnapshots" -> store.describeSnapshots(request);
            case "CreateVolume" -> store.createVolume(request);
            case "TagResource" -> store.tagResource(request);
            case "CreateSnapshot" -> store.createSnapshot(request);
            case "DeleteSnapshot" -> store.deleteSnapshot(request);
            case "DeleteVolume" -> store.deleteVolume(request);
            case "RestoreVolumeFromSnapshot" -> store.restoreVolumeFromSnapshot(request);
            case "UpdateFileSystem" -> store.updateFileSystem(request);
            // Only these ten FSx operations are answered here, so others that FSx serves, such as
            // CreateFileSystem, get UnknownOperationException.
            default -> throw AwsError.badRequest("UnknownOperationException", "The stand-in does not answer " + operation);
        };
    }

    private String cloudWatch(String action, Map<String, List<String>> form) {
        if (!"GetMetricStatistics".equals(action)) {
            // Only GetMetricStatistics is served here, so CloudWatch actions such as ListMetrics
            // or GetMetricData get InvalidAction.
            throw AwsError.badRequest("InvalidAction", "The action " + action + " is not valid for this web service.");
        }
        String metricName = first(form, "MetricName");
        List<String[]> dimensions = new ArrayList<>();
        for (int i = 1; form.containsKey("Dimensions.member." + i + ".Name"); i++) {
            dimensions.add(new String[]{first(form, "Dimensions.member." + i + ".Name"), first(form, "Dimensions.member." + i + ".Value")});
        }
        Instant start = Instant.parse(first(form, "StartTime"));
        Instant end = Instant.parse(first(form, "EndTime"));
        long period = Long.parseLong(first(form, "Period"));
        Double value = "AWS/FSx".equals(first(form, "Namespace")) ? store.metric(metricName, dimensions) : null;

        StringBuilder answer = new StringBuilder("<GetMetricStatisticsResponse xmlns=\"" + CLOUDWATCH_XMLNS + "\"><GetMetricStatisticsResult><Datapoints>");
        // CloudWatch returns a datapoint for each period in the range, but here at most one comes
        // back, for the last whole period before EndTime: an EndTime of 10:07 with Period 300
        // rounds down to 10:05, then goes back to 10:00. That point has the same value for every
        // statistic, SampleCount is fixed at 1 and the Unit is always Bytes.
        Instant timestamp = Instant.ofEpochSecond(end.getEpochSecond() - end.getEpochSecond() % period).minus(period, ChronoUnit.SECONDS);
        if (value != null && !timestamp.isBefore(start.truncatedTo(ChronoUnit.SECONDS))) {
            answer.append("<member><Timestamp>").append(timestamp).append("</Timestamp>");
            for (int i = 1; form.containsKey("Statistics.member." + i); i++) {
                String statistic = first(form, "Statistics.member." + i);
                answer.append('<').append(statistic).append('>').append("SampleCount".equals(statistic) ? 1.0 : value)
                        .append("</").append(statistic).append('>');
            }
            answer.append("<Unit>Bytes</Unit></member>");
        }
        return answer.append("</Datapoints><Label>").append(xml(metricName)).append("</Label></GetMetricStatisticsResult><ResponseMetadata><RequestId>")
                .append(UUID.randomUUID()).append("</RequestId></ResponseMetadata></GetMetricStatisticsResponse>").toString();
    }

    private static Map<String, List<String>> form(String body) {
        Map<String, List<String>> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return form;
    }

    private static String first(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        if (values == null) throw AwsError.badRequest("MissingParameter", "The parameter " + name + " is required.");
        return values.get(0);
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.getResponseHeaders().add("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
