/*
 * Runs a shell command string on the host and collects its merged stdout and stderr.
 * prepareBuilder picks bash on Unix or PowerShell on Windows, and throws for any other OS.
 * executeCommandLine returns the output as one newline-joined string, optionally tolerating a
 * nonzero exit, and wraps failures in AccServerException. executeBashCommandToLinesList returns
 * the lines as a list and throws RuntimeException on a nonzero exit. Both read the output to the
 * end before waiting for the process.
 */
package com.valnetra.server.utils;

import com.valnetra.server.exceptions.AccServerException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandLineExecutorUtils {

    private static final Logger logger = LoggerFactory.getLogger(CommandLineExecutorUtils.class);

    /**
     * execute a command in common way
     */
    public static String executeCommandLine(String command, boolean ignoreExitCode)
            throws AccServerException {
        StringBuilder output = new StringBuilder();
        ProcessBuilder builder = prepareBuilder(command);
        try {
            return executeCommand(builder, output, ignoreExitCode);
        } catch (Exception e) {
            // Catches run failures, including the nonzero-exit RuntimeException, and prefixes the
            // command text. An unsupported-OS error from prepareBuilder is thrown before the try
            // and is not wrapped.
            throw new AccServerException(command +" error in run command on server side: "+ e.getMessage());
        }
    }

    public static ProcessBuilder prepareBuilder(String command) {
        ProcessBuilder builder = new ProcessBuilder();
        // Merging stderr into stdout lets one reader drain both streams, so the child cannot stall
        // on a full error pipe.
        builder.redirectErrorStream(true);

        if (org.apache.commons.lang3.SystemUtils.IS_OS_UNIX) {
            builder.command("/bin/bash", "-c", command);
        } else if (org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS) {
            builder.command("powershell.exe", "-Command", command);
        } else {
            throw new AccServerException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
        return builder;
    }

    // execute a command in common way
    private static String executeCommand(ProcessBuilder builder, StringBuilder output, boolean ignoreExitCode)
            throws IOException, InterruptedException {

        Process result = builder.start();
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(result.getInputStream()));

        // The separator goes before every line except the first, so lines "a" and "b" give "a\nb"
        // with no trailing newline, and no output gives "".
        String lineFeed = "";
        String line;
        while ((line = stdInput.readLine()) != null) {
            output.append(lineFeed).append(line);
            lineFeed = "\n";
        }
        // Called only after the stream hits end of file, so the process has closed its output.
        int exitCode = result.waitFor();
        if (exitCode != 0 && !ignoreExitCode) {
            // Carries the collected output as its message, which executeCommandLine then includes
            // in its own error.
            throw new  RuntimeException(output.toString());
        }
        return output.toString();
    }

    public static List<String> executeBashCommandToLinesList(String command) throws IOException, InterruptedException {
        List<String> lines = new ArrayList<>();

        // Uses the same OS-based shell choice despite the method name, so on Windows it runs
        // PowerShell.
        ProcessBuilder builder = prepareBuilder(command);
        Process process = builder.start();

        String line;
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
        while (null != (line = stdInput.readLine())) {
            lines.add(line);
        }
        int exitCode = process.waitFor();
        if (exitCode == 0) {
            return lines;
        } else {
            // Not wrapped in AccServerException, so callers receive the raw output lines as the
            // message.
            throw new RuntimeException(StringUtils.join(lines, "\n"));
        }
    }
}
