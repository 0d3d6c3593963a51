package com.valnetra.server;

import ch.qos.logback.classic.LoggerContext;

import io.dropwizard.servlets.tasks.Task;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class ShutdownTask extends Task {
    private int timeoutSeconds = 0;

    public ShutdownTask(int timeoutSeconds) {
        super("shutdown");
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public void execute(Map<String, List<String>> map, PrintWriter printWriter) throws Exception {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.stop();
    }
}
