/*
 * Top level of the light volume tree: a source database's ID and name, with the
 * VolumeTreeUILightResponse trees of its volumes as children.
 */
package com.valnetra.server.model.representation.response;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A source database with the light trees of its volumes.
 */
@Data
@NoArgsConstructor
public class VolumeTreeWithSrcDbUILightResponse {

    @ApiModelProperty(value = "ID of the source database", example = "00000021")
    private String id;

    @ApiModelProperty(value = "Name of the source database", example = "CRM")
    private String name;

    /**
     * Starts empty so callers can add trees directly, and a source database with no volumes is
     * written as [].
     */
    @ApiModelProperty("Volume trees of the source database")
    private List<VolumeTreeUILightResponse> children = new ArrayList<>();
}
