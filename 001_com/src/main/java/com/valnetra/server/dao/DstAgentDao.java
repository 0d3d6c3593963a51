/*
 * Stores destination agents and their database homes in two related tables through Jdbi SQL-object
 * methods. createTables must run first; it builds the agents table, then the databases table that
 * references it, then a delete trigger on the databases table. Single-table reads map rows with
 * DstDbHomeMapper. The agent reads join both tables, map each row twice and let
 * DstAgentDbHomeReducer fold the rows into one DstAgent per agent with its homes attached. Agent
 * deletes run as multi-statement scripts that switch referential integrity off around a
 * transaction.
 */
package com.valnetra.server.dao;

import com.valnetra.server.enums.VdbType;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.DstAgent;
import com.valnetra.server.model.DstDBHome;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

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
import org.jdbi.v3.sqlobject.customizer.AllowUnusedBindings;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.statement.UseRowReducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered on the interface, so DstAgentMapper applies to every method here, including those
 * that register only DstDbHomeMapper.
 */
@RegisterRowMapper(DstAgentDao.DstAgentMapper.class)
public interface DstAgentDao extends AbstractAgentDao<DstAgent> {

    /**
     * The foreign key on dst_agent_id means this table can only be created after dst_agents
     * exists, which is why createTables concatenates the agents DDL first.
     */
    String CREATE_TABLE_DST_DATABASES = "CREATE TABLE IF NOT EXISTS dst_databases (" +
            "id                 VARCHAR(10) PRIMARY KEY NOT NULL, " +
            "dst_agent_id       VARCHAR(10) NOT NULL, " +
            "type               VARCHAR(50) NOT NULL, " +
            "db_user            VARCHAR(50), " +
            "db_password        VARCHAR(200), " +
            "db_home_dir        VARCHAR(255), " +
            "os_user            VARCHAR(255), " +
            "db_port            INT, " +
            "name               VARCHAR(50) NOT NULL, " +
            "description        VARCHAR(255), " +
            "db_version         VARCHAR(255), " +
            "rac_instance_name  VARCHAR(50), " +
            "rac_instances      VARCHAR(255), " +
            "instance_name      VARCHAR(255), " +
            "database_name      VARCHAR(255), " +
            "dnfs_enabled       BOOLEAN DEFAULT FALSE, " +
            "pxb_binaries_path  VARCHAR(255), " +
            "host               VARCHAR(50), " +
            "FOREIGN KEY (dst_agent_id) references dst_agents(id)); ";
    /**
     * Columns are table-qualified to match the labels DstDbHomeMapper reads, and the string ends
     * in a space so callers can append "WHERE ..." directly.
     */
    String SELECT_FROM_DST_DATABASES = "SELECT dst_databases.id, dst_databases.dst_agent_id, dst_databases.type, dst_databases.db_user, dst_databases.db_password, dst_databases.db_home_dir," +
            " dst_databases.os_user, dst_databases.db_port, dst_databases.name, dst_databases.description, dst_databases.db_version, dst_databases.rac_instance_name," +
            " dst_databases.rac_instances, dst_databases.instance_name, dst_databases.database_name, dst_databases.dnfs_enabled, dst_databases.pxb_binaries_path, dst_databases.host "
            + "FROM dst_databases ";
    /**
     * The unique index on (host, port) makes a second agent with the same host and port fail on
     * insert, and also on an update that moves an agent onto a taken port.
     */
    String CREATE_TABLE_DST_AGENTS = "CREATE TABLE IF NOT EXISTS dst_agents (" +
            "id           VARCHAR(10) PRIMARY KEY NOT NULL, " +
            "host         VARCHAR(100) NOT NULL, " +
            "port         INT, " +
            "protocol     VARCHAR(10) NOT NULL, " +
            "os           VARCHAR(255), " +
            "name         VARCHAR(50) NOT NULL, " +
            "description  VARCHAR(255)," +
            "mountOpt     VARCHAR(500)); CREATE UNIQUE INDEX IF NOT EXISTS HOST_N_PORT_INDEX_DST ON dst_agents (host, port); ";
    /**
     * The agent row is deleted before its databases, which the foreign key would reject, so
     * integrity checks are switched off for the transaction and back on afterwards. The single :id
     * binding serves both deletes, and each removed database row fires TRG_DELETE_DST_DB.
     */
    String DELETE_DST_AGENT = "SET REFERENTIAL_INTEGRITY FALSE; " +
            "BEGIN TRANSACTION; " +
            "DELETE FROM dst_agents WHERE id = :id; " +
            "DELETE FROM dst_databases WHERE dst_agent_id = :id; " +
            "COMMIT; " +
            "SET REFERENTIAL_INTEGRITY TRUE; ";
    /**
     * Same pattern as DELETE_DST_AGENT, but it empties both tables, so the trigger fires once for
     * every database row.
     */
    String DELETE_ALL_DST_AGENTS = "SET REFERENTIAL_INTEGRITY FALSE; " +
            "BEGIN TRANSACTION; " +
            "DELETE FROM dst_agents; " +
            "DELETE FROM dst_databases; " +
            "COMMIT; " +
            "SET REFERENTIAL_INTEGRITY TRUE; ";
    /**
     * Carries no WHERE clause; every user must append one or it would rewrite every row. The bean
     * property version feeds the db_version column.
     */
    String UPDATE_DST_DATABASES_ALL_FIELDS = "UPDATE dst_databases " +
            "set dst_databases.dst_agent_id = :dstAgentId, " +
            "dst_databases.type = :type, " +
            "dst_databases.db_user = :dbUser, " +
            "dst_databases.db_password = :dbPassword, " +
            "dst_databases.db_home_dir = :dbHomeDir, " +
            "dst_databases.os_user = :osUser, " +
            "dst_databases.name = :name, " +
            "dst_databases.db_port = :dbPort, " +
            "dst_databases.description = :description, " +
            "dst_databases.db_version = :version, " +
            "dst_databases.rac_instance_name = :racInstanceName, " +
            "dst_databases.rac_instances = :racInstances, " +
            "dst_databases.instance_name = :instanceName, " +
            "dst_databases.database_name = :databaseName, " +
            "dst_databases.dnfs_enabled = :dnfsEnabled, " +
            "dst_databases.pxb_binaries_path = :pxbBinariesPath, " +
            "dst_databases.host = :host ";
    /**
     * host and os are left out, so an agent keeps its host and OS after updateAgent; the caller
     * appends the WHERE clause.
     */
    String UPDATE_DST_AGENT = "UPDATE dst_agents " +
            "set dst_agents.name = :name, " +
            "dst_agents.description = :description, " +
            "dst_agents.mountOpt = :mountOpt, " +
            "dst_agents.port = :port, " +
            "dst_agents.protocol = :protocol ";
    /**
     * After each deleted dst_databases row the database calls the named Java class, whether the
     * delete comes from deleteDstDbHome or from the agent delete scripts.
     */
    String CREATE_TRIGGER_ON_DELETE_DST_DB = "CREATE TRIGGER IF NOT EXISTS TRG_DELETE_DST_DB AFTER " +
            "DELETE ON dst_databases FOR EACH ROW CALL \"com.valnetra.server.dao.triggers.OnDstDbDeleteTrigger\"; ";

