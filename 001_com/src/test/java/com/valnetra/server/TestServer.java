package com.valnetra.server;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnetra.stubs.aws.AwsStandIn;

/**
 * The real server with the shipped configuration on a fresh H2 folder and free ports, and HTTP calls to its API.
 * Each test class that starts one runs in its own JVM (surefire reuseForks=false): ServerApp keeps static state.
 */
public final class TestServer {

    private final DropwizardAppExtension<ServerAppConfiguration> app;

    public TestServer(ConfigOverride... overrides) {
        Path h2Dir = createTempDir("valnetra-h2");
        // The caller's overrides follow the five defaults, so one with the same key replaces a
        // default.
        ConfigOverride[] all = new ConfigOverride[overrides.length + 5];
        // Port 0 lets Jetty pick a free port. Tests read it back through getLocalPort and
        // getAdminPort.
        all[0] = ConfigOverride.config("server.applicationConnectors[0].port", "0");
        all[1] = ConfigOverride.config("server.adminConnectors[0].port", "0");
        all[2] = ConfigOverride.config("h2.baseDir", h2Dir.toString());
        // Tests connect to this port by its configured value, so a free one is chosen here.
        // Another process could take it before H2 binds.
        all[3] = ConfigOverride.config("h2.tcpPort", String.valueOf(freePort()));
        // Same folder as h2.baseDir, so the TCP server exposes this database as /valnetra.
        // DB_CLOSE_ON_EXIT=FALSE keeps H2's shutdown hook from closing it. NON_KEYWORDS allows
        // VALUE and USER as identifiers.
        all[4] = ConfigOverride.config("database.url", "jdbc:h2:file:" + h2Dir.resolve("valnetra")
                + ";MODE=MySQL;NON_KEYWORDS=VALUE,USER;DB_CLOSE_ON_EXIT=FALSE");
        System.arraycopy(overrides, 0, all, 5, overrides.length);
        app = new DropwizardAppExtension<>(ServerApp.class, "conf/application.yml", all);
    }

    public DropwizardAppExtension<ServerAppConfiguration> extension() {
        return app;
    }

    /** Signs in as the configured administrator and returns the token. */
    public String signIn() {
        JsonNode answer = api("v1/login", null)
                .post(Entity.json(Map.of("username", "admin", "password", "admin")), JsonNode.class);
        return answer.get("authToken").asText();
    }

    /** A request to {@code /api/<path>}, with the bearer token when one is given. */
    public Invocation.Builder api(String path, String token) {
        Invocation.Builder request = app.client().target("http://localhost:" + app.getLocalPort() + "/api/" + path)
                .request(MediaType.APPLICATION_JSON_TYPE);
        // Without a token, no Authorization header is sent.
        return token == null ? request : request.header(HttpHeaders.AUTHORIZATION, "Bearer " + token);
    }

    /** Starts the AWS stand-in of stubs/ on a free port with the given state folder and points the AWS SDK at it. */
    public static AwsStandIn startAws(Path state, String accessKey, String region) {
        try {
            AwsStandIn aws = new AwsStandIn(0, state, accessKey, region, 0).start();
            // These system properties are JVM-wide and apply to AWS clients created afterwards in
            // this JVM.
            System.setProperty("aws.region", region);
            System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + aws.port());
            System.setProperty("aws.disableEc2Metadata", "true");
            return aws;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Path createTempDir(String prefix) {
        try {
            return Files.createTempDirectory(prefix);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A port that nothing listens on now. */
    public static int freePort() {
        // The socket closes on return, so the port is free but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
