/*
 * Bundles diagnostic material into one zip archive named output.zip in the working directory and
 * returns that name. Through a shared ZipOutputStream, packZip writes the requested log files,
 * then the events text, the config text, the serialized stored logs and finally the agent log
 * stream. resolveLogFilePath keeps the requested files inside the logs directory.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.LogHistory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipAuditService {
    private static final Logger logger = LoggerFactory.getLogger(ZipAuditService.class);
    private final ObjectMapper mapper = ServerApp.getObjectMapper();

    public String packZip(List<Event> events, List<LogHistory> logs, List<String> files, String config, String agentName, InputStream agentLogs) {
        String zipFilePath = "output.zip";

        try (var fos = new FileOutputStream(zipFilePath); var zos = new ZipOutputStream(fos)) {
            // A file that fails, including one rejected by the path check or one whose base name
            // repeats an earlier entry, is logged and skipped, and the rest of the archive is
            // still written.
            files.forEach(filePath -> {
                try {
                    addFileToZip(resolveLogFilePath(filePath), zos);
                } catch (IOException ioException) {
                    logger.warn("Couldn't add file to zip archive", ioException);
                }
            });
            if (!events.isEmpty()) {
                // Events are joined with --- as the separator, so events A and B become A---B in
                // events.txt.
                var allEvents = events.stream()
                        .map(Event::toEmailText)
                        .collect(Collectors.joining("---"));
                addStringsToZip("events", allEvents, zos);
            }
            addStringsToZip("config", config, zos);
            if (!logs.isEmpty()) {
                // Log records that Jackson can't serialize become null and are filtered out, so
                // they are dropped instead of failing the archive.
                var daoLogs = logs.stream()
                        .map(l -> {
                            try { return mapper.writeValueAsString(l); }
                            catch (JsonProcessingException jsonException) {
                                logger.warn("Couldn't add LogHistory to zip archive: {}", l, jsonException);
                            }
                            return null;
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.joining("---"));
                addStringsToZip("storedLogs", daoLogs, zos);
            }
            if (agentName != null) {
                addInputStreamAsFileToZip(agentName, agentLogs, zos);
            }
        } catch (IOException exception) {
            throw new AccServerException("Couldn't add files to zip archive", exception);
        }
        return zipFilePath;
    }

    private String resolveLogFilePath(String fileName) throws IOException {
        String baseDirPath = LogService.logsDirPath + File.separator;
        String filePath = baseDirPath + fileName;
        // Both paths are canonicalized so that .. segments and symbolic links are resolved before
        // the containment check. For example, ../conf/app.yml ends up outside the logs directory
        // and is rejected, and so is the directory itself. Path.startsWith compares whole name
        // components, so a sibling directory named logs2 does not count as inside logs.
        var baseDir = new File(baseDirPath).getCanonicalFile().toPath();
        var resolved = new File(filePath).getCanonicalFile().toPath();
        if (!resolved.startsWith(baseDir) || resolved.equals(baseDir)) {
            throw new IOException("File is not located in the logs directory: " + fileName);
        }
        return filePath;
    }

    private void addFileToZip(String filePath, ZipOutputStream zos) throws IOException {
        var file = new File(filePath);

        var fis = new FileInputStream(file);
        // Only the base name becomes the entry name, so subdirectories are flattened.
        zos.putNextEntry(new ZipEntry(file.getName()));

        byte[] bytes = new byte[1024];
        int length;
        while ((length = fis.read(bytes)) >= 0) {
            zos.write(bytes, 0, length);
        }

        zos.closeEntry();
        fis.close();
    }

    private void addInputStreamAsFileToZip(String sourceName, InputStream ins, ZipOutputStream zos) throws IOException {
        // The agent stream is stored under the agent name with a .zip suffix and is closed once it
        // has been copied.
        zos.putNextEntry(new ZipEntry(sourceName + ".zip"));

        byte[] bytes = new byte[1024];
        int length;
        while ((length = ins.read(bytes)) >= 0) {
            zos.write(bytes, 0, length);
        }

        zos.closeEntry();
        ins.close();
    }

    private void addStringsToZip(String fileName, String data, ZipOutputStream zos) throws IOException {
        zos.putNextEntry(new ZipEntry(fileName + ".txt"));
        // getBytes encodes the text in the platform default charset.
        zos.write(data.getBytes());
        zos.closeEntry();
    }
}
