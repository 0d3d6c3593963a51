/*
 * Scheduled job that asks PoolService to check for degraded pools and push the result over
 * WebSocket, with its dependency fetched from the Guice injector at construction.
 */
package com.valnetra.server.jobs;

import com.valnetra.server.ServerApp;
import com.valnetra.server.services.PoolService;

import org.knowm.sundial.Job;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckPoolsDegradedStatusJob extends Job {

    private static final Logger logger = LoggerFactory.getLogger(CheckPoolsDegradedStatusJob.class);
    public static final String NAME = "CheckPoolsDegradedStatusJob";
    private PoolService poolService;

    public CheckPoolsDegradedStatusJob() {
        if (ServerApp.getGuiceInjector() != null) {
            poolService = ServerApp.getGuiceInjector().getInstance(PoolService.class);
        }
    }

    @Override
    public void doRun() throws JobInterruptException {
        try {
            // Exceptions are logged and not rethrown, so a failed check does not propagate out of
            // doRun to the scheduler.
            poolService.checkPoolsDegradedStatusAndSendWs();
        } catch (Exception e) {
            logger.error("Could not check whether exists any degraded pool due to exception", e);
        }
    }

}
