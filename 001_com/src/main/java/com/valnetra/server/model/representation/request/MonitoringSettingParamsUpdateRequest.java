/*
 * Request body with one Boolean flag; Lombok adds accessors, equals, hashCode and toString, and
 * hides the no-argument constructor from outside code.
 */
package com.valnetra.server.model.representation.request;

import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class MonitoringSettingParamsUpdateRequest {
    /**
     * Boxed Boolean, so an absent value stays null and fails validation rather than defaulting to
     * false.
     */
    @NotNull(message = "Must not be null")
    private Boolean isEnabled;

    public MonitoringSettingParamsUpdateRequest(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
}
