/*
 * Linux implementation of the command service. It starts a release by making run_app.sh in the
 * current directory executable and then running it, and it stops the server by sending SIGTERM to
 * each process that lsof reports for that directory. Both methods ignore their params argument.
 */
package com.valnetra.services;

import com.valnetra.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class LinuxCommandService implements OsCommandService {

    private static final String RUN_SCRIPT_PATH = "run_app.sh";

    @Override
    public void runNewRelease(String[] params) throws IOException, InterruptedException {
        // The script is started as ./run_app.sh from inside DIR_CURRENT, so it needs execute
        // permission first; if chmod fails, executeCommand throws and the script never runs.
        executeCommand("sudo chmod +x " + RUN_SCRIPT_PATH, Constants.DIR_CURRENT);
        String str = executeCommand("." + File.separator + RUN_SCRIPT_PATH, Constants.DIR_CURRENT);
        System.out.println(str);
    }

    @Override
    public void stopServer(String[] params) throws IOException, InterruptedException {
        // lsof -t prints one bare PID per line, and each line is passed directly to kill with
        // signal 15.
        Process findProcess = Runtime.getRuntime().exec("lsof -t ." + File.separator + Constants.DIR_CURRENT);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(findProcess.getInputStream()))) {
            String pid;
            while ((pid = reader.readLine()) != null) {
                String str = executeCommand("sudo kill -15 " + pid, null);
                System.out.println(str);
                System.out.println("Process with PID " + pid + " has terminated.");
            }
        }
    }
}
