package com.valnetra.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The state of the host-command stand-in of stubs/bin (zfs, zpool, tgtadm, lsblk ...) that the server tests get first
 * on PATH: its folder is VALNETRA_HOST_STATE (set by surefire), its pools are real folders /&lt;pool&gt;.
 */
public final class ZfsHost {

    /**
     * Falls back to /tmp/valnetra-host when VALNETRA_HOST_STATE is unset. This must be the folder
     * the host commands write their state to.
     */
    private static final Path STATE = Paths.get(System.getenv().getOrDefault("VALNETRA_HOST_STATE", "/tmp/valnetra-host"));
    private static final ObjectMapper JSON = new ObjectMapper();

    private ZfsHost() {
    }

    /**
     * Gives a test class a host without pools: removes the folders of the stand-in's pools and its state, and a
     * /main_pool (the MAIN pool name the server hard-codes) that an earlier run with another state folder left behind.
     */
    public static void reset() {
        try {
            // /main_pool is removed even when no state file lists it.
            delete(Paths.get("/main_pool"));
            Path state = STATE.resolve("state.json");
            if (Files.exists(state)) {
                // Every pool in state.json names its folder as mountpoint. These are read before
                // the state folder goes, since its removal loses the list.
                for (JsonNode pool : JSON.readTree(state.toFile()).path("pools")) {
                    delete(Paths.get(pool.get("mountpoint").asText()));
                }
            }
            delete(STATE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Gives the stand-in's disk (e.g. /dev/sdb) a new size, as when the disk of a virtual machine is grown. */
    public static void resizeDisk(String path, long sizeInBytes) {
        try {
            Path disks = STATE.resolve("disks.json");
            // disks.json must exist, or this fails with UncheckedIOException. A path matching no
            // disk leaves the sizes unchanged, but the file is still rewritten.
            JsonNode all = JSON.readTree(disks.toFile());
            for (JsonNode disk : all) {
                if (path.equals("/dev/" + disk.get("name").asText())) {
                    ((ObjectNode) disk).put("size", sizeInBytes);
                }
            }
            JSON.writeValue(disks.toFile(), all);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void delete(Path folder) throws IOException {
        if (!Files.exists(folder)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(folder)) {
            // Reverse order deletes children before their folder, because Files.delete fails on a
            // non-empty directory.
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
