/*
 * Scheduled job that asks VdbService to check LiveGi and VDB states and push the results over
 * WebSocket, with its dependency fetched from the Guice injector at construction.
 */
package com.valnetra.server.jobs;

import com.valnetra.server.ServerApp;
import com.valnetra.server.services.VdbService;

import org.knowm.sundial.Job;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckGiAndVDBStatesJob extends Job {

    private static final Logger logger = LoggerFactory.getLogger(CheckGiAndVDBStatesJob.class);
    public static final String NAME = "CheckGiAndVDBStatesJob";
    private VdbService vdbService;

    public CheckGiAndVDBStatesJob() {
        if (ServerApp.getGuiceInjector() != null) {
            vdbService = ServerApp.getGuiceInjector().getInstance(VdbService.class);
        }
    }

    @Override
    public void doRun() throws JobInterruptException {
        // Any exception from the check is logged here and not rethrown, so a failed check does not
        // propagate out of doRun to the scheduler.
        try {
            vdbService.checkLiveGiAndVdbStatesAndSendWs();
        } catch (Exception e) {
            logger.error("Could not check the states of LiveGi and VDBs due to exception", e);
        }
    }

}
