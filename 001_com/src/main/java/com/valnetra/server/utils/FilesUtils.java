/*
 * Packs every regular file under a directory tree whose name contains a substring into an
 * in-memory zip, and reads a text stream into one string. packZip names each entry by its path
 * relative to the root and throws NotFoundException when nothing matched.
 */
package com.valnetra.server.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public final class FilesUtils {

	private static final Logger logger = LoggerFactory.getLogger(FilesUtils.class);

	private FilesUtils() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}


	public static byte[] packZip(String sourceDir, String filePattern) throws IOException {
		Path sourceDirPath = Paths.get(sourceDir);

		if (!Files.exists(sourceDirPath)) {
			throw new IllegalArgumentException(MessageFormat.format("Directory {0} does not exist", sourceDir));
		}

		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		AtomicInteger entriesCount = new AtomicInteger(0);

		try (ZipOutputStream zs = new ZipOutputStream(byteOutputStream)) {
			// Files.walk descends into subdirectories, so a match at sub/app.log is stored under
			// the entry name sub/app.log.
			Files.walk(sourceDirPath)
					.filter(path -> !Files.isDirectory(path) && path.getFileName().toString().contains(filePattern))
					.forEach(path -> {
						ZipEntry zipEntry = new ZipEntry(sourceDirPath.relativize(path).toString());
						try {
							zs.putNextEntry(zipEntry);
							Files.copy(path, zs);
							zs.closeEntry();
							entriesCount.incrementAndGet();
						} catch (IOException ex) {
							logger.error("Error during logs archiving", ex);
							// forEach cannot throw checked exceptions, so the IOException is
							// wrapped; it stops the walk, and try-with-resources still closes the
							// zip stream.
							throw new RuntimeException("Error during logs archiving", ex);
						}
					});
			// Thrown before any bytes are returned, so a caller never receives an archive with no
			// entries.
			if (entriesCount.intValue() == 0) {
				throw new NotFoundException(MessageFormat.format("No files matching pattern {0} found for archiving in {1}.", filePattern, sourceDir));
			}
		}
		// Read after the try block because closing the ZipOutputStream writes the archive's
		// closing records.
		return byteOutputStream.toByteArray();
	}


    static String readStream(InputStream is) {
        try (InputStream tmpIs = is) {
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(tmpIs), 1024);
            // readLine strips line terminators and none are appended, so lines "a" and "b" come
            // back as "ab".
            for (String line = r.readLine(); null != line; line = r.readLine()) {
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException e) {
            throw new RuntimeException("Unable to read InputStream", e);
        }
    }
}
