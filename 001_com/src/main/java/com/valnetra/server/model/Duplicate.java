/*
 * Holds a named, described and timestamped record tied to a parent Snapshot. The snapshot is held
 * as an object, but getSnapshotId and setSnapshotId expose and validate it as a plain id, and the
 * hand-written equals, hashCode and toString take the place of the ones Lombok's Data would
 * generate.
 */
package com.valnetra.server.model;

import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.Objects;

import javax.validation.ValidationException;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data()
@NoArgsConstructor
@AllArgsConstructor
public class Duplicate implements SnapshotChild {

    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String id = "";

    @ApiModelProperty(hidden = true)
    private Snapshot snapshot;

    private String name;

    private String description;

    /**
     * Serialized with a 'T' between date and time and a numeric zone offset after the
     * milliseconds.
     */
    @ApiModelProperty(example = "2020-11-22 23:50:00.123+0200", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    private Timestamp createdAt;

    /**
     * snapshot is always null at this point, so a new Snapshot is created and given the id
     * directly, without the length check setSnapshotId applies; Lombok's AllArgsConstructor also
     * exists, taking a Snapshot object in this position.
     */
    public Duplicate(String id,
                     String snapshotId, String name,
                     String description, Timestamp createdAt) {
        this.id = id;
        if (null == this.snapshot) {
            this.snapshot = new Snapshot();
        }
        this.snapshot.setId(snapshotId);
        this.description = description;
        this.name = name;
        this.createdAt = createdAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (null == o || getClass() != o.getClass()) return false;
        Duplicate duplicate = (Duplicate) o;
        return Objects.equals(id, duplicate.id) && Objects.equals(snapshot, duplicate.snapshot) && Objects.equals(name, duplicate.name) && Objects.equals(description, duplicate.description) && Objects.equals(createdAt, duplicate.createdAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, snapshot, name, description, createdAt);
    }

    @Override
    public String toString() {
        // Prints only the snapshot's id, not the whole snapshot.
        return "Duplicate {" +
                "id='" + id + '\'' +
                ", snapshot=" + (null == snapshot ? null : snapshot.getId()) +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", createdAt=" + createdAt +
                '}';
    }

    public String getSnapshotId() {
        return null == snapshot ? null : snapshot.getId();
    }

    /**
     * Rejects anything Utils.isEmpty flags and any id over 10 characters with ValidationException;
     * a valid id is set on the existing snapshot or on a newly created one.
     */
    public void setSnapshotId(String snapshotId) {
        if (!Utils.isEmpty(snapshotId) && snapshotId.length() <= 10) {
            if (null == this.snapshot) {
                this.snapshot = new Snapshot();
            }
            this.snapshot.setId(snapshotId);
        } else {
            throw new ValidationException("SnapshotId should not be null and must have a size <= 10");
        }
    }
}
