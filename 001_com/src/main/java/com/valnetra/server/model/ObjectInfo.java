/*
 * Holds a JSON array of information attached to an object by its ID, along with the time of the
 * last update. The data accessors carry JDBI's @Json annotation, so JDBI maps that column to and
 * from a Jackson ArrayNode.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jdbi.v3.json.Json;

/**
 * Extra information or the log kept for an object (table objects_info).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObjectInfo {
    @ApiModelProperty(value = "ID of the record", example = "00000042", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String id;

    @ApiModelProperty(value = "ID of the object the information belongs to", example = "00000017")
    private String objectId;

    @ApiModelProperty(value = "The information, as a JSON array")
    private ArrayNode data;

    /**
     * Serialized with a numeric zone offset such as +0000.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    @ApiModelProperty(value = "Time of the last update", example = "2026-02-15T09:03:37.060+0000",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Timestamp updatedAt;

    @Json
    public ArrayNode getData() {
        return data;
    }

    @Json
    public void setData(ArrayNode data) {
        this.data = data;
    }
}
