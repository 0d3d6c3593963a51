/*
 * Describes one analyzed snapshot by id, name and creation time, all held as strings.
 */
package com.valnetra.server.model.representation.response;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AnalyzedSnapshotInfo {
    @ApiModelProperty(value = "Snapshot ID",example = "00000018")
    private String snapshotId;
    @ApiModelProperty(value = "Snapshot Name",example = "Daily Backup")
    private String snapshotName;
    /**
     * Stored as preformatted text, so this class does no date parsing or conversion.
     */
    @ApiModelProperty(value = "When the snapshot was created, in format yyyy-MM-dd HH:mm:ss (UTC)",example = "2023-10-27 16:23:45 (UTC)")
    private String whenCreated;
}
