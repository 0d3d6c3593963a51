/*
 * Holds the stored Active Directory settings, including whether the feature is enabled and a reset
 * hour. Unlike the connection test details, no text field is validated here, and the port may be
 * 0.
 */
package com.valnetra.server.model.representation;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Active Directory settings kept in the 'properties' table (ad_* properties).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActiveDirectoryParameters {
    private boolean enabled;
    private String host;
    @Min(value = 0, message = "Port must be in range between 0 and 65535")
    @Max(value = 65535, message = "Port must be in range between 0 and 65535")
    private int port;
    private String authType;
    private String domainName;
    private String bindUsername;
    @ToString.Exclude
    private String bindPassword;
    /**
     * An hour of the day; 24 or -1 fail validation.
     */
    @Min(value = 0, message = "Reset hour must be in range between 0 and 23")
    @Max(value = 23, message = "Reset hour must be in range between 0 and 23")
    private int resetHour;
}
