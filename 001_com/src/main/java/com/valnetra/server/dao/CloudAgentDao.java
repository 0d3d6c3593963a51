/*
 * Stores cloud agents, the source databases attached to them and destination database homes in
 * three tables, cloud_agents, cloud_src_databases and cloud_dst_databases, through Jdbi SQL-object
 * methods. createTables builds the schema, the per-row delete triggers and the ENCRYPTC, DECRYPTC
 * and TOJSON SQL aliases, so it must run before any statement that calls those aliases. Writes
 * bind bean properties by name and encrypt secret columns inside the SQL. Reads decrypt those
 * columns in SQL and alias each result to a quoted table-qualified label, after which the row
 * mappers rebuild the model objects, parsing double-encoded JSON columns and decrypting secrets
 * nested in that JSON. getAllAgents and getAgent left-join each agent's source databases, and a
 * LinkedHashMap row reducer folds the joined rows back into one agent per id.
 */
package com.valnetra.server.dao;

import com.valnetra.server.ServerApp;
import com.valnetra.server.dao.functions.Cipher;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.model.AWSParameters;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.CloudAgent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.MssqlAzureParameters;
import com.valnetra.server.model.MssqlRdsParameters;
import com.valnetra.server.model.MysqlXtraBackupParameters;
import com.valnetra.server.model.OraclePitrParameters;
import com.valnetra.server.model.OracleRdsParameters;
import com.valnetra.server.model.PgNativeBackupParameters;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.SshAccess;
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

public interface CloudAgentDao extends AbstractAgentDao<CloudAgent> {

	/**
	 * Schema for agents. The id has no generated default, so callers supply it, and it is limited
	 * to 10 characters. ssh holds the ENCRYPTC output of the value that CloudAgentMapper later
	 * decrypts and parses as SshAccess JSON. The unique index on (host, port) makes a second agent
	 * at the same host and port fail on insert, while one host can still carry several agents on
	 * different ports.
	 */
	String CREATE_TABLE_CLOUD_AGENTS = "CREATE TABLE IF NOT EXISTS cloud_agents ("
			+ "id           VARCHAR(10) PRIMARY KEY NOT NULL, "
			+ "host         VARCHAR(100) NOT NULL, "
			+ "port         INT NOT NULL, "
			+ "protocol     VARCHAR(5), "
			+ "os           VARCHAR(500), "
			+ "name         VARCHAR(50) NOT NULL, "
			+ "description  VARCHAR(255), "
			+ "mountOpt     VARCHAR(500), "
			+ "ssh          VARCHAR(5120) NOT NULL); "
			+ "CREATE UNIQUE INDEX IF NOT EXISTS HOST_N_PORT_INDEX_CLOUD ON cloud_agents (host, port); ";

	/**
	 * Schema for source databases, each tied to one agent through cloud_agent_id. The password
	 * columns hold ENCRYPTC output and are read back through DECRYPTC. refresh_schedule and the
	 * *_parameters JSON columns are read by CloudSourceDatabaseMapper as a JSON string whose text
	 * is itself JSON, and some of them carry nested secrets that the mapper passes through
	 * Cipher.decrypt after parsing. created_at comes from the column default because the insert
	 * below does not list it.
	 */
	String CREATE_TABLE_CLOUD_SRC_DATABASES = "CREATE TABLE IF NOT EXISTS cloud_src_databases ("
			+ "id                   VARCHAR(10) PRIMARY KEY NOT NULL, "
			+ "cloud_agent_id       VARCHAR(10) NOT NULL, "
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
			+ "is_copy_only_backup    BOOLEAN DEFAULT FALSE, "
			+ "oracle_pdb_parameters  JSON, "
			+ "mysql_xtra_backup_parameters JSON, "
			+ "db_scan_enabled        BOOLEAN, "
			+ "pg_native_backup_parameters JSON, "
			+ "FOREIGN KEY (cloud_agent_id) references cloud_agents(id)); ";

	/**
	 * Calls the named Java trigger class after each deleted source-database row.
	 * deleteSourceDatabase, deleteAgent and deleteAllAgents therefore fire it once for every row
	 * they remove.
	 */
	String CREATE_TRIGGER_ON_DELETE_CLOUD_SRC_DATABASES = "CREATE TRIGGER IF NOT EXISTS TRG_DELETE_CLOUD_SRC_DATABASES AFTER DELETE ON cloud_src_databases "
			+ "FOR EACH ROW CALL \"com.valnetra.server.dao.triggers.OnSrcDbDeleteTrigger\"; ";

	/**
	 * Same script that deleteAgent carries in its annotation. Referential integrity is switched
	 * off so the agent row can be deleted before the child rows that still reference it, and it is
	 * switched back on after COMMIT.
	 */
	String DELETE_CLOUD_AGENT = "SET REFERENTIAL_INTEGRITY FALSE; BEGIN TRANSACTION; "
			+ "DELETE FROM cloud_agents WHERE id = :id; "
			+ "DELETE FROM cloud_src_databases WHERE cloud_agent_id = :id; "
			+ "DELETE FROM cloud_dst_databases WHERE cloud_agent_id = :id; "
			+ "COMMIT; SET REFERENTIAL_INTEGRITY TRUE; ";

	/**
	 * Unfiltered form of DELETE_CLOUD_AGENT that empties all three tables in the same order, with
	 * the same integrity switch around the transaction.
	 */
	String DELETE_ALL_CLOUD_AGENTS = "SET REFERENTIAL_INTEGRITY FALSE; BEGIN TRANSACTION; "
			+ "DELETE FROM cloud_agents; "
			+ "DELETE FROM cloud_src_databases; "
			+ "DELETE FROM cloud_dst_databases; "
			+ "COMMIT; SET REFERENTIAL_INTEGRITY TRUE; ";

	/**
	 * Column list shared by the source-database reads below: every source column plus the owning
	 * agent's columns. Each DECRYPTC result is aliased to its quoted table-qualified name, so
	 * CloudSourceDatabaseMapper can fetch the decrypted value under the same kind of label, for
	 * example cloud_src_databases.db_password, that it uses for plain columns. The inner JOIN
	 * leaves out source rows that have no matching agent.
	 */
	String SELECT_FROM_CLOUD_SRC_DATABASES = "SELECT cloud_src_databases.id, cloud_src_databases.cloud_agent_id, cloud_src_databases.name, cloud_src_databases.description, cloud_src_databases.version, cloud_src_databases.db_user, "
			+ "DECRYPTC(cloud_src_databases.db_password) AS \"cloud_src_databases.db_password\", DECRYPTC(cloud_src_databases.new_db_password) AS \"cloud_src_databases.new_db_password\", DECRYPTC(cloud_src_databases.sys_password) AS \"cloud_src_databases.sys_password\", "
			+ "cloud_src_databases.backup_login, DECRYPTC(cloud_src_databases.backup_password) AS \"cloud_src_databases.backup_password\", "
			+ "cloud_src_databases.db_port, cloud_src_databases.db_service, cloud_src_databases.os_user, cloud_src_databases.db_sid, cloud_src_databases.db_home_dir, cloud_src_databases.instance_name, "
			+ "cloud_src_databases.backup_path, cloud_src_databases.type, cloud_src_databases.parallel_process_no, cloud_src_databases.refresh_schedule, cloud_src_databases.storage_type, cloud_src_databases.capacity_gb, "
			+ "cloud_src_databases.storage_user, DECRYPTC(cloud_src_databases.storage_password) AS \"cloud_src_databases.storage_password\", cloud_src_databases.iqn, cloud_src_databases.source_db_name, cloud_src_databases.created_at, "
			+ "cloud_src_databases.aws_parameters, cloud_src_databases.compression, cloud_src_databases.encryption, cloud_src_databases.tns_alias, cloud_src_databases.is_copy_only_backup, cloud_src_databases.oracle_rds_parameters, cloud_src_databases.oracle_pitr_parameters, cloud_src_databases.mssql_rds_parameters, cloud_src_databases.mssql_azure_parameters, cloud_src_databases.mssql_vdb_user, DECRYPTC(cloud_src_databases.mssql_vdb_password) AS \"cloud_src_databases.mssql_vdb_password\",  cloud_src_databases.oracle_pdb_parameters, cloud_src_databases.mysql_xtra_backup_parameters, cloud_src_databases.db_scan_enabled, cloud_src_databases.pg_native_backup_parameters, "
			+ "cloud_agents.id, cloud_agents.host, cloud_agents.port, cloud_agents.protocol, cloud_agents.os, cloud_agents.name, cloud_agents.description, cloud_agents.mountOpt, DECRYPTC(cloud_agents.ssh) AS \"cloud_agents.ssh\" "
			+ "FROM cloud_src_databases "
			+ "JOIN cloud_agents ON cloud_src_databases.cloud_agent_id = cloud_agents.id ";

	/**
	 * INSERT text with the same columns as addSourceDatabase. Some parameters are SourceDatabase
	 * bean properties whose names differ from their columns: agentId fills cloud_agent_id,
	 * capacityGB fills capacity_gb, encryptionEnabled fills encryption and copyOnlyBackup fills
	 * is_copy_only_backup.
	 */
	String ADD_NEW_CLOUD_SOURCE_DB = "INSERT INTO cloud_src_databases (id, cloud_agent_id, name, description, version, db_user, db_password, new_db_password, sys_password, backup_login, backup_password, db_port, db_service, os_user, db_sid, "
			+ "db_home_dir, instance_name, backup_path, type, parallel_process_no, refresh_schedule, storage_type, capacity_gb, storage_user, storage_password, iqn, source_db_name, aws_parameters, "
			+ "oracle_rds_parameters, oracle_pitr_parameters, mssql_rds_parameters, mssql_azure_parameters, mssql_vdb_user, mssql_vdb_password, compression, encryption, tns_alias, is_copy_only_backup, oracle_pdb_parameters, mysql_xtra_backup_parameters, db_scan_enabled, pg_native_backup_parameters) "
			+ "VALUES (:id, :agentId, :name, :description, :version, :dbUser, "
			+ "ENCRYPTC(:dbPassword), ENCRYPTC(:newDbPassword), ENCRYPTC(:sysPassword), :backupLogin, ENCRYPTC(:backupPassword), :dbPort, :dbService, "
			+ ":osUser, :dbSid, :dbHomeDir, :instanceName, :backupPath, :type, :parallelProcessNo, :refreshSchedule, :storageType, :capacityGB, :storageUser, ENCRYPTC(:storagePassword), :iqn, :sourceDbName, :awsParameters, "
			+ ":oracleRdsParameters, :oraclePitrParameters, :mssqlRdsParameters, :mssqlAzureParameters, :mssqlVdbUser, ENCRYPTC(:mssqlVdbPassword), :compression, :encryptionEnabled, :tnsAlias, :copyOnlyBackup, :oraclePdbParameters, :mysqlXtraBackupParameters, :dbScanEnabled, :pgNativeBackupParameters)";

