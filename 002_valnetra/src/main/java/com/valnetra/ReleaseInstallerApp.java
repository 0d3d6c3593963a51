/*
 * Installs a release archive: it reads the command-line arguments, stops the running server, backs
 * up and replaces the current directory with the unzipped release, carries the YAML config across,
 * and starts the new release. main gathers the zip path, the -Ddw. overrides and the agent
 * parameters, then hands them to run. run keeps a strict order: stop, back up, set aside the
 * existing application.yml, diff it against the old jar's bundled copy, unzip, merge, restore, and
 * start. The YAML and zip work is delegated to YamlService and ZipService, and the stop/start
 * commands to an OsCommandService chosen per OS in the constructor.
 */
package com.valnetra;

import com.valnetra.services.LinuxCommandService;
import com.valnetra.services.OsCommandService;
import com.valnetra.services.WindowsCommandService;
import com.valnetra.services.YamlService;
import com.valnetra.services.ZipService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ReleaseInstallerApp {

    /**
     * Prefix of each line when listing ambiguous candidate files in findFileByItsEndName.
     */
    private static final String FILE_NAMES_SPLIT_PREFIX = "\n\t - ";
    private static final String YAML_FILE_NAME = "application.yml";
    /**
     * Name the existing config is moved to before unzipping, so the release's own application.yml
     * cannot overwrite it.
     */
    private static final String TMP_YAML_FILE_NAME = "custom-application.yml";
    private static final String YAML_OLD_FILE_NAME = "old_original_" + YAML_FILE_NAME;
    /**
     * Arguments with this prefix become YAML overrides: "-Ddw.server.port=8080" splits into "" and
     * "server.port=8080", and the empty part is dropped.
     */
    private static final String PROPERTY_KEY = "-Ddw.";
    private static final String AGENT_USER_KEY = "-Da.usr=";
    private static final String AGENT_PASSWORD_KEY = "-Da.pwd=";
    private static final String AGENT_TYPE_KEY = "-Da.typ=";
    private static final String AGENT_SERVICE_NAME_KEY = "-Da.svn=";
    private static final String AGENT_JAVA_HOME_KEY = "-Da.jvh=";
    /**
     * The order of this list fixes the positional order of the parameters passed to stopServer and
     * runNewRelease.
     */
    private static final List<String> AGENT_PARAMS = Stream.of(
            AGENT_USER_KEY, AGENT_PASSWORD_KEY, AGENT_TYPE_KEY, AGENT_SERVICE_NAME_KEY, AGENT_JAVA_HOME_KEY
    ).collect(Collectors.toList());

    private final YamlService yamlService;
    private final ZipService zipService;
    private final OsCommandService commandService;

    public static void main(String[] args) throws IOException, InterruptedException {

        String passwordAsSeparateParameter = null;
        for(String arg : args) {
            // "--pwd=" is 6 characters, so "--pwd=abc" yields "abc"; this value later replaces any
            // -Da.pwd= value.
            if (arg.startsWith("--pwd=")) {
                passwordAsSeparateParameter = arg.substring(6);
            }
        }

        List<String> list = Stream.of(args).collect(Collectors.toList());

        List<String> zips = list.stream().filter(e -> e.endsWith(".zip"))
                .collect(Collectors.toList());
        // With no zip argument, a single .zip in the working directory is used; if none is found
        // the null entry makes run throw FileNotFoundException. Only the first zip is ever
        // installed.
        if (zips.isEmpty()) {
            zips.add(findFileByItsEndName(".", ".zip"));
        }

        List<String> properties = list.stream()
                .filter(e -> e.startsWith(PROPERTY_KEY))
                .flatMap(e -> Stream.of(e.split(PROPERTY_KEY))
                        .map(String::trim).filter(s -> !s.isEmpty()))
                .collect(Collectors.toList());

        // Splitting with limit 2 keeps any "=" inside the value, and re-adding "=" makes the key
        // equal the constant, e.g. "-Da.usr=bob" maps "-Da.usr=" to "bob". Collectors.toMap throws
        // IllegalStateException if the same key is given twice.
        Map<String, String> mappedParams = list.stream()
                .filter(e -> AGENT_PARAMS.stream().anyMatch(e::startsWith))
                .map(e -> e.split("=", 2))
                .collect(Collectors.toMap(e -> e[0] + "=", e -> e[1]));

        if (passwordAsSeparateParameter != null) {
            mappedParams.put(AGENT_PASSWORD_KEY, passwordAsSeparateParameter);
        }

        // Always yields five entries in AGENT_PARAMS order, with null for any parameter not
        // supplied.
        List<String> params = AGENT_PARAMS.stream()
                .map(mappedParams::get)
                .collect(Collectors.toList());
        new ReleaseInstallerApp().run(zips.get(0), YamlService.toYaml(properties), params);
    }

    public ReleaseInstallerApp() {
        yamlService = new YamlService();
        zipService = new ZipService();
        System.out.println("Detecting OS type");
        // Only Windows and Linux have a command service; any other OS fails at construction,
        // before anything is touched.
        switch (SystemUtils.getOperationSystem()) {
            case WINDOWS:
                commandService = new WindowsCommandService();
                break;
            case LINUX:
                commandService = new LinuxCommandService();
                break;
            default:
                throw new RuntimeException("Unsupported OS " + SystemUtils.getOperationSystem()
                        + ". Run .Jar from `" + Constants.DIR_CURRENT + "` directory manually.");
        }
    }

    public void run(String fileZip, Map<String, Object> customProperties, List<String> runJarParams) throws IOException, InterruptedException {
        if (fileZip == null || !new File(fileZip).exists()) {
            throw new FileNotFoundException("Zip file does not exist: " + fileZip);
        }
        File current = new File(Constants.DIR_CURRENT);
        // Stopping comes first so the running server does not hold files while they are backed up
        // and replaced.
        stopServer(current, runJarParams);
        System.out.println("Initializing working dirs");
        File archive = new File(Constants.DIR_ARCHIVE);
        // The archive directory must exist before backupCurrentDirectory, because that method
        // creates only the last level of its target path.
        archive.mkdir();
        if (current.exists()) {
            backupCurrentDirectory();
        } else {
            current.mkdir();
        }

        System.out.println("Detecting YAMLs if exist");
        String yamlDirectory = findYamlDirectory();
        String yamlPath = buildYamlPath(yamlDirectory) + YAML_FILE_NAME;
        String customYamlPath = buildYamlPath(yamlDirectory) + TMP_YAML_FILE_NAME;
        // A missing application.yml makes this a no-op, which later decides which merge branch
        // runs.
        renameFile(yamlPath, customYamlPath);
        Map<String, Object> difference = null;
        try {
            // Failures here are logged and leave difference null, so the install continues with
            // the simpler merge paths below.
            String oldJarFile = findFileByItsEndName(Constants.DIR_CURRENT, ".jar");
            if (oldJarFile != null && zipService.extractAppYamlFromJar(Constants.DIR_CURRENT + File.separator + oldJarFile,
                    YAML_OLD_FILE_NAME)) {
                difference = yamlService.getDifference(YAML_OLD_FILE_NAME, customYamlPath);
            }
            new File(YAML_OLD_FILE_NAME).delete();
        } catch (Exception e) {
            System.out.println("Error during merging original old yaml properties file: " + e.getMessage());
        }
        zipService.unzipNewRelease(fileZip, Constants.DIR_CURRENT);

        System.out.println("Merging YAMLs if detected");
        // With a diff against the old bundled config, that diff is merged in; with no prior config
        // at all, the new release's file is merged with only the -Ddw. overrides; otherwise the
        // saved custom file is merged with the release's file.
        if (difference != null)
            yamlService.mergeConfigs(difference, customYamlPath, yamlPath, customProperties);
        else if (!new File(customYamlPath).exists()) {
            // The directory is looked up again because the unzipped release may place
            // application.yml somewhere else.
            String releaseYamlPath = buildYamlPath(findYamlDirectory()) + YAML_FILE_NAME;
            yamlService.mergeConfigs(new HashMap<>(), releaseYamlPath, releaseYamlPath, customProperties);
        } else
            yamlService.mergeConfigs(customYamlPath, yamlPath, customProperties);

        System.out.println("Cleaning working dirs");
        File customYaml = new File(customYamlPath);
        // The custom file, when present, takes the place of the release's application.yml.
        if (customYaml.exists()) {
            new File(yamlPath).delete();
            renameFile(customYamlPath, yamlPath);
        }
        runNewRelease(runJarParams);
    }

    private static String buildYamlPath(String yamlDirectory) {
        return Constants.DIR_CURRENT + yamlDirectory;
    }

    /**
     * Returns the directory part between DIR_CURRENT and application.yml, e.g. a match at
     * DIR_CURRENT/cfg/application.yml gives "/cfg/" on Linux. The conf directory is checked first;
     * otherwise the first match of the tree walk wins, and no match gives "". Returns null only
     * when DIR_CURRENT is missing, which run avoids by creating it first.
     */
    private static String findYamlDirectory() throws IOException {
        if (!new File(Constants.DIR_CURRENT).exists()) return null;
        String expectedPath = File.separator + "conf" + File.separator;
        if (new File(Constants.DIR_CURRENT + expectedPath + YAML_FILE_NAME).exists()) return expectedPath;
        Path[] result = new Path[1];
        Files.walkFileTree(Paths.get(Constants.DIR_CURRENT), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (file.getFileName().toString().equals(YAML_FILE_NAME)) {
                    result[0] = file;
                    return FileVisitResult.TERMINATE;
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return Optional.ofNullable(result[0])
                .map(Path::toString)
                .map(path -> path.substring(path.indexOf(Constants.DIR_CURRENT) + (Constants.DIR_CURRENT).length(), path.lastIndexOf(YAML_FILE_NAME)))
                .orElse("");
    }

    /**
     * Copies the whole current directory into a new archive folder named with a yyyyMMdd_HHmmss
     * stamp, so each install keeps its own backup.
     */
    private void backupCurrentDirectory() throws IOException {
        System.out.println("Backup current dir");
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File srcFolder = new File("." + File.separator + Constants.DIR_CURRENT);
        File destFolder = new File("." + File.separator + Constants.DIR_ARCHIVE
                + File.separator + "curr_dir_" + timestamp + "_bck" + File.separator);

        if (!destFolder.exists()) {
            destFolder.mkdir();
        }

        Files.walkFileTree(srcFolder.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Path targetDir = destFolder.toPath().resolve(srcFolder.toPath().relativize(dir));
                if (!Files.exists(targetDir)) {
                    Files.createDirectories(targetDir);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, destFolder.toPath().resolve(srcFolder.toPath().relativize(file)));
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * A missing source is silently skipped; a rename that the file system rejects raises a
     * RuntimeException and stops the install.
     */
    private void renameFile(String oldPath, String newPath) {
        File oldFile = new File(oldPath);
        if (!oldFile.exists()) {
            return;
        }
        File renamedFile = new File(newPath);
        if (!oldFile.renameTo(renamedFile)) {
            throw new RuntimeException("Something went wrong while renaming the file " + oldPath + " to " + newPath);
        }
    }

    private void runNewRelease(List<String> runJarParams) throws IOException, InterruptedException {
        System.out.println("Trying to run new release");
        commandService.runNewRelease(runJarParams.toArray(new String[0]));
    }

    private void stopServer(File current, List<String> runJarParams) throws IOException, InterruptedException {
        // On a first install there is no current directory and so no server to stop.
        if (!current.exists()) return;
        System.out.println("Trying to stop current server if exists");
        commandService.stopServer(runJarParams.toArray(new String[0]));
    }

    /**
     * Lists the files directly under root whose names end with the suffix and returns the single
     * remaining name, or null if none remain. For jars, names containing "original" are dropped
     * first. More than one candidate prints the list to stderr and ends the JVM with status 1.
     */
    private static String findFileByItsEndName(String root, String endsWith) {
        File dir = new File(root);
        File[] array = dir.listFiles((directory, name) -> name.endsWith(endsWith));
        if (array == null || array.length == 0) return null;
        List<File> files = Arrays.stream(array).collect(Collectors.toList());
        if (endsWith.contains("jar")) {
            files = files.stream()
                    .filter(jarFile -> ! jarFile.getName().contains("original"))
                    .collect(Collectors.toList());
        }
        if (files.size() > 1) {
            String msg = "There are more than 1 [ " + endsWith + " ] file in the root directory [ "
                    + dir.getAbsolutePath() + " ]: \n";
            msg += FILE_NAMES_SPLIT_PREFIX + files.stream().map(File::getAbsolutePath)
                    .collect(Collectors.joining(FILE_NAMES_SPLIT_PREFIX));
            System.err.println(msg + "\n\nPlease, specify which one you want to run.");
            System.exit(1);
        }
        // At this point the list has at most one element, so the loop returns it if present.
        for(File file : files) {
            return file.getName();
        }
        return null;
    }

}
