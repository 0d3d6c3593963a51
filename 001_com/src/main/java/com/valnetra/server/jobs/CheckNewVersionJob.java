/*
 * Scheduled job that asks SettingsService to check for a newer application version, with the
 * service fetched from the Guice injector at construction.
 */
package com.valnetra.server.jobs;

import com.valnetra.server.ServerApp;
import com.valnetra.server.services.SettingsService;

import org.knowm.sundial.Job;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckNewVersionJob extends Job {
    private static final Logger logger = LoggerFactory.getLogger(CheckNewVersionJob.class);
    public static final String NAME = "CheckNewVersionJob";
    private SettingsService settingsService;

    public CheckNewVersionJob() {
        if (ServerApp.getGuiceInjector() != null) {
            settingsService = ServerApp.getGuiceInjector().getInstance(SettingsService.class);
        }
    }

    @Override
    public void doRun() throws JobInterruptException {
        // There is no try/catch here, so any exception thrown by the check propagates out of
        // doRun.
        settingsService.checkNewAppVersion();
    }
}
