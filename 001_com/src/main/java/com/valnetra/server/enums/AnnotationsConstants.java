/*
 * Holds fixed text for describing REST parameters and responses: reply notes, explanations of
 * where each kind of ID is created and listed, and sample values. Each ID annotation names the
 * POST call that creates the ID and the GET call that lists it, so these texts must change
 * together with those endpoints. All members are string constants built from literals, so each is
 * a compile-time constant, and the class keeps no state.
 */
package com.valnetra.server.enums;

public class AnnotationsConstants {
    /**
     * Describes a call whose reply is only an HTTP OK; the next constant adds the error-message
     * case for a failed connection.
     */
    public static final String RESPONSE_HTTP_OK = "The response will include a simple http OK";
    public static final String RESPONSE_HTTP_OK_IF_CONNECTION_SUCCESS = "The response will include a simple http OK if the connection is successful or error message otherwise";



    /**
     * Covers both volume kinds, so it names the creation and listing calls for GI and for VDB;
     * VOLUME_VDB_ID_ANNOTATION below is the VDB-only variant.
     */
    public static final String VOLUME_ID_ANNOTATION = "Id of the Volume (GI or VDB).\n" +
            "The ID for GI is generated during call POST: v1/databases/src_dbs/volume .\n" +
            "The ID for VDB is generated during call POST: v1/vdb .\n" +
            "All ID's with their corresponding GI can be fetched using GET: v1/databases/src_dbs.\n" +
            "All ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree";

    public static final String VOLUME_VDB_ID_ANNOTATION = "Id of the VDB.\n" +
            "The ID for VDB is generated during call POST: v1/vdb\n" +
            "All ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree";

    /**
     * This and the other sample IDs are eight-digit zero-padded values given as strings, which
     * keeps the leading zeros.
     */
    public static final String VOLUME_ID_EXAMPLE = "00000017";

    public static final String SNAPSHOT_ID_ANNOTATION = "Id of the snapshot.\n" +
            "This ID is generated during call POST: v1/lvm/snapshot\n" +
            "All ID's with their corresponding snapshots can be fetched using GET: v1/lvm/snapshots";

    public static final String SNAPSHOT_ID_EXAMPLE = "00000018";

    public static final String SOURCE_DB_ID_ANNOTATION = "ID of an existing source database.\n" +
            "This ID is generated during call POST: v1/databases/src_db.\n" +
            "All ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs";

    public static final String SOURCE_DB_ID_EXAMPLE = "00000021";

    public static final String VDB_NAME_EXAMPLE = "vdb1";
    public static final String VDB_DESC_EXAMPLE = "This is a test VDB for development";

    public static final String DEST_DBHOME_ID_ANNOTATION = "ID of existing target DB Home.\n" +
            "This ID is generated during call POST: v1/databases/dst_db_home. All ID's with their corresponding target database homes can be fetched using GET: v1/databases/dst_db_homes/{dstAgentId}";

    public static final String DEST_DBHOME_ID_EXAMPLE = "00000023";

    /**
     * Belongs on calls that return before the VDB work ends; the text tells callers to poll GET
     * v1/vdb for the outcome.
     */
    public static final String VDB_ASYNCH_ANNOTATION = "The operation is asynchronous. In order to know the result of this operation, it is required to poll status using GET: v1/vdb";


    public static final String SOURCE_AGENT_ID_ANNOTATION  = "ID of existing source Agent in DB. \n" +
            "This ID is generated during call POST: v1/agents/source_agent" +
            "All ID's with their corresponding source agents can be fetched using GET: v1/agents/source_agents";



    public static final String SOURCE_AGENT_ID_EXAMPLE = "00000019";

    public static final String TARGET_AGENT_ID_ANNOTATION  = "ID of existing target Agent in DB. \n" +
            "This ID is generated during call POST: v1/agents/target_agent" +
            "All ID's with their corresponding target agents can be fetched using GET: v1/agents/target_agents";

    public static final String TARGET_AGENT_ID_EXAMPLE = "00000047";

    /**
     * Sample request body held as one JSON string: count 12 with interval HOURS, a startFromDate
     * in year-month-day hour:minute form, and retentionCount 14.
     */
    public static final String REFRESH_SCHEDULE_EXAMPLE = "{" +
            "   \"refreshSchedule\": {" +
            "      \"count\": 12," +
            "      \"interval\": \"HOURS\"," +
            "      \"startFromDate\": \"2025-01-23 10:23\"," +
            "      \"retentionCount\": 14" +
            "   }" +
            "}";
}
