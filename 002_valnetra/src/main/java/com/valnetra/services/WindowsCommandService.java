/*
 * Windows implementation that installs or removes a service by running cmd scripts from the
 * absolute path of DIR_CURRENT, passing the caller's parameters as script arguments. On any
 * failure it prints the error and asks on standard input whether to stop. Only y or yes, in any
 * case, rethrows; any other answer lets the method return normally, as if the command had
 * succeeded.
 */
package com.valnetra.services;

import com.valnetra.Constants;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Scanner;

public class WindowsCommandService implements OsCommandService {

    private static final String RUN_SCRIPT_PATH = "service_install.cmd";
    private static final String STOP_SCRIPT_PATH = "service_remove.cmd";

    @Override
    public void runNewRelease(String[] params) throws IOException, InterruptedException {
        try {
            String dirCurrentPath = new File(Constants.DIR_CURRENT).getAbsolutePath();
            // Params fill slots 0 to 4, and the first two are quoted. Null elements are formatted
            // as the text null and then blanked, and & is escaped as ^& for cmd.
            String format = MessageFormat.format(" \"{0}\" \"{1}\" {2} {3} {4}", (Object[]) params)
                    .replaceAll("null", "")
                    .replaceAll("&", "^&");
            // the second parameter is the password and must not be printed
            Object[] maskedParams = params != null ? params.clone() : null;
            // Masking works on a copy, so the real value at index 1 still reaches the executed
            // command; only that one element is replaced.
            if (maskedParams != null && maskedParams.length > 1 && maskedParams[1] != null) {
                maskedParams[1] = "****";
            }
            // This string is used only for the logged line, so it skips the ampersand escaping.
            String maskedFormat = MessageFormat.format(" \"{0}\" \"{1}\" {2} {3} {4}", maskedParams)
                    .replaceAll("null", "");
            String str = executeCommand("cmd.exe /c " + RUN_SCRIPT_PATH + format, dirCurrentPath,
                    "cmd.exe /c " + RUN_SCRIPT_PATH + maskedFormat);
            System.out.println(str);
        } catch (Exception e) {
            System.out.println("Unexpected error: " + e.getMessage());
            System.out.println("Do you want to INTERRUPT? (y or yes) or press any other key to continue");
            try (Scanner scanner = new Scanner(System.in)) {
                String next;
                // Any answer other than y or yes swallows the exception and lets the caller
                // continue.
                if ((next = scanner.nextLine()) != null && (
                        next.equalsIgnoreCase("y") || next.equalsIgnoreCase("yes")
                )) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public void stopServer(String[] params) {
        try {
            // Only the element at index 3 is passed to the removal script; if it is null, the
            // argument is just a leading space.
            String format = MessageFormat.format(" {3}", (Object[]) params).replaceAll("null", "");
            String dirCurrentPath = new File(Constants.DIR_CURRENT).getAbsolutePath();
            String str = executeCommand("cmd.exe /c " + STOP_SCRIPT_PATH + format, dirCurrentPath);
            System.out.println(str);
        } catch (Exception e) {
            System.out.println("Unexpected error: " + e.getMessage());
            System.out.println("Do you want to INTERRUPT? (y or yes) or press any other key to continue");
            try (Scanner scanner = new Scanner(System.in)) {
                String next;
                if ((next = scanner.nextLine()) != null && (
                        next.equalsIgnoreCase("y") || next.equalsIgnoreCase("yes")
                )) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
