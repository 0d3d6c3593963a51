/*
 * Carries application-wide settings such as URLs, a port, space percentages and two boolean
 * switches; Lombok generates chaining accessors, and Jackson annotations rename some JSON keys.
 */
package com.valnetra.server.conf;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AppConfiguration {
    private String apiVersion;
    /**
     * Jackson reads and writes this field under the JSON key newVersionInfo, not under the field
     * name.
     */
    @JsonProperty("newVersionInfo")
    private String newVersionInfoUrl;
    @JsonProperty(value = "checkNewVersion", defaultValue = "true")
    private boolean checkNewVersion;
    private String renewalLicenseUrl;
    private String awsMetadataUrl;
    private String getAwsLicenseUrl;
    private int requiredAvailableSpacePercent;
    private String getFreeLicenseUrl;
    private String appPort;
    @JsonProperty(value = "autoUpdateLicense", defaultValue = "true")
    private boolean autoUpdateLicense;
    @JsonProperty(value = "accServerAvailableSpaceThresholdPercent")
    private int accServerAvailableSpaceThresholdPercent;
}
