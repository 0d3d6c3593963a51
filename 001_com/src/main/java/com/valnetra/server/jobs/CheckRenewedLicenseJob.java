/*
 * Scheduled job that asks the license service for a renewed license and records an INFO event on
 * success, but only while automatic license update is enabled in configuration. NAME and
 * TRIGGER_NAME identify the job and the simple trigger it is scheduled under. Failures are split
 * into three cases: LicenseException, NotFoundException and any other Exception. Each case is
 * logged as a warning and none is rethrown.
 */
package com.valnetra.server.jobs;

import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.enums.ComponentType;
import com.valnetra.server.enums.EventAction;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.exceptions.LicenseException;
import com.valnetra.server.exceptions.NotFoundException;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.representation.LicenseUI;
import com.valnetra.server.services.EventService;
import com.valnetra.server.services.LicenseService;

import org.knowm.sundial.Job;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckRenewedLicenseJob extends Job {

    private static final Logger logger = LoggerFactory.getLogger(CheckRenewedLicenseJob.class);
    /**
     * Both names derive from the simple class name, giving "CheckRenewedLicenseJob" and
     * "CheckRenewedLicenseJob-Simple-Trigger".
     */
    public static final String NAME = CheckRenewedLicenseJob.class.getSimpleName();
    public static final String TRIGGER_NAME = CheckRenewedLicenseJob.class.getSimpleName() + "-Simple-Trigger";
    private LicenseService licenseService;
    private ServerAppConfiguration configuration;
    private EventService eventService;

    public CheckRenewedLicenseJob() {
        if (ServerApp.getGuiceInjector() != null) {
            eventService = ServerApp.getGuiceInjector().getInstance(EventService.class);
            licenseService = ServerApp.getGuiceInjector().getInstance(LicenseService.class);
            configuration = ServerApp.getGuiceInjector().getInstance(ServerAppConfiguration.class);
        }
    }

    @Override
    public void doRun() throws JobInterruptException {
        // The flag is checked on every run; when it is false, the run does nothing.
        if (configuration.appConfiguration.isAutoUpdateLicense()) {
            try {
                LicenseUI license = licenseService.checkRenewalLicense();
                // The renewed license id fills two of the event's fields, and the action name
                // fills a third.
                Event event = new Event("Service license was successfully renewed automatically", EventSeverity.INFO, ComponentType.LICENSE, EventAction.SYNCHRONIZATION,
                        license.getLicenseId(), license.getLicenseId(), EventAction.SYNCHRONIZATION.name(), "SYSTEM");
                // The event is stored with the extra "license" argument.
                eventService.createEvent(event, "license");
            } catch (LicenseException e) {
                logger.warn("Failed to connect with Acmeco license service" + e.getMessage());
            } catch (NotFoundException e) {
                // The log text calls getLicenseInfo again; this call sits inside a catch block, so
                // an exception it throws is not caught by the later catch and propagates out of
                // doRun.
                logger.warn("No renewed License was found for licenseId '" + licenseService.getLicenseInfo().getLicenseId() + "'");
            } catch (Exception e) {
                logger.warn("Error checking new License: " + e.getMessage(), e);
            }
        }
    }
}
