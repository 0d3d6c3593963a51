package com.valnetra.server.model.representation.response;

import com.valnetra.server.enums.DbConnectionState;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Connection state of the database of a live GI or a VDB, as last checked.
 */
@Data
@NoArgsConstructor
public class CheckObjectState {

    @ApiModelProperty(value = "ID of the volume (GI or VDB)", example = "00000017")
    private String id;

    @ApiModelProperty(value = "State of the database connection; NONE until it is checked", example = "OK")
    private DbConnectionState connectionState = DbConnectionState.NONE;

    @ApiModelProperty(value = "Why the connection failed or could not be checked", example = "VDB connection failed.")
    private String errorMessage;

    @ApiModelProperty(value = "When the state was checked", example = "2025-01-23 10:23:00")
    private String analyzedTime;

    /** When the state was checked, in epoch milliseconds; 0 until it is checked. */
    @JsonIgnore
    private long lastTime;

    public CheckObjectState(String id) {
        this.id = id;
    }
}
