/*
 * Keeps a log of operations run on objects in the OBJECTS_HISTORY table and reads it back. Each
 * record holds one operation on one object, with a start time and an end time that stays null
 * while the operation is open. Inserts and updates bind the fields of an ObjectHistory bean.
 * Queries turn rows back into beans through the two nested mappers. The duration mapper adds a
 * duration in seconds that the SQL computes.
 */
package com.valnetra.server.dao;

import com.valnetra.server.model.representation.ObjectHistory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ObjectHistoryDao {

    /**
     * Both statements use IF NOT EXISTS, so createTables can run on every startup without touching
     * existing rows. The OBJECT_ID index is not unique, so one object can have many history rows.
     */
    String CREATE_TABLE_HISTORY = "CREATE TABLE IF NOT EXISTS OBJECTS_HISTORY ("
            + "     ID               INT PRIMARY KEY AUTO_INCREMENT,"
            + "     OBJECT_ID        VARCHAR(23)  NOT NULL,"
            + "     OBJECT_TYPE      VARCHAR(255) NOT NULL,"
            + "     OPERATION_TYPE   VARCHAR(255) NOT NULL,"
            + "     OPERATION_RESULT VARCHAR(255),"
            + "     START_TIME       DATETIME     NOT NULL,"
            + "     END_TIME         DATETIME     "
            + " ); "
            + "CREATE INDEX IF NOT EXISTS idx_object_id ON OBJECTS_HISTORY (OBJECT_ID)";

    String INSERT_INTO_HISTORY = "INSERT INTO OBJECTS_HISTORY "
            + "(OBJECT_ID, OBJECT_TYPE, OPERATION_TYPE, OPERATION_RESULT, START_TIME, END_TIME)"
            + " VALUES"
            + " (:objectId, :objectType, :operationType, :operationResult, :startTime, :endTime)";

    String SELECT_FROM_HISTORY = "SELECT "
            + "ID, OBJECT_ID, OBJECT_TYPE, OPERATION_TYPE, OPERATION_RESULT, START_TIME, END_TIME "
            + "FROM OBJECTS_HISTORY ";

    /**
     * TIMESTAMPDIFF counts whole seconds from START_TIME to END_TIME. For example, a start of
     * 10:00:00 and an end of 10:01:30 gives 90. It gives SQL NULL while END_TIME is null.
     */
    String SELECT_FROM_HISTORY_WITH_DURATION_IN_SECONDS =
            "SELECT ID, OBJECT_ID, OBJECT_TYPE, OPERATION_TYPE, OPERATION_RESULT, START_TIME, "
            + "END_TIME, TIMESTAMPDIFF(SECOND, START_TIME, END_TIME) AS DURATION_IN_SECONDS "
            + "FROM OBJECTS_HISTORY ";
    /**
     * This has no WHERE clause of its own; updateObjectHistory appends one by ID.
     */
    String UPDATE_OBJECT_HISTORY = "UPDATE OBJECTS_HISTORY SET "
            + "OBJECTS_HISTORY.OBJECT_ID = :objectId, OBJECTS_HISTORY.OBJECT_TYPE = :objectType, "
            + "OBJECTS_HISTORY.OPERATION_TYPE = :operationType,  OBJECTS_HISTORY.OPERATION_RESULT = :operationResult, "
            + "OBJECTS_HISTORY.START_TIME = :startTime,  OBJECTS_HISTORY.END_TIME = :endTime ";

    String DELETE_FROM_HISTORY = "DELETE FROM OBJECTS_HISTORY ";

    @SqlUpdate(CREATE_TABLE_HISTORY)
    void createTables();

    @SqlUpdate(INSERT_INTO_HISTORY)
    int createObjectHistory(@BindBean ObjectHistory objectHistory);

    @SqlQuery(SELECT_FROM_HISTORY)
    @RegisterRowMapper(HistoryMapper.class)
    List<ObjectHistory> getAllObjectsHistory();

    @RegisterRowMapper(HistoryMapper.class)
    @SqlQuery(SELECT_FROM_HISTORY + "WHERE ID=:id ")
    ObjectHistory findOneById(@Bind("id") String id);

    /**
     * Several rows can share an OBJECT_ID, and no ORDER BY decides which matching row is returned.
     */
    @RegisterRowMapper(HistoryMapper.class)
    @SqlQuery(SELECT_FROM_HISTORY + "WHERE OBJECT_ID=:objectId ")
    ObjectHistory findOneByObjectId(@Bind("objectId") String objectId);

    /**
     * Picks the newest open record (END_TIME null) of the object by START_TIME, so an operation in
     * progress can be found and closed.
     */
    @RegisterRowMapper(HistoryMapper.class)
    @SqlQuery(SELECT_FROM_HISTORY
            + "WHERE OBJECT_ID=:objectId AND END_TIME IS NULL ORDER BY START_TIME DESC LIMIT 1")
    ObjectHistory findLastUncompletedObjectHistoryBy(@Bind("objectId") String objectId);

    /**
     * Same as the overload above, narrowed to one operation type, so open records of other
     * operation types on the object are skipped.
     */
    @RegisterRowMapper(HistoryMapper.class)
    @SqlQuery(SELECT_FROM_HISTORY
            + "WHERE OBJECT_ID=:objectId AND OPERATION_TYPE=:operationType"
            + " AND END_TIME IS NULL ORDER BY START_TIME DESC LIMIT 1")
    ObjectHistory findLastUncompletedObjectHistoryBy(@Bind("objectId") String objectId,
            @Bind("operationType") String operationType);

    /**
     * BETWEEN includes both ends, and a row matches when its start or its end falls in the window.
     * A row that starts before the window and ends after it matches neither test. An open row can
     * match only by its start.
     */
    @RegisterRowMapper(HistoryMapperWithDuration.class)
    @SqlQuery(SELECT_FROM_HISTORY_WITH_DURATION_IN_SECONDS
            + "WHERE OBJECT_TYPE=:objectType AND OPERATION_TYPE=:operationType"
            + " AND ((START_TIME BETWEEN :startTime AND :endTime)"
            + " OR (END_TIME BETWEEN :startTime AND :endTime))"
            + " ORDER BY START_TIME")
    List<ObjectHistory> findAllHistoryByPeriodObjectAndOperation(@Bind("objectType") String objectType,
            @Bind("operationType") String operationType, @Bind("startTime") Date startTime,
            @Bind("endTime") Date endTime);

    @RegisterRowMapper(HistoryMapper.class)
    @SqlQuery(SELECT_FROM_HISTORY
            + "WHERE OBJECT_TYPE=:objectType AND OPERATION_TYPE=:operationType"
            + " AND OBJECT_ID IN (<objectIdList>) ORDER BY START_TIME")
    List<ObjectHistory> findAllByObjectIdListAndOperation(
            @Bind("objectType") String objectType,
            @Bind("operationType") String operationType,
            @BindList("objectIdList") List<String> objectIdList);

    @RegisterRowMapper(HistoryMapperWithDuration.class)
    @SqlQuery(SELECT_FROM_HISTORY_WITH_DURATION_IN_SECONDS
            + "WHERE OBJECT_ID IN (<objectIdList>)"
            + " AND OBJECT_TYPE=:objectType AND OPERATION_TYPE=:operationType")
    List<ObjectHistory> findAllHistoryBy(
            @BindList("objectIdList") List<String> objectIdList,
            @Bind("objectType") String objectType,
            @Bind("operationType") String operationType);

    /**
     * Every column except ID is overwritten from the bean, so the caller must pass a fully filled
     * record. A null in a NOT NULL field makes the database reject the update. Returns 0 if no row
     * has that ID.
     */
    @SqlUpdate(UPDATE_OBJECT_HISTORY
            + " WHERE OBJECTS_HISTORY.ID = :id")
    int updateObjectHistory(@BindBean ObjectHistory objectHistory);

    /**
     * Removes every history row, with no filter.
     */
    @SqlUpdate(DELETE_FROM_HISTORY)
    int deleteAllEvents();


    /**
     * Maps the seven base columns. It is also shared with the duration mapper, so both bean shapes
     * stay in step.
     */
    class HistoryMapper implements RowMapper<ObjectHistory> {

        private static final Logger logger = LoggerFactory.getLogger(HistoryMapper.class);

        @Override
        public ObjectHistory map(ResultSet rs, StatementContext ctx) throws SQLException {
            ObjectHistory objectHistory = new ObjectHistory();
            mapBaseFields(rs, objectHistory);
            return objectHistory;
        }

        /**
         * This is private but still reachable from HistoryMapperWithDuration, because both classes
         * are nested in the same interface. ID is an INT column read through getString.
         */
        private static void mapBaseFields(ResultSet rs, ObjectHistory objectHistory) throws SQLException {
            objectHistory.setId(rs.getString("ID"));
            objectHistory.setObjectId(rs.getString("OBJECT_ID"));
            objectHistory.setObjectType(rs.getString("OBJECT_TYPE"));
            objectHistory.setOperationType(rs.getString("OPERATION_TYPE"));
            objectHistory.setOperationResult(rs.getString("OPERATION_RESULT"));
            objectHistory.setStartTime(rs.getTimestamp("START_TIME"));
            objectHistory.setEndTime(rs.getTimestamp("END_TIME"));
        }
    }

    class HistoryMapperWithDuration implements RowMapper<ObjectHistory> {

        private static final Logger logger = LoggerFactory.getLogger(HistoryMapperWithDuration.class);

        @Override
        public ObjectHistory map(ResultSet rs, StatementContext ctx) throws SQLException {
            ObjectHistory objectHistory = new ObjectHistory();
            HistoryMapper.mapBaseFields(rs, objectHistory);
            // getLong returns 0 for SQL NULL, so an open record reports a duration of 0 rather
            // than null.
            objectHistory.setDurationInSeconds(rs.getLong("DURATION_IN_SECONDS"));
            return objectHistory;
        }
    }
}
