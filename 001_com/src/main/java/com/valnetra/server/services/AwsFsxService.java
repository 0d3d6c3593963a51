/*
 * Wraps the AWS FSx for OpenZFS and CloudWatch SDK clients in a singleton service. It lists
 * OpenZFS file systems, creates, snapshots, restores and deletes volumes, grows storage capacity
 * and reads capacity metrics. Each FSx or CloudWatch operation builds a fresh client from access
 * and secret keys (the stored ones, or the ones passed to the static credential check) and closes
 * it with try-with-resources, so no client is shared between calls. Long-running FSx actions are
 * followed by polling loops that sleep ten seconds between describe calls until the resource is
 * available, completed or failed. A pool validation runs a seven-step create-and-clean-up chain on
 * one background thread and broadcasts each step's outcome, while the main pool's dropped state is
 * reconciled between the OpenZFS DAO and FSx.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.aws.S3Credentials;
import com.valnetra.server.dao.OpenZfsDao;
import com.valnetra.server.enums.PoolType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.FsxFileSystem;
import com.valnetra.server.model.OpenZfs;
import com.valnetra.server.model.StorageCapacity;
import com.valnetra.server.model.representation.AwsParameters;
import com.valnetra.server.model.representation.request.IncreaseOpenZfsCapacityRequest;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import software.amazon.awssdk.services.cloudwatch.model.Datapoint;
import software.amazon.awssdk.services.cloudwatch.model.Dimension;
import software.amazon.awssdk.services.cloudwatch.model.GetMetricStatisticsRequest;
import software.amazon.awssdk.services.cloudwatch.model.Statistic;
import software.amazon.awssdk.services.fsx.FSxClient;
import software.amazon.awssdk.services.fsx.model.AdministrativeAction;
import software.amazon.awssdk.services.fsx.model.AdministrativeActionType;
import software.amazon.awssdk.services.fsx.model.CreateOpenZFSOriginSnapshotConfiguration;
import software.amazon.awssdk.services.fsx.model.CreateOpenZFSVolumeConfiguration;
import software.amazon.awssdk.services.fsx.model.CreateSnapshotRequest;
import software.amazon.awssdk.services.fsx.model.CreateSnapshotResponse;
import software.amazon.awssdk.services.fsx.model.CreateVolumeRequest;
import software.amazon.awssdk.services.fsx.model.DeleteOpenZFSVolumeOption;
import software.amazon.awssdk.services.fsx.model.DeleteSnapshotRequest;
import software.amazon.awssdk.services.fsx.model.DeleteSnapshotResponse;
import software.amazon.awssdk.services.fsx.model.DeleteVolumeOpenZFSConfiguration;
import software.amazon.awssdk.services.fsx.model.DeleteVolumeRequest;
import software.amazon.awssdk.services.fsx.model.DeleteVolumeResponse;
import software.amazon.awssdk.services.fsx.model.DescribeFileSystemsRequest;
import software.amazon.awssdk.services.fsx.model.DescribeFileSystemsResponse;
import software.amazon.awssdk.services.fsx.model.DescribeSnapshotsRequest;
import software.amazon.awssdk.services.fsx.model.DescribeSnapshotsResponse;
import software.amazon.awssdk.services.fsx.model.DescribeVolumesRequest;
import software.amazon.awssdk.services.fsx.model.DescribeVolumesResponse;
import software.amazon.awssdk.services.fsx.model.FSxException;
import software.amazon.awssdk.services.fsx.model.FileSystem;
import software.amazon.awssdk.services.fsx.model.FileSystemLifecycle;
import software.amazon.awssdk.services.fsx.model.FileSystemType;
import software.amazon.awssdk.services.fsx.model.OpenZFSClientConfiguration;
import software.amazon.awssdk.services.fsx.model.OpenZFSCopyStrategy;
import software.amazon.awssdk.services.fsx.model.OpenZFSDataCompressionType;
import software.amazon.awssdk.services.fsx.model.OpenZFSNfsExport;
import software.amazon.awssdk.services.fsx.model.RestoreOpenZFSVolumeOption;
import software.amazon.awssdk.services.fsx.model.RestoreVolumeFromSnapshotRequest;
import software.amazon.awssdk.services.fsx.model.RestoreVolumeFromSnapshotResponse;
import software.amazon.awssdk.services.fsx.model.Snapshot;
import software.amazon.awssdk.services.fsx.model.SnapshotLifecycle;
import software.amazon.awssdk.services.fsx.model.Status;
import software.amazon.awssdk.services.fsx.model.Tag;
import software.amazon.awssdk.services.fsx.model.TagResourceRequest;
import software.amazon.awssdk.services.fsx.model.UpdateFileSystemRequest;
import software.amazon.awssdk.services.fsx.model.Volume;
import software.amazon.awssdk.services.fsx.model.VolumeLifecycle;
import software.amazon.awssdk.services.fsx.model.VolumeType;

/**
 * Guice keeps one instance, so the single validation thread below is shared by every caller and
 * validations queue behind each other in submission order.
 */
