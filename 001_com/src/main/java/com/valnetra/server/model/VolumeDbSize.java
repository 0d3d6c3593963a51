/*
 * Holds an immutable result of measuring a volume's database: the volume id, the size as a long
 * and an error description, all fixed at creation through the static of factory because the
 * constructor is private.
 */
package com.valnetra.server.model;

public class VolumeDbSize {
    private final String volumeId;
    private final long dbSize;
    private final String errorDescription;

    private VolumeDbSize(String volumeId, long dbSize, String errorDescription) {
        this.volumeId = volumeId;
        this.dbSize = dbSize;
        this.errorDescription = errorDescription;
    }

    public static VolumeDbSize of(String volumeId, long dbSize, String error) {
        return new VolumeDbSize(volumeId, dbSize, error);
    }

    public String getVolumeId() {
        return volumeId;
    }

    public long getDbSize() {
        return dbSize;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

}
