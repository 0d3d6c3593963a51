/*
 * Asks to grow an OpenZFS file system, named by its ID, to a new capacity in GiB.
 */
package com.valnetra.server.model.representation.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import javax.validation.constraints.Max;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

@Builder
@ToString
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class IncreaseOpenZfsCapacityRequest {

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(fs-[0-9a-f]{8,})$", message = "Should not be empty. Length Constraints: Minimum " +
            "length of 11. Maximum length of 21")
    private String fileSystemId;

    /**
     * 512 * 1024 = 524288 GiB, which is 512 TiB.
     */
    @Max(value = 512 * 1024, message = "Maximum allowed value for storage capacity is 512 TiB")
    private int newCapacityGiB;
}
