/*
 * Presents a licence to the UI as a read-only view. The constructor copies the fields of a
 * License, turning its ID into a string and taking customer from customerId. The no-argument
 * constructor and the chained setters let callers build or adjust a view field by field.
 */
package com.valnetra.server.model.representation;

import com.valnetra.server.model.License;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Licence of the server as shown to the UI.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class LicenseUI {
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String licenseId;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String customer;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String company;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String email;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String licenseType;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Date startDate;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Date endDate;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private boolean expired;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private boolean absent;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private boolean aiAllowed;
    /**
     * A Long copied as is, so null passes through. Per its description, 0, -1 and -2 all mean no
     * limit, so a limit is in force only for a positive value such as 1073741824.
     */
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "Limit of the total size of the golden images, in bytes (0, -1 or -2: unlimited)")
    private Long dbSizeBytes;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private boolean dbSizeExceeded;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private boolean awsInstallation;
    /**
     * The License constructor does not set this, so it stays false until a setter changes it.
     */
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private boolean alreadyCheckoutFreeLicense;
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String message;

    /**
     * Calls a getter on license for every field, so license must not be null.
     */
    public LicenseUI(License license) {
        // String.valueOf runs only when the ID is present, so a missing ID stays null instead of
        // becoming the text "null".
        this.licenseId = null == license.getLicenseId() ? null : String.valueOf(license.getLicenseId());
        this.customer = license.getCustomerId();
        this.company = license.getCompany();
        this.email = license.getEmail();
        this.licenseType = license.getLicenseType();
        this.startDate = license.getStartDate();
        this.endDate = license.getEndDate();
        this.expired = license.isExpired();
        this.absent = license.isAbsent();
        this.aiAllowed = license.isAiAllowed();
        this.dbSizeBytes = license.getDbSizeBytes();
        this.dbSizeExceeded = license.isDbSizeExceeded();
        this.awsInstallation = license.isAwsInstallation();
        this.message = license.getMessage();
    }
}
