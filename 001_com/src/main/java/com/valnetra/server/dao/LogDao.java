/*
 * Records log snapshots per object in a log_history table, each with an operation, a caption, a
 * status, the full content text and a creation time. Rows are added with the database time or an
 * explicit createdAt, updated field by field by id, and read newest first per object. Two row
 * mappers share one select: one fills content, the other leaves it unset so listings do not carry
 * the large text. getAllGrouppedObjectList, getLastLogHistory and
 * deleteExpiredLogsByObjectIdExceptLastLog together allow pruning old logs per object while
 * keeping its newest.
 */
package com.valnetra.server.dao;

import com.valnetra.server.enums.LogStatusEnum;
import com.valnetra.server.model.LogHistory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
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

public interface LogDao {
    /**
     * content is a NOT NULL large object, so every insert must supply it; created_at is the only
     * column with a default.
     */
    final String CREATE_TABLE_LOG_HISTORY = "" +
            "CREATE TABLE IF NOT EXISTS log_history (" +
            "id           VARCHAR(50) PRIMARY KEY NOT NULL, " +
            "object_id    VARCHAR(50) NOT NULL, " +
            "operation    VARCHAR(50) NOT NULL, " +
            "ui_caption   VARCHAR(50) NOT NULL, " +
            "content      CHARACTER LARGE OBJECT NOT NULL, " +
            "status       VARCHAR(20) NOT NULL, " +
            "created_at   TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9) " +
            "); ";

    final String SELECT_FROM_LOG_HISTORY = "SELECT hist.id, hist.object_id, hist.operation, hist.ui_caption, hist.status, hist.created_at, hist.content FROM log_history hist ";

    @SqlUpdate(CREATE_TABLE_LOG_HISTORY)
    void createTables();

    /**
     * Omits created_at, so the row gets the database's current timestamp.
     */
    @SqlUpdate("INSERT INTO log_history (id, object_id, operation, ui_caption, status, content) VALUES (:id, :objectId, :operation, :uiCaption, :status, :content)")
    int addLogHistory(@BindBean LogHistory logHistory);

    /**
     * Binds only id and content from the bean and returns the rows changed, 0 when the id is
     * unknown.
     */
    @SqlUpdate("UPDATE log_history SET content = :content WHERE id = :id")
    int updateLogHistoryContent(@BindBean LogHistory logHistory);

    /**
     * Binds only id and status; returns 0 when the id is unknown.
     */
    @SqlUpdate("UPDATE log_history SET status = :status WHERE id = :id")
    int updateLogHistoryStatus(@BindBean LogHistory logHistory);

    /**
     * Moves every row of one object to a new object id; the result counts the moved rows.
     */
    @SqlUpdate("UPDATE log_history SET object_id = :newObjectId WHERE object_id = :objectId")
    int updateLogHistoryObjectId(@Bind("newObjectId") String newObjectId, @Bind("objectId") String objectId);

    @SqlUpdate("INSERT INTO log_history (id, object_id, operation, ui_caption, status, content, created_at) VALUES (:id, :objectId, :operation, :uiCaption, :status, :content, :createdAt)")
    int addLogHistoryWithCreatedDate(@BindBean LogHistory logHistory);

    /**
     * GROUP BY with no aggregate yields each object id once.
     */
    @SqlQuery("SELECT hist.object_id FROM log_history hist GROUP BY hist.object_id")
    List<String> getAllGrouppedObjectList();


    /**
     * Deletes one object's rows created strictly before the threshold, except the row to keep.
     * Example: rows a (10 days old) and b (8 days old, newest), threshold 7 days ago, keep b: only
     * a is removed. Passing the id from getLastLogHistory therefore leaves the newest log even
     * after it expires.
     */
    @SqlUpdate("" +
            "DELETE FROM log_history " +
            "WHERE object_id = :objectId " +
            "AND id <> :logHistoryIdForKeeping " +
            "AND created_at < :logExpireThreshold")
    int deleteExpiredLogsByObjectIdExceptLastLog(@Bind("objectId") String objectId,
                                                 @Bind("logHistoryIdForKeeping") String logHistoryIdForKeeping,
                                                 @Bind("logExpireThreshold") Timestamp logExpireThreshold);

    /**
     * Returns at most one element, the newest row with content; empty when the object has no rows.
     */
    @SqlQuery(SELECT_FROM_LOG_HISTORY +
            "WHERE hist.object_id = :objectId " +
            "ORDER BY hist.CREATED_AT DESC " +
            "LIMIT 1")
    @RegisterRowMapper(LogHistoryWithContentRowMapper.class)
    List<LogHistory> getLastLogHistory(@Bind("objectId") String objectId);

    /**
     * Content is selected but this mapper drops it, keeping listings light.
     */
    @SqlQuery(SELECT_FROM_LOG_HISTORY +
            "WHERE hist.object_id = :objectId " +
            "ORDER BY hist.CREATED_AT DESC")
    @RegisterRowMapper(LogHistoryWithoutContentRowMapper.class)
    List<LogHistory> getAllLogHistory(@Bind("objectId") String objectId);

    /**
     * Inclusive bound: a row created exactly at timestamp is returned.
     */
    @SqlQuery(SELECT_FROM_LOG_HISTORY +
            "WHERE hist.object_id = :objectId and created_at >= :timestamp " +
            "ORDER BY hist.CREATED_AT DESC")
    @RegisterRowMapper(LogHistoryWithContentRowMapper.class)
    List<LogHistory> getAllLogHistoryWithContentAfterTimestamp(@Bind("objectId") String objectId, @Bind("timestamp") Timestamp timestamp);

    @SqlQuery(SELECT_FROM_LOG_HISTORY +
            "WHERE hist.id = :logHistoryId")
    @RegisterRowMapper(LogHistoryWithContentRowMapper.class)
    LogHistory getLogHistoryById(@Bind("logHistoryId") String logHistoryId);

    @SqlUpdate("DELETE FROM log_history")
    int deleteAllHistoryLogs();

    /**
     * Reads unqualified column names from the aliased select. status goes through
     * LogStatusEnum.valueOf, which throws IllegalArgumentException for a stored value that is not
     * a constant name.
     */
    class LogHistoryWithContentRowMapper implements RowMapper<LogHistory> {
        private static final Logger logger = LoggerFactory.getLogger(LogHistoryWithContentRowMapper.class);

        @Override
        public LogHistory map(ResultSet rs, StatementContext ctx) throws SQLException {
            return LogHistory.builder()
                    .id(rs.getString("id"))
                    .objectId(rs.getString("object_id"))
                    .operation(rs.getString("operation"))
                    .uiCaption(rs.getString("ui_caption"))
                    .status(LogStatusEnum.valueOf(rs.getString("status")))
                    .createdAt(rs.getTimestamp("created_at"))
                    .content(rs.getString("content"))
                    .build();
        }
    }

    /**
     * Same as the mapper above except content is never read, so it keeps the builder's default.
     */
    class LogHistoryWithoutContentRowMapper implements RowMapper<LogHistory> {
        private static final Logger logger = LoggerFactory.getLogger(LogHistoryWithoutContentRowMapper.class);

        @Override
        public LogHistory map(ResultSet rs, StatementContext ctx) throws SQLException {
            return LogHistory.builder()
                    .id(rs.getString("id"))
                    .objectId(rs.getString("object_id"))
                    .operation(rs.getString("operation"))
                    .uiCaption(rs.getString("ui_caption"))
                    .status(LogStatusEnum.valueOf(rs.getString("status")))
                    .createdAt(rs.getTimestamp("created_at"))
                    .build();
        }
    }


}
