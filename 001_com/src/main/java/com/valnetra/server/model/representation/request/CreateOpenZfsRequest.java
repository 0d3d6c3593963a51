/*
 * Request body naming the root volume of an FSx for OpenZFS file system and its pool type, both
 * required.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.enums.PoolType;
import com.valnetra.server.validaton.BelongsToEnum;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateOpenZfsRequest {

    /**
     * Must be "fsvol-" plus at least 17 lowercase hex digits, so at least 23 characters:
     * "fsvol-0123456789abcdef0" has exactly 17 and passes, an uppercase digit fails.
     */
    @ApiModelProperty(value = "ID of the root volume of the FSx for OpenZFS file system", example = "fsvol-0123456789abcdef0", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(fsvol-[0-9a-f]{17,})$", message = "Should not be empty. Size must be 23")
    private String rootId;

    @ApiModelProperty(value = "The role of the file system (MAIN, SECONDARY)", example = "MAIN", required = true)
    @NotNull(message = "Should not be empty.")
    @BelongsToEnum(enumClass = PoolType.class, message = "Must be a member of PoolType")
    private String type;
}
