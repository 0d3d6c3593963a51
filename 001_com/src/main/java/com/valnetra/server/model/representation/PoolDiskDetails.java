/*
 * Describes one pool disk by device name, optional description and ZFS disk type, with
 * bean-validation limits on the two text fields.
 */
package com.valnetra.server.model.representation;

import com.valnetra.server.enums.ZfsDiskType;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Disk to put into (or take out of) a ZFS pool.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PoolDiskDetails {

    @ApiModelProperty(value = "Pool Disk name", example = "/dev/nvme2n1")
    @NotBlank(message = "Should not be empty.")
    @Size(max = 50, message = "Size must be between 1 and 50")
    private String name;

    @ApiModelProperty(value = "Pool Disk description", example = "This is a description for my pool disk.")
    @Size(max = 300, message = "Size must be up to 300")
    private String description;

    /**
     * Jackson builds the object with the no-arg constructor, so a body without zfsDiskType keeps
     * DATA from this initializer.
     */
    @ApiModelProperty(value = "Type of ZFS disk (DATA, CACHE, LOG)", example = "DATA")
    private ZfsDiskType zfsDiskType = ZfsDiskType.DATA;

    /**
     * Leaves description null; passing a null type stores null and overrides the DATA default.
     */
    public PoolDiskDetails(String name, ZfsDiskType zfsDiskType) {
        this.name = name;
        this.zfsDiskType = zfsDiskType;
    }
}
