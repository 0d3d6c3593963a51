/*
 * Describes a golden image to create from a source database, with an interval, an optional refresh
 * schedule and advanced volume parameters; the no-arg constructor relies on field defaults, while
 * the other constructor sets every field.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.model.VolumeAdvancedParameter;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class CreateGoldenImageRequest {
    /**
     * The whole string must match: the lookahead rejects empty or whitespace-only names such as "
     * ", and any non-blank text of any length passes.
     */
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String name;
    private String description;
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String srcDatabaseId;
    @ApiModelProperty(example = "0")
    private int snapshotInterval = 0;
    /**
     * Jackson reads and writes this field under the JSON key refreshSchedule, not
     * snapshotSchedule.
     */
    @JsonProperty("refreshSchedule")
    private RefreshSchedule snapshotSchedule;
    private List<VolumeAdvancedParameter> advancedParams;

    public CreateGoldenImageRequest() {
    }

    public CreateGoldenImageRequest(String name, String description, String srcDatabaseId,
                              int snapshotInterval, RefreshSchedule snapshotSchedule,
                              List<VolumeAdvancedParameter> advancedParams) {
        this.name = name;
        this.description = description;
        this.srcDatabaseId = srcDatabaseId;
        this.snapshotInterval = snapshotInterval;
        this.snapshotSchedule = snapshotSchedule;
        this.advancedParams = advancedParams;
    }
}
