/*
 * Holds one virtual database's settings, both as the API body described by the Swagger annotations
 * and as an object the server builds through its constructors. Lombok generates accessors,
 * equals/hashCode and toString, with setters returning this for chaining, except setVolumeId,
 * which is hand-written, returns void and validates its argument. The constructors assign fields
 * directly, so that volumeId check runs only when the setter is called. Point-in-time recovery
 * counts as requested whenever pitrTime holds non-blank text.
 */
package com.valnetra.server.model;

import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

import javax.validation.Valid;
import javax.validation.ValidationException;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class Vdb {
    @ApiModelProperty(
            value = "Id of the VDB.\nThe ID for VDB is generated during call POST: v1/vdb" +
                    "\nAll ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree",
            example = "00000017",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY
    )
    private String id = "";

    /**
     * These annotations act during bean validation; the emptiness and length rule is enforced
     * separately in setVolumeId.
     */
    @Valid
    @NotNull
    @ApiModelProperty(
            value = "Id of the VDB.\nThe ID for VDB is generated during call POST: v1/vdb" +
                    "\nAll ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree",
            example = "00000017"
    )
    private String volumeId;

    @ApiModelProperty(value = "VDB name", example = "vdb1")
    private String name;

    @ApiModelProperty(value = "VDB description", example = "This is a test VDB for development")
    private String description;

    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    @ApiModelProperty(value = "Creation timestamp of the VDB, in format yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            example = "2026-02-15T09:03:37.060+0000",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Timestamp createdAt;

    @ApiModelProperty(
            value = "ID of existing target DB Home.\nThis ID is generated during call POST: v1/databases/dst_db_home. " +
                    "All ID's with their corresponding target database homes can be fetched using GET: v1/databases/dst_db_homes/{dstAgentId}",
            example = "00000023"
    )
    private String dstDbHomeId;

    @ApiModelProperty(value = "Database name/Oracle SID", example = "ORCL")
    private String dbSid;

    @ApiModelProperty(value = "Instance name (used for MS SQL)", example = "MSSQLSERVER")
    private String instanceName = null;

    @ApiModelProperty(value = "Database port", example = "1521")
    private int dbPort;

    @ApiModelProperty(value = "Path on the target server", example = "00000035")
    private String dstPathSuffix;

    @ApiModelProperty(value = "Point-in-time recovery time ", example = "2023-10-27T10:00:00Z")
    private String pitrTime;

    @ApiModelProperty(value = "DNFS enabled flag", example = "true")
    private boolean dnfsEnabled = false;

    /**
     * Form for a VDB without point-in-time recovery: dstPathSuffix gets a fresh
     * Utils.generateRandomId(10) value on each call and pitrTime is null, so isPitrEnabled returns
     * false.
     */
    public Vdb(String id, String volumeId, String name, String description, Timestamp createdAt,
               String dstDbHomeId, String dbSid, int dbPort, boolean dnfsEnabled) {
        this(id, volumeId, name, description, createdAt, dstDbHomeId, dbSid, dbPort, Utils.generateRandomId(10), null, dnfsEnabled);
    }

    /**
     * Matches the next constructor except that instanceName keeps its null default.
     */
    public Vdb(String id, String volumeId, String name, String description, Timestamp createdAt,
               String dstDbHomeId, String dbSid, int dbPort, String dstPathSuffix, String pitrTime, boolean dnfsEnabled) {
        this.id = id;
        this.volumeId = volumeId;
        this.name = name;
        this.description = description;
        this.createdAt = createdAt;
        this.dstDbHomeId = dstDbHomeId;
        this.dbSid = dbSid;
        this.dbPort = dbPort;
        this.dstPathSuffix = dstPathSuffix;
        this.pitrTime = pitrTime;
        this.dnfsEnabled = dnfsEnabled;
    }

    public Vdb(String id, String volumeId, String name, String description, Timestamp createdAt,
               String dstDbHomeId, String dbSid, String instanceName, int dbPort, String dstPathSuffix, String pitrTime, boolean dnfsEnabled) {
        this.id = id;
        this.volumeId = volumeId;
        this.name = name;
        this.description = description;
        this.createdAt = createdAt;
        this.dstDbHomeId = dstDbHomeId;
        this.dbSid = dbSid;
        this.instanceName = instanceName;
        this.dbPort = dbPort;
        this.dstPathSuffix = dstPathSuffix;
        this.pitrTime = pitrTime;
        this.dnfsEnabled = dnfsEnabled;
    }

    /**
     * Example: "00000017" (8 characters) is stored; a 24-character value, or one Utils.isEmpty
     * reports empty, throws ValidationException and leaves the previous volumeId in place.
     */
    public void setVolumeId(String volumeId) {
        if (Utils.isEmpty(volumeId) || !(volumeId.length() <= 23))
            throw new ValidationException("volumeId should not be null and must have a size <= 23");

        this.volumeId = volumeId;
    }

    /**
     * StringUtils.isNotBlank is false for null, empty and whitespace-only text, so "" or "  " both
     * mean no recovery; the value is not parsed as a time here.
     */
    public boolean isPitrEnabled() {
        return StringUtils.isNotBlank(pitrTime);
    }
}
