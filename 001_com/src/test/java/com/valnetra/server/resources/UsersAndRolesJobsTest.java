/*
 * Checks sign-in, users and roles through the real HTTP API of one server shared by every test in
 * the class. Each test uses its own logins and role names (bob, eve, carl, QA, Sharing) and its
 * own suffix for seeded rows, so the shared database gives no collisions whatever the test order.
 * Request bodies are built as maps by user and role. sql and count open a direct JDBC connection
 * to the database the server is configured with, to seed rows and to check stored state.
 */
package com.valnetra.server.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestServer;
import com.valnetra.server.services.AuthenticationService;
import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 2-4 through the real HTTP API: sign-in and the token filter, users, roles and their permissions.
 * Source databases, target DB homes and volumes come from agents that are not here: the role tests write those rows
 * straight into the server's H2 database, as the agents' jobs would have left them.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class UsersAndRolesJobsTest {

    static final TestServer SERVER = new TestServer();
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();

    // ---- job 2: sign-in

    @Test
    void signInCheckTokenPermissionsAndLogout() {
        String token = SERVER.signIn();
        assertEquals(200, SERVER.api("v1/check_token", token).get().getStatus());

        JsonNode permissions = SERVER.api("v1/permissions", token).get(JsonNode.class);
        assertEquals("admin", permissions.get("username").asText());
        assertTrue(permissions.get("admin").asBoolean());
        assertTrue(permissions.get("availableScreens").toString().contains("CONFIG_SECURITY"));

        // Logout takes an empty JSON body.
        assertEquals(200, post("v1/logout", token, "").getStatus());
        // After logout, check_token answers 401, but the user list answers 403 for the same token.
        // Without any token, check_token answers 400.
        assertEquals(401, SERVER.api("v1/check_token", token).get().getStatus());
        assertEquals(403, SERVER.api("v1/users", token).get().getStatus());
        assertEquals(400, SERVER.api("v1/check_token", null).get().getStatus());
    }

    @Test
    void expiredTokenIsRefusedWith401() {
        String token = SERVER.signIn();
        // The injector belongs to the server running in this JVM, so setting the expiry to 0
        // expires the token at once without waiting.
        ServerApp.getGuiceInjector().getInstance(AuthenticationService.class).getAuthInfo(token).setExpirationTime(0);

        Response refused = SERVER.api("v1/users", token).get();
        assertEquals(401, refused.getStatus());
        assertEquals("User token is expired", refused.readEntity(JsonNode.class).get("message").asText());
    }

    @Test
    void activeDirectoryUserIsRefusedWhenActiveDirectoryIsNotConfigured() {
        String admin = SERVER.signIn();
        // Creating the user is allowed; only signing in fails, with 403.
        assertEquals(200, post("v1/users", admin, user("aduser", "ACTIVE_DIRECTORY", null, true, null)).getStatus());

        assertEquals(403, login("aduser", "any").getStatus());
    }

    // ---- job 3: users

    @Test
    void userIsCreatedListedUpdatedChangesPasswordAndIsDeleted() throws SQLException {
        String admin = SERVER.signIn();
        JsonNode created = post("v1/users", admin, user("bob", "LOCAL", "pw1", true, null)).readEntity(JsonNode.class);
        String id = created.get("id").asText();
        // The create response never carries the password back.
        assertFalse(created.has("password"));
        // A second user with the same login is refused with 409 even when the password differs.
        assertEquals(409, post("v1/users", admin, user("bob", "LOCAL", "other", true, null)).getStatus());
        assertTrue(SERVER.api("v1/users", admin).get(JsonNode.class).findValuesAsText("login").contains("bob"));

        // An update sends the full user along with its id; with admin true the details list the
        // Admins role first.
        Map<String, Object> update = user("bob", "LOCAL", "pw1", true, null);
        update.put("id", id);
        update.put("description", "changed");
        assertEquals(200, SERVER.api("v1/users", admin).put(Entity.json(update)).getStatus());
        JsonNode details = SERVER.api("v1/users/" + id, admin).get(JsonNode.class);
        assertEquals("changed", details.get("description").asText());
        assertEquals("Admins", details.get("roles").get(0).get("name").asText());

        String bob = token(login("bob", "pw1"));
        assertEquals(200, post("v1/users/change_password", bob,
                Map.of("username", "bob", "currentPassword", "pw1", "newPassword", "pw2")).getStatus());
        // After the change the old password is refused with 403.
        assertEquals(403, login("bob", "pw1").getStatus());
        String bobAgain = token(login("bob", "pw2"));
        // the users table holds salted hashes, never a password itself
        assertEquals(0, count("SELECT COUNT(*) FROM users WHERE password IN ('admin', 'pw1', 'pw2')"));

        assertEquals(200, SERVER.api("v1/users/" + id, admin).delete().getStatus());
        assertEquals(403, login("bob", "pw2").getStatus());
        // both of bob's sessions end with him
        assertEquals(403, SERVER.api("v1/users", bob).get().getStatus());
        assertEquals(403, SERVER.api("v1/users", bobAgain).get().getStatus());
        // The deleted id is then unknown, with 404.
        assertEquals(404, SERVER.api("v1/users/" + id, admin).get().getStatus());
    }

    @Test
    void userRulesAreEnforced() throws SQLException {
        String admin = SERVER.signIn();
        // A non-admin user needs at least one role (400), every role must exist (404), and a LOCAL
        // user needs a password (400). Deleting id 0 is refused with 400.
        assertEquals(400, post("v1/users", admin, user("norole", "LOCAL", "pw", false, List.of())).getStatus());
        assertEquals(404, post("v1/users", admin, user("norole", "LOCAL", "pw", false, List.of("nosuch"))).getStatus());
        assertEquals(400, post("v1/users", admin, user("nopass", "LOCAL", null, true, null)).getStatus());
        assertEquals(400, SERVER.api("v1/users/0", admin).delete().getStatus());

        post("v1/users", admin, user("eve", "LOCAL", "pw1", true, null));
        String eve = token(login("eve", "pw1"));
        // Changing another user's password is 403. A wrong current password and a new password
        // equal to the current one are both 400, and the final login shows the old password still
        // works.
        assertEquals(403, post("v1/users/change_password", eve,
                Map.of("username", "admin", "currentPassword", "admin", "newPassword", "x")).getStatus());
        assertEquals(400, post("v1/users/change_password", eve,
                Map.of("username", "eve", "currentPassword", "wrong", "newPassword", "x")).getStatus());
        assertEquals(400, post("v1/users/change_password", eve,
                Map.of("username", "eve", "currentPassword", "pw1", "newPassword", "pw1")).getStatus());
        assertEquals(200, login("eve", "pw1").getStatus());

        // a user stored before passwords were hashed still signs in with the password as it was stored
        sql("INSERT INTO users (id, auth_type, login, password, email, admin) VALUES ('old1', 'LOCAL', 'olduser', 'plain', 'o@x', 1)");
        assertEquals(403, login("olduser", "wrong").getStatus());
        assertEquals(200, login("olduser", "plain").getStatus());
    }

    // ---- job 4: roles

    @Test
    void roleIsCreatedAssignedSeenInUserDetailsUpdatedAndDeleted() throws SQLException {
        // Suffix "1" gives ids src1, dst1 and gi1, which the role below refers to.
        seedResources("1");
        String admin = SERVER.signIn();
        Response createdRole = post("v1/roles", admin, role(null, "QA", "src1", "dst1", "gi1", List.of()));
        assertEquals(200, createdRole.getStatus());
        String roleId = createdRole.readEntity(JsonNode.class).get("id").asText();
        // Role names are unique: a second QA is refused with 409.
        assertEquals(409, post("v1/roles", admin, role(null, "QA", "src1", "dst1", "gi1", List.of())).getStatus());
        assertTrue(SERVER.api("v1/roles", admin).get(JsonNode.class).findValuesAsText("name").containsAll(List.of("Admins", "QA")));

        // carl is not an admin, so his details show only what the QA role grants: its source,
        // target and volume ids.
        String userId = post("v1/users", admin, user("carl", "LOCAL", "pw", false, List.of(roleId)))
                .readEntity(JsonNode.class).get("id").asText();
        JsonNode userDetails = SERVER.api("v1/users/" + userId, admin).get(JsonNode.class);
        assertEquals("QA", userDetails.get("roles").get(0).get("name").asText());
        assertEquals("src1", userDetails.get("sources").get(0).get("id").asText());
        assertEquals("dst1", userDetails.get("targets").get(0).get("id").asText());
        assertEquals("gi1", userDetails.get("volumes").get(0).get("id").asText());

        String carl = token(login("carl", "pw"));
        JsonNode permissions = SERVER.api("v1/permissions", carl).get(JsonNode.class);
        assertFalse(permissions.get("admin").asBoolean());
        assertEquals(roleId, permissions.get("roles").get(0).get("id").asText());
        // For the non-admin carl, reading a role answers 405 and creating an admin user answers
        // 400.
        assertEquals(405, SERVER.api("v1/roles/" + roleId, carl).get().getStatus());
        assertEquals(400, post("v1/users", carl, user("x", "LOCAL", "pw", true, null)).getStatus());

        JsonNode roleDetails = SERVER.api("v1/roles/" + roleId, admin).get(JsonNode.class);
        assertEquals("carl", roleDetails.get("users").get(0).get("login").asText());
        assertEquals("src1", roleDetails.get("sources").get(0).get("id").asText());

        // Deleting the role is refused with 400 while carl holds it.
        assertEquals(400, SERVER.api("v1/roles/" + roleId, admin).delete().getStatus());
        // The update sends an empty user list, which takes carl out of the role (his roles become
        // empty below); after that the delete succeeds.
        assertEquals(200, SERVER.api("v1/roles", admin)
                .put(Entity.json(role(roleId, "QA team", "src1", "dst1", "gi1", List.of()))).getStatus());
        assertEquals("QA team", SERVER.api("v1/roles/" + roleId, admin).get(JsonNode.class).get("name").asText());
        assertEquals(0, SERVER.api("v1/users/" + userId, admin).get(JsonNode.class).get("roles").size());
        assertEquals(200, SERVER.api("v1/roles/" + roleId, admin).delete().getStatus());
        assertEquals(404, SERVER.api("v1/roles/" + roleId, admin).get().getStatus());
    }

    @Test
    void roleNeedsExistingResourcesAndKeepsItsSharedSnapshotsOnUpdate() throws SQLException {
        seedResources("2");
        String admin = SERVER.signIn();
        // A role without sources is 400, an unknown volume id is 404, and the existing name Admins
        // is 409.
        assertEquals(400, post("v1/roles", admin, role(null, "Empty", null, "dst2", "gi2", null)).getStatus());
        assertEquals(404, post("v1/roles", admin, role(null, "Ghost", "src2", "dst2", "nosuch", null)).getStatus());
        assertEquals(409, post("v1/roles", admin, role(null, "Admins", "src2", "dst2", "gi2", null)).getStatus());

        String roleId = post("v1/roles", admin, role(null, "Sharing", "src2", "dst2", "gi2", null))
                .readEntity(JsonNode.class).get("id").asText();
        // A shared-snapshot row written straight into the table, as sharing a snapshot would leave
        // it.
        sql("INSERT INTO roles_shares (role_id, snapshot_id, created_by) VALUES ('" + roleId + "', 'snap2', 'admin')");
        assertEquals(200, SERVER.api("v1/roles", admin)
                .put(Entity.json(role(roleId, "Sharing", "src2", "dst2", "gi2", null))).getStatus());
        // The update keeps the share row and leaves exactly one volume row, not two.
        assertEquals(1, count("SELECT COUNT(*) FROM roles_shares WHERE role_id = '" + roleId + "' AND snapshot_id = 'snap2'"));
        assertEquals(1, count("SELECT COUNT(*) FROM roles_volumes WHERE role_id = '" + roleId + "'"));

        assertEquals(200, SERVER.api("v1/roles/" + roleId, admin).delete().getStatus());
        // Deleting the role also removes its share rows.
        assertEquals(0, count("SELECT COUNT(*) FROM roles_shares WHERE role_id = '" + roleId + "'"));
    }

    // ---- helpers

    private static Response post(String path, String token, Object body) {
        // The token goes to SERVER.api; null is used for requests made without signing in.
        return SERVER.api(path, token).post(Entity.json(body));
    }

    private static Response login(String username, String password) {
        return post("v1/login", null, Map.of("username", username, "password", password));
    }

    /**
     * Fails the test unless the login returned 200, then reads authToken from the body.
     */
    private static String token(Response login) {
        assertEquals(200, login.getStatus());
        return login.readEntity(JsonNode.class).get("authToken").asText();
    }

    /**
     * A HashMap is used because Map.of rejects null values and is immutable, while callers pass
     * null fields and add id and description later.
     */
    private static Map<String, Object> user(String login, String authType, String password, boolean admin, List<String> roles) {
        Map<String, Object> user = new HashMap<>();
        user.put("login", login);
        user.put("authType", authType);
        user.put("password", password);
        user.put("email", login + "@example.com");
        user.put("admin", admin);
        user.put("roles", roles);
        return user;
    }

    /**
     * A null source sends "sources": null. Targets and volumes are always one-element lists, so
     * neither may be null here because List.of rejects nulls.
     */
    private static Map<String, Object> role(String id, String name, String source, String target, String volume,
                                            List<String> users) {
        Map<String, Object> role = new HashMap<>();
        role.put("id", id);
        role.put("name", name);
        role.put("sources", null == source ? null : List.of(source));
        role.put("targets", List.of(target));
        role.put("volumes", List.of(volume));
        role.put("users", users);
        return role;
    }

    /** A registered source database with its golden image, and a target DB home, as the agents' jobs leave them. */
    private static void seedResources(String n) throws SQLException {
        // Ids carry the suffix n: agent san at 127.0.0.n, source database srcn on that agent,
        // volume gin with parent srcn, target agent dan and DB home dstn on it.
        sql("INSERT INTO gi_agents (id, host, port, protocol, os, name) VALUES ('sa" + n + "', '127.0.0." + n + "', 9, 'https', '{}', 'src agent')");
        sql("INSERT INTO src_databases (id, gi_agent_id, name, db_port, parallel_process_no, type) "
                + "VALUES ('src" + n + "', 'sa" + n + "', 'orcl" + n + "', 1521, 1, 'GI_RMAN')");
        sql("INSERT INTO volumes (id, type, name, parent_id) VALUES ('gi" + n + "', 'GI_RMAN', 'gi" + n + "', 'src" + n + "')");
        sql("INSERT INTO dst_agents (id, host, port, protocol, name) VALUES ('da" + n + "', '127.0.0." + n + "', 9, 'https', 'dst agent')");
        sql("INSERT INTO dst_databases (id, dst_agent_id, type, name) VALUES ('dst" + n + "', 'da" + n + "', 'ORACLE', 'home" + n + "')");
    }

    /**
     * Uses the URL, user and password from the server's own configuration, so it reads and writes
     * the same H2 database.
     */
    private static Connection connect() throws SQLException {
        DataSourceFactory database = APP.getConfiguration().database;
        return DriverManager.getConnection(database.getUrl(), database.getUser(), database.getPassword());
    }

    /**
     * Each statement gets its own connection, closed right after; JDBC's default auto-commit makes
     * the row visible to the server at once.
     */
    private static void sql(String statement) throws SQLException {
        try (Connection connection = connect(); Statement st = connection.createStatement()) {
            st.execute(statement);
        }
    }

    /**
     * Reads the first column of the first row, which holds the COUNT(*) value.
     */
    private static int count(String query) throws SQLException {
        try (Connection connection = connect(); Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(query)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
