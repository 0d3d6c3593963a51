/*
 * Holds just the id, name and type of a source database, built with Lombok's builder, the all-args
 * constructor or a copy from a SourceDatabase.
 */
package com.valnetra.server.model.representation;

import com.valnetra.server.model.SourceDatabase;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Source database in its shortest form.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SrcDbShort {
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, example = "00000012")
    private String id;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, example = "orcl_prod")
    private String name;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Source database type", example = "GI_RMAN")
    private String type;

    /**
     * Copies the three fields from the given entity; a null argument throws NullPointerException
     * on the first getter call.
     */
    public SrcDbShort(SourceDatabase sourceDatabase) {
        this.id = sourceDatabase.getId();
        this.name = sourceDatabase.getName();
        this.type = sourceDatabase.getType();
    }
}