	/**
	 * SET list for cloud_src_databases that uses the same bean property names and the same
	 * ENCRYPTC wrapping of secret columns as updateSourceDatabase.
	 */
	String UPDATE_CLOUD_SOURCE_DBS = "UPDATE cloud_src_databases set cloud_src_databases.cloud_agent_id = :agentId, cloud_src_databases.name = :name, cloud_src_databases.description = :description, cloud_src_databases.version = :version, "
			+ "cloud_src_databases.db_user = :dbUser, cloud_src_databases.db_password = ENCRYPTC(:dbPassword), cloud_src_databases.new_db_password = ENCRYPTC(:newDbPassword), cloud_src_databases.sys_password = ENCRYPTC(:sysPassword), "
			+ "cloud_src_databases.backup_login = :backupLogin, cloud_src_databases.backup_password = ENCRYPTC(:backupPassword), cloud_src_databases.db_port = :dbPort, cloud_src_databases.db_service = :dbService, "
			+ "cloud_src_databases.os_user = :osUser, cloud_src_databases.db_sid = :dbSid, cloud_src_databases.db_home_dir = :dbHomeDir, cloud_src_databases.instance_name = :instanceName, "
			+ "cloud_src_databases.backup_path = :backupPath, cloud_src_databases.type = :type, cloud_src_databases.parallel_process_no = :parallelProcessNo, "
			+ "cloud_src_databases.refresh_schedule = :refreshSchedule, cloud_src_databases.storage_type = :storageType, cloud_src_databases.capacity_gb = :capacityGB, "
			+ "cloud_src_databases.storage_user = :storageUser,  cloud_src_databases.storage_password = ENCRYPTC(:storagePassword), cloud_src_databases.iqn = :iqn, "
			+ "cloud_src_databases.source_db_name = :sourceDbName, cloud_src_databases.aws_parameters = :awsParameters, cloud_src_databases.oracle_rds_parameters = :oracleRdsParameters, "
			+ "cloud_src_databases.oracle_pitr_parameters = :oraclePitrParameters, cloud_src_databases.mssql_rds_parameters = :mssqlRdsParameters, cloud_src_databases.mssql_azure_parameters = :mssqlAzureParameters, "
			+ "cloud_src_databases.mysql_xtra_backup_parameters = :mysqlXtraBackupParameters, cloud_src_databases.db_scan_enabled = :dbScanEnabled,  "
			+ "cloud_src_databases.pg_native_backup_parameters = :pgNativeBackupParameters, cloud_src_databases.mssql_vdb_user = :mssqlVdbUser, "
			+ "cloud_src_databases.compression = :compression, cloud_src_databases.encryption = :encryptionEnabled, cloud_src_databases.tns_alias = :tnsAlias, cloud_src_databases.is_copy_only_backup = :copyOnlyBackup, "
			+ "cloud_src_databases.mssql_vdb_password = ENCRYPTC(:mssqlVdbPassword)";

	/**
	 * Registers ENCRYPTC as a SQL function backed by a static Java method. Each bound bean value
	 * is therefore encrypted inside the INSERT or UPDATE statement itself, before it reaches its
	 * column.
	 */
	String CREATE_FUNCTION_ENCRYPT = "CREATE ALIAS IF NOT EXISTS ENCRYPTC FOR \"com.valnetra.server.services.EncryptionService.encryptDbValueWithBackwardCompatibility\"; ";

	/**
	 * Reading counterpart of ENCRYPTC. Selects wrap every encrypted column in DECRYPTC and alias
	 * the result, so the mappers receive decrypted text.
	 */
	String CREATE_FUNCTION_DECRYPT = "CREATE ALIAS IF NOT EXISTS DECRYPTC FOR \"com.valnetra.server.services.EncryptionService.decryptDbValueWithBackwardCompatibility\"; ";

	/**
	 * Exposes JsonTransformer.toJsonNode to SQL under the name TOJSON. createTables creates it
	 * together with the other two aliases.
	 */
	String CREATE_FUNCTION_JSON_SERIALIZER = "CREATE ALIAS IF NOT EXISTS TOJSON FOR \"com.valnetra.server.dao.functions.JsonTransformer.toJsonNode\"; ";

	/**
	 * Schema for destination database homes, each owned by one agent. type must hold the name of a
	 * VdbType constant, because CloudDstDbHomeMapper converts it with VdbType.valueOf, which
	 * throws for null or for any other text.
	 */
	String CREATE_TABLE_CLOUD_DST_DATABASES = "CREATE TABLE IF NOT EXISTS cloud_dst_databases ("
			+ "id                 VARCHAR(10) PRIMARY KEY NOT NULL, "
			+ "cloud_agent_id     VARCHAR(10) NOT NULL, "
			+ "type               VARCHAR(50) NOT NULL, "
			+ "db_user            VARCHAR(50), "
			+ "db_password        VARCHAR(200), "
			+ "db_home_dir        VARCHAR(255), "
			+ "os_user            VARCHAR(255), "
			+ "db_port            INT, "
			+ "name               VARCHAR(50) NOT NULL, "
			+ "description        VARCHAR(255), "
			+ "db_version         VARCHAR(255), "
			+ "rac_instance_name  VARCHAR(50), "
			+ "rac_instances      VARCHAR(255), "
			+ "instance_name      VARCHAR(255), "
			+ "database_name      VARCHAR(255), "
			+ "FOREIGN KEY (cloud_agent_id) references cloud_agents(id)); ";

	/**
	 * Per-row AFTER DELETE trigger for destination homes. deleteDstDbHome, deleteAgent and
	 * deleteAllAgents fire it once for every row they remove.
	 */
	String CREATE_TRIGGER_ON_DELETE_CLOUD_DST_DB = "CREATE TRIGGER IF NOT EXISTS TRG_DELETE_CLOUD_DST_DB AFTER DELETE ON cloud_dst_databases "
			+ "FOR EACH ROW CALL \"com.valnetra.server.dao.triggers.OnDstDbDeleteTrigger\"; ";

	/**
	 * Column list of the destination-home reads below. Every column is table-qualified to match
	 * the labels that CloudDstDbHomeMapper reads.
	 */
	String SELECT_FROM_CLOUD_DST_DATABASES = "SELECT cloud_dst_databases.id, cloud_dst_databases.cloud_agent_id, cloud_dst_databases.type, "
			+ "cloud_dst_databases.db_user, cloud_dst_databases.db_password, cloud_dst_databases.db_home_dir, cloud_dst_databases.os_user, cloud_dst_databases.db_port, cloud_dst_databases.name, "
			+ "cloud_dst_databases.description, cloud_dst_databases.db_version, cloud_dst_databases.rac_instance_name, cloud_dst_databases.rac_instances, cloud_dst_databases.instance_name, cloud_dst_databases.database_name "
			+ "FROM cloud_dst_databases ";

	/**
	 * SET list for destination homes with the same bean property mapping as updateDstDbHome:
	 * dstAgentId fills cloud_agent_id and version fills db_version.
	 */
	String UPDATE_CLOUD_DST_DATABASES_ALL_FIELDS = "UPDATE cloud_dst_databases set cloud_dst_databases.cloud_agent_id = :dstAgentId, cloud_dst_databases.type = :type, cloud_dst_databases.db_user = :dbUser, "
			+ "cloud_dst_databases.db_password = :dbPassword, cloud_dst_databases.db_home_dir = :dbHomeDir, cloud_dst_databases.os_user = :osUser, "
			+ "cloud_dst_databases.name = :name, cloud_dst_databases.db_port = :dbPort, cloud_dst_databases.description = :description, "
			+ "cloud_dst_databases.db_version = :version, cloud_dst_databases.rac_instance_name = :racInstanceName, cloud_dst_databases.rac_instances = :racInstances, "
			+ "cloud_dst_databases.instance_name = :instanceName, cloud_dst_databases.database_name = :databaseName ";

	/**
	 * Inserts one agent row. The caller must set id, and (host, port) must be new, otherwise the
	 * primary key or the unique index rejects the row. The agentOs bean property fills the os
	 * column. sshAccess passes through ENCRYPTC before it reaches ssh. CloudAgentMapper later
	 * parses both values back as JSON.
	 */
	@Override
	@SqlUpdate("INSERT INTO cloud_agents (id, host, port, protocol, os, name, description, mountOpt, ssh) "
			+ "VALUES (:id, :host, :port, :protocol, :agentOs, :name, :description, :mountOpt, ENCRYPTC(:sshAccess))")
	abstract int addAgent(@BindBean CloudAgent cloudAgent);

	/**
	 * Rewrites name, description, port, protocol, mountOpt and the re-encrypted ssh of the agent
	 * whose id matches. host and os are not in the SET list, so they keep their inserted values. A
	 * port change is still checked against the (host, port) unique index, and a return of 0 means
	 * no row had that id.
	 */
	@Override
	@SqlUpdate("UPDATE cloud_agents SET cloud_agents.name = :name, cloud_agents.description = :description, cloud_agents.port = :port, cloud_agents.protocol = :protocol, cloud_agents.mountOpt = :mountOpt, " +
			"cloud_agents.ssh = ENCRYPTC(:sshAccess) " +
			" WHERE cloud_agents.id = :id")
	abstract int updateAgent(@BindBean CloudAgent cloudAgent);

	/**
	 * Lists every agent with its source databases, and the LEFT JOIN keeps agents that have none
	 * as one row with null source columns. The agent columns must come first in the select:
	 * CloudAgentMapper and the reducer read unqualified labels such as id and name, and a JDBC
	 * ResultSet resolves a duplicated label to the first matching column, here the cloud_agents
	 * one. The JSON parameter columns and mssql_vdb_* are not selected, so the source mapper's
	 * missing-column paths leave those fields null.
	 */
	@Override
	@SqlQuery("SELECT cloud_agents.id, cloud_agents.host, cloud_agents.port, cloud_agents.protocol, cloud_agents.os, cloud_agents.name, cloud_agents.description, cloud_agents.mountOpt, DECRYPTC(cloud_agents.ssh) AS \"cloud_agents.ssh\", "
			+ "cloud_src_databases.id, cloud_src_databases.cloud_agent_id, cloud_src_databases.name, cloud_src_databases.description, cloud_src_databases.version, cloud_src_databases.db_user, "
			+ "DECRYPTC(cloud_src_databases.db_password) AS \"cloud_src_databases.db_password\", DECRYPTC(cloud_src_databases.new_db_password) AS \"cloud_src_databases.new_db_password\", DECRYPTC(cloud_src_databases.sys_password) AS \"cloud_src_databases.sys_password\", "
			+ "cloud_src_databases.backup_login, DECRYPTC(cloud_src_databases.backup_password) AS \"cloud_src_databases.backup_password\", cloud_src_databases.db_port, cloud_src_databases.db_service, "
			+ "cloud_src_databases.os_user, cloud_src_databases.compression,  cloud_src_databases.encryption, cloud_src_databases.db_scan_enabled, cloud_src_databases.tns_alias, cloud_src_databases.is_copy_only_backup, cloud_src_databases.db_sid, cloud_src_databases.db_home_dir, cloud_src_databases.instance_name, cloud_src_databases.backup_path, "
			+ "cloud_src_databases.type, cloud_src_databases.parallel_process_no, cloud_src_databases.refresh_schedule, cloud_src_databases.storage_type, cloud_src_databases.capacity_gb, "
			+ "cloud_src_databases.storage_user, DECRYPTC(cloud_src_databases.storage_password) AS \"cloud_src_databases.storage_password\", cloud_src_databases.iqn, cloud_src_databases.source_db_name, cloud_src_databases.created_at "
			+ "FROM cloud_agents "
			+ "LEFT JOIN cloud_src_databases ON cloud_src_databases.cloud_agent_id = cloud_agents.id")
	@RegisterRowMappers({
			// Both mappers are registered because, for each row, the reducer asks the row view for
			// a CloudAgent and, when a source id is present, also for a SourceDatabase.
			@RegisterRowMapper(CloudAgentMapper.class),
			@RegisterRowMapper(CloudSourceDatabaseMapper.class)
	})
	@UseRowReducer(CloudAgentDatabaseReducer.class)
	abstract List<CloudAgent> getAllAgents();

