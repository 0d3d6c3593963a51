/*
 * Builds shell command strings for ZFS datasets and pools, the tgtadm iSCSI target daemon, NFS
 * sharing, ownership and permissions, and runs a few of them itself to turn their output into
 * data. Most builders return a string only when SystemUtils.IS_OS_UNIX holds and otherwise throw
 * the exception from buildOsNotSupportedException. Caller strings placed inside a command pass
 * through shellQuote, so each reaches the shell as one literal word. The parsing methods run
 * commands through executeBashCommandToLinesList from the parent class and turn lsblk JSON or
 * zfs/zpool column text into StorageCapacity lists or a name-to-health map. The class keeps no
 * state between calls beyond its static logger.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.AclOperationEnum;
import com.valnetra.server.enums.SizeUnit;
import com.valnetra.server.enums.ZfsDiskType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.AbstractCommandLineExecutorService;
import com.valnetra.server.model.LinuxDistributive;
import com.valnetra.server.model.StorageCapacity;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.ws.rs.NotFoundException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherits the bash execution helpers that getDisksInformation, getPoolsInformation, poolHealth,
 * getStorageCapacitiesFromZFS, getDiskIdByName and resetNfsServer call; callers run most other
 * returned strings themselves.
 */
public class ZfsUtilsService extends AbstractCommandLineExecutorService {
  private final static Logger logger = LoggerFactory.getLogger(ZfsUtilsService.class);
  /**
   * Compared by exact match against the upper-cased health values collected in poolHealth, so this
   * state alone makes isAnyPoolDegraded return true.
   */
  public static final String DEGRADED_POOL_STATUS = "DEGRADED";

  public ZfsUtilsService() {
    if(logger.isDebugEnabled()) {
      logger.debug("{} created", getClass().getSimpleName());
    }
  }

