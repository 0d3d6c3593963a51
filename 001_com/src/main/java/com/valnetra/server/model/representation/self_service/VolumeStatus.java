package com.valnetra.server.model.representation.self_service;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Status of a volume (TDE, Golden Image or VDB) created by a self-service step.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VolumeStatus {

    private String volumeId;

    private StatusShort status;

    // Error message when the status is ERROR.
    private String message;
}