	/**
	 * Same joined select as getAllAgents, limited to one agent id. The reducer folds the rows into
	 * that single agent: an agent with three source databases arrives as three rows and comes back
	 * as one CloudAgent holding three entries.
	 */
	@Override
	@SqlQuery("SELECT cloud_agents.id, cloud_agents.host, cloud_agents.port, cloud_agents.protocol, cloud_agents.os, cloud_agents.name, cloud_agents.description, cloud_agents.mountOpt, DECRYPTC(cloud_agents.ssh) AS \"cloud_agents.ssh\", "
			+ "cloud_src_databases.id, cloud_src_databases.cloud_agent_id, cloud_src_databases.name, cloud_src_databases.description, cloud_src_databases.version, cloud_src_databases.db_user, "
			+ "DECRYPTC(cloud_src_databases.db_password) AS \"cloud_src_databases.db_password\", DECRYPTC(cloud_src_databases.new_db_password) AS \"cloud_src_databases.new_db_password\", DECRYPTC(cloud_src_databases.sys_password) AS \"cloud_src_databases.sys_password\", "
			+ "cloud_src_databases.backup_login,  DECRYPTC(cloud_src_databases.backup_password) AS \"cloud_src_databases.backup_password\", cloud_src_databases.db_port, cloud_src_databases.db_service, "
			+ "cloud_src_databases.os_user, cloud_src_databases.compression, cloud_src_databases.encryption, cloud_src_databases.db_scan_enabled, cloud_src_databases.tns_alias, cloud_src_databases.is_copy_only_backup, cloud_src_databases.db_sid, cloud_src_databases.db_home_dir, cloud_src_databases.instance_name,  "
			+ "cloud_src_databases.backup_path, cloud_src_databases.type, cloud_src_databases.parallel_process_no, cloud_src_databases.refresh_schedule, cloud_src_databases.storage_type, cloud_src_databases.capacity_gb, "
			+ "cloud_src_databases.storage_user, DECRYPTC(cloud_src_databases.storage_password) AS \"cloud_src_databases.storage_password\", cloud_src_databases.iqn, cloud_src_databases.source_db_name, cloud_src_databases.created_at "
			+ "FROM cloud_agents "
			+ "LEFT JOIN cloud_src_databases ON cloud_src_databases.cloud_agent_id = cloud_agents.id "
			+ "WHERE cloud_agents.id = :cloudAgentId")
	@RegisterRowMappers({
			// Same mapper pair as getAllAgents, needed by the same reducer.
			@RegisterRowMapper(CloudAgentMapper.class),
			@RegisterRowMapper(CloudSourceDatabaseMapper.class)
	})
	@UseRowReducer(CloudAgentDatabaseReducer.class)
	abstract CloudAgent getAgent(@Bind("cloudAgentId") String cloudAgentId);

	/**
	 * Deletes the agent together with its source and destination rows in one transaction. With
	 * referential integrity off, the agent row can go first even while child rows still point at
	 * it. The delete triggers on the two child tables still fire for each removed row, and
	 * integrity is switched back on after COMMIT.
	 */
	@Override
	@SqlUpdate("SET REFERENTIAL_INTEGRITY FALSE; BEGIN TRANSACTION; "
			+ "DELETE FROM cloud_agents WHERE id = :id; "
			+ "DELETE FROM cloud_src_databases WHERE cloud_agent_id = :id; "
			+ "DELETE FROM cloud_dst_databases WHERE cloud_agent_id = :id; "
			+ "COMMIT; SET REFERENTIAL_INTEGRITY TRUE; ")
	abstract int deleteAgent(@Bind("id") String id);

	/**
	 * Empties all three tables with the same integrity switch and the same order as deleteAgent.
	 * Every source and destination row removed fires its delete trigger.
	 */
	@Override
	@SqlUpdate("SET REFERENTIAL_INTEGRITY FALSE; BEGIN TRANSACTION; "
			+ "DELETE FROM cloud_agents; "
			+ "DELETE FROM cloud_src_databases; "
			+ "DELETE FROM cloud_dst_databases; "
			+ "COMMIT; SET REFERENTIAL_INTEGRITY TRUE; ")
	abstract int deleteAllAgents();	
	
	//--------------------------------------------------------------------------------------------------//
	//------------------------------- Cloud source Database methods ------------------------------------//
	//--------------------------------------------------------------------------------------------------//

	@SqlUpdate("INSERT INTO cloud_src_databases (id, cloud_agent_id, name, description, version, db_user, db_password, new_db_password, sys_password, backup_login, backup_password, db_port, db_service, os_user, db_sid, "
			+ "db_home_dir, instance_name, backup_path, type, parallel_process_no, refresh_schedule, storage_type, capacity_gb, storage_user, storage_password, iqn, source_db_name, aws_parameters, "
			+ "oracle_rds_parameters, oracle_pitr_parameters, mssql_rds_parameters, mssql_azure_parameters, mssql_vdb_user, mssql_vdb_password, compression, encryption, tns_alias, is_copy_only_backup, oracle_pdb_parameters, mysql_xtra_backup_parameters, db_scan_enabled, pg_native_backup_parameters) "
			+ "VALUES (:id, :agentId, :name, :description, :version, :dbUser, "
			+ "ENCRYPTC(:dbPassword), ENCRYPTC(:newDbPassword), ENCRYPTC(:sysPassword), :backupLogin, ENCRYPTC(:backupPassword), :dbPort, :dbService, "
			+ ":osUser, :dbSid, :dbHomeDir, :instanceName, :backupPath, :type, :parallelProcessNo, :refreshSchedule, :storageType, :capacityGB, :storageUser, ENCRYPTC(:storagePassword), :iqn, :sourceDbName, :awsParameters, "
			+ ":oracleRdsParameters, :oraclePitrParameters, :mssqlRdsParameters, :mssqlAzureParameters, :mssqlVdbUser, ENCRYPTC(:mssqlVdbPassword), :compression, :encryptionEnabled, :tnsAlias, :copyOnlyBackup, :oraclePdbParameters, :mysqlXtraBackupParameters, :dbScanEnabled, :pgNativeBackupParameters)")
	abstract int addSourceDatabase(@BindBean SourceDatabase database);

	/**
	 * Overwrites every listed column of the source database whose id matches and re-encrypts each
	 * secret through ENCRYPTC, so the bean must carry the full current state: a plain field left
	 * null writes NULL to its column. Changing agentId moves the row to another agent, and the
	 * foreign key requires that agent to exist. created_at is not in the SET list, so it keeps its
	 * insert time.
	 */
	@SqlUpdate("UPDATE cloud_src_databases set cloud_src_databases.cloud_agent_id = :agentId, cloud_src_databases.name = :name, cloud_src_databases.description = :description, cloud_src_databases.version = :version, "
			+ "cloud_src_databases.db_user = :dbUser, cloud_src_databases.db_password = ENCRYPTC(:dbPassword), cloud_src_databases.new_db_password = ENCRYPTC(:newDbPassword), cloud_src_databases.sys_password = ENCRYPTC(:sysPassword), "
			+ "cloud_src_databases.backup_login = :backupLogin, cloud_src_databases.backup_password = ENCRYPTC(:backupPassword), cloud_src_databases.db_port = :dbPort, cloud_src_databases.db_service = :dbService, "
			+ "cloud_src_databases.os_user = :osUser, cloud_src_databases.db_sid = :dbSid, cloud_src_databases.db_home_dir = :dbHomeDir, cloud_src_databases.instance_name = :instanceName, "
			+ "cloud_src_databases.backup_path = :backupPath, cloud_src_databases.type = :type, cloud_src_databases.parallel_process_no = :parallelProcessNo, "
			+ "cloud_src_databases.refresh_schedule = :refreshSchedule, cloud_src_databases.storage_type = :storageType, cloud_src_databases.capacity_gb = :capacityGB, "
			+ "cloud_src_databases.storage_user = :storageUser,  cloud_src_databases.storage_password = ENCRYPTC(:storagePassword), cloud_src_databases.iqn = :iqn, "
			+ "cloud_src_databases.source_db_name = :sourceDbName, cloud_src_databases.aws_parameters = :awsParameters, cloud_src_databases.oracle_rds_parameters = :oracleRdsParameters, "
			+ "cloud_src_databases.oracle_pitr_parameters = :oraclePitrParameters, cloud_src_databases.mssql_rds_parameters = :mssqlRdsParameters, cloud_src_databases.mssql_azure_parameters = :mssqlAzureParameters, "
			+ "cloud_src_databases.mysql_xtra_backup_parameters = :mysqlXtraBackupParameters, cloud_src_databases.db_scan_enabled = :dbScanEnabled,  "
			+ "cloud_src_databases.pg_native_backup_parameters = :pgNativeBackupParameters, cloud_src_databases.mssql_vdb_user = :mssqlVdbUser, "
			+ "cloud_src_databases.compression = :compression, cloud_src_databases.encryption = :encryptionEnabled, cloud_src_databases.tns_alias = :tnsAlias, cloud_src_databases.is_copy_only_backup = :copyOnlyBackup, "
			+ "cloud_src_databases.mssql_vdb_password = ENCRYPTC(:mssqlVdbPassword), cloud_src_databases.oracle_pdb_parameters = :oraclePdbParameters"
			+ " WHERE cloud_src_databases.id = :id")
	abstract int updateSourceDatabase(@BindBean SourceDatabase database);

	/**
	 * Deletes one source database by id, which fires TRG_DELETE_CLOUD_SRC_DATABASES for that row.
	 * It returns 0 when no row has that id.
	 */
	@SqlUpdate("DELETE FROM cloud_src_databases WHERE id = :id")
	abstract int deleteSourceDatabase(@Bind("id") String id);
	
	/**
	 * Returns every source database that has an agent. CloudSourceDatabaseMapper builds a separate
	 * CloudAgent for each row from that row's agent columns, so two databases of the same agent
	 * hold two distinct agent objects, unlike the shared agent that getAllAgents produces.
	 */
	@SqlQuery("SELECT cloud_src_databases.id, cloud_src_databases.cloud_agent_id, cloud_src_databases.name, cloud_src_databases.description, cloud_src_databases.version, cloud_src_databases.db_user, "
			+ "DECRYPTC(cloud_src_databases.db_password) AS \"cloud_src_databases.db_password\", DECRYPTC(cloud_src_databases.new_db_password) AS \"cloud_src_databases.new_db_password\", DECRYPTC(cloud_src_databases.sys_password) AS \"cloud_src_databases.sys_password\", "
			+ "cloud_src_databases.backup_login, DECRYPTC(cloud_src_databases.backup_password) AS \"cloud_src_databases.backup_password\", "
			+ "cloud_src_databases.db_port, cloud_src_databases.db_service, cloud_src_databases.os_user, cloud_src_databases.db_sid, cloud_src_databases.db_home_dir, cloud_src_databases.instance_name, "
			+ "cloud_src_databases.backup_path, cloud_src_databases.type, cloud_src_databases.parallel_process_no, cloud_src_databases.refresh_schedule, cloud_src_databases.storage_type, cloud_src_databases.capacity_gb, "
			+ "cloud_src_databases.storage_user, DECRYPTC(cloud_src_databases.storage_password) AS \"cloud_src_databases.storage_password\", cloud_src_databases.iqn, cloud_src_databases.source_db_name, cloud_src_databases.created_at, "
			+ "cloud_src_databases.aws_parameters, cloud_src_databases.compression, cloud_src_databases.encryption, cloud_src_databases.tns_alias, cloud_src_databases.is_copy_only_backup, cloud_src_databases.oracle_rds_parameters, cloud_src_databases.oracle_pitr_parameters, cloud_src_databases.mssql_rds_parameters, cloud_src_databases.mssql_azure_parameters, cloud_src_databases.mssql_vdb_user, DECRYPTC(cloud_src_databases.mssql_vdb_password) AS \"cloud_src_databases.mssql_vdb_password\",  cloud_src_databases.oracle_pdb_parameters, cloud_src_databases.mysql_xtra_backup_parameters, cloud_src_databases.db_scan_enabled, cloud_src_databases.pg_native_backup_parameters, "
			+ "cloud_agents.id, cloud_agents.host, cloud_agents.port, cloud_agents.protocol, cloud_agents.os, cloud_agents.name, cloud_agents.description, cloud_agents.mountOpt, DECRYPTC(cloud_agents.ssh) AS \"cloud_agents.ssh\" "
			+ "FROM cloud_src_databases "
			+ "JOIN cloud_agents ON cloud_src_databases.cloud_agent_id = cloud_agents.id ")
	@RegisterRowMapper(CloudSourceDatabaseMapper.class)
	abstract List<SourceDatabase> getAllSourceDatabases();

