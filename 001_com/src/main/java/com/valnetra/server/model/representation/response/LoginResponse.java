/*
 * Returned after login, it holds an auth token and optional license details, exposed through
 * getters only, so the values are fixed at construction.
 */
package com.valnetra.server.model.representation.response;

import com.valnetra.server.model.representation.LicenseUI;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class LoginResponse {
    private String authToken;
    private LicenseUI license;

    /**
     * Leaves license null.
     */
    public LoginResponse(String authToken) {
        this.authToken = authToken;
    }

    private LoginResponse() {
    }

    public LoginResponse(String authToken, LicenseUI license) {
        this.authToken = authToken;
        this.license = license;
    }

}
