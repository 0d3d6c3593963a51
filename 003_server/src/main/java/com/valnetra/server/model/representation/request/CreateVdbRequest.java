/*
 * Bundles a volume creation request and a VDB start request with three flags, which default to
 * false when absent.
 */
package com.valnetra.server.model.representation.request;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class CreateVdbRequest {
    @NotNull(message = "Should not be empty.")
    private CreateVolumeRequest createVolumeRequest;
    /**
     * The field name is spelled startImmidiately, so Lombok's getter is isStartImmidiately and
     * callers must use that spelling.
     */
    private boolean startImmidiately;
    private boolean encryptionEnabled;
    private boolean dbScanEnabled;
    @NotNull(message = "Should not be empty.")
    private StartVdbRequest startVdbRequest;

    public CreateVdbRequest() {
    }

    public CreateVdbRequest(CreateVolumeRequest createVolumeRequest, boolean startImmidiately, boolean encryptionEnabled, boolean dbScanEnabled, StartVdbRequest startVdbRequest) {
        this.createVolumeRequest = createVolumeRequest;
        this.startImmidiately = startImmidiately;
        this.encryptionEnabled = encryptionEnabled;
        this.dbScanEnabled = dbScanEnabled;
        this.startVdbRequest = startVdbRequest;
    }
}
