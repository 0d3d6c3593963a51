/*
 * Builds every DAO's tables on one H2 database in MySQL mode, links two users to one role, and
 * deletes one of the users. The assertions check that the deleted user's role links are gone while
 * the other user's link to the same role stays.
 */
package com.valnetra.server.dao.triggers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.junit.jupiter.api.Test;

import com.valnetra.server.dao.CloudAgentDao;
import com.valnetra.server.dao.DstAgentDao;
import com.valnetra.server.dao.EventDao;
import com.valnetra.server.dao.InfoDao;
import com.valnetra.server.dao.LogDao;
import com.valnetra.server.dao.ObjectHistoryDao;
import com.valnetra.server.dao.OpenZfsDao;
import com.valnetra.server.dao.PoolDao;
import com.valnetra.server.dao.SettingsDao;
import com.valnetra.server.dao.SrcAgentDao;
import com.valnetra.server.dao.UserPermissionsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.model.Role;
import com.valnetra.server.model.User;
import com.valnetra.server.model.UserRole;

/**
 * Builds the whole schema in the order of ServerApplicationModule (so every trigger class is loaded by H2)
 * and checks that deleting a user removes its role links.
 */
class DeleteTriggersTest {

    @Test
    void deletingUserRemovesOnlyItsRoleLinks() {
        // A fixed database name rather than a UUID is used because this class has a single test;
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the handles onDemand opens.
        Jdbi jdbi = Jdbi.create("jdbc:h2:mem:trg;MODE=MySQL;NON_KEYWORDS=USER,VALUE;DB_CLOSE_DELAY=-1");
        jdbi.installPlugin(new SqlObjectPlugin());
        jdbi.onDemand(DstAgentDao.class).createTables();
        jdbi.onDemand(EventDao.class).createTables();
        jdbi.onDemand(ObjectHistoryDao.class).createTables();
        jdbi.onDemand(InfoDao.class).createTables();
        jdbi.onDemand(PoolDao.class).createTables();
        jdbi.onDemand(OpenZfsDao.class).createTables();
        // SettingsDao needs its sequences before its tables, as in SettingsDaoTest.
        SettingsDao settingsDao = jdbi.onDemand(SettingsDao.class);
        settingsDao.createSequences();
        settingsDao.createTables();
        jdbi.onDemand(SrcAgentDao.class).createTables();
        jdbi.onDemand(CloudAgentDao.class).createTables();
        // The DAO is kept in a variable because it both creates its tables and runs every user and
        // role call below.
        UserPermissionsDao dao = jdbi.onDemand(UserPermissionsDao.class);
        dao.createTables();
        jdbi.onDemand(VolumeDao.class).createTables();
        jdbi.onDemand(LogDao.class).createTables();

        dao.createRole(new Role("r1", "readers", null));
        dao.createUser(user("u1", "alice"));
        dao.createUser(user("u2", "bob"));
        // Both users share role r1, so a delete that cleared every link of the role would fail the
        // second assertion.
        dao.addUserRoles(new UserRole("u1", "r1"), new UserRole("u2", "r1"));

        dao.deleteUser("u1");

        assertEquals(Collections.emptyList(), dao.getUserRoles("u1"));
        // The role still lists the remaining user, which shows that only the links of u1 were
        // removed.
        assertEquals(Collections.singletonList("u2"), dao.getRoleUsers("r1"));
    }

    private static User user(String id, String login) {
        return new User().setId(id).setAuthType("LOCAL").setLogin(login).setPassword("secret")
                .setEmail(login + "@example.com").setAdmin(false);
    }
}
