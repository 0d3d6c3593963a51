package com.valnetra.server.model.representation.response;

import com.valnetra.server.model.VolumeTree;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A light item of a volume tree (GI, VDB and their children) for choosing volumes: identity and type only.
 */
@Data
@NoArgsConstructor
public class VolumeTreeUILightResponse {

    @ApiModelProperty(value = "ID of the volume", example = "00000017")
    private String id;

    @ApiModelProperty(value = "ID of the parent of the volume (a snapshot or a source database)", example = "00000003")
    private String parentId;

    @ApiModelProperty(value = "Type of the volume", example = "CLONE")
    private String type;

    @ApiModelProperty(value = "Name of the volume", example = "vdb1")
    private String name;

    @ApiModelProperty("Child volumes")
    private List<VolumeTreeUILightResponse> children = new ArrayList<>();

    /**
     * Takes the identity and type of the tree item; the children are set by the caller.
     */
    public VolumeTreeUILightResponse(VolumeTree volumeTree) {
        this.id = volumeTree.getId();
        this.parentId = volumeTree.getParentId();
        this.type = volumeTree.getType();
        this.name = volumeTree.getName();
    }
}
