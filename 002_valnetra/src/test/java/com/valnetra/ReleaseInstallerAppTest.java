/*
 * Runs ReleaseInstallerApp end to end in a separate JVM inside a temporary folder. It lays out an
 * installed release under current and builds a release zip holding a new jar, its default
 * application.yml and a run_app.sh. It then starts the installer with the zip name and two -Ddw.
 * overrides. It checks that the user's configuration was backed up under archive, that the new jar
 * is in current, and that the merged application.yml combines user values, new release defaults
 * and the overrides. It also checks that run_app.sh ran. read is public static so that
 * YamlServiceTest can reuse it to parse YAML files.
 */
package com.valnetra;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ReleaseInstallerAppTest {

    /**
     * The application.yml embedded in the installed jar, as the old release shipped it.
     */
    private static final String OLD_RELEASE_YAML = "server:\n  port: 8080\nagent:\n  gi:\n    artifactVersion: '1.0'\napp:\n  name: old\n";
    /**
     * The user's copy differs from the old release only in server.port 9090 and an added mail
     * section, and both are expected to survive the install.
     */
    private static final String USER_YAML = "server:\n  port: 9090\nagent:\n  gi:\n    artifactVersion: '1.0'\napp:\n  name: old\nmail:\n  host: smtp.local\n";
    /**
     * The new release moves artifactVersion to 2.0 and app.name to new, and adds a logging
     * section.
     */
    private static final String NEW_RELEASE_YAML = "server:\n  port: 8080\nagent:\n  gi:\n    artifactVersion: '2.0'\napp:\n  name: new\nlogging:\n  level: INFO\n";

    @TempDir
    Path work;

    @Test
    void installsReleaseKeepingUserSettingsAndRunsIt() throws Exception {
        Path current = Files.createDirectories(work.resolve("current/conf"));
        // writeJar puts the given YAML at conf/application.yml inside the jar.
        writeJar(work.resolve("current/server-1.0.jar"), OLD_RELEASE_YAML);
        Files.writeString(current.resolve("application.yml"), USER_YAML);

        Path release = work.resolve("release-2.0.zip");
        Path newJar = work.resolve("server-2.0.jar");
        writeJar(newJar, NEW_RELEASE_YAML);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(release))) {
            addEntry(zip, "server-2.0.jar", Files.readAllBytes(newJar));
            addEntry(zip, "conf/application.yml", NEW_RELEASE_YAML.getBytes(StandardCharsets.UTF_8));
            // The script writes ../started.marker. That file lands directly in work only if the
            // script runs in a direct subfolder of work.
            addEntry(zip, "run_app.sh", "#!/bin/sh\necho started > ../started.marker\n".getBytes(StandardCharsets.UTF_8));
        }
        // The loose jar is deleted so the only copy of server-2.0.jar is inside the zip. A
        // current/server-2.0.jar afterwards can only come from the install.
        Files.delete(newJar);

        // The child runs with this JVM's classpath and with work as its working directory, so the
        // relative zip name, current and archive all resolve against work.
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                ReleaseInstallerApp.class.getName(), release.getFileName().toString(), "-Ddw.logging.level=DEBUG", "-Ddw.app.url=http://h/?a=b")
                .directory(work.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe.
        // Because stderr is redirected, all of it appears in the failure messages.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), output);

        File[] backups = work.resolve("archive").toFile().listFiles();
        // There must be exactly one backup folder, and its conf/application.yml must be the user's
        // file unchanged, not a release default.
        assertEquals(1, backups.length);
        assertEquals(USER_YAML, Files.readString(backups[0].toPath().resolve("conf/application.yml")));
        assertTrue(Files.exists(work.resolve("current/server-2.0.jar")));

        // Expected values: port 9090 is kept from the user, artifactVersion 2.0 and app.name new
        // come from the release even though the user file held the old ones, and logging.level
        // DEBUG from the override beats the release's INFO.
        Map<String, Object> merged = read(current.resolve("application.yml"));
        // SnakeYAML loads the unquoted 9090 as an Integer, so it is compared with an int.
        assertEquals(9090, ((Map<?, ?>) merged.get("server")).get("port"));
        assertEquals("2.0", ((Map<?, ?>) ((Map<?, ?>) merged.get("agent")).get("gi")).get("artifactVersion"));
        assertEquals("new", ((Map<?, ?>) merged.get("app")).get("name"));
        assertEquals("DEBUG", ((Map<?, ?>) merged.get("logging")).get("level"));
        // a setting the user added and a value holding "=" are kept whole
        assertEquals("smtp.local", ((Map<?, ?>) merged.get("mail")).get("host"));
        assertEquals("http://h/?a=b", ((Map<?, ?>) merged.get("app")).get("url"));
        assertTrue(Files.exists(work.resolve("started.marker")), output);
    }

    public static Map<String, Object> read(Path yaml) throws IOException {
        try (FileInputStream in = new FileInputStream(yaml.toFile())) {
            return new Yaml().load(in);
        }
    }

    private static void writeJar(Path jar, String applicationYaml) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("conf/application.yml"));
            out.write(applicationYaml.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    private static void addEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        OutputStream out = zip;
        out.write(content);
        zip.closeEntry();
    }
}
