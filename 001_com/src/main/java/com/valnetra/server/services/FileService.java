/*
 * Serves files from a DOWNLOADS directory under the working directory, and builds a diagnostic zip
 * for a volume or VDB. zipLogs first resolves the given ID to a volume, its optional VDB, the
 * source database of the top volume, the destination home and at most one agent. It then gathers
 * the matching events, stored log history, server log file names and a masked JSON configuration,
 * plus the agent's logs when they can be fetched, and hands them all to ZipAuditService. The
 * finished zip is moved to a temp file, and the returned stream deletes that file when closed.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.EventDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.NotFoundException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.LogHistory;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File downloads from ./DOWNLOADS and the diagnostic zip of a volume (server logs, stored logs, events,
 * configuration of the volume and the logs of its agent).
 */
@Singleton
public class FileService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(FileService.class);

    public static final String DOWNLOADS_DIR = "DOWNLOADS";
    private static final DateTimeFormatter EVENT_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String MASK = "********";
    /**
     * find() matches anywhere in the name, ignoring case, so "dbPassword", "apiKey" and "sasUrl"
     * all match, as does any name that merely contains "key".
     */
    private static final Pattern SECRET_FIELD = Pattern.compile("(?i)password|secret|token|key|sas");

    private final LogService logService;
    private final ZipAuditService zipAuditService;
    private final EventDao eventDao;
    private final VolumeDao volumeDao;
    private final DaoAgentService daoAgentService;
    private final HttpUtilsService httpUtilsService;

    @Inject
    public FileService(ServerAppConfiguration configuration, SettingsService settingsService, EventService eventService,
                       LogService logService, ZipAuditService zipAuditService, EventDao eventDao, VolumeDao volumeDao,
                       DaoAgentService daoAgentService, HttpUtilsService httpUtilsService) {
        super(configuration, settingsService, eventService);
        this.logService = logService;
        this.zipAuditService = zipAuditService;
        this.eventDao = eventDao;
        this.volumeDao = volumeDao;
        this.daoAgentService = daoAgentService;
        this.httpUtilsService = httpUtilsService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    public InputStream downloadFile(String filename) throws IOException {
        logger.debug("downloadFile ''{}''", filename);
        Path downloadsDir = Paths.get(DOWNLOADS_DIR).toAbsolutePath().normalize();
        // Normalizing after resolve collapses "..", so "../conf.yml" ends up outside downloadsDir
        // and fails the check below. An empty name resolves to the directory itself, which the
        // equals test rejects.
        Path file = downloadsDir.resolve(filename).normalize();
        if (!file.startsWith(downloadsDir) || file.equals(downloadsDir)) {
            throw new IllegalArgumentException("Invalid file name: " + filename);
        }
        // A directory or a missing path gives NotFoundException. The caller owns the returned
        // stream and must close it.
        if (!Files.isRegularFile(file)) {
            throw new NotFoundException(MessageFormat.format("File ''{0}'' was not found in {1}", filename, DOWNLOADS_DIR));
        }
        return Files.newInputStream(file);
    }

    /**
     * Packs the diagnostic files of a GI or VDB volume from the given date on. The stream removes its file when closed.
     */
    public synchronized InputStream zipLogs(String objectId, LocalDate fromDate, AuthInfo authInfo) throws IOException {
        logger.debug("zipLogs objectId = ''{}'', fromDate = {}", objectId, fromDate);
        // objectId may be a VDB ID or a volume ID. Two VDB lookups are tried before objectId is
        // treated as the volume ID itself.
        Vdb vdb = volumeDao.getVdb(objectId);
        if (vdb == null) {
            vdb = volumeDao.getVolumeVdb(objectId);
        }
        Volume volume = volumeDao.getVolume(vdb != null ? vdb.getVolumeId() : objectId);
        if (volume == null) {
            throw new NotFoundException(MessageFormat.format("Volume or VDB with ID ''{0}'' was not found", objectId));
        }

        Volume topVolume = volumeDao.getTopVolume(volume.getId());
        // The source database comes from the top volume's parent, while the destination home
        // exists only when a VDB was found.
        SourceDatabase sourceDatabase = topVolume == null ? null : daoAgentService.getSourceDatabase(topVolume.getParentId());
        DstDBHome dstDBHome = vdb == null ? null : daoAgentService.getDstDbHome(vdb.getDstDbHomeId());

        // When both are known, the target agent of the destination home wins over the source
        // agent.
        Agent agent = null;
        if (dstDBHome != null) {
            agent = daoAgentService.getTargetAgent(dstDBHome.getDstAgentId());
        } else if (sourceDatabase != null) {
            agent = daoAgentService.getSourceAgent(sourceDatabase.getAgentId());
        }

        String objectName = vdb != null ? vdb.getName() : volume.getName();
        // The window runs from midnight of fromDate to one minute past now. Events are kept only
        // if their object is the VDB name or the volume name; with no VDB, both tests compare
        // against the volume name.
        List<Event> events = eventDao.getEventsBetweenDates(
                        fromDate.atStartOfDay().format(EVENT_DATE_FORMATTER),
                        LocalDateTime.now().plusMinutes(1).format(EVENT_DATE_FORMATTER)).stream()
                .filter(e -> Objects.equals(objectName, e.getObject()) || Objects.equals(volume.getName(), e.getObject()))
                .collect(Collectors.toList());
        List<LogHistory> logs = logService.getAllHistoryAfterTimeStamp(volume.getId(), fromDate, authInfo);
        List<String> files = logService.getAllLogFileNamesAfterDate(fromDate);
        String config = buildConfiguration(volume, vdb, sourceDatabase, dstDBHome, agent);

        String agentName = null;
        InputStream agentLogs = null;
        if (agent != null) {
            // Any failure here is only logged, and the zip is still built without agent logs.
            try {
                agent.setProperties(getPropertiesForAgent(agent.getClass()));
                agentLogs = httpUtilsService.getAgentLogs(agent, fromDate);
                // Characters other than letters, digits, dot, underscore and hyphen become
                // underscores, so "db host/1" gives "agent_db_host_1".
                agentName = "agent_" + agent.getName().replaceAll("[^A-Za-z0-9._-]", "_");
            } catch (Exception e) {
                logger.warn("Could not get the logs of agent {}: {}", agent.getName(), e.getMessage());
            }
        }

        String zipFilePath = zipAuditService.packZip(events, logs, files, config, agentName, agentLogs);
        Path tempFile = Files.createTempFile("valnetra-logs-", ".zip");
        // createTempFile has already made an empty file at tempFile, so REPLACE_EXISTING is needed
        // for the move to succeed.
        Files.move(Paths.get(zipFilePath), tempFile, StandardCopyOption.REPLACE_EXISTING);
        return new FilterInputStream(Files.newInputStream(tempFile)) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    // In the finally block, the temp file is removed even when closing the
                    // underlying stream throws.
                    Files.deleteIfExists(tempFile);
                }
            }
        };
    }

    /**
     * Returns pretty-printed JSON built with the inherited mapper. The volume is always included,
     * and the VDB, source database and destination home only when non-null. The agent is reduced
     * to five plain fields rather than serialized whole.
     */
    private String buildConfiguration(Volume volume, Vdb vdb, SourceDatabase sourceDatabase, DstDBHome dstDBHome, Agent agent) {
        ObjectNode config = mapper.createObjectNode();
        config.set("volume", mapper.valueToTree(volume));
        if (vdb != null) {
            config.set("vdb", mapper.valueToTree(vdb));
        }
        if (sourceDatabase != null) {
            config.set("sourceDatabase", mapper.valueToTree(sourceDatabase));
        }
        if (dstDBHome != null) {
            config.set("dstDbHome", mapper.valueToTree(dstDBHome));
        }
        if (agent != null) {
            config.set("agent", mapper.createObjectNode()
                    .put("id", agent.getId())
                    .put("name", agent.getName())
                    .put("host", agent.getHost())
                    .put("port", agent.getPort())
                    .put("type", agent.getClass().getSimpleName()));
        }
        maskSecrets(config);
        return config.toPrettyString();
    }

    /**
     * Walks objects and arrays recursively and changes the tree in place. Only non-null scalar
     * values under a matching name are replaced by MASK, so {"sasToken":"abc","port":1521} becomes
     * {"sasToken":"********","port":1521}. An object-valued field named "keys" is descended into
     * rather than replaced.
     */
    private static void maskSecrets(JsonNode node) {
        if (node instanceof ObjectNode) {
            ObjectNode objectNode = (ObjectNode) node;
            // The names are copied first so the object is not modified while its own field
            // iterator is still in use.
            List<String> fieldNames = new ArrayList<>();
            objectNode.fieldNames().forEachRemaining(fieldNames::add);
            for (String fieldName : fieldNames) {
                JsonNode value = objectNode.get(fieldName);
                // Numbers and booleans under a secret name are masked too and become the string
                // MASK. A null value stays null.
                if (value.isValueNode() && !value.isNull() && SECRET_FIELD.matcher(fieldName).find()) {
                    objectNode.put(fieldName, MASK);
                } else {
                    maskSecrets(value);
                }
            }
        } else if (node != null && node.isArray()) {
            node.forEach(FileService::maskSecrets);
        }
    }
}
