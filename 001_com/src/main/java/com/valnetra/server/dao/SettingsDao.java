/*
 * Holds an H2 id sequence, a name/value properties table and the names of advanced parameter
 * templates per VDB type, accessed through Jdbi SQL-object methods. Writing a property is split
 * into an insert and an update, so callers check whether it exists with getCount first.
 * createSequences and createTables must run before any other method.
 */
package com.valnetra.server.dao;

import java.util.List;

import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/**
 * Application settings: the id sequence, the name/value properties (SMTP, AD, proxy, run mode, db_version ...)
 * and the advanced parameter templates per VDB type.
 */
public interface SettingsDao {

    String CREATE_SEQUENCE_ID = "CREATE SEQUENCE IF NOT EXISTS id_seq START WITH 1 INCREMENT BY 1; ";

    String CREATE_TABLE_PROPERTIES = "CREATE TABLE IF NOT EXISTS properties (" +
            "name               VARCHAR(255) PRIMARY KEY NOT NULL, " +
            "value              VARCHAR" +
            "); ";

    /**
     * The key spans name and vdb_type, so the same name can exist once for each VDB type.
     */
    String CREATE_TABLE_ADV_PARAM_TEMPLATES = "CREATE TABLE IF NOT EXISTS adv_param_templates (" +
            "name               VARCHAR(50) NOT NULL, " +
            "vdb_type           VARCHAR(50) NOT NULL, " +
            "PRIMARY KEY (name, vdb_type)" +
            "); ";

    String SELECT_FROM_ADV_PARAM_TEMPLATES = "SELECT adv_param_templates.name FROM adv_param_templates ";

    @SqlUpdate(CREATE_SEQUENCE_ID)
    void createSequences();

    @SqlUpdate(CREATE_TABLE_PROPERTIES + CREATE_TABLE_ADV_PARAM_TEMPLATES)
    void createTables();

    /**
     * Each call takes the next sequence number (1, 2, 3 and so on) and returns it as text.
     */
    @SqlQuery("SELECT NEXT VALUE FOR id_seq")
    String getId();

    // ------------------------------------------ PROPERTIES ----------------------------------------------------------

    @SqlQuery("SELECT properties.value FROM properties WHERE properties.name = :name")
    String getProperty(@Bind("name") String name);

    /**
     * name is the primary key, so the count is 0 or 1; callers use it to choose between
     * addNewProperty and updateProperty.
     */
    @SqlQuery("SELECT count(*) FROM properties WHERE properties.name = :name")
    long getCount(@Bind("name") String name);

    /**
     * Fails with a primary-key violation when the name already exists.
     */
    @SqlUpdate("INSERT INTO properties (name, value) VALUES (:name, :value)")
    int addNewProperty(@Bind("name") String name, @Bind("value") String value);

    /**
     * Returns 0 and stores nothing when no property has the name.
     */
    @SqlUpdate("UPDATE properties SET properties.value = :value WHERE properties.name = :name")
    int updateProperty(@Bind("name") String name, @Bind("value") String value);

    // ------------------------------------ ADVANCED PARAMETER TEMPLATES ----------------------------------------------

    @SqlUpdate("INSERT INTO adv_param_templates (name, vdb_type) VALUES (:name, :vdbType)")
    int addNewAdvancedParamTemplate(@Bind("name") String name, @Bind("vdbType") String vdbType);

    /**
     * Returns the name itself when the pair exists and null otherwise, so it works as an existence
     * check.
     */
    @SqlQuery(SELECT_FROM_ADV_PARAM_TEMPLATES +
            "WHERE adv_param_templates.name = :name AND adv_param_templates.vdb_type = :vdbType")
    String getAdvancedParamTemplate(@Bind("name") String name, @Bind("vdbType") String vdbType);

    @SqlQuery(SELECT_FROM_ADV_PARAM_TEMPLATES +
            "WHERE adv_param_templates.vdb_type = :vdbType ORDER BY adv_param_templates.name")
    List<String> getAllAdvancedParamTemplates(@Bind("vdbType") String vdbType);

    /**
     * Renaming to a name that already exists for the same VDB type violates the primary key.
     */
    @SqlUpdate("UPDATE adv_param_templates SET adv_param_templates.name = :newName " +
            "WHERE adv_param_templates.name = :name AND adv_param_templates.vdb_type = :vdbType")
    int updateAdvancedParamTemplate(@Bind("name") String name, @Bind("newName") String newName,
                                    @Bind("vdbType") String vdbType);

    /**
     * Returns 0 when the pair does not exist.
     */
    @SqlUpdate("DELETE FROM adv_param_templates " +
            "WHERE adv_param_templates.name = :name AND adv_param_templates.vdb_type = :vdbType")
    int deleteAdvancedParamTemplate(@Bind("name") String name, @Bind("vdbType") String vdbType);
}
