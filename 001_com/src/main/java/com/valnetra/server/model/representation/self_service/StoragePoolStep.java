/*
 * Describes a storage pool by name, pool type, compression flag and disk list, with bean
 * validation on the type and the disks.
 */
package com.valnetra.server.model.representation.self_service;

import com.valnetra.server.enums.PoolType;
import com.valnetra.server.model.representation.PoolDiskDetails;
import com.valnetra.server.validaton.BelongsToEnum;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;

@Data
public class StoragePoolStep {

    public StoragePoolStep() {
    }

    /**
     * Each argument replaces its default, so a null name or type here overrides main_pool or MAIN.
     */
    public StoragePoolStep(String poolName, String type, boolean compressionEnabled, List<PoolDiskDetails> disks) {
        this.poolName = poolName;
        this.type = type;
        this.compressionEnabled = compressionEnabled;
        this.disks = disks;
    }

    private String poolName = "main_pool";
    /**
     * Must be non-blank and is checked by BelongsToEnum against PoolType; it defaults to MAIN.
     */
    @NotBlank
    @BelongsToEnum(enumClass = PoolType.class, message = "Must be a member of PoolType")
    private String type = "MAIN";
    private boolean compressionEnabled = false;

    @NotNull(message = "Should not be empty.")
    @Size(min = 1, message = "Should not be empty.")
    @Valid
    private List<PoolDiskDetails> disks;
}
