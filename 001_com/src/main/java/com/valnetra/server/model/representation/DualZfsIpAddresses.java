/*
 * Holds a source and a target server IP string as a value object whose equals, hashCode and
 * toString Lombok generates from both fields.
 */
package com.valnetra.server.model.representation;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class DualZfsIpAddresses {
    /**
     * The NotNull messages apply only when a Bean Validation validator checks the object; the
     * constructors accept null.
     */
    @NotNull(message = "Should not be empty.")
    private String sourceServerIp;

    @NotNull(message = "Should not be empty.")
    private String targetServerIp;

    private DualZfsIpAddresses() {
    }

    public DualZfsIpAddresses(String sourceServerIp, String targetServerIp) {
        this.sourceServerIp = sourceServerIp;
        this.targetServerIp = targetServerIp;
    }

    public String getSourceServerIp() {
        return sourceServerIp;
    }

    public String getTargetServerIp() {
        return targetServerIp;
    }
}
