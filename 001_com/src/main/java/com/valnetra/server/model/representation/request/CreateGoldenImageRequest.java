/*
 * Describes a golden image request: a required name and source database ID, plus an optional
 * description, snapshot interval, refresh schedule and volume advanced parameters. Both
 * constructors are public, and the full one assigns every field directly; Lombok adds getters,
 * equality and toString but no setters.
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

    @ApiModelProperty(value = "Name of the Golden Image",
            example = "My GI")
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String name;

    @ApiModelProperty(value = "Description of the Golden Image",
            example = "This is a Golden Image of CRM database")
    private String description;

    @ApiModelProperty(value = "ID of an existing source database.\nThis ID is generated during call POST: v1/databases/src_db.\nAll ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs",
            example = "00000021")
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String srcDatabaseId;

    @ApiModelProperty(value = "Interval for auto-creating snapshots in minutes. Default is 0, meaning no snapshots are created.",
            example = "60")
    private int snapshotInterval = 0;

    @ApiModelProperty(value =  "Schedule for refreshing the Golden Image",
            example = """
{
   "refreshSchedule": {
      "count": 12,
      "interval": "HOURS",
      "startFromDate": "2025-01-23 10:23",
      "retentionCount": 14
   }
}""")
    @JsonProperty("refreshSchedule")
    private RefreshSchedule snapshotSchedule;

    @ApiModelProperty(value = "Advanced parameters for volume configuration")
    private List<VolumeAdvancedParameter> advancedParams;

    public CreateGoldenImageRequest() {
    }

    public CreateGoldenImageRequest(final String name, final String description, final String srcDatabaseId,
                                    final int snapshotInterval, final RefreshSchedule snapshotSchedule,
                                    final List<VolumeAdvancedParameter> advancedParams) {
        this.name = name;
        this.description = description;
        this.srcDatabaseId = srcDatabaseId;
        this.snapshotInterval = snapshotInterval;
        this.snapshotSchedule = snapshotSchedule;
        this.advancedParams = advancedParams;
    }
}