    /**
     * Order in the script matters: agents table, then databases table (foreign key), then the
     * trigger on the databases table. Each part uses IF NOT EXISTS, so repeated calls leave
     * existing data alone.
     */
    @SqlUpdate(CREATE_TABLE_DST_AGENTS + CREATE_TABLE_DST_DATABASES + CREATE_TRIGGER_ON_DELETE_DST_DB)
    void createTables();

    /**
     * The os column is filled from the bean's agentOs property, and DstAgentMapper reads it back
     * as JSON into AgentOS, so the stored text must parse that way.
     */
    @Override
    @SqlUpdate("INSERT INTO dst_agents (id, host, port, protocol, os, name, description, mountOpt) " +
            "VALUES (:id, :host, :port, :protocol, :agentOs, :name, :description, :mountOpt)")
    int addAgent(@BindBean DstAgent agent);

    /**
     * Returns the number of rows changed, 0 when no agent has the given id.
     */
    @Override
    @SqlUpdate(UPDATE_DST_AGENT + " WHERE dst_agents.id = :id")
    int updateAgent(@BindBean DstAgent agent);

    /**
     * Every column is overwritten from the bean, including dst_agent_id, so passing a different
     * agent id moves the home to that agent.
     */
    @SqlUpdate(UPDATE_DST_DATABASES_ALL_FIELDS +
            " WHERE dst_databases.id = :id")
    int updateDstDbHome(@BindBean DstDBHome dstDbHome);

