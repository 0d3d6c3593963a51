package com.valnetra.server.model;

import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.utils.CommandLineExecutorUtils;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the services that run shell commands on this host (ZFS, zpool, docker ...).
 * A command runs with bash; its standard and error output are read together.
 */
public abstract class AbstractCommandLineExecutorService {
    private static final Logger logger = LoggerFactory.getLogger(AbstractCommandLineExecutorService.class);

    /**
     * Runs the command and returns its output.
     *
     * @throws AccServerException with the command's output when the command exits with a non-zero code
     */
    public String executeBashCommandToString(String command) throws IOException, InterruptedException {
        return executeBashCommandToString(command, false);
    }

    /**
     * Runs the command and returns its output.
     *
     * @param ignoreExitCode when true, the output is returned whatever the exit code is (callers inspect it)
     * @throws AccServerException with the command's output when the command exits with a non-zero code and
     *                            ignoreExitCode is false
     */
    public String executeBashCommandToString(String command, boolean ignoreExitCode) throws IOException, InterruptedException {
        logger.trace("executeBashCommandToString ignoreExitCode = {}", ignoreExitCode);
        return CommandLineExecutorUtils.executeCommandLine(command, ignoreExitCode);
    }

    /**
     * Runs the command and returns its output lines.
     *
     * @throws RuntimeException with the command's output when the command exits with a non-zero code
     */
    public List<String> executeBashCommandToLinesList(String command) throws IOException, InterruptedException {
        logger.trace("executeBashCommandToLinesList");
        return CommandLineExecutorUtils.executeBashCommandToLinesList(command);
    }
}
