/*
 * Carries one required on/off flag from a JSON request body, bound to the key "enabled" and
 * required to be non-null by bean validation.
 */
package com.valnetra.server.model.representation.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Data
@Getter
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class StatisticSettingParamsUpdateRequest {

    /**
     * An absent "enabled" key leaves this null, which fails validation instead of being treated as
     * false.
     */
    @NotNull(message = "Must not be null")
    @JsonProperty("enabled")
    private Boolean sendToUsageMateEnabled;

    public StatisticSettingParamsUpdateRequest(Boolean sendToUsageMateEnabled) {
        this.sendToUsageMateEnabled = sendToUsageMateEnabled;
    }

    @JsonProperty("enabled")
    public void setSendToUsageMateEnabled(Boolean sendToUsageMateEnabled) {
        this.sendToUsageMateEnabled = sendToUsageMateEnabled;
    }
}
