package com.valnetra.server.model;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Common part of source databases and target database homes: id, name, description and version.
 * Also used on its own as a short description of a database.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
@NoArgsConstructor
public class Database {

    @ApiModelProperty(value = "Database ID", example = "00000020", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    protected String id;

    @ApiModelProperty(value = "Name", example = "CRM production")
    @Size(max = 50)
    protected String name;

    @ApiModelProperty(value = "Description", example = "CRM production database")
    @Size(max = 255)
    protected String description;

    @ApiModelProperty(value = "Database version", example = "19.0.0.0.0")
    protected String version;

    public Database(Database other) {
        this.id = other.id;
        this.name = other.name;
        this.description = other.description;
        this.version = other.version;
    }
}
