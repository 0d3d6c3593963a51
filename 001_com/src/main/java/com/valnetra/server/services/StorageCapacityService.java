/*
 * Reports storage use and space savings for source databases, the volumes in their trees, and the
 * snapshots of one volume. Capacity records come from awsFsxService when isCloudMode() is true, or
 * from ZFS list commands run through zfsUtilsService otherwise. Each public method reads those
 * records afresh on every call. It matches them to volumes (findDatasetInfo) or snapshots (source
 * path), sums used and refer bytes, and derives percentages with BigDecimal at DECIMAL128
 * precision, rounded to two places. The source-database methods flatten each database's volume
 * tree through getVolumesFromTree before matching.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.OpenZfsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.PoolType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.FsxFileSystem;
import com.valnetra.server.model.OpenZfs;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.StorageCapacity;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeTree;
import com.valnetra.server.model.representation.DiskUsage;
import com.valnetra.server.model.representation.DiskUsageDgt;
import com.valnetra.server.model.representation.SpaceSaving;
import com.valnetra.server.model.representation.SpaceSavingDgt;
import com.valnetra.server.model.representation.StorageCapacityDataset;
import com.valnetra.server.model.representation.StorageCapacityEnvironment;
import com.valnetra.server.model.representation.StorageCapacitySnapshot;
import com.valnetra.server.model.representation.response.GetDatabasesStorageCapacityResponse;
import com.valnetra.server.model.representation.response.GetDatasetsStorageCapacityResponse;
import com.valnetra.server.model.representation.response.GetEnvironmentsStorageCapacityResponse;
import com.valnetra.server.utils.SystemUtils;
import com.valnetra.server.utils.Utils;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless between calls: all per-request data is fetched inside each public method, and the only
 * fields are the injected collaborators below.
 */
