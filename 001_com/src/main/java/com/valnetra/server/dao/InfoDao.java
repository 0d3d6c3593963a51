/*
 * Keeps two kinds of per-object JSON records, extra_info and log_info, in one objects_info table,
 * told apart by the type column. The add methods upsert with H2's MERGE ... KEY (object_id, type),
 * and every read and delete filters on a fixed type literal, so the two kinds never mix.
 * ObjectsInfoMapper turns each selected row into an ObjectInfo, unwrapping the stored JSON into an
 * array.
 */
package com.valnetra.server.dao;

import com.valnetra.server.ServerApp;
import com.valnetra.server.model.ObjectInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.sql.ResultSet;
import java.sql.SQLException;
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

public interface InfoDao {

    /**
     * id allows only 10 characters, so an ObjectInfo with a longer id makes the add fail.
     */
    final String CREATE_TABLE_OBJECTS_INFO = "" +
            "CREATE TABLE IF NOT EXISTS objects_info (" +
            "id           VARCHAR(10) PRIMARY KEY NOT NULL, " +
            "object_id    VARCHAR(50) NOT NULL, " +
            "type         VARCHAR(20) NOT NULL, " +
            "object_data  JSON, " +
            "updated_at   TIMESTAMP(9) default CURRENT_TIMESTAMP(9)); ";

    final String SELECT_FROM_INFO = "SELECT objects_info.id, objects_info.object_id, objects_info.type, objects_info.object_data, objects_info.updated_at FROM objects_info ";
    final String DELETE_FROM_OBJECTS_INFO = "DELETE FROM objects_info ";

    @SqlUpdate(CREATE_TABLE_OBJECTS_INFO)
    void createTables();

    /**
     * With no column list, values fill the columns in declared order: id, object_id, type,
     * object_data, updated_at. If a row with the same object_id and type exists it is updated, its
     * id included; otherwise a row is inserted. :id, :objectId, :data and :updatedAt come from the
     * bound ObjectInfo bean.
     */
    @SqlUpdate("MERGE INTO objects_info KEY (object_id, type) VALUES (:id, :objectId, 'extra_info', :data, :updatedAt)")
    int addInfo(@BindBean ObjectInfo object);

    @SqlQuery(SELECT_FROM_INFO +
            " WHERE objects_info.type = 'extra_info'")
    @RegisterRowMapper(ObjectsInfoMapper.class)
    List<ObjectInfo> getAllInfos();

    /**
     * Looks up by row id, unlike getInfoByObjectId, which uses the object id that MERGE keys on.
     */
    @SqlQuery(SELECT_FROM_INFO +
            " WHERE objects_info.type = 'extra_info' " +
            "AND objects_info.id = :id")
    @RegisterRowMapper(ObjectsInfoMapper.class)
    ObjectInfo getInfo(@Bind("id") String id);

    @SqlQuery(SELECT_FROM_INFO +
            " WHERE objects_info.type = 'extra_info' " +
            "AND objects_info.object_id = :objectId")
    @RegisterRowMapper(ObjectsInfoMapper.class)
    ObjectInfo getInfoByObjectId(@Bind("objectId") String objectId);

    /**
     * Removes only extra_info rows; log_info rows stay.
     */
    @SqlUpdate(DELETE_FROM_OBJECTS_INFO +
            "WHERE objects_info.type = 'extra_info'")
    int deleteAllInfos();

    @SqlUpdate(DELETE_FROM_OBJECTS_INFO +
            "WHERE objects_info.type = 'extra_info' " +
            "AND objects_info.object_id = :objectId")
    int deleteInfoByObjectId(@Bind("objectId") String objectId);

    /**
     * Same upsert as addInfo but with type log_info, so one object id can hold an info row and a
     * log row side by side.
     */
    @SqlUpdate("MERGE INTO objects_info KEY (object_id, type) VALUES (:id, :objectId, 'log_info', :data, :updatedAt)")
    int addLog(@BindBean ObjectInfo object);

    @SqlQuery(SELECT_FROM_INFO +
            " WHERE objects_info.type = 'log_info'")
    @RegisterRowMapper(ObjectsInfoMapper.class)
    List<ObjectInfo> getAllLogs();

    @SqlQuery(SELECT_FROM_INFO +
            " WHERE objects_info.type = 'log_info' " +
            "AND objects_info.id = :id")
    @RegisterRowMapper(ObjectsInfoMapper.class)
    ObjectInfo getLog(@Bind("id") String id);

    @SqlQuery(SELECT_FROM_INFO +
            " WHERE objects_info.type = 'log_info' " +
            "AND objects_info.object_id = :objectId")
    @RegisterRowMapper(ObjectsInfoMapper.class)
    ObjectInfo getLogByObjectId(@Bind("objectId") String objectId);

    @SqlUpdate(DELETE_FROM_OBJECTS_INFO +
            "WHERE objects_info.type = 'log_info'")
    int deleteAllLogs();

    @SqlUpdate(DELETE_FROM_OBJECTS_INFO +
            "WHERE objects_info.type = 'log_info' " +
            "AND objects_info.object_id = :objectId")
    int deleteLogByObjectId(@Bind("objectId") String objectId);

    /**
     * When the stored JSON cannot be parsed, the message is logged and null is returned instead of
     * throwing, so list results can contain null entries.
     */
    class ObjectsInfoMapper implements RowMapper<ObjectInfo> {
        private static final Logger logger = LoggerFactory.getLogger(ObjectsInfoMapper.class);

        @Override
        public ObjectInfo map(ResultSet rs, StatementContext ctx) throws SQLException {
            ObjectInfo objectInfo = null;
            ObjectMapper mapper = ServerApp.getObjectMapper();
            try {
                ArrayNode objectData = null;
                // A NULL object_data gives an ObjectInfo with null data instead of an array.
                if(null != rs.getString("objects_info.object_data")){
                    // The column holds a JSON string whose text is itself JSON, so it is parsed
                    // twice. For example, a stored string whose text is {"a":1} first parses to
                    // that text node, then to the object, which becomes the only element of
                    // [{"a":1}].
                    JsonNode node = mapper.readTree(rs.getString("objects_info.object_data"));
                    JsonNode jsonNode = mapper.readTree(node.asText());
                    ArrayNode arrayNode = mapper.createArrayNode();
                    arrayNode.add(jsonNode);
                    objectData = arrayNode;
                }
                objectInfo = new ObjectInfo(rs.getString("objects_info.id"),
                        rs.getString("objects_info.object_id"),
                        objectData,
                        rs.getTimestamp("objects_info.updated_at")
                );
            } catch (JsonProcessingException e) {
                logger.error(e.getMessage());
            }
            return objectInfo;
        }
    }
}
