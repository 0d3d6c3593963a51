/*
 * Describes a storage pool to create: a name, a type checked against PoolType, an optional mount
 * point, compression and encryption flags, and a non-empty list of disk details validated element
 * by element. Two public constructors take the same six values with the flags and the disk list in
 * swapped positions, and a private no-argument constructor leaves the flag defaults in place;
 * Lombok adds getters, equality and toString.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.enums.PoolType;
import com.valnetra.server.model.representation.PoolDiskDetails;
import com.valnetra.server.validaton.BelongsToEnum;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class CreatePoolRequest {

    @ApiModelProperty(value = "The name of the pool (main_pool, secondary_pool)", example = "main_pool")
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,50}",
            message = "Should not be empty. Size must be between 1 and 50")
    private String poolName;

    @ApiModelProperty(value = "The type of the pool (MAIN, SECONDARY", example = "MAIN")
    @NotBlank
    @BelongsToEnum(enumClass = PoolType.class, message = "Must be a member of PoolType")
    private String type;

    @ApiModelProperty(value = "The absolute path to the mount point for the pool", example = "/main_pool")
    private String mountPoint;

    /**
     * True here and false for encryption only apply through the private constructor; both public
     * constructors overwrite the two flags.
     */
    @ApiModelProperty(value = "Indicates if compression is enabled for the pool", example = "true")
    private boolean compressionEnabled = true;

    @ApiModelProperty(value = "Indicates if encryption is enabled for the pool", example = "false")
    private boolean encryptionEnabled = false;

    @ApiModelProperty(value = "List of disks to be included in the pool")
    @NotNull(message = "Should not be empty.")
    @Size(min = 1, message = "Should not be empty.")
    @Valid
    private List<PoolDiskDetails> disks;

    /**
     * Takes the disk list before the two flags; the other public constructor takes it after them,
     * and both assign the same fields, so the overload is chosen only by argument order.
     */
    public CreatePoolRequest(final String poolName, final String type, final String mountPoint,
                             final List<PoolDiskDetails> disks, final boolean compressionEnabled,
                             final boolean encryptionEnabled) {
        this.poolName = poolName;
        this.type = type;
        this.mountPoint = mountPoint;
        this.disks = disks;
        this.compressionEnabled = compressionEnabled;
        this.encryptionEnabled = encryptionEnabled;
    }

    private CreatePoolRequest() {
    }

    @SuppressWarnings("unused")
    public CreatePoolRequest(final String poolName, final String type, final String mountPoint,
                             final boolean compressionEnabled, final boolean encryptionEnabled,
                             final List<PoolDiskDetails> disks) {
        this.poolName = poolName;
        this.type = type;
        this.mountPoint = mountPoint;
        this.compressionEnabled = compressionEnabled;
        this.encryptionEnabled = encryptionEnabled;
        this.disks = disks;
    }
}
