/*
 * Checks SettingsDao's id sequence, its name/value properties and its per-type advanced parameter
 * templates, on a fresh H2 database for each test. The Jdbi instance is kept so that one test can
 * run a raw query against the properties table. The duplicate-template test pins the text of the
 * unique-violation message.
 */
package com.valnetra.server.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.UUID;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.statement.UnableToExecuteStatementException;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SettingsDao queries against an in-memory H2 holding the sequence and tables of its own createSequences/createTables.
 */
class SettingsDaoTest {

    private Jdbi jdbi;
    private SettingsDao settingsDao;

    @BeforeEach
    void createDatabase() {
        // Same per-test database URL as PoolDaoTest: a random name isolates the tests, and
        // DB_CLOSE_DELAY=-1 keeps the database across onDemand calls.
        jdbi = Jdbi.create("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE,USER");
        jdbi.installPlugin(new SqlObjectPlugin());
        settingsDao = jdbi.onDemand(SettingsDao.class);
        // Sequences are created before the tables, the same order DeleteTriggersTest keeps.
        settingsDao.createSequences();
        settingsDao.createTables();
    }

    @Test
    void idsComeFromTheSequence() {
        // Only the step is checked, not a starting value: two calls in a row must differ by one.
        long first = Long.parseLong(settingsDao.getId());

        assertEquals(first + 1, Long.parseLong(settingsDao.getId()));
    }

    @Test
    void propertyIsAddedReadAndUpdated() {
        // An unknown name reads as null with a count of 0.
        assertNull(settingsDao.getProperty("smtp_host"));
        assertEquals(0, settingsDao.getCount("smtp_host"));

        settingsDao.addNewProperty("smtp_host", "mail.example.com");
        settingsDao.updateProperty("smtp_host", "smtp.example.com");

        // There is still one row after an add plus an update, so updateProperty changes the value
        // in place rather than inserting a second row.
        assertEquals(1, settingsDao.getCount("smtp_host"));
        assertEquals("smtp.example.com", settingsDao.getProperty("smtp_host"));
    }

    @Test
    void dbVersionIsReadTheWayTheH2UpgradeReadsIt() {
        settingsDao.addNewProperty("db_version", "7");

        // Raw SQL on table PROPERTIES with columns NAME and VALUE; VALUE can only be used as a
        // name because of NON_KEYWORDS in the URL.
        String dbVersion = jdbi.withHandle(handle -> handle
                .createQuery("SELECT VALUE FROM PROPERTIES p WHERE p.NAME = 'db_version'")
                .mapTo(String.class).one());

        assertEquals("7", dbVersion);
    }

    @Test
    void templatesAreKeptPerVdbType() {
        settingsDao.addNewAdvancedParamTemplate("sga_target", "ORACLE");
        settingsDao.addNewAdvancedParamTemplate("processes", "ORACLE");
        settingsDao.addNewAdvancedParamTemplate("max_connections", "MYSQL");

        // The templates were inserted as sga_target then processes but are expected back sorted,
        // and the MYSQL template must not appear in the ORACLE list.
        assertEquals(Arrays.asList("processes", "sga_target"), settingsDao.getAllAdvancedParamTemplates("ORACLE"));
        assertEquals("sga_target", settingsDao.getAdvancedParamTemplate("sga_target", "ORACLE"));
        assertNull(settingsDao.getAdvancedParamTemplate("sga_target", "MYSQL"));
    }

    @Test
    void duplicateTemplateIsAUniqueKeyViolation() {
        settingsDao.addNewAdvancedParamTemplate("sga_target", "ORACLE");

        UnableToExecuteStatementException e = assertThrows(UnableToExecuteStatementException.class,
                () -> settingsDao.addNewAdvancedParamTemplate("sga_target", "ORACLE"));
        // AdvancedParamsService recognises an already existing template by this text
        assertTrue(e.getMessage().contains("Unique index or primary key violation"));
    }

    @Test
    void templateIsRenamedAndDeleted() {
        settingsDao.addNewAdvancedParamTemplate("sga_target", "ORACLE");

        settingsDao.updateAdvancedParamTemplate("sga_target", "pga_target", "ORACLE");

        assertEquals(Arrays.asList("pga_target"), settingsDao.getAllAdvancedParamTemplates("ORACLE"));
        // Delete returns the number of rows removed: 1 for the existing template, then 0 on the
        // second try.
        assertEquals(1, settingsDao.deleteAdvancedParamTemplate("pga_target", "ORACLE"));
        assertEquals(0, settingsDao.deleteAdvancedParamTemplate("pga_target", "ORACLE"));
    }
}
