/*
 * Carries the parameters for creating a VDB: a nested volume-creation request, a start
 * configuration and three flags. Lombok supplies getters, equality, toString and both constructors
 * but no setters, so values come from the all-arguments constructor or from tools that set fields
 * directly.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import javax.validation.constraints.NotNull;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CreateVdbRequest {
    @ApiModelProperty("Request to create a new VDB")
    @NotNull(message = "Should not be empty.")
    private CreateVolumeRequest createVolumeRequest;

    /**
     * Primitive flags default to false when left unset.
     */
    @ApiModelProperty(value = "Indicates whether the VDB should be started immediately after creation", example = "true")
    private boolean startImmidiately;

    @ApiModelProperty(value = "Indicates whether encryption is enabled for the VDB", example = "false")
    private boolean encryptionEnabled;

    @ApiModelProperty(value = "Indicates whether database scanning is enabled for the VDB", example = "true")
    private boolean dbScanEnabled;

    @ApiModelProperty("Configuration to start the VDB")
    @NotNull(message = "Should not be empty.")
    private StartVdbRequest startVdbRequest;
}
