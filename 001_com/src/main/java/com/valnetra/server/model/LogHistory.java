/*
 * Describes the log of one operation on an object, with its status, UI caption, creation time and
 * text. Lombok provides a builder, both constructors and the accessors.
 */
package com.valnetra.server.model;

import com.valnetra.server.enums.LogStatusEnum;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The log of one operation on an object (table log_history).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogHistory {
    @ApiModelProperty(value = "ID of the log", example = "00000101", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String id;

    /**
     * Links the log to its object by ID only; no reference to the object itself is held.
     */
    @ApiModelProperty(value = "ID of the object (volume, VDB, source database) the log belongs to", example = "00000017")
    private String objectId;

    @ApiModelProperty(value = "Operation", example = "Start VDB")
    private String operation;

    @ApiModelProperty(value = "Caption shown in the UI", example = "Start VDB vdb1")
    private String uiCaption;

    @ApiModelProperty(value = "Status of the operation", example = "OK")
    private LogStatusEnum status;

    /**
     * Jackson writes this with the given pattern, so the zone appears as a numeric offset such as
     * +0000 rather than as Z.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    @ApiModelProperty(value = "Creation time of the log", example = "2026-02-15T09:03:37.060+0000",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Timestamp createdAt;

    @ApiModelProperty(value = "Text of the log")
    private String content;
}
