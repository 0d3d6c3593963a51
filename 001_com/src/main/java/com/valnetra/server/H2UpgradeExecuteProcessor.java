/*
 * Upgrades an H2 database by running SQL scripts that ship as an H2_UPGRADE resource.
 * executeH2DatabaseUpgradingScripts first deletes and recreates an H2_UPGRADE directory under the
 * working directory, copying the resource there from class directories or from the jar. It then
 * checks the folder layout and reads db_version from PROPERTIES, inserting 0 if the row is absent.
 * Each numeric version folder above that value is applied in order, and each SQL file runs in its
 * own transaction. The on-disk copy is the only state shared between the copy step and the later
 * steps.
 */
package com.valnetra.server;

import com.valnetra.server.exceptions.AccServerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.NotFoundException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.result.ResultIterable;
import org.jdbi.v3.core.statement.Script;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class H2UpgradeExecuteProcessor {
    private static final Logger logger = LoggerFactory.getLogger(H2UpgradeExecuteProcessor.class);

    /**
     * Serves as the classpath resource name (with a leading separator added) and as a target
     * directory path resolved against the working directory.
     */
    private static final String H2_UPGRADE_RESOURCE = "H2_UPGRADE";

    private static void deleteDirectoryIfExists(String directoryPath) {
        logger.debug("deleteDirectoryIfExists: {}", directoryPath);
        Path path = Paths.get(directoryPath);
        if (Files.exists(path)) {
            try {
                // Reverse order puts each child path before its parent, so every directory is
                // already empty when its own delete runs.
                Files.walk(path)
                        .sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            } catch (IOException e) {
                logger.error("Unexpected error during deleting directory: " + directoryPath, e);
                throw new RuntimeException(e);
            }
        }
    }

    private static URL getResourceAsStream(String resourceName) {
        // All four lookups are evaluated eagerly. The stripped variants cover a leading separator
        // that a class loader would not resolve. If every lookup is null, NotFoundException is
        // thrown. resourceName must be non-empty or substring(1) throws.
        return Stream.of(
                        ServerApp.class.getClassLoader().getResource(resourceName),
                        ServerApp.class.getResource(resourceName),
                        ServerApp.class.getClassLoader().getResource(resourceName.substring(1)),
                        ServerApp.class.getResource(resourceName.substring(1)))
                .filter(Objects::nonNull)
                .findAny()
                .orElseThrow(NotFoundException::new);
    }

    private static void copyResourcesToDirectory(String resourceDir, String targetDir) throws IOException, URISyntaxException {
        File dir = new File(targetDir);

        // Nothing is copied when the target already exists, which is why the caller deletes it
        // first.
        if (!dir.exists()){
            logger.debug("copyResourcesToDirectory.mkdirs {}", targetDir);
            dir.mkdirs();

            URL resource = getResourceAsStream(resourceDir);
            // From class directories the resource URL points at a real folder, so the whole tree
            // is copied at once.
            if ("file".equals(resource.getProtocol())) { // run from class directories, not from the jar
                FileUtils.copyDirectory(new File(resource.toURI()), dir);
                return;
            }
            // Any protocol other than file is cast to a jar connection, so another URL type fails
            // here with ClassCastException.
            JarURLConnection urlConnection = (JarURLConnection) resource.openConnection();

            try(JarFile jar = urlConnection.getJarFile()){
                Enumeration<JarEntry> entries = jar.entries();

                // Example: if the entry name is H2_UPGRADE, then H2_UPGRADE/3/01.sql passes the
                // filter below and is written to targetDir/3/01.sql.
                String path = urlConnection.getEntryName();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    final String name = entry.getName();

                    if (name.startsWith(path + "/")) { //filter according to the path
                        if(name.equals(path + "/")) continue;//skip H2_UPGRADE resource

                        logger.debug("found path: " + name.substring(path.length() + 1));
                        File file = new File(targetDir, name.substring(path.length() + 1));
                        // Parent folders are created only from directory entries, so a file
                        // entry's folder must already exist when that file is reached.
                        if (entry.isDirectory()) {
                            file.mkdirs();
                        } else {
                            try (InputStream is = jar.getInputStream(entry);// get the input stream
                                 FileOutputStream fos = new FileOutputStream(file)) {
                                byte[] buffer = new byte[4096];
                                int bytesRead;
                                while ((bytesRead = is.read(buffer)) != -1) {
                                    fos.write(buffer, 0, bytesRead);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    static void executeH2DatabaseUpgradingScripts(Jdbi jdbi) throws URISyntaxException, IOException {
        logger.debug("executeH2DatabaseUpgradingScripts");

        // Deleting and then copying makes the working copy mirror the bundled scripts on each run.
        deleteDirectoryIfExists(H2_UPGRADE_RESOURCE);
        copyResourcesToDirectory(File.separator + H2_UPGRADE_RESOURCE, H2_UPGRADE_RESOURCE);

        File h2UpgradeFolder = Optional.of(H2_UPGRADE_RESOURCE)
                .map(File::new)
                .filter(f -> f.exists() && !ArrayUtils.isEmpty(f.listFiles()))
                .orElse(null);
        // A missing or empty folder is not an error; the upgrade is simply skipped.
        if (h2UpgradeFolder == null) {
            logger.info("Skip H2 DB update because ''" + H2_UPGRADE_RESOURCE + "'' directory does not exist in  ''{}'' or is empty",
                    new File("").getAbsolutePath());
            return;
        }

        // Layout checks throw before any database access, so a malformed folder set changes
        // nothing.
        checkH2DbUpgradingRequirements(h2UpgradeFolder);

        // A mutable holder is needed because the lambda below cannot assign a local variable.
        AtomicInteger dbVersion = new AtomicInteger(0);

        jdbi.useHandle(handle -> {
            ResultIterable<String> result = handle
                    .createQuery("SELECT VALUE FROM PROPERTIES p WHERE p.NAME = 'db_version'")
                    .mapTo(String.class);

            Optional<String> value = result.findFirst();
            if (value.isPresent()) {
                // A non-numeric stored value throws NumberFormatException here.
                dbVersion.set(Integer.parseInt(value.get()));
            } else {
                // Starting from 0 means every version folder is applied on a database without the
                // row.
                int updateCount = handle
                        .createUpdate("INSERT INTO PROPERTIES(name, value) VALUES ('db_version', '0')")
                        .execute();
                if (updateCount <= 0) {
                    throw new AccServerException("Insertion db_version properties has been failed");
                }
                dbVersion.set(0);
            }
        });

        // version folders are applied in numeric order of their names
        List<File> listNextVersionFolders = Arrays.stream(Objects.requireNonNull(h2UpgradeFolder.listFiles()))
                .sorted(Comparator.comparingInt(folder -> Integer.parseInt(folder.getName())))
                .filter(folder -> Integer.parseInt(folder.getName()) > dbVersion.intValue())
                .collect(Collectors.toList());

        // Example: with folders 1, 2 and 3 and a stored db_version of 1, folder 2 runs and then
        // folder 3.
        for (File versionFolder : listNextVersionFolders) {
            File[] sqlFiles = Objects.requireNonNull(versionFolder.listFiles());
            // Files sort by path text, not by number, so 10.sql runs before 2.sql unless names are
            // zero-padded.
            Arrays.sort(sqlFiles);

            for (File sqlFile : sqlFiles) {
                try {
                    jdbi.useTransaction(handle -> {
                        Script script = handle.createScript(readFileContent(sqlFile));

                        // A script file with no statements is skipped, but it still counts as the
                        // last file for the version bump.
                        if (ObjectUtils.isNotEmpty(script.getStatements())) {
                            script.execute();
                        }

                        // The identity check finds the last file, so the version update commits or
                        // rolls back together with that file's script. Earlier files in the folder
                        // are already committed, so a failure partway through leaves them applied
                        // while db_version stays at the previous folder.
                        if (sqlFile == sqlFiles[sqlFiles.length - 1]) {
                            int updateCount = handle
                                    .createUpdate("UPDATE PROPERTIES SET VALUE = :dbVersion WHERE NAME = 'db_version'")
                                    .bind("dbVersion", versionFolder.getName())
                                    .execute();
                            // Throwing inside the transaction rolls back the last script along
                            // with the failed update.
                            if (updateCount < 1) {
                                throw new AccServerException(MessageFormat.format(
                                        "Updating properties db version to {0} value has been failed.",
                                        versionFolder.getName()));
                            }

                        }
                    });
                } catch (IOException e) {
                    // Only read failures are wrapped here; SQL and other runtime errors propagate
                    // unchanged.
                    logger.error(e.getMessage());
                    throw new AccServerException(e);
                }
            }
        }
    }

    private static void checkH2DbUpgradingRequirements(File h2UpgradeFolder) {
        if (!versionFoldersOrdered(h2UpgradeFolder)) {
            throw new AccServerException("Version folders are not ordered.");
        }

        if (!versionFoldersContainsSqlFile(h2UpgradeFolder)) {
            throw new AccServerException("Version folders must contain at least one sql file.");
        }
    }

    /**
     * @param directory Directory to store version folders
     * @return Return true if numbers of version folders are arithmetic progression.
     * For example, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 -> return true; 12, 13, 14 -> return true;
     */
    private static boolean versionFoldersOrdered(final File directory) {
        // Names are parsed as integers, so any non-numeric entry throws. get(0) relies on the
        // caller having checked that the folder is non-empty.
        List<Integer> dbVersions = Arrays.stream(Objects.requireNonNull(directory.list()))
                .map(Integer::parseInt)
                .sorted()
                .collect(Collectors.toList());

        int firstVersion = dbVersions.get(0);
        int lastVersion = dbVersions.get(dbVersions.size() - 1);

        // Example: for 1, 2, 3 this gives (1+3)/2.0*3 = 6, which equals the sum 6, so the result
        // is true. For 1, 2, 5 it gives 9 against a sum of 8, so the result is false. The cast
        // truncates any half value.
        int arithmeticSum = (int) ((firstVersion + lastVersion) / 2.0 * dbVersions.size());
        int sum = dbVersions.stream().reduce(0, Integer::sum);

        return arithmeticSum == sum;
    }

    /**
     * Fails on any non-directory entry, any empty version folder, or any file whose extension is
     * not sql.
     */
    private static boolean versionFoldersContainsSqlFile(final File directory) {
        File[] versionFolders = Objects.requireNonNull(directory.listFiles());
        for (File versionFolder : versionFolders) {
            if (!versionFolder.isDirectory()) {
                return false;
            }

            File[] sqlFiles = versionFolder.listFiles();
            if (ObjectUtils.isEmpty(sqlFiles)) {
                return false;
            }

            for (File sqlFile : sqlFiles) {
                if (!FilenameUtils.isExtension(sqlFile.getName(), "sql")) {
                    return false;
                }
            }
        }

        return true;
    }

    private static String readFileContent(File file) throws IOException {
        StringBuilder fileContent = new StringBuilder();
        // FileReader uses the platform default charset.
        try (BufferedReader buffer = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = buffer.readLine()) != null) {
                // Every line, including the last, ends with a newline, so CR LF files reach the
                // script parser as LF only.
                fileContent.append(line).append("\n");
            }
            return fileContent.toString();
        }
    }

    private H2UpgradeExecuteProcessor() {
        // Throwing here also blocks instantiation through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
