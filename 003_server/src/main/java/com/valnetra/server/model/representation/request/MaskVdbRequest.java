/*
 * Wraps a single configuration id, set only through the public constructor and read through its
 * Lombok getter.
 */
package com.valnetra.server.model.representation.request;

import lombok.Getter;

@Getter
public class MaskVdbRequest {
    private String configurationId;

    private MaskVdbRequest (){}

    public MaskVdbRequest(String configurationId) {
        this.configurationId = configurationId;
    }
}
