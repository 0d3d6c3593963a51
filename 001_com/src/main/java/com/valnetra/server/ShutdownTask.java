/*
 * Dropwizard admin task registered as "shutdown" that, when invoked, waits the configured number
 * of seconds on a background thread, stops logback and exits the JVM with status 0.
 */
package com.valnetra.server;

import ch.qos.logback.classic.LoggerContext;

import io.dropwizard.servlets.tasks.Task;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class ShutdownTask extends Task {
    /**
     * Delay before exit in seconds; 0 skips the wait.
     */
    private int timeoutSeconds = 0;

    public ShutdownTask(int timeoutSeconds) {
        super("shutdown");
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public void execute(Map<String, List<String>> map, PrintWriter printWriter) throws Exception {
        // The cast requires logback to be the SLF4J backend, or it throws ClassCastException.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // A separate thread lets execute return at once, so the admin request finishes before the
        // process exits.
        Thread shutdownThread = new Thread(() -> {
            try {
                Thread.sleep(timeoutSeconds * 1000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; shutdown still goes ahead after an interrupted
                // sleep.
                Thread.currentThread().interrupt();
            }
            // Stopping the logger context closes the appenders before exit, so buffered log output
            // is written.
            loggerContext.stop();
            System.exit(0);
        }, "shutdown-task");
        shutdownThread.start();
    }
}
