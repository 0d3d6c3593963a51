/*
 * Scheduled job that either flushes or discards outgoing events. When the stored send setting is
 * enabled, it calls EventService.sendEvent. When the setting is disabled, it clears the static
 * queue returned by EventService.getSendEventQueue. Services come from the Guice injector in the
 * constructor.
 */
package com.valnetra.server.jobs;

import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.services.EventService;
import com.valnetra.server.services.SettingsService;

import org.knowm.sundial.Job;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendEventsJob extends Job {

    private static final Logger logger = LoggerFactory.getLogger(SendEventsJob.class);
    public static final String NAME = "SendEventsJob";
    private final boolean sendEventsToUsageMate;
    private EventService eventService;
    private SettingsService settingsService;

    public SendEventsJob() {
        if (ServerApp.getGuiceInjector() != null) {
            this.eventService = ServerApp.getGuiceInjector().getInstance(EventService.class);
            this.settingsService = ServerApp.getGuiceInjector().getInstance(SettingsService.class);

            ServerAppConfiguration configuration = ServerApp.getGuiceInjector().getInstance(ServerAppConfiguration.class);
            // Configured default for the stored property; when no injector exists, the flag falls
            // back to true.
            this.sendEventsToUsageMate = configuration.getSchedulerConfiguration().getEventsConfiguration().isSendEventsToUsageMate();

        } else {
            this.sendEventsToUsageMate = true;
        }
    }

    @Override
    public void doRun() throws JobInterruptException {
        // Same property key and default as in PrepareConfigurationEventsJob, so both jobs follow
        // one switch.
        boolean sendEvents = this.settingsService.getProperty("send_events_to_usage_mate",
                Boolean.class, sendEventsToUsageMate);

        if (sendEvents) {
            this.eventService.sendEvent();
        } else {
            // Clearing drops every queued event, so events that pile up while sending is off are
            // not delivered once it is turned back on.
            EventService.getSendEventQueue().clear();
        }
    }
}
