/*
 * Carries one flag that says whether the password change step is shown, bound to the JSON property
 * showPasswordChange and defaulting to true.
 */
package com.valnetra.server.model.representation.self_service;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ShowPasswordChangeStep {

    public ShowPasswordChangeStep() {
    }

    public ShowPasswordChangeStep(boolean showPasswordChange) {
        this.showPasswordChange = showPasswordChange;
    }

    /**
     * The initializer gives true when JSON omits the property, because Jackson builds through the
     * no-argument constructor and defaultValue is only metadata.
     */
    @JsonProperty(value = "showPasswordChange", defaultValue = "true")
    boolean showPasswordChange = true;

    public boolean isShowPasswordChange() {
        return showPasswordChange;
    }

    @JsonProperty(value = "showPasswordChange", defaultValue = "true")
    public void setShowPasswordChange(boolean showPasswordChange) {
        this.showPasswordChange = showPasswordChange;
    }
}
