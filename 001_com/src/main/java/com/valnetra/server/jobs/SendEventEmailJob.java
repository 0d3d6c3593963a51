/*
 * Scheduled job that calls EventService.sendEmail on every run. The service is looked up from the
 * Guice injector when the job is constructed.
 */
package com.valnetra.server.jobs;

import com.valnetra.server.ServerApp;
import com.valnetra.server.services.EventService;

import org.knowm.sundial.Job;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendEventEmailJob extends Job {

    private static final Logger logger = LoggerFactory.getLogger(SendEventEmailJob.class);
    public static final String NAME = "SendEventEmailJob";
    private EventService eventService;

    public SendEventEmailJob() {
        if (ServerApp.getGuiceInjector() != null) {
            this.eventService = ServerApp.getGuiceInjector().getInstance(EventService.class);
        }
    }

    @Override
    public void doRun() throws JobInterruptException {
        this.eventService.sendEmail();
    }
}