    /**
     * Touches only rac_instances, leaving the other fields of the home as they are.
     */
    @SqlUpdate(
            "UPDATE dst_databases set dst_databases.rac_instances = :racInstances WHERE dst_databases.id = :dstDbHomeId")
    int updateDstDbHomeOnlyRacInstancesField(@Bind("dstDbHomeId") String dstDbHomeId,
                                             @Bind("racInstances") String racInstances);

    /**
     * LEFT JOIN keeps agents that have no databases and yields one row per agent and database
     * pair. The reducer merges these rows into one agent each, in the order the rows arrive,
     * because it fills a LinkedHashMap.
     */
    @Override
    @SqlQuery("SELECT dst_agents.id, dst_agents.host, dst_agents.port, dst_agents.protocol, dst_agents.os, dst_agents.name, dst_agents.description, dst_agents.mountOpt, dst_databases.id, dst_databases.dst_agent_id, dst_databases.type, dst_databases.db_user, dst_databases.db_password, dst_databases.db_home_dir," +
            " dst_databases.os_user, dst_databases.name, dst_databases.db_port, dst_databases.description, dst_databases.db_version, dst_databases.rac_instance_name," +
            " dst_databases.rac_instances, dst_databases.instance_name, dst_databases.database_name, dst_databases.dnfs_enabled, dst_databases.pxb_binaries_path, dst_databases.host"
            + " FROM dst_agents LEFT JOIN dst_databases ON dst_databases.dst_agent_id = dst_agents.id")
    @UseRowReducer(DstAgentDbHomeReducer.class)
    @RegisterRowMappers(value = {
            @RegisterRowMapper(DstAgentMapper.class),
            @RegisterRowMapper(DstDbHomeMapper.class)
    })
    List<DstAgent> getAllAgents();

    /**
     * Same join as getAllAgents restricted to one agent id, so the result carries all of that
     * agent's database homes.
     */
    @Override
    @SqlQuery("SELECT dst_agents.id, dst_agents.host, dst_agents.port, dst_agents.protocol, dst_agents.os, dst_agents.name, dst_agents.description, dst_agents.mountOpt, dst_databases.id, dst_databases.dst_agent_id, dst_databases.type, dst_databases.db_user, dst_databases.db_password, dst_databases.db_home_dir," +
            " dst_databases.os_user, dst_databases.name, dst_databases.db_port, dst_databases.description, dst_databases.db_version, dst_databases.rac_instance_name," +
            " dst_databases.rac_instances, dst_databases.instance_name, dst_databases.database_name, dst_databases.dnfs_enabled, dst_databases.pxb_binaries_path, dst_databases.host"
            + " FROM dst_agents LEFT JOIN dst_databases ON dst_databases.dst_agent_id = dst_agents.id WHERE dst_agents.id = :dstAgentId")
    @RegisterRowMappers(value = {
            @RegisterRowMapper(DstAgentMapper.class),
            @RegisterRowMapper(DstDbHomeMapper.class)
    })
    @UseRowReducer(DstAgentDbHomeReducer.class)
    @AllowUnusedBindings
    DstAgent getAgent(@Bind("dstAgentId") String dstAgentId);

