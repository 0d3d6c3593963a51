/*
 * Describes an OpenZFS pool, an AbstractPool subtype with a root volume id and a dropped flag. Its
 * Lombok setters return this for chaining, and the constructor sets the id, the inherited type and
 * the flag together.
 */
package com.valnetra.server.model;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class OpenZfs extends AbstractPool {
    /**
     * rootId must be "fsvol-" followed by at least 17 lowercase hex digits, which makes it at
     * least 23 characters long; uppercase hex digits fail the pattern.
     */
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    @Pattern(regexp = "^(fsvol-[0-9a-f]{17,})$", message = "Should not be empty. Size must be 23")
    @NotNull(message = "Should not be empty.")
    protected String rootId;
    protected boolean isDropped;


    public OpenZfs(String rootId, String type, boolean isDropped) {
        this.rootId = rootId;
        this.type = type;
        this.isDropped = isDropped;
    }
}