@Singleton
public class AwsFsxService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(AwsFsxService.class);
    /**
     * Accepts ids that start with "volsnap-" or "fsvolsnap-" followed by at least eight lowercase
     * hex digits; it is used with matches(), so the whole string must fit, with no prefix or
     * suffix.
     */
    private static final Pattern SNAPSHOT_ID_PATTERN = Pattern.compile("((fs)?volsnap-[0-9a-f]{8,})");
    /**
     * Splits a resource ARN into three groups; the lazy group 2 stops at the next colon, so for
     * "arn:aws:fsx:us-east-1:rest" group 2 is "us-east-1", which becomes the region part of a
     * volume's source path.
     */
    public static final Pattern RESOURCE_ARN_PATTERN = Pattern.compile("(arn:aws:fsx:)(.+?)(:.+)");
    /**
     * Used with find(), so the ids may sit anywhere inside a longer path; group 1 is the "fsvol-"
     * volume id with at least 17 hex digits and group 2 the snapshot id. The possessive quantifier
     * matches the same text as a greedy one here, because the next character is a slash, which is
     * not a hex digit.
     */
    private static final Pattern VOLUME_AND_SNAPSHOT_IDS_PATTERN = Pattern.compile("/(fsvol-[0-9a-f]{17,}+)/((fs)?volsnap-[0-9a-f]{8,})");
    /**
     * Used with find() on a volume source path, so it picks the first "fs-" id; source paths built
     * by executeCreateVolumeRequest begin with the file system id, which this pattern then
     * recovers.
     */
    private static final Pattern FILE_SYSTEM_ID_PATTERN = Pattern.compile("(fs-[0-9a-f]{8,})");
    /**
     * Poll interval in milliseconds for every wait loop (ten seconds); log messages divide it by
     * 1000 to print seconds.
     */
    private static final long MONITOR_STATUS_SLEEP_TIME = 10_000;

    /**
     * One thread runs every validation chain in order of submission. submit() returns a Future
     * that validateFsxPool discards, so a failing chain reaches the caller only through the
     * broadcast messages.
     */
    private final ExecutorService validateExecutor = Executors.newSingleThreadExecutor();
    private final BroadcastManager broadcastManager;
    private final OpenZfsDao openZfsDao;

    /**
     * Constructed by Guice; the base service receives configuration, settings and events, and this
     * class keeps the DAO and broadcaster for its own use.
     */
    @Inject
    public AwsFsxService(ServerAppConfiguration configuration,
                         SettingsService settingsService,
                         EventService eventService,
                         OpenZfsDao openZfsDao,
                         BroadcastManager broadcastManager
    ) {
        super(configuration, settingsService, eventService);
        this.openZfsDao = openZfsDao;
        this.broadcastManager = broadcastManager;
        logger.debug("{} created", this.getClass().getSimpleName());
    }

    /**
     * Static probe of keys supplied by the caller rather than the stored ones. It issues an
     * unfiltered describeFileSystems and treats any exception, including a network or region
     * failure, as invalid credentials.
     */
    public static void verifyAwsCredentials(String accessKeyId, String secretAccessKey) {
        try (FSxClient fsxClient = buildFsxClient(accessKeyId, secretAccessKey)) {
            try {
                fsxClient.describeFileSystems(DescribeFileSystemsRequest.builder()
                        .build());
                logger.info("AWS FSX Credentials are valid");
            } catch (Exception e) {
                var invalidCredentialsMessage = "AWS FSX Credentials are invalid";
                logger.warn(invalidCredentialsMessage);
                throw new AccServerException(invalidCredentialsMessage);
            }
        }
    }

    /**
     * Returns at once; the chain runs on the validation thread. Each step's result feeds the next:
     * root volume id, then "source path|volume id", then volume id, then snapshot ARN, then
     * snapshot id, then the deletions. Because validateActionAndGetResult rethrows, the first
     * failing step ends the task, so later steps, including both deletions, are neither run nor
     * broadcast.
     */
    public void validateFsxPool(String fileSystemId, String clientRequestId, AuthInfo authInfo) {
        this.validateExecutor.submit(() -> {
            var rootId = validateActionAndGetResult(this::validateFsxDetails, fileSystemId, "#1 Get details of the filesystem", fileSystemId, clientRequestId, authInfo);
            var sourcePathAndVolumeId = validateActionAndGetResult(this::validateVolumeCreation, rootId, "#2 Create volume", fileSystemId, clientRequestId, authInfo);
            var volumeId = validateActionAndGetResult(this::validateVolumeDetails, sourcePathAndVolumeId, "#3 Get details of the volume", fileSystemId, clientRequestId, authInfo);
            var snapshotArn = validateActionAndGetResult(this::validateSnapshotCreate, volumeId, "#4 Create snapshot", fileSystemId, clientRequestId, authInfo);
            var snapshotId = validateActionAndGetResult(this::validateSnapshotDetails, snapshotArn, "#5 Get details of the snapshot", fileSystemId, clientRequestId, authInfo);
            validateActionAndGetResult(this::validateSnapshotDelete, snapshotId, "#6 Delete snapshot", fileSystemId, clientRequestId, authInfo);
            validateActionAndGetResult(this::validateVolumeDelete, volumeId, "#7 Delete volume", fileSystemId, clientRequestId, authInfo);
        });
    }

    /**
     * Function cannot throw checked exceptions, so the FSx call is wrapped; the returned "SUCCESS"
     * is ignored by validateFsxPool, which only needs the step not to throw.
     */
    private String validateVolumeDelete(String volumeId) {
        try {
            deleteVolumeRecursively(volumeId);
            return "SUCCESS";
        } catch (Exception e) {
            throw new AccServerException(e);
        }
    }

    /**
     * Succeeds as soon as FSx reports the snapshot as DELETING; it does not wait for the deletion
     * to finish before step 7 deletes the volume.
     */
    private String validateSnapshotDelete(String snapshotId) {
        try {
            deleteSnapshot(snapshotId);
            return "SUCCESS";
        } catch (Exception e) {
            throw new AccServerException(e);
        }
    }

    /**
     * Takes the text after the last slash of the ARN as the snapshot id. For
     * "a/b/volsnap-0123abcd" that is "volsnap-0123abcd", which matches the pattern; an ARN without
     * a slash splits into one part and is rejected.
     */
    private String validateSnapshotDetails(String snapshotArn) {
        var parts = snapshotArn.split("/");
        if (parts.length > 1) {
            var snapshotId = parts[parts.length - 1];
            var matcher = SNAPSHOT_ID_PATTERN.matcher(snapshotId);
            if (matcher.matches()) {
                return snapshotId;
            }
            throw new AccServerException(String.format("Snapshot id %s does not correspond to pattern %s", snapshotId, SNAPSHOT_ID_PATTERN.pattern()));
        }
        throw new AccServerException("Could not define snapshot ID from snapshot ARN " + snapshotArn);
    }

    /**
     * The snapshot name is "snapshot" plus 20 random hex characters, so repeated validations do
     * not collide on name; the call blocks until the snapshot is AVAILABLE.
     */
    private String validateSnapshotCreate(String volumeId) {
        try {
            return createSnapshotAndGetArn(volumeId, "snapshot" + generateRandomHex(20));
        } catch (Exception e) {
            throw new AccServerException(e);
        }
    }

    /**
     * The split argument is a regex, so the pipe is escaped to split on a literal "|".
     * "host:/path|fsvol-x" yields "fsvol-x"; input without a pipe gives one part and fails.
     */
    private String validateVolumeDetails(String sourcePathAndVolumeId) {
        var params = sourcePathAndVolumeId.split("\\|");
        if (params.length > 1) {
            return params[1];
        }
        throw new AccServerException("Could not define volume ID");
    }

    /**
     * Creates a child of the file system's root volume under a random name and returns the "source
     * path|volume id" string from executeCreateVolumeRequest once the volume is available.
     */
    private String validateVolumeCreation(String rootId) {
        try {
            return createVolume("volume" + generateRandomHex(20), rootId);
        } catch (Exception e) {
            throw new AccServerException(e);
        }
    }

    /**
     * Lists all available OpenZFS file systems without filtering and returns the root volume id of
     * the one whose file system id matches. The not-found exception thrown inside the try is
     * caught and wrapped again by the catch below.
     */
    private String validateFsxDetails(String fileSystemId) {
        try {
            var allFsxFileSystems = getParticularFsxOpenZfsFileSystems(null);
            var rootId = allFsxFileSystems.stream().filter(f -> f.getFileSystemId().equals(fileSystemId)).map(FsxFileSystem::getRootId).findAny();
            if (rootId.isPresent()) {
                return rootId.get();
            }
            throw new AccServerException("Could not find root Id for fileSystemID =" + fileSystemId);
        } catch (Exception e) {
            throw new AccServerException(e);
        }
    }

    /**
     * Runs one validation step and broadcasts COMPLETE after it returns or FAIL on any exception.
     * Rethrowing after the FAIL broadcast is what stops validateFsxPool from running the remaining
     * steps.
     */
    private String validateActionAndGetResult(Function<String, String> action, String param, String checkName, String fileSystemId, String clientRequestId, AuthInfo authInfo) {
        try {
            var result = action.apply(param);
            broadcastValidationResult(checkName, true, fileSystemId, clientRequestId, authInfo);
            logger.debug("{} has been accepted", checkName);
            return result;
        } catch (Exception e) {
            broadcastValidationResult(checkName, false, fileSystemId, clientRequestId, authInfo);
            logger.warn("{} has been failed due to error", checkName);
            throw new AccServerException(e);
        }
    }

    /**
     * Each loop draws one random byte and appends two hex characters, which is why the length must
     * be positive and even; a length of 20 takes ten iterations. The "& 0xFF" turns the signed
     * byte into 0 to 255, so -1 becomes 255 and prints "ff" instead of a negative value.
     */
    private static String generateRandomHex(int length) {
        if (length <= 0 || length % 2 != 0) {
            throw new IllegalArgumentException("Length must be a positive even number.");
        }
        var random = new SecureRandom();
        var hexStringBuilder = new StringBuilder();
        while (hexStringBuilder.length() < length) {
            var randomBytes = new byte[1];
            random.nextBytes(randomBytes);
            var hex = String.format("%02x", randomBytes[0] & 0xFF);
            hexStringBuilder.append(hex);
        }
        return hexStringBuilder.toString();
    }

    /**
     * Sends a VALIDATE message on the FSX_POOL topic addressed by the caller's token. The JSON
     * payload carries the step name as "message" plus the file system and client request ids,
     * letting the client match results to its request.
     */
    private void broadcastValidationResult(String checkName, boolean isPassed, String fileSystemId, String clientRequestId, AuthInfo authInfo) {
        broadcastManager.addMessage(new BroadcastMessage(
                BroadcastMessage.Topic.FSX_POOL,
                authInfo.getToken(),
                Collections.singletonList(BroadcastMessage.Command.VALIDATE),
                mapper.createObjectNode().put("message", checkName).put("fileSystemId", fileSystemId).put("clientRequestId", clientRequestId),
                isPassed ? BroadcastMessage.Status.COMPLETE : BroadcastMessage.Status.FAIL
        ));
    }

    /**
     * A null filter means no dropped placeholders, and extended info is never fetched, so each
     * entry has used capacity 0.0 and a null compression type.
     */
    public List<FsxFileSystem> getAllFsxOpenZfsFileSystems() throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        logger.debug("getAllFsxOpenZfsFileSystems");
        return getParticularFsxOpenZfsFileSystems(null);
    }

    /**
     * A null or empty set returns an empty list without calling FSx. Otherwise every requested
     * root id appears in the result, as a live file system or as a dropped placeholder.
     */
    public List<FsxFileSystem> getCreatedFsxOpenZfsFileSystems(@Nullable Set<String> rootVolumeIds) throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        logger.debug("getCreatedFsxOpenZfsFileSystems for {}", rootVolumeIds);
        if (CollectionUtils.isEmpty(rootVolumeIds)) {
            return Collections.emptyList();
        }
        return getParticularFsxOpenZfsFileSystems(rootVolumeIds);
    }

    /**
     * Describes only the given volume ids in a single request and returns the SDK volume objects
     * unchanged.
     */
    public List<Volume> getVolumes(Set<String> ids) throws Exception {
        try (FSxClient fsxClient = newFsxClient()) {
            return fsxClient.describeVolumes(DescribeVolumesRequest.builder()
                    .volumeIds(ids)
                    .build()).volumes();
        }
    }

    /**
     * Adds a new tag in AWS for any gi volume which is passed to the method.
     *
     * @param volumeId   It is the Gi volume id for which the tag is to be added
     * @param tagName    It is the tag NAME which has to be added
     * @param tagValue   It is the tag value which has to be added
     */
    public void addNewTagInVolume(String volumeId, String tagName, String tagValue) throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        logger.debug("addNewTagInVolume volumeId = {} tagName = {}, tagValue = {}", volumeId, tagName, tagValue);

        // An empty name or value skips the FSx calls entirely; a null one throws
        // NullPointerException from isEmpty().
        if (tagName.isEmpty() || tagValue.isEmpty()) {
            logger.warn("Either TagName or TagValue is empty, hence nothing to tag in Gi volume");
            return;
        }

        // The volume ARN is looked up through the same client before tagging, because tagResource
        // addresses resources by ARN rather than by volume id.
        try (FSxClient fsxClient = newFsxClient()) {
            TagResourceRequest request = TagResourceRequest.builder()
                    .tags(Tag.builder().key(tagName).value(tagValue).build())
                    .resourceARN(getVolumeArnBy(fsxClient, volumeId))
                    .build();

            fsxClient.tagResource(request);
        }
    }

    /**
     * Creates an OpenZFS child volume of parentVolumeId tagged with a fixed "creator" value and
     * blocks until FSx reports it AVAILABLE. The result is "host:volumePath|volumeId", which the
     * validation chain and the source-path patterns rely on.
     */
    public String createVolume(String volumeName, String parentVolumeId) throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        logger.debug("createVolume volumeName = {}, parentVolumeId = {}", volumeName, parentVolumeId);
        try (FSxClient fsxClient = newFsxClient()) {
            var createVolumeRequest = CreateVolumeRequest.builder()
                    .name(volumeName)
                    .volumeType(VolumeType.OPENZFS)
                    .tags(Tag.builder().key("creator").value("exampleco").build())
                    .openZFSConfiguration(createOpenZFSVolumeConfiguration(parentVolumeId))
                    .build();
            logger.trace("Prepared FSxClient request {}", createVolumeRequest);
            return executeCreateVolumeRequest(fsxClient, createVolumeRequest);
        }
    }


    /**
     * Same as createVolume, except the new volume is a CLONE of the snapshot ARN, so it starts
     * with the snapshot's data instead of being empty.
     */
    public String createVolumeFromExistingSnapshot(String volumeName, String parentVolumeId, String snapshotArn) throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        logger.debug("createVolumeFromExistingSnapshot  volumeName = {}, parentVolumeId = {}, snapshotArn = {}", volumeName, parentVolumeId, snapshotArn);
        try (FSxClient fsxClient = newFsxClient()) {
            var createVolumeRequest = CreateVolumeRequest.builder()
                    .name(volumeName)
                    .volumeType(VolumeType.OPENZFS)
                    .tags(Tag.builder().key("creator").value("exampleco").build())
                    .openZFSConfiguration(createOpenZFSVolumeConfiguration(parentVolumeId, snapshotArn))
                    .build();
            logger.trace("Prepared FSxClient request {}", createVolumeRequest);
            return executeCreateVolumeRequest(fsxClient, createVolumeRequest);
        }
    }

    /**
     * The ARN is taken from the create response, and only the snapshot id from that response is
     * used to poll describeSnapshots every ten seconds. The loop ends only on AVAILABLE, an empty
     * describe result, an interrupt or an exception thrown by the SDK call.
     */
    public String createSnapshotAndGetArn(String volumeId, String snapshotName) throws Exception {
        logger.debug("createSnapshotAndGetArn volumeId = `{}`, snapshotName = `{}`", volumeId, snapshotName);

        try (FSxClient fSxClient = newFsxClient()) {
            CreateSnapshotRequest request = CreateSnapshotRequest.builder().volumeId(volumeId).name(snapshotName).build();
            logger.trace("Prepared FSxClient request {}", request);
            CreateSnapshotResponse response = fSxClient.createSnapshot(request);
            final String resourceArn = response.snapshot().resourceARN();

            DescribeSnapshotsRequest describeRequest = DescribeSnapshotsRequest.builder()
                    .snapshotIds(response.snapshot().snapshotId())
                    .build();

            //wait for the create snapshots action to complete for provided volume
            while (true) {
                logger.trace("Prepared FSxClient request {}", describeRequest);
                DescribeSnapshotsResponse describeResponse = fSxClient.describeSnapshots(describeRequest);
                // An empty list means FSx no longer knows this snapshot id, so waiting longer
                // could not succeed.
                if (describeResponse.snapshots().isEmpty()) {
                    throw new AccServerException("Could not create new snapshot due to snapshots are empty in DescribeSnapshotsResponse");
                }
                Snapshot snapshot = describeResponse.snapshots().get(0);
                if (SnapshotLifecycle.AVAILABLE.equals(snapshot.lifecycle())) {
                    logger.info("Snapshot has been created successfully and available now with the ARN {}", resourceArn);
                    return resourceArn;
                }
                try {
                    logger.debug("Waiting next {} seconds to get AVAILABLE status for snapshot creation with snapshot id {}", MONITOR_STATUS_SLEEP_TIME / 1000, snapshot.snapshotId());
                    Thread.sleep(MONITOR_STATUS_SLEEP_TIME);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage());
                    Thread.currentThread().interrupt();
                    throw new AccServerException(e);
                }
            }
        }
    }

    /**
     * Returns once FSx accepts the deletion; success means the response lifecycle is DELETING, and
     * any other lifecycle is reported as a failure with that status.
     */
    public void deleteSnapshot(String snapshotId) throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        logger.debug("deleteSnapshot snapshotId = `{}`", snapshotId);
        try (FSxClient fsxClient = newFsxClient()) {
            DeleteSnapshotRequest request = DeleteSnapshotRequest.builder()
                    .snapshotId(snapshotId)
                    .build();
            logger.trace("Prepared FSxClient request {}", request);
            DeleteSnapshotResponse response = fsxClient.deleteSnapshot(request);
            if (SnapshotLifecycle.DELETING != response.lifecycle()) {
                throw new AccServerException("DeleteSnapshot operation is unsuccessful, this status is " + response.lifecycle());
            }
            logger.debug("DeleteSnapshot operation is successful, this status is DELETING");
        }
    }

    /**
     * DELETE_CHILD_VOLUMES_AND_SNAPSHOTS removes child volumes and snapshots together with the
     * volume. Like deleteSnapshot, it returns as soon as the lifecycle is DELETING, without
     * waiting for completion.
     */
    public void deleteVolumeRecursively(String volumeId) throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        logger.debug("deleteVolumeRecursively volumeId = `{}`", volumeId);
        try (FSxClient fsxClient = newFsxClient()) {
            DeleteVolumeRequest request = DeleteVolumeRequest.builder()
                    .volumeId(volumeId)
                    .openZFSConfiguration(DeleteVolumeOpenZFSConfiguration
                            .builder()
                            .options(DeleteOpenZFSVolumeOption.DELETE_CHILD_VOLUMES_AND_SNAPSHOTS)
                            .build())
                    .build();
            logger.trace("Prepared FSxClient request {}", request);
            DeleteVolumeResponse response = fsxClient.deleteVolume(request);
            if (VolumeLifecycle.DELETING != response.lifecycle()) {
                throw new AccServerException("DeleteVolume operation is unsuccessful, this status is " + response.lifecycle());
            }
            logger.debug("DeleteVolume operation is successful, this status is DELETING");
        }
    }

    /**
     * Rejects a new size unless it exceeds the current size by at least ten percent, rounded up.
     * With 100 GiB, ceil(10.0) = 10, so 110 passes and 109 fails; with 64 GiB, ceil(6.4) = 7, so
     * at least 71 is required. The current size comes from a fresh describe call.
     */
    public void validateIncreaseCapacityRequest(IncreaseOpenZfsCapacityRequest request) throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        logger.debug("validateIncreaseCapacityRequest {}", request);
        var currentCapacity = getFileSystemCapacityGiB(request.getFileSystemId());
        var newCapacity = request.getNewCapacityGiB();
        if (newCapacity <= currentCapacity) {
            throw new AccServerException(MessageFormat.format("New capacity size {0} could not be less or equal to current capacity {1}", newCapacity, currentCapacity));
        }
        // The int sum is compared as a double after Math.ceil, so a fractional ten percent always
        // rounds the required minimum upward.
        if (newCapacity < currentCapacity + Math.ceil(currentCapacity * 0.1f)) {
            throw new AccServerException(MessageFormat.format("Storage capacity increase must be a minimum of 10 percent of the file system`s current storage capacity `{0}`", currentCapacity));
        }
    }

    /**
     * Sends the capacity update and then blocks in monitorIncreasingCapacityStatus until the
     * FILE_SYSTEM_UPDATE action completes. It returns the capacity FSx reports then, which may
     * differ from the requested value.
     */
    public int increaseCapacity(IncreaseOpenZfsCapacityRequest request) throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        logger.debug("increaseCapacity {}", request);
        try (FSxClient fsxClient = newFsxClient()) {
            UpdateFileSystemRequest updateRequest = UpdateFileSystemRequest.builder()
                    .fileSystemId(request.getFileSystemId())
                    .storageCapacity(request.getNewCapacityGiB())
                    .build();
            try {
                logger.trace("Prepared FSxClient request {}", updateRequest);
                fsxClient.updateFileSystem(updateRequest);
                logger.debug("Attempt to increase capacity has been ran. Try to obtain increasing status");

                int newCapacity = monitorIncreasingCapacityStatus(fsxClient, request.getFileSystemId());
                logger.debug("Increasing capacity has been finished successfully. New capacity `{}` GiB", newCapacity);
                return newCapacity;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new AccServerException(MessageFormat.format("Could not identify real status of increasing capacity for FileSystemId `{0}`", request.getFileSystemId()), ex);
            } catch (FSxException ex) {
                logger.error("Error happened due to increasing storage capacity", ex);
                throw ex;
            }
        }
    }

    /**
     * Both ids come from a path such as ".../fsvol-<id>/volsnap-<id>"; the restore then discards
     * any snapshots taken after the chosen one and waits until the volume is AVAILABLE again.
     */
    public void rollbackSnapshot(String sourcePath) throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        logger.debug("rollbackSnapshot sourcePath = {}", sourcePath);
        Matcher snapshotAndVolumeMatcher = VOLUME_AND_SNAPSHOT_IDS_PATTERN.matcher(sourcePath);
        if (!snapshotAndVolumeMatcher.find()) {
            throw new AccServerException("Could not define neither volume id nor snapshot id based on given source path " + sourcePath);
        }
        restoreVolumeFromSnapshot(snapshotAndVolumeMatcher.group(1), snapshotAndVolumeMatcher.group(2));
    }

    /**
     * Returns only group 1; for "x/fsvol-<17 hex digits>/volsnap-<8 hex digits>" the result is the
     * "fsvol-" part, and a path with no snapshot segment is rejected even though only the volume
     * id is wanted.
     */
    public String getVolumeIdFor(String snapshotPath) {
        Matcher snapshotAndVolumeMatcher = VOLUME_AND_SNAPSHOT_IDS_PATTERN.matcher(snapshotPath);
        if (!snapshotAndVolumeMatcher.find()) {
            throw new AccServerException("Could not define neither volume id nor snapshot id based on given source path " + snapshotPath);
        }
        return snapshotAndVolumeMatcher.group(1);
    }

    /**
     * Finds the volume's file system from an unfiltered volume list, then walks every snapshot in
     * the account and queries CloudWatch twice for each snapshot of this volume. A volume id not
     * found in the list leaves fsxVolumeIds empty, so the result is an empty list. Any error,
     * including a credential error, is wrapped in AccServerException.
     */
    public List<StorageCapacity> getSnapshotsCapacitiesFromFSX(String volumeId) {
        logger.debug("getSnapshotsCapacitiesFromFSX for {}", volumeId);
        var result = new ArrayList<StorageCapacity>();
        try (FSxClient fsxClient = newFsxClient()) {
            var volumesResponse = fsxClient.describeVolumes(DescribeVolumesRequest.builder().build());
            // The set is either empty or holds only volumeId, so the later contains check simply
            // tests whether a snapshot belongs to this volume.
            var fsxVolumeIds = volumesResponse
                    .volumes()
                    .stream()
                    .map(Volume::volumeId)
                    .filter(s -> s.equals(volumeId))
                    .collect(Collectors.toSet());
            var fileSystemId = volumesResponse
                    .volumes()
                    .stream()
                    .filter(s -> s.volumeId().equals(volumeId))
                    .map(Volume::fileSystemId).findAny();

            DescribeSnapshotsResponse snapshotsResponse = fsxClient.describeSnapshots(DescribeSnapshotsRequest.builder().build());

            // Per-snapshot metrics are keyed by the DataType dimension set to the snapshot id plus
            // these fixed dimensions: FileSystemId and VolumeId when the file system is known, or
            // VolumeId alone when it is not.
            Dimension[] additionalDimensions = fileSystemId.map(s -> new Dimension[]{
                Dimension.builder().name(MetricDimension.FileSystemId.name()).value(s).build(),
                Dimension.builder().name(MetricDimension.VolumeId.name()).value(volumeId).build()
            }).orElseGet(() -> new Dimension[]{Dimension.builder().name(MetricDimension.VolumeId.name()).value(volumeId).build()});

            for (Snapshot snapshot : snapshotsResponse.snapshots()) {
                if (fsxVolumeIds.contains(snapshot.volumeId())) {
                    Double usedStorageCapacity = getStorageCapacityStatisticBytes(
                            Metric.UsedStorageCapacity,
                            MetricDimension.DataType,
                            snapshot.snapshotId(),
                            additionalDimensions
                    );
                    var storageCapacity = getStorageCapacityStatisticBytes(
                            Metric.StorageCapacity,
                            MetricDimension.DataType,
                            snapshot.snapshotId(),
                            additionalDimensions
                    );
                    // Each entry is named by the snapshot ARN; a metric with no datapoint comes
                    // back null, which newStorageCapacity turns into zero.
                    result.add(newStorageCapacity(storageCapacity, usedStorageCapacity, snapshot.resourceARN()));
                }
            }
        } catch (Exception e) {
            throw new AccServerException(e);
        }
        logger.debug("Snapshots capacity for {} is {}", volumeId, result);
        return result;
    }

    /**
     * Handles three cases. A null volume list reports every FSx volume on the listed file systems,
     * paired with null and named by file system id. A non-empty list reports one pair per
     * application volume. An empty list returns an empty result.
     */
    public List<Pair<StorageCapacity, com.valnetra.server.model.Volume>> getVolumesCapacitiesFromFSX(
            List<com.valnetra.server.model.Volume> valnetraVolumes, List<String> fileSystemIds
    ) {
        logger.debug("getVolumesCapacitiesFromFSX for {}, {}", valnetraVolumes, fileSystemIds);

        var result = new ArrayList<Pair<StorageCapacity, com.valnetra.server.model.Volume>>();
        try (FSxClient fsxClient = newFsxClient()) {
            var volumesResponse = fsxClient.describeVolumes(DescribeVolumesRequest.builder().build());
            // Every metric query below adds the file system as a second dimension next to the
            // VolumeId dimension.
            Function<String, Dimension> fileSystemDimension = id -> Dimension.builder()
                    .name(MetricDimension.FileSystemId.name())
                    .value(id).build();
            if (valnetraVolumes == null) {
                for (Volume fsxVolume : volumesResponse.volumes()) {
                    if (fileSystemIds.contains(fsxVolume.fileSystemId())) {
                        Double usedStorageCapacity = getStorageCapacityStatisticBytes(
                                Metric.UsedStorageCapacity,
                                MetricDimension.VolumeId,
                                fsxVolume.volumeId(),
                                fileSystemDimension.apply(fsxVolume.fileSystemId())
                        );
                        var storageCapacity = getStorageCapacityStatisticBytes(
                                Metric.StorageCapacity,
                                MetricDimension.VolumeId,
                                fsxVolume.volumeId(),
                                fileSystemDimension.apply(fsxVolume.fileSystemId())
                        );
                        // These entries carry the file system id as their name, so several volumes
                        // of one file system produce entries with the same name.
                        result.add(Pair.of(newStorageCapacity(storageCapacity, usedStorageCapacity, fsxVolume.fileSystemId()), null));
                    }
                }
            } else if (!valnetraVolumes.isEmpty()) {
                for (com.valnetra.server.model.Volume volume : valnetraVolumes) {
                    // The file system id is parsed from the volume's source path. If no id is
                    // found, or it is not in fileSystemIds, the volume is reported by name only in
                    // the else branch.
                    var matcher = FILE_SYSTEM_ID_PATTERN.matcher(volume.getSourcePath());
                    if (matcher.find() && fileSystemIds.contains(matcher.group(1))) {
                        Double usedStorageCapacity = getStorageCapacityStatisticBytes(
                                Metric.UsedStorageCapacity,
                                MetricDimension.VolumeId,
                                volume.getId(),
                                fileSystemDimension.apply(matcher.group(1))
                        );
                        var storageCapacity = getStorageCapacityStatisticBytes(
                                Metric.StorageCapacity,
                                MetricDimension.VolumeId,
                                volume.getId(),
                                fileSystemDimension.apply(matcher.group(1))
                        );
                        result.add(Pair.of(newStorageCapacity(storageCapacity, usedStorageCapacity, volume.getId()), volume));
                    } else {
                        // No metrics are queried here; the entry carries only the volume id as its
                        // name, with the remaining fields as the StorageCapacity constructor
                        // leaves them.
                        result.add(Pair.of(new StorageCapacity().setName(volume.getId()), volume));
                    }
                }
            }
        } catch (Exception e) {
            throw new AccServerException(e);
        }
        logger.debug("Volumes capacity for {} is {}", fileSystemIds, result);
        return result;
    }

    /**
     * This method returns the current used storage and capacity of the fileSystem identified by the file system id, fileSystemId
     *
     * @param fileSystemId
     * @return storageCapacity
     */
    public StorageCapacity getMainPoolStorageCapacity(String fileSystemId) {
        // Each of the two lookups fails independently, so a missing metric still lets the total be
        // reported and the other way round.
        logger.debug("getMainPoolStorageCapacity for {}", fileSystemId);
        /*
         * This is the used Storage capacity in bytes Since we are getting the values in GiB, we need to convert it to
         * bytes format by multiplying with 1024^3
         */
        Double usedStorageCapacity = null;
        /*
         * This is the Storage capacity in bytes
         */
        Double storageCapacity = null;

        try {
            // getUsedCapacity returns GiB as a double, so multiplying by 1024 three times converts
            // back to bytes without int overflow.
            usedStorageCapacity = getUsedCapacity(fileSystemId) * 1024 * 1024 * 1024;
        } catch (Exception e) {
            logger.error("Could not get used storage capacity for FileSystemId {} due to error", fileSystemId, e);
        }

        try {
            // Starting with 1024.0 turns the int GiB value into double arithmetic; 2048 GiB is
            // 2,199,023,255,552 bytes, far beyond the int range that pure int multiplication would
            // overflow.
            storageCapacity = getFileSystemCapacityGiB(fileSystemId) * 1024.0 * 1024 * 1024;
        } catch (Exception e) {
            logger.error("Could not get storage capacity for FileSystemId {} due to error", fileSystemId, e);
        }

        // Any value that failed stays null, and newStorageCapacity treats null as zero; the entry
        // is named by the file system id.
        return newStorageCapacity(storageCapacity, usedStorageCapacity, fileSystemId);
    }

    /**
     * Returns null while the main pool is missing from the DAO or still exists on FSx. Otherwise
     * it returns the pool's root id, first marking the pool as dropped in the DAO the first time
     * it is found missing.
     */
    public String getRootIdOfDroppedMainPool() {
        try {
            OpenZfs fs = openZfsDao.getRootId(PoolType.MAIN.name());
            if (fs == null) {
                logger.warn("Main pool is not created");
                return null;
            }
            // A pool already marked as dropped is returned without asking FSx again.
            if (fs.isDropped()) {
                logger.debug("Main pool has been already deleted on AWS FSX");
                return fs.getRootId();
            }
            // Only an AVAILABLE OpenZFS file system with this root volume id counts as existing,
            // so one in any other lifecycle state leads to the pool being marked dropped.
            if (doesFileSystemExist(fs.getRootId())) {
                return null;
            }
            logger.warn("The main pool {} is no longer available in AWS FSX, hence mark it as dropped", fs.getRootId());
            openZfsDao.markMainPoolAsDropped();
            logger.info("Marked main pool as dropped in AWS");
            return fs.getRootId();
        } catch (Exception e) {
            logger.error("Could not detect whether main pool is available in AWS FSX due to error", e);
            throw new AccServerException(e);
        }
    }

    /**
     * Builds capacity figures from byte values, treating null as zero, with available = total -
     * used. For a 100 GiB total (107,374,182,400 bytes) and 30 GiB used, available is 70 GiB
     * (75,161,927,680 bytes). A null total gives zero available even when used is known. The refer
     * fields are always zero, and the long casts drop fractional bytes.
     */
    private StorageCapacity newStorageCapacity(Double storageCapacity, Double usedStorageCapacity, String name) {
        /*
         * Capacity in the units of GiBs which is calculated based on usedStorageCapacity
         */
        double usedCapacityGiB = 0.0;

        /*
         * if there is any data, then the used storage capacity will have a value
         */

        double usedCapacity = 0.0;

        if (usedStorageCapacity != null) {
            usedCapacityGiB = usedStorageCapacity / (1024 * 1024 * 1024.0);
            logger.info("Used capacity {} in GiB", usedCapacityGiB);
            usedCapacity = usedStorageCapacity;
            logger.info("Used capacity {} in bytes", usedCapacity);
        }
        /*
         * Capacity in the units of GiBs which is calculated based on storageCapacity minus usedCapacity
         */
        double availableCapacityGiB = 0;

        double availableCapacity = 0.0;
        if (storageCapacity != null) {
            availableCapacity = storageCapacity - usedCapacity;
            logger.info("Available capacity {} in bytes", availableCapacity);
            availableCapacityGiB = availableCapacity / (1024 * 1024 * 1024.0);
            logger.info("Available capacity {} in GiB", availableCapacityGiB);
        }

        StorageCapacity newStorageCapacity = new StorageCapacity()
                .setName(name)
                .setUsedGB(usedCapacityGiB)
                .setAvailGB(availableCapacityGiB)
                .setReferGB(0.0)
                .setUsed((long) usedCapacity)
                .setAvail((long) availableCapacity)
                .setRefer(0L);
        logger.info("New storage capacity is {}", newStorageCapacity);
        return newStorageCapacity;
    }

    /**
     * Picks the datapoint with the latest timestamp, compared in whole seconds; an empty list
     * gives an empty Optional, which the caller reports as no data.
     */
    private Optional<Datapoint> latestDataPoint(List<Datapoint> datapoints) {
        return datapoints.stream().max(Comparator.comparingLong(data -> data.timestamp().getEpochSecond()));
    }

    /**
     * DELETE_INTERMEDIATE_SNAPSHOTS lets FSx discard snapshots newer than the target. The wait
     * uses the volume id from the response and VOLUME_RESTORE to pick the failure reason if the
     * volume ends up FAILED.
     */
    private void restoreVolumeFromSnapshot(String volumeId, String snapshotId) throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        logger.debug("restoreVolumeFromSnapshot volumeId = {} and snapshotId = {}", volumeId, snapshotId);
        try (FSxClient fSxClient = newFsxClient()) {
            RestoreVolumeFromSnapshotRequest request = RestoreVolumeFromSnapshotRequest.builder().volumeId(volumeId).snapshotId(snapshotId).options(RestoreOpenZFSVolumeOption.DELETE_INTERMEDIATE_SNAPSHOTS).build();
            RestoreVolumeFromSnapshotResponse response = fSxClient.restoreVolumeFromSnapshot(request);
            waitForAvailableVolume(fSxClient, AdministrativeActionType.VOLUME_RESTORE, response.volumeId());
            logger.info("Volume {} has been successfully restored from snapshot {}", response.volumeId(), snapshotId);
        }
    }

    /**
     * Sends the create request and extracts the region from the returned ARN to build
     * "fsId.fsx.region.amazonaws.com:volumePath|volumeId". For fs id "fs-0123abcd", region
     * "us-east-1" and path "/fsx/v1", the source part is
     * "fs-0123abcd.fsx.us-east-1.amazonaws.com:/fsx/v1". It then waits until the volume is
     * AVAILABLE.
     */
    private String executeCreateVolumeRequest(FSxClient client, CreateVolumeRequest request) {
        logger.debug("executeCreateVolumeRequest for {}", request);
        var response = client.createVolume(request);
        var matcher = RESOURCE_ARN_PATTERN.matcher(response.volume().resourceARN());
        if (matcher.matches()) {
            var sourcePathAndVolumeId = response.volume().fileSystemId() + ".fsx." + matcher.group(2) + ".amazonaws.com:" + response.volume().openZFSConfiguration().volumePath() + "|" + response.volume().volumeId();
            // VOLUME_UPDATE only selects which administrative action's failure message is reported
            // if the volume ends up FAILED.
            waitForAvailableVolume(client, AdministrativeActionType.VOLUME_UPDATE, response.volume().volumeId());
            logger.info("Volume {} has been successfully created", response.volume().volumeId());
            return sourcePathAndVolumeId;
        } else {
            // This is thrown before any wait, after the create call has already been sent.
            throw new AccServerException(MessageFormat.format("Could not validate resource ARN to get regionID `{0}`", response.volume().resourceARN()));
        }
    }

    /**
     * Takes the ARN of the first described volume; if FSx returns no volumes, get(0) throws
     * IndexOutOfBoundsException.
     */
    private String getVolumeArnBy(FSxClient fsxClient, String volumeId) {
        DescribeVolumesRequest describeRequest = DescribeVolumesRequest.builder()
                .volumeIds(volumeId).build();

        DescribeVolumesResponse describeResult = fsxClient.describeVolumes(describeRequest);
        return describeResult.volumes().get(0).resourceARN();
    }

    /**
     * Polls the one volume every ten seconds. AVAILABLE returns, FAILED throws with the failure
     * message of the given action type, and any other lifecycle waits again. An interrupt restores
     * the flag and aborts with AccServerException.
     */
    private void waitForAvailableVolume(FSxClient fSxClient, AdministrativeActionType actionType, String volumeId) throws AccServerException {
        logger.debug("waitForAvailableVolume for {}, {}", actionType, volumeId);
        while (true) {
            var volumesRequest = DescribeVolumesRequest.builder().volumeIds(volumeId).build();
            var volumesResponse = fSxClient.describeVolumes(volumesRequest);
            logger.trace("Response from fsxClient {}", volumesResponse.volumes());
            // An empty result means the volume id is unknown to FSx, so the loop stops instead of
            // waiting indefinitely.
            if (volumesResponse.volumes().isEmpty()) {
                throw new AccServerException("Could not define volume's status due to volumes are empty in DescribeVolumesResponse");
            }
            Volume volume = volumesResponse.volumes().get(0);
            switch (volume.lifecycle()) {
                case AVAILABLE -> {
                    return;
                }
                case FAILED -> throw new AccServerException(getFailedReason(volume.administrativeActions(), actionType));
                default -> {
                    // Any other status: wait and poll again
                    try {
                        logger.debug("Waiting next {} seconds to get AVAILABLE status for volume {}", MONITOR_STATUS_SLEEP_TIME / 1000, volume.volumeId());
                        Thread.sleep(MONITOR_STATUS_SLEEP_TIME);
                    } catch (InterruptedException e) {
                        logger.error(e.getMessage());
                        Thread.currentThread().interrupt();
                        throw new AccServerException(e);
                    }
                }
            }
        }
    }

    /**
     * Returns the failure message of the first administrative action of the given type. If there
     * is none, it throws instead, and the doubled quotes in the pattern print as single quotes
     * around the type name.
     */
    private String getFailedReason(List<AdministrativeAction> actions, AdministrativeActionType actionType) {
        return actions.stream().filter(a -> actionType.equals(a.administrativeActionType()))
                .map(a -> a.failureDetails().message()).findFirst()
                .orElseThrow(() -> new AccServerException(MessageFormat.format("Could not identify failed reason due to AdministrativeAction not found Administrative action type  ''{0}''", actionType.toString())));
    }

    /**
     * Re-lists all file systems on each pass, picks the one with this id and reads its first
     * FILE_SYSTEM_UPDATE action. COMPLETED returns the storage capacity in GiB from that same
     * description, and FAILED throws the failure message. InterruptedException from the sleep
     * propagates to increaseCapacity, which restores the flag.
     */
    private int monitorIncreasingCapacityStatus(FSxClient fsxClient, String fileSystemId) throws InterruptedException {
        logger.debug("monitorIncreasingCapacityStatus for {}", fileSystemId);
        while (true) {
            DescribeFileSystemsRequest describeRequest = DescribeFileSystemsRequest.builder().build();
            DescribeFileSystemsResponse describeResponse = fsxClient.describeFileSystems(describeRequest);
            logger.trace("Response from fsxClient {}", describeResponse.fileSystems());
            FileSystem fileSystem = describeResponse.fileSystems().stream()
                    .filter(fs -> fileSystemId.equals(fs.fileSystemId()))
                    .findFirst()
                    .orElseThrow(() -> new AccServerException(MessageFormat.format("Could not monitor increasing capacity status due to" +
                            "FileSystem not found for FileSystemId ''{0}''", fileSystemId)));
            AdministrativeAction administrativeAction = fileSystem.administrativeActions().stream()
                    .filter(a -> AdministrativeActionType.FILE_SYSTEM_UPDATE.equals(a.administrativeActionType()))
                    .findFirst().orElseThrow(() -> new AccServerException(MessageFormat.format("Could not monitor increasing capacity status due to" +
                            "AdministrativeAction not found for FileSystemId ''{0}''", fileSystemId)));
            Status status = administrativeAction.status();
            logger.debug("Current status of increasing capacity is {}", status);
            // Any status other than COMPLETED or FAILED is treated as still running.
            switch (status) {
                case COMPLETED -> {
                    return fileSystem.storageCapacity();
                }
                case FAILED -> throw new AccServerException(administrativeAction.failureDetails().message());
                default -> {
                    logger.debug("Waiting next {} seconds to get COMPLETED status for increasing capacity of file system  id {}", MONITOR_STATUS_SLEEP_TIME / 1000, fileSystemId);
                    Thread.sleep(MONITOR_STATUS_SLEEP_TIME);
                }
            }
        }
    }

    /**
     * New volumes are read-write children of parentVolumeId with LZ4 compression, tags copied to
     * their snapshots and the shared NFS export settings.
     */
    private CreateOpenZFSVolumeConfiguration createOpenZFSVolumeConfiguration(String parentVolumeId) {
        return CreateOpenZFSVolumeConfiguration.builder()
                .copyTagsToSnapshots(true).dataCompressionType(OpenZFSDataCompressionType.LZ4)
                .nfsExports(createOpenZFSNfsExport())
                .parentVolumeId(parentVolumeId).readOnly(false)
                .build();
    }


    /**
     * Same settings as the plain variant, plus a CLONE copy strategy from the origin snapshot ARN.
     */
    private CreateOpenZFSVolumeConfiguration createOpenZFSVolumeConfiguration(String parentVolumeId, String originSnapshotArn) {
        return CreateOpenZFSVolumeConfiguration.builder()
                .copyTagsToSnapshots(true).dataCompressionType(OpenZFSDataCompressionType.LZ4)
                .nfsExports(createOpenZFSNfsExport())
                .originSnapshot(CreateOpenZFSOriginSnapshotConfiguration.builder().copyStrategy(OpenZFSCopyStrategy.CLONE).snapshotARN(originSnapshotArn).build())
                .parentVolumeId(parentVolumeId).readOnly(false)
                .build();
    }

    /**
     * Exports to any client ("*") with the NFS options rw, no_root_squash (client root keeps root
     * rights) and crossmnt (clients can cross into child volume mounts); the option list is
     * unmodifiable.
     */
    private OpenZFSNfsExport createOpenZFSNfsExport() {
        return OpenZFSNfsExport.builder().clientConfigurations(OpenZFSClientConfiguration.builder().clients("*").options(
                Collections.unmodifiableList(Arrays.asList("rw", "no_root_squash", "crossmnt"))).build()).build();
    }

    /**
     * Results are keyed by root volume id. With a filter, every requested id is first seeded as a
     * dropped placeholder and then overwritten by a matching AVAILABLE OpenZFS file system, so ids
     * that are absent or in another lifecycle state stay dropped. The returned order follows the
     * HashMap and is unspecified.
     */
    private List<FsxFileSystem> getParticularFsxOpenZfsFileSystems(@Nullable Set<String> rootVolumeIds) throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        logger.debug("getParticularFsxOpenZfsFileSystems for {}", rootVolumeIds);
        Map<String, FsxFileSystem> allFsxFileSystems = new HashMap<>();
        /*
         * This step will create an Aws Fsx client with the stored credentials
         */
        try (FSxClient fsxClient = newFsxClient()) {
            DescribeFileSystemsRequest describeRequest = DescribeFileSystemsRequest.builder().build();
            DescribeFileSystemsResponse describeResponse = fsxClient.describeFileSystems(describeRequest);
            // Seeding before the loop is what marks requested ids that FSx does not return.
            if (rootVolumeIds != null) { //mark all not found as dropped
                rootVolumeIds.forEach(id -> allFsxFileSystems.put(id, FsxFileSystem.droppedFileSystem(id)));
            }
            for (FileSystem fileSystem : describeResponse.fileSystems()) {
                // Set only by the assignment inside the condition when a filter is present. With a
                // null filter, short-circuiting leaves it false, so the costly metric and volume
                // lookups run only for requested file systems.
                boolean isExtendedInfoRequired = false;
                /*
                 * There might be more than one filesystem associated with a particular account, Check for filesystem with specific fileSystemType, in this case the Technology type being OPENZFS
                 */
                if (FileSystemType.OPENZFS.equals(fileSystem.fileSystemType())
                        && (rootVolumeIds == null || (isExtendedInfoRequired = rootVolumeIds.contains(fileSystem.openZFSConfiguration().rootVolumeId())))
                        && FileSystemLifecycle.AVAILABLE.equals(fileSystem.lifecycle())
                ) {
                    var rootVolumeId = fileSystem.openZFSConfiguration().rootVolumeId();
                    // The display name is the "Name" tag's value if present, otherwise the root
                    // volume id.
                    var name = fileSystem.tags()
                            .stream()
                            .filter(tag -> tag.key().equals("Name"))
                            .map(Tag::value)
                            .findFirst()
                            .orElse(rootVolumeId);
                    var capacityGib = fileSystem.storageCapacity();
                    // getUsedCapacity throws when CloudWatch has no datapoint from the last
                    // fifteen minutes, and that aborts the whole listing rather than just this
                    // entry.
                    var usedCapacity = isExtendedInfoRequired ? getUsedCapacity(fileSystem.fileSystemId()) : 0.0;
                    var compression = isExtendedInfoRequired ? getCompressionType(fileSystem.openZFSConfiguration().rootVolumeId()) : null;

                    var fsxFileSystem = FsxFileSystem.of(fileSystem.fileSystemId(), rootVolumeId, name, capacityGib, usedCapacity, compression, false);
                    logger.trace("Found {} FxfFileSystem", fsxFileSystem);
                    // Overwrites the dropped placeholder seeded for this root id, if any.
                    allFsxFileSystems.put(rootVolumeId, fsxFileSystem);
                }
            }
        }
        logger.debug("There is full list of FsxFile Systems - {}", allFsxFileSystems.values());
        return new ArrayList<>(allFsxFileSystems.values());
    }

    /**
     * Scans all file systems for an AVAILABLE OpenZFS one whose root volume id equals rootId; it
     * compares root volume ids, not file system ids.
     */
    private boolean doesFileSystemExist(String rootId) throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        try (FSxClient fsxClient = newFsxClient()) {
            DescribeFileSystemsRequest describeRequest = DescribeFileSystemsRequest.builder().build();
            DescribeFileSystemsResponse describeResponse = fsxClient.describeFileSystems(describeRequest);
            return describeResponse.fileSystems().stream().anyMatch(f ->
                    FileSystemType.OPENZFS.equals(f.fileSystemType())
                            && FileSystemLifecycle.AVAILABLE.equals(f.lifecycle())
                            && f.openZFSConfiguration().rootVolumeId().equals(rootId)
            );
        }
    }

    /**
     * Returns the int GiB capacity of the first file system with this id, without checking type or
     * lifecycle, and throws when none matches.
     */
    private int getFileSystemCapacityGiB(String fileSystemId) throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        logger.debug("getFileSystemCapacityGiB for {}", fileSystemId);
        try (FSxClient fsxClient = newFsxClient()) {
            DescribeFileSystemsRequest describeRequest = DescribeFileSystemsRequest.builder().build();
            DescribeFileSystemsResponse describeResponse = fsxClient.describeFileSystems(describeRequest);
            return describeResponse.fileSystems()
                    .stream()
                    .filter(fs -> fs.fileSystemId().equals(fileSystemId))
                    .map(FileSystem::storageCapacity)
                    .findFirst()
                    .orElseThrow(() -> new AccServerException("Could not identify capacity due to not found any FileSystem by FileSystemId " + fileSystemId));
        }
    }

    /**
     * Converts the CloudWatch byte average to GiB: 5,368,709,120 bytes / 1,073,741,824 = 5.0 GiB.
     * Unlike getStorageCapacityStatisticBytes, a missing datapoint is an error here rather than
     * null.
     */
    private double getUsedCapacity(String fileSystemId) throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        logger.debug("getUsedCapacity for {}", fileSystemId);
        var usedStorageCapacity = getStorageCapacityStatisticBytes(Metric.UsedStorageCapacity, MetricDimension.FileSystemId, fileSystemId);
        if (usedStorageCapacity != null) {
            var usedCapacity = usedStorageCapacity / (1024 * 1024 * 1024.0);
            logger.info("Used capacity {} in GiB", usedCapacity);
            return usedCapacity;
        }
        logger.warn("There is no any datapoint found");
        throw new AccServerException("Could not identify available storage capacity due to no datapoint found");
    }

    /**
     * Requests the Average of the metric over the last fifteen minutes in 300-second periods,
     * which gives at most three datapoints, and returns the newest one's average in bytes or null
     * when there is none. The primary dimension comes first and the additional ones follow.
     */
    private Double getStorageCapacityStatisticBytes(Metric metric, MetricDimension dimension, String idResource, Dimension... additionalDimensions) throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        logger.debug("getStorageCapacityStatisticBytes for {}, {}, {}, {}", metric, dimension, idResource, Arrays.toString(additionalDimensions));
        try (CloudWatchClient cloudWatchClient = newCloudWatchClient()) {
            var endTime = Instant.now();
            var startTime = endTime.minus(15, ChronoUnit.MINUTES);
            // With no additional dimensions, addAll yields just the primary dimension.
            Dimension[] dimensions = ArrayUtils.addAll(new Dimension[]{
                    Dimension.builder().name(dimension.name()).value(idResource).build()
            }, additionalDimensions);
            var request = GetMetricStatisticsRequest.builder()
                    .namespace("AWS/FSx")
                    .metricName(metric.name())
                    .statistics(Statistic.AVERAGE)
                    .period(300)
                    .dimensions(dimensions)
                    .startTime(startTime)
                    .endTime(endTime)
                    .build();
            logger.trace("Prepared CloudWatchClient AWS/Fsx request {}", request);
            var latestDataPoint = latestDataPoint(cloudWatchClient.getMetricStatistics(request).datapoints());
            if (latestDataPoint.isPresent()) {
                var datapoint = latestDataPoint.get();
                logger.debug("Received datapoint {}", datapoint);
                return datapoint.average();
            }
        }
        logger.warn("There is no any datapoint found");
        return null;
    }

    /**
     * Reads the data compression type of one volume as its raw string, so a value unknown to the
     * SDK enum is still returned. An empty describe result throws.
     */
    private String getCompressionType(String volumeId) throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        logger.debug("getCompressionType for {}", volumeId);
        try (FSxClient fSxClient = newFsxClient()) {
            DescribeVolumesRequest request = DescribeVolumesRequest.builder().volumeIds(volumeId).build();
            logger.trace("Prepared FSxClient request {}", request);
            DescribeVolumesResponse response = fSxClient.describeVolumes(request);
            if (response.volumes().isEmpty()) {
                throw new AccServerException("Could not identify compression method due to volumes info not found");
            }
            String compressionType = response.volumes().get(0).openZFSConfiguration().dataCompressionTypeAsString();
            logger.debug("Compression type for {} volumeId is {}", volumeId, compressionType);
            return compressionType;
        }
    }

    /**
     * Keys are re-read from settings on each call, so CloudWatch clients always use the current
     * stored credentials.
     */
    private S3Credentials getS3Credentials() throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        AwsParameters awsParameters = settingsService.retrieveAwsParams();
        return new S3Credentials(awsParameters.getAccessKey(), awsParameters.getSecretKey());
    }


    /**
     * Reads the stored keys on each call, so a credential change in settings applies to the next
     * request. buildFsxClient declares no checked exceptions, so the listed ones can only come
     * from retrieveAwsParams.
     */
    private FSxClient newFsxClient() throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        AwsParameters awsParameters = settingsService.retrieveAwsParams();
        return buildFsxClient(awsParameters.getAccessKey(), awsParameters.getSecretKey());
    }

    /**
     * Only a static credentials provider is set; the region is left to the SDK's default region
     * resolution.
     */
    private static FSxClient buildFsxClient(String accessKey, String secretKey) {
        S3Credentials s3Credentials = new S3Credentials(accessKey, secretKey);

        return FSxClient.builder().credentialsProvider(s3Credentials.buildAWSStaticCredentialsProvider())
                .build();
    }

    /**
     * Same credential source as the FSx client, and likewise no explicit region.
     */
    private CloudWatchClient newCloudWatchClient() throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
        return CloudWatchClient.builder()
                .credentialsProvider(getS3Credentials().buildAWSStaticCredentialsProvider())
                .build();
    }

    /**
     * The constant names are sent verbatim as CloudWatch dimension names through name(), so
     * renaming a constant changes the query.
     */
    private enum MetricDimension {FileSystemId, VolumeId, DataType}

    /**
     * Sent verbatim as CloudWatch metric names in the AWS/FSx namespace through name(), so these
     * spellings must stay as they are.
     */
    private enum Metric {StorageCapacity, UsedStorageCapacity}
}
