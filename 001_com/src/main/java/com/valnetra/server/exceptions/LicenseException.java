package com.valnetra.server.exceptions;

import java.util.Date;

import lombok.Getter;

/**
 * The licence is absent, invalid or does not allow the operation. It may carry the details read from the
 * certificate before the check failed, so that the licence can still be shown. Resources answer it with
 * 400 Bad Request (403 on sign-in).
 */
@Getter
public class LicenseException extends AccServerException {

    private final long licenseId;
    private final String customer;
    private final String company;
    private final String email;
    private final Date startDate;
    private final Date endDate;
    private final long dbSizeBytes;

    public LicenseException(String message) {
        super(message);
        this.licenseId = 0;
        this.customer = null;
        this.company = null;
        this.email = null;
        this.startDate = null;
        this.endDate = null;
        this.dbSizeBytes = -1;
    }

    public LicenseException(Throwable cause) {
        super(cause);
        this.licenseId = 0;
        this.customer = null;
        this.company = null;
        this.email = null;
        this.startDate = null;
        this.endDate = null;
        this.dbSizeBytes = -1;
    }

    public LicenseException(Throwable cause, long licenseId, String customer, String company,
                            String email, Date startDate, Date endDate, long dbSizeBytes) {
        super(cause);
        this.licenseId = licenseId;
        this.customer = customer;
        this.company = company;
        this.email = email;
        this.startDate = startDate;
        this.endDate = endDate;
        this.dbSizeBytes = dbSizeBytes;
    }
}
