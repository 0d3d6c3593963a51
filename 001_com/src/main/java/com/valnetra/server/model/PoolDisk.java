/*
 * Models one disk within a pool, including its pool link, OS-level identifier, size in bytes and
 * as text, status and ZFS role. Both constructors validate the object after assigning, so the id,
 * poolId and length constraints are checked at creation. Lombok adds chained public accessors,
 * toString and field-based equals/hashCode.
 */
package com.valnetra.server.model;

import com.valnetra.server.enums.ZfsDiskType;
import com.valnetra.server.validaton.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Model that represents pool disk.
 */
@Getter (AccessLevel.PUBLIC)
@Setter (AccessLevel.PUBLIC)
@ToString (includeFieldNames=true)
@EqualsAndHashCode
@Accessors(chain = true)
public class PoolDisk {

    // Same id rule as Pool: 1 to 23 characters, not all whitespace.
    @ApiModelProperty( value = "Pool Disk ID.\n" +
            "This ID is generated during call POST: v1/pool.\n" +
            "All ID's with their corresponding pools can be fetched using GET: v1/pool, property disks > id",
            example = "00000141",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,23}", message = "Should not be empty. Size must be between 1 and 23")
    private String id;

    // Only null is rejected here, so an empty or blank poolId passes validation.
    @ApiModelProperty(value = "Pool ID.\n" +
            "This ID is generated during call POST: v1/pool.\n" +
            "All ID's with their corresponding pools can be fetched using GET: v1/pool",
                example = "00000221")
    @NotNull(message = "Should not be empty.")
    private String poolId;

    @ApiModelProperty(value = "Pool Disk name",
            example = "/dev/nvme2n1")
    @Size(min = 1, max=50)
    private String name;

    @ApiModelProperty(value = "Pool Disk description",
        example = "This is a description for my pool disk.")
    @Size(max = 300)
    private String description;

    @ApiModelProperty(value = "Disk ID at the OS level, fetched by lsblk command",
            example = "nvme-Amazon_Elastic_Block_Store_vol0ead3fc64d600d5fc")
    @Size(max = 200)
    private String diskId;

    // Jackson swaps the names relative to the fields: the long size is read and written as
    // "sizeInBytes", and sizeStr as "size". Java code still uses getSize and getSizeStr.
    @ApiModelProperty(value = "Size of the disk in bytes",
            example = "1073741824")
    @JsonProperty(value = "sizeInBytes")
    private long size;

    @ApiModelProperty(value = "Human-readable size of the disk",
            example = "100GB")
    @JsonProperty(value = "size")
    private String sizeStr;

    // A plain String, not the Status enum below, so any text is accepted.
    @ApiModelProperty(value = "Status of the Pool Disk (Removing, Busy, Ready)",
            example = "Ready",
            accessMode = ApiModelProperty.AccessMode.READ_ONLY)
   private String status;

    // Neither constructor sets zfsDiskType or status, so both start null.
    @ApiModelProperty(value = "Type of ZFS disk (DATA, CACHE, LOG)",
            example = "DATA")
    private ZfsDiskType zfsDiskType;

    public PoolDisk(String id, String poolId, String name, String diskId, long size, String description) {
        this.id = id;
        this.poolId = poolId;
        this.name = name;
        this.size = size;
        this.diskId = diskId;
        this.description = description;
        ValidationUtils.validate(this);
    }

    // Unlike the first constructor, this one leaves size at 0.
    public PoolDisk(String id, String poolId, String name, String diskId, String description) {
        this.id = id;
        this.poolId = poolId;
        this.name = name;
        this.diskId = diskId;
        this.description = description;
        ValidationUtils.validate(this);
    }

    // Each constant carries its display text, matching the strings listed for status.
    public enum Status {
        REMOVING("Removing"),
        BUSY("Busy"),
        READY("Ready");
        private String value;
        Status(String value) {
            this.value = value;
        }
    }
}
