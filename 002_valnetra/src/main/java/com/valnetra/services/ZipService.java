/*
 * Extracts a release zip into a directory, refusing entries that resolve outside it, and copies
 * the application.yml found under conf in a jar to a given file. Both copy in 4096-byte chunks and
 * overwrite existing output files.
 */
package com.valnetra.services;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipService {

    public void unzipNewRelease(String sourceZip, String targetDir) throws IOException {
        System.out.println("Extracting new release");
        // Normalizing this base and each entry path removes "." and ".." segments; Path.startsWith
        // compares whole name elements, so a sibling such as target2 does not pass for target.
        Path basePath = Paths.get(targetDir + File.separator).toAbsolutePath().normalize();
        try (ZipInputStream zipIn = new ZipInputStream(Files.newInputStream(Paths.get(sourceZip)))) {
            ZipEntry entry = zipIn.getNextEntry();
            while (entry != null) {
                String filePath = targetDir + File.separator + entry.getName();
                // An entry like "../x" resolves outside basePath and aborts extraction with
                // IOException; files extracted before it stay on disk.
                if (!Paths.get(filePath).toAbsolutePath().normalize().startsWith(basePath)) {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                if (!entry.isDirectory()) {
                    extractFile(zipIn, filePath);
                } else {
                    File dir = new File(filePath);
                    dir.mkdirs();
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        }
    }

    private static void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        // Parent directories are created here because a zip need not list directory entries
        // before, or at all for, the files in them.
        Path parent = Paths.get(filePath).getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(Paths.get(filePath)));
        byte[] bytesIn = new byte[4096];
        int read;
        // For ZipInputStream, -1 marks the end of the current entry, not of the whole archive.
        while ((read = zipIn.read(bytesIn)) != -1) {
            out.write(bytesIn, 0, read);
        }
        out.close();
    }

    public boolean extractAppYamlFromJar(String jarFilePath, String outputPath) {
        // The spellings cover jars written with either separator; where the separator is '/', the
        // first and third are the same name.
        List<String> filesToExtract = Stream.of("conf" + File.separator + "application.yml", "conf\\application.yml", "conf/application.yml").collect(Collectors.toList());
        File jarFile = new File(jarFilePath);
        try (JarFile jar = new JarFile(jarFile)) {
            System.out.println("Scanning " + jarFile.getAbsolutePath());
            jar.stream().filter(jarEntry -> jarEntry.getName().contains(".yml"))
                    .forEach(jarEntry -> System.out.println(jarEntry.getName()));

            // findAny takes whichever candidate exists; the stream above only logs .yml entry
            // names. A missing entry or any IOException yields false instead of an exception.
            JarEntry entry = filesToExtract.stream()
                    .map(jar::getJarEntry)
                    .filter(Objects::nonNull)
                    .findAny()
                    .orElse(null);
            if (entry == null) {
                System.out.println("File " + filesToExtract.get(0) + " is absent in " + jarFilePath);
                return false;
            }
            try (InputStream is = jar.getInputStream(entry)) {
                try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                    }
                    System.out.println("File successfully extracted: " + outputPath);
                    return true;
                }
            }
        } catch (IOException e) {
            System.err.println("Error during JAR-file processing: " + e.getMessage());
            return false;
        }
    }
}
