/*
 * Stores agents and their source databases in two linked tables and maps joined rows back into
 * GiAgent and SourceDatabase objects through Jdbi SQL object methods. createTables must run first:
 * it creates the tables, a delete trigger, and the ENCRYPTC, DECRYPTC and TOJSON aliases that the
 * later SQL calls by name. Secret columns go in through ENCRYPTC and come out through DECRYPTC,
 * while secrets nested in JSON parameter columns are decrypted in Java with Cipher after
 * deserialization. SourceDatabaseMapper reads columns by qualified label and tolerates missing
 * ones, so the same mapper serves both the full source query and the narrower agent joins, whose
 * rows AgentDatabaseReducer groups by agent id.
 */
package com.valnetra.server.dao;

import com.valnetra.server.ServerApp;
import com.valnetra.server.dao.functions.Cipher;
import com.valnetra.server.model.AWSParameters;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.MssqlAzureParameters;
import com.valnetra.server.model.MssqlRdsParameters;
import com.valnetra.server.model.MysqlRdsConnectivityParameters;
import com.valnetra.server.model.MysqlRdsParameters;
import com.valnetra.server.model.MysqlXtraBackupParameters;
import com.valnetra.server.model.OraclePitrParameters;
import com.valnetra.server.model.OracleRdsParameters;
import com.valnetra.server.model.PgNativeBackupParameters;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.VdbRefreshMetadata;
import com.valnetra.server.model.representation.SourceDetails4Role;
import com.valnetra.server.model.representation.response.OraclePdb;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.result.LinkedHashMapRowReducer;
import org.jdbi.v3.core.result.RowView;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.config.RegisterRowMappers;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.statement.UseRowReducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface SrcAgentDao extends AbstractAgentDao<GiAgent> {

    /**
     * The gi_agents table plus a unique index on (host, port), so a second agent with the same
     * host and port is rejected by the database. The id column holds at most 10 characters. The
     * mapper parses os as JSON into AgentOS, so the stored text must be JSON for that type.
     */
    String CREATE_TABLE_GI_AGENTS = "CREATE TABLE IF NOT EXISTS gi_agents ("
            + "id           VARCHAR(10) PRIMARY KEY NOT NULL, "
            + "host         VARCHAR(100) NOT NULL, "
            + "port         INT NOT NULL, "
            + "protocol     VARCHAR(10) NOT NULL, "
            + "os           VARCHAR(500), "
            + "name         VARCHAR(50) NOT NULL, "
            + "description  VARCHAR(255),"
            + "mountOpt     VARCHAR(500)); "
            + "CREATE UNIQUE INDEX IF NOT EXISTS HOST_N_PORT_INDEX_GI ON gi_agents (host, port); ";

    /**
     * Disables referential integrity because the agent row is deleted before the src_databases
     * rows that reference it through the foreign key; with integrity on, the first DELETE would
     * fail while dependent rows still exist. It is switched back on after COMMIT. deleteAgent
     * inlines the same text rather than using this constant.
     */
    String DELETE_GI_AGENT = "SET REFERENTIAL_INTEGRITY FALSE; " +
            "BEGIN TRANSACTION; " +
            "DELETE FROM gi_agents WHERE id = :id; " +
            "DELETE FROM src_databases WHERE gi_agent_id = :id; " +
            "COMMIT; " +
            "SET REFERENTIAL_INTEGRITY TRUE; ";

    /**
     * Same order and integrity switch as DELETE_GI_AGENT, but without a filter, so every agent and
     * every source database row is removed in one transaction.
     */
    String DELETE_ALL_GI_AGENTS = "SET REFERENTIAL_INTEGRITY FALSE; " +
            "BEGIN TRANSACTION; " +
            "DELETE FROM gi_agents; " +
            "DELETE FROM src_databases; " +
            "COMMIT; " +
            "SET REFERENTIAL_INTEGRITY TRUE; ";

    /**
     * Source databases, each tied to exactly one agent by gi_agent_id. Password columns hold the
     * ENCRYPTC output, not plain text, which is why their sizes differ from the login columns. The
     * *_parameters and refresh_schedule JSON columns are read back by SourceDatabaseMapper as a
     * JSON string whose text is itself JSON, so writers must store them in that wrapped form.
     */
    String CREATE_TABLE_SRC_DATABASES = "CREATE TABLE IF NOT EXISTS src_databases ("
            + "id                   VARCHAR(10) PRIMARY KEY NOT NULL, "
            + "gi_agent_id          VARCHAR(10) NOT NULL, "
            + "name                 VARCHAR(50), "
            + "description          VARCHAR(255), "
            + "version              VARCHAR(50), "
    		+ "db_user              VARCHAR(50), "
            + "db_password          VARCHAR(200), "
            + "new_db_password      VARCHAR(200), "
            + "sys_password         VARCHAR(200), "
            + "backup_login         VARCHAR(50), "
            + "backup_password      VARCHAR(400), "
            + "db_port              INT NOT NULL, "
            + "db_service           VARCHAR(1000), "
            + "os_user              VARCHAR(255), "
            + "db_sid               VARCHAR(50), "
            + "db_home_dir          VARCHAR(255), "
            + "instance_name        VARCHAR(255), "
            + "backup_path          VARCHAR(255), "
    		+ "parallel_process_no  INT NOT NULL, "
    		+ "type                 VARCHAR(50) COMMENT('LIVE or RMAN'), "
            + "refresh_schedule     JSON, "
            + "storage_type         VARCHAR(50) COMMENT('ISCSI or NFS'), "
    		+ "capacity_gb          INT, "
            + "storage_user         VARCHAR(50), "
            + "storage_password     VARCHAR(255), "
            + "iqn                  VARCHAR(255), "
            + "source_db_name       VARCHAR(50), "
            + "created_at           TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9), "
            + "aws_parameters       JSON, "
            + "oracle_rds_parameters  JSON, "
            + "oracle_pitr_parameters  JSON, "
    		+ "mssql_rds_parameters   JSON, "
    		+ "mssql_azure_parameters JSON, "
    		+ "mssql_vdb_user         VARCHAR(50), "
    		+ "mssql_vdb_password     VARCHAR(255), "
            + "compression            TINYINT, "
            + "encryption             BOOLEAN, "
            + "tns_alias              VARCHAR(10000), "
            + "is_local_backup_folder BOOLEAN, "
            + "is_copy_only_backup    BOOLEAN DEFAULT FALSE, "
            + "oracle_pdb_parameters  JSON, "
            + "mysql_xtra_backup_parameters JSON, "
            + "mysql_rds_parameters         JSON, "
            + "db_scan_enabled         BOOLEAN, "
            + "pg_native_backup_parameters JSON, "
            + "vdb_refresh_metadata  JSON, "
            + "FOREIGN KEY (gi_agent_id) references gi_agents(id)); ";

    /**
     * Shared select for the source database queries, joined to the owning agent. Each DECRYPTC
     * result is aliased with a quoted qualified name so the mapper reads the decrypted value under
     * the same "src_databases.x" label it uses for plain columns. The text ends in a space so
     * callers can append a WHERE clause directly. The inner JOIN drops any source whose agent row
     * is missing.
     */
    String SELECT_FROM_SRC_DATABASES = "SELECT src_databases.id, src_databases.gi_agent_id, "
            +"src_databases.name, src_databases.description, src_databases.version, "
    		+"src_databases.db_user, DECRYPTC(src_databases.db_password) AS \"src_databases.db_password\", "
            +"DECRYPTC(src_databases.new_db_password) AS \"src_databases.new_db_password\", "
            +"DECRYPTC(src_databases.sys_password) AS \"src_databases.sys_password\", "
            +"src_databases.backup_login, DECRYPTC(src_databases.backup_password) AS \"src_databases.backup_password\", "
            +"src_databases.db_port, src_databases.db_service, "
            +"src_databases.os_user, src_databases.db_sid, "
            +"src_databases.db_home_dir, src_databases.instance_name, "
            +"src_databases.backup_path, src_databases.type, "
            +"src_databases.parallel_process_no, src_databases.refresh_schedule, "
            +"src_databases.compression, src_databases.encryption, src_databases.tns_alias, "
            +"src_databases.is_copy_only_backup, src_databases.db_scan_enabled, "
            +"src_databases.storage_type, "
    		+"src_databases.capacity_gb, src_databases.storage_user, "
            +"DECRYPTC(src_databases.storage_password) AS \"src_databases.storage_password\", "
            +"src_databases.iqn, src_databases.source_db_name, src_databases.created_at, src_databases.aws_parameters, "
            +"src_databases.oracle_rds_parameters, src_databases.oracle_pitr_parameters, "
            +"src_databases.mssql_rds_parameters, src_databases.mssql_azure_parameters, "
            +"src_databases.mssql_vdb_user, DECRYPTC(src_databases.mssql_vdb_password) AS \"src_databases.mssql_vdb_password\", "
            +"src_databases.is_local_backup_folder, "
            +"src_databases.oracle_pdb_parameters, "
            +"src_databases.mysql_xtra_backup_parameters, "
            +"src_databases.mysql_rds_parameters, "
            +"src_databases.pg_native_backup_parameters, "
            +"src_databases.vdb_refresh_metadata, "
            +"gi_agents.id, gi_agents.host, gi_agents.port, "
            +"gi_agents.protocol, gi_agents.os, "
            +"gi_agents.name, gi_agents.description, gi_agents.mountOpt "
            +"FROM src_databases JOIN gi_agents "
            +"ON src_databases.gi_agent_id = gi_agents.id ";

    /**
     * Named parameters are bound from SourceDatabase bean properties; secret fields pass through
     * ENCRYPTC before storage. The bean's agentId, encryptionEnabled and copyOnlyBackup properties
     * feed the gi_agent_id, encryption and is_copy_only_backup columns.
     */
    String ADD_NEW_SOURCE_DB = "INSERT INTO src_databases (id, gi_agent_id, " +
            "name, description, version, db_user, db_password, new_db_password, sys_password, " +
            "backup_login, backup_password, db_port, db_service, os_user, db_sid, " +
            "db_home_dir, instance_name, backup_path, type, parallel_process_no, refresh_schedule, " +
            "storage_type, capacity_gb, storage_user, storage_password, iqn, source_db_name, " +
            "aws_parameters, oracle_rds_parameters, oracle_pitr_parameters, mssql_rds_parameters, mssql_azure_parameters, " +
    		"mssql_vdb_user, mssql_vdb_password, " +
            "compression, encryption, tns_alias, is_local_backup_folder, " +
            "is_copy_only_backup, oracle_pdb_parameters, " +
            "mysql_xtra_backup_parameters, mysql_rds_parameters, " +
            "db_scan_enabled, pg_native_backup_parameters, vdb_refresh_metadata) VALUES " +
            "(:id, :agentId, :name, :description, :version, :dbUser, ENCRYPTC(:dbPassword), ENCRYPTC(:newDbPassword), ENCRYPTC(:sysPassword), :backupLogin, " +
            "ENCRYPTC(:backupPassword), :dbPort, :dbService, :osUser, :dbSid, " +
            ":dbHomeDir, :instanceName, :backupPath, :type, :parallelProcessNo, :refreshSchedule, " +
            ":storageType, :capacityGB, :storageUser, ENCRYPTC(:storagePassword), :iqn, :sourceDbName, " +
            ":awsParameters, :oracleRdsParameters, :oraclePitrParameters, :mssqlRdsParameters, :mssqlAzureParameters, " +
    		":mssqlVdbUser, ENCRYPTC(:mssqlVdbPassword), " +
            ":compression, :encryptionEnabled, :tnsAlias, :isLocalBackupFolder, :copyOnlyBackup, " +
            ":oraclePdbParameters, :mysqlXtraBackupParameters, " +
            ":mysqlRdsParameters, :dbScanEnabled, :pgNativeBackupParameters, :vdbRefreshMetadata)";

    /**
     * Carries no WHERE clause of its own; updateSourceDatabase appends one by id, and any other
     * use must do the same or every row is overwritten. The id and created_at columns are not set,
     * and secrets are re-encrypted from the bean's plain values on every update.
     */
    String UPDATE_SOURCE_DBS = "UPDATE src_databases set " +
            "src_databases.gi_agent_id = :agentId, src_databases.name = :name, " +
            "src_databases.description = :description, src_databases.version = :version, " +
            "src_databases.db_user = :dbUser, src_databases.db_password = ENCRYPTC(:dbPassword), " +
            "src_databases.new_db_password = ENCRYPTC(:newDbPassword), " +
            "src_databases.sys_password = ENCRYPTC(:sysPassword), " +
            "src_databases.backup_login = :backupLogin, src_databases.backup_password = ENCRYPTC(:backupPassword), " +
            "src_databases.db_port = :dbPort, src_databases.db_service = :dbService, " +
            "src_databases.os_user = :osUser, src_databases.db_sid = :dbSid, " +
            "src_databases.db_home_dir = :dbHomeDir, src_databases.instance_name = :instanceName, " +
            "src_databases.backup_path = :backupPath, src_databases.type = :type, " +
            "src_databases.parallel_process_no = :parallelProcessNo, src_databases.refresh_schedule = :refreshSchedule, " +
            "src_databases.storage_type = :storageType, src_databases.capacity_gb = :capacityGB, " +
    		"src_databases.storage_user = :storageUser,  " +
            "src_databases.storage_password = ENCRYPTC(:storagePassword), src_databases.iqn = :iqn, src_databases.source_db_name = :sourceDbName, " +
            "src_databases.aws_parameters = :awsParameters, src_databases.oracle_rds_parameters = :oracleRdsParameters, " +
            "src_databases.oracle_pitr_parameters = :oraclePitrParameters, " +
            "src_databases.mssql_rds_parameters = :mssqlRdsParameters, " +
    		"src_databases.mssql_azure_parameters = :mssqlAzureParameters, " +
            "src_databases.mysql_xtra_backup_parameters = :mysqlXtraBackupParameters, " +
            "src_databases.mysql_rds_parameters = :mysqlRdsParameters, " +
    		"src_databases.mssql_vdb_user = :mssqlVdbUser, " +
            "src_databases.compression = :compression, src_databases.encryption = :encryptionEnabled, " +
            "src_databases.tns_alias = :tnsAlias, " +
            "src_databases.is_copy_only_backup = :copyOnlyBackup, " +
            "src_databases.oracle_pdb_parameters = :oraclePdbParameters, " +
    		"src_databases.mssql_vdb_password = ENCRYPTC(:mssqlVdbPassword), " +
            "src_databases.is_local_backup_folder = :isLocalBackupFolder, " +
            "src_databases.db_scan_enabled = :dbScanEnabled, " +
            "src_databases.pg_native_backup_parameters = :pgNativeBackupParameters, " +
            "src_databases.vdb_refresh_metadata = :vdbRefreshMetadata ";

    /**
     * Registers a per-row trigger after each delete on src_databases, so it fires for
     * deleteSourceDatabase, deleteAllSourceDatabases and the source rows removed by the agent
     * deletes.
     */
    String CREATE_TRIGGER_ON_DELETE_SRC_DATABASES = "CREATE TRIGGER IF NOT EXISTS TRG_DELETE_SRC_DATABASES AFTER DELETE ON src_databases " +
            "FOR EACH ROW CALL \"com.valnetra.server.dao.triggers.OnSrcDbDeleteTrigger\"; ";

    /**
     * Binds the SQL name ENCRYPTC to a static Java method; the insert and update statements depend
     * on this alias existing.
     */
    String CREATE_FUNCTION_ENCRYPT = "CREATE ALIAS IF NOT EXISTS ENCRYPTC FOR \"com.valnetra.server.services.EncryptionService.encryptDbValueWithBackwardCompatibility\"; ";

    /**
     * Binds DECRYPTC, used by every select that returns password columns; those queries fail if
     * createTables has not run.
     */
    String CREATE_FUNCTION_DECRYPT = "CREATE ALIAS IF NOT EXISTS DECRYPTC FOR \"com.valnetra.server.services.EncryptionService.decryptDbValueWithBackwardCompatibility\"; ";

    /**
     * Registers TOJSON for use in SQL; no statement in this interface calls it.
     */
    String CREATE_FUNCTION_JSON_SERIALIZER = "CREATE ALIAS IF NOT EXISTS TOJSON FOR \"com.valnetra.server.dao.functions.JsonTransformer.toJsonNode\"; ";

    /**
     * Order matters: gi_agents must exist before src_databases because of its foreign key, and the
     * trigger needs src_databases. Every statement uses IF NOT EXISTS, so repeated startup calls
     * leave existing tables and data as they are.
     */
    @SqlUpdate(CREATE_TABLE_GI_AGENTS
               + CREATE_TABLE_SRC_DATABASES
               + CREATE_TRIGGER_ON_DELETE_SRC_DATABASES
               + CREATE_FUNCTION_ENCRYPT
               + CREATE_FUNCTION_DECRYPT
               + CREATE_FUNCTION_JSON_SERIALIZER)
    void createTables();

    /**
     * Returns the number of inserted rows, 1 on success; a duplicate id or duplicate (host, port)
     * raises a constraint error instead.
     */
    @Override
    @SqlUpdate("INSERT INTO gi_agents (id, host, port, protocol, os, name, description, mountOpt) " +
            "VALUES (:id, :host, :port, :protocol, :agentOs, :name, :description, :mountOpt)")
    int addAgent(@BindBean GiAgent giAgent);

    /**
     * host and os are not updated, so the (host, port) pair can change only through its port. The
     * result is 0 when no agent has the given id.
     */
    @Override
    @SqlUpdate("UPDATE gi_agents SET " +
            "gi_agents.port = :port, " +
            "gi_agents.protocol = :protocol, " +
            "gi_agents.name = :name, " +
            "gi_agents.description = :description, " +
            "gi_agents.mountOpt = :mountOpt  " +
            "WHERE gi_agents.id = :id")
    int updateAgent(@BindBean GiAgent giAgent);

    /**
     * The LEFT JOIN keeps agents with no source databases as one row with null src_databases
     * columns, which the reducer then skips. The JSON parameter and mssql_vdb columns are not
     * selected, so SourceDatabaseMapper hits its missing-column paths and leaves those fields null
     * on these objects.
     */
    @Override
    @SqlQuery("SELECT gi_agents.id, gi_agents.host, gi_agents.port, " +
            "gi_agents.protocol, gi_agents.os, " +
            "gi_agents.name, gi_agents.description, gi_agents.mountOpt, " +
            "src_databases.id, src_databases.gi_agent_id, src_databases.name, " +
            "src_databases.description, src_databases.version, " +
            "src_databases.db_user, DECRYPTC(src_databases.db_password) AS \"src_databases.db_password\", " +
            "DECRYPTC(src_databases.new_db_password) AS \"src_databases.new_db_password\", " +
            "DECRYPTC(src_databases.sys_password) AS \"src_databases.sys_password\", " +
            "src_databases.backup_login, DECRYPTC(src_databases.backup_password) AS \"src_databases.backup_password\", " +
            "src_databases.db_port, src_databases.db_service, " +
            "src_databases.os_user, src_databases.db_sid, " +
            "src_databases.db_home_dir, src_databases.instance_name, " +
            "src_databases.backup_path, " +
            "src_databases.type, src_databases.parallel_process_no, src_databases.refresh_schedule, " +
            "src_databases.storage_type, src_databases.capacity_gb, " +
    		"src_databases.storage_user, " +
            "DECRYPTC(src_databases.storage_password) AS \"src_databases.storage_password\", " +
            "src_databases.iqn, src_databases.source_db_name, " +
            "src_databases.created_at, src_databases.compression, src_databases.encryption, " +
            "src_databases.tns_alias, src_databases.is_local_backup_folder, src_databases.is_copy_only_backup, src_databases.db_scan_enabled " +
            "FROM gi_agents LEFT JOIN src_databases " +
            "ON src_databases.gi_agent_id = gi_agents.id")
    @RegisterRowMappers({ @RegisterRowMapper(GiAgentMapper.class), @RegisterRowMapper(SourceDatabaseMapper.class) })
    @UseRowReducer(AgentDatabaseReducer.class)
    List<GiAgent> getAllAgents();

    @SqlQuery("SELECT gi_agents.id, gi_agents.host, gi_agents.port, " +
            "gi_agents.protocol, gi_agents.os, " +
            "gi_agents.name, gi_agents.description, gi_agents.mountOpt " +
            "FROM gi_agents " +
            "WHERE id IN (<idList>)")
    @RegisterRowMapper(GiAgentMapper.class)
    List<GiAgent> getAllAgentsByIds(@BindList("idList") List<String> idList);

    /**
     * Same join and column set as getAllAgents filtered to one agent; the reducer collapses its
     * rows into one GiAgent, and the result is null when no agent matches.
     */
    @Override
    @SqlQuery("SELECT gi_agents.id, gi_agents.host, gi_agents.port, " +
            "gi_agents.protocol, gi_agents.os, " +
            "gi_agents.name, gi_agents.description, gi_agents.mountOpt, " +
            "src_databases.id, src_databases.gi_agent_id, src_databases.name, " +
            "src_databases.description, src_databases.version, " +
            "src_databases.db_user, DECRYPTC(src_databases.db_password) AS \"src_databases.db_password\", " +
            "DECRYPTC(src_databases.new_db_password) AS \"src_databases.new_db_password\", " +
            "DECRYPTC(src_databases.sys_password) AS \"src_databases.sys_password\", " +
            "src_databases.backup_login,  DECRYPTC(src_databases.backup_password) AS \"src_databases.backup_password\", " +
            "src_databases.db_port, src_databases.db_service, " +
            "src_databases.os_user, src_databases.db_sid, " +
            "src_databases.db_home_dir, src_databases.instance_name, " +
            " src_databases.backup_path, " +
            "src_databases.type, src_databases.parallel_process_no, src_databases.refresh_schedule, " +
            "src_databases.storage_type, src_databases.capacity_gb, " +
    		"src_databases.storage_user, " +
            "DECRYPTC(src_databases.storage_password) AS \"src_databases.storage_password\", " +
            "src_databases.iqn, src_databases.source_db_name, " +
            "src_databases.compression, src_databases.encryption, " +
            "src_databases.tns_alias, src_databases.is_copy_only_backup, src_databases.created_at, " +
            "src_databases.is_local_backup_folder, " +
            "src_databases.db_scan_enabled " +
            "FROM gi_agents LEFT JOIN src_databases " +
            "ON src_databases.gi_agent_id = gi_agents.id " +
            "WHERE gi_agents.id = :agentId")
    @RegisterRowMappers({ @RegisterRowMapper(GiAgentMapper.class), @RegisterRowMapper(SourceDatabaseMapper.class) })
    @UseRowReducer(AgentDatabaseReducer.class)
    GiAgent getAgent(@Bind("agentId") String agentId);

    /**
     * Same statements as DELETE_GI_AGENT. The returned count comes from the multi-statement
     * execution, so it may not equal the number of agents deleted.
     */
    @Override
    @SqlUpdate("SET REFERENTIAL_INTEGRITY FALSE; " +
            "BEGIN TRANSACTION; " +
            "DELETE FROM gi_agents WHERE id = :id; " +
            "DELETE FROM src_databases WHERE gi_agent_id = :id; " +
            "COMMIT; " +
            "SET REFERENTIAL_INTEGRITY TRUE; ")
    int deleteAgent(@Bind("id") String id);

    /**
     * Same statements as DELETE_ALL_GI_AGENTS, clearing both tables with the integrity switch
     * around the transaction.
     */
    @Override
    @SqlUpdate("SET REFERENTIAL_INTEGRITY FALSE; " +
            "BEGIN TRANSACTION; " +
            "DELETE FROM gi_agents; " +
            "DELETE FROM src_databases; " +
            "COMMIT; " +
            "SET REFERENTIAL_INTEGRITY TRUE; ")
    int deleteAllAgents();

    /**
     * Inserts one row from the bean; the id must be set by the caller, since the table has no
     * generated key.
     */
    @SqlUpdate(ADD_NEW_SOURCE_DB)
    int addSourceDatabase(@BindBean SourceDatabase sourceDatabase);


    /**
     * Restricts UPDATE_SOURCE_DBS to one id; returns 0 when no row has that id.
     */
    @SqlUpdate(UPDATE_SOURCE_DBS + " WHERE src_databases.id = :id")
    int updateSourceDatabase(@BindBean SourceDatabase sourceDatabase);

    /**
     * Deletes only the source row; the owning agent row is untouched and the delete trigger fires
     * once.
     */
    @SqlUpdate("DELETE FROM src_databases WHERE id = :id")
    int deleteSourceDatabase(@Bind("id") String id);

    /**
     * Removes every source database but no agents, firing the delete trigger once per row.
     */
    @SqlUpdate("DELETE FROM src_databases")
    int deleteAllSourceDatabases();

    /**
     * Returns every source that has an agent row, each with its own GiAgent copy built by the
     * mapper.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES)
    @RegisterRowMapper(SourceDatabaseMapper.class)
    List<SourceDatabase> getAllSourceDatabases();

    /**
     * Returns null when no source has the given id.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE src_databases.id = :sourceDatabaseId")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabase(@Bind("sourceDatabaseId") String sourceDatabaseId);

    /**
     * Same empty-list rule as getAllAgentsByIds applies to idList.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE src_databases.id IN (<idList>)")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    List<SourceDatabase> getSourceDatabasesByIds(@BindList("idList") List<String> idList);

    /**
     * Filters on the foreign key column, so an unknown agent id gives an empty list.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE gi_agent_id = :agentId")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    List<SourceDatabase> getSourceDatabasesByAgent(@Bind("agentId") String agentId);

    /**
     * name has no unique constraint, so several sources may match while this returns a single
     * object, or null when none does.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE src_databases.name = :name")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabaseByName(@Bind("name") String name);

    /**
     * Matches the agent host together with the database port and service; the host is compared as
     * stored on the agent, not on the source.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE gi_agents.host = :host AND src_databases.db_port = :port AND src_databases.db_service = :db_service")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabaseByHostPortService(@Bind("host") String host, @Bind("port") int port, @Bind("db_service") String dbService);

    /**
     * Ignores service and SID, so it matches any source on that host and port.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE gi_agents.host = :host AND src_databases.db_port = :port")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabaseByHostPort(@Bind("host") String host, @Bind("port") int port);

    /**
     * Narrows host and port by db_sid rather than by service.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE gi_agents.host = :host AND src_databases.db_port = :port AND src_databases.db_sid = :db_sid")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabaseByHostPortOrasid(@Bind("host") String host, @Bind("port") int port, @Bind("db_sid") String dbSid);

    /**
     * Requires host, port, instance_name and db_sid to match; a null instance_name in the table
     * never equals a bound value, so such rows are not found.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE gi_agents.host = :host AND src_databases.db_port = :port AND " +
            "src_databases.instance_name = :instance_name AND src_databases.db_sid = :db_sid")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabaseByHostPortInstanceNameDbName(@Bind("host") String host,
                                                                 @Bind("port") int port,
                                                                 @Bind("instance_name") String instanceName,
                                                                 @Bind("db_sid") String dbSid);
    
    /**
     * The leading space keeps the appended WHERE apart from the shared select. The IS NOT NULL
     * tests apply to the stored encrypted values, before DECRYPTC.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + " WHERE src_databases.storage_type = 'ISCSI' AND src_databases.storage_user IS NOT NULL AND src_databases.storage_password IS NOT NULL ")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    List<SourceDatabase> getSourceDatabasesWithIscsiStorageSecurity();

    /**
     * Lists sources granted to one role. The correlated subquery counts volumes linked to that
     * same role that are also this source's GI volume. Example: role R, volume V with type
     * starting "GI" and parent S, and a ROLES_VOLUMES row (V, R) give a count of 1, so gi_access
     * is TRUE. With no GI volume, vol.id is null, the count is 0 and gi_access is FALSE.
     */
    @SqlQuery("SELECT DISTINCT src.id id, src.name name, src.description description, vol.name gi_name, " +
    		"CASE WHEN (SELECT count(volume.id) FROM VOLUMES volume " +
    			"INNER JOIN ROLES_VOLUMES role_v ON volume.id = role_v.VOLUME_ID AND role_v.ROLE_ID = :roleId AND volume.id = vol.id) > 0 then TRUE else FALSE end AS gi_access " +
    		"FROM SRC_DATABASES src " +
    		"INNER JOIN ROLES_SRCDBS role_src ON src.ID = role_src.SRC_DB_ID " +
    		"LEFT JOIN VOLUMES vol ON vol.PARENT_ID = src.ID AND vol.TYPE LIKE 'GI%' " +
    		"WHERE role_src.ROLE_ID = :roleId")
    @RegisterRowMapper(SourceDetails4RoleMapper.class)
    List<SourceDetails4Role> getSourceDetailsByRoleId(@Bind("roleId") String roleId);
    
    /**
     * Reaches sources through every role the user holds, so one source may appear through several
     * roles; DISTINCT collapses identical rows. gi_access is TRUE when any role of the same user
     * is linked to the source's GI volume.
     */
    @SqlQuery("SELECT DISTINCT src.id id, src.name name, src.description description, vol.name gi_name, " +
    		"CASE WHEN (SELECT count(volume.id) FROM VOLUMES volume " +
    			"INNER JOIN ROLES_VOLUMES role_v ON volume.id = role_v.VOLUME_ID " +
    			"INNER JOIN ROLES_USERS role_u ON role_u.ROLE_ID = role_v.ROLE_ID AND role_u.USER_ID = :userId " +
    				"WHERE volume.id = vol.id) > 0 then TRUE else FALSE end AS gi_access " +
    		"FROM SRC_DATABASES src " +
    		"INNER JOIN ROLES_SRCDBS role_src ON src.ID = role_src.SRC_DB_ID " +
    		"INNER JOIN ROLES_USERS role_user ON role_user.ROLE_ID = role_src.ROLE_ID " +
    		"LEFT JOIN VOLUMES vol ON vol.PARENT_ID = src.ID AND vol.TYPE LIKE 'GI%' " +
    		"WHERE role_user.USER_ID = :userId")
    @RegisterRowMapper(SourceDetails4RoleMapper.class)
    List<SourceDetails4Role> getSourceDetailsByUserId(@Bind("userId") String userId);
    
    /**
     * The unfiltered form: only sources granted to a role that has at least one user appear, and
     * gi_access is TRUE when the GI volume is linked to any role that has any user.
     */
    @SqlQuery("SELECT DISTINCT src.id id, src.name name, src.description description, vol.name gi_name, " +
    		"CASE WHEN (SELECT count(volume.id) FROM VOLUMES volume " +
    			"INNER JOIN ROLES_VOLUMES role_v ON volume.id = role_v.VOLUME_ID " +
    			"INNER JOIN ROLES_USERS role_u ON role_u.ROLE_ID = role_v.ROLE_ID " +
    				"WHERE volume.id = vol.id) > 0 then TRUE else FALSE end AS gi_access " +
    		"FROM SRC_DATABASES src " +
    		"INNER JOIN ROLES_SRCDBS role_src ON src.ID = role_src.SRC_DB_ID " +
    		"INNER JOIN ROLES_USERS role_user ON role_user.ROLE_ID = role_src.ROLE_ID " +
    		"LEFT JOIN VOLUMES vol ON vol.PARENT_ID = src.ID AND vol.TYPE LIKE 'GI%'")
    @RegisterRowMapper(SourceDetails4RoleMapper.class)
    List<SourceDetails4Role> getSourceDetails();

    /**
     * Host is not unique on its own, since only (host, port) is indexed, so this returns every
     * agent on that host without source databases.
     */
    @SqlQuery("SELECT gi_agents.id, gi_agents.host, gi_agents.port, " +
            "gi_agents.protocol, gi_agents.os, " +
            "gi_agents.name, gi_agents.description, gi_agents.mountOpt " +
            "FROM GI_AGENTS gi_agents " +
            "WHERE gi_agents.host = :host")
    @RegisterRowMapper(GiAgentMapper.class)
    List<GiAgent> getGiAgentsByHost(@Bind("host") String host);

    /**
     * Reads unqualified column labels, so it fits the agent-only queries and the reducer's agent
     * lookup in the joined ones.
     */
    class GiAgentMapper implements RowMapper<GiAgent> {
        private static final Logger logger = LoggerFactory.getLogger(GiAgentMapper.class);

        @Override
        public GiAgent map(ResultSet rs, StatementContext ctx) throws SQLException {
            // Stays null when the os JSON cannot be parsed, so callers can receive null entries.
            GiAgent giAgent = null;
            try {
                // A new ObjectMapper is built per row to parse os into AgentOS, rather than the
                // shared ServerApp mapper used elsewhere in this file.
                giAgent = new GiAgent(
                        rs.getString("id"),
                        rs.getString("host"),
                        rs.getInt("port"),
                        rs.getString("protocol"),
                        (new ObjectMapper()).readValue(rs.getString("os"), AgentOS.class),
                        "", rs.getString("name"),
                        rs.getString("description"),
                        rs.getString("mountOpt"),
                        new AgentProperties());
            } catch (JsonProcessingException e) {
                // Only the message is logged and the row maps to null instead of failing the
                // query.
                logger.error(e.getMessage());
            }
            return giAgent;
        }
    }

    /**
     * Builds a SourceDatabase and its own GiAgent from one joined row. Optional and JSON columns
     * are read through helpers that swallow missing-column errors, which lets the agent queries
     * reuse this mapper though they select fewer columns.
     */
    class SourceDatabaseMapper implements RowMapper<SourceDatabase> {
        private static final Logger logger = LoggerFactory.getLogger(SourceDatabaseMapper.class);
        @Override
        public SourceDatabase map(ResultSet rs, StatementContext ctx) throws SQLException {
            // JDBC getInt and getBoolean turn SQL NULL into 0 and false, so db_port,
            // parallel_process_no and the boolean flags cannot tell null from those values.
            // is_local_backup_folder is read with getObject so a null there stays null.
            SourceDatabase sourceDatabase = new SourceDatabase(rs.getString("src_databases.id"),
                    rs.getString("src_databases.gi_agent_id"),
                    rs.getString("src_databases.name"),
                    rs.getString("src_databases.description"),
                    rs.getString("src_databases.version"),
            		rs.getString("src_databases.db_user"),
                    rs.getString("src_databases.db_password"),
                    rs.getString("src_databases.new_db_password"),
                    rs.getString("src_databases.sys_password"),
                    rs.getString("src_databases.backup_login"),
                    rs.getString("src_databases.backup_password"),
                    rs.getInt("src_databases.db_port"),
                    rs.getString("src_databases.db_service"),
                    rs.getString("src_databases.os_user"),
                    rs.getString("src_databases.db_sid"),
                    rs.getString("src_databases.db_home_dir"),
                    rs.getString("src_databases.instance_name"),
                    rs.getString("src_databases.backup_path"),
                    (Boolean)rs.getObject("src_databases.is_local_backup_folder"),
                    rs.getString("src_databases.type"),
                    rs.getInt("src_databases.parallel_process_no"),
                    rs.getBoolean("src_databases.compression"),
                    rs.getBoolean("src_databases.encryption"),
                    rs.getBoolean("src_databases.db_scan_enabled"),
                    rs.getString("src_databases.tns_alias"),
                    rs.getBoolean("src_databases.is_copy_only_backup"));
            // Read by label, so any query using this mapper must select created_at or the whole
            // row fails with SQLException.
            sourceDatabase.setCreatedAt(rs.getTimestamp("src_databases.created_at"));
            sourceDatabase.setStorageType(rs.getString("src_databases.storage_type"));
            // A null capacity_gb becomes 0 here.
            sourceDatabase.setCapacityGB(rs.getInt("src_databases.capacity_gb"));
            sourceDatabase.setStorageUser(rs.getString("src_databases.storage_user"));
            sourceDatabase.setStoragePassword(rs.getString("src_databases.storage_password"));
            sourceDatabase.setIqn(rs.getString("src_databases.iqn"));
            sourceDatabase.setSourceDbName(rs.getString("src_databases.source_db_name"));
            // Unlike the parameter columns, refresh_schedule is read directly, so a query that
            // omits it fails instead of skipping it.
            String refreshScheduleData = rs.getString("src_databases.refresh_schedule");
            if (!Utils.isEmpty(refreshScheduleData)) {
                ObjectMapper mapper = ServerApp.getObjectMapper();
                try {
                    // The column holds a JSON string whose text is JSON. Example: stored
                    // "\"{\\\"x\\\":1}\"" parses to a text node, asText() yields {"x":1}, and the
                    // second readTree gives the object. The cast fails for a non-object, and that
                    // is caught below.
                    JsonNode jsonRefreshScheduleData = mapper.readTree(mapper.readTree(refreshScheduleData).asText());
                    sourceDatabase.setRefreshSchedule((ObjectNode) jsonRefreshScheduleData);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }

            }
            // Built from gi_agents.* labels; the reducer replaces this copy with the shared agent
            // instance for its rows.
            GiAgent giAgent = null;
            try {
                giAgent = new GiAgent(
                        rs.getString("gi_agents.id"),
                        rs.getString("gi_agents.host"),
                        rs.getInt("gi_agents.port"),
                        rs.getString("gi_agents.protocol"),
                        (new ObjectMapper()).readValue(rs.getString("gi_agents.os"), AgentOS.class),
                        "", rs.getString("gi_agents.name"),
                        rs.getString("gi_agents.description"),
                        rs.getString("gi_agents.mountOpt"),
                        new AgentProperties());
            } catch (JsonProcessingException e) {
                logger.error(e.getMessage());
            }
            // May set null when the os JSON failed to parse.
            sourceDatabase.setAgent(giAgent);

            // Null when the column is missing, empty or unparsable; otherwise its two credentials
            // are passed through Cipher.decrypt, since they are stored encrypted inside the JSON
            // rather than through DECRYPTC.
            AWSParameters awsParameters = deserializeJsonValue(rs, AWSParameters.class, "src_databases.aws_parameters");
            if (awsParameters != null) {
            	awsParameters.setCredentialsAccessKeyId(Cipher.decrypt(awsParameters.getCredentialsAccessKeyId()));
            	awsParameters.setCredentialsSecretAccessKey(Cipher.decrypt(awsParameters.getCredentialsSecretAccessKey()));
            }
            
            sourceDatabase.setAwsParameters(awsParameters);

            // Only the password inside the Oracle RDS parameters is stored encrypted and decrypted
            // here.
            OracleRdsParameters oracleRdsParameters = deserializeJsonValue(rs, OracleRdsParameters.class, "src_databases.oracle_rds_parameters");
            if (oracleRdsParameters != null) {
            	oracleRdsParameters.setPassword(Cipher.decrypt(oracleRdsParameters.getPassword()));
            }
            
            sourceDatabase.setOracleRdsParameters(oracleRdsParameters);

            // Set only when present, leaving whatever the SourceDatabase constructor assigned when
            // the column is empty; no field inside is decrypted.
            OraclePitrParameters oraclePitrParameters = deserializeJsonValue(rs, OraclePitrParameters.class, "src_databases.oracle_pitr_parameters");
            
            if (oraclePitrParameters != null) {
            	sourceDatabase.setOraclePitrParameters(oraclePitrParameters);
            }
            
            // Decrypts only the password of the MSSQL RDS parameters.
            MssqlRdsParameters mssqlRdsParameters = deserializeJsonValue(rs, MssqlRdsParameters.class, "src_databases.mssql_rds_parameters");
            if (mssqlRdsParameters != null) {
            	mssqlRdsParameters.setPassword(Cipher.decrypt(mssqlRdsParameters.getPassword()));
            }
            
            sourceDatabase.setMssqlRdsParameters(mssqlRdsParameters);

            // The SAS token is the one encrypted field in the Azure parameters.
            MssqlAzureParameters mssqlAzureParameters = deserializeJsonValue(rs, MssqlAzureParameters.class, "src_databases.mssql_azure_parameters");
            if (mssqlAzureParameters != null) {
            	mssqlAzureParameters.setSasToken(Cipher.decrypt(mssqlAzureParameters.getSasToken()));
            }
            
            sourceDatabase.setMssqlAzureParameters(mssqlAzureParameters);

            // getOrDefault returns null when these columns are absent, as in the agent joins; the
            // password is already decrypted by DECRYPTC in the shared select.
            sourceDatabase.setMssqlVdbUser(getOrDefault("src_databases.mssql_vdb_user", rs, null));
            sourceDatabase.setMssqlVdbPassword(getOrDefault("src_databases.mssql_vdb_password", rs, null));


            // Inlines the same wrapped-string decoding as deserializeJsonValue because the target
            // is a generic list, not a plain class.
            try {
                String pdbValues = rs.getString("src_databases.oracle_pdb_parameters");
                if (!Utils.isEmpty(pdbValues)) {
                    try {
                    	ObjectMapper mapper = ServerApp.getObjectMapper();
                        // Unwraps the stored string to the JSON array text and parses it as a
                        // tree.
                        JsonNode arrayNode = mapper.readTree(mapper.readTree(pdbValues).asText());
                        // The TypeReference keeps the element type, so the list holds OraclePdb
                        // objects rather than maps; the tree is turned back into text for
                        // readValue.
                        List<OraclePdb> deserializedPdbList = mapper.readValue(arrayNode.toString(), new TypeReference<List<OraclePdb>>(){});
                        sourceDatabase.setOraclePdbParameters(deserializedPdbList);
                    } catch (Exception e) {
                        logger.error("Could not deserialize json array for property for column src_databases.oracle_pdb_parameters", e);
                    }
                }

            } catch (SQLException e) {
                // SQLException from getString means the query did not select this column, which
                // the agent queries never do, so it is logged at debug only.
                logger.debug("Column oracle_pdb_parameters doesn't exist");
            } catch (Exception e) {
                logger.error("Could not deserialize json property value due to exception", e);
            }

            // Both the source password and the VDB password in the xtrabackup parameters are
            // decrypted.
            MysqlXtraBackupParameters mysqlXtraBackupParameters = deserializeJsonValue(rs, MysqlXtraBackupParameters.class, "src_databases.mysql_xtra_backup_parameters");

            if (mysqlXtraBackupParameters != null) {
            	mysqlXtraBackupParameters.setPassword(Cipher.decrypt(mysqlXtraBackupParameters.getPassword()));
                mysqlXtraBackupParameters.setVdbPassword(Cipher.decrypt(mysqlXtraBackupParameters.getVdbPassword()));
            }
            
            sourceDatabase.setMysqlXtraBackupParameters(mysqlXtraBackupParameters);
            
            // Decrypts the top-level passwords, then those in the optional master and replica
            // connectivity blocks, each checked for null separately.
            MysqlRdsParameters mysqlRdsParameters = deserializeJsonValue(rs, MysqlRdsParameters.class, "src_databases.mysql_rds_parameters");

            if (mysqlRdsParameters != null) {
            	mysqlRdsParameters.setDbPassword(Cipher.decrypt(mysqlRdsParameters.getDbPassword()));
            	mysqlRdsParameters.setVdbPassword(Cipher.decrypt(mysqlRdsParameters.getVdbPassword()));
                
                MysqlRdsConnectivityParameters masterConnectivityParameters = mysqlRdsParameters.getMasterConnectivityParameters();
                if (masterConnectivityParameters != null) {
                	masterConnectivityParameters.setDbPassword(Cipher.decrypt(masterConnectivityParameters.getDbPassword()));
                }
                
                MysqlRdsConnectivityParameters replicaConnectivityParameters = mysqlRdsParameters.getReplicaConnectivityParameters();
                if (replicaConnectivityParameters != null) {
                	replicaConnectivityParameters.setDbPassword(Cipher.decrypt(replicaConnectivityParameters.getDbPassword()));
                }
            }

            sourceDatabase.setMysqlRdsParameters(mysqlRdsParameters);
            
            PgNativeBackupParameters pgNativeBackupParameters = deserializeJsonValue(rs, PgNativeBackupParameters.class, "src_databases.pg_native_backup_parameters");
            
            if (pgNativeBackupParameters != null) {
            	// Assumes both the source and staging parameter blocks are present; a null one
            	// throws a NullPointerException out of map, as it is not caught here.
            	pgNativeBackupParameters.getSourceDbParameters().setDbPassword(Cipher.decrypt(pgNativeBackupParameters.getSourceDbParameters().getDbPassword()));
            	pgNativeBackupParameters.getStagingDbParameters().setVdbPassword(Cipher.decrypt(pgNativeBackupParameters.getStagingDbParameters().getVdbPassword()));
            }
            
            sourceDatabase.setPgNativeBackupParameters(pgNativeBackupParameters);
            
            // Deserialized without any decryption step.
            VdbRefreshMetadata vdbRefreshMetadata = deserializeJsonValue(rs, VdbRefreshMetadata.class, "src_databases.vdb_refresh_metadata");
            sourceDatabase.setVdbRefreshMetadata(vdbRefreshMetadata);
            
            return sourceDatabase;
        }
        
        /**
         * Any exception from getString, not just a missing column, yields defaultValue, and it is
         * logged at debug level only.
         */
        private String getOrDefault(String columnName, ResultSet rs, String defaultValue) {
            try {
                return rs.getString(columnName);
            } catch (Exception e) {
                logger.debug("Column {} doesn't exist", columnName);
                return defaultValue;
            }
        }
        
        /**
         * Shared decoder for the JSON parameter columns: a missing column gives null with a debug
         * log, an empty value gives null, and a parse or conversion failure gives null with an
         * error log, so callers only need a null check.
         */
        private <T> T deserializeJsonValue(ResultSet rs, Class<T> clazz, String propertyName) {
            try {
                String  value = rs.getString(propertyName);
                // Utils.isEmpty covers the null that getString returns for SQL NULL.
                if (Utils.isEmpty(value)) {
                    return null;
                }
                ObjectMapper mapper = ServerApp.getObjectMapper();
                // Two passes: the first readTree yields a text node holding the serialized object,
                // asText() extracts it, and the second readTree parses it before treeToValue binds
                // it to clazz.
                JsonNode node = mapper.readTree(mapper.readTree(value).asText());
                return mapper.treeToValue(node, clazz);
            } catch (SQLException e) {
                logger.debug("Column {} doesn't exist", propertyName);
            } catch (Exception e) {
                logger.error("Could not deserialize json property value due to exception", e);
            }
            return null;
        }
    }

    /**
     * Maps the role and user detail queries by their aliased columns; a null gi_name passes
     * through as null.
     */
    class SourceDetails4RoleMapper implements RowMapper<SourceDetails4Role> {
    	private static final Logger logger = LoggerFactory.getLogger(SourceDetails4RoleMapper.class);
    	
		@Override
		public SourceDetails4Role map(ResultSet rs, StatementContext ctx) throws SQLException {
			// gi_access comes from the CASE expression, so it is never null here.
			return new SourceDetails4Role(
					rs.getString("id"), 
					rs.getString("name"), 
					rs.getString("description"), 
					rs.getString("gi_name"), 
					rs.getBoolean("gi_access"));
		}
    	
    }
    
    /**
     * Folds the agent and source join into one GiAgent per agent id, keeping first-seen order.
     * Example: rows (A1, S1), (A1, S2), (A2, null) give A1 with [S1, S2] and A2 with an empty
     * list.
     */
    class AgentDatabaseReducer implements LinkedHashMapRowReducer<String, GiAgent> {

        @Override
        public void accumulate(Map<String, GiAgent> map, RowView rowView) {
            // The agent is mapped only the first time its id appears; later rows for the same
            // agent reuse that instance.
            GiAgent giAgent = map.computeIfAbsent(rowView.getColumn("id", String.class), id -> rowView.getRow(GiAgent.class));
            // A null source id marks the LEFT JOIN row of an agent without databases, so nothing
            // is added for it.
            if (null != rowView.getColumn("src_databases.id", String.class)) {
                // Maps the row with SourceDatabaseMapper registered on the query, which also
                // builds its own GiAgent copy.
                SourceDatabase sourceDB = rowView.getRow(SourceDatabase.class);
                // Replaces that copy with the shared agent so every source points to the instance
                // returned. getSourceDatabases() must return a non-null, mutable list for the add
                // below.
                sourceDB.setAgent(giAgent);
                giAgent.getSourceDatabases().add(sourceDB);
            }
        }
    }
}
