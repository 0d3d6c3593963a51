package com.valnetra.stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The state of the AWS stand-in (see AwsStandIn): the FSx file systems, volumes and snapshots, kept as JSON files in
 * the state folder, and the FSx operations the Valnetra server calls, answered from that state. Fields whose name
 * starts with "_" are the stand-in's own bookkeeping and never leave it.
 */
final class FsxStore {

    /**
     * Every ARN and OwnerId uses this fixed account number, whichever account the caller's key
     * belongs to, whereas in AWS they carry the account that owns the resource.
     */
    static final String ACCOUNT = "123456789012";
    /** What an empty OpenZFS dataset takes on disk. */
    private static final long EMPTY_VOLUME_BYTES = 131_072;
    private static final long GIB = 1024L * 1024 * 1024;

    private final ObjectMapper json = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private final SecureRandom random = new SecureRandom();
    private final Path folder;
    private final String region;
    private final long delayMs;
    private ArrayNode fileSystems;
    private ArrayNode volumes;
    private ArrayNode snapshots;

    FsxStore(Path folder, String region, long delayMs) {
        this.folder = folder;
        this.region = region;
        this.delayMs = delayMs;
    }

    /** Reads the state files, writing the default file systems (and their root volumes) when there are none yet. */
    synchronized void load() {
        try {
            Files.createDirectories(folder);
            fileSystems = read("file-systems.json");
            volumes = read("volumes.json");
            snapshots = read("snapshots.json");
            if (!Files.exists(folder.resolve("file-systems.json"))) {
                addFileSystem("OPENZFS", "valnetra-main", 128);
                addFileSystem("OPENZFS", "valnetra-secondary", 64);
                addFileSystem("LUSTRE", "analytics-scratch", 1200);
            }
            for (JsonNode fs : fileSystems) {
                String rootId = fs.at("/OpenZFSConfiguration/RootVolumeId").asText("");
                if (!rootId.isEmpty() && find(volumes, "VolumeId", rootId) == null) {
                    ObjectNode root = newVolume(fs.get("FileSystemId").asText(), rootId, "fsx", "/fsx");
                    root.put("Lifecycle", "AVAILABLE");
                    volumes.add(root);
                }
            }
            save();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Moves every pending change whose time has come on: CREATING to AVAILABLE, DELETING to gone, actions to COMPLETED. */
    synchronized void settle() {
        long now = System.currentTimeMillis();
        for (ArrayNode items : List.of(volumes, snapshots)) {
            for (Iterator<JsonNode> it = items.iterator(); it.hasNext(); ) {
                ObjectNode item = (ObjectNode) it.next();
                // In FSx, lifecycles move on by themselves, but here nothing changes until a
                // request arrives and settle runs. With a delay of 0, a new volume is CREATING in
                // the CreateVolume answer and AVAILABLE from the next request on.
                if (item.path("_readyAt").asLong(Long.MAX_VALUE) > now) continue;
                item.remove("_readyAt");
                if ("DELETING".equals(item.path("Lifecycle").asText())) {
                    it.remove();
                } else {
                    item.put("Lifecycle", "AVAILABLE");
                    completeActions(item);
                }
            }
        }
        for (JsonNode fs : fileSystems) {
            for (JsonNode action : fs.path("AdministrativeActions")) {
                if (action.path("_readyAt").asLong(Long.MAX_VALUE) <= now) {
                    ((ObjectNode) fs).put("StorageCapacity", action.at("/TargetFileSystemValues/StorageCapacity").asInt());
                    ((ObjectNode) action).remove("_readyAt");
                    ((ObjectNode) action).put("Status", "COMPLETED").put("ProgressPercent", 100);
                }
            }
        }
        save();
    }

    /**
     * MaxResults and NextToken are ignored in this and the other describe calls: every match comes
     * back in one answer and no NextToken is ever returned, whereas FSx pages long lists.
     */
    synchronized ObjectNode describeFileSystems(JsonNode request) {
        ArrayNode found = json.createArrayNode();
        Set<String> ids = strings(request.path("FileSystemIds"));
        for (JsonNode fs : fileSystems) {
            if (ids.isEmpty() || ids.remove(fs.get("FileSystemId").asText())) found.add(visible(fs));
        }
        if (!ids.isEmpty()) throw AwsError.badRequest("FileSystemNotFound", "File system '" + ids.iterator().next() + "' does not exist.");
        ObjectNode answer = json.createObjectNode();
        answer.set("FileSystems", found);
        return answer;
    }

    synchronized ObjectNode describeVolumes(JsonNode request) {
        ArrayNode found = select(volumes, "VolumeId", strings(request.path("VolumeIds")), request.path("Filters"), "VolumeNotFound", "Volume");
        ObjectNode answer = json.createObjectNode();
        answer.set("Volumes", found);
        return answer;
    }

    synchronized ObjectNode describeSnapshots(JsonNode request) {
        ArrayNode found = select(snapshots, "SnapshotId", strings(request.path("SnapshotIds")), request.path("Filters"), "SnapshotNotFound", "Snapshot");
        ObjectNode answer = json.createObjectNode();
        answer.set("Snapshots", found);
        return answer;
    }

    synchronized ObjectNode createVolume(JsonNode request) {
        if (!"OPENZFS".equals(request.path("VolumeType").asText())) {
            throw AwsError.badRequest("BadRequest", "Only OPENZFS volumes can be created on an FSx for OpenZFS file system.");
        }
        JsonNode config = request.path("OpenZFSConfiguration");
        ObjectNode parent = volume(config.path("ParentVolumeId").asText());
        if (!"AVAILABLE".equals(parent.path("Lifecycle").asText())) {
            throw AwsError.badRequest("BadRequest", "Parent volume " + parent.get("VolumeId").asText() + " is not AVAILABLE.");
        }
        String name = request.path("Name").asText();
        String path = parent.at("/OpenZFSConfiguration/VolumePath").asText() + "/" + name;
        if (volumes.findValuesAsText("VolumePath").contains(path)) {
            throw AwsError.badRequest("BadRequest", "A volume named " + name + " already exists under " + parent.get("VolumeId").asText() + ".");
        }
        ObjectNode volume = newVolume(parent.get("FileSystemId").asText(), "fsvol-" + hex17(), name, path);
        ObjectNode zfs = (ObjectNode) volume.get("OpenZFSConfiguration");
        zfs.put("ParentVolumeId", parent.get("VolumeId").asText());
        for (String field : List.of("DataCompressionType", "CopyTagsToSnapshots", "ReadOnly", "NfsExports", "StorageCapacityQuotaGiB")) {
            if (config.has(field)) zfs.set(field, config.get(field));
        }
        JsonNode origin = config.path("OriginSnapshot");
        if (!origin.isMissingNode()) {
            ObjectNode snapshot = find(snapshots, "ResourceARN", origin.path("SnapshotARN").asText());
            if (snapshot == null) throw AwsError.badRequest("SnapshotNotFound", "Snapshot " + origin.path("SnapshotARN").asText() + " does not exist.");
            zfs.set("OriginSnapshot", origin);
            volume.put("_usedBytes", snapshot.path("_volumeBytes").asLong(EMPTY_VOLUME_BYTES));
        }
        if (request.has("Tags")) volume.set("Tags", request.get("Tags"));
        pending(volume, "CREATING");
        volumes.add(volume);
        save();
        ObjectNode answer = json.createObjectNode();
        answer.set("Volume", visible(volume));
        return answer;
    }

    synchronized ObjectNode tagResource(JsonNode request) {
        String arn = request.path("ResourceARN").asText();
        ObjectNode resource = find(volumes, "ResourceARN", arn);
        if (resource == null) resource = find(snapshots, "ResourceARN", arn);
        if (resource == null) resource = find(fileSystems, "ResourceARN", arn);
        if (resource == null) throw AwsError.badRequest("ResourceNotFound", "The resource ARN " + arn + " does not exist.");
        ArrayNode tags = resource.withArray("Tags");
        for (JsonNode tag : request.path("Tags")) {
            for (Iterator<JsonNode> it = tags.elements(); it.hasNext(); ) {
                if (it.next().path("Key").asText().equals(tag.path("Key").asText())) it.remove();
            }
            tags.add(tag);
        }
        save();
        return json.createObjectNode();
    }

    synchronized ObjectNode createSnapshot(JsonNode request) {
        ObjectNode volume = volume(request.path("VolumeId").asText());
        String id = "fsvolsnap-" + hex17();
        ObjectNode snapshot = json.createObjectNode()
                .put("SnapshotId", id)
                .put("Name", request.path("Name").asText())
                .put("VolumeId", volume.get("VolumeId").asText())
                .put("ResourceARN", arn("snapshot/" + volume.get("VolumeId").asText() + "/" + id))
                .put("CreationTime", System.currentTimeMillis() / 1000.0)
                .put("_volumeBytes", volume.path("_usedBytes").asLong())
                .put("_usedBytes", 0L);
        ArrayNode tags = snapshot.putArray("Tags");
        if (volume.at("/OpenZFSConfiguration/CopyTagsToSnapshots").asBoolean()) tags.addAll(volume.withArray("Tags"));
        request.path("Tags").forEach(tags::add);
        pending(snapshot, "CREATING");
        snapshots.add(snapshot);
        save();
        ObjectNode answer = json.createObjectNode();
        answer.set("Snapshot", visible(snapshot));
        return answer;
    }

    synchronized ObjectNode deleteSnapshot(JsonNode request) {
        ObjectNode snapshot = snapshot(request.path("SnapshotId").asText());
        pending(snapshot, "DELETING");
        save();
        return json.createObjectNode().put("SnapshotId", snapshot.get("SnapshotId").asText()).put("Lifecycle", "DELETING");
    }

    synchronized ObjectNode deleteVolume(JsonNode request) {
        ObjectNode volume = volume(request.path("VolumeId").asText());
        if (!volume.at("/OpenZFSConfiguration/ParentVolumeId").isTextual()) {
            throw AwsError.badRequest("BadRequest", "The root volume of a file system cannot be deleted.");
        }
        List<ObjectNode> doomed = new ArrayList<>();
        collectTree(volume, doomed);
        boolean withChildren = strings(request.at("/OpenZFSConfiguration/Options")).contains("DELETE_CHILD_VOLUMES_AND_SNAPSHOTS");
        if (doomed.size() > 1 && !withChildren) {
            throw AwsError.badRequest("BadRequest", "Volume " + volume.get("VolumeId").asText()
                    + " has child volumes or snapshots; use the option DELETE_CHILD_VOLUMES_AND_SNAPSHOTS.");
        }
        doomed.forEach(item -> pending(item, "DELETING"));
        save();
        return json.createObjectNode().put("VolumeId", volume.get("VolumeId").asText()).put("Lifecycle", "DELETING");
    }

    synchronized ObjectNode restoreVolumeFromSnapshot(JsonNode request) {
        ObjectNode volume = volume(request.path("VolumeId").asText());
        ObjectNode snapshot = snapshot(request.path("SnapshotId").asText());
        String volumeId = volume.get("VolumeId").asText();
        if (!snapshot.get("VolumeId").asText().equals(volumeId)) {
            throw AwsError.badRequest("BadRequest", "Snapshot " + snapshot.get("SnapshotId").asText() + " is not a snapshot of volume " + volumeId + ".");
        }
        List<ObjectNode> newer = new ArrayList<>();
        for (JsonNode other : snapshots) {
            if (other.get("VolumeId").asText().equals(volumeId) && other.get("CreationTime").asDouble() > snapshot.get("CreationTime").asDouble()) {
                newer.add((ObjectNode) other);
            }
        }
        if (!newer.isEmpty() && !strings(request.path("Options")).contains("DELETE_INTERMEDIATE_SNAPSHOTS")) {
            throw AwsError.badRequest("BadRequest", "Volume " + volumeId + " has snapshots newer than " + snapshot.get("SnapshotId").asText()
                    + "; use the option DELETE_INTERMEDIATE_SNAPSHOTS.");
        }
        newer.forEach(item -> pending(item, "DELETING"));
        volume.put("_usedBytes", snapshot.path("_volumeBytes").asLong(EMPTY_VOLUME_BYTES));
        volume.withArray("AdministrativeActions").insertObject(0)
                .put("AdministrativeActionType", "VOLUME_RESTORE").put("Status", "IN_PROGRESS")
                .put("RequestTime", System.currentTimeMillis() / 1000.0);
        volume.put("_readyAt", System.currentTimeMillis() + delayMs);
        save();
        ObjectNode answer = json.createObjectNode().put("VolumeId", volumeId).put("Lifecycle", volume.get("Lifecycle").asText());
        answer.set("AdministrativeActions", visible(volume).get("AdministrativeActions"));
        return answer;
    }

    synchronized ObjectNode updateFileSystem(JsonNode request) {
        ObjectNode fs = find(fileSystems, "FileSystemId", request.path("FileSystemId").asText());
        if (fs == null) throw AwsError.badRequest("FileSystemNotFound", "File system '" + request.path("FileSystemId").asText() + "' does not exist.");
        ArrayNode actions = fs.withArray("AdministrativeActions");
        for (JsonNode action : actions) {
            if ("IN_PROGRESS".equals(action.path("Status").asText())) {
                throw AwsError.badRequest("BadRequest", "Unable to perform the update: another update of the file system is in progress.");
            }
        }
        if (request.has("StorageCapacity")) {
            int current = fs.get("StorageCapacity").asInt();
            int wanted = request.get("StorageCapacity").asInt();
            if (wanted < Math.ceil(current * 1.1)) {
                throw AwsError.badRequest("BadRequest", "Storage capacity increase must be a minimum of 10 percent of the file system's current storage capacity.");
            }
            ObjectNode action = actions.insertObject(0)
                    .put("AdministrativeActionType", "FILE_SYSTEM_UPDATE").put("Status", "IN_PROGRESS").put("ProgressPercent", 0)
                    .put("RequestTime", System.currentTimeMillis() / 1000.0)
                    .put("_readyAt", System.currentTimeMillis() + delayMs);
            action.putObject("TargetFileSystemValues").put("StorageCapacity", wanted);
        }
        save();
        ObjectNode answer = json.createObjectNode();
        answer.set("FileSystem", visible(fs));
        return answer;
    }

    /**
     * The value of an AWS/FSx metric for the resource named by the dimensions (a snapshot by DataType, else a volume,
     * else a file system), in bytes; null when no resource of this state matches.
     */
    synchronized Double metric(String metricName, List<String[]> dimensions) {
        String snapshotId = null, volumeId = null, fileSystemId = null;
        for (String[] dimension : dimensions) {
            switch (dimension[0]) {
                case "DataType" -> snapshotId = dimension[1];
                case "VolumeId" -> volumeId = dimension[1];
                case "FileSystemId" -> fileSystemId = fileSystemId == null ? dimension[1] : fileSystemId;
                default -> { }
            }
        }
        long used;
        ObjectNode fs;
        if (snapshotId != null) {
            ObjectNode snapshot = find(snapshots, "SnapshotId", snapshotId);
            ObjectNode volume = snapshot == null ? null : find(volumes, "VolumeId", snapshot.get("VolumeId").asText());
            if (volume == null) return null;
            used = snapshot.path("_usedBytes").asLong();
            fs = find(fileSystems, "FileSystemId", volume.get("FileSystemId").asText());
        } else if (volumeId != null) {
            ObjectNode volume = find(volumes, "VolumeId", volumeId);
            if (volume == null) return null;
            List<ObjectNode> tree = new ArrayList<>();
            collectTree(volume, tree);
            used = tree.stream().mapToLong(item -> item.path("_usedBytes").asLong()).sum();
            fs = find(fileSystems, "FileSystemId", volume.get("FileSystemId").asText());
        } else if (fileSystemId != null) {
            fs = find(fileSystems, "FileSystemId", fileSystemId);
            if (fs == null) return null;
            String id = fileSystemId;
            used = 0;
            for (JsonNode volume : volumes) {
                if (!volume.get("FileSystemId").asText().equals(id)) continue;
                used += volume.path("_usedBytes").asLong();
                for (JsonNode snapshot : snapshots) {
                    if (snapshot.get("VolumeId").asText().equals(volume.get("VolumeId").asText())) used += snapshot.path("_usedBytes").asLong();
                }
            }
        } else {
            return null;
        }
        if (fs == null) return null;
        return "StorageCapacity".equals(metricName) ? (double) fs.get("StorageCapacity").asLong() * GIB
                : "UsedStorageCapacity".equals(metricName) ? (double) used : null;
    }

    private void addFileSystem(String type, String name, int capacityGiB) {
        String id = "fs-" + hex17();
        // A file system here carries fewer fields than FSx describes, for example no SubnetIds or
        // NetworkInterfaceIds, and a LUSTRE one gets no LustreConfiguration.
        ObjectNode fs = fileSystems.addObject()
                .put("OwnerId", ACCOUNT)
                .put("CreationTime", System.currentTimeMillis() / 1000.0)
                .put("FileSystemId", id)
                .put("FileSystemType", type)
                .put("Lifecycle", "AVAILABLE")
                .put("StorageCapacity", capacityGiB)
                .put("StorageType", "SSD")
                .put("VpcId", "vpc-" + hex17())
                .put("DNSName", id + ".fsx." + region + ".amazonaws.com")
                .put("ResourceARN", arn("file-system/" + id));
        fs.putArray("Tags").addObject().put("Key", "Name").put("Value", name);
        fs.putArray("AdministrativeActions");
        if ("OPENZFS".equals(type)) {
            fs.putObject("OpenZFSConfiguration").put("RootVolumeId", "fsvol-" + hex17())
                    .put("DeploymentType", "SINGLE_AZ_2").put("ThroughputCapacity", 160);
        }
    }

    private ObjectNode newVolume(String fileSystemId, String volumeId, String name, String path) {
        ObjectNode volume = json.createObjectNode()
                .put("CreationTime", System.currentTimeMillis() / 1000.0)
                .put("FileSystemId", fileSystemId)
                .put("Name", name)
                .put("VolumeId", volumeId)
                .put("VolumeType", "OPENZFS")
                .put("ResourceARN", arn("volume/" + fileSystemId + "/" + volumeId))
                .put("_usedBytes", EMPTY_VOLUME_BYTES);
        volume.putArray("Tags");
        volume.putArray("AdministrativeActions");
        volume.putObject("OpenZFSConfiguration").put("VolumePath", path).put("DataCompressionType", "NONE")
                .put("CopyTagsToSnapshots", false).put("ReadOnly", false);
        return volume;
    }

    private void pending(ObjectNode item, String lifecycle) {
        item.put("Lifecycle", lifecycle).put("_readyAt", System.currentTimeMillis() + delayMs);
    }

    private void completeActions(ObjectNode item) {
        for (JsonNode action : item.path("AdministrativeActions")) {
            if ("IN_PROGRESS".equals(action.path("Status").asText())) ((ObjectNode) action).put("Status", "COMPLETED");
        }
    }

    /** The volume and, below it, its child volumes and every snapshot of them. */
    private void collectTree(ObjectNode volume, List<ObjectNode> into) {
        into.add(volume);
        String id = volume.get("VolumeId").asText();
        for (JsonNode snapshot : snapshots) {
            if (snapshot.get("VolumeId").asText().equals(id)) into.add((ObjectNode) snapshot);
        }
        for (JsonNode child : volumes) {
            if (id.equals(child.at("/OpenZFSConfiguration/ParentVolumeId").asText())) collectTree((ObjectNode) child, into);
        }
    }

    private ArrayNode select(ArrayNode items, String idField, Set<String> ids, JsonNode filters, String notFound, String kind) {
        Predicate<JsonNode> wanted = item -> true;
        for (JsonNode filter : filters) {
            // Snapshots here store no FileSystemId, so a file-system-id filter on
            // DescribeSnapshots matches no snapshot, whereas FSx returns the snapshots of that
            // file system. Any filter name other than these three is refused with BadRequest.
            String field = switch (filter.path("Name").asText()) {
                case "file-system-id" -> "FileSystemId";
                case "volume-id" -> "VolumeId";
                case "volume-type" -> "VolumeType";
                default -> throw AwsError.badRequest("BadRequest", "Unknown filter " + filter.path("Name").asText() + ".");
            };
            Set<String> values = strings(filter.path("Values"));
            wanted = wanted.and(item -> values.contains(item.path(field).asText()));
        }
        ArrayNode found = json.createArrayNode();
        for (JsonNode item : items) {
            if ((ids.isEmpty() || ids.remove(item.get(idField).asText())) && wanted.test(item)) found.add(visible(item));
        }
        if (!ids.isEmpty()) throw AwsError.badRequest(notFound, kind + " '" + ids.iterator().next() + "' does not exist.");
        return found;
    }

    private ObjectNode volume(String id) {
        ObjectNode volume = find(volumes, "VolumeId", id);
        if (volume == null) throw AwsError.badRequest("VolumeNotFound", "Volume '" + id + "' does not exist.");
        return volume;
    }

    private ObjectNode snapshot(String id) {
        ObjectNode snapshot = find(snapshots, "SnapshotId", id);
        if (snapshot == null) throw AwsError.badRequest("SnapshotNotFound", "Snapshot '" + id + "' does not exist.");
        return snapshot;
    }

    private static ObjectNode find(ArrayNode items, String field, String value) {
        for (JsonNode item : items) {
            if (value.equals(item.path(field).asText())) return (ObjectNode) item;
        }
        return null;
    }

    /** A copy without the stand-in's own "_" fields. */
    private JsonNode visible(JsonNode node) {
        JsonNode copy = node.deepCopy();
        strip(copy);
        return copy;
    }

    private static void strip(JsonNode node) {
        if (node.isObject()) {
            List<String> own = new ArrayList<>();
            node.fieldNames().forEachRemaining(name -> {
                if (name.startsWith("_")) own.add(name);
            });
            ((ObjectNode) node).remove(own);
        }
        node.forEach(FsxStore::strip);
    }

    private static Set<String> strings(JsonNode array) {
        Set<String> values = new HashSet<>();
        array.forEach(v -> values.add(v.asText()));
        return values;
    }

    private String arn(String resource) {
        return "arn:aws:fsx:" + region + ":" + ACCOUNT + ":" + resource;
    }

    private String hex17() {
        StringBuilder hex = new StringBuilder();
        while (hex.length() < 17) hex.append(Integer.toHexString(random.nextInt(16)));
        return hex.toString();
    }

    private ArrayNode read(String file) throws IOException {
        Path path = folder.resolve(file);
        return Files.exists(path) ? (ArrayNode) json.readTree(path.toFile()) : json.createArrayNode();
    }

    private void save() {
        try {
            json.writeValue(folder.resolve("file-systems.json").toFile(), fileSystems);
            json.writeValue(folder.resolve("volumes.json").toFile(), volumes);
            json.writeValue(folder.resolve("snapshots.json").toFile(), snapshots);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