public class StorageCapacityService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(StorageCapacityService.class);

    /**
     * Supplies the list of all source databases that the dataset-level reports iterate over.
     */
    private final DaoAgentService daoAgentService;

    /**
     * Used only to look up snapshot records by their source paths in getSnapshotsFromDB.
     */
    private final VolumeDao volumeDao;

    /**
     * Provides the volume tree of a source database and the snapshot list of each volume, which
     * the reports count.
     */
    private final LvmService lvmService;

    /**
     * Local-mode source of capacity records: builds the list commands, parses their output and
     * picks the pool entry.
     */
    private final ZfsUtilsService zfsUtilsService;

    /**
     * Cloud-mode source of volume, snapshot and main-pool capacities, and of the created file
     * systems looked up by root id.
     */
    private final AwsFsxService awsFsxService;

    /**
     * Holds the pool records whose root ids identify which cloud file systems to query.
     */
    private final OpenZfsDao openZfsDao;

    /**
     * Built by Guice injection; the first three arguments are handed to BaseService and the rest
     * are kept for the report methods.
     */
    @Inject
    public StorageCapacityService(ServerAppConfiguration configuration, SettingsService settingsService,
                                  EventService eventService, DaoAgentService daoAgentService, VolumeDao volumeDao,
                                  LvmService lvmService, ZfsUtilsService zfsUtilsService, AwsFsxService awsFsxService,
                                  OpenZfsDao openZfsDao) {

        super(configuration, settingsService, eventService);

        this.daoAgentService = daoAgentService;

        this.volumeDao = volumeDao;

        this.lvmService = lvmService;

        this.zfsUtilsService = zfsUtilsService;

        this.awsFsxService = awsFsxService;
        this.openZfsDao = openZfsDao;

        logger.debug("{} created", getClass().getSimpleName());
    }

    /**
     * Builds one row per source database, plus the space-saving totals across all of them and the
     * disk usage of the main pool. Each byte total is also sent as a formatted size string.
     */
    public GetDatasetsStorageCapacityResponse getDatasetsInfo(AuthInfo authInfo) throws AccServerException {

        if (logger.isDebugEnabled()) {
            logger.debug("getDatasetsInfo");
        }

        logger.trace("get all srcDatabases from db");
        List<SourceDatabase> allSrcDatabases = daoAgentService.getAllSourceDatabases();
        logger.trace("got all srcDatabases from db: {}", allSrcDatabases);

        List<StorageCapacityDataset> datasets = new ArrayList<>(allSrcDatabases.size());

        long totalVirtual = 0L;
        long totalPhysical = 0L;

        // In cloud mode null is passed for the volume list and only the capacity half of each
        // returned pair is kept, so matching to volumes is redone below by findDatasetInfo in both
        // modes.
        List<StorageCapacity> allZFSVolumesStorageCapacity = isCloudMode() ?
                awsFsxService.getVolumesCapacitiesFromFSX(null, getCreatedAwsFileSystemIds()).stream()
                        .map(Pair::getKey)
                        .collect(Collectors.toList()) :
                zfsUtilsService.getStorageCapacitiesFromZFS(zfsUtilsService.poolAndVolumesListCommand());

        for (SourceDatabase srcDatabase : allSrcDatabases) {

            // Every volume in the database's tree is collected, parents and descendants alike,
            // before being matched to capacity records.
            List<Volume> srcDatabaseVolumes = getVolumesFromTree(srcDatabase.getId(), authInfo);
            List<Pair<StorageCapacity, Volume>> srcDatabaseVolumesInfo = findDatasetInfo(allZFSVolumesStorageCapacity, srcDatabaseVolumes);

            // Snapshots are gathered only so their count can be reported for the dataset.
            List<Snapshot> snapshots = new ArrayList<>(srcDatabaseVolumesInfo.size());

            double usedGB = 0d;
            long used = 0L;
            long refer = 0L;

            // Only matched volumes contribute, so a volume with no capacity record adds neither
            // bytes nor snapshots.
            for (Pair<StorageCapacity, Volume> volumeInfo : srcDatabaseVolumesInfo) {
                snapshots.addAll(lvmService.getSnapshots(volumeInfo.getValue().getId()));

                usedGB += volumeInfo.getKey().getUsedGB();
                used += volumeInfo.getKey().getUsed();
                refer += volumeInfo.getKey().getRefer();
            }
            // Ratio is used divided by refer times 100, e.g. used 30 GB and refer 120 GB gives
            // 25.00; it stays 0 unless both sums are positive.
            double ratio = 0d;
            if (used > 0L && refer > 0L) { // TODO Discuss. 'used' can be greater then 'refer'
                ratio = SystemUtils.roundValue(new BigDecimal(used).divide(new BigDecimal(refer), MathContext.DECIMAL128).multiply(new BigDecimal(100), MathContext.DECIMAL128), 2);
            }

            // Refer bytes count as virtual size and used bytes as physical size in the grand
            // totals.
            totalVirtual += refer;
            totalPhysical += used;

            SystemUtils.roundValue(100 - ratio, 2);
            // Saved percent is 100 minus the ratio (25.00 gives 75.00), but it is 0 when no volume
            // of the database matched a capacity record.
            datasets.add(
                    new StorageCapacityDataset()
                            .setId(srcDatabase.getId())
                            .setName(srcDatabase.getName())
                            .setSizeGB(usedGB)
                            .setSizeStr(SystemUtils.formatSize(used))
                            .setRatioPrc(ratio)
                            .setVolumesCnt(srcDatabaseVolumesInfo.size())
                            .setSnapshotsCnt(snapshots.size())
                            .setSavedPrc(
                                    (!srcDatabaseVolumesInfo.isEmpty()) ?
                                            SystemUtils.roundValue(100 - ratio, 2) : 0d
                            )
            );
        }

        // Stays 100 when either total is zero, which includes the case of no source databases at
        // all.
        double savedPrc = 100d;

        // Saved percent is (1 - physical/virtual) * 100, e.g. physical 40 GB over virtual 200 GB
        // gives (1 - 0.2) * 100 = 80.00.
        if (totalPhysical > 0L && totalVirtual > 0L) {
            savedPrc =
                    SystemUtils.roundValue(
                            BigDecimal.ONE
                                    .subtract(new BigDecimal(totalPhysical).divide(new BigDecimal(totalVirtual), MathContext.DECIMAL128), MathContext.DECIMAL128)
                                    .multiply(new BigDecimal(100), MathContext.DECIMAL128),
                            2
                    );
        }

        // Physical above virtual would make the difference negative, so the saved size and saved
        // percent are floored at zero for display.
        long totalDiff = totalVirtual - totalPhysical;
        SpaceSaving spaceSaving = new SpaceSaving()
                .setVirtual(SystemUtils.formatSize(totalVirtual))
                .setPhysical(SystemUtils.formatSize(totalPhysical))
                .setSaved(SystemUtils.formatSize((totalDiff < 0L) ? 0L : totalDiff))
                .setSavedPrc((savedPrc < 0d) ? 0d : savedPrc);


        // The pool is looked up only when some capacity record exists. Cloud mode asks for the
        // main file system's capacity, and local mode picks the pool entry out of the list already
        // read.
        StorageCapacity poolStorageCapacity = null;
        if (!Utils.isEmpty(allZFSVolumesStorageCapacity)) { // TODO Extract to method
            poolStorageCapacity = isCloudMode() ?
                    awsFsxService.getMainPoolStorageCapacity(getCreatedMainAwsFileSystemId()) :
                    zfsUtilsService.findPoolStorageCapacity(allZFSVolumesStorageCapacity);
        }

        DiskUsage diskUsage;

        // With no pool capacity, for example because the list was empty or the main file-system id
        // lookup returned null, all disk figures are reported as zero.
        if (null == poolStorageCapacity) {
            diskUsage = new DiskUsage()
                    .setTotal(SystemUtils.formatSize(0L))
                    .setUsed(SystemUtils.formatSize(0L))
                    .setFree(SystemUtils.formatSize(0L))
                    .setUsedPrc(0d);
        } else {
            long used = poolStorageCapacity.getUsed();
            long avail = poolStorageCapacity.getAvail();

            double usedPrc = 0d;
            // Used percent is used/(used + avail) * 100, e.g. 300 GB used and 700 GB free gives
            // 30.00; it stays 0 unless both values are positive.
            if (used > 0L && avail > 0L) {
                usedPrc = SystemUtils.roundValue(new BigDecimal(used).divide(new BigDecimal(used).add(new BigDecimal(avail), MathContext.DECIMAL128), MathContext.DECIMAL128).multiply(new BigDecimal(100), MathContext.DECIMAL128), 2);
            }

            // Total is reported as used plus available rather than taken from a separate size
            // field.
            diskUsage = new DiskUsage()
                    .setTotal(SystemUtils.formatSize(used + avail))
                    .setUsed(SystemUtils.formatSize(used))
                    .setFree(SystemUtils.formatSize(avail))
                    .setUsedPrc((usedPrc < 0d) ? 0d : usedPrc);
        }

        return new GetDatasetsStorageCapacityResponse()
                .setDatasets(datasets)
                .setSpaceSaving(spaceSaving)
                .setDiskUsage(diskUsage);
    }


    /**
     * Produces the same per-database rows as getDatasetsInfo, without the space-saving totals or
     * disk usage, so callers needing only the rows skip the pool lookup.
     */
    public List<StorageCapacityDataset> getDatasets(AuthInfo authInfo) throws AccServerException {

        if (logger.isDebugEnabled()) {
            logger.debug("getDatasetsInfo");
        }

        logger.trace("get all srcDatabases from db");
        List<SourceDatabase> allSrcDatabases = daoAgentService.getAllSourceDatabases();
        logger.trace("got all srcDatabases from db: {}", allSrcDatabases);

        List<StorageCapacityDataset> datasets = new ArrayList<>(allSrcDatabases.size());

        List<StorageCapacity> allZFSVolumesStorageCapacity = isCloudMode() ?
                awsFsxService.getVolumesCapacitiesFromFSX(null, getCreatedAwsFileSystemIds()).stream()
                        .map(Pair::getKey)
                        .collect(Collectors.toList()) :
                zfsUtilsService.getStorageCapacitiesFromZFS(zfsUtilsService.poolAndVolumesListCommand());

        for (SourceDatabase srcDatabase : allSrcDatabases) {

            List<Volume> srcDatabaseVolumes = getVolumesFromTree(srcDatabase.getId(), authInfo);
            List<Pair<StorageCapacity, Volume>> srcDatabaseVolumesInfo = findDatasetInfo(allZFSVolumesStorageCapacity, srcDatabaseVolumes);

            List<Snapshot> snapshots = new ArrayList<>(srcDatabaseVolumesInfo.size());

            double usedGB = 0d;
            long used = 0L;
            long refer = 0L;

            for (Pair<StorageCapacity, Volume> volumeInfo : srcDatabaseVolumesInfo) {
                snapshots.addAll(lvmService.getSnapshots(volumeInfo.getValue().getId()));

                usedGB += volumeInfo.getKey().getUsedGB();
                used += volumeInfo.getKey().getUsed();
                refer += volumeInfo.getKey().getRefer();
            }
            double ratio = 0d;
            // Same ratio as in getDatasetsInfo, e.g. used 50 over refer 200 gives 25.00 and a
            // saved percent of 75.00.
            if (used > 0L && refer > 0L) { // TODO Discuss. 'used' can be greater then 'refer'
                ratio = SystemUtils.roundValue(new BigDecimal(used).divide(new BigDecimal(refer), MathContext.DECIMAL128).multiply(new BigDecimal(100), MathContext.DECIMAL128), 2);
            }
            datasets.add(
                    new StorageCapacityDataset()
                            .setId(srcDatabase.getId())
                            .setName(srcDatabase.getName())
                            .setSizeGB(usedGB)
                            .setSizeStr(SystemUtils.formatSize(used))
                            .setRatioPrc(ratio)
                            .setVolumesCnt(srcDatabaseVolumesInfo.size())
                            .setSnapshotsCnt(snapshots.size())
                            .setSavedPrc(
                                    (!srcDatabaseVolumesInfo.isEmpty()) ?
                                            SystemUtils.roundValue(100 - ratio, 2) : 0d
                            )
            );
        }

        return datasets;
    }

    /**
     * Returns pool disk usage as raw byte counts instead of formatted strings, using the same pool
     * lookup and percentage as getDatasetsInfo.
     */
    public DiskUsageDgt getDiscUsage() {

        // The full capacity list is read here only to decide whether any pool lookup is attempted.
        List<StorageCapacity> allZFSVolumesStorageCapacity = isCloudMode() ?
                awsFsxService.getVolumesCapacitiesFromFSX(null, getCreatedAwsFileSystemIds()).stream()
                        .map(Pair::getKey)
                        .collect(Collectors.toList()) :
                zfsUtilsService.getStorageCapacitiesFromZFS(zfsUtilsService.poolAndVolumesListCommand());


        StorageCapacity poolStorageCapacity = null;
        if (!Utils.isEmpty(allZFSVolumesStorageCapacity)) { // TODO Extract to method
            poolStorageCapacity = isCloudMode() ?
                    awsFsxService.getMainPoolStorageCapacity(getCreatedMainAwsFileSystemId()) :
                    zfsUtilsService.findPoolStorageCapacity(allZFSVolumesStorageCapacity);
        }

        // A missing pool yields an all-zero result instead of null.
        if (null == poolStorageCapacity) {
            return new DiskUsageDgt()
                    .setTotal(0L)
                    .setUsed(0L)
                    .setFree(0L)
                    .setUsedPrc(0d);
        }
        long used = poolStorageCapacity.getUsed();
        long avail = poolStorageCapacity.getAvail();

        double usedPrc = 0d;
        if (used > 0L && avail > 0L) {
            // Example: used 250 and avail 750 bytes gives 250/1000 * 100 = 25.00.
            usedPrc = SystemUtils.roundValue(new BigDecimal(used).divide(new BigDecimal(used).add(new BigDecimal(avail), MathContext.DECIMAL128), MathContext.DECIMAL128).multiply(new BigDecimal(100), MathContext.DECIMAL128), 2);
        }

        return new DiskUsageDgt()
                .setTotal(used + avail)
                .setUsed(used)
                .setFree(avail)
                .setUsedPrc(usedPrc);
    }


    /**
     * Computes only the grand space-saving totals over all source databases, as raw byte counts,
     * by repeating the matching done in getDatasetsInfo.
     */
    public SpaceSavingDgt getSpaceSaving(AuthInfo authInfo) {
        List<SourceDatabase> allSrcDatabases = daoAgentService.getAllSourceDatabases();
        logger.trace("got getSpaceSaving from db: {}", allSrcDatabases);

        List<StorageCapacityDataset> datasets = new ArrayList<>(allSrcDatabases.size());

        long totalVirtual = 0L;
        long totalPhysical = 0L;

        List<StorageCapacity> allZFSVolumesStorageCapacity = isCloudMode() ?
                awsFsxService.getVolumesCapacitiesFromFSX(null, getCreatedAwsFileSystemIds()).stream()
                        .map(Pair::getKey)
                        .collect(Collectors.toList()) :
                zfsUtilsService.getStorageCapacitiesFromZFS(zfsUtilsService.poolAndVolumesListCommand());

        for (SourceDatabase srcDatabase : allSrcDatabases) {

            List<Volume> srcDatabaseVolumes = getVolumesFromTree(srcDatabase.getId(), authInfo);
            List<Pair<StorageCapacity, Volume>> srcDatabaseVolumesInfo = findDatasetInfo(allZFSVolumesStorageCapacity, srcDatabaseVolumes);

            long used = 0L;
            long refer = 0L;

            // Only sums are needed here, so snapshots are not fetched for each volume.
            for (Pair<StorageCapacity, Volume> volumeInfo : srcDatabaseVolumesInfo) {
                used += volumeInfo.getKey().getUsed();
                refer += volumeInfo.getKey().getRefer();
            }

            totalVirtual += refer;
            totalPhysical += used;
        }
        // Defaults to 100 when either total is zero; otherwise e.g. physical 10 over virtual 40
        // gives 75.00.
        double savedPrc = 100d;
        if (totalPhysical > 0L && totalVirtual > 0L) {
            savedPrc = SystemUtils.roundValue(
                    BigDecimal.ONE
                            .subtract(new BigDecimal(totalPhysical).divide(new BigDecimal(totalVirtual), MathContext.DECIMAL128), MathContext.DECIMAL128)
                            .multiply(new BigDecimal(100), MathContext.DECIMAL128),
                    2);
        }

        // Negative savings (physical above virtual) are reported as zero below, and so is a
        // negative percentage.
        long saved = totalVirtual - totalPhysical;

        return new SpaceSavingDgt()
                .setVirtual(totalVirtual)
                .setPhysical(totalPhysical)
                .setSaved(saved < 0 ? 0 : saved)
                .setSavedPrc(savedPrc < 0 ? 0d : savedPrc);
    }

    /**
     * Reports each volume in one source database's tree with its own size, ratio, saved percent
     * and snapshot count, plus the totals over those volumes.
     */
    public GetEnvironmentsStorageCapacityResponse getEnvironmentsInfo(String srcDatabaseId, AuthInfo authInfo) throws AccServerException {

        if (logger.isDebugEnabled()) {
            logger.debug("getEnvironments srcDbId = ''{}''", srcDatabaseId);
        }

        List<Volume> volumes = getVolumesFromTree(srcDatabaseId, authInfo);
        List<Pair<StorageCapacity, Volume>> volumesInfo;
        // In cloud mode the volumes are passed to awsFsxService, which returns the capacity-volume
        // pairs itself. Locally the full ZFS listing is matched through findDatasetInfo.
        if (isCloudMode()) {
            volumesInfo = awsFsxService.getVolumesCapacitiesFromFSX(volumes, getCreatedAwsFileSystemIds());
        } else {
            List<StorageCapacity> volumesStorageCapacity = zfsUtilsService.getStorageCapacitiesFromZFS(zfsUtilsService.poolAndVolumesListCommand());
            volumesInfo = findDatasetInfo(volumesStorageCapacity, volumes);
        }

        List<StorageCapacityEnvironment> environments = new ArrayList<>(volumesInfo.size());

        long totalVirtual = 0L;
        long totalPhysical = 0L;
        for (Pair<StorageCapacity, Volume> volumeInfo : volumesInfo) {

            // Snapshots are fetched per volume only to report their count.
            List<Snapshot> snapshots = lvmService.getSnapshots(volumeInfo.getValue().getId());

            double usedGB = volumeInfo.getKey().getUsedGB();
            long used = volumeInfo.getKey().getUsed();
            String usedToDisplay = SystemUtils.formatSize(used);
            long refer = volumeInfo.getKey().getRefer();

            double ratio = 0d;
            // Per-volume ratio, e.g. used 8 GB over refer 32 GB gives 25.00 and therefore 75.00
            // saved.
            if (used > 0L && refer > 0L) { // TODO Discuss. 'used' can be greater then 'refer'
                ratio = SystemUtils.roundValue(new BigDecimal(used).divide(new BigDecimal(refer), MathContext.DECIMAL128).multiply(new BigDecimal(100), MathContext.DECIMAL128), 2);
            }

            // When used exceeds refer the ratio passes 100, so the saved percent is floored at
            // zero in the row below.
            double savedPrc = SystemUtils.roundValue(100 - ratio, 2);
            environments.add(
                    new StorageCapacityEnvironment()
                            .setId(volumeInfo.getValue().getId())
                            .setName(volumeInfo.getValue().getName())
                            .setType(volumeInfo.getValue().getType())
                            .setSizeGB(usedGB)
                            .setSizeStr(usedToDisplay)
                            .setRatioPrc(ratio)
                            .setSnapshotsCnt(snapshots.size())
                            .setSavedPrc((savedPrc < 0d) ? 0d : savedPrc)
            );

            // Totals include every matched volume, whether or not it has snapshots.
            totalVirtual += refer;
            totalPhysical += used;
        }

        // Stays 100 when nothing matched or either total is zero.
        double savedPrc = 100d;

        if (totalPhysical > 0L && totalVirtual > 0L) {
            savedPrc =
                    SystemUtils.roundValue(
                            BigDecimal.ONE
                                    .subtract(new BigDecimal(totalPhysical).divide(new BigDecimal(totalVirtual), MathContext.DECIMAL128), MathContext.DECIMAL128)
                                    .multiply(new BigDecimal(100), MathContext.DECIMAL128),
                            2);
        }

        long totalDiff = totalVirtual - totalPhysical;
        SpaceSaving spaceSaving = new SpaceSaving()
                .setVirtual(SystemUtils.formatSize(totalVirtual))
                .setPhysical(SystemUtils.formatSize(totalPhysical))
                .setSaved(SystemUtils.formatSize((totalDiff < 0L) ? 0L : totalDiff))
                .setSavedPrc((savedPrc < 0d) ? 0d : savedPrc);

        return new GetEnvironmentsStorageCapacityResponse()
                .setEnvironments(environments)
                .setSpaceSaving(spaceSaving);
    }

    /**
     * Lists the snapshots whose parent is volumeId, with per-snapshot savings and totals; in local
     * mode all snapshots are listed first and then filtered here.
     */
    public GetDatabasesStorageCapacityResponse getDatabasesInfo(String volumeId) throws AccServerException {

        if (logger.isDebugEnabled()) {
            logger.debug("getDatabasesInfo volumeId = ''{}''", volumeId);
        }

        // Cloud mode asks only for this volume's snapshots, while the local listing covers every
        // snapshot on the system.
        List<StorageCapacity> snapshotsStorageCapacity = isCloudMode() ?
                awsFsxService.getSnapshotsCapacitiesFromFSX(volumeId) :
                zfsUtilsService.getStorageCapacitiesFromZFS(zfsUtilsService.snapshotsListCommand());

        // The database lookup uses the names of the capacity records as source paths.
        List<Snapshot> snapshotsFromDB = getSnapshotsFromDB(snapshotsStorageCapacity);

        List<Pair<StorageCapacity, Snapshot>> snapshotsInfo = new ArrayList<>(snapshotsStorageCapacity.size());

        // A snapshot is kept only if its parent is volumeId and some capacity record's name equals
        // its source path. Snapshots without a match are dropped, and the first equal record in
        // list order wins.
        for (Snapshot snapshot : snapshotsFromDB) {
            if (snapshot.getParentId().equals(volumeId)) {
                snapshotsStorageCapacity.stream()
                        .filter(sc -> sc.getName().equals(snapshot.getSourcePath()))
                        .findFirst()
                        .ifPresent(
                                sc -> snapshotsInfo.add(Pair.of(sc, snapshot))
                        );
            }
        }

        List<StorageCapacitySnapshot> snapshots = new ArrayList<>(snapshotsInfo.size());

        long totalVirtual = 0L;
        long totalPhysical = 0L;

        for (Pair<StorageCapacity, Snapshot> snapshotInfo : snapshotsInfo) {
            double usedGB = snapshotInfo.getKey().getUsedGB();
            String usedToDisplay = SystemUtils.formatSize(snapshotInfo.getKey().getUsed());
            long used = snapshotInfo.getKey().getUsed();
            long refer = snapshotInfo.getKey().getRefer();

            // Per-snapshot saved percent is (1 - used/refer) * 100, e.g. used 5 GB and refer 50 GB
            // gives 90.00; it defaults to 100 unless both values are positive.
            double savedPrc = 100d;
            if (used > 0L && refer > 0L) {
                savedPrc = SystemUtils.roundValue(BigDecimal.ONE
                        .subtract(
                                new BigDecimal(used).divide(new BigDecimal(refer), MathContext.DECIMAL128),
                                MathContext.DECIMAL128
                        )
                        .multiply(new BigDecimal(100), MathContext.DECIMAL128), 2);
            }

            // The creation time is taken from the database record, not from the capacity record.
            snapshots.add(
                    new StorageCapacitySnapshot()
                            .setId(snapshotInfo.getValue().getId())
                            .setName(snapshotInfo.getValue().getName())
                            .setTimestamp(Utils.convertTimestampToString(snapshotInfo.getValue().getCreatedAt().getTime()))
                            .setSizeGB(usedGB)
                            .setSizeStr(usedToDisplay)
                            .setSavedPrc((savedPrc < 0d) ? 0d : savedPrc)
            );

            // Snapshot refer and used bytes feed the virtual and physical totals just as volumes
            // do elsewhere.
            totalVirtual += refer;
            totalPhysical += used;
        }

        double savedPrc = 100d;

        // Same totals formula, e.g. physical 20 over virtual 80 gives 75.00.
        if (totalPhysical > 0L && totalVirtual > 0L) {
            savedPrc =
                    SystemUtils.roundValue(
                            BigDecimal.ONE
                                    .subtract(new BigDecimal(totalPhysical).divide(new BigDecimal(totalVirtual), MathContext.DECIMAL128), MathContext.DECIMAL128)
                                    .multiply(new BigDecimal(100), MathContext.DECIMAL128),
                            2);
        }

        long totalDiff = totalVirtual - totalPhysical;
        SpaceSaving spaceSaving = new SpaceSaving()
                .setVirtual(SystemUtils.formatSize(totalVirtual))
                .setPhysical(SystemUtils.formatSize(totalPhysical))
                .setSaved(SystemUtils.formatSize((totalDiff < 0L) ? 0L : totalDiff))
                .setSavedPrc((savedPrc < 0d) ? 0d : savedPrc);

        return new GetDatabasesStorageCapacityResponse()
                .setSnapshots(snapshots)
                .setSpaceSaving(spaceSaving);
    }

    /**
     * Maps capacity records to snapshot rows by using each record's name as a source path. It
     * returns whatever the DAO finds even when the counts differ.
     */
    private List<Snapshot> getSnapshotsFromDB(List<StorageCapacity> snapshotsStorageCapacity) {

        if (logger.isDebugEnabled()) {
            logger.debug("getSnapshotsFromDB {}", snapshotsStorageCapacity);
        }

        List<String> srcPaths = snapshotsStorageCapacity.stream().map(StorageCapacity::getName).collect(Collectors.toList());

        if (logger.isTraceEnabled()) {
            logger.trace("get snapshots from db by srcPaths: {}", srcPaths);
        }
        List<Snapshot> snapshots = volumeDao.getSnapshotsBySrcPaths(srcPaths);
        if (logger.isTraceEnabled()) {
            logger.trace("got snapshots from db: {}", snapshots);
        }

        // The count check only logs a warning; mismatched entries are left for the caller's
        // pairing step to drop.
        if (snapshots.size() != snapshotsStorageCapacity.size()) {
            logger.warn("Database's snapshots do not correspond to ZFS's snapshots: {}, {}", snapshots, snapshotsStorageCapacity);
        }

        return snapshots;
    }

    /**
     * Flattens the source database's volume tree into a list so that callers can match every
     * volume, at any depth, against capacity records.
     */
    private List<Volume> getVolumesFromTree(String srcDbId, AuthInfo authInfo) {

        if (logger.isDebugEnabled()) {
            logger.debug("getVolumesFromTree srcDbId = ''{}''", srcDbId);
        }
        List<VolumeTree> volumesTree = lvmService.getVolumesTree(srcDbId, authInfo);

        List<Volume> volumes = new ArrayList<>();
        collectVolumesFromTreeToList(volumesTree, volumes);

        return volumes;
    }

    /**
     * Walks depth-first, adding each node before its children, e.g. root A with child B (which has
     * child C) and child D yields A, B, C, D. Each VolumeTree node is itself added as a Volume.
     */
    private void collectVolumesFromTreeToList(List<VolumeTree> volumesTree, List<Volume> result) {

        if (logger.isDebugEnabled()) {
            logger.debug("collectVolumesFromTreeToList {}, {}", volumesTree, result);
        }
        for (VolumeTree volumeTree : volumesTree) {
            result.add(volumeTree);
            collectVolumesFromTreeToList(volumeTree.getChildren(), result);
        }
    }

    /**
     * Pairs each volume with at most one capacity record, the first match in list order. Volumes
     * without a source path or without any match are omitted, so the result can be shorter than
     * the input.
     */
    private List<Pair<StorageCapacity, Volume>> findDatasetInfo(List<StorageCapacity> storageCapacities, List<Volume> volumes) {
        if (logger.isDebugEnabled()) {
            logger.debug("findDatasetInfo {}, {}", storageCapacities, volumes);
        }

        List<Pair<StorageCapacity, Volume>> result = new ArrayList<>(volumes.size());


        for (Volume volume : volumes) {
            // In cloud mode a record matches when its name is a prefix of the volume's source
            // path, so list order decides the match when several names are prefixes.
            if (isCloudMode()) {
                storageCapacities.stream()
                        .filter(storageCapacity -> null != volume.getSourcePath() && volume.getSourcePath().startsWith(storageCapacity.getName()))
                        .findFirst()
                        .ifPresent(storageCapacity -> result.add(Pair.of(storageCapacity, volume)));
            } else if (null != volume.getSourcePath()) {
                // Locally the record name must contain a slash, which excludes names without one,
                // and the source path must equal the name with a leading slash, e.g. name
                // tank/vol1 matches source path /tank/vol1.
                storageCapacities.stream()
                        .filter(storageCapacity -> storageCapacity.getName().contains("/") && volume.getSourcePath().equals("/" + storageCapacity.getName()))
                        .findFirst()
                        .ifPresent(storageCapacity -> result.add(Pair.of(storageCapacity, volume)));
            }

        }

        if (logger.isTraceEnabled()) {
            logger.trace("found info: {}", result);
        }

        return result;
    }

    /**
     * Turns the root ids of all stored pool records into cloud file-system ids. Any failure is
     * logged and yields an empty list, so the capacity lookups that use it still go ahead.
     */
    private List<String> getCreatedAwsFileSystemIds() {
        // Collecting into a set means duplicate root ids are queried only once.
        Set<String> createdRootVolumeIds = openZfsDao.getAllOpenZfs().stream()
                .map(OpenZfs::getRootId).collect(Collectors.toSet());
        try {
            return  awsFsxService.getCreatedFsxOpenZfsFileSystems(createdRootVolumeIds)
                    .stream()
                    .map(FsxFileSystem::getFileSystemId)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("Could not obtain list of created FSX file systems from AWS due to error", e);
            return Collections.emptyList();
        }

    }
    /**
     * Finds the file-system id of the pool record whose type is MAIN. It returns null when no such
     * record exists, when none of the created file systems has that root, or when any call fails.
     */
    private String getCreatedMainAwsFileSystemId() {
        try {
            // findAny is used, so if several records are marked MAIN, any one of them may be
            // chosen.
            Optional<String> rootVolumeId = openZfsDao.getAllOpenZfs().stream()
                    .filter(z -> z.getType().equals(PoolType.MAIN.name()))
                    .map(OpenZfs::getRootId)
                    .findAny();
            if (!rootVolumeId.isPresent()) {
                logger.warn("Could not retrieve main ZFS pool");
                return null;
            }
            // The exception for a missing file system is thrown inside the try, so the catch below
            // logs it and returns null instead of propagating it.
            return awsFsxService.getCreatedFsxOpenZfsFileSystems(Sets.newHashSet(rootVolumeId.get()))
                    .stream()
                    .map(FsxFileSystem::getFileSystemId)
                    .findAny()
                    .orElseThrow(() -> new AccServerException("Could not get FileSystemId in AWS"));

        } catch (Exception e) {
            logger.error("Could not obtain list of created FSX file systems from AWS due to error", e);
            return null;
        }
    }
}
