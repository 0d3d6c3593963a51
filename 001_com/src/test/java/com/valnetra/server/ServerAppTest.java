package com.valnetra.server;

import com.fasterxml.jackson.databind.JsonNode;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the real server with the shipped configuration on a fresh H2 folder and free ports. */
@ExtendWith(DropwizardExtensionsSupport.class)
class ServerAppTest {

    private static final Path H2_DIR = createTempDir();

    static final DropwizardAppExtension<ServerAppConfiguration> APP = new DropwizardAppExtension<>(
            ServerApp.class, "conf/application.yml",
            ConfigOverride.config("server.applicationConnectors[0].port", "0"),
            ConfigOverride.config("server.adminConnectors[0].port", "0"),
            ConfigOverride.config("h2.baseDir", H2_DIR.toString()),
            ConfigOverride.config("h2.tcpPort", String.valueOf(freePort())),
            ConfigOverride.config("database.url", "jdbc:h2:file:" + H2_DIR.resolve("valnetra")
                    + ";MODE=MySQL;NON_KEYWORDS=VALUE,USER;DB_CLOSE_ON_EXIT=FALSE"));

    @Test
    void adminSignsInWithConfiguredPasswordOnly() {
        Response refused = api("v1/login", null).post(Entity.json(Map.of("username", "admin", "password", "wrong")));
        assertEquals(403, refused.getStatus());

        String token = signIn();
        assertFalse(token.isBlank());
        assertEquals(200, api("v1/check_token", token).get().getStatus());
    }

    @Test
    void apiNeedsTokenAndListsTheCreatedAdmin() {
        assertEquals(403, api("v1/users", null).get().getStatus());

        JsonNode users = api("v1/users", signIn()).get(JsonNode.class);
        assertEquals(1, users.size());
        assertEquals("admin", users.get(0).get("login").asText());
        assertTrue(users.get(0).get("admin").asBoolean());
    }

    @Test
    void versionIsTheBuildsVersion() {
        JsonNode version = api("general/version", null).get(JsonNode.class);
        assertTrue(version.get("artifactVersion").asText().matches("\\d+\\.\\d+.*"));
    }

    static String signIn() {
        JsonNode answer = api("v1/login", null).post(Entity.json(Map.of("username", "admin", "password", "admin")), JsonNode.class);
        return answer.get("authToken").asText();
    }

    static Invocation.Builder api(String path, String token) {
        Invocation.Builder request = APP.client().target("http://localhost:" + APP.getLocalPort() + "/api/" + path)
                .request(MediaType.APPLICATION_JSON_TYPE);
        return token == null ? request : request.header(HttpHeaders.AUTHORIZATION, "Bearer " + token);
    }

    private static Path createTempDir() {
        try {
            return Files.createTempDirectory("valnetra-h2");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