    /**
     * Runs the multi-statement DELETE_DST_AGENT script, so the agent and all of its databases go
     * in one transaction.
     */
    @Override
    @SqlUpdate(DELETE_DST_AGENT)
    int deleteAgent(@Bind("id") String id);

    @Override
    @SqlUpdate(DELETE_ALL_DST_AGENTS)
    int deleteAllAgents();

    /**
     * Column order here must line up with the VALUES list; version again feeds db_version.
     */
    @SqlUpdate("INSERT INTO dst_databases (id, dst_agent_id, type, db_user, db_password, db_home_dir, os_user, name, db_port, description, db_version, rac_instance_name, rac_instances, instance_name, database_name, dnfs_enabled, pxb_binaries_path, host ) " +
            "VALUES (:id, :dstAgentId, :type, :dbUser, :dbPassword, :dbHomeDir, :osUser, :name, :dbPort, :description, :version, :racInstanceName, :racInstances, :instanceName, :databaseName, :dnfsEnabled, :pxbBinariesPath, :host)")
    int addDstDbHome(@BindBean DstDBHome dstDbHome);

    /**
     * Removes one home without touching its agent; the delete trigger fires for the row.
     */
    @SqlUpdate("DELETE FROM dst_databases WHERE id = :id")
    int deleteDstDbHome(@Bind("id") String id);

    @SqlQuery(SELECT_FROM_DST_DATABASES)
    @RegisterRowMapper(DstDbHomeMapper.class)
    List<DstDBHome> getAllDstDbHomes();

    @RegisterRowMapper(DstDbHomeMapper.class)
    @SqlQuery(SELECT_FROM_DST_DATABASES + "WHERE dst_databases.id = :id")
    DstDBHome getDstDbHome(@Bind("id") String id);

    /**
     * BindList expands the list into one placeholder per element; by Jdbi's default an empty list
     * raises an error rather than matching nothing.
     */
    @SqlQuery(SELECT_FROM_DST_DATABASES + "WHERE dst_databases.id IN (<idList>)")
    @RegisterRowMapper(DstDbHomeMapper.class)
    List<DstDBHome> getDstDbHomesByIds(@BindList("idList") List<String> idList);

    @RegisterRowMapper(DstDbHomeMapper.class)
    @SqlQuery(SELECT_FROM_DST_DATABASES + "WHERE dst_databases.dst_agent_id = :dstAgentId")
    List<DstDBHome> getDstDbHomesByAgent(@Bind("dstAgentId") String dstAgentId);

    @RegisterRowMapper(DstDbHomeMapper.class)
    @SqlQuery(SELECT_FROM_DST_DATABASES + "WHERE dst_databases.name = :name")
    DstDBHome getDstDbHomeByName(@Bind("name") String name);

    /**
     * Looks up a home by directory, owning agent and port together; dbPort is bound as a String
     * against the INT column.
     */
    @RegisterRowMapper(DstDbHomeMapper.class)
    @SqlQuery(SELECT_FROM_DST_DATABASES + "WHERE dst_databases.db_home_dir = :dbHomeDir AND dst_databases.dst_agent_id = :dstAgentId AND dst_databases.db_port = :dbPort")
    DstDBHome getDstDbHomeByDbHomeDirHostPort(@Bind("dbHomeDir") String dbHomeDir, @Bind("dstAgentId") String dstAgentId, @Bind("dbPort") String dbPort);

    @RegisterRowMapper(DstDbHomeMapper.class)
    @SqlQuery(SELECT_FROM_DST_DATABASES + "WHERE dst_databases.dst_agent_id = :dstAgentId AND dst_databases.instance_name = :instanceName")
    DstDBHome getDstInstanceNameAgentId(@Bind("instanceName") String instanceName, @Bind("dstAgentId") String dstAgentId);

