/*
 * Serves backend log files from a logs directory under the working directory, and keeps per-object
 * operation history records through LogDao. The file methods list the files in that directory,
 * fetch one by name and filter names by the date in the name. The history methods shorten, store,
 * update, query and purge records. Every history read goes through hasPermission, which lets a
 * null AuthInfo or an admin pass and checks volumes and snapshot rights for other callers.
 */
package com.valnetra.server.services;

import com.valnetra.server.dao.LogDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.LogSearchingMethodEnum;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.LogHistory;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.ErrorSeverity;
import com.valnetra.server.model.representation.LogFileShort;
import com.valnetra.server.utils.Utils;
import com.google.inject.Inject;

import java.io.File;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogService {

    private static final Logger logger = LoggerFactory.getLogger(LogService.class);

    /**
     * Resolved against the process working directory, giving "./logs" where the separator is a
     * slash and ".\logs" where it is a backslash.
     */
    public static final String logsDirPath = MessageFormat.format(".{0}logs", File.separator);
    /**
     * Name of the log file currently being written. getLastLog fetches it, and
     * getAllLogFileNamesAfterDate keeps it whatever its name holds.
     */
    private static final String LAST_LOG_FILENAME = "acc_server-backend.log";

    private final LogDao logDao;
    private final VolumeDao volumeDao;
    private final UserPermissionsService userPermissionsService;

    @Inject
    public LogService(LogDao logDao, VolumeDao volumeDao, UserPermissionsService userPermissionsService) {
        this.logDao = logDao;
        this.volumeDao = volumeDao;
        this.userPermissionsService = userPermissionsService;
        logger.debug("{} created", this.getClass().getSimpleName());
    }

    public File getLastLog() throws AccServerException {
        logger.debug("getLastLog");
        return getLogFile(LAST_LOG_FILENAME);
    }

    public List<LogFileShort> getLogFilenamesList() throws AccServerException {
        return getLogFilenamesList(null, null);
    }

    /**
     * column and order go to Utils.sortLogFileShortList unchanged; the no-argument overload passes
     * null for both. Each entry holds only the bare file name and the last-modified time as a
     * local date-time string in the JVM default zone.
     */
    public List<LogFileShort> getLogFilenamesList(String column, String order) throws AccServerException {
        logger.debug("getLogFilenamesList");
        List<LogFileShort> fileList = new ArrayList<>();
        Path path = Paths.get(logsDirPath);

        // if there is no logs directory
        if (!Files.exists(path)) return fileList;

        try {
            // walkFileTree descends into subdirectories, so files nested below logs are listed by
            // bare name beside top-level ones.
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) {

                    if (!Files.isDirectory(filePath)) {
                        long lastModifiedMillis = filePath.toFile().lastModified();
                        Instant instant = Instant.ofEpochMilli(lastModifiedMillis);
                        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
                        fileList.add(new LogFileShort(filePath.getFileName().toString(), localDateTime.toString()));
                    }

                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception ex) {
            // Any failure during the walk discards the partial list and surfaces only the cause's
            // message.
            throw new AccServerException(MessageFormat.format("Error while getting list of archives: {0}", ex.getMessage()));
        }

        Utils.sortLogFileShortList(fileList, column, order);

        return fileList;
    }

    /**
     * The name is joined to logsDirPath. A missing file raises the JAX-RS NotFoundException rather
     * than AccServerException, so callers see a not-found response.
     */
    public File getLogFile(String filename) throws AccServerException {
        logger.debug("getLogFile ''{}''", filename);
        Path path = Paths.get(logsDirPath, filename);

        if (!Files.exists(path)) {
            throw new NotFoundException(MessageFormat.format("Log file does not exist: {0}", path));
        }

        try {
            return path.toFile();
        } catch (Exception ex) {
            throw new AccServerException(MessageFormat.format("Error while getting log file: {0}", ex.getMessage()));
        }
    }


    /**
     * An operation longer than 50 characters is cut to its first 47 plus "...", exactly 50. A
     * 60-character operation keeps characters 0 to 46 and gains the ellipsis, while one of exactly
     * 50 is stored unchanged.
     */
    public void addLogHistory(LogHistory logHistory) {
        if (logHistory.getOperation().length() > 50) {
            logHistory.setOperation(logHistory.getOperation().substring(0, 47) + "...");
        }
        logDao.addLogHistory(logHistory);
    }

    public void updateLogHistoryContent(LogHistory logHistory) {
        logDao.updateLogHistoryContent(logHistory);
    }

    public void updateLogHistoryStatus(LogHistory logHistory) {
        logDao.updateLogHistoryStatus(logHistory);
    }

    public void updateLogHistoryObjectId(String newObjectId, String currObjectId) {
        logDao.updateLogHistoryObjectId(newObjectId, currObjectId);
    }

    /**
     * A caller without permission gets an empty list quietly. A permitted caller whose object has
     * no records gets a WARNING exception instead, so callers must tell the two apart. Any method
     * other than ALL or LAST, null included, is rejected.
     */
    public List<LogHistory> getLogHistory(String objectId, LogSearchingMethodEnum method, AuthInfo authInfo) {
        if (!hasPermission(authInfo, objectId)) {
            return new ArrayList<>();
        }

        List<LogHistory> logHistory;
        if (LogSearchingMethodEnum.ALL == method) {
            logHistory = logDao.getAllLogHistory(objectId);
        } else if (LogSearchingMethodEnum.LAST == method) {
            logHistory = logDao.getLastLogHistory(objectId);
        } else {
            throw new AccServerException("Invalid log searching method");
        }

        if (Objects.isNull(logHistory) || logHistory.isEmpty()) {
            throw new AccServerException("LVM log is empty", ErrorSeverity.WARNING);
        } else {
            return logHistory;
        }
    }

    /**
     * The record is loaded first because the permission check needs its objectId. A missing record
     * and a forbidden one both raise WARNING exceptions with different messages.
     */
    public LogHistory getLogHistoryById(String logHistoryId, AuthInfo authInfo) {
        LogHistory logHistory = logDao.getLogHistoryById(logHistoryId);
        if (Objects.isNull(logHistory)) {
            throw new AccServerException("History logs were not found for provided log history id", ErrorSeverity.WARNING);
        } else if (hasPermission(authInfo, logHistory.getObjectId())) {
            return logHistory;
        } else {
            throw new AccServerException("History logs are not eligible for current user", ErrorSeverity.WARNING);
        }
    }

    public List<LogHistory> getAllHistoryAfterTimeStamp(String objectId, LocalDate date, AuthInfo authInfo) {
        logger.trace("getAllHistoryAfterTimeStamp {}, {}", objectId, date);

        if (!hasPermission(authInfo, objectId)) {
            return new ArrayList<>();
        }

        // The date becomes its midnight start in the JVM default zone, so all records from that
        // day onward qualify.
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.of(date, LocalTime.MIDNIGHT));
        return logDao.getAllLogHistoryWithContentAfterTimestamp(objectId, timestamp);
    }

    /**
     * Only file names are compared, never file times. The date is the text between the first dot
     * and the last underscore, parsed as yyyy-MM-dd; a file dated exactly on the given date is
     * kept.
     */
    public List<String> getAllLogFileNamesAfterDate(LocalDate date) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        return getLogFilenamesList()
                .stream()
                .filter(logFileShort -> {
                    // the current log file is always included
                    if (LAST_LOG_FILENAME.equals(logFileShort.getFile())) {
                        return true;
                    }

                    LocalDate fileDate;
                    try {
                        String dateString = logFileShort
                                .getFile()
                                .substring(logFileShort.getFile().indexOf('.') + 1, logFileShort.getFile().lastIndexOf('_'));

                        fileDate = LocalDate.parse(dateString, formatter);
                    } catch (Exception e) {
                        return false;
                    }
                    return !fileDate.isBefore(date);
                })
                .map(LogFileShort::getFile)
                .collect(Collectors.toList());
    }

    /**
     * Each grouped object id is purged up to midnight of the threshold day, except the first
     * record returned by getAllLogHistory. Which record survives therefore depends on the order
     * the DAO returns.
     */
    public void deleteExpiredLogsByGivenThreshold(LocalDate logExpirationThreshold) {
        List<String> objectIdList = logDao.getAllGrouppedObjectList();
        for (String objectId : objectIdList) {
            //we should not delete last log history
            final List<LogHistory> objectsLogHistory = logDao.getAllLogHistory(objectId);
            String lastHistLogId = objectsLogHistory.get(0).getId();
            Timestamp timestamp = Timestamp.valueOf(LocalDateTime.of(logExpirationThreshold, LocalTime.MIDNIGHT));
            logDao.deleteExpiredLogsByObjectIdExceptLastLog(objectId, lastHistLogId, timestamp);
        }
    }

    /**
     * A null AuthInfo and an admin both pass unchecked. For other users the objectId must name a
     * stored volume. A missing volume is logged and denied, and a type whose isGiVolume is true is
     * always denied. Otherwise the result is the user's snapshot permission on the volume's parent
     * id. VolumeType.valueOf throws IllegalArgumentException for a type string with no matching
     * constant.
     */
    private boolean hasPermission(AuthInfo authInfo, String objectId) {
        if (authInfo != null && !authInfo.isAdmin()) {
            Volume volume = volumeDao.getVolume(objectId);
            if (Objects.isNull(volume)) {
                logger.warn("Could not retrieve volume from DB by id {}", objectId);
                return false;
            } else if (VolumeType.valueOf(volume.getType()).isGiVolume()) {
                return false;
            }
            return userPermissionsService.hasPermissionForSnapshot(authInfo, volume.getParentId());
        }
        return true;
    }
}
