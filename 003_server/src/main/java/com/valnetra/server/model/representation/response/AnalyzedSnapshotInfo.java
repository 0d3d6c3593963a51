/*
 * Holds a snapshot's id, name and creation time as strings; Lombok supplies accessors, equality
 * and constructors.
 */
package com.valnetra.server.model.representation.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AnalyzedSnapshotInfo {
	private String snapshotId;
	private String snapshotName;
	private String whenCreated;
}
