/*
 * Starts the whole server once for the class and checks it over HTTP and over its own database:
 * password sign-in, the token rule on the user list, rerunning the H2 upgrade scripts and the
 * version endpoint. All tests share one server and one database, so none of them creates a user;
 * the user-list test relies on this.
 */
package com.valnetra.server;

import com.fasterxml.jackson.databind.JsonNode;
import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the real server with the shipped configuration and signs in through HTTP. */
@ExtendWith(DropwizardExtensionsSupport.class)
class ServerAppTest {

    /**
     * SERVER is built first because APP is derived from it; DropwizardExtensionsSupport picks up
     * the static extension field and starts the server once for the class.
     */
    static final TestServer SERVER = new TestServer();
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();

    @Test
    void adminSignsInWithConfiguredPasswordOnly() {
        // A request with no token and a wrong password is refused with 403 rather than 401.
        Response refused = SERVER.api("v1/login", null).post(Entity.json(Map.of("username", "admin", "password", "wrong")));
        assertEquals(403, refused.getStatus());

        String token = SERVER.signIn();
        assertFalse(token.isBlank());
        assertEquals(200, SERVER.api("v1/check_token", token).get().getStatus());
    }

    @Test
    void apiNeedsTokenAndListsTheCreatedAdmin() {
        assertEquals(403, SERVER.api("v1/users", null).get().getStatus());

        // Exactly one user is expected: the admin who exists at startup.
        JsonNode users = SERVER.api("v1/users", SERVER.signIn()).get(JsonNode.class);
        assertEquals(1, users.size());
        assertEquals("admin", users.get(0).get("login").asText());
        assertTrue(users.get(0).get("admin").asBoolean());
    }

    @Test
    void upgradeScriptsRunWhenTheServerRunsFromClassDirectories() throws Exception {
        DataSourceFactory database = APP.getConfiguration().database;
        Jdbi jdbi = Jdbi.create(database.getUrl(), database.getUser(), database.getPassword());
        // Setting db_version back to '0' makes the upgrade run its scripts again over the database
        // the server already holds, and the assertion below expects it to end at "1".
        jdbi.useHandle(handle -> handle.execute("UPDATE properties SET value = '0' WHERE name = 'db_version'"));
        H2UpgradeExecuteProcessor.executeH2DatabaseUpgradingScripts(jdbi);
        assertEquals("1", jdbi.withHandle(handle -> handle.createQuery("SELECT value FROM properties WHERE name = 'db_version'")
                .mapTo(String.class).one()));
    }

    @Test
    void versionIsTheBuildsVersion() {
        JsonNode version = SERVER.api("general/version", null).get(JsonNode.class);
        // The version must start with two dot-separated numbers, e.g. "1.0-SNAPSHOT" matches.
        assertTrue(version.get("artifactVersion").asText().matches("\\d+\\.\\d+.*"));
    }
}
