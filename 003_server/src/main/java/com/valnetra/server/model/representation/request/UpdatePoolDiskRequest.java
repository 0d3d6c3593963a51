/*
 * Names a pool and the disk details for it. The public constructor sends each new object to
 * ValidationUtils.validate.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.model.representation.PoolDiskDetails;
import com.valnetra.server.validaton.ValidationUtils;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The private no-args constructor is reachable only inside the class or by reflection, and it
 * skips the validate call.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Data
public class UpdatePoolDiskRequest {

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,50}", message = "Should not be empty. Size must be between 1 and 50")
    private String poolName;

    @NotNull(message = "Should not be empty.")
    private List<PoolDiskDetails> disks;

    public UpdatePoolDiskRequest(String poolName, List<PoolDiskDetails> disks) {
        this.disks = disks;
        this.poolName = poolName;
        // Runs after both fields are set so validation sees the final values. Later @Data setters
        // bypass this check.
        ValidationUtils.validate(this);
    }
}