  public String createVolumeCommand(String poolName, String volumeName) throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("createVolumeCommand poolName = ''{}'', volumeName = ''{}''", poolName, volumeName);
    }
    if (SystemUtils.IS_OS_UNIX) {
      // The pattern uses {0} and {1} twice, so pool and volume form both the mountpoint and the
      // dataset name; pool tank and volume data give mountpoint=/'tank'/'data' 'tank'/'data',
      // which the shell joins into mountpoint=/tank/data tank/data.
      return  MessageFormat.format("sudo zfs create -o mountpoint=/{0}/{1} {0}/{1}", shellQuote(poolName), shellQuote(volumeName));
    }
    throw buildOsNotSupportedException();
  }

  public String createVolumeCommand(String poolName, String volumeName, int capacityGb) throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("createVolumeCommand poolName = ''{}'', volumeName = ''{}'', capacityGb = ''{}G''", poolName, volumeName, capacityGb);
    }
    if (SystemUtils.IS_OS_UNIX) {
      // The {0,number,#} format prints the size without grouping separators, so 2048 becomes 2048G
      // rather than 2,048G; -s makes the volume sparse and -V creates a block volume instead of a
      // filesystem.
      return MessageFormat.format("sudo zfs create -s -V {0,number,#}G {1}/{2}", capacityGb, shellQuote(poolName), shellQuote(volumeName));
    }
    throw buildOsNotSupportedException();
  }

  public String addMappedLUNToTargetCommand(final String tId, final String lun, final String poolName, final String volumeName) throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("addMappedLUNToTargetCommand tId = ''{}'', lun = ''{}'', poolName = ''{}'', volumeName = ''{}''", tId, lun, poolName, volumeName);
    }
    if (SystemUtils.IS_OS_UNIX) {
      // The backing store is the zvol device node under /dev/zvol, built from the same pool/volume
      // pair that the capacity overload of createVolumeCommand creates.
      return MessageFormat.format("tgtadm --lld iscsi --op new --mode logicalunit --tid {0} --lun {1} --backing-store /dev/zvol/{2}/{3}", shellQuote(tId), shellQuote(lun), shellQuote(poolName), shellQuote(volumeName));
    }
    throw buildOsNotSupportedException();
  }

  public String addISCSIAuthenticationCommand(final String user, final String password) throws AccServerException {
    if(logger.isDebugEnabled()) {
      // Only the log masks the password through Utils.displayPassword; the returned command
      // carries it in plain text inside single quotes.
      logger.debug("addISCSIAuthenticationCommand user = ''{}'', password = ''{}''", user, Utils.displayPassword(password));
    }
    if (SystemUtils.IS_OS_UNIX) {
      return MessageFormat.format("tgtadm --lld iscsi --op new --mode account --user {0} --password {1}", shellQuote(user), shellQuote(password));
    }
    throw buildOsNotSupportedException();
  }

  public String deleteISCSIAuthenticationCommand(String user) throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("deleteISCSIAuthenticationCommand user = ''{}''", user);
    }
    if (SystemUtils.IS_OS_UNIX) {
      return MessageFormat.format("tgtadm --lld iscsi --op delete --mode account --user {0}", shellQuote(user));
    }
    throw buildOsNotSupportedException();
  }

  public String bindUserToAccessLUNCommand(final AclOperationEnum operationEnum, final String tid, final String user) throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("bindUserToAccessLUNCommand operationEnum = ''{}'', tid = ''{}'', user = ''{}''", operationEnum.getCommand(), tid, user);
    }
    if (SystemUtils.IS_OS_UNIX) {
      // The enum's command text goes in unquoted as the --op value, while the target id and user
      // are quoted.
      return MessageFormat.format("tgtadm --lld iscsi --op {0} --mode account --tid {1} --user {2}", operationEnum.getCommand(), shellQuote(tid), shellQuote(user));
    }
    throw buildOsNotSupportedException();
  }

  public String dumpIscsiConfigurationCommand() throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("dumpIscsiConfigurationCommand");
    }
    if (SystemUtils.IS_OS_UNIX) {
      return "tgt-admin --dump";
    }
    throw buildOsNotSupportedException();
  }

  public String addIscsiTargetCommand(final int tId, final String targetName) throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("addIscsiTargetCommand tId = ''{}'', targetName = ''{}''", tId, targetName);
    }
    if (SystemUtils.IS_OS_UNIX) {
      // The int target id is formatted with {0,number,#} so a value such as 1200 stays 1200
      // instead of gaining a grouping comma.
      return MessageFormat.format("tgtadm --lld iscsi --op new --mode target --tid {0,number,#} --targetname {1}", tId, shellQuote(targetName));
    }
    throw buildOsNotSupportedException();
  }

  public String getIscsiTargetsCommand() throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("getIscsiTargetsCommand");
    }
    if (SystemUtils.IS_OS_UNIX) {
      // awk splits each matching line on the text "Target " and prints the two fields joined; for
      // "Target 1: iqn.x" the first field is empty, so the output line is "1: iqn.x".
      return "tgtadm --lld iscsi --op show --mode target | grep Target | awk -F " + "\"Target \"" + " '{print  $1 $2}'";
    }
    throw buildOsNotSupportedException();
  }

  public String changeTargetACLCommand(final AclOperationEnum operationEnum, final String tId, final String initiatorAddress) throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("addACLToTargetCommand tId = ''{}'', initiatorAddress = ''{}''", tId, initiatorAddress);
    }
    if (SystemUtils.IS_OS_UNIX) {
      // Placeholders are used out of order: {2} is the operation text from operationEnum, {0} the
      // quoted target id and {1} the quoted initiator address.
      return MessageFormat.format("tgtadm --lld iscsi --op {2} --mode target --tid {0} --initiator-address {1}", shellQuote(tId), shellQuote(initiatorAddress), operationEnum.getCommand());
    }
    throw buildOsNotSupportedException();
  }

  public String deleteTargetIscsiCommand(String tId) throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("deleteTargetIscsiCommand tId = ''{}''", tId);
    }
    if (SystemUtils.IS_OS_UNIX) {
      return MessageFormat.format("tgtadm --lld iscsi --op delete --mode target --tid {0} --force", shellQuote(tId));
    }
    throw buildOsNotSupportedException();
  }

  public String createSnapshotCommand(final String parentVolumePath, final String snapshotName) throws AccServerException {
    logger.debug("createSnapshotCommand parentVolumePath = ''{}'', snapshotName = ''{}''", parentVolumePath, snapshotName);
    if (SystemUtils.IS_OS_UNIX) {
      // The first character of parentVolumePath is dropped, so "/tank/vol" with snapshot "s1"
      // yields 'tank/vol'@'s1', which the shell reads as tank/vol@s1; an empty path makes
      // substring throw.
      return MessageFormat.format("sudo zfs snapshot {0}@{1}", shellQuote(parentVolumePath.substring(1)) , shellQuote(snapshotName));
    }
    throw buildOsNotSupportedException();
  }

  public String rollbackToSnapshotCommand(final String srcPath) throws AccServerException {
    logger.debug("rollbackToSnapshotCommand srcPath = ''{}''", srcPath);
    if (SystemUtils.IS_OS_UNIX) {
      // Unlike most other dataset paths here, srcPath is used whole, with no leading character
      // removed; zfs rollback -r also destroys snapshots newer than the target.
      return MessageFormat.format("zfs rollback -r {0}", shellQuote(srcPath));
    }
    throw buildOsNotSupportedException();
  }

  public String createVolumeFromSnapshotCommand(final String poolName, final String volumeName, final String snapshotPath) throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("createVolumeFromSnapshotCommand poolName = ''{}'', volumeName = ''{}'', snapshotPath = ''{}''", poolName, volumeName, snapshotPath);
    }
    if (SystemUtils.IS_OS_UNIX) {
      // The snapshot path is passed whole as the clone source, while the new dataset name is built
      // as pool/volume.
      return MessageFormat.format("sudo zfs clone {2} {0}/{1}", shellQuote(poolName), shellQuote(volumeName), shellQuote(snapshotPath));
    }
    throw buildOsNotSupportedException();
  }

  public String createDeepCopyFromSnapshotCommand(final String poolName, final String volumeName, final String snapshotPath, final boolean isEncrypted,final String encryptionFilePath) throws AccServerException {
    logger.debug("createDeepCopyFromSnapshotCommand poolName = ''{}'', volumeName = ''{}'', snapshotPath = ''{}'', isEncrypted = ''{}''", poolName, volumeName, snapshotPath, isEncrypted);
    if (SystemUtils.IS_OS_UNIX) {
      // exec -a renames the send and receive processes to DupPrc<volume>A and DupPrc<volume>B so
      // createDeepCopyForceStopCommand can find them by name; when encrypted, -w sends raw data
      // and receive sets keylocation to the given key file, otherwise both slots become empty
      // strings.
      return MessageFormat.format("exec -a DupPrc{1}A sudo zfs send {3} {2} | exec -a DupPrc{1}B sudo zfs receive {4} {0}/{1}",
          shellQuote(poolName), shellQuote(volumeName), shellQuote(snapshotPath), isEncrypted?"-w":"", isEncrypted?"-o keylocation=file://" + shellQuote(encryptionFilePath):"");
    }
    throw buildOsNotSupportedException();
  }

  public String createDeepCopyForceStopCommand(final String volumeName) throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("createDeepCopyForceStopCommand volumeName = ''{}''", volumeName);
    }
    if (SystemUtils.IS_OS_UNIX) {
      // pkill -f matches the full command line, and the shell joins the quoted volume into the
      // same DupPrc<volume>A/B names set by createDeepCopyFromSnapshotCommand; both halves of the
      // pipe run, so both processes are signalled.
      return MessageFormat.format("sudo pkill -f DupPrc{0}A | sudo pkill -f DupPrc{0}B", shellQuote(volumeName));
    }
    throw buildOsNotSupportedException();
  }

  public String zfsVolumeListCommand() throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("zfsVolumeListCommand");
    }
    if (SystemUtils.IS_OS_UNIX) {
      return "sudo zfs list -H -o name";
    }
    throw buildOsNotSupportedException();
  }

  public String zfsSnapshotListCommand() throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("zfsSnapshotListCommand");
    }
    if (SystemUtils.IS_OS_UNIX) {
      return "sudo zfs list -H -o name -t snapshot";
    }
    throw buildOsNotSupportedException();
  }

  public String deleteSnapshotCommand(final String sourcePath, final boolean deleteRelatedSnapshots) throws AccServerException {
    logger.debug("deleteSnapshotCommand sourcePath = ''{}'', deleteRelatedSnapshots = {}", sourcePath, deleteRelatedSnapshots);
    if (SystemUtils.IS_OS_UNIX) {
      // When deleteRelatedSnapshots is false the flag slot is empty and leaves a double space,
      // which the shell ignores; -r also destroys descendants of the named dataset.
      return MessageFormat.format("zfs destroy {0} {1}", deleteRelatedSnapshots?"-r":"", shellQuote(sourcePath));
    }
    throw buildOsNotSupportedException();
  }

  public String deleteVolumeCommand(final String srcPath, final boolean forceUnmount) throws AccServerException {
    logger.debug("deleteVolumeCommand srcPath = ''{}'', forceUnmount = {}", srcPath, forceUnmount);
    if (SystemUtils.IS_OS_UNIX) {
      // The forceUnmount flag maps to -r, which destroys descendant datasets and snapshots as
      // well; the leading character of srcPath is dropped, as in createSnapshotCommand.
      return MessageFormat.format("sudo zfs destroy {0} {1}", forceUnmount?"-r":"", shellQuote(srcPath.substring(1)));
    }
    throw buildOsNotSupportedException();
  }

  public String shareVolumeCommand(final String srcPath, final String volumeType, final Set<String> ipAddresses) throws AccServerException {
    logger.debug("shareVolumeCommand srcPath = ''{}''", srcPath);
    if (SystemUtils.IS_OS_UNIX) {
      // A volume type containing "MYSQL" adds the sync export option; every other type, blank
      // included, gets the same share options without it.
      if (StringUtils.isNotBlank(volumeType) && volumeType.contains("MYSQL")) {
        return MessageFormat.format("sudo zfs set sharenfs={0} {1}", shellQuote(generateNfsAccessRwPart(ipAddresses) + ",sync,no_root_squash,insecure"), shellQuote(srcPath.substring(1)));
      }
      return MessageFormat.format("sudo zfs set sharenfs={0} {1}", shellQuote(generateNfsAccessRwPart(ipAddresses) + ",no_root_squash,insecure"), shellQuote(srcPath.substring(1)));
    }
    throw buildOsNotSupportedException();
  }


  private String generateNfsAccessRwPart(final Set<String> ipAddresses) {
    return CollectionUtils.isEmpty(ipAddresses) ? "rw=*" : ipAddresses.stream().filter(StringUtils::isNotBlank).collect(Collectors.joining(",rw=", "rw=", ""));
  }

  private static String shellQuote(final String value) {
    // Each embedded single quote is replaced by '\'' (close quote, escaped quote, reopen), so
    // O'Neil becomes 'O'\''Neil'; null goes through String.valueOf and becomes 'null'.
    return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
  }

  public String unshareVolumeCommand(final String srcPath) throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("unshareVolumeCommand volume = ''{}''", srcPath);
    }
    if (SystemUtils.IS_OS_UNIX) {
      // Uses the same leading-character removal as shareVolumeCommand, so the same srcPath
      // switches sharing off for the same dataset.
      return MessageFormat.format("sudo zfs set sharenfs=off {0}", shellQuote(srcPath.substring(1)));
    }
    throw buildOsNotSupportedException();
  }

  public String changeOwnerCommand(final String owner, final String group, final String srcPath) throws AccServerException {
    logger.debug("changeOwnerCommand owner = ''{}'', group = ''{}'', volume = ''{}''", owner, group, srcPath);
    if (SystemUtils.IS_OS_UNIX) {
      // Owner and group are quoted separately around the colon; the shell joins 'u':'g' into u:g,
      // and -R applies ownership to the whole tree.
      return MessageFormat.format("sudo chown -R {0}:{1} {2}", shellQuote(owner), shellQuote(group), shellQuote(srcPath));
    }
    throw buildOsNotSupportedException();
  }

  public String changeModeCommand(final String mode, final String absolutePath) throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("changeModeCommand mode = ''{}'', absolutePath = ''{}''", mode, absolutePath);
    }
    if (SystemUtils.IS_OS_UNIX) {
      return MessageFormat.format("sudo chmod -R {0} {1}", shellQuote(mode), shellQuote(absolutePath));
    }
    throw buildOsNotSupportedException();
  }

  public String promoteVolumeCommand(final String poolName, final String volumeName) throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("promoteVolumeCommand poolName = ''{}'', volumeName = ''{}''", poolName, volumeName);
    }
    if (SystemUtils.IS_OS_UNIX) {
      return MessageFormat.format("sudo zfs promote {0}/{1}", shellQuote(poolName), shellQuote(volumeName));
    }
    throw buildOsNotSupportedException();
  }

  public String poolAndVolumesListCommand() throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("poolAndVolumesListCommand");
    }
    if (SystemUtils.IS_OS_UNIX) {
      return "sudo zfs list";
    }
    throw buildOsNotSupportedException();
  }

  public String disksInformationCommand(boolean isRedHatOrCentos) throws AccServerException {
    logger.debug("disksInformationCommand");
    // Both variants ask lsblk for JSON (-J) with sizes in bytes (-b), no header and devices with
    // major numbers 7 and 11 excluded; only the non-Red Hat variant asks for the PATH column,
    // which is why callers build "/dev/" + name on Red Hat or CentOS.
    return isRedHatOrCentos ? "sudo lsblk -o NAME,TYPE,SIZE,MOUNTPOINT -J -n -e 7,11 -nb" : "sudo lsblk -o NAME,TYPE,SIZE,MOUNTPOINT,PATH -J -e7,11 -nb";
  }

  public String statusPoolCommand(@NotNull String poolName) {
    Objects.requireNonNull(poolName, " name must not be null");
    // A null pool name fails here with NullPointerException, before formatting; it would otherwise
    // be quoted as the literal word 'null'.
    return MessageFormat.format("sudo zpool status {0}", shellQuote(poolName));
  }

  public String getAvailableStorageSpaceInMainPoolCommand() {
    // The pool name is not a parameter: grep keeps every line containing main_pool, header
    // excluded, and awk prints its FREE column.
    return "sudo zpool list -o name,free |grep main_pool |awk '{print $2}'";
  }

  public String reducePoolCommand(@NotNull String poolName, @NotNull String diskName) {
    Objects.requireNonNull(poolName, " name must not be null");
    Objects.requireNonNull(diskName, " name must not be null");
    return MessageFormat.format("sudo zpool remove {0} {1}", shellQuote(poolName), shellQuote(diskName));
  }

  public String expandPoolCommand(@NotNull String poolName, @NotNull Map<String, ZfsDiskType> disksNamesWithTypes) {
    Objects.requireNonNull(poolName, " pool name must not be null");
    Objects.requireNonNull(disksNamesWithTypes, " disks must not be null");
    // Disks marked LOG or CACHE go to their own groups; any other type, null included, counts as a
    // data disk.
    List<String> dataDisks = new ArrayList<>();
    List<String> logDisks = new ArrayList<>();
    List<String> cacheDisks = new ArrayList<>();
    for (Map.Entry<String, ZfsDiskType> entry : disksNamesWithTypes.entrySet()) {
      if (ZfsDiskType.LOG == entry.getValue()) {
        logDisks.add(shellQuote(entry.getKey()));
      } else if (ZfsDiskType.CACHE == entry.getValue()) {
        cacheDisks.add(shellQuote(entry.getKey()));
      } else {
        dataDisks.add(shellQuote(entry.getKey()));
      }
    }
    // With tank, sdb as a plain data disk, sdc as LOG and sdd as CACHE this gives "sudo zpool add
    // 'tank' 'sdb' log 'sdc' cache 'sdd'"; disk order within a group follows map iteration order,
    // and an empty map leaves only the pool name.
    StringBuilder commandBuilder = new StringBuilder("sudo zpool add");
    commandBuilder.append(" ").append(shellQuote(poolName));
    if (!dataDisks.isEmpty()) {
      commandBuilder.append(" ").append(StringUtils.join(dataDisks, " "));
    }
    if (!logDisks.isEmpty()) {
      commandBuilder.append(" ").append("log").append(" ").append(StringUtils.join(logDisks, " "));
    }
    if (!cacheDisks.isEmpty()) {
      commandBuilder.append(" ").append("cache").append(" ").append(StringUtils.join(cacheDisks, " "));
    }
    return commandBuilder.toString();
  }

  private boolean isRootDevice(JsonNode device) {
    boolean result = false;
    // A device without a children array is treated as not holding root.
    ArrayNode children = (ArrayNode)device.get("children");
    if (null != children) {
      for (JsonNode child : children) {
        // Only descendants are checked, recursively: a disk counts as the root device when any
        // partition, or anything nested below one, is mounted at "/".
        if (child.get("mountpoint").asText().equals("/") || isRootDevice(child)) {
                /* this is root */
          result = true;
          break;
        }
      }
    }
    return result;
  }

  private boolean isISCSIDevice(JsonNode device, boolean isRedHatOrCentos) {
    String nameValue = device.get("name").asText();
    // Digits are stripped from the path before the check, so "/dev/zd16" becomes "/dev/zd" and,
    // with name "zd16", the device is treated as a ZFS volume rather than a physical disk.
    String pathValue = isRedHatOrCentos ? "/dev/" + nameValue : device.get("path").asText();
       /* zvol devices (/dev/zdN) are iSCSI-backed */
    return pathValue.replaceAll("\\d+", "").endsWith("/zd") && nameValue.startsWith("zd");
  }

  public List<StorageCapacity> getDisksInformation() throws AccServerException, IOException, InterruptedException {
    List<StorageCapacity> allDisks = new ArrayList<>();
    // The distribution check decides both the lsblk variant and how device paths are built below,
    // so the two must agree.
    boolean isRedHatOrCentos = LinuxDistributive.define().isRedHatOrCentOs();
    List<String> outputList = executeBashCommandToLinesList(disksInformationCommand(isRedHatOrCentos));
    // lsblk may print its JSON across many lines, so the lines are joined without separators
    // before Jackson parses them as one document.
    String outputString = String.join("", outputList);
    JsonNode outputJson = ServerApp.getObjectMapper().readTree(outputString);
    JsonNode allBlockDevices = outputJson.get("blockdevices");
    if ((null != allBlockDevices) && allBlockDevices.isArray()) {
      for (JsonNode device : allBlockDevices) {
        // Only whole disks survive the filter: partitions and other types are skipped, as are
        // disks holding the root filesystem and zvol devices.
        if (device.get("type").asText().equals("disk") && !isRootDevice(device) && !isISCSIDevice(device, isRedHatOrCentos)) {
          String pathValue = isRedHatOrCentos ? "/dev/" + device.get("name").asText() : device.get("path").asText();
          // Size comes from the -b flag as a byte count in text form; Long.parseLong throws on
          // anything else.
          allDisks.add(new StorageCapacity().setName(pathValue).setTotal(Long.parseLong(device.get("size").asText())));
        }
      }
    }
    return allDisks;
  }

  public String snapshotsListCommand() throws AccServerException {
    if (logger.isDebugEnabled()) {
      logger.debug("snapshotsListCommand");
    }
    if (SystemUtils.IS_OS_UNIX) {
      return "sudo zfs list -t snapshot";
    }
    throw buildOsNotSupportedException();
  }

  public String allTypesListCommand() throws AccServerException {
    if (logger.isDebugEnabled()) {
      logger.debug("allTypesListCommand");
    }
    if (SystemUtils.IS_OS_UNIX) {
      return"sudo zfs list -t snapshot,filesystem,volume";
    }
    throw buildOsNotSupportedException();
  }

  public String setCompressionCommand(@NotBlank String compressionMethod, @NotBlank String poolName) throws AccServerException {
    if (logger.isDebugEnabled()) {
      logger.debug("setCompressionCommand compressionMethod = ''{}'', poolName = ''{}''", compressionMethod, poolName);
    }
    if (SystemUtils.IS_OS_UNIX) {
      return "sudo zfs set compress=" + shellQuote(compressionMethod) + " " + shellQuote(poolName);
    }
    throw buildOsNotSupportedException();
  }

  public String getCompressionCommand(@NotBlank String poolName) throws AccServerException {
    if (logger.isDebugEnabled()) {
      logger.debug("getCompressionCommand poolName = ''{}''", poolName);
    }
    if (SystemUtils.IS_OS_UNIX) {
      return "sudo zfs get compression " + shellQuote(poolName);
    }
    throw buildOsNotSupportedException();
  }

  public String getPoolsInformationCommand() throws AccServerException {
    logger.debug("getPoolInformationCommand");
    if (SystemUtils.IS_OS_UNIX) {
      // -H drops the header and separates columns with tabs; -p prints exact byte counts instead
      // of rounded units.
      return "sudo zpool list -o name,size,allocated,free -H -p";
    }
    throw buildOsNotSupportedException();
  }

  public String getPoolHealthCommand(String poolName) throws AccServerException {
    logger.debug("getPoolHealthCommand");
    if (SystemUtils.IS_OS_UNIX) {
      return String.format("zpool list -o name,health %s", shellQuote(poolName));
    }
    throw buildOsNotSupportedException();
  }


  public String getAllPoolHealthCommand() throws AccServerException {
    logger.debug("getPoolHealthCommand");
    if (SystemUtils.IS_OS_UNIX) {
      return "zpool list -o name,health";
    }
    throw buildOsNotSupportedException();
  }

  public List<StorageCapacity> getPoolsInformation() throws AccServerException, IOException, InterruptedException {
    logger.debug("getPoolsInformation");
    List<String> outputList = executeBashCommandToLinesList(getPoolsInformationCommand());
    List<StorageCapacity> result = new ArrayList<>(outputList.size());
    for (String poolInfo : outputList) {
      // Tabs and runs of whitespace are collapsed to single spaces before splitting.
      poolInfo = poolInfo.replaceAll("\\s+", " ");
      List<String> infos = Arrays.asList(poolInfo.split("\\s* \\s*"));
      // For "tank 1000 400 600" the fields map to name tank, total 1000, used 400 and free 600
      // bytes; a line with fewer than four fields throws IndexOutOfBoundsException.
      long used = new Long(infos.get(2));
      long avail = new Long(infos.get(3));
      result.add(new StorageCapacity().setName(infos.get(0)).setTotal(new Long(infos.get(1)))
          .setUsed(used).setUsedGB(com.valnetra.server.utils.SystemUtils.convertDataSizeStringToDouble(used + "", SizeUnit.G))
          .setAvail(avail).setAvailGB(com.valnetra.server.utils.SystemUtils.convertDataSizeStringToDouble(avail + "", SizeUnit.G))
      );
    }
    return result;
  }

  public boolean isAnyPoolDegraded() throws IOException, InterruptedException {
    logger.debug("isAnyPoolDegraded");
    // Only the health values matter here; pool names are discarded.
    Set<String> statuses = new HashSet<>(poolHealth().values());
    return statuses.contains(DEGRADED_POOL_STATUS);
  }

  public Map<String,String> poolHealth() throws IOException, InterruptedException {
    logger.debug("isAnyPoolDegraded");
    // This command is built without -H, so its output starts with a NAME HEALTH header line.
    List<String> outputLines = executeBashCommandToLinesList(getAllPoolHealthCommand());
    Map<String,String> result = new HashMap<>(outputLines.size());
    boolean headerSkipped = false;
    for (String line : outputLines) {
      line = line.trim();
      // The first line, whatever it holds, is taken as the header and skipped.
      if (!headerSkipped) {
        headerSkipped = true;
        continue;
      }
      if (!line.isEmpty()) {
        String []parts = line.split("\\s+");
        if (parts.length >= 2) {
          // Health is upper-cased so it compares against DEGRADED_POOL_STATUS; a pool name seen
          // twice keeps its last value.
          result.put(parts[0], parts[1].toUpperCase());
        }
      }
    }
    return result;
  }

  public List<StorageCapacity> getStorageCapacitiesFromZFS(final String command) throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("getStorageCapacitiesFromZFS command = ''{}''", command);
    }
    try {
      // skip(1) drops the zfs list header; each remaining line must start with at least five
      // space-separated columns read as name, used, avail and refer.
      return executeBashCommandToLinesList(command)
          .stream().skip(1).map(s -> {
            // For "tank/vol  1.5G  10G  96K  /tank/vol" the name is tank/vol, used is 1.5G, avail
            // 10G and refer 96K, each converted once to GB as a double and once to bytes as a
            // long.
            int end = s.indexOf(" ");
            if (-1 == end) {
              throw new RuntimeException(MessageFormat.format("Can not parse Volume/Snapshot Name from string: {0}", s));
            }
            String name = s.substring(0, end);
            s = s.substring(end).trim();
            end = s.indexOf(" ");
            if (-1 == end) {
              throw new RuntimeException(MessageFormat.format("Can not parse Volume/Snapshot Used from string: {0}", s));
            }
            String usedGBString = s.substring(0, end);
            double usedGB = com.valnetra.server.utils.SystemUtils.convertDataSizeStringToDouble(usedGBString, SizeUnit.G);
            long used = (long)com.valnetra.server.utils.SystemUtils.convertDataSizeStringToDouble(usedGBString, SizeUnit.B);
            s = s.substring(end).trim();
            end = s.indexOf(" ");
            if (-1 == end) {
              throw new RuntimeException(MessageFormat.format("Can not parse Volume/Snapshot Avail from string: {0}", s));
            }
            String availString = s.substring(0, end);
            long avail = (long) com.valnetra.server.utils.SystemUtils.convertDataSizeStringToDouble(availString, SizeUnit.B);
            double availGB = com.valnetra.server.utils.SystemUtils.convertDataSizeStringToDouble(availString, SizeUnit.G);
            s = s.substring(end).trim();
            end = s.indexOf(" ");
            // The refer value must be followed by a space, so a line ending right after its fourth
            // column throws here.
            if (-1 == end) {
              throw new RuntimeException(MessageFormat.format("Can not parse Volume/Snapshot Refer from string: {0}", s));
            }
            String referString = s.substring(0, end);
            long refer = (long) com.valnetra.server.utils.SystemUtils.convertDataSizeStringToDouble(referString, SizeUnit.B);
            double referGB = com.valnetra.server.utils.SystemUtils.convertDataSizeStringToDouble(referString, SizeUnit.G);
            return new StorageCapacity()
                .setName(name).setUsedGB(usedGB).setAvailGB(availGB).setReferGB(referGB)
                .setUsed(used).setAvail(avail).setRefer(refer);
          }).collect(Collectors.toList());
    } catch (Exception e) {
      // Parse failures thrown inside the stream, and execution failures, are logged with their
      // stack trace and rethrown wrapped in AccServerException.
      logger.error(ExceptionUtils.getStackTrace(e));
      throw new AccServerException(MessageFormat.format("Exceptions thrown while trying to read Volumes/Snapshots list: {0}", ExceptionUtils.getMessage(e)) , e);
    }
  }

  public StorageCapacity findPoolStorageCapacity(List<StorageCapacity> storageCapacities){
    if(logger.isDebugEnabled()) {
      logger.debug("findPoolStorageCapacity {}", storageCapacities);
    }
    // The first entry, in list order, whose name has no "/" is taken as the pool; without one, a
    // JAX-RS NotFoundException is thrown.
    StorageCapacity pool = storageCapacities.stream().filter(v -> !v.getName().contains("/"))
        .findFirst().orElseThrow(() -> new NotFoundException("Pool not found in zfs"));
    if(logger.isTraceEnabled()) {
      logger.trace("pool: {}", pool);
    }
    return pool;
  }

  public String getDiskIdByName(String diskName)
  {
    // An empty string is returned whenever the listing fails or no link matches.
    String diskId = "";

    List<String> lines = null;
    // ls -la prints each by-id link as "... <id> -> ../../<device>" next to lines such as "total
    // 0".
    String command = "sudo ls -la /dev/disk/by-id";
    try {
      lines = executeBashCommandToLinesList(command);
    }
    catch (Exception e) {
      // if we fail to fetch disks by id return as we cannot match disk
      return diskId;
    }

    if (null != lines) {
      //Let's format the name to be just the disk name i.e. vdb
      int idx = diskName.lastIndexOf("/");
      // "/dev/vdb" is cut to "vdb", matching the final part of each link target.
      if (idx > 0) {
        diskName = diskName.substring(idx +1);
      }
      for (String line : lines) {
        //Lines without a " -> " link, such as "total 0", are skipped
        String curDiskName = "";
        int delimIdx = line.indexOf(" -> ");
        // Lines without " -> " are skipped, since delimIdx is then -1.
        if (delimIdx > 1) {
          curDiskName = line.substring(line.lastIndexOf("/") + 1);
          // Names are compared by the text after the last "/" of the whole line, so when several
          // links point at the same device the first one listed is returned.
          if (curDiskName.equals(diskName)) {
            diskId = line.substring(0, delimIdx);
            // The id is the last space-separated word before " -> ": "lrwxrwxrwx 1 root root 9 Jan
            // 1 00:00 virtio-abc -> ../../vdb" gives "virtio-abc".
            diskId = diskId.substring(diskId.lastIndexOf(" ")+1);
            return diskId;
          }
        }
      }
    }

    return diskId;
  }

  public String getZfsVersionCommand() throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("getZfsVersionCommand");
    }
    if (SystemUtils.IS_OS_UNIX) {
      // With no arguments and no braces or quotes in the pattern, MessageFormat returns the text
      // unchanged.
      return MessageFormat.format("sudo zfs version", new Object[0]);
    }
    throw buildOsNotSupportedException();
  }

  public String getZPoolVersionCommand() throws AccServerException {
    if(logger.isDebugEnabled()) {
      logger.debug("getZPoolVersionCommand");
    }
    if (SystemUtils.IS_OS_UNIX) {
      return MessageFormat.format("sudo zpool version", new Object[0]);
    }
    throw buildOsNotSupportedException();
  }

  private AccServerException buildOsNotSupportedException(){
    // The doubled quotes are MessageFormat's escape for a literal single quote, so the message
    // reads 'Linux' OS is not supported! with the os.name value inside quotes.
    return new AccServerException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
  }

  public void resetNfsServer() throws IOException, InterruptedException {
    logger.debug("Execute reset Nfs server command");
    String command = "sudo systemctl restart nfs-server";
    // The output is logged only when non-empty; the method returns nothing and does not inspect
    // the result.
    String commandOutput = executeBashCommandToString(command, true);
    if (StringUtils.isNotEmpty(commandOutput)) {
      logger.info("Executing command {} results: {}", command, commandOutput);
    }
  }

}