	/**
	 * Fetches one source database by id with the full column list. Unlike the agent queries, every
	 * JSON parameter column is present here and gets decoded.
	 */
	@SqlQuery("SELECT cloud_src_databases.id, cloud_src_databases.cloud_agent_id, cloud_src_databases.name, cloud_src_databases.description, cloud_src_databases.version, cloud_src_databases.db_user, "
			+ "DECRYPTC(cloud_src_databases.db_password) AS \"cloud_src_databases.db_password\", DECRYPTC(cloud_src_databases.new_db_password) AS \"cloud_src_databases.new_db_password\", DECRYPTC(cloud_src_databases.sys_password) AS \"cloud_src_databases.sys_password\", "
			+ "cloud_src_databases.backup_login, DECRYPTC(cloud_src_databases.backup_password) AS \"cloud_src_databases.backup_password\", "
			+ "cloud_src_databases.db_port, cloud_src_databases.db_service, cloud_src_databases.os_user, cloud_src_databases.db_sid, cloud_src_databases.db_home_dir, cloud_src_databases.instance_name, "
			+ "cloud_src_databases.backup_path, cloud_src_databases.type, cloud_src_databases.parallel_process_no, cloud_src_databases.refresh_schedule, cloud_src_databases.storage_type, cloud_src_databases.capacity_gb, "
			+ "cloud_src_databases.storage_user, DECRYPTC(cloud_src_databases.storage_password) AS \"cloud_src_databases.storage_password\", cloud_src_databases.iqn, cloud_src_databases.source_db_name, cloud_src_databases.created_at, "
			+ "cloud_src_databases.aws_parameters, cloud_src_databases.compression, cloud_src_databases.encryption, cloud_src_databases.tns_alias, cloud_src_databases.is_copy_only_backup, cloud_src_databases.oracle_rds_parameters, cloud_src_databases.oracle_pitr_parameters, cloud_src_databases.mssql_rds_parameters, cloud_src_databases.mssql_azure_parameters, cloud_src_databases.mssql_vdb_user, DECRYPTC(cloud_src_databases.mssql_vdb_password) AS \"cloud_src_databases.mssql_vdb_password\",  cloud_src_databases.oracle_pdb_parameters, cloud_src_databases.mysql_xtra_backup_parameters, cloud_src_databases.db_scan_enabled, cloud_src_databases.pg_native_backup_parameters, "
			+ "cloud_agents.id, cloud_agents.host, cloud_agents.port, cloud_agents.protocol, cloud_agents.os, cloud_agents.name, cloud_agents.description, cloud_agents.mountOpt, DECRYPTC(cloud_agents.ssh) AS \"cloud_agents.ssh\" "
			+ "FROM cloud_src_databases "
			+ "JOIN cloud_agents ON cloud_src_databases.cloud_agent_id = cloud_agents.id "
			+ "WHERE cloud_src_databases.id = :cloudSourceDatabaseId")
	@RegisterRowMapper(CloudSourceDatabaseMapper.class)
	abstract SourceDatabase getSourceDatabase(@Bind("cloudSourceDatabaseId") String cloudSourceDatabaseId);

	/**
	 * All source databases of one agent. The unqualified cloud_agent_id in the WHERE clause exists
	 * only in cloud_src_databases, so it is not ambiguous in this join.
	 */
	@SqlQuery("SELECT cloud_src_databases.id, cloud_src_databases.cloud_agent_id, cloud_src_databases.name, cloud_src_databases.description, cloud_src_databases.version, cloud_src_databases.db_user, "
			+ "DECRYPTC(cloud_src_databases.db_password) AS \"cloud_src_databases.db_password\", DECRYPTC(cloud_src_databases.new_db_password) AS \"cloud_src_databases.new_db_password\", DECRYPTC(cloud_src_databases.sys_password) AS \"cloud_src_databases.sys_password\", "
			+ "cloud_src_databases.backup_login, DECRYPTC(cloud_src_databases.backup_password) AS \"cloud_src_databases.backup_password\", "
			+ "cloud_src_databases.db_port, cloud_src_databases.db_service, cloud_src_databases.os_user, cloud_src_databases.db_sid, cloud_src_databases.db_home_dir, cloud_src_databases.instance_name, "
			+ "cloud_src_databases.backup_path, cloud_src_databases.type, cloud_src_databases.parallel_process_no, cloud_src_databases.refresh_schedule, cloud_src_databases.storage_type, cloud_src_databases.capacity_gb, "
			+ "cloud_src_databases.storage_user, DECRYPTC(cloud_src_databases.storage_password) AS \"cloud_src_databases.storage_password\", cloud_src_databases.iqn, cloud_src_databases.source_db_name, cloud_src_databases.created_at, "
			+ "cloud_src_databases.aws_parameters, cloud_src_databases.compression, cloud_src_databases.encryption, cloud_src_databases.tns_alias, cloud_src_databases.is_copy_only_backup, cloud_src_databases.oracle_rds_parameters, cloud_src_databases.oracle_pitr_parameters, cloud_src_databases.mssql_rds_parameters, cloud_src_databases.mssql_azure_parameters, cloud_src_databases.mssql_vdb_user, DECRYPTC(cloud_src_databases.mssql_vdb_password) AS \"cloud_src_databases.mssql_vdb_password\",  cloud_src_databases.oracle_pdb_parameters, cloud_src_databases.mysql_xtra_backup_parameters, cloud_src_databases.db_scan_enabled, cloud_src_databases.pg_native_backup_parameters, "
			+ "cloud_agents.id, cloud_agents.host, cloud_agents.port, cloud_agents.protocol, cloud_agents.os, cloud_agents.name, cloud_agents.description, cloud_agents.mountOpt, DECRYPTC(cloud_agents.ssh) AS \"cloud_agents.ssh\" "
			+ "FROM cloud_src_databases "
			+ "JOIN cloud_agents ON cloud_src_databases.cloud_agent_id = cloud_agents.id "
			+ "WHERE cloud_agent_id = :cloudAgentId")
	@RegisterRowMapper(CloudSourceDatabaseMapper.class)
	abstract List<SourceDatabase> getSourceDatabasesByAgent(@Bind("cloudAgentId") String cloudAgentId);

	/**
	 * Looks up a source database by name. The schema puts no unique constraint on name, so more
	 * than one row can match, yet the method returns a single object.
	 */
	@SqlQuery("SELECT cloud_src_databases.id, cloud_src_databases.cloud_agent_id, cloud_src_databases.name, cloud_src_databases.description, cloud_src_databases.version, cloud_src_databases.db_user, "
			+ "DECRYPTC(cloud_src_databases.db_password) AS \"cloud_src_databases.db_password\", DECRYPTC(cloud_src_databases.new_db_password) AS \"cloud_src_databases.new_db_password\", DECRYPTC(cloud_src_databases.sys_password) AS \"cloud_src_databases.sys_password\", "
			+ "cloud_src_databases.backup_login, DECRYPTC(cloud_src_databases.backup_password) AS \"cloud_src_databases.backup_password\", "
			+ "cloud_src_databases.db_port, cloud_src_databases.db_service, cloud_src_databases.os_user, cloud_src_databases.db_sid, cloud_src_databases.db_home_dir, cloud_src_databases.instance_name, "
			+ "cloud_src_databases.backup_path, cloud_src_databases.type, cloud_src_databases.parallel_process_no, cloud_src_databases.refresh_schedule, cloud_src_databases.storage_type, cloud_src_databases.capacity_gb, "
			+ "cloud_src_databases.storage_user, DECRYPTC(cloud_src_databases.storage_password) AS \"cloud_src_databases.storage_password\", cloud_src_databases.iqn, cloud_src_databases.source_db_name, cloud_src_databases.created_at, "
			+ "cloud_src_databases.aws_parameters, cloud_src_databases.compression, cloud_src_databases.encryption, cloud_src_databases.tns_alias, cloud_src_databases.is_copy_only_backup, cloud_src_databases.oracle_rds_parameters, cloud_src_databases.oracle_pitr_parameters, cloud_src_databases.mssql_rds_parameters, cloud_src_databases.mssql_azure_parameters, cloud_src_databases.mssql_vdb_user, DECRYPTC(cloud_src_databases.mssql_vdb_password) AS \"cloud_src_databases.mssql_vdb_password\",  cloud_src_databases.oracle_pdb_parameters, cloud_src_databases.mysql_xtra_backup_parameters, cloud_src_databases.db_scan_enabled, cloud_src_databases.pg_native_backup_parameters, "
			+ "cloud_agents.id, cloud_agents.host, cloud_agents.port, cloud_agents.protocol, cloud_agents.os, cloud_agents.name, cloud_agents.description, cloud_agents.mountOpt, DECRYPTC(cloud_agents.ssh) AS \"cloud_agents.ssh\" "
			+ "FROM cloud_src_databases "
			+ "JOIN cloud_agents ON cloud_src_databases.cloud_agent_id = cloud_agents.id "
			+ "WHERE cloud_src_databases.name = :name")
	@RegisterRowMapper(CloudSourceDatabaseMapper.class)
	abstract SourceDatabase getSourceDatabaseByName(@Bind("name") String name);

	/**
	 * Finds a source by the agent's host plus the database's own port and service. The bound port
	 * is compared with cloud_src_databases.db_port, not with the agent's port.
	 */
	@SqlQuery("SELECT cloud_src_databases.id, cloud_src_databases.cloud_agent_id, cloud_src_databases.name, cloud_src_databases.description, cloud_src_databases.version, cloud_src_databases.db_user, "
			+ "DECRYPTC(cloud_src_databases.db_password) AS \"cloud_src_databases.db_password\", DECRYPTC(cloud_src_databases.new_db_password) AS \"cloud_src_databases.new_db_password\", DECRYPTC(cloud_src_databases.sys_password) AS \"cloud_src_databases.sys_password\", "
			+ "cloud_src_databases.backup_login, DECRYPTC(cloud_src_databases.backup_password) AS \"cloud_src_databases.backup_password\", "
			+ "cloud_src_databases.db_port, cloud_src_databases.db_service, cloud_src_databases.os_user, cloud_src_databases.db_sid, cloud_src_databases.db_home_dir, cloud_src_databases.instance_name, "
			+ "cloud_src_databases.backup_path, cloud_src_databases.type, cloud_src_databases.parallel_process_no, cloud_src_databases.refresh_schedule, cloud_src_databases.storage_type, cloud_src_databases.capacity_gb, "
			+ "cloud_src_databases.storage_user, DECRYPTC(cloud_src_databases.storage_password) AS \"cloud_src_databases.storage_password\", cloud_src_databases.iqn, cloud_src_databases.source_db_name, cloud_src_databases.created_at, "
			+ "cloud_src_databases.aws_parameters, cloud_src_databases.compression, cloud_src_databases.encryption, cloud_src_databases.tns_alias, cloud_src_databases.is_copy_only_backup, cloud_src_databases.oracle_rds_parameters, cloud_src_databases.oracle_pitr_parameters, cloud_src_databases.mssql_rds_parameters, cloud_src_databases.mssql_azure_parameters, cloud_src_databases.mssql_vdb_user, DECRYPTC(cloud_src_databases.mssql_vdb_password) AS \"cloud_src_databases.mssql_vdb_password\",  cloud_src_databases.oracle_pdb_parameters, cloud_src_databases.mysql_xtra_backup_parameters, cloud_src_databases.db_scan_enabled, cloud_src_databases.pg_native_backup_parameters, "
			+ "cloud_agents.id, cloud_agents.host, cloud_agents.port, cloud_agents.protocol, cloud_agents.os, cloud_agents.name, cloud_agents.description, cloud_agents.mountOpt, DECRYPTC(cloud_agents.ssh) AS \"cloud_agents.ssh\" "
			+ "FROM cloud_src_databases "
			+ "JOIN cloud_agents ON cloud_src_databases.cloud_agent_id = cloud_agents.id "
			+ "WHERE cloud_agents.host = :host AND cloud_src_databases.db_port = :port AND cloud_src_databases.db_service = :db_service")
	@RegisterRowMapper(CloudSourceDatabaseMapper.class)
	abstract SourceDatabase getSourceDatabaseByHostPortService(@Bind("host") String host, @Bind("port") int port, @Bind("db_service") String dbService);

