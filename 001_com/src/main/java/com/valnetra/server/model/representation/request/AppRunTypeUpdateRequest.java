/*
 * Carries one required AppRunType for an update call; @Data adds accessors, equals, hashCode and
 * toString, and @NotNull rejects a missing value.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.enums.AppRunType;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class AppRunTypeUpdateRequest {

    @NotNull(message = "Must not be null")
    private AppRunType appRunType;

    private AppRunTypeUpdateRequest() {
    }

    public AppRunTypeUpdateRequest(AppRunType appRunType) {
        this.appRunType = appRunType;
    }
}
