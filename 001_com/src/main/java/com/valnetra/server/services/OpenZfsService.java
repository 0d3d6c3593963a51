/*
 * Manages OpenZFS metadata records. Creating one is allowed only when neither its root id nor its
 * type is already stored. Deleting one is refused while any volume's source path lies under its
 * root. Listing records and flagging file systems as dropped go straight to the DAO. Create and
 * remove each run their check and their write inside one shared lock, so concurrent calls on this
 * instance cannot both pass a check before either writes. Failures in both are logged, recorded as
 * error events and rethrown, and a successful remove also records an info event.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.OpenZfsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.AbstractPool;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.OpenZfs;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.request.CreateOpenZfsRequest;
import com.valnetra.server.validaton.ValidationUtils;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class OpenZfsService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(OpenZfsService.class);
    private final OpenZfsDao openZfsDao;
    private final VolumeDao volumeDao;
    /**
     * Lock held by createOpenZfsMetadata and removeOpenZfsMetadata around their check-then-write
     * steps; the read methods and the dropped-flag update do not take it.
     */
    private final Object mutex = new Object();

    @Inject
    public OpenZfsService(ServerAppConfiguration configuration,
                    SettingsService settingsService,
                    EventService eventService,
                    OpenZfsDao openZfsDao,
                    VolumeDao volumeDao) {
        super(configuration, settingsService, eventService);
        this.openZfsDao = openZfsDao;
        this.volumeDao = volumeDao;
        logger.debug("{} created", this.getClass().getSimpleName());
    }

    /**
     * Returns a JSON object echoing rootId and type with a success message. Any failure is logged,
     * turned into an error event and rethrown unchanged: a failed bean validation, a conflict or a
     * DAO error.
     */
    public ObjectNode createOpenZfsMetadata(CreateOpenZfsRequest request, AuthInfo authInfo) throws ConflictException {
        logger.debug("createOpenZfsMetadata {}", request);
        try{
            ValidationUtils.validate(request);
            // Validation and insert share the lock so another create or remove cannot change the
            // stored records between the uniqueness check and the insert.
            synchronized (mutex){
                validateOpenZfsMetadataInsertAttempt(request);
                OpenZfs openZfs = new OpenZfs(request.getRootId(), request.getType(), false);
                logger.trace("Save OpenZFS metadata to db: {}",openZfs);
                openZfsDao.addOpenZfs(openZfs);
                logger.trace("Pool saved to db");
            }
        } catch (Exception e) {
            // Uses the root cause message with line separators replaced by spaces so the log entry
            // stays on one line. The event below instead carries the message of the outer
            // exception.
            String finalMessage =
                            "Insert OpenZFS metadata failed: "
                                            + ExceptionUtils.getRootCauseMessage(e).replace(System.lineSeparator(), " ");
            logger.error(finalMessage);
            eventService.createEvent(new Event(MessageFormat.format("Failed to insert OpenZFS metadata {0} due to {1}", request.getRootId(), ExceptionUtils.getMessage(e)),
                            EventSeverity.ERROR, "OpenZFS", "Create metadata", request.getRootId(), BroadcastMessage.Status.ERROR, authInfo));
            throw e;
        }

        // Reached only after the insert has succeeded and the lock has been released.
        return mapper.createObjectNode()
                        .put("rootId", request.getRootId())
                        .put("type", request.getType())
                        .put("message", "OpenZfs metadata has been inserted successfully.");
    }

    public List<OpenZfs> getAllOpenZfs() {
        logger.debug("getAllOpenZfs");

        return openZfsDao.getAllOpenZfs();
    }

    public boolean isFileSystemDropped(String rootId) {
        logger.debug("isFileSystemDropped rootId = {}", rootId);

        return openZfsDao.isFileSystemDropped(rootId);
    }

    /**
     * Marks each root id separately, so an empty set does nothing. If one call throws, the ids
     * already processed stay marked and the remaining ones are not.
     */
    public void updateDroppedFileSystemsOnAws(Set<String> rootIds) {
        logger.debug("updateDroppedFileSystemsOnAws rootIds = {}", rootIds);

        rootIds.forEach(openZfsDao::markFsAsDropped);
    }

    /**
     * An unregistered root id is not an error: it is logged as a warning and returns without
     * writing an event. A null rootId fails inside validateOpenZfsToDelete with a
     * NullPointerException, which the generic branch below turns into an AccServerException.
     */
    public void removeOpenZfsMetadata(@NotNull String rootId, String userInfo) throws AccServerException, ConflictException {
        logger.debug("removeOpenZfsMetadata rootId = ''{}''", rootId);
        try {
            synchronized (mutex) {
                OpenZfs openZfsToDelete = validateOpenZfsToDelete(rootId);
                if (openZfsToDelete == null){
                    logger.warn(MessageFormat.format("Trying to delete OpenZFS metadata with rootId ''{0}'' which is not registered in the system."
                                    , rootId));
                    return;
                }

                logger.trace("remove OpenZFS metadata from db: RootId = ''{}''", rootId);
                openZfsDao.deleteOpenZfsByRootId(rootId);
                logger.trace("OpenZFS metadata removed from db");
            }
            // The success event is written after the lock is released, so slow event handling does
            // not block other create or remove calls.
            eventService.createEvent(new Event(MessageFormat.format("OpenZFS metadata {0} was successfully removed",
                            rootId),
                            EventSeverity.INFO, "OpenZFS",
                            "Remove metadata", rootId,
                            BroadcastMessage.Status.COMPLETE.name(), userInfo));
        } catch (ConflictException e) {
            // A conflict, such as volumes still under the root, is wrapped in a new
            // ConflictException so callers can tell it apart from the general failures handled
            // below.
            String message = ExceptionUtils.getMessage(e);
            eventService.createEvent(new Event(MessageFormat.format(
                            "Failed to remove OpenZFS metadata {0} due to {1}", rootId, message), EventSeverity.ERROR,
                            "OpenZFS", "Remove OpenZFS metadata", rootId, BroadcastMessage.Status.ERROR.name(),
                            userInfo));
            logger.warn(e.getMessage());
            throw new ConflictException(e);
        } catch (Exception e) {
            // Any other failure, including DAO errors and a null root id, is rethrown as
            // AccServerException with the original exception as its cause.
            String message = ExceptionUtils.getMessage(e);
            eventService.createEvent(new Event(MessageFormat.format(
                            "Failed to remove OpenZFS metadata {0} due to {1}", rootId, message), EventSeverity.ERROR,
                            "OpenZFS", "Remove OpenZFS metadata", rootId, BroadcastMessage.Status.ERROR.name(),
                            userInfo));
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(MessageFormat.format(
                            "Exceptions thrown while trying to remove OpenZFS metadata: {0}", message), e);
        }
    }

    /**
     * Returns null when nothing is stored for rootId. Throws a ConflictException when any volume
     * still lives under that root, and otherwise returns the stored record for deletion.
     */
    private OpenZfs validateOpenZfsToDelete(String rootId) throws ConflictException {
        logger.debug("validatePoolToDelete rootId = ''{}''", rootId);
        Objects.requireNonNull(rootId, "RootID must not be null");
        OpenZfs zfsToDelete = openZfsDao.getOpenZfsById(rootId);

        if (zfsToDelete == null){
            return null;
        }

        // Check no existing volumes in OpenZFS.
        logger.trace("get all volumes from db");
        List<Volume> allVolumes = volumeDao.getAllVolumes();
        logger.trace("got all volumes from db: {}", allVolumes);
        // The path is matched with both slashes, so for rootId "fs1" a volume at "/fs1/data"
        // blocks the delete while one at "/fs10/data" does not.
        String expPoolPath = MessageFormat.format("/{0}/",rootId);
        List<String> volumesName = allVolumes.stream().filter(v -> v.getSourcePath().startsWith(expPoolPath)).map(Volume::getName).collect(Collectors.toList());
        if (!volumesName.isEmpty()) {
            // The wording follows the count. One volume "v1" gives "volume is located there: v1",
            // and two give "volumes are located there: v1, v2".
            throw new ConflictException(
                    MessageFormat.format("Can not destroy OpenZFS metadata with RootId {0}, because the following volume{1} located there: {2}"
                                    , rootId
                                    , volumesName.size() > 1 ? "s are" : " is"
                                    , String.join(", ", volumesName)));
        }
        return zfsToDelete;
    }

    /**
     * validate newOpenZfsMetadata for metadata creation flow.
     * @param request new open zfs metadata request.
     * @throws ConflictException if cannot be inserted.
     */
    private void validateOpenZfsMetadataInsertAttempt(CreateOpenZfsRequest request) throws ConflictException {
        // Builds a rootId-to-type map from every stored record. Collectors.toMap throws
        // IllegalStateException if two stored records share a root id, and that failure reaches
        // the caller through the create error path.
        logger.debug("validateOpenZfsMetadataInsertAttempt {}", request);
        // Check for metadata overlapping
        Map<String, String> allOpenZfs = openZfsDao.getAllOpenZfs()
                        .stream().collect(Collectors.toMap(OpenZfs::getRootId, AbstractPool::getType));

        // With no stored records there is nothing to clash with.
        if (allOpenZfs.isEmpty()) {
            return;
        }

        // The root id check runs first, so a request that clashes on both root id and type gets
        // the root id message.
        if (allOpenZfs.containsKey(request.getRootId())){
            throw new ConflictException(MessageFormat.format("OpenZFS with RootID ''{0}'' already exists",
                            request.getRootId()));
        }

        // Each type may appear only once across all records. With stored {fs1: typeA}, a request
        // for (fs2, typeA) is rejected even though its root id is new.
        if (allOpenZfs.containsValue(request.getType())){
            throw new ConflictException(MessageFormat.format("OpenZFS type ''{0}'' already exists",
                            request.getType()));
        }
    }
}
