/*
 * A VDB volume with the status of its database. It holds identity, name and description, creation
 * time, where the database runs (target home, SID, port and path suffix), its VdbStatus and its
 * advanced parameters. There is only a no-argument constructor, so callers fill it through the
 * Lombok setters.
 */
package com.valnetra.server.model.representation.response;

import com.valnetra.server.enums.VdbStatus;
import com.valnetra.server.model.VolumeAdvancedParameter;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A VDB volume (CLONE, DUPLICATE or VDB) with the status of its database.
 */
@Data
@NoArgsConstructor
public class VdbWithStatusResponse {

    /**
     * The descriptions of both id and volumeId give the VDB volume ID, and both fields are written
     * to the JSON.
     */
    @ApiModelProperty(value = "ID of the VDB volume", example = "00000017")
    private String id;

    @ApiModelProperty(value = "ID of the VDB volume", example = "00000017")
    private String volumeId;

    @ApiModelProperty(value = "Name of the VDB", example = "vdb1")
    private String name;

    @ApiModelProperty(value = "Description of the VDB", example = "VDB for the QA team")
    private String description;

    @ApiModelProperty(value = "When the VDB volume was created", example = "2025-01-23T10:23:00.000+00:00")
    private Timestamp createdAt;

    /**
     * Per its description, this stays null while the VDB is not started.
     */
    @ApiModelProperty(value = "ID of the target DB home the VDB runs on, null when the VDB is not started", example = "00000023")
    private String dstDbHomeId;

    @ApiModelProperty(value = "Database name/Oracle SID of the VDB", example = "ORCL")
    private String dbSid;

    /**
     * An Integer so that an unknown port is null rather than 0.
     */
    @ApiModelProperty(value = "Database port of the VDB", example = "1521")
    private Integer dbPort;

    @ApiModelProperty(value = "Suffix of the VDB path on the target host", example = "vdb1")
    private String dstPathSuffix;

    @ApiModelProperty(value = "Status of the VDB", example = "UP")
    private VdbStatus status;

    /**
     * Starts as an empty list, so a response whose parameters are never set is written as []
     * rather than null.
     */
    @ApiModelProperty("Advanced parameters of the VDB holding OS scripts")
    private List<VolumeAdvancedParameter> subAdvancedParams = new ArrayList<>();
}
