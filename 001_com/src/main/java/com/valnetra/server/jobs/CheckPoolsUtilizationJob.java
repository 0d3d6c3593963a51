/*
 * Scheduled job that reads the pool utilization parameters from PoolService and passes them back
 * to PoolService's threshold check, which sends the results over WebSocket.
 */
package com.valnetra.server.jobs;

import com.valnetra.server.ServerApp;
import com.valnetra.server.services.PoolService;

import org.knowm.sundial.Job;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckPoolsUtilizationJob extends Job {

    private static final Logger logger = LoggerFactory.getLogger(CheckPoolsUtilizationJob.class);
    public static final String NAME = "CheckPoolsUtilizationJob";
    private PoolService poolService;

    public CheckPoolsUtilizationJob() {
        if (ServerApp.getGuiceInjector() != null) {
            poolService = ServerApp.getGuiceInjector().getInstance(PoolService.class);
        }
    }

    @Override
    public void doRun() throws JobInterruptException {
        try {
            // Retrieval runs inside the try, so a failure while fetching the parameters is logged
            // the same way as a failure during the check, and neither is rethrown.
            poolService.checkPoolsUtilizationThresholdsAndSendWs(poolService.retrievePoolsUtilizationParams());
        } catch (Exception e) {
            logger.error("Could not check whether exists any degraded pool due to exception", e);
        }
    }


}
