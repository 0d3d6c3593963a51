/*
 * Checks how License derives isExpired, isAbsent, isDbSizeExceeded and isValid from its dates, its
 * id, its size limit and its explicit marks. Each test starts from a license whose date window
 * spans the current time.
 */
package com.valnetra.server.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LicenseTest {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private static License current() {
        long now = System.currentTimeMillis();
        // The window runs from a day ago to a day ahead, so a check made a moment later still
        // falls inside it.
        return new License(42L, "Acme", "FULL", new Date(now - DAY), new Date(now + DAY));
    }

    @Test
    void certificateWithinItsDatesIsValid() {
        License license = current();
        assertFalse(license.isExpired());
        assertFalse(license.isAbsent());
        assertFalse(license.isDbSizeExceeded());
        assertTrue(license.isValid());
    }

    @Test
    void passedEndDateMakesItExpired() {
        long now = System.currentTimeMillis();
        // This window ended a day ago, and the end date alone makes the license expired.
        License license = new License(42L, "Acme", "FULL", new Date(now - 2 * DAY), new Date(now - DAY));
        assertTrue(license.isExpired());
        assertFalse(license.isValid());
    }

    @Test
    void expiredMarkMakesItExpired() {
        License license = current().setExpired(true);
        assertTrue(license.isExpired());
        assertFalse(license.isValid());
    }

    @Test
    void absentMarkMakesItAbsent() {
        License license = current().setAbsent(true);
        assertTrue(license.isAbsent());
        assertFalse(license.isValid());
    }

    @Test
    void missingLicenseIdMakesItAbsent() {
        assertTrue(new License().isAbsent());
        // A license id of 0 counts as absent, just like a license built with the default
        // constructor.
        assertTrue(current().setLicenseId(0L).isAbsent());
    }

    @Test
    void exceededSizeWithLimitMakesItInvalid() {
        License license = current().setDbSizeBytes(1000L).setDbSizeExceeded(true);
        assertTrue(license.isDbSizeExceeded());
        assertFalse(license.isValid());
    }

    @Test
    void exceededMarkWithoutLimitIsIgnored() {
        // With a size limit of -1 the exceeded mark counts for nothing, whereas the limit of 1000
        // above lets the mark invalidate the license.
        License license = current().setDbSizeBytes(-1L).setDbSizeExceeded(true);
        assertFalse(license.isDbSizeExceeded());
        assertTrue(license.isValid());
    }
}
