/*
 * Scheduled job that compares the server's used disk percentage with a configured threshold and
 * warns clients while that threshold is reached. The settings property
 * "out_of_free_space_event_created" marks that the warning event has already been stored. Because
 * of that marker, a stored event is created once per episode, while the WARNING broadcast repeats
 * on every run. When usage falls below the threshold and the marker is set, a COMPLETE broadcast
 * is sent and the marker is cleared, which ends the episode.
 */
package com.valnetra.server.jobs;

import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.enums.ComponentType;
import com.valnetra.server.enums.EventAction;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.Event;
import com.valnetra.server.services.EventService;
import com.valnetra.server.services.SettingsService;
import com.valnetra.server.services.SystemService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.knowm.sundial.Job;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckFreeSpaceOfAccServerJob extends Job {

    private static final Logger logger = LoggerFactory.getLogger(CheckFreeSpaceOfAccServerJob.class);
    private final ObjectMapper mapper = ServerApp.getObjectMapper();
    public static final String NAME = CheckFreeSpaceOfAccServerJob.class.getName();
    private SystemService systemService;
    private EventService eventService;
    private BroadcastManager broadcastManager;
    private SettingsService settingsService;
    /**
     * Compared with used capacity; for example, 90 triggers the warning once the disk is 90% or
     * more used.
     */
    int availableSpaceThresholdPercent;

    public CheckFreeSpaceOfAccServerJob() {
        if (ServerApp.getGuiceInjector() != null) {
            final ServerAppConfiguration configuration = ServerApp.getGuiceInjector().getInstance(ServerAppConfiguration.class);
            this.availableSpaceThresholdPercent = configuration.getAppConfiguration().getAccServerAvailableSpaceThresholdPercent();
            this.systemService = ServerApp.getGuiceInjector().getInstance(SystemService.class);
            this.broadcastManager = ServerApp.getGuiceInjector().getInstance(BroadcastManager.class);
            this.eventService = ServerApp.getGuiceInjector().getInstance(EventService.class);
            this.settingsService = ServerApp.getGuiceInjector().getInstance(SettingsService.class);
        }
    }

    @Override
    public void doRun() throws JobInterruptException {
        final double diskCapacityInPercents = systemService.usedCapacityOnServerDiskPercent();
        // Inclusive comparison, so usage exactly at the threshold counts as reached.
        if (diskCapacityInPercents >= availableSpaceThresholdPercent) {
            // %d is filled with the int threshold, not the measured double, so the text states the
            // threshold; with 90 it reads "90% disk usage".
            final String message = String.format("The Acmeco server has reached %d%% disk usage. Please free up space.", availableSpaceThresholdPercent);
            // A blank marker means no event has been stored for the current episode yet.
            if (StringUtils.isBlank(settingsService.getProperty("out_of_free_space_event_created", String.class))) {
                final Event event = new Event(message, EventSeverity.WARNING, ComponentType.SYSTEM_PARAMETERS.toString(), EventAction.UPDATE_SYS_PARAMS.toString(), Double.toString(diskCapacityInPercents), BroadcastMessage.Status.COMPLETE.name(), "SYSTEM");
                eventService.createEvent(event);
                // The marker holds the current epoch milliseconds as a string; this job only
                // checks whether it is blank.
                settingsService.saveProperty("out_of_free_space_event_created", new Date().getTime() + "");
            }
            // Sent with a null token and a REFRESH_TREE command on each run while the threshold is
            // reached.
            broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.ACC_SERVER, null, Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                        mapper.createObjectNode().put("message", message), BroadcastMessage.Status.WARNING));
        } else if (StringUtils.isNotBlank(settingsService.getProperty("out_of_free_space_event_created", String.class))) {
            broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.ACC_SERVER, null, Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE),
                    mapper.createObjectNode().put("message", "Success"), BroadcastMessage.Status.COMPLETE));
            settingsService.saveProperty("out_of_free_space_event_created", "");
        }
    }
}
