/*
 * Defines the contract for platform command services and a shared helper that runs an external
 * command, collects its output and fails on a nonzero exit. Implementations call executeCommand
 * from runNewRelease and stopServer. The three-argument form lets a caller log a masked command
 * line while running the real one.
 */
package com.valnetra.services;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public interface OsCommandService {

    void runNewRelease(String[] params) throws IOException, InterruptedException;
    void stopServer(String[] params) throws IOException, InterruptedException;

    /**
     * Logs the command exactly as given, so use this form only when the command holds nothing to
     * mask.
     */
    default String executeCommand(String command, String dirCurrent) throws IOException, InterruptedException {
        return executeCommand(command, dirCurrent, command);
    }

    // loggedCommand is what gets printed, so secrets in the real command can be masked
    default String executeCommand(String command, String dirCurrent, String loggedCommand) throws IOException, InterruptedException {
        System.out.println("executeCommand: " + loggedCommand);
        StringBuilder output = new StringBuilder();
        StringBuilder errorOutput = new StringBuilder();
        // A null directory makes the child inherit this process's working directory. The command
        // string is split on whitespace rather than parsed by a shell.
        Process process = Runtime.getRuntime().exec(command, null, dirCurrent != null ? new File(dirCurrent) : null);
        // Stdout and stderr are drained on separate threads, so a child that fills one pipe cannot
        // stall while the other pipe is being read.
        Thread stdoutThread = new Thread(() -> {
            try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = stdInput.readLine()) != null) {
                    output.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        Thread stderrThread = new Thread(() -> {
            try (BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                String line;
                while ((line = stdError.readLine()) != null) {
                    errorOutput.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        stdoutThread.start();
        stderrThread.start();
        // Joining both readers before waitFor ensures the builders are fully written before they
        // are read below.
        stdoutThread.join();
        stderrThread.join();
        int exitCode = process.waitFor();
        if (exitCode == 0) {
            return output.toString();
        } else {
            // A nonzero exit, such as 1, becomes an unchecked exception that carries both captured
            // streams.
            throw new RuntimeException("Exit code: " + exitCode + "\nError: " + errorOutput + " \nOutput: " + output);
        }
    }
}
