/*
 * Gathers facts about the host (operating system, CPU, disk serials, MAC addresses, JVM memory,
 * disk space, cloud instance id), mostly by running platform tools such as wmic or lscpu and
 * parsing what they print. It also offers small helpers for sleeping, random numbers, JSON,
 * durations and size strings. getSystemFingerprint combines several of the probes and hashes the
 * result. The two test-data generators spread a fixed number of events or snapshots evenly across
 * a date range and hand each one to the given service. Every member is static, and the only shared
 * state is the logger and the UNITS table.
 */
package com.valnetra.server.utils;

import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.SizeUnit;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.request.HttpProxyParameters;
import com.valnetra.server.services.EventService;
import com.valnetra.server.services.LvmService;
import com.valnetra.server.services.SettingsService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import kong.unirest.HttpResponse;
import kong.unirest.UnirestInstance;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtils {

    private static final Logger logger = LoggerFactory.getLogger(SystemUtils.class);

    /**
     * Categories returned by getOperationSystem; each constant carries a readable name.
     */
    public enum OS {
        WINDOWS("Windows"), LINUX("Linux"), MACOS("macOS"), UNKNOWN("Unknown operating system");

        private final String displayName;

        private OS(String displayName) {
            this.displayName = displayName;
        }
    }


    /**
     * The probe outputs are concatenated with no separators, so any change in any of them yields a
     * different hash. A probe that fails adds an empty string, and that also changes the hash. The
     * MAC list is appended in its List.toString form, which is bracketed and comma-separated.
     */
    public static String getSystemFingerprint() {
        try {
            // Собираем информацию об аппаратуре
            StringBuilder sb = new StringBuilder(100);
            sb.append(org.apache.commons.lang3.SystemUtils.OS_NAME);
            sb.append(org.apache.commons.lang3.SystemUtils.OS_VERSION);
            sb.append(org.apache.commons.lang3.SystemUtils.OS_ARCH);
            sb.append(SystemUtils.getCpuModel());
            sb.append(SystemUtils.getMacAddresses());
            sb.append(org.apache.commons.lang3.SystemUtils.JAVA_RUNTIME_VERSION);
            sb.append(SystemUtils.getDiskSerialNumber());
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // %02x pads each byte to two lowercase hex digits, and a negative byte prints as
                // its unsigned value. SHA-256 gives 32 bytes, so the string is 64 characters and
                // the 100-character cap below leaves it unchanged.
                hexString.append(String.format("%02x", b));
            }
            String fingerprint = hexString.toString();
            return fingerprint.length() > 100 ? fingerprint.substring(0, 100) : fingerprint; // Ограничиваем длину
            // fingerprint
        } catch (Exception e) {
            // Any failure, including a missing SHA-256 algorithm, becomes an unchecked exception.
            throw new RuntimeException("Error generating system fingerprint", e);
        }
    }


    /**
     * On Windows every non-empty wmic output line is kept, trimmed and joined with spaces, and
     * that includes the column header line. Elsewhere lsblk output goes through awk, which skips
     * the header row and devices with an empty serial. Any exception yields an empty string.
     */
    public static String getDiskSerialNumber() {
        StringBuilder result = new StringBuilder();
        try {
            if (isWindows()) {
                Process process = Runtime.getRuntime().exec("wmic diskdrive get SerialNumber");
                BufferedReader reader = new BufferedReader((new InputStreamReader(process.getInputStream())));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!StringUtils.isEmpty(line)) result.append(line.trim()).append(" ");
                }
            } else {
                result.append(
                        CommandLineExecutorUtils.executeCommandLine("lsblk -o NAME,SERIAL | awk 'NR>1 && $2 != \"\" {print $2}'", true));
            }

        } catch (Exception e) {
            logger.error("Unable to get Disk Info: {}", e.getMessage());
            return "";
        }
        return result.toString().trim();
    }


    /**
     * Unlike delay, an interrupt here surfaces as an unchecked exception instead of being logged
     * and ignored.
     */
    public static void sleepRuntimeException(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int randomInRange(int minValue, int maxValue) {
        // Both bounds are inclusive because nextInt excludes its upper bound. For example, (1, 6)
        // yields 1 to 6. If maxValue is Integer.MAX_VALUE, the +1 wraps to a negative number and
        // nextInt throws IllegalArgumentException.
        return ThreadLocalRandom.current().nextInt(minValue, maxValue + 1);
    }

    public static boolean matchesIgnoreEOL(String regex, String value) {
        // DOTALL lets "." match line breaks, so the pattern may span lines, and matches() requires
        // the whole value to match. The pattern is compiled on every call.
        return Pattern.compile(regex, Pattern.DOTALL).matcher(value).matches();
    }

    /**
     * Returns the elapsed time from start to finish as HH:mm:ss.SSS. formatDurationHMS rejects
     * negative durations, so when finish is earlier the absolute value is formatted and a minus
     * sign is prepended. For example, finish 1.5 s before start gives "-00:00:01.500".
     */
    public static String between(Timestamp startTimestamp, Timestamp finishTimestamp) {
        Instant committedScnInstant = startTimestamp.toInstant();
        Instant current = finishTimestamp.toInstant();
        if (current.isBefore(committedScnInstant)) {
            return "-" + DurationFormatUtils.formatDurationHMS(
                    Math.abs(Duration.between(committedScnInstant, current).toMillis()));
        } else {
            return DurationFormatUtils.formatDurationHMS(Duration.between(committedScnInstant, current).toMillis());
        }
    }

    public static boolean isWindows() {
        // This is a case-insensitive substring test on os.name; getOperationSystem repeats the
        // same test.
        return (System.getProperty("os.name")).toLowerCase().contains("win");
    }

    /**
     * Generate new Unique Id in atomic way without dependency to any database
     * counters.
     *
     * @param length The length of requested give
     * @return New unique id
     */
    public static synchronized String generateRandomId(int length) {
        // The upper 64 bits of a random UUID are used as a signed long. BigInteger.abs avoids the
        // overflow that Math.abs would hit on Long.MIN_VALUE, so the text is at most 19 digits.
        BigInteger mostSigBits = BigInteger.valueOf(UUID.randomUUID().getMostSignificantBits());

        String result = mostSigBits.abs().toString();

        // A length of zero or less, or one not shorter than the digits, returns the full string,
        // so the result can be shorter than requested. Length 8 applied to "4611686018427387904"
        // gives "46116860".
        if (length > 0 && length < result.length()) {
            result = result.substring(0, length);
        }

        return result;
    }

    public static void delay(long msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            // The interrupt is logged and the method returns early instead of sleeping the full
            // time.
            logger.warn("Thread sleep wrapper error: {}", e.getMessage(), e);
        }
    }

    public static String convertObjectToJson(Object obj) {
        // A fresh pretty-printing ObjectMapper is built on every call; serialization errors are
        // rethrown unchecked.
        ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
        try {
            return ow.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static double convertDataSizeStringToDouble(String source, SizeUnit targetUnit) {
        //if source data string represents dash, it should defaul to 0 size
        if (source.equals("-")) source = "0B";

        BigDecimal factor = new BigDecimal(1024);

        BigDecimal result;

        // A digits-only string is taken whole. Its unit text is still cut from the last character
        // (for "2048" that is "8"), and the number is left unscaled only when SizeUnit.fromString
        // returns null for it.
        if (NumberUtils.isDigits(source)) {
            result = new BigDecimal(source);
        } else {
            result = new BigDecimal(source.substring(0, source.length() - 1));
        }

        String sourceUnit = source.substring(source.length() - 1);

        SizeUnit unit = SizeUnit.fromString(sourceUnit);

        if (unit != null) {
            result = result.multiply(unit.calcFactor(factor));
        }

        // The scaled amount is truncated to a whole number before conversion to the target unit.
        // It is then rounded away from zero to six decimals. BigDecimal.divide without a scale
        // throws ArithmeticException if the exact quotient does not terminate.
        result = result.setScale(0, RoundingMode.DOWN);

        if (targetUnit != null) {
            result = result.divide(targetUnit.calcFactor(factor));
        }

        return result.setScale(6, RoundingMode.UP).doubleValue();
    }

    public static String formatSize(long v) {
        // -v is used so the unit choice works on magnitude. Long.MIN_VALUE stays negative here and
        // is returned as plain bytes.
        long value = v < 0 ? -v : v;

        if (value < 1024) return v + "B";

        // (63 - leading zeros) is the index of the highest set bit, and dividing by 10 picks the
        // power of 1024. For 1536 the highest bit is 10, so z is 1, 1536/1024 is 1.5, and the
        // output is "1.5KB". z is at least 1 past the early return, so the blank first character
        // of the unit string is never used.
        int z = (63 - Long.numberOfLeadingZeros(value)) / 10;

        // %.1f follows the default locale, so the decimal separator may be a comma.
        return String.format(v < 0 ? "-%.1f%sB" : "%.1f%sB", (double) value / (1L << (z * 10)), " KMGTPE".charAt(z));
    }

    public static double roundValue(double value, int scale) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1 and avoids binary
        // noise.
        return roundValue(BigDecimal.valueOf(value), scale);
    }

    public static double roundValue(BigDecimal value, int scale) {
        // UP rounds away from zero: 1.231 at scale 2 gives 1.24, and -1.231 gives -1.24.
        return value.setScale(scale, RoundingMode.UP).doubleValue();
    }

    public static void generateTestEvents(String fromDate, String toDate, long count, EventService eventService)
            throws AccServerException {
        Random random = new Random();

        logger.debug("generateTestEvents fromDate = ''{}'', toDate = ''{}'', count = ''{}''", fromDate, toDate, count);

        try {

            DateTime from = DateTime.parse(fromDate);
            DateTime to = DateTime.parse(toDate);

            org.joda.time.Duration duration = new org.joda.time.Duration(from, to);

            // toIntExact throws ArithmeticException for counts beyond int range; that exception
            // ends up wrapped below. This value is also the step used when no unit exceeds count.
            int interval = Math.toIntExact(count);

            long days = duration.getStandardDays();
            long hours = duration.getStandardHours();
            long minutes = duration.getStandardMinutes();
            long seconds = duration.getStandardSeconds();
            long millis = duration.getMillis();

            // Picks the largest unit whose whole count in the range exceeds count, and steps by
            // floor(units / count). For a 30-day range and count 10, the step is 3 days. With
            // count 0, a non-empty range divides by zero here.
            if (days > count) {
                interval = (int) (days / count);
            } else if (hours > count) {
                interval = (int) (hours / count);
            } else if (minutes > count) {
                interval = (int) (minutes / count);
            } else if (seconds > count) {
                interval = (int) (seconds / count);
            } else if (millis > count) {
                interval = (int) (millis / count);
            }

            // The first event lands one step after from, so with 30 days and 10 events the last
            // lands exactly on to. If no unit exceeded count, the date never advances and every
            // event shares from.
            DateTime dateTime = new DateTime(from);

            for (int i = 0; i < count; i++) {
                if (days > count) {
                    dateTime = dateTime.plusDays(interval);
                } else if (hours > count) {
                    dateTime = dateTime.plusHours(interval);
                } else if (minutes > count) {
                    dateTime = dateTime.plusMinutes(interval);
                } else if (seconds > count) {
                    dateTime = dateTime.plusSeconds(interval);
                } else if (millis > count) {
                    dateTime = dateTime.plusMillis(interval);
                }

                EventSeverity severity;

                // The index ranges over every EventSeverity constant, but only 0 to 2 are mapped.
                // Any further constant drawn throws, which aborts the remaining events.
                int s = random.nextInt(EventSeverity.values().length);

                if (0 == s) {
                    severity = EventSeverity.ERROR;
                } else if (1 == s) {
                    severity = EventSeverity.WARNING;
                } else if (2 == s) {
                    severity = EventSeverity.INFO;
                } else {
                    throw new RuntimeException(MessageFormat.format("Unsupported value ''{0}''", s));
                }


                // With a null service the loop only computes timestamps and creates nothing.
                if (eventService != null) {
                    eventService
                            .createEvent(new Event(dateTime, "message-" + i, severity, "Test", "Tost-" + i, "Object-" + i,
                                    "DONE", "test_user"));
                }

            }
        } catch (Exception e) {
            // Parse errors, overflow and service failures are all rethrown as AccServerException
            // carrying only the message text.
            logger.warn(e.getMessage());
            throw new AccServerException(e.getMessage());
        }
    }

    public static void generateTestSnapshots(String fromDate, String toDate, String parentVolumeId, long count,
                                             LvmService lvmService, SettingsService settingsService)
            throws AccServerException {

        logger.debug("generateTestSnapshots fromDate = ''{}'', toDate = ''{}'', parentVolumeId = ''{}'', count = ''{}''",
                fromDate, toDate, parentVolumeId, count);

        try {

            DateTime from = DateTime.parse(fromDate);
            DateTime to = DateTime.parse(toDate);

            org.joda.time.Duration duration = new org.joda.time.Duration(from, to);

            // Same stepping as generateTestEvents: the largest unit exceeding count, stepped by
            // floor(units / count), with the first snapshot one step after from.
            int interval = Math.toIntExact(count);

            long days = duration.getStandardDays();
            long hours = duration.getStandardHours();
            long minutes = duration.getStandardMinutes();
            long seconds = duration.getStandardSeconds();
            long millis = duration.getMillis();

            if (days > count) {
                interval = (int) (days / count);
            } else if (hours > count) {
                interval = (int) (hours / count);
            } else if (minutes > count) {
                interval = (int) (minutes / count);
            } else if (seconds > count) {
                interval = (int) (seconds / count);
            } else if (millis > count) {
                interval = (int) (millis / count);
            }

            DateTime dateTime = new DateTime(from);

            // The parent volume is found by scanning every volume for an equal id. Its source path
            // is reused for each snapshot.
            Optional<Volume> first =
                    lvmService.getAllVolumes().stream().filter(volume -> volume.getId().equals(parentVolumeId))
                              .findFirst();

            // This exception is caught by the handler below and rethrown with the same message.
            if (!first.isPresent()) throw new AccServerException("Cannot find Volume with id " + parentVolumeId);

            Volume parentVolume = first.get();

            for (int i = 0; i < count; i++) {
                if (days > count) {
                    dateTime = dateTime.plusDays(interval);
                } else if (hours > count) {
                    dateTime = dateTime.plusHours(interval);
                } else if (minutes > count) {
                    dateTime = dateTime.plusMinutes(interval);
                } else if (seconds > count) {
                    dateTime = dateTime.plusSeconds(interval);
                } else if (millis > count) {
                    dateTime = dateTime.plusMillis(interval);
                }

                // Each snapshot takes a fresh id from the settings service, and the id is also
                // used in its name. Snapshots are created one at a time and synchronously, so a
                // failure leaves the earlier ones in place.
                String newId = settingsService.getNewId();

                lvmService.createSnapshotSync(new Snapshot(newId, "test-snapshot-" + newId,
                        "Auto-generated snapshot #" + i, parentVolumeId, parentVolume.getSourcePath(),
                        new Timestamp(dateTime.getMillis()), "yyyy-MM-dd_HH:mm:ss.SSS"));
            }
        } catch (Exception e) {
            logger.warn(e.getMessage());
            throw new AccServerException(e.getMessage());
        }
    }

    public static String getRunningDir() {
        // Uses the location of the jar or classes directory holding this class.
        // FilenameUtils.getPath drops the leading prefix and the file name, so the separator is
        // added back. For example, "/opt/app/server.jar" becomes "/opt/app/".
        return File.separator + FilenameUtils
                .getPath(SystemUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath());
    }

    public static OS getOperationSystem() {
        String os = System.getProperty("os.name").toLowerCase();
        // The checks run in order, so any name containing "win" is Windows before the Unix and Mac
        // tests are tried.
        if (os.contains("win")) {
            return OS.WINDOWS;
        } else if (os.contains("nix") || os.contains("nux")) {
            return OS.LINUX;
        } else if (os.contains("mac")) {
            return OS.MACOS;
        } else {
            return OS.UNKNOWN;
        }
    }

    public static long getMaxMemory() {
        // maxMemory is the heap ceiling the JVM may grow to, not what it has already reserved.
        return Runtime.getRuntime().maxMemory();
    }

    public static long getAvailableMemory() {
        // Counts heap not yet committed as available. With max 4 GB, total 1 GB and free 256 MB,
        // used is 768 MB and available is 3.25 GB.
        return getMaxMemory() - getUsedMemory();
    }

    public static long getUsedMemory() {
        // This is heap committed by the JVM minus its free part, so it includes garbage not yet
        // collected.
        return getTotalMemory() - Runtime.getRuntime().freeMemory();
    }

    public static long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public static long getFreeDiskSpace() {
        // Works out to the summed usable space of the root file stores. Only the stores holding
        // the roots are counted; on Linux that is just the store for /.
        return getTotalDiskSpace() - getUsedDiskSpace();
    }

    public static long getTotalDiskSpace() {
        long result = 0;

        for (Path root : FileSystems.getDefault().getRootDirectories()) {
            try {
                FileStore store = Files.getFileStore(root);
                // A root whose store cannot be read, such as an empty drive, is logged and
                // skipped, so the sum covers only readable roots.
                result += store.getTotalSpace();
            } catch (IOException e) {
                logger.error("Error get total disk space: {}", e.getMessage());
            }
        }

        return result;
    }

    public static long getUsedDiskSpace() {
        long result = 0;

        for (Path root : FileSystems.getDefault().getRootDirectories()) {
            try {
                FileStore store = Files.getFileStore(root);
                // Space that exists but is not usable by this JVM, such as reserved blocks, counts
                // as used.
                result += store.getTotalSpace() - store.getUsableSpace();
            } catch (IOException e) {
                logger.error("Error get used disk space: {}", e.getMessage());
            }
        }

        return result;
    }

    /**
     * Raw output lines are joined with spaces and "MHz" is appended directly. On Linux this keeps
     * the "CPU MHz:" label, and on Windows it keeps the wmic header. If nothing is printed, the
     * result is just "MHz".
     */
    public static String getCpuFrequency() {
        StringBuilder result = new StringBuilder();
        try {
            // the pipe needs a shell to be interpreted
            Process process = isWindows() ?
                    Runtime.getRuntime().exec("wmic cpu get MaxClockSpeed") :
                    Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", "lscpu | grep 'CPU MHz'"});

            try (BufferedReader reader = new BufferedReader((new InputStreamReader(process.getInputStream())))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!StringUtils.isEmpty(line)) result.append(line.trim()).append(" ");
                }
            }
        } catch (IOException e) {
            // Only IOException is caught; other runtime failures propagate to the caller.
            logger.error("Unable to get CPU frequency: {}", e.getMessage());
            return "";
        }
        return result + "MHz";
    }

    public static String getCpuModel() {
        StringBuilder result = new StringBuilder();

        try {
            if (isWindows()) {
                // Lines are trimmed, blank lines and the "Caption" header are dropped, and the
                // remaining lines are appended with no separator.
                CommandLineExecutorUtils.executeBashCommandToLinesList("wmic cpu get Caption").stream().map(String::trim)
                        .filter(s -> !s.isEmpty() && !"Caption".equals(s)).forEach(result::append);

            } else {
                // awk keeps the text after the colon of the "Model name" line, and xargs trims the
                // surrounding whitespace.
                result.append(
                        CommandLineExecutorUtils.executeCommandLine("lscpu | grep 'Model name' | awk -F: '{ print $2 }' | xargs", true));
            }
        } catch (Exception e) {
            logger.error("Unable to get CPU model: {}", e.getMessage());
            return "";
        }
        return result.toString().trim();
    }

    /**
     * Returns 0 on any failure, including output that does not parse.
     */
    public static int getCpuCores() {
        int cores = 0;
        try {
            if (isWindows()) {
                Process process = Runtime.getRuntime().exec("wmic cpu get NumberOfCores");
                BufferedReader reader = new BufferedReader((new InputStreamReader(process.getInputStream())));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!StringUtils.isEmpty(line)) {
                        if (isWindows()) {
                            try {
                                // The "NumberOfCores" header fails to parse and is skipped. Each
                                // parsable line overwrites cores, so with several sockets the last
                                // socket's count wins.
                                cores = Integer.parseInt(line.trim());
                            } catch (NumberFormatException ignored) {
                            }
                        } else {
                            String[] parts = line.split(":");
                            if (parts.length > 1) {
                                cores = Integer.parseInt(parts[1].trim());
                            }
                        }
                    }
                }
            } else {
                // The "CPU(s):" line of lscpu counts logical CPUs, so 4 cores with two threads
                // each report 8.
                String coresString =
                        CommandLineExecutorUtils.executeCommandLine("lscpu | grep '^CPU(s):' | awk -F: '{ print $2 }' | xargs", true);
                cores = Integer.parseInt(coresString);
            }
            return cores;
        } catch (Exception e) {
            logger.error("Unable to get CPU cores: {}", e.getMessage());
            return 0;
        }
    }

    public static List<String> getMacAddresses() {
        List<String> macAddresses = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                byte[] macAddressBytes = networkInterface.getHardwareAddress();
                // Only 6-byte hardware addresses are kept. Interfaces with no address, such as
                // loopback, or with another length are skipped.
                if (macAddressBytes != null && macAddressBytes.length == 6) {
                    StringBuilder macAddressStr = new StringBuilder();
                    for (int i = 0; i < macAddressBytes.length; i++) {
                        // Each byte becomes two uppercase hex digits with dashes between them, as
                        // in "0A-1B-2C-3D-4E-5F".
                        macAddressStr.append(String.format("%02X%s", macAddressBytes[i], (i < macAddressBytes.length - 1) ? "-" : ""));
                    }
                    macAddresses.add(macAddressStr.toString());
                }
            }
        } catch (Exception e) {
            // On failure the addresses collected so far are still returned.
            logger.error("Unable to get Mac addresses: {}", e.getMessage());
        }
        return macAddresses;
    }

    /**
     * Returns the raw response body, or null on any failure. The application's Guice injector must
     * be set up before this is called.
     */
    public static String getAwsInstanceId() {
        String result = null;
        // Try-with-resources closes the dedicated client on every path.
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(10000)) {
            ServerAppConfiguration configuration =
                    ServerApp.getGuiceInjector().getInstance(ServerAppConfiguration.class);

            SettingsService settingsService = ServerApp.getGuiceInjector().getInstance(SettingsService.class);
            HttpProxyParameters httpProxyParameters = settingsService.getHttpProxyParameters();

            // The stored proxy settings are applied only when present and enabled.
            if (httpProxyParameters != null && httpProxyParameters.isEnabled()) {
                uniREST.config().proxy(httpProxyParameters.toUnirestProxy());
            }
            HttpResponse<String> response =
                    uniREST.get(configuration.appConfiguration.getAwsMetadataUrl()).asString();

            // A non-200 status is turned into an exception so that it takes the same logged,
            // null-returning path as network errors.
            if (response.getStatus() != HttpStatus.SC_OK) {
                throw new HttpException(MessageFormat.format("Error call to AWS {0}. Response code is: {1}",
                        configuration.appConfiguration.getAwsMetadataUrl(), response.getStatus()));
            }

            result = response.getBody();
        } catch (Exception e) {
            logger.error("Unable to get AWS instance id: {}", e.getMessage());
        }
        return result;
    }

    /**
     * The index equals the power of 1024 chosen in humanReadableByteCountSI.
     */
    private static final String[] UNITS = {"b", "Kb", "Mb", "Gb", "Tb", "Pb", "Eb"};

    /**
     * Values below 1024, negatives included, print as plain "b".
     */
    public static String humanReadableByteCountSI(long bytes) {
        if (bytes < 1024) {
            return bytes + "b";
        }
        // exp is floor(log base 1024 of bytes). For 1536, exp is 1 and the value is 1.5, giving
        // "1.5 Kb". Long.MAX_VALUE reaches exp 6, the last entry in UNITS.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        double value = bytes / Math.pow(1024, exp);
        return String.format("%.1f %s", value, UNITS[exp]);
    }
}
