/*
 * Describes a volume as stored in the volumes table and returned by the API. It covers the parent
 * link, the paths, the refresh schedule, the state of the last database start, the size
 * measurement and the activation times. The constructors build on each other, each adding fields
 * to the previous one, and the copy constructor finishes with the fields none of them take. The
 * refresh schedule is a Jackson ObjectNode that Jdbi maps through the @Json accessors, while
 * startImmediately exists in memory only.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.jdbi.v3.json.Json;

/**
 * A ZFS volume of the server (table volumes): a golden image, a VDB (clone), a duplicate...
 */
@Data
@NoArgsConstructor
public class Volume implements HasId, SnapshotParent {

    @ApiModelProperty(value = "ID of the volume", example = "00000017", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String id;

    @ApiModelProperty(value = "ID of the parent: the source database of a golden image, the snapshot of a VDB or a duplicate",
            example = "00000012")
    private String parentId;

    @ApiModelProperty(value = "Type of the volume (VolumeType)", example = "CLONE")
    private String type;

    @ApiModelProperty(value = "Name of the volume", example = "vdb1")
    private String name;

    @ApiModelProperty(value = "Description of the volume", example = "VDB for development")
    private String description;

    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    @ApiModelProperty(value = "Creation time, in format yyyy-MM-dd'T'HH:mm:ss.SSSZ", example = "2026-02-15T09:03:37.060+0000",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Timestamp createdAt;

    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    @ApiModelProperty(value = "Time of the last update, in format yyyy-MM-dd'T'HH:mm:ss.SSSZ", example = "2026-02-15T09:03:37.060+0000",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Timestamp updatedAt;

    @ApiModelProperty(value = "Path of the volume on the server", example = "/main_pool/00000017", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String sourcePath;

    @ApiModelProperty(value = "Path of the volume on the target host", example = "/main_pool/00000017", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String targetPath;

    /**
     * An int, so a value missing from the input reads as 0, as in the example.
     */
    @ApiModelProperty(value = "Interval of automatic snapshots", example = "0")
    private int snapshotInterval;

    /**
     * Typed as an ObjectNode, so whatever JSON shape arrives is kept as is; the dataType is only a
     * hint for the API docs.
     */
    @ApiModelProperty(value = "Schedule of automatic refresh, in JSON format", dataType = "com.valnetra.server.model.KeyValueList",
            example = "{\"count\": 12, \"interval\": \"HOURS\", \"startFromDate\": \"2025-01-23 10:23\", \"retentionCount\": 14}")
    private ObjectNode refreshSchedule;

    @ApiModelProperty(value = "True when the last start of the VDB failed", example = "false", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private boolean failed;

    @ApiModelProperty(value = "Database name/Oracle SID of the last start", example = "ORCL", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String lastDbSid;

    @ApiModelProperty(value = "Instance name of the last start (MS SQL)", example = "MSSQLSERVER", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String lastInstanceName;

    @ApiModelProperty(value = "ID of the target DB home of the last start", example = "00000023", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String lastDbHome;

    /**
     * An int, so it reads as 0 until a start records a port.
     */
    @ApiModelProperty(value = "Database port of the last start", example = "1521", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private int lastDbPort;

    @ApiModelProperty(value = "Notification shown for the volume", example = "The source database is not reachable", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String notificationMsg;

    @ApiModelProperty(value = "iSCSI qualified name of the volume", example = "iqn.2003-01.org.linux-iscsi.host:00000017", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String iqn;

    @ApiModelProperty(value = "True when the data of the volume is masked", example = "false", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private boolean masked;

    @ApiModelProperty(value = "True when the volume is encrypted", example = "false")
    private boolean encryptionEnabled;

    /**
     * Starts at -1, so a fresh volume reads as not measured. The widest constructor overwrites it
     * with its argument, while the two narrower ones leave -1.
     */
    @ApiModelProperty(value = "Size of the database in bytes (-1: not measured yet, -2: measuring failed)", example = "1073741824", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private long dbSize = -1;

    @ApiModelProperty(value = "Why the size of the database could not be measured", example = "invalid login", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String dbSizeErrorDescription;

    @ApiModelProperty(value = "True when the snapshots of the volume are scanned for database metadata", example = "false")
    private boolean dbScanEnabled;

    /**
     * Among the constructors only the copy constructor sets the two activation times; the others
     * leave -1, which means no activation.
     */
    @ApiModelProperty(value = "Start of the last activation, in milliseconds since the epoch (-1: none)", example = "-1", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private long startActivationTime = -1;

    @ApiModelProperty(value = "End of the last activation, in milliseconds since the epoch (-1: none)", example = "-1", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private long endActivationTime = -1;

    /**
     * Whether the VDB is started right after its volume is created; not stored.
     */
    @JsonIgnore
    @ApiModelProperty(hidden = true)
    private boolean startImmediately;

    /**
     * Base constructor. Fields it does not take keep their initializers: dbSize and the activation
     * times stay -1, and createdAt, refreshSchedule and the last-start fields stay null or 0.
     */
    public Volume(String id, String parentId, String type, String name, String description, Timestamp updatedAt,
                  String sourcePath, String targetPath, int snapshotInterval) {
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        this.name = name;
        this.description = description;
        this.updatedAt = updatedAt;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.snapshotInterval = snapshotInterval;
    }

    /**
     * Sets the encryption and scan flags on top of the base constructor.
     */
    public Volume(String id, String parentId, String type, String name, String description, Timestamp updatedAt,
                  String sourcePath, String targetPath, int snapshotInterval,
                  boolean encryptionEnabled, boolean dbScanEnabled) {
        this(id, parentId, type, name, description, updatedAt, sourcePath, targetPath, snapshotInterval);
        this.encryptionEnabled = encryptionEnabled;
        this.dbScanEnabled = dbScanEnabled;
    }

    /**
     * Adds the last-start details, the notification, iqn and the size measurement. createdAt,
     * refreshSchedule, failed, masked, the activation times and startImmediately are still not set
     * here.
     */
    public Volume(String id, String parentId, String type, String name, String description, Timestamp updatedAt,
                  String sourcePath, String targetPath, int snapshotInterval,
                  String lastDbSid, String lastInstanceName, String lastDbHome, int lastDbPort,
                  String notificationMsg, String iqn, boolean encryptionEnabled,
                  long dbSize, String dbSizeErrorDescription, boolean dbScanEnabled) {
        this(id, parentId, type, name, description, updatedAt, sourcePath, targetPath, snapshotInterval,
                encryptionEnabled, dbScanEnabled);
        this.lastDbSid = lastDbSid;
        this.lastInstanceName = lastInstanceName;
        this.lastDbHome = lastDbHome;
        this.lastDbPort = lastDbPort;
        this.notificationMsg = notificationMsg;
        this.iqn = iqn;
        this.dbSize = dbSize;
        this.dbSizeErrorDescription = dbSizeErrorDescription;
    }

    /**
     * A copy of the other volume; the refresh schedule is copied deeply.
     */
    public Volume(Volume other) {
        // Delegates to the widest constructor, then copies the seven fields no constructor takes.
        // A field added to the class must be added here too, or copies lose it. The Timestamps are
        // shared references, so changing one in place shows in both volumes.
        this(other.id, other.parentId, other.type, other.name, other.description, other.updatedAt,
                other.sourcePath, other.targetPath, other.snapshotInterval,
                other.lastDbSid, other.lastInstanceName, other.lastDbHome, other.lastDbPort,
                other.notificationMsg, other.iqn, other.encryptionEnabled,
                other.dbSize, other.dbSizeErrorDescription, other.dbScanEnabled);
        this.createdAt = other.createdAt;
        // Deep-copied, so editing the copy's schedule JSON leaves the original unchanged; null
        // stays null.
        this.refreshSchedule = null == other.refreshSchedule ? null : other.refreshSchedule.deepCopy();
        this.failed = other.failed;
        this.masked = other.masked;
        this.startActivationTime = other.startActivationTime;
        this.endActivationTime = other.endActivationTime;
        this.startImmediately = other.startImmediately;
    }

    /**
     * Stored in the JSON column snapshot_schedule.
     */
    @Json
    public ObjectNode getRefreshSchedule() {
        return refreshSchedule;
    }

    @Json
    public void setRefreshSchedule(ObjectNode refreshSchedule) {
        this.refreshSchedule = refreshSchedule;
    }
}
