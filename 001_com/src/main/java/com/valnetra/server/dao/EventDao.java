/*
 * Stores events in an events table through Jdbi SQL-object methods and maps rows back into Event
 * objects. createTables must run before the other statements can find the table. createEvent binds
 * the Event bean's properties by name, and every select shares one column list and EventMapper. A
 * sent_to_collector flag is stored per event: getUnsentEvents returns rows still at 0, and update
 * rewrites that flag for one id.
 */
package com.valnetra.server.dao;

import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.model.Event;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface EventDao {


    /**
     * IF NOT EXISTS lets createTables run on every start without touching an existing table or its
     * rows; id is a string primary key, so inserting a duplicate id fails.
     */
    final String CREATE_TABLE_EVENTS = "" +
            "CREATE TABLE IF NOT EXISTS events (" +
            "date               TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9), " +
            "message            VARCHAR(255) NOT NULL, " +
            "severity           VARCHAR(20) NOT NULL, " +
            "component          VARCHAR(50) NOT NULL, " +
            "action             VARCHAR(50), " +
            "object             VARCHAR(50), " +
            "status             VARCHAR(20), " +
            "user               VARCHAR(50) NOT NULL, " +
            "sent_to_collector  TINYINT(1) DEFAULT 0, " +
            "id                 VARCHAR(50) PRIMARY KEY NOT NULL); ";


    /**
     * Each named parameter must match an Event property, e.g. :sentToCollector reads the
     * sentToCollector property, not the column name.
     */
    final String INSERT_INTO_EVENTS = "INSERT INTO events (id, date, message, severity, component, action, object, status, user, sent_to_collector) " +
            "VALUES (:id, :date, :message, :severity, :component, :action, :object, :status, :user, :sentToCollector)";


    final String SELECT_FROM_EVENTS = "SELECT events.id, events.date, events.message, events.severity, events.component, events.action, events.object, events.status, events.user, events.sent_to_collector FROM events ";


    final String UPDATE_EVENTS = "UPDATE events set events.sent_to_collector = :sentToCollector ";


    final String DELETE_FROM_EVENTS = "DELETE FROM events ";


    @SqlUpdate(CREATE_TABLE_EVENTS)
    void createTables();

    @SqlUpdate(INSERT_INTO_EVENTS)
    int createEvent(@BindBean Event object);

    @SqlQuery(SELECT_FROM_EVENTS)
    @RegisterRowMapper(EventMapper.class)
    List<Event> getAllEvents();

    /**
     * BETWEEN includes both ends, and both bounds are bound as strings, so they must be in a form
     * the database can compare with a TIMESTAMP.
     */
    @RegisterRowMapper(EventMapper.class)
    @SqlQuery(SELECT_FROM_EVENTS +
            "WHERE events.date between :fromDate AND :toDate ")
    List<Event> getEventsBetweenDates(@Bind("fromDate") String fromDate, @Bind("toDate") String toDate);


    @RegisterRowMapper(EventMapper.class)
    @SqlQuery(SELECT_FROM_EVENTS +
            "WHERE events.id= :id ")
    Event findOne(@Bind("id") String id);

    @SqlUpdate(DELETE_FROM_EVENTS)
    int deleteAllEvents();

    /**
     * Strict less-than: an event stamped exactly at date is kept.
     */
    @SqlUpdate(DELETE_FROM_EVENTS +
            "WHERE events.date < :date")
    void removeEventsBeforeDate(@Bind("date") Date date);


    /**
     * Selects events whose flag is still 0.
     */
    @RegisterRowMapper(EventMapper.class)
    @SqlQuery(SELECT_FROM_EVENTS +
            "WHERE events.sent_to_collector=0 ")
    List<Event> getUnsentEvents();

    /**
     * Reads only id and sentToCollector from the bean; other fields of e are not written.
     */
    @SqlUpdate(UPDATE_EVENTS +
            " WHERE events.id=:id ")
    void update(@BindBean Event e);

    /**
     * Rebuilds an Event from one row using the table-qualified labels the selects produce. The
     * timestamp is turned into text and parsed with a nine-digit fraction pattern into a Joda
     * DateTime. Severity goes through EventSeverity.valueOf, which throws IllegalArgumentException
     * for a stored name that is not a constant. id and the flag are set after construction because
     * the constructor does not take them.
     */
    class EventMapper implements RowMapper<Event> {
        private static final Logger logger = LoggerFactory.getLogger(EventMapper.class);

        @Override
        public Event map(ResultSet rs, StatementContext ctx) throws SQLException {
            Event event = new Event(DateTime.parse(rs.getTimestamp("events.date").toString(), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS")),
                    rs.getString("events.message"),
                    EventSeverity.valueOf(rs.getString("events.severity")),
                    rs.getString("events.component"),
                    rs.getString("events.action"),
                    rs.getString("events.object"),
                    rs.getString("events.status"),
                    rs.getString("events.user")
            );
            event.setId(rs.getString("events.id"));
            event.setSentToCollector(rs.getBoolean("events.sent_to_collector"));
            return event;
        }
    }
}
