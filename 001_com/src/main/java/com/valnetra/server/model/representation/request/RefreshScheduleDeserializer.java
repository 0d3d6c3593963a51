/*
 * Maps the JSON body of a RefreshSchedule into the String constructor so parsing and validation
 * always run. Missing or null fields get defaults: count 0 (never run), interval HOURS, retention
 * 14 DAYS.
 */
package com.valnetra.server.model.representation.request;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import javax.validation.ValidationException;

public class RefreshScheduleDeserializer extends StdDeserializer<RefreshSchedule> {

    public RefreshScheduleDeserializer() {
        this(RefreshSchedule.class);
    }

    protected RefreshScheduleDeserializer(Class<?> vc) {
        super(vc);
    }

    protected RefreshScheduleDeserializer(JavaType valueType) {
        super(valueType);
    }

    protected RefreshScheduleDeserializer(StdDeserializer<?> src) {
        super(src);
    }

    /**
     * Reads the whole object as a tree, then builds the schedule and chains the Lombok setters,
     * which return this.
     */
    @Override
    public RefreshSchedule deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        int count = 0;
        if (nodeIsPresent(node.get("count")))
            count = (Integer) node.get("count").numberValue();
        // An interval name that is not an exact enum constant makes valueOf throw
        // IllegalArgumentException.
        RefreshSchedule.Interval interval = nodeIsPresent(node.get("interval")) ? RefreshSchedule.Interval.valueOf(node.get("interval").asText()) : RefreshSchedule.Interval.HOURS;
        // An absent startFromDate passes null, which the constructor reports as a
        // ValidationException.
        String startFromDate = null == node.get("startFromDate") ? null : node.get("startFromDate").asText();
        RefreshSchedule.Interval retentionInterval = RefreshSchedule.Interval.DAYS;
        if (nodeIsPresent(node.get("retentionInterval")))
            retentionInterval = RefreshSchedule.Interval.valueOf(node.get("retentionInterval").asText());
        int retentionCount = 14; // default value
        if (nodeIsPresent(node.get("retentionCount")))
            retentionCount = (Integer) node.get("retentionCount").numberValue();
        try {
            RefreshSchedule object = new RefreshSchedule(count, interval, startFromDate)
                    .setRetentionCount(retentionCount)
                    .setRetentionInterval(retentionInterval);
            return object;
        } catch (ValidationException e) {
            throw new ValidationException(e.getMessage());
        }

    }

    /**
     * A field counts as absent when it is missing, JSON null, or text equal to "null" in any case.
     */
    private boolean nodeIsPresent(JsonNode node) {
        if (null == node || "null".equalsIgnoreCase(node.asText()))
            return false;
        return true;
    }
}
