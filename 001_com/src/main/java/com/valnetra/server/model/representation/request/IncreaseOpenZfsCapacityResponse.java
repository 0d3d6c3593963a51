/*
 * Wraps a single response string for a capacity increase, set only through the public constructor.
 */
package com.valnetra.server.model.representation.request;

public class IncreaseOpenZfsCapacityResponse {

    private String response;

    private IncreaseOpenZfsCapacityResponse() {}

    public IncreaseOpenZfsCapacityResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
