package com.valnetra.server.model;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The licence of the server, read from its certificate. The checks (expired, absent, size exceeded, valid)
 * are worked out from the fields each time they are asked.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class License {
    private Long licenseId;
    private String customerId;
    private String company;
    private String email;
    private String licenseType;
    private Date startDate;
    private Date endDate;
    private String message;
    private boolean aiAllowed;
    /** Limit of the total size of the golden images in bytes; 0 or less: no limit. */
    private Long dbSizeBytes = -1L;
    /** Set when the certificate could not be read. */
    private boolean absent;
    /** Set when the certificate is out of its dates. */
    private boolean expired;
    /** Set when the golden images take more than the limit. */
    private boolean dbSizeExceeded;
    private boolean awsInstallation;

    public License(long licenseId, String customerId, String licenseType, Date startDate, Date endDate) {
        this.licenseId = licenseId;
        this.customerId = customerId;
        this.licenseType = licenseType;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Expired when marked so, or when its end date has passed.
     */
    public boolean isExpired() {
        return expired || (null != endDate && endDate.before(new Date()));
    }

    /**
     * Absent when marked so, or when it has no licence ID.
     */
    public boolean isAbsent() {
        return absent || null == licenseId || licenseId <= 0;
    }

    /**
     * Exceeded when marked so and the licence limits the size.
     */
    public boolean isDbSizeExceeded() {
        return dbSizeExceeded && null != dbSizeBytes && dbSizeBytes > 0;
    }

    /**
     * Valid when present, not expired and within its size limit.
     */
    public boolean isValid() {
        return !isAbsent() && !isExpired() && !isDbSizeExceeded();
    }
}
