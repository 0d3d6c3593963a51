/*
 * Specialises LicenseException for expired licenses; each constructor forwards its arguments
 * unchanged to the matching parent constructor, including the one taking license id, customer
 * details, validity dates and database size.
 */
package com.valnetra.server.exceptions;

import java.util.Date;

public class LicenseExpireException extends LicenseException {

    public LicenseExpireException(String message) {
        super(message);
    }

    public LicenseExpireException(Throwable cause) {
        super(cause);
    }

    public LicenseExpireException(Throwable cause, long licenseId, String customer, String company,
                                  String email, Date startDate, Date endDate, long dbSizeBytes) {
        super(cause, licenseId, customer, company, email, startDate, endDate, dbSizeBytes);
    }
}
