/*
 * Scheduled job that asks LicenseService to refresh its license information each time it fires.
 * The service is looked up from the Guice injector when the job is constructed.
 */
package com.valnetra.server.jobs;

import com.valnetra.server.ServerApp;
import com.valnetra.server.services.LicenseService;

import org.knowm.sundial.Job;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshLicenseJob extends Job {
    private static final Logger logger = LoggerFactory.getLogger(RefreshLicenseJob.class);
    /**
     * Uses the fully qualified class name, unlike the string literals used by the sibling jobs.
     */
    public static final String NAME = RefreshLicenseJob.class.getName();

    private LicenseService licenseService;

    public RefreshLicenseJob() {
        if (ServerApp.getGuiceInjector() != null) {
            this.licenseService = ServerApp.getGuiceInjector().getInstance(LicenseService.class);
        }
    }

    @Override
    public void doRun() throws JobInterruptException {
    	this.licenseService.refreshLicenseInfo();
    }
}
