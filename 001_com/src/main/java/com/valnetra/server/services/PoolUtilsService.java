/*
 * Builds shell command strings for ZFS pool work and parses `zpool status` output into a map from
 * device name to its ZFS role. The command builders cover pool create, import, destroy, record
 * size, autoexpand, partprobe and disk-id listing. Every builder except importPoolCommand rejects
 * non-Unix hosts through the shared osNotSupported supplier. Caller-supplied values are wrapped by
 * shellQuote so each reaches the shell as one literal argument. The builders only return strings;
 * getDiskTypesFromZpool alone runs a command, through the inherited executeBashCommandToLinesList,
 * and reads its lines in order while carrying the current section role forward.
 */
package com.valnetra.server.services;

import com.valnetra.server.enums.ZfsDiskType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.AbstractCommandLineExecutorService;
import com.valnetra.server.model.representation.PoolDiskDetails;
import com.valnetra.server.model.representation.request.CreatePoolRequest;
import com.valnetra.server.validaton.ValidationUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoolUtilsService extends AbstractCommandLineExecutorService {

    private static final Logger logger = LoggerFactory.getLogger(PoolUtilsService.class);
    private static final String ZPOOL_AUTOEXPAND_COMMAND_TEMPLATE = "sudo zpool set autoexpand=on %s";
    private static final String ZPOOL_AUTOEXPAND_COMMAND_ON_RH_TEMPLATE = "sudo zpool online -e %s %s";
    private static final String PARTPROBE_COMMAND = "sudo partprobe";
    /**
     * Keeps the ONLINE rows, takes their first column, then deletes from the first line up to the
     * one matching the pool name, so only device names listed after the pool's root row remain;
     * for pool tank, rows state:, tank, sda leave sda.
     */
    private static final String SPECIFIC_DISK_ID_COMMAND_ON_RH_TEMPLATE = "sudo zpool status %s | grep 'ONLINE' | awk '{print $1}' | sed '1,/%s/d'";// for ensuring split from pool word in  sed
    private static final String ALL_DISK_IDS_COMMAND_ON_RH_TEMPLATE = "sudo ls -l /dev/disk/by-id/";
    /**
     * Matches a row that starts with a device-like token followed by a known vdev state word,
     * capturing the token as group 1; the colon in the character class is why state: rows must be
     * skipped before this is tried.
     */
    private static final Pattern DEVICE_LINE = Pattern.compile(
            "^([\\w./:-]+)\\s+(ONLINE|DEGRADED|OFFLINE|UNAVAIL|REMOVED|FAULTED)\\b");
    /**
     * Matches only a whole string, so a bare label such as mirror-0 matches, while a full row such
     * as mirror-0 ONLINE 0 0 0 does not and has to be caught again on its captured name.
     */
    private static final Pattern VDEV_AGG_PATTERN = Pattern.compile(
            "^(mirror-\\d+|raidz\\d-\\d+|draid\\d?-\\d+|spare|spares|special|dedup|meta.*)$", Pattern.CASE_INSENSITIVE);
    /**
     * A supplier rather than one stored exception, so each throw gets a fresh instance whose
     * message reads os.name at that moment.
     */
    private final Supplier<AccServerException> osNotSupported = () -> new AccServerException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));

    public PoolUtilsService() {
        if (logger.isDebugEnabled()) {
            logger.debug("{} created", getClass().getSimpleName());
        }
    }

    /**
     * Example: pool tank, mount point /mnt/t, disk sda as DATA, sdb as LOG, compression disabled
     * gives sudo zpool create -m '/mnt/t' 'tank' 'sda' log 'sdb' -O compression=off.
     */
    public String createPoolCommand(final CreatePoolRequest createPoolRequest) throws AccServerException {
        logger.trace("createPoolCommand {}", createPoolRequest);
        // Validation runs before the OS check, so an invalid request fails the same way on any
        // host.
        ValidationUtils.validate(createPoolRequest);
        if (!SystemUtils.IS_OS_UNIX) {
            throw osNotSupported.get();
        }
        final List<String> dataDisks = new ArrayList<>();
        final List<String> logDisks = new ArrayList<>();
        final List<String> cacheDisks = new ArrayList<>();
        // Any type other than LOG or CACHE, including null, falls through to the data list.
        for (PoolDiskDetails disk : createPoolRequest.getDisks()) {
            if (ZfsDiskType.LOG == disk.getZfsDiskType()) {
                logDisks.add(shellQuote(disk.getName()));
            } else if (ZfsDiskType.CACHE == disk.getZfsDiskType()) {
                cacheDisks.add(shellQuote(disk.getName()));
            } else {
                dataDisks.add(shellQuote(disk.getName()));
            }
        }
        final StringBuilder commandBuilder = new StringBuilder("sudo zpool create");
        if (StringUtils.isNotBlank(createPoolRequest.getMountPoint())) {
            commandBuilder.append(" ").append("-m " + shellQuote(createPoolRequest.getMountPoint()));
        }
        commandBuilder.append(" ").append(shellQuote(createPoolRequest.getPoolName()));
        if (!dataDisks.isEmpty()) {
            commandBuilder.append(" ").append(StringUtils.join(dataDisks, " "));
        }
        if (!logDisks.isEmpty()) {
            commandBuilder.append(" log ").append(StringUtils.join(logDisks, " "));
        }
        if (!cacheDisks.isEmpty()) {
            commandBuilder.append(" cache ").append(StringUtils.join(cacheDisks, " "));
        }
        // Only the disabled case adds an option; when compression is enabled the command leaves
        // the property unset.
        if (!createPoolRequest.isCompressionEnabled()) {
            commandBuilder.append(" -O compression=off");
        }
        return commandBuilder.toString();
    }

    public String importPoolCommand() {
        return "sudo zpool import -a";
    }

    public String setVolumeRecordSize(String poolName, String size) throws AccServerException {
        logger.trace("setPoolRecordSize poolName {}, size {}", poolName, size);
        if (SystemUtils.IS_OS_UNIX) {
            // Strips one leading slash so a mount-style path such as /tank/vol becomes the dataset
            // name tank/vol.
            final String poolNameWithoutLeadingSlash = poolName.replaceFirst("^/", "");
            return MessageFormat.format("sudo zfs set recordsize={0} {1}", shellQuote(size), shellQuote(poolNameWithoutLeadingSlash));
        } else {
            throw osNotSupported.get();
        }
    }

    public String destroyPoolCommand(final String poolName, final boolean forceUnmount) throws AccServerException {
        logger.trace("destroyPoolCommand poolName = ''{}'', forceUnmount = {}", poolName, forceUnmount);
        if (SystemUtils.IS_OS_UNIX) {
            // With forceUnmount false the first slot is empty, giving sudo zpool destroy  'tank'
            // with an extra space that the shell ignores.
            return MessageFormat.format("sudo zpool destroy {0} {1}", (forceUnmount ? "-f" : ""), shellQuote(poolName));
        } else {
            throw osNotSupported.get();
        }
    }

    /**
     * Builds the command that enables autoexpand on a zpool.
     *
     * @param poolName pool name
     *
     * @return the autoexpand command
     */
    public String autoExpandZpoolCommand(String poolName) {
        logger.debug("autoExpandZpoolCommand poolName {}", poolName);
        if (SystemUtils.IS_OS_UNIX) {
            return String.format(ZPOOL_AUTOEXPAND_COMMAND_TEMPLATE, shellQuote(poolName));
        } else {
            throw osNotSupported.get();
        }
    }

    public String autoExpandZpoolCommandOnRedHat(String poolName, String diskPath) {
        logger.debug("autoExpandZpoolCommandOnRedHat poolName{} diskPath{} ", poolName, diskPath);
        if (SystemUtils.IS_OS_UNIX) {
            // Example: pool tank and disk /dev/sdb give sudo zpool online -e 'tank' '/dev/sdb'.
            return String.format(ZPOOL_AUTOEXPAND_COMMAND_ON_RH_TEMPLATE, shellQuote(poolName), shellQuote(diskPath));
        } else {
            throw osNotSupported.get();
        }
    }

    public String specificDiskIdCommandOnRedHat(String poolName) {
        logger.debug("specificDiskIdCommandOnRedHat poolName{} ", poolName);
        if (SystemUtils.IS_OS_UNIX) {
            // The pool name is shell-quoted for zpool but regex-escaped for the sed address,
            // because sed reads it as a pattern inside the template's single quotes.
            return String.format(SPECIFIC_DISK_ID_COMMAND_ON_RH_TEMPLATE, shellQuote(poolName), sedRegexLiteral(poolName));
        } else {
            throw osNotSupported.get();
        }
    }

    public String allDiskIdsCommandOnRedHat() {
        logger.debug("allDiskIdsCommandOnRedHat");
        if (SystemUtils.IS_OS_UNIX) {
            return ALL_DISK_IDS_COMMAND_ON_RH_TEMPLATE;
        } else {
            throw osNotSupported.get();
        }
    }

    public String partprobeCommand() {
        logger.debug("partprobeCommand ");
        if (SystemUtils.IS_OS_UNIX) {
            return PARTPROBE_COMMAND;
        } else {
            throw osNotSupported.get();
        }
    }

    /**
     * Gets disks from zpool command.
     *
     * @param poolName pool name
     *
     * @return map of disk name to its zfs disk type
     */
    public Map<String, ZfsDiskType> getDiskTypesFromZpool(String poolName) {
        logger.debug("getDiskTypesFromZpool");
        if (!SystemUtils.IS_OS_UNIX) {
            throw osNotSupported.get();
        }

        Map<String, ZfsDiskType> result = new HashMap<>();
        try {
            List<String> outputList = executeBashCommandToLinesList("zpool status "+ shellQuote(poolName));
            // Rows before any logs or cache header belong to the data vdevs, so the role starts as
            // DATA.
            ZfsDiskType currentRole = ZfsDiskType.DATA;
            for (String line : outputList) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                line = line.trim();
                // Skip headers
                if (line.startsWith("state:")
                        || line.startsWith("scan:")
                        || line.startsWith("config:")
                        || line.startsWith("NAME")
                        || line.startsWith("errors:")) {
                    continue;
                }

                // Section headers
                if (line.equalsIgnoreCase("logs")) {
                    currentRole = ZfsDiskType.LOG;
                    continue;
                }
                if (line.equalsIgnoreCase("cache")) {
                    currentRole = ZfsDiskType.CACHE;
                    continue;
                }
                // Pool root or aggregate lines reset to DATA
                if (line.equals(poolName)
                        || line.startsWith(poolName + " ")
                        || VDEV_AGG_PATTERN.matcher(line).matches()) {
                    currentRole = ZfsDiskType.DATA;
                    continue;
                }

                // Try to match a device leaf line
                Matcher m = DEVICE_LINE.matcher(line);
                if (m.find()) {
                    String name = m.group(1);
                    // Skip mirror/raidz aggregate names if leaked through
                    if (VDEV_AGG_PATTERN.matcher(name).matches()) {
                        continue;
                    }
                    // The first column is often just the pool name for the root vdev
                    if (name.equals(poolName)) {
                        continue;
                    }
                    // A name seen twice keeps the role from its later row, since put overwrites.
                    result.put(name, currentRole);
                }
            }
        }
        catch (Exception e) {
            throw new AccServerException("Couldn't identify zfs disk types for pool " + poolName + " due to error:" , e);
        }
        return result;
    }

    /**
     * Closes the quote, emits an escaped quote and reopens it for each embedded quote, so a'b
     * becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static String sedRegexLiteral(String value) {
        // Backslash-escapes regex and delimiter characters so tank.1 becomes tank\.1 and a slash
        // cannot end the sed address early; quotes are then escaped as in shellQuote.
        final String escaped = value.replaceAll("[\\\\/.*\\[\\]^$]", "\\\\$0");
        return escaped.replace("'", "'\\''");
    }
}
