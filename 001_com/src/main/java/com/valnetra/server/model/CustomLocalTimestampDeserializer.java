/*
 * Turns a JSON string of the form year-month-day, space, hour:minute:second, dot, three-digit
 * milliseconds into a java.sql.Timestamp, for use as a Jackson deserializer.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class CustomLocalTimestampDeserializer extends StdDeserializer<Timestamp> {

    //2023-01-24 18:03:47.537
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Jackson instantiates deserializers through this no-argument constructor.
     */
    public CustomLocalTimestampDeserializer() {
        this(null);
    }

    protected CustomLocalTimestampDeserializer(Class<Timestamp> t) {
        super(t);
    }

    @Override
    public Timestamp deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Text that does not match the pattern raises a DateTimeParseException from parse, and
        // Timestamp.valueOf reads the resulting LocalDateTime in the JVM's default time zone.
        return Timestamp.valueOf(LocalDateTime.from(TIMESTAMP_FORMATTER.parse(p.getText())));
    }


}
