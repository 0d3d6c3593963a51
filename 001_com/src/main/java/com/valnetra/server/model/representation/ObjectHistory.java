package com.valnetra.server.model.representation;

import java.sql.Timestamp;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Record of the OBJECTS_HISTORY table: an operation on an object (e.g. a VDB) with its start and end time.
 */
@Data
@NoArgsConstructor
public class ObjectHistory {
    private String id;
    private String objectId;
    private String objectType;
    private String operationType;
    private String operationResult;
    private Timestamp startTime;
    private Timestamp endTime;
    /** Filled only by queries that compute the duration (END_TIME - START_TIME) */
    private Long durationInSeconds;

    public ObjectHistory(String objectId, String objectType, String operationType, String operationResult,
            Timestamp startTime, Timestamp endTime) {
        this.objectId = objectId;
        this.objectType = objectType;
        this.operationType = operationType;
        this.operationResult = operationResult;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public enum ObjectType {
        VDB
    }

    public enum OperationType {
        /** Object created; the end time is set when the object is removed */
        CREATE,
        /** Object started */
        START,
        /** Object active (running); the end time is set when it is stopped */
        ACTIVE,
        /** Real size of the database, kept in the operation result */
        MEASURE_REAL_DB_SIZE,
        /** Size of the volume, kept in the operation result as "volumeId|size" */
        MEASURE_VOLUME_SIZE,
        /** Maps the object id to its name, kept in the operation result */
        OBJECT_ID_TO_NAME
    }
}
