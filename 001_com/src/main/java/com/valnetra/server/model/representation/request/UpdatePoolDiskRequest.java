/*
 * Request body naming a pool and the disks to update in it. The public constructor runs
 * ValidationUtils.validate once both fields are assigned, while the private no-arg constructor
 * builds an instance without that call.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.model.representation.PoolDiskDetails;
import com.valnetra.server.validaton.ValidationUtils;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;

@Data
public class UpdatePoolDiskRequest {

    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "Pool name", example = "main_pool")
    @Pattern(regexp = "^(?!\\s*$).{1,50}", message = "Should not be empty. Size must be between 1 and 50")
    private String poolName;

    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "List of disks to update in the pool")
    private List<PoolDiskDetails> disks;

    /**
     * No constructor sets this flag, so it stays false unless the Lombok setter changes it.
     */
    private boolean forced = false;

    public UpdatePoolDiskRequest(String poolName, List<PoolDiskDetails> disks) {
        this.disks = disks;
        this.poolName = poolName;
        // Runs after both assignments so the validation sees the final field values.
        ValidationUtils.validate(this);
    }

    /**
     * Private, so it is reachable only from inside this class or through reflection, and it skips
     * validation.
     */
    private UpdatePoolDiskRequest() {}
}