    /**
     * Reads table-qualified labels, so it only works on queries that select dst_agents columns
     * under those names.
     */
    class DstAgentMapper implements RowMapper<DstAgent> {
        private static final Logger logger = LoggerFactory.getLogger(DstAgentMapper.class);

        @Override
        public DstAgent map(ResultSet rs, StatementContext ctx) throws SQLException {
            // Stays null when the os JSON cannot be parsed, so that row maps to a null agent.
            DstAgent dstAgent = null;
            try {
                // A new ObjectMapper is built for each row. The sixth argument is always the empty
                // string, and every agent gets a fresh AgentProperties.
                dstAgent = new DstAgent(rs.getString("dst_agents.id"),
                        rs.getString("dst_agents.host"),
                        rs.getInt("dst_agents.port"),
                        rs.getString("dst_agents.protocol"),
                        new ObjectMapper().readValue(rs.getString("dst_agents.os"), AgentOS.class),
                        "",
                        rs.getString("dst_agents.name"),
                        rs.getString("dst_agents.description"),
                        rs.getString("dst_agents.mountOpt"),
                        new AgentProperties());
            } catch (JsonProcessingException e) {
                // Only the message is logged; the exception is swallowed and the null agent is
                // returned.
                logger.error(e.getMessage());
            }
            return dstAgent;
        }
    }

    /**
     * Builds a home from one row. A NULL db_port comes back as 0 and a NULL dnfs_enabled as false,
     * because getInt and getBoolean return those for SQL NULL.
     */
    class DstDbHomeMapper implements RowMapper<DstDBHome> {
        @Override
        public DstDBHome map(ResultSet rs, StatementContext ctx) throws SQLException {
            // VdbType.valueOf throws when the stored type text matches no constant name exactly,
            // which makes the whole query fail.
            return new DstDBHome(rs.getString("dst_databases.id"),
                    rs.getString("dst_databases.dst_agent_id"),
                    VdbType.valueOf(rs.getString("dst_databases.type")),
                    rs.getString("dst_databases.db_user"),
                    rs.getString("dst_databases.db_password"),
                    rs.getString("dst_databases.db_home_dir"),
                    rs.getString("dst_databases.os_user"),
                    rs.getInt("dst_databases.db_port"),
                    rs.getString("dst_databases.name"),
                    rs.getString("dst_databases.description"),
                    rs.getString("dst_databases.db_version"),
                    rs.getString("dst_databases.rac_instance_name"),
                    rs.getString("dst_databases.rac_instances"),
                    rs.getString("dst_databases.instance_name"),
                    rs.getString("dst_databases.database_name"),
                    rs.getBoolean("dst_databases.dnfs_enabled"),
                    rs.getString("dst_databases.pxb_binaries_path"),
                    rs.getString("dst_databases.host"));
        }
    }

    /**
     * Receives one joined row at a time and keys agents by id in a LinkedHashMap, so the returned
     * list keeps first-seen order without duplicates.
     */
    class DstAgentDbHomeReducer implements LinkedHashMapRowReducer<String, DstAgent> {
        @Override
        public void accumulate(Map<String, DstAgent> container, RowView rowView) {
            // computeIfAbsent maps the agent only on the first row for its id. Later rows for the
            // same id reuse that object, so each of them adds only its database home.
            DstAgent dstAgent = container.computeIfAbsent(rowView.getColumn("id", String.class),
                    id -> rowView.getRow(DstAgent.class));
            // An agent with no databases produces one row whose dst_databases columns are all
            // NULL, and this check keeps such a row from adding an empty home.
            if (null != rowView.getColumn("dst_databases.id", String.class)) {
                DstDBHome dstDBHome = rowView.getRow(DstDBHome.class);
                // Links the home back to the shared agent object, so each of the agent's homes
                // points to the same instance.
                dstDBHome.setDstAgent(dstAgent);
                dstAgent.getDstDBHomes().add(dstDBHome);
            }
        }
    }
}
