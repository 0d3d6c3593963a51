/*
 * Runs database metric exporters as Docker containers by building `sudo docker` shell command
 * strings and passing them to the inherited bash executor. It also registers or removes each
 * exporter's host port as a Prometheus target through MetricService. The static initializer may
 * unpack a metrics directory from the running jar, and that directory's start and stop scripts are
 * queued on a single-thread executor. Exporter lifecycle methods first query container state
 * (`ls`, `ls -a`, `port`, `inspect`) and then act on it. Creation of new containers is serialized
 * on a mutex, and lifecycle methods log failures instead of throwing them.
 */
package com.valnetra.server.services;

import com.valnetra.server.enums.DatabaseType;
import com.valnetra.server.exceptions.DockerException;
import com.valnetra.server.model.AbstractCommandLineExecutorService;
import com.valnetra.server.utils.SystemUtils;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import javax.inject.Inject;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class DockerService extends AbstractCommandLineExecutorService {
    private static final String ORACLE_EXPORTER_IMAGE_NAME = "iamseth/oracledb_exporter";
    private static final String POSTGRES_EXPORTER_IMAGE_NAME = "prometheuscommunity/postgres-exporter";
    private static final String MSSQL_EXPORTER_IMAGE_NAME = "awaragi/prometheus-mssql-exporter";
    /**
     * Ports the exporters listen on inside their containers; `obtainFreePort` also starts its
     * host-port scan at these values.
     */
    private static final int ORACLE_DOCKER_PORT = 9161;
    private static final int POSTGRES_DOCKER_PORT = 9187;
    private static final int MSSQL_DOCKER_PORT = 4000;
    private static final int MAX_PORT_NUMBER = 65535;
    /**
     * Window for the logs fetched right after a start, rendered as `--since 10s`.
     */
    private static final long CONTAINER_LOGS_SINCE_SECONDS = 10;
    /**
     * Used with `matches()`, so the whole number must be exactly four digits: 9161 passes, while
     * 10000 or 999 does not.
     */
    private static final Pattern PORT_PATTERN = Pattern.compile("\\d{4}");
    // Matches the value part of " -e KEY=value" so credentials are not written to the log
    private static final Pattern ENV_VALUE_PATTERN = Pattern.compile("( -e [^=\\s]+=)'(?:[^']|'\\\\'')*'");
    /**
     * Relative to the process working directory, which is where the scripts are looked for and
     * extracted to.
     */
    private static final String METRICS_PATH = "./metrics";
    private static final String START_METRICS_COMMAND;
    private static final String STOP_METRICS_COMMAND;

    static {
        // Extraction runs only when the directory is absent and the classes are loaded from a jar
        // URI; otherwise an existing directory is used as is. Errors are logged so class loading
        // still succeeds.
        if (!new File(METRICS_PATH).exists()) {
            try {
                if (SystemUtils.class.getResource("").toURI().getScheme().equals("jar")) {
                    extractMetricsDirectoryFromArchive(getRunningJarFile(), METRICS_PATH);
                }
            } catch (Exception e) {
                log.error("Could not extract metric directory from jar archive due to exception", e);
            }
        }
        // Each command first changes into the metrics directory, so the scripts run with it as
        // their working directory.
        START_METRICS_COMMAND = String.format("cd %s; /bin/bash metrics_start.sh", METRICS_PATH);
        STOP_METRICS_COMMAND = String.format("cd %s; /bin/bash metrics_stop.sh", METRICS_PATH);
    }

    /**
     * Held while choosing a free port and creating the container, so two concurrent starts cannot
     * probe and pick the same port before either container binds it.
     */
    private final Object mutex = new Object();
    private final MetricService metricService;
    /**
     * One worker thread, so metric start and stop scripts run one at a time in submission order.
     */
    private final ExecutorService metricsExecutor = Executors.newSingleThreadExecutor();

    @Inject
    public DockerService(MetricService metricService) {
        this.metricService = metricService;
    }

    /**
     * Resolves the code source that holds SystemUtils to a File, which is the jar itself when
     * running from a jar archive. A malformed location URI is logged and rethrown.
     */
    public static File getRunningJarFile() throws URISyntaxException {
        try {
            return new File(SystemUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            log.error("Could not get running jar file due to exception", e);
            throw e;
        }
    }

    private static void extractMetricsDirectoryFromArchive(File archive, String outputPath) throws IOException {
        // Opens the jar as a zip file system; the cast selects the ClassLoader overload of
        // `newFileSystem`.
        try (FileSystem fileSystem = FileSystems.newFileSystem(archive.toPath(), (ClassLoader) null)) {
            // Turns `./metrics` into the absolute in-archive path `/metrics`.
            Path pathInZip = fileSystem.getPath("/" +  METRICS_PATH.replace("./", ""));
            Path destination = Paths.get(outputPath);
            Files.walkFileTree(pathInZip, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {
                    Path relativePathInZip = pathInZip.relativize(filePath);
                    // Resolves by string because a zip-provider Path cannot be resolved against a
                    // default-file-system Path directly.
                    Path targetPath = destination.resolve(relativePathInZip.toString());
                    // Creates any nested subdirectories before copying, since the walk only visits
                    // files.
                    Files.createDirectories(targetPath.getParent());
                    // Without copy options this throws if the target already exists, which the
                    // caller avoids by extracting only when the directory is missing.
                    Files.copy(filePath, targetPath);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * The returned Future completes normally even if the script fails, because the exception is
     * caught and logged inside the task.
     */
    public Future<?> createAndStartMetricContainers() {
        return metricsExecutor.submit(() -> {
            try {
                runCommandAndLogResults(START_METRICS_COMMAND);
            } catch (Exception e) {
                log.error("Could not create and start metrics containers due to exception", e);
            }
        });
    }

    public Future<?> stopAndRemoveMetricContainers() {
        return metricsExecutor.submit(() -> {
            try {
                runCommandAndLogResults(STOP_METRICS_COMMAND);
            } catch (Exception e) {
                log.error("Could not stop amd remove metrics containers due to exception", e);
            }
        });
    }

    /**
     * Reuses a running or stopped container with this name and creates a new one only when none
     * exists. Every successful path registers the container's current host port with Prometheus.
     */
    public void startDbExporter(String containerName, DbProperties dbProperties) {
        try {
            // A running container is registered again at the port Docker reports, so the
            // Prometheus config matches it even after a restart.
            if (isContainerStarted(containerName)) {
                metricService.addNewTargetInPrometheusConfig(dbProperties.dbType, getPortBy(containerName));
                log.warn("Container {} has already started, hence nothing to start", containerName);
                return;
            }

            // A stopped container is started by name and keeps the port mapping and environment it
            // was created with.
            if (containerExists(containerName)) {
                runCommandAndLogResults(getContainerCommandBy(containerName).startByName());
            } else {
                synchronized (mutex) {
                    runCommandAndLogResults(
                            getContainerCommandBy(dbProperties.dbType, containerName, obtainFreePort(dbProperties.dbType), getEnvironmentVariables(dbProperties)).createAndStart()
                    );
                }
            }

            // The port is read back from Docker rather than reusing the one chosen above, so the
            // same lookup serves both the reuse and the create paths.
            metricService.addNewTargetInPrometheusConfig(dbProperties.dbType, getPortBy(containerName));
            String logsCommand = getContainerCommandBy(containerName).logsSince(CONTAINER_LOGS_SINCE_SECONDS);
            log.info("Container {} started with following logs", containerName);
            runCommandAndLogResults(logsCommand);
        } catch (Exception e) {
            log.error("Could not start {} db exporter for container {} due to error", dbProperties.dbType.name(), containerName, e);
        }
    }

    /**
     * The target is removed before stopping, and it is removed regardless of whether the stop
     * succeeds.
     */
    public void stopDbExporter(String containerName) {
        try {
            if (containerExists(containerName)) {
                // Both the database type and the port are read from the container, so this must
                // run while it still exists.
                metricService.removeTargetInPrometheusConfig(getDbTypeBy(containerName), getPortBy(containerName));
                runCommandAndLogResults(getContainerCommandBy(containerName).stopByName());

                // Queries Docker again to report whether the stop actually took effect.
                if (isContainerStarted(containerName)) {
                    log.warn("Container {} has not stopped, please read logs", containerName);
                } else {
                    log.info("Container {} has been stopped", containerName);
                }
            } else {
                log.warn("Container {} does not exist hence nothing to stop", containerName);
            }
        } catch (Exception e) {
            log.error("Could not stop container {} for db exporter due to error", containerName, e);
        }
    }

    /**
     * A running container is stopped first, which also removes its Prometheus target, and then it
     * is removed.
     */
    public void deleteDbExporter(String containerName) {
        try {
            if (containerExists(containerName)) {
                if (isContainerStarted(containerName)) {
                    log.debug("Container {} is started, try to stop before removing", containerName);
                    stopDbExporter(containerName);
                }

                runCommandAndLogResults(getContainerCommandBy(containerName).removeByName());

                // Queries Docker again to check that the removal took effect.
                if (containerExists(containerName)) {
                    log.warn("Container {} is not deleted, please read logs", containerName);
                } else {
                    log.info("Container {} has been successfully removed", containerName);
                }
            } else {
                log.warn("Container {} does not exist hence nothing to remove", containerName);
            }
        } catch (Exception e) {
            log.error("Could not stop delete container {} for db exporter due to error", containerName, e);
        }
    }

    /**
     * Infers the type from the container's entrypoint path reported by `docker inspect`, expecting
     * exactly one output line.
     */
    private DatabaseType getDbTypeBy(String containerName) throws IOException, InterruptedException, DockerException {
        List<String> output = executeBashCommandToLinesList(getContainerCommandBy(containerName).getContainerPath());

        if (CollectionUtils.isEmpty(output)) {
            throw new DockerException("Db exporter is not found for given container " + containerName);
        }
        if (output.size() > 1) {
            throw new DockerException("Found more than one Db exporter for given container " + containerName);
        }
        String path = output.get(0);
        for (DatabaseType db :
                DatabaseType.values()) {
            // Case-insensitive substring test in enum declaration order: a path containing
            // `postgres` maps to POSTGRES if no earlier constant's name also occurs in it.
            if (path.toLowerCase().contains(db.name().toLowerCase())) {
                return db;
            }
        }
        throw new DockerException("Could not define database type for docker path " + path);
    }

    private int getPortBy(String containerName) throws IOException, InterruptedException, DockerException {
        String command = getContainerCommandBy(containerName).getContainerPorts();
        List<String> output = executeBashCommandToLinesList(command);

        if (CollectionUtils.isEmpty(output)) {
            throw new DockerException("Any port is undefined in docker container " + containerName);
        }
        log.debug("Command's '{}' output lines:", command);
        int outerPort = Integer.parseInt(output.get(0).split(":")[1]);
        log.debug("Outer port for container {} is {}", containerName, outerPort);

        return outerPort;
    }

    /**
     * Runs the command, then logs its output line by line; lines containing "error" in any case
     * are logged at error level.
     */
    private void runCommandAndLogResults(String command) throws IOException, InterruptedException {
        List<String> output = executeBashCommandToLinesList(command);
        // Masks env values before logging, so credentials in `createAndStart` commands stay out of
        // the log.
        String loggedCommand = ENV_VALUE_PATTERN.matcher(command).replaceAll("$1****");

        if (CollectionUtils.isEmpty(output)) {
            log.info("Command's '{}' output is empty", loggedCommand);
        } else {
            log.info("Command's '{}' output lines:", loggedCommand);
            for (String line : output) {
                if (line.toLowerCase().contains("error")) {
                    log.error(line);
                } else {
                    log.info(line);
                }
            }
        }
    }

    /**
     * Picks the first host port that can currently be bound, starting from the image's own port.
     * For example, Oracle starts at 9161; if 9161 is taken and 9162 is free, it returns 9162.
     */
    private int obtainFreePort(DatabaseType dbType) throws DockerException {
        int from;
        switch (dbType) {
            case ORACLE:
                from = ORACLE_DOCKER_PORT;
                break;
            case MSSQL:
                from = MSSQL_DOCKER_PORT;
                break;
            case POSTGRES:
                from = POSTGRES_DOCKER_PORT;
                break;
            default:
                throw new DockerException(MessageFormat.format("The {0} database type is not supported by DockerService", dbType.name()));
        }

        // The scan stops at the highest TCP port and throws if none in the range can be bound.
        for (int port = from; port <= MAX_PORT_NUMBER; port++) {
            if (isPortFree(port)) {
                log.trace("Found free port {} for {} db type", port, dbType.name());
                return port;
            }
        }
        throw new DockerException(MessageFormat.format("Could not defined free port for {0} database type starting from {1} port number", dbType.name(), from));
    }

    /**
     * A port counts as free when a ServerSocket can bind it on this host at this moment; the
     * socket is closed right away so Docker can take the port.
     */
    private boolean isPortFree(int portNumber) {
        try {
            new ServerSocket(portNumber).close();
            return true;
        } catch (IOException e) {
            log.trace("Port {} is used by another process", portNumber);
        }
        return false;
    }

    /**
     * Builds the connection settings each exporter image reads, taking host, port, credentials and
     * SID from DbProperties.
     */
    private Map<String, String> getEnvironmentVariables(DbProperties dbProperties) throws DockerException {
        switch (dbProperties.dbType) {
            case ORACLE:
                // Oracle takes one DSN such as `u/p@dbhost:1521/ORCL`.
                return ImmutableMap.of(
                        "DATA_SOURCE_NAME",
                        String.format("%s/%s@%s:%d/%s", dbProperties.user, dbProperties.password, dbProperties.host, dbProperties.port, dbProperties.sid)
                );
            case MSSQL:
                // MSSQL takes host, port and credentials as separate variables, with the port
                // converted to text.
                return ImmutableMap.of(
                        "SERVER", dbProperties.host,
                        "PORT", Integer.toString(dbProperties.port),
                        "USERNAME", dbProperties.user,
                        "PASSWORD", dbProperties.password
                );
            case POSTGRES:
                return ImmutableMap.of(
                        "DATA_SOURCE_NAME",
                        String.format("postgresql://%s:%s@%s:%d/%s?sslmode=disable", dbProperties.user, dbProperties.password, dbProperties.host, dbProperties.port, dbProperties.sid)
                );
            default:
                throw new DockerException(MessageFormat.format("The {0} database type is not supported by DockerService", dbProperties.dbType.name()));
        }
    }

    /**
     * Scans `docker container ls` output, which lists only running containers.
     */
    private boolean isContainerStarted(String containerName) throws IOException, InterruptedException {
        List<String> output = executeBashCommandToLinesList(
                getContainerCommandBy(containerName).getAllRunningContainers()
        );

        // The first line is the column header, so one line or fewer means no containers at all.
        if (output == null || output.size() <= 1) return false;
        else {
            for (String line : output) {
                if (hasContainerName(line, containerName)) return true;
            }
            return false;
        }
    }

    /**
     * Same scan as `isContainerStarted`, but `ls -a` also includes stopped containers.
     */
    private boolean containerExists(String containerName) throws IOException, InterruptedException {
        List<String> output = executeBashCommandToLinesList(
                getContainerCommandBy(containerName).getAllExistingContainers()
        );

        if (output == null || output.size() <= 1) return false;
        else {
            for (String line : output) {
                if (hasContainerName(line, containerName)) return true;
            }
            return false;
        }
    }

    /**
     * Reads the last whitespace-separated column, which holds the container names, and compares
     * each comma-separated name ignoring case. For example, a line ending in `pg_exp` matches
     * `PG_EXP`.
     */
    private static boolean hasContainerName(String line, String containerName) {
        String[] columns = line.trim().split("\\s+");
        for (String name : columns[columns.length - 1].split(",")) {
            if (name.equalsIgnoreCase(containerName)) return true;
        }
        return false;
    }

    /**
     * Builds the full run description for a new exporter; the host port maps to the image's
     * internal port.
     */
    private ContainerCommand getContainerCommandBy(DatabaseType dbType, String containerName, int externalPort, Map<String, String> environmentVariables) throws DockerException {
        switch (dbType) {
            case ORACLE:
                // Only the Oracle container gets the `seccomp:unconfined` security option.
                return ContainerCommand.builder()
                        .containerName(containerName)
                        .externalPort(externalPort)
                        .dockerPort(ORACLE_DOCKER_PORT)
                        .securityOpt("seccomp:unconfined")
                        .environmentVariables(environmentVariables)
                        .imageName(ORACLE_EXPORTER_IMAGE_NAME)
                        .build();
            case MSSQL:
                return ContainerCommand.builder()
                        .containerName(containerName)
                        .externalPort(externalPort)
                        .dockerPort(MSSQL_DOCKER_PORT)
                        .environmentVariables(environmentVariables)
                        .imageName(MSSQL_EXPORTER_IMAGE_NAME)
                        .build();
            case POSTGRES:
                // Only the Postgres container gets a restart policy, so Docker restarts it
                // automatically after it exits.
                return ContainerCommand.builder()
                        .containerName(containerName)
                        .externalPort(externalPort)
                        .dockerPort(POSTGRES_DOCKER_PORT)
                        .restartPolicy("always")
                        .environmentVariables(environmentVariables)
                        .imageName(POSTGRES_EXPORTER_IMAGE_NAME)
                        .build();
            default:
                throw new DockerException(MessageFormat.format("The {0} database type is not supported by DockerService", dbType.name()));
        }
    }

    /**
     * Carries only the name, so it serves name-based commands and the fixed listing commands.
     * `createAndStart` on it fails validation because both ports are null.
     */
    private ContainerCommand getContainerCommandBy(String containerName) {
        return ContainerCommand.builder()
                .containerName(containerName)
                .build();
    }

    /**
     * Immutable connection settings for one monitored database, built with the Lombok builder. The
     * enclosing service reads the private fields directly.
     */
    @Builder
    public static class DbProperties {
        private final String host;
        private final int port;
        private final String sid;
        private final String user;
        private final String password;
        private final DatabaseType dbType;
    }

    @SuppressWarnings("unused")
    @Builder
    private static class ContainerCommand {
        private static final String START_CONTAINER_COMMAND_TEMPLATE = "sudo docker container start %s";
        private static final String STOP_CONTAINER_COMMAND_TEMPLATE = "sudo docker container stop %s";
        private static final String REMOVE_CONTAINER_COMMAND_TEMPLATE = "sudo docker container rm %s";
        private static final String RUNNING_CONTAINERS_COMMAND = "sudo docker container ls";
        private static final String CREATED_CONTAINERS_COMMAND = "sudo docker container ls -a";
        private static final String CONTAINER_PORTS = "sudo docker container port %s";
        private static final String CONTAINER_PATH = "sudo docker inspect --format=\"{{.Path}}\" %s";
        private static final String CONTAINER_LOGS = "sudo docker container logs %s --since %s";

        private final String containerName;
        @Builder.Default
        private boolean runInBackground = true;
        private final Integer externalPort;
        private final Integer dockerPort;
        private final String restartPolicy;
        private final String securityOpt;
        private final Map<String, String> environmentVariables;
        private final String imageName;

        /**
         * Validates first, then appends only the options that are set. For example, Postgres on
         * host port 9188 yields `sudo docker container run -d --name 'pg' -p 9188:9187
         * --restart=always -e DATA_SOURCE_NAME='…' prometheuscommunity/postgres-exporter`.
         */
        public String createAndStart() throws DockerException {
            validateRunParams(externalPort, dockerPort, imageName);

            StringBuilder command = new StringBuilder("sudo docker container run");

            command
                    .append(runInBackground ? " -d" : "")
                    .append(StringUtils.isNotBlank(containerName) ? " --name " + quote(containerName) : "")
                    .append(" -p ").append(externalPort).append(":").append(dockerPort)
                    .append(StringUtils.isNotBlank(securityOpt) ? " --security-opt " + securityOpt : "")
                    .append(StringUtils.isNotBlank(restartPolicy) ? " --restart=" + restartPolicy : "");
            // Env pairs follow the map's iteration order, which for ImmutableMap is insertion
            // order. Each value is quoted, which is the form ENV_VALUE_PATTERN masks in logs.
            environmentVariables.forEach((key, value) -> command.append(" -e ").append(key).append("=").append(quote(value)));
            command.append(" ").append(imageName);
            return command.toString();
        }

        public String startByName() {
            return String.format(START_CONTAINER_COMMAND_TEMPLATE, quote(containerName));
        }

        public String logsSince(long seconds) {
            // Docker reads the numeric value with an `s` suffix as a relative duration in seconds.
            return String.format(CONTAINER_LOGS, quote(containerName), seconds + "s");
        }

        public String stopByName() {
            return String.format(STOP_CONTAINER_COMMAND_TEMPLATE, quote(containerName));
        }

        public String removeByName() {
            return String.format(REMOVE_CONTAINER_COMMAND_TEMPLATE, quote(containerName));
        }

        public String getAllRunningContainers() {
            // The listing commands ignore the container name; callers filter the output
            // themselves.
            return RUNNING_CONTAINERS_COMMAND;
        }

        public String getAllExistingContainers() {
            return CREATED_CONTAINERS_COMMAND;
        }

        public String getContainerPorts() {
            return String.format(CONTAINER_PORTS, quote(containerName));
        }

        public String getContainerPath() {
            return String.format(CONTAINER_PATH, quote(containerName));
        }

        /**
         * Wraps the text in single quotes so the shell takes it literally, turning each embedded
         * `'` into `'\''`. For example, `it's` becomes `'it'\''s'`, and null becomes `''`.
         */
        private static String quote(String value) {
            String text = value == null ? "" : value;
            return "'" + text.replace("'", "'\\''") + "'";
        }

        /**
         * Both ports must be present and four digits each, and the image name must not be blank.
         */
        private void validateRunParams(Integer externalPort, Integer dockerPort, String imageName) throws DockerException {
            if (externalPort != null && dockerPort != null) {
                if (!PORT_PATTERN.matcher(externalPort.toString()).matches() || !PORT_PATTERN.matcher(dockerPort.toString()).matches()) {
                    throw new DockerException("Either  external port or docker port must have 4 digits");
                }
            } else {
                throw new DockerException("Either external port or docker port cannot be null");
            }

            if (StringUtils.isBlank(imageName)) {
                throw new DockerException("Image name must be not empty");
            }
        }

    }
}
