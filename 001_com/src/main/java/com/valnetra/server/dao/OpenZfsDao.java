/*
 * Records OpenZFS file system roots in the openzfs table, keyed by root_id, with a unique index on
 * type. A unique type means at most one row exists per type. Rows can be marked dropped instead of
 * deleted. Queries map rows into OpenZfs objects through the nested mapper.
 */
package com.valnetra.server.dao;

import com.valnetra.server.model.OpenZfs;

import java.sql.ResultSet;
import java.util.List;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface OpenZfsDao {

    /**
     * IF NOT EXISTS on both the table and the index makes repeat calls at startup harmless.
     */
    String CREATE_TABLE_OPENZFS = "CREATE TABLE IF NOT EXISTS openzfs ("
            + " root_id    VARCHAR(23) PRIMARY KEY  NOT NULL,"
            + " type       VARCHAR NOT NULL, "
            + " is_dropped BOOLEAN DEFAULT FALSE); "
            + "CREATE UNIQUE INDEX IF NOT EXISTS TYPE_INDEX_UNQ ON openzfs (type);";

    /**
     * is_dropped is not bound here, so new rows take its default of FALSE. A second row with an
     * existing root_id or type breaks the primary key or the unique index.
     */
    String INSERT_INTO_OPENZFS = "INSERT INTO openzfs"
            + " (root_id, type) VALUES (:rootId, :type); ";


    String SELECT_FROM_OPENZFS = "SELECT openzfs.root_id, openzfs.type, openzfs.is_dropped FROM openzfs ";
    String SELECT_MAIN_FS = SELECT_FROM_OPENZFS + "where  openzfs.type = :type ";

    String DELETE_FROM_OPENZFS_BY_ID = "DELETE FROM openzfs WHERE openzfs.root_id = :rootId; ";
    String DELETE_FROM_OPENZFS_BY_TYPE = "DELETE FROM openzfs WHERE openzfs.type = :type; ";
    String DELETE_ALL_FROM_OPENZFS = "DELETE FROM openzfs; ";
    String MARK_FS_AS_DROPPED = "UPDATE openzfs SET is_dropped = true WHERE openzfs.root_id = :rootId; ";
    String IS_FILE_SYSTEM_DROPPED = "SELECT openzfs.is_dropped FROM openzfs WHERE openzfs.root_id = :rootId; ";
    /**
     * This matches the literal type 'MAIN' rather than a bound parameter, so it flags only the row
     * of that type.
     */
    String MASK_MAIN_POOL_AS_DROPPED =  "UPDATE openzfs SET is_dropped = true WHERE openzfs.type = 'MAIN'; ";

    @SqlUpdate(CREATE_TABLE_OPENZFS)
    void createTables();

    @SqlQuery(SELECT_FROM_OPENZFS + " WHERE openzfs.root_id = :rootId")
    @RegisterRowMapper(OpenZfsMapper.class)
    OpenZfs getOpenZfsById(@Bind("rootId") String rootId);

    @SqlQuery(SELECT_FROM_OPENZFS + " WHERE openzfs.type = :type")
    @RegisterRowMapper(OpenZfsMapper.class)
    OpenZfs getOpenZfsByType(@Bind("type") String type);

    @SqlQuery(SELECT_FROM_OPENZFS)
    @RegisterRowMapper(OpenZfsMapper.class)
    List<OpenZfs> getAllOpenZfs();

    @SqlQuery(IS_FILE_SYSTEM_DROPPED)
    boolean isFileSystemDropped(@Bind("rootId") String rootId);

    /**
     * Runs the same filter as getOpenZfsByType. The unique type index means at most one row can
     * match.
     */
    @SqlQuery(SELECT_MAIN_FS)
    @RegisterRowMapper(OpenZfsMapper.class)
    OpenZfs getRootId(@Bind("type") String type);

    @SqlUpdate(INSERT_INTO_OPENZFS)
    int addOpenZfs(@BindBean OpenZfs openZfs);

    @SqlUpdate(DELETE_FROM_OPENZFS_BY_ID)
    int deleteOpenZfsByRootId(@Bind("rootId") String rootId);

    @SqlUpdate(DELETE_FROM_OPENZFS_BY_TYPE)
    int deleteOpenZfsByType(@Bind("type") String type);

    @SqlUpdate(DELETE_ALL_FROM_OPENZFS)
    int deleteAllOpenZfs();

    /**
     * Sets the flag and keeps the row. Returns 0 when no row has that rootId.
     */
    @SqlUpdate(MARK_FS_AS_DROPPED)
    int markFsAsDropped (@Bind("rootId") String rootId);

    @SqlUpdate(MASK_MAIN_POOL_AS_DROPPED)
    int  markMainPoolAsDropped ();

    /**
     * Builds OpenZfs from the root_id, type and is_dropped columns, in that constructor order.
     */
    class OpenZfsMapper implements RowMapper<OpenZfs> {

        private static final Logger logger = LoggerFactory.getLogger(OpenZfsMapper.class);

        @Override
        public OpenZfs map(ResultSet rs, StatementContext ctx) {

            OpenZfs openZfs = null;

            // Any exception while reading the row is logged by message only, and the row maps to
            // null instead of failing the query.
            try {
                openZfs = new OpenZfs(rs.getString("openzfs.root_id"), rs.getString("openzfs.type"),
                        rs.getBoolean("openzfs.is_dropped"));
            } catch (Exception e) {
                logger.error(e.getMessage());
            }

            return openZfs;
        }
    }

}
