package com.valnetra.server.model;

import io.swagger.annotations.ApiModelProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Base of the storage pools: ZFS pools ({@link Pool}) and FSx for OpenZFS file systems ({@link OpenZfs}).
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public abstract class AbstractPool {

    @ApiModelProperty(value = "The type of the pool (MAIN, SECONDARY)", example = "MAIN")
    protected String type;
}
