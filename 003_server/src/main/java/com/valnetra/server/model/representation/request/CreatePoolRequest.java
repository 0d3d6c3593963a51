/*
 * Carries the settings for creating a storage pool: name, type, mount point, compression and
 * encryption flags, and at least one disk. Two public constructors take the same values with the
 * flags and disk list in different positions, so argument order decides which one is called.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.enums.PoolType;
import com.valnetra.server.model.representation.PoolDiskDetails;
import com.valnetra.server.validaton.BelongsToEnum;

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
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,50}", message = "Should not be empty. Size must be between 1 and 50")
    private String poolName;
    @NotBlank
    @BelongsToEnum(enumClass = PoolType.class, message = "Must be a member of PoolType")
    private String type;
    private String mountPoint;
    private boolean compressionEnabled = true;
    private boolean encryptionEnabled = false;
    @NotNull(message = "Should not be empty.")
    @Size(min = 1, message = "Should not be empty.")
    @Valid
    private List<PoolDiskDetails> disks;

    public CreatePoolRequest(String poolName, String type, String mountPoint, List<PoolDiskDetails> disks, boolean compressionEnabled, boolean encryptionEnabled) {
        this.poolName = poolName;
        this.type = type;
        this.mountPoint = mountPoint;
        this.disks = disks;
        this.compressionEnabled = compressionEnabled;
        this.encryptionEnabled = encryptionEnabled;
    }

    /**
     * Private, so only the field defaults apply here: compression on, encryption off.
     */
    private CreatePoolRequest() {
    }

    public CreatePoolRequest(String poolName, String type, String mountPoint, boolean compressionEnabled, boolean encryptionEnabled, List<PoolDiskDetails> disks) {
        this.poolName = poolName;
        this.type = type;
        this.mountPoint = mountPoint;
        this.compressionEnabled = compressionEnabled;
        this.encryptionEnabled = encryptionEnabled;
        this.disks = disks;
    }
}
