/*
 * Pins the behaviour of the static Utils helpers with small examples grouped into nested classes
 * by topic. The topics are version strings, sizes, durations, schedule dates, exception messages,
 * text and password helpers, the UI label-value node and log file sorting. Each test calls a
 * helper with fixed input and compares the exact output or the thrown exception.
 */
package com.valnetra.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.model.representation.LogFileShort;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class UtilsTest {

    @Nested
    class Versions {

        @Test
        void majorVersionIsThePartBeforeTheFirstDot() {
            assertEquals("19", Utils.getMajorVersion("19.3.0.0"));
        }

        @Test
        void versionWithoutDotIsItsOwnMajor() {
            // Surrounding spaces are trimmed before the lookup.
            assertEquals("15", Utils.getMajorVersion(" 15 "));
        }

        @Test
        void nullVersionStaysNull() {
            assertNull(Utils.getMajorVersion(null));
        }
    }

    @Nested
    class Sizes {

        @Test
        void gbCountUsesSiUnitsWithTwoDecimals() {
            // SI units: 1,234,567,890 / 1,000,000,000 = 1.2345…, printed as "1.23".
            assertEquals("1.23", Utils.humanReadableGbCountSI(1_234_567_890L));
            assertEquals("0.00", Utils.humanReadableGbCountSI(0L));
        }

        @Test
        void bytesToGbUsesBinaryUnits() {
            // 5 × 512 × 1024 × 1024 = 2,684,354,560 bytes, and divided by 2^30 that gives 2.5.
            assertEquals(2.5d, Utils.bytesToGb(5L * 512 * 1024 * 1024));
        }
    }

    @Nested
    class Durations {

        @Test
        void prettyDurationIsSecondsWithMilliseconds() {
            Instant start = Instant.parse("2024-01-01T00:00:00Z");
            // 1234 ms apart prints as "1.234".
            assertEquals("1.234", Utils.prettyDuration(start, start.plusMillis(1234)));
        }

        @Test
        void msecAreFormattedAsHoursMinutesSeconds() {
            // 3,723,000 ms = 3723 s = 1 h 2 min 3 s. Hours don't wrap at 24, so 26 hours stays
            // "26:00:00".
            assertEquals("01:02:03", Utils.formatTimeFromMsec(3_723_000L));
            assertEquals("26:00:00", Utils.formatTimeFromMsec(26L * 3600 * 1000));
        }
    }

    @Nested
    class Dates {

        @Test
        void scheduleDateIsZeroPadded() {
            // A single-digit month, day or hour gains a leading zero.
            assertEquals("2025-01-03 09:05", Utils.formatStringDate("2025-1-3 9:05"));
        }

        @Test
        void isoDateTimeIsConverted() {
            // The T separator is replaced by a space and the seconds are dropped.
            assertEquals("2025-01-23 10:23", Utils.formatStringDate("2025-01-23T10:23:45"));
        }

        @Test
        void unparsableTextIsKept() {
            // Text that cannot be parsed is returned unchanged.
            assertEquals("tomorrow", Utils.formatStringDate("tomorrow"));
        }
    }

    @Nested
    class Exceptions {

        @Test
        void wrappedMessageLosesClassNames() {
            ConflictException wrapped = new ConflictException(new ConflictException("Pool 'main' already exists"));
            // Only the innermost message is left, without the class-name prefixes added by
            // wrapping.
            assertEquals("Pool 'main' already exists", Utils.formatExceptionMessage(wrapped));
        }

        @Test
        void messagelessExceptionFallsBackToRootCause() {
            RuntimeException e = new RuntimeException((String) null, new IllegalStateException("disk busy"));
            // A null message falls back to the root cause's message.
            assertEquals("disk busy", Utils.formatExceptionMessage(e));
        }

        @Test
        void humanReadableTextKeepsOrdinaryColons() {
            // Only the leading class-name prefixes are stripped; the colons in the message text
            // stay.
            assertEquals("Connection refused: host 10.0.0.1:8080",
                    Utils.getHumanReadableExceptionText("kong.unirest.UnirestException: java.net.ConnectException: Connection refused: host 10.0.0.1:8080"));
        }

        @Test
        void instanceOfLooksThroughCauses() {
            // The match is found two causes deep, and a type absent from the chain gives false.
            Exception e = new RuntimeException(new IllegalStateException(new SQLException("duplicate key")));
            assertTrue(Utils.exceptionIsInstanceOf(e, SQLException.class));
            assertFalse(Utils.exceptionIsInstanceOf(e, ArithmeticException.class));
        }
    }

    @Nested
    class Texts {

        @Test
        void excludedLinesAreMatchingAndBlankOnes() {
            // The blank line is dropped as well as the line matching the regex.
            List<String> lines = Arrays.asList("cannot open 'pool/x': dataset does not exist", "", "cannot destroy: busy");
            assertEquals(List.of("cannot destroy: busy"),
                    Utils.excludeLineByRegex(lines, "^cannot open .* dataset does not exist.*"));
        }

        @Test
        void lastLineSkipsTrailingBlankLines() {
            // Both \r\n and \n break lines, and trailing blank lines are skipped; null yields an
            // empty string.
            assertEquals("ORA-01034: ORACLE not available", Utils.getLastLine("starting\r\nORA-01034: ORACLE not available\n\n"));
            assertEquals("", Utils.getLastLine(null));
        }

        @Test
        void passwordsAreNeverShown() {
            // Always eight asterisks whatever the length, and maskPassword returns null for null.
            assertEquals("********", Utils.displayPassword("secret"));
            assertEquals("********", Utils.maskPassword("secret"));
            assertNull(Utils.maskPassword(null));
        }

        @Test
        void randomIdHasLengthAndSafeCharacters() {
            String id = Utils.generateRandomId(15);
            assertEquals(15, id.length());
            // Only lowercase letters and digits appear in the id.
            assertTrue(id.matches("[a-z0-9]+"), id);
        }

        @Test
        void enumValuesAreNames() {
            // ChronoUnit is declared NANOS, MICROS, MILLIS, SECONDS, MINUTES, …, so indices 3 and
            // 4 show names in declaration order.
            assertEquals(List.of("SECONDS", "MINUTES"),
                    Utils.enumValuesAsStringList(java.time.temporal.ChronoUnit.class).subList(3, 5));
        }

        @Test
        void emptinessCoversNullAndEmpty() {
            assertTrue(Utils.isEmpty((String) null));
            assertTrue(Utils.isEmpty(""));
            // A space-only string is not empty.
            assertFalse(Utils.isEmpty(" "));
            assertTrue(Utils.isEmpty(new ArrayList<>()));
        }
    }

    @Test
    void uiResponseNodeHasCaptionAndLabelValueData() {
        ObjectNode node = Utils.createUIResponseNode("Connection Info",
                List.of(Pair.of("Host", "db1"), Pair.of("Port", "1521")));
        // Pairs become label-value objects in list order under "data".
        assertEquals("{\"caption\":\"Connection Info\",\"data\":[{\"label\":\"Host\",\"value\":\"db1\"},"
                + "{\"label\":\"Port\",\"value\":\"1521\"}]}", node.toString());
    }

    @Nested
    class LogFileSorting {

        private List<LogFileShort> files() {
            // Wrapped in an ArrayList because the sort works in place and List.of is immutable.
            return new ArrayList<>(List.of(
                    new LogFileShort("b.log", "2024-03-02T10:00"),
                    new LogFileShort("c.log", "2024-03-01T10:00"),
                    new LogFileShort("a.log", "2024-03-03T10:00")));
        }

        private List<String> names(List<LogFileShort> files) {
            return files.stream().map(LogFileShort::getFile).collect(Collectors.toList());
        }

        @Test
        void byFileAscendingByDefault() {
            List<LogFileShort> files = files();
            // Null column and order fall back to sorting by file name, ascending.
            Utils.sortLogFileShortList(files, null, null);
            assertEquals(List.of("a.log", "b.log", "c.log"), names(files));
        }

        @Test
        void byTimestampDescending() {
            List<LogFileShort> files = files();
            Utils.sortLogFileShortList(files, "timestamp", "DESC");
            // a.log has the latest timestamp and c.log the earliest, so newest first happens to
            // match the name order.
            assertEquals(List.of("a.log", "b.log", "c.log"), names(files));
        }

        @Test
        void unknownColumnIsRejected() {
            // Sorting by "size" is not supported.
            assertThrows(AccServerException.class, () -> Utils.sortLogFileShortList(files(), "size", "asc"));
        }

        @Test
        void unknownOrderIsRejected() {
            // An order other than ascending or descending, such as "up", is rejected.
            assertThrows(AccServerException.class, () -> Utils.sortLogFileShortList(files(), "file", "up"));
        }
    }
}
