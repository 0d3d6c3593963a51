/*
 * Runs real bash commands through AbstractCommandLineExecutorService and checks both the returned
 * string or line list and the failure raised on a non-zero exit. It also covers the variant called
 * with a true flag, which returns a failed command's error output as the result instead of
 * failing.
 */
package com.valnetra.server.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.server.exceptions.AccServerException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Commands run with bash on this host; a non-zero exit code fails with the command's error output.
 */
class AbstractCommandLineExecutorServiceTest {

    /**
     * An empty anonymous subclass is enough to instantiate the abstract class.
     */
    private final AbstractCommandLineExecutorService executor = new AbstractCommandLineExecutorService() {
    };

    @Test
    void outputOfASuccessfulCommandIsReturned() throws Exception {
        // The trailing newline of the last echo is not part of the result.
        assertEquals("one\ntwo", executor.executeBashCommandToString("echo one; echo two"));
    }

    @Test
    void nonZeroExitFailsWithTheErrorOutput() {
        AccServerException e = assertThrows(AccServerException.class,
                () -> executor.executeBashCommandToString("echo 'dataset does not exist' >&2; exit 1"));

        assertTrue(e.getMessage().contains("dataset does not exist"));
    }

    @Test
    void ignoredExitCodeReturnsTheErrorOutput() throws Exception {
        assertEquals("dataset does not exist",
                executor.executeBashCommandToString("echo 'dataset does not exist' >&2; exit 1", true));
    }

    @Test
    void linesOfASuccessfulCommandAreReturned() throws Exception {
        // The Java literal holds backslash-n, so bash's printf receives the escapes and prints two
        // lines.
        assertEquals(Arrays.asList("NAME", "tank"), executor.executeBashCommandToLinesList("printf 'NAME\\ntank\\n'"));
    }

    @Test
    void nonZeroExitOfLinesCommandFailsWithTheErrorOutput() {
        // Only RuntimeException is required here, a wider type than the AccServerException of the
        // string variant.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> executor.executeBashCommandToLinesList("echo 'no such pool' >&2; exit 2"));

        assertTrue(e.getMessage().contains("no such pool"));
    }
}