	/**
	 * Looser form of the host and port lookup with no service or SID condition, so any source on
	 * that host with that database port can match.
	 */
	@SqlQuery("SELECT cloud_src_databases.id, cloud_src_databases.cloud_agent_id, cloud_src_databases.name, cloud_src_databases.description, cloud_src_databases.version, cloud_src_databases.db_user, "
			+ "DECRYPTC(cloud_src_databases.db_password) AS \"cloud_src_databases.db_password\", DECRYPTC(cloud_src_databases.new_db_password) AS \"cloud_src_databases.new_db_password\", DECRYPTC(cloud_src_databases.sys_password) AS \"cloud_src_databases.sys_password\", "
			+ "cloud_src_databases.backup_login, DECRYPTC(cloud_src_databases.backup_password) AS \"cloud_src_databases.backup_password\", "
			+ "cloud_src_databases.db_port, cloud_src_databases.db_service, cloud_src_databases.os_user, cloud_src_databases.db_sid, cloud_src_databases.db_home_dir, cloud_src_databases.instance_name, "
			+ "cloud_src_databases.backup_path, cloud_src_databases.type, cloud_src_databases.parallel_process_no, cloud_src_databases.refresh_schedule, cloud_src_databases.storage_type, cloud_src_databases.capacity_gb, "
			+ "cloud_src_databases.storage_user, DECRYPTC(cloud_src_databases.storage_password) AS \"cloud_src_databases.storage_password\", cloud_src_databases.iqn, cloud_src_databases.source_db_name, cloud_src_databases.created_at, "
			+ "cloud_src_databases.aws_parameters, cloud_src_databases.compression, cloud_src_databases.encryption, cloud_src_databases.tns_alias, cloud_src_databases.is_copy_only_backup, cloud_src_databases.oracle_rds_parameters, cloud_src_databases.oracle_pitr_parameters, cloud_src_databases.mssql_rds_parameters, cloud_src_databases.mssql_azure_parameters, cloud_src_databases.mssql_vdb_user, DECRYPTC(cloud_src_databases.mssql_vdb_password) AS \"cloud_src_databases.mssql_vdb_password\",  cloud_src_databases.oracle_pdb_parameters, cloud_src_databases.mysql_xtra_backup_parameters, cloud_src_databases.db_scan_enabled, cloud_src_databases.pg_native_backup_parameters, "
			+ "cloud_agents.id, cloud_agents.host, cloud_agents.port, cloud_agents.protocol, cloud_agents.os, cloud_agents.name, cloud_agents.description, cloud_agents.mountOpt, DECRYPTC(cloud_agents.ssh) AS \"cloud_agents.ssh\" "
			+ "FROM cloud_src_databases "
			+ "JOIN cloud_agents ON cloud_src_databases.cloud_agent_id = cloud_agents.id "
			+ "WHERE cloud_agents.host = :host AND cloud_src_databases.db_port = :port")
	@RegisterRowMapper(CloudSourceDatabaseMapper.class)
	abstract SourceDatabase getSourceDatabaseByHostPort(@Bind("host") String host, @Bind("port") int port);

	/**
	 * Host and database port plus db_sid. The Java argument dbSid is bound under the SQL name
	 * db_sid.
	 */
	@SqlQuery("SELECT cloud_src_databases.id, cloud_src_databases.cloud_agent_id, cloud_src_databases.name, cloud_src_databases.description, cloud_src_databases.version, cloud_src_databases.db_user, "
			+ "DECRYPTC(cloud_src_databases.db_password) AS \"cloud_src_databases.db_password\", DECRYPTC(cloud_src_databases.new_db_password) AS \"cloud_src_databases.new_db_password\", DECRYPTC(cloud_src_databases.sys_password) AS \"cloud_src_databases.sys_password\", "
			+ "cloud_src_databases.backup_login, DECRYPTC(cloud_src_databases.backup_password) AS \"cloud_src_databases.backup_password\", "
			+ "cloud_src_databases.db_port, cloud_src_databases.db_service, cloud_src_databases.os_user, cloud_src_databases.db_sid, cloud_src_databases.db_home_dir, cloud_src_databases.instance_name, "
			+ "cloud_src_databases.backup_path, cloud_src_databases.type, cloud_src_databases.parallel_process_no, cloud_src_databases.refresh_schedule, cloud_src_databases.storage_type, cloud_src_databases.capacity_gb, "
			+ "cloud_src_databases.storage_user, DECRYPTC(cloud_src_databases.storage_password) AS \"cloud_src_databases.storage_password\", cloud_src_databases.iqn, cloud_src_databases.source_db_name, cloud_src_databases.created_at, "
			+ "cloud_src_databases.aws_parameters, cloud_src_databases.compression, cloud_src_databases.encryption, cloud_src_databases.tns_alias, cloud_src_databases.is_copy_only_backup, cloud_src_databases.oracle_rds_parameters, cloud_src_databases.oracle_pitr_parameters, cloud_src_databases.mssql_rds_parameters, cloud_src_databases.mssql_azure_parameters, cloud_src_databases.mssql_vdb_user, DECRYPTC(cloud_src_databases.mssql_vdb_password) AS \"cloud_src_databases.mssql_vdb_password\",  cloud_src_databases.oracle_pdb_parameters, cloud_src_databases.mysql_xtra_backup_parameters, cloud_src_databases.db_scan_enabled, cloud_src_databases.pg_native_backup_parameters, "
			+ "cloud_agents.id, cloud_agents.host, cloud_agents.port, cloud_agents.protocol, cloud_agents.os, cloud_agents.name, cloud_agents.description, cloud_agents.mountOpt, DECRYPTC(cloud_agents.ssh) AS \"cloud_agents.ssh\" "
			+ "FROM cloud_src_databases "
			+ "JOIN cloud_agents ON cloud_src_databases.cloud_agent_id = cloud_agents.id "
			+ "WHERE cloud_agents.host = :host AND cloud_src_databases.db_port = :port AND cloud_src_databases.db_sid = :db_sid")
	@RegisterRowMapper(CloudSourceDatabaseMapper.class)
	abstract SourceDatabase getSourceDatabaseByHostPortOrasid(@Bind("host") String host, @Bind("port") int port, @Bind("db_sid") String dbSid);


	/**
	 * Host, database port, instance_name and db_sid must all match. The Java argument dbName is
	 * bound as db_sid, so it is compared with the SID column, not with name or source_db_name.
	 */
	@SqlQuery("SELECT cloud_src_databases.id, cloud_src_databases.cloud_agent_id, cloud_src_databases.name, cloud_src_databases.description, cloud_src_databases.version, cloud_src_databases.db_user, "
			+ "DECRYPTC(cloud_src_databases.db_password) AS \"cloud_src_databases.db_password\", DECRYPTC(cloud_src_databases.new_db_password) AS \"cloud_src_databases.new_db_password\", DECRYPTC(cloud_src_databases.sys_password) AS \"cloud_src_databases.sys_password\", "
			+ "cloud_src_databases.backup_login, DECRYPTC(cloud_src_databases.backup_password) AS \"cloud_src_databases.backup_password\", "
			+ "cloud_src_databases.db_port, cloud_src_databases.db_service, cloud_src_databases.os_user, cloud_src_databases.db_sid, cloud_src_databases.db_home_dir, cloud_src_databases.instance_name, "
			+ "cloud_src_databases.backup_path, cloud_src_databases.type, cloud_src_databases.parallel_process_no, cloud_src_databases.refresh_schedule, cloud_src_databases.storage_type, cloud_src_databases.capacity_gb, "
			+ "cloud_src_databases.storage_user, DECRYPTC(cloud_src_databases.storage_password) AS \"cloud_src_databases.storage_password\", cloud_src_databases.iqn, cloud_src_databases.source_db_name, cloud_src_databases.created_at, "
			+ "cloud_src_databases.aws_parameters, cloud_src_databases.compression, cloud_src_databases.encryption, cloud_src_databases.tns_alias, cloud_src_databases.is_copy_only_backup, cloud_src_databases.oracle_rds_parameters, cloud_src_databases.oracle_pitr_parameters, cloud_src_databases.mssql_rds_parameters, cloud_src_databases.mssql_azure_parameters, cloud_src_databases.mssql_vdb_user, DECRYPTC(cloud_src_databases.mssql_vdb_password) AS \"cloud_src_databases.mssql_vdb_password\",  cloud_src_databases.oracle_pdb_parameters, cloud_src_databases.mysql_xtra_backup_parameters, cloud_src_databases.db_scan_enabled, cloud_src_databases.pg_native_backup_parameters, "
			+ "cloud_agents.id, cloud_agents.host, cloud_agents.port, cloud_agents.protocol, cloud_agents.os, cloud_agents.name, cloud_agents.description, cloud_agents.mountOpt, DECRYPTC(cloud_agents.ssh) AS \"cloud_agents.ssh\" "
			+ "FROM cloud_src_databases "
			+ "JOIN cloud_agents ON cloud_src_databases.cloud_agent_id = cloud_agents.id "
			+ "WHERE cloud_agents.host = :host AND cloud_src_databases.db_port = :port AND cloud_src_databases.instance_name = :instance_name AND cloud_src_databases.db_sid = :db_sid")
	@RegisterRowMapper(CloudSourceDatabaseMapper.class)
	abstract SourceDatabase getSourceDatabaseByHostPortInstanceNameDbName(@Bind("host") String host, @Bind("port") int port, @Bind("instance_name") String instanceName, @Bind("db_sid") String dbName);

	/**
	 * Agents at one host, of which there can be several because only (host, port) is unique. Only
	 * cloud_agents is queried, so CloudAgentMapper's unqualified labels are unambiguous here, and
	 * nothing in this query fills the agents' source databases.
	 */
	@SqlQuery("SELECT cloud_agents.id, cloud_agents.host, cloud_agents.port, cloud_agents.protocol, cloud_agents.os, cloud_agents.name, cloud_agents.description, cloud_agents.mountOpt, DECRYPTC(cloud_agents.ssh) AS \"cloud_agents.ssh\" "
			+ "FROM cloud_agents WHERE cloud_agents.host = :host")
	@RegisterRowMapper(CloudAgentMapper.class)
	abstract List<CloudAgent> getCloudAgentsByHost(@Bind("host") String host);
	
	@SqlQuery("SELECT cloud_src_databases.id, cloud_src_databases.cloud_agent_id, cloud_src_databases.name, cloud_src_databases.description, cloud_src_databases.version, cloud_src_databases.db_user, "
			+ "DECRYPTC(cloud_src_databases.db_password) AS \"cloud_src_databases.db_password\", DECRYPTC(cloud_src_databases.new_db_password) AS \"cloud_src_databases.new_db_password\", DECRYPTC(cloud_src_databases.sys_password) AS \"cloud_src_databases.sys_password\", "
			+ "cloud_src_databases.backup_login, DECRYPTC(cloud_src_databases.backup_password) AS \"cloud_src_databases.backup_password\", "
			+ "cloud_src_databases.db_port, cloud_src_databases.db_service, cloud_src_databases.os_user, cloud_src_databases.db_sid, cloud_src_databases.db_home_dir, cloud_src_databases.instance_name, "
			+ "cloud_src_databases.backup_path, cloud_src_databases.type, cloud_src_databases.parallel_process_no, cloud_src_databases.refresh_schedule, cloud_src_databases.storage_type, cloud_src_databases.capacity_gb, "
			+ "cloud_src_databases.storage_user, DECRYPTC(cloud_src_databases.storage_password) AS \"cloud_src_databases.storage_password\", cloud_src_databases.iqn, cloud_src_databases.source_db_name, cloud_src_databases.created_at, "
			+ "cloud_src_databases.aws_parameters, cloud_src_databases.compression, cloud_src_databases.encryption, cloud_src_databases.tns_alias, cloud_src_databases.is_copy_only_backup, cloud_src_databases.oracle_rds_parameters, cloud_src_databases.oracle_pitr_parameters, cloud_src_databases.mssql_rds_parameters, cloud_src_databases.mssql_azure_parameters, cloud_src_databases.mssql_vdb_user, DECRYPTC(cloud_src_databases.mssql_vdb_password) AS \"cloud_src_databases.mssql_vdb_password\",  cloud_src_databases.oracle_pdb_parameters, cloud_src_databases.mysql_xtra_backup_parameters, cloud_src_databases.db_scan_enabled, cloud_src_databases.pg_native_backup_parameters, "
			+ "cloud_agents.id, cloud_agents.host, cloud_agents.port, cloud_agents.protocol, cloud_agents.os, cloud_agents.name, cloud_agents.description, cloud_agents.mountOpt, DECRYPTC(cloud_agents.ssh) AS \"cloud_agents.ssh\" "
			+ "FROM cloud_src_databases "
			+ "JOIN cloud_agents ON cloud_src_databases.cloud_agent_id = cloud_agents.id "
			+ "WHERE cloud_src_databases.id IN (<idList>)")
	@RegisterRowMapper(CloudSourceDatabaseMapper.class)
	abstract List<SourceDatabase> getSourceDatabasesByIds(@BindList("idList") List<String> idList);
	
	/**
	 * Source databases granted to one role, one row per source and per volume whose parent is that
	 * source and whose TYPE starts with GI. gi_access is TRUE when that volume is also linked to
	 * the same role in ROLES_VOLUMES. For example, source S with such volumes G1 and G2, where
	 * only G1 is linked to the role, yields (S, G1, TRUE) and (S, G2, FALSE). A source with no
	 * such volume yields one row with a null gi_name and FALSE, since the count for a null volume
	 * id is 0.
	 */
	@SqlQuery("SELECT DISTINCT src.id id, src.name name, src.description description, vol.name gi_name, "
			+ "CASE WHEN (SELECT count(volume.id) FROM VOLUMES volume INNER JOIN ROLES_VOLUMES role_v ON volume.id = role_v.VOLUME_ID AND role_v.ROLE_ID = :roleId AND volume.id = vol.id) > 0 THEN TRUE ELSE FALSE END AS gi_access "
			+ "FROM cloud_src_databases src INNER JOIN ROLES_SRCDBS role_src ON src.ID = role_src.SRC_DB_ID "
			+ "LEFT JOIN VOLUMES vol ON vol.PARENT_ID = src.ID AND vol.TYPE LIKE 'GI%' "
			+ "WHERE role_src.ROLE_ID = :roleId")
	@RegisterRowMapper(CloudSourceDetails4RoleMapper.class)
	abstract List<SourceDetails4Role> getSourceDetailsByRoleId(@Bind("roleId") String roleId);
	
	/**
	 * Same row shape as getSourceDetailsByRoleId, but across every role that has at least one user
	 * in ROLES_USERS. gi_access is TRUE when the volume is linked to any role that has a user.
	 * DISTINCT collapses the repeated rows that the role and user joins produce.
	 */
	@SqlQuery("SELECT DISTINCT src.id id, src.name name, src.description description, vol.name gi_name, "
			+ "CASE WHEN (SELECT count(volume.id) FROM VOLUMES volume INNER JOIN ROLES_VOLUMES role_v ON volume.id = role_v.VOLUME_ID INNER JOIN ROLES_USERS role_u ON role_u.ROLE_ID = role_v.ROLE_ID WHERE volume.id = vol.id) > 0 THEN TRUE ELSE FALSE END AS gi_access "
			+ "FROM cloud_src_databases src INNER JOIN ROLES_SRCDBS role_src ON src.ID = role_src.SRC_DB_ID INNER JOIN ROLES_USERS role_user ON role_user.ROLE_ID = role_src.ROLE_ID "
			+ "LEFT JOIN VOLUMES vol ON vol.PARENT_ID = src.ID AND vol.TYPE LIKE 'GI%'")
	@RegisterRowMapper(CloudSourceDetails4RoleMapper.class)
	abstract List<SourceDetails4Role> getSourceDetails();

	/**
	 * Per-user form: the source must be granted to a role of that user, and gi_access is TRUE only
	 * when the volume is linked to a role the same user holds. A user with two roles that both
	 * grant a source still gets one row per volume for it, thanks to DISTINCT.
	 */
	@SqlQuery("SELECT DISTINCT src.id id, src.name name, src.description description, vol.name gi_name, "
			+ "CASE WHEN (SELECT count(volume.id) FROM VOLUMES volume INNER JOIN ROLES_VOLUMES role_v ON volume.id = role_v.VOLUME_ID INNER JOIN ROLES_USERS role_u ON role_u.ROLE_ID = role_v.ROLE_ID AND role_u.USER_ID = :userId WHERE volume.id = vol.id) > 0 THEN TRUE ELSE FALSE END AS gi_access "
			+ "FROM cloud_src_databases src INNER JOIN ROLES_SRCDBS role_src ON src.ID = role_src.SRC_DB_ID INNER JOIN ROLES_USERS role_user ON role_user.ROLE_ID = role_src.ROLE_ID "
			+ "LEFT JOIN VOLUMES vol ON vol.PARENT_ID = src.ID AND vol.TYPE LIKE 'GI%' "
			+ "WHERE role_user.USER_ID = :userId")
	@RegisterRowMapper(CloudSourceDetails4RoleMapper.class)
	abstract List<SourceDetails4Role> getSourceDetailsByUserId(@Bind("userId") String userId);

	
	//--------------------------------------------------------------------------------------------------//
	//-------------------------------- Cloud destination DB methods ------------------------------------//
	//--------------------------------------------------------------------------------------------------//
	
	@SqlQuery("SELECT cloud_dst_databases.id, cloud_dst_databases.cloud_agent_id, cloud_dst_databases.type, "
			+ "cloud_dst_databases.db_user, cloud_dst_databases.db_password, cloud_dst_databases.db_home_dir, cloud_dst_databases.os_user, cloud_dst_databases.db_port, cloud_dst_databases.name, "
			+ "cloud_dst_databases.description, cloud_dst_databases.db_version, cloud_dst_databases.rac_instance_name, cloud_dst_databases.rac_instances, cloud_dst_databases.instance_name, cloud_dst_databases.database_name "
			+ "FROM cloud_dst_databases WHERE cloud_dst_databases.name = :name")
	@RegisterRowMapper(CloudDstDbHomeMapper.class)
	abstract DstDBHome getDstDbHomeByName(@Bind("name") String name);
	
	/**
	 * Destination home by id. The mapper supplies the last three constructor arguments as fixed
	 * values rather than reading them from the row.
	 */
	@SqlQuery("SELECT cloud_dst_databases.id, cloud_dst_databases.cloud_agent_id, cloud_dst_databases.type, "
			+ "cloud_dst_databases.db_user, cloud_dst_databases.db_password, cloud_dst_databases.db_home_dir, cloud_dst_databases.os_user, cloud_dst_databases.db_port, cloud_dst_databases.name, "
			+ "cloud_dst_databases.description, cloud_dst_databases.db_version, cloud_dst_databases.rac_instance_name, cloud_dst_databases.rac_instances, cloud_dst_databases.instance_name, cloud_dst_databases.database_name "
			+ "FROM cloud_dst_databases WHERE cloud_dst_databases.id = :id")
	@RegisterRowMapper(CloudDstDbHomeMapper.class)
	abstract DstDBHome getDstDbHome(@Bind("id") String id);
	
	/**
	 * Overwrites every column of the destination home whose id matches, taking values from the
	 * DstDBHome bean: dstAgentId becomes cloud_agent_id and version becomes db_version.
	 */
	@SqlUpdate("UPDATE cloud_dst_databases set cloud_dst_databases.cloud_agent_id = :dstAgentId, cloud_dst_databases.type = :type, cloud_dst_databases.db_user = :dbUser, "
			+ "cloud_dst_databases.db_password = :dbPassword, cloud_dst_databases.db_home_dir = :dbHomeDir, cloud_dst_databases.os_user = :osUser, "
			+ "cloud_dst_databases.name = :name, cloud_dst_databases.db_port = :dbPort, cloud_dst_databases.description = :description, "
			+ "cloud_dst_databases.db_version = :version, cloud_dst_databases.rac_instance_name = :racInstanceName, cloud_dst_databases.rac_instances = :racInstances, "
			+ "cloud_dst_databases.instance_name = :instanceName, cloud_dst_databases.database_name = :databaseName "
			+ " WHERE cloud_dst_databases.id = :id")
	abstract int updateDstDbHome(@BindBean DstDBHome dstDBHome);
	
	/**
	 * Deletes one destination home by id, which fires TRG_DELETE_CLOUD_DST_DB for that row.
	 */
	@SqlUpdate("DELETE FROM cloud_dst_databases WHERE id = :id")
	abstract int deleteDstDbHome(@Bind("id") String id);
	
	/**
	 * Batch read of destination homes. <idList> expands the same way as in
	 * getSourceDatabasesByIds, and ids with no row are simply absent.
	 */
	@SqlQuery("SELECT cloud_dst_databases.id, cloud_dst_databases.cloud_agent_id, cloud_dst_databases.type, "
			+ "cloud_dst_databases.db_user, cloud_dst_databases.db_password, cloud_dst_databases.db_home_dir, cloud_dst_databases.os_user, cloud_dst_databases.db_port, cloud_dst_databases.name, "
			+ "cloud_dst_databases.description, cloud_dst_databases.db_version, cloud_dst_databases.rac_instance_name, cloud_dst_databases.rac_instances, cloud_dst_databases.instance_name, cloud_dst_databases.database_name "
			+ "FROM cloud_dst_databases WHERE cloud_dst_databases.id IN (<idList>)")
	@RegisterRowMapper(CloudDstDbHomeMapper.class)
	abstract List<DstDBHome> getDstDbHomesByIds(@BindList("idList") List<String> idList);
	
	/**
	 * All destination homes owned by one agent. The Java argument is cloudAgentId, but its SQL
	 * name is dstAgentId.
	 */
	@SqlQuery("SELECT cloud_dst_databases.id, cloud_dst_databases.cloud_agent_id, cloud_dst_databases.type, "
			+ "cloud_dst_databases.db_user, cloud_dst_databases.db_password, cloud_dst_databases.db_home_dir, cloud_dst_databases.os_user, cloud_dst_databases.db_port, cloud_dst_databases.name, "
			+ "cloud_dst_databases.description, cloud_dst_databases.db_version, cloud_dst_databases.rac_instance_name, cloud_dst_databases.rac_instances, cloud_dst_databases.instance_name, cloud_dst_databases.database_name "
			+ "FROM cloud_dst_databases WHERE cloud_dst_databases.cloud_agent_id = :dstAgentId")
	@RegisterRowMapper(CloudDstDbHomeMapper.class)
	abstract List<DstDBHome> getDstDbHomesByAgent(@Bind("dstAgentId") String cloudAgentId);
	
	/**
	 * Matches the home directory, the owning agent and the database port all at once. The
	 * arguments bind by name, not by position.
	 */
	@SqlQuery("SELECT cloud_dst_databases.id, cloud_dst_databases.cloud_agent_id, cloud_dst_databases.type, "
			+ "cloud_dst_databases.db_user, cloud_dst_databases.db_password, cloud_dst_databases.db_home_dir, cloud_dst_databases.os_user, cloud_dst_databases.db_port, cloud_dst_databases.name, "
			+ "cloud_dst_databases.description, cloud_dst_databases.db_version, cloud_dst_databases.rac_instance_name, cloud_dst_databases.rac_instances, cloud_dst_databases.instance_name, cloud_dst_databases.database_name "
			+ "FROM cloud_dst_databases WHERE cloud_dst_databases.db_home_dir = :dbHomeDir AND cloud_dst_databases.cloud_agent_id = :dstAgentId AND cloud_dst_databases.db_port = :dbPort")
	@RegisterRowMapper(CloudDstDbHomeMapper.class)
	abstract DstDBHome getDstDbHomeByDbHomeDirHostPort(@Bind("dbHomeDir") String dbHomeDir, @Bind("dstAgentId") String dstAgentId, @Bind("dbPort") String dbPort);
	
	/**
	 * Destination home on one agent with the given instance_name. The arguments are instance name
	 * first, then agent id.
	 */
	@SqlQuery("SELECT cloud_dst_databases.id, cloud_dst_databases.cloud_agent_id, cloud_dst_databases.type, "
			+ "cloud_dst_databases.db_user, cloud_dst_databases.db_password, cloud_dst_databases.db_home_dir, cloud_dst_databases.os_user, cloud_dst_databases.db_port, cloud_dst_databases.name, "
			+ "cloud_dst_databases.description, cloud_dst_databases.db_version, cloud_dst_databases.rac_instance_name, cloud_dst_databases.rac_instances, cloud_dst_databases.instance_name, cloud_dst_databases.database_name "
			+ "FROM cloud_dst_databases WHERE cloud_dst_databases.cloud_agent_id = :dstAgentId AND cloud_dst_databases.instance_name = :instanceName")
	@RegisterRowMapper(CloudDstDbHomeMapper.class)
	abstract DstDBHome getDstInstanceNameAgentId(@Bind("instanceName") String instanceName, @Bind("dstAgentId") String dstAgentId);

	/**
	 * Every destination home, in database order since there is no ORDER BY.
	 */
	@SqlQuery("SELECT cloud_dst_databases.id, cloud_dst_databases.cloud_agent_id, cloud_dst_databases.type, "
			+ "cloud_dst_databases.db_user, cloud_dst_databases.db_password, cloud_dst_databases.db_home_dir, cloud_dst_databases.os_user, cloud_dst_databases.db_port, cloud_dst_databases.name, "
			+ "cloud_dst_databases.description, cloud_dst_databases.db_version, cloud_dst_databases.rac_instance_name, cloud_dst_databases.rac_instances, cloud_dst_databases.instance_name, cloud_dst_databases.database_name "
			+ "FROM cloud_dst_databases ")
	@RegisterRowMapper(CloudDstDbHomeMapper.class)
	abstract List<DstDBHome> getAllDstDbHomes();

	/**
	 * Inserts a destination home. id comes from the bean, dstAgentId must name an existing agent
	 * because of the foreign key, and the schema requires type and name to be non-null.
	 */
	@SqlUpdate("INSERT INTO cloud_dst_databases (id, cloud_agent_id, type, db_user, db_password, db_home_dir, os_user, name, db_port, description, db_version, rac_instance_name, rac_instances, instance_name, database_name) "
			+ "VALUES (:id, :dstAgentId, :type, :dbUser, :dbPassword, :dbHomeDir, :osUser, :name, :dbPort, :description, :version, :racInstanceName, :racInstances, :instanceName, :databaseName)")
	abstract int addDstDbHome(@BindBean DstDBHome dstDBHome);

	/**
	 * Changes only rac_instances of one home and leaves every other column untouched, unlike
	 * updateDstDbHome, which rewrites them all.
	 */
	@SqlUpdate("UPDATE cloud_dst_databases set cloud_dst_databases.rac_instances = :racInstances "
			+ "WHERE cloud_dst_databases.id = :dstDbHomeId")
	public abstract int updateDstDbHomeOnlyRacInstancesField(@Bind("dstDbHomeId") String dstDbHomeId, @Bind("racInstances") String racInstances);

	/**
	 * Builds the whole schema in one multi-statement update, and the order matters. cloud_agents
	 * comes first because both child tables reference it. The triggers follow the tables they
	 * watch. The aliases must exist before any statement that calls ENCRYPTC or DECRYPTC runs.
	 * Every piece uses IF NOT EXISTS, so a repeat call leaves existing tables and data as they
	 * are.
	 */
	@SqlUpdate(CREATE_TABLE_CLOUD_AGENTS + CREATE_TABLE_CLOUD_SRC_DATABASES + CREATE_TABLE_CLOUD_DST_DATABASES
			+ CREATE_TRIGGER_ON_DELETE_CLOUD_SRC_DATABASES + CREATE_TRIGGER_ON_DELETE_CLOUD_DST_DB
			+ CREATE_FUNCTION_ENCRYPT + CREATE_FUNCTION_DECRYPT + CREATE_FUNCTION_JSON_SERIALIZER)
	public abstract void createTables();

	/**
	 * Maps one cloud_dst_databases row to a DstDBHome by reading the table-qualified labels of the
	 * destination selects.
	 */
	public static class CloudDstDbHomeMapper implements RowMapper<DstDBHome> {
		@Override
		public DstDBHome map(ResultSet rs, StatementContext ctx) throws SQLException {
			// getInt turns a NULL db_port into 0. type goes through VdbType.valueOf, which throws
			// when the stored text is not a constant name. The trailing false, null, null are
			// fixed constructor values, not columns.
			return new DstDBHome(rs.getString("cloud_dst_databases.id"),
					rs.getString("cloud_dst_databases.cloud_agent_id"), VdbType.valueOf(rs.getString("cloud_dst_databases.type")), rs.getString("cloud_dst_databases.db_user"),
					rs.getString("cloud_dst_databases.db_password"), rs.getString("cloud_dst_databases.db_home_dir"),
					rs.getString("cloud_dst_databases.os_user"), rs.getInt("cloud_dst_databases.db_port"), rs.getString("cloud_dst_databases.name"),
					rs.getString("cloud_dst_databases.description"), rs.getString("cloud_dst_databases.db_version"),
					rs.getString("cloud_dst_databases.rac_instance_name"), rs.getString("cloud_dst_databases.rac_instances"), rs.getString("cloud_dst_databases.instance_name"), rs.getString("cloud_dst_databases.database_name"),
					false, null, null);
		}
	}


	
	//--------------------------------------------------------------------------------------------------//
	//--------------------------------------- Help methods ---------------------------------------------//
	//--------------------------------------------------------------------------------------------------//
	
	public static class CloudAgentDatabaseReducer implements LinkedHashMapRowReducer<String, CloudAgent> {
		/**
		 * Called once for each joined row. The LinkedHashMap is keyed by agent id, so the first
		 * row of an agent builds it through CloudAgentMapper and later rows reuse it, and agents
		 * keep the order in which they first appear. When the row's source id is null, as in the
		 * LEFT JOIN row of an agent with no source databases, only the agent is recorded.
		 */
		@Override
		public void accumulate(Map<String, CloudAgent> map, RowView rowView) {
			// The unqualified id label resolves to cloud_agents.id because the agent columns come
			// before the source columns in the select.
			CloudAgent agent = map.computeIfAbsent(rowView.getColumn("id", String.class),
					id -> rowView.getRow(CloudAgent.class));
			// A null source id marks the LEFT JOIN filler row of an agent that has no source
			// databases.
			if (null != rowView.getColumn("cloud_src_databases.id", String.class)) {
				// Built by CloudSourceDatabaseMapper, which also creates its own CloudAgent from
				// the same row.
				SourceDatabase db = rowView.getRow(SourceDatabase.class);
				// Replaces that per-row agent with the shared one from the map, so every database
				// points at the same agent object whose list contains it.
				db.setAgent(agent);
				// Example: the rows (A, s1) and (A, s2) leave agent A in the map with s1 and then
				// s2 in its list.
				agent.getSourceDatabases().add(db);
			}
		}
	}

	/**
	 * Builds a CloudAgent from unqualified agent labels, plus the quoted cloud_agents.ssh alias
	 * under which the DECRYPTC output arrives.
	 */
	public static class CloudAgentMapper implements RowMapper<CloudAgent> {
		private static final Logger logger = LoggerFactory.getLogger(CloudAgentMapper.class);
       
		public CloudAgentMapper() {
		}

		/**
		 * Parses os as AgentOS JSON and the decrypted ssh text as SshAccess JSON. A
		 * JsonProcessingException from either one is logged and the method returns null, so a row
		 * with malformed JSON yields no agent instead of an exception.
		 */
		@Override
		public CloudAgent map(ResultSet rs, StatementContext ctx) throws SQLException {
			CloudAgent cloudAgent = null;
			try {
				// A fresh ObjectMapper is created for each value. The empty string and the new
				// AgentProperties are fixed arguments, not columns.
				cloudAgent =  new CloudAgent(rs.getString("id"), rs.getString("host"), rs.getInt("port"),
						rs.getString("protocol"), new ObjectMapper().readValue(rs.getString("os"), AgentOS.class),
						"", rs.getString("name"), rs.getString("description"), rs.getString("mountOpt"),
						new AgentProperties(), new ObjectMapper().readValue(rs.getString("cloud_agents.ssh"), SshAccess.class));
			} catch (JsonProcessingException e) {
			    // Only the exception message is logged; the stack trace is not.
			    logger.error(e.getMessage());
			}
			return cloudAgent;
		}
	}

	/**
	 * Builds a SourceDatabase from a joined source and agent row, decoding its JSON columns and
	 * decrypting secrets nested in them. The same mapper serves selects with different column
	 * sets. The columns that getAllAgents and getAgent leave out are therefore read through paths
	 * that turn a missing column into null instead of failing the row.
	 */
	public static class CloudSourceDatabaseMapper implements RowMapper<SourceDatabase> {
		private static final Logger logger = LoggerFactory.getLogger(CloudSourceDatabaseMapper.class);
		@Override
		public SourceDatabase map(ResultSet rs, StatementContext ctx) throws SQLException {
			// The DECRYPTC-aliased password labels already hold decrypted text. getInt and
			// getBoolean turn SQL NULL into 0 and false, so a null compression, encryption,
			// db_scan_enabled or is_copy_only_backup reads as false. The null among the arguments
			// is a fixed value, not a column.
			SourceDatabase db = new SourceDatabase(
				rs.getString("cloud_src_databases.id"), rs.getString("cloud_src_databases.cloud_agent_id"),
				rs.getString("cloud_src_databases.name"), rs.getString("cloud_src_databases.description"), rs.getString("cloud_src_databases.version"),
				rs.getString("cloud_src_databases.db_user"), rs.getString("cloud_src_databases.db_password"), rs.getString("cloud_src_databases.new_db_password"), rs.getString("cloud_src_databases.sys_password"), rs.getString("cloud_src_databases.backup_login"), rs.getString("cloud_src_databases.backup_password"), rs.getInt("cloud_src_databases.db_port"), rs.getString("cloud_src_databases.db_service"), rs.getString("cloud_src_databases.os_user"), rs.getString("cloud_src_databases.db_sid"), rs.getString("cloud_src_databases.db_home_dir"), rs.getString("cloud_src_databases.instance_name"), rs.getString("cloud_src_databases.backup_path"), null,
				rs.getString("cloud_src_databases.type"), rs.getInt("cloud_src_databases.parallel_process_no"), rs.getBoolean("cloud_src_databases.compression"), rs.getBoolean("cloud_src_databases.encryption"), rs.getBoolean("cloud_src_databases.db_scan_enabled"), rs.getString("cloud_src_databases.tns_alias"), rs.getBoolean("cloud_src_databases.is_copy_only_backup"));
			// Timestamp and storage fields are applied through setters after construction.
			db.setCreatedAt(rs.getTimestamp("cloud_src_databases.created_at"));
			db.setStorageType(rs.getString("cloud_src_databases.storage_type"));
			// A NULL capacity_gb becomes 0 through getInt.
			db.setCapacityGB(rs.getInt("cloud_src_databases.capacity_gb"));
			db.setStorageUser(rs.getString("cloud_src_databases.storage_user"));
			db.setStoragePassword(rs.getString("cloud_src_databases.storage_password"));
			db.setIqn(rs.getString("cloud_src_databases.iqn"));
			db.setSourceDbName(rs.getString("cloud_src_databases.source_db_name"));
			// refresh_schedule is stored as a JSON string literal that wraps the real JSON object,
			// so it is parsed twice: once to unwrap the text and once to parse that text.
			String refreshScheduleData = rs.getString("cloud_src_databases.refresh_schedule");
			if (!Utils.isEmpty(refreshScheduleData)) {
				ObjectMapper mapper = ServerApp.getObjectMapper();
				try {
					// Example: a stored value that is a quoted string containing {"h":1} parses
					// first to the text {"h":1}, and the second parse turns that text into an
					// object node with h = 1.
					JsonNode jsonRefreshScheduleData = mapper.readTree(mapper.readTree(refreshScheduleData).asText());
					// The cast throws for JSON that is not an object, such as an array. The catch
					// below then logs it and leaves the schedule unset.
					db.setRefreshSchedule((ObjectNode) jsonRefreshScheduleData);
				} catch (Exception e) {
					// A parse failure does not fail the row; the source database is returned
					// without a schedule.
					logger.error(e.getMessage());
				}
			}
			// Builds a per-row CloudAgent from the agent columns. CloudAgentDatabaseReducer later
			// swaps it for the shared agent, while the plain source queries keep this one.
			CloudAgent cloudAgent = null;
			try {
				// Agent values use qualified labels except protocol, a column that only
				// cloud_agents has in these selects.
				cloudAgent =  new CloudAgent(rs.getString("cloud_agents.id"), rs.getString("cloud_agents.host"), rs.getInt("cloud_agents.port"),
						rs.getString("protocol"), new ObjectMapper().readValue(rs.getString("cloud_agents.os"), AgentOS.class),
						"", rs.getString("cloud_agents.name"), rs.getString("cloud_agents.description"), rs.getString("cloud_agents.mountOpt"),
						new AgentProperties(), new ObjectMapper().readValue(rs.getString("cloud_agents.ssh"), SshAccess.class));
			} catch (JsonProcessingException e) {
			    // On malformed os or ssh JSON, the database ends up with a null agent.
			    logger.error(e.getMessage());
			}
			db.setAgent(cloudAgent);
			// aws_parameters is double-encoded JSON like refresh_schedule. After parsing, its two
			// credential fields pass through Cipher.decrypt, a step separate from the column-level
			// DECRYPTC.
			AWSParameters awsParameters = deserializeJsonValue(rs, AWSParameters.class, "cloud_src_databases.aws_parameters");
			if (awsParameters != null) {
				awsParameters.setCredentialsAccessKeyId(Cipher.decrypt(awsParameters.getCredentialsAccessKeyId()));
				awsParameters.setCredentialsSecretAccessKey(Cipher.decrypt(awsParameters.getCredentialsSecretAccessKey()));
			}
			db.setAwsParameters(awsParameters);
			// Only the password inside the Oracle RDS parameters passes through Cipher.decrypt.
			OracleRdsParameters oracleRdsParameters =
					deserializeJsonValue(rs, OracleRdsParameters.class, "cloud_src_databases.oracle_rds_parameters");
			if (oracleRdsParameters != null) {
				oracleRdsParameters.setPassword(Cipher.decrypt(oracleRdsParameters.getPassword()));
			} 
			db.setOracleRdsParameters(oracleRdsParameters);
			// The Oracle PITR parameters are decoded with no decryption step.
			OraclePitrParameters oraclePitrParameters =
					deserializeJsonValue(rs, OraclePitrParameters.class, "cloud_src_databases.oracle_pitr_parameters");
			db.setOraclePitrParameters(oraclePitrParameters);
			// As with Oracle RDS, only the nested password is passed through Cipher.decrypt.
			MssqlRdsParameters mssqlRdsParameters =
					deserializeJsonValue(rs, MssqlRdsParameters.class, "cloud_src_databases.mssql_rds_parameters");
			if (mssqlRdsParameters != null) {
				mssqlRdsParameters.setPassword(Cipher.decrypt(mssqlRdsParameters.getPassword()));
			}
			db.setMssqlRdsParameters(mssqlRdsParameters);
			// The SAS token is the one field of the Azure parameters that is decrypted after
			// parsing.
			MssqlAzureParameters mssqlAzureParameters =
					deserializeJsonValue(rs, MssqlAzureParameters.class, "cloud_src_databases.mssql_azure_parameters");
			if (mssqlAzureParameters != null) {
				mssqlAzureParameters.setSasToken(Cipher.decrypt(mssqlAzureParameters.getSasToken()));
			}
			db.setMssqlAzureParameters(mssqlAzureParameters);
			// mssql_vdb_user and the DECRYPTC-aliased mssql_vdb_password are absent from the agent
			// queries, where getOrDefault returns null for them.
			db.setMssqlVdbUser(getOrDefault("cloud_src_databases.mssql_vdb_user", rs, null));
			db.setMssqlVdbPassword(getOrDefault("cloud_src_databases.mssql_vdb_password", rs, null));
			// oracle_pdb_parameters is a double-encoded JSON array that becomes a List of
			// OraclePdb. The TypeReference supplies the element type, which a plain Class argument
			// would lose to erasure.
			try {
				// getString throws SQLException when the select lacks this column. The outer catch
				// turns that into a debug message and leaves the list unset.
				String pdbValues = rs.getString("cloud_src_databases.oracle_pdb_parameters");
				if (!Utils.isEmpty(pdbValues)) {
					try {
						ObjectMapper mapper = ServerApp.getObjectMapper();
						JsonNode arrayNode = mapper.readTree(mapper.readTree(pdbValues).asText());
						// The unwrapped tree is written back to a string and read again as the
						// typed list.
						List<OraclePdb> deserializedPdbList  = mapper.readValue(arrayNode.toString(), new TypeReference<List<OraclePdb>>(){});
						db.setOraclePdbParameters(deserializedPdbList );
					} catch (Exception e) {
						// Bad JSON leaves the PDB list unset without failing the row.
						logger.error("Could not deserialize json array for property for column src_databases.oracle_pdb_parameters", e);
					}
				}
			} catch (SQLException e) {
				// such column does not exist
				logger.debug("Column oracle_pdb_parameters doesn't exist");
			} catch (Exception e) {
				// Any other failure outside the inner try is logged, and the row still maps.
				logger.error("Could not deserialize json property value due to exception", e);
			}
			// Both the password and the VDB password inside the XtraBackup parameters pass through
			// Cipher.decrypt.
			MysqlXtraBackupParameters mysqlXtraBackupParameters =
					deserializeJsonValue(rs, MysqlXtraBackupParameters.class, "cloud_src_databases.mysql_xtra_backup_parameters");
			if (mysqlXtraBackupParameters != null) {
				mysqlXtraBackupParameters.setPassword(Cipher.decrypt(mysqlXtraBackupParameters.getPassword()));
				mysqlXtraBackupParameters.setVdbPassword(Cipher.decrypt(mysqlXtraBackupParameters.getVdbPassword()));
			}
			db.setMysqlXtraBackupParameters(mysqlXtraBackupParameters);
			PgNativeBackupParameters pgNativeBackupParameters =
					deserializeJsonValue(rs, PgNativeBackupParameters.class, "cloud_src_databases.pg_native_backup_parameters");
			// Only the password of the nested source parameters is decrypted; the other fields are
			// used as parsed.
			if (pgNativeBackupParameters != null) {
				pgNativeBackupParameters.getSourceDbParameters()
						.setDbPassword(Cipher.decrypt(pgNativeBackupParameters.getSourceDbParameters().getDbPassword()));
			}
			db.setPgNativeBackupParameters(pgNativeBackupParameters);
			// Fields whose columns were missing, empty or unparsable remain null on the returned
			// database.
			return db;
		}

		/**
		 * Reads one text column and returns defaultValue when getString throws, which is how a
		 * column missing from the current select shows up.
		 */
		private String getOrDefault(String columnName, ResultSet rs, String defaultValue) {
			try {
				return rs.getString(columnName);
			} catch (Exception e) {
				// column does not exist
				logger.debug("Column {} doesn't exist", columnName);
			}
			return defaultValue;
		}

		/**
		 * Shared decoder for the double-encoded JSON columns. It returns null in three cases:
		 * empty text according to Utils.isEmpty, a column missing from the select (SQLException,
		 * logged at debug level), and JSON that fails to parse or to bind to clazz (logged as an
		 * error). Example: getAllAgents does not select aws_parameters, so getString throws and
		 * this returns null without an error log.
		 */
		private <T> T deserializeJsonValue(ResultSet rs, Class<T> clazz, String propertyName) {
			try {
				String value = rs.getString(propertyName);
				if (Utils.isEmpty(value)) {
					return null;
				}
				ObjectMapper mapper = ServerApp.getObjectMapper();
				// The first readTree unwraps the stored JSON string and the second parses its
				// text. treeToValue then binds the resulting tree to clazz.
				JsonNode node = mapper.readTree(mapper.readTree(value).asText());
				return mapper.treeToValue(node, clazz);
			} catch (SQLException e) {
				// such column does not exist
				logger.debug("Column {} doesn't exist", propertyName);
			} catch (Exception e) {
				logger.error("Could not deserialize json property value due to exception", e);
			}
			return null;
		}
	}
	
	/**
	 * Maps the id, name, description, gi_name and gi_access aliases of the three details queries.
	 * gi_access always comes from a CASE that yields TRUE or FALSE, so getBoolean never sees NULL
	 * here.
	 */
	public static class CloudSourceDetails4RoleMapper implements RowMapper<SourceDetails4Role> {
		private static final Logger logger = LoggerFactory.getLogger(CloudSourceDetails4RoleMapper.class);
		@Override
		public SourceDetails4Role map(ResultSet rs, StatementContext ctx) throws SQLException {
			return new SourceDetails4Role(rs.getString("id"), rs.getString("name"), rs.getString("description"),
					rs.getString("gi_name"), rs.getBoolean("gi_access"));
		}
	}
}
