/*
 * Serves the v1/lvm REST endpoints for volumes, snapshots, snapshot sharing, volume trees, object
 * info and logs. Each handler is a thin JAX-RS method: it resolves the caller from the
 * Authorization header, logs the call, delegates to LvmService or InfoService, and turns the
 * outcome into a Response. In most handlers the caller is resolved before the try block, one
 * service call runs inside it, and a catch ladder maps exception types to 400, 404, 409 or 500.
 * The mapping differs between handlers, so read each ladder on its own. Only createDeepCopy,
 * getVolumesTrees4SrcDb and bulkDeleteSnapshots check admin status or permissions in this class;
 * the others pass the caller's AuthInfo, a raw token or nothing to the service.
 */
package com.valnetra.server.resources;

import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.AgentProcessStatus;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Role;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.model.representation.AsyncInfo;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.request.CreateDeepCopyRequest;
import com.valnetra.server.model.representation.request.CreateVolumeRequest;
import com.valnetra.server.model.representation.request.ShareSnapshotRequest;
import com.valnetra.server.model.representation.request.SnapshotListRequest;
import com.valnetra.server.model.representation.request.SrcDbIdListRequest;
import com.valnetra.server.model.representation.request.UpdateVolumeRequest;
import com.valnetra.server.model.representation.response.AnalyzedSnapshotInfo;
import com.valnetra.server.model.representation.response.AvailVolumesUIResponse;
import com.valnetra.server.model.representation.response.ShareSnapshotResponse;
import com.valnetra.server.model.representation.response.SnapshotUIResponse;
import com.valnetra.server.model.representation.response.VolumeTreeUILightResponse;
import com.valnetra.server.model.representation.response.VolumeTreeWithSrcDbUILightResponse;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.InfoService;
import com.valnetra.server.services.LvmService;
import com.valnetra.server.services.SettingsService;
import com.valnetra.server.services.UserPermissionsService;
import com.valnetra.server.utils.SystemUtils;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Example;
import io.swagger.annotations.ExampleProperty;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.text.MessageFormat;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.h2.jdbc.JdbcSQLIntegrityConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.CONFLICT;
import static javax.ws.rs.core.Response.Status.METHOD_NOT_ALLOWED;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;

@Path("v1/lvm")
@Api(tags = "LVM")
@SwaggerDefinition(tags = {
        @Tag(name = "LVM", description = "Operations about Logic Volume Manager (LVM)")
})
@Produces("application/json")
@JsonIgnoreProperties(ignoreUnknown = true)
@Singleton
public class LvmResource {

    private static final Logger logger = LoggerFactory.getLogger(LvmResource.class);
    // Turns the Authorization header into either an AuthInfo or a user info string. Every handler
    // calls it before entering its try block, so anything it throws escapes the handler's catch
    // ladder and is left to the framework instead of becoming one of the statuses mapped below.
    private final AuthenticationService authenticationService;
    // Target of most handlers; the exception types its methods throw are what the catch ladders
    // translate into HTTP statuses, so changing what a service method throws changes the status a
    // client sees.
    private final LvmService lvmService;
    // Used only by generateTestEvents, which hands it to SystemUtils together with lvmService.
    private final SettingsService settingsService;
    // Backs getObjectInfo and getObjectLogs, the only two handlers that do not call lvmService at
    // all.
    private final InfoService infoService;
    // Consulted only in createDeepCopy, and only when the caller is not an admin.
    private final UserPermissionsService userPermissionsService;
    protected final ObjectMapper mapper = ServerApp.getObjectMapper();

    // Guice calls this @Inject constructor with all five services. The parameter order, with
    // infoService before settingsService, differs from the field order, which matters only to code
    // that builds the class by hand.
    @Inject
    public LvmResource(AuthenticationService authenticationService,
                       LvmService lvmService,
                       InfoService infoService,
                       UserPermissionsService userPermissionsService,
                       SettingsService settingsService) {
        this.authenticationService = authenticationService;
        this.lvmService = lvmService;
        this.infoService = infoService;
        this.userPermissionsService = userPermissionsService;
        this.settingsService = settingsService;

        logger.debug("{} created", this.getClass().getSimpleName());
    }

    // Builds a Volume from the request and passes it with the caller's AuthInfo to
    // lvmService.createVolume. The ObjectNode of the returned AsyncInfo becomes the 200 body. The
    // ladder: IllegalArgumentException or AccServerException gives 400, NotFoundException gives
    // 404, ResourceLockException gives 409, an integrity violation recognised by
    // Utils.exceptionIsInstanceOf gives 409, and anything else gives 500. createSnapshot uses the
    // same mapping, and the other write handlers are compared against it below.
    @POST
    @Path("volume")
    @ApiOperation(
            value = "Creates new Volume (GI or VDB). Deprecated, use instead POST: v1/vdb",
            notes = "The response will include a list of key-value pairs : volume_id, topic, message. This response should be used to poll the operation, since it is running asynchronously.")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "If no object was found for provided Snapshot.parentID", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "Database integrity constraint has been violated or resource is locked", response = ErrorRepresentation.class)})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createVolume(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid CreateVolumeRequest createVolumeRequest) {
        // Resolved outside the try, so a failure while resolving the token is not turned into any
        // status handled by this method. The whole AuthInfo is logged through its toString,
        // whereas several other handlers log only getUserInfo() or getUsername().
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /lvm/volume with {}", authInfo, createVolumeRequest);

        try {
            // Positional constructor call. The id slot is null because a create request carries no
            // id, and the three slots between description and snapshot interval are also left
            // null. Only parent id, type, name, description and snapshot interval come from the
            // request. If Volume's parameter order changes while the types still line up, these
            // values would land in the wrong fields without a compile error.
            Volume volume = new Volume(null, createVolumeRequest.getParentId(), createVolumeRequest.getType(), createVolumeRequest.getName(), createVolumeRequest.getDescription(), null, null, null, createVolumeRequest.getSnapshotInterval());
            // Only the ObjectNode view of the AsyncInfo is kept and sent, so any other state the
            // AsyncInfo holds does not reach the client.
            ObjectNode result = lvmService.createVolume(volume, authInfo).getObjectNode();
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | AccServerException e) {
            // Both types in the multi-catch land here as 400, and the message is logged at warn
            // without a stack trace. NumberFormatException extends IllegalArgumentException, so a
            // failed number parse inside the service also comes back as 400 rather than 500. For
            // example, a message such as For input string: "x" would be returned in the
            // ErrorRepresentation.
            logger.warn(e.getMessage());
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (NotFoundException e) {
            // This is the JAX-RS NotFoundException. Catching it here gives the client an
            // ErrorRepresentation body with 404 and the exception text instead of the framework's
            // default not-found response.
            logger.warn(e.getMessage());
            return Response.status(NOT_FOUND).entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (ResourceLockException e) {
            // A resource lock is reported as 409 in this handler and in createSnapshot.
            // deleteVolume and deleteSnapshot report the same exception as 400.
            logger.warn(e.getMessage());
            return Response.status(CONFLICT).entity(new ErrorRepresentation(CONFLICT.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            // Integrity violations are not caught by type. The catch-all asks
            // Utils.exceptionIsInstanceOf whether the exception matches the H2
            // JdbcSQLIntegrityConstraintViolationException and answers 409 when it does, for
            // example when a row breaks a unique constraint. All other failures fall through to
            // the 500 branch.
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response.status(CONFLICT).entity(new ErrorRepresentation(CONFLICT.getStatusCode(), e.getMessage())).build();
            } else {
                // Unexpected failures log the full stack trace at error level. The 500 body is the
                // bare message string, not an ErrorRepresentation, so clients must not expect the
                // JSON error shape for 500. If the message is null, the response carries no
                // entity.
                logger.error(ExceptionUtils.getStackTrace(e));
                return Response.serverError().entity(e.getMessage()).build();
            }
        }
    }

    // Sends the whole UpdateVolumeRequest with the caller's AuthInfo to lvmService.updateVolume
    // and returns the updated Volume as the 200 body. The ladder matches createVolume's except
    // that it has no ResourceLockException branch. If updateVolume throws that exception, it
    // reaches the catch-all and becomes 500 unless Utils.exceptionIsInstanceOf reports an
    // integrity violation.
    @PUT
    @Path("volume")
    @ApiOperation(
            value = "Update GI or VDB, the only properties allowed are: Name, Description and SnapshotInterval",
            notes = "The response will include an updated volume (GI or VDB)")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = Volume.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "If no Volume was found for provided volume ID", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "Database integrity constraint has been violated", response = ErrorRepresentation.class)})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateVolumeClone(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid UpdateVolumeRequest updateVolumeRequest) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: PUT /lvm/volume with {}", authInfo, updateVolumeRequest);

        try {
            Volume volume = lvmService.updateVolume(updateVolumeRequest, authInfo);
            logger.debug("Response: {}", volume);
            return Response.ok(volume).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(NOT_FOUND).entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response.status(CONFLICT).entity(new ErrorRepresentation(CONFLICT.getStatusCode(), e.getMessage())).build();
            } else {
                logger.error(ExceptionUtils.getStackTrace(e));
                return Response.serverError().entity(e.getMessage()).build();
            }
        }
    }

    // Creates a duplicate from one snapshot. The permission gate runs first, then
    // lvmService.createDeepCopy returns the new Volume, which is sent directly as the 200 body
    // rather than as an async handle. Like updateVolumeClone, this handler has no
    // ResourceLockException branch, so that exception, if thrown, is handled by the catch-all.
    @POST
    @Path("volume/deep_copy")
    @ApiOperation(
            value = "Creates Duplicate from a specific snapshot",
            notes = "The response will include a newly created Duplicate including ID")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = Volume.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "If no object was found for provided Snapshot.parentID", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "Database integrity constraint has been violated or resource locked", response = ErrorRepresentation.class)})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createDeepCopy(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid CreateDeepCopyRequest createDeepCopyRequest) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /lvm/volume/deep_copy with {}", authInfo.getUserInfo(), createDeepCopyRequest);

        // The order of the && operands matters: for admins the permission service is never called.
        // For anyone else, hasPermissionForSnapshot is asked about the requested snapshot id, and
        // a false answer ends the request with 401 before any service work. For example, a
        // non-admin without rights on the snapshot gets 401 and createDeepCopy is never reached.
        // This check sits outside the try, so an exception from it is not mapped to a status here.
        if (!authInfo.isAdmin() && !userPermissionsService.hasPermissionForSnapshot(authInfo, createDeepCopyRequest.getSnapshotId())) {
            return Response.status(UNAUTHORIZED).entity(new ErrorRepresentation(UNAUTHORIZED.getStatusCode(), "You do not have permission to perform this action")).build();
        }

        try {
            Volume result = lvmService.createDeepCopy(createDeepCopyRequest, authInfo);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(NOT_FOUND).entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response.status(CONFLICT).entity(new ErrorRepresentation(CONFLICT.getStatusCode(), e.getMessage())).build();
            } else {
                logger.error(ExceptionUtils.getStackTrace(e));
                return Response.serverError().entity(e.getMessage()).build();
            }
        }
    }

    // Asks lvmService to stop an in-progress duplicate creation for the given volume and returns
    // an empty 200. The mapping here differs from the other handlers: NotFoundException and
    // ConflictException both give 404, AccServerException gives 409, and every other exception
    // gives 500 with no integrity-violation check.
    @DELETE
    @Path("volume/deep_copy_force_stop/{volumeId}")
    @ApiOperation(
            value = "Forces stop of Duplicate creation",
            notes = "The response will include a simple http OK")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")})
    public Response forceStopDeepCopy(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "Id of the Volume (GI or VDB).\nThe ID for GI is generated during call POST: v1/databases/src_dbs/volume .\nThe ID for VDB is generated during call POST: v1/vdb .\nAll ID's with their corresponding GI can be fetched using GET: v1/databases/src_dbs.\nAll ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree", required = true, example = "00000017")
            @PathParam("volumeId") String volumeId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: DELETE /lvm/volume/deep_copy_force_stop/{}", authInfo.getUserInfo(), volumeId);

        try {
            lvmService.forceStopCreateDeepCopy(volumeId, authInfo);

            return Response.ok().build();
        } catch (NotFoundException | ConflictException e) {
            logger.warn(e.getMessage());
            return Response.status(NOT_FOUND).entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch(AccServerException e){
            logger.warn(e.getMessage());
            return Response.status(CONFLICT).entity(new ErrorRepresentation(CONFLICT.getStatusCode(), e.getMessage())).build();
        }catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Deletes a volume through lvmService.deleteVolume with the caller's AuthInfo and returns an
    // empty 200 once the call returns. Here a ResourceLockException is reported as 400 together
    // with AccServerException, while createVolume and createSnapshot answer a lock with 409. A
    // client that keys on status codes must handle the two paths differently.
    @DELETE
    @Path("volume/{volumeId}")
    @ApiOperation(
            value = "Deletes the volume (GI or VDB)",
            notes = "The response will include a simple http OK")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Snapshot has children (VDB or Duplicate) and could not be deleted", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "If no Snapshot was found for provided ID", response = ErrorRepresentation.class)})
    public Response deleteVolume(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "Id of the Volume (GI or VDB).\nThe ID for GI is generated during call POST: v1/databases/src_dbs/volume .\nThe ID for VDB is generated during call POST: v1/vdb .\nAll ID's with their corresponding GI can be fetched using GET: v1/databases/src_dbs.\nAll ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree", required = true, example = "00000017")
            @PathParam("volumeId") String volumeId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: DELETE /lvm/volume with volumeId = ''{}''", authInfo, volumeId);

        try {
            lvmService.deleteVolume(volumeId, authInfo);
            return Response.ok().build();
        } catch (AccServerException | ResourceLockException e) {
            logger.warn(e.getMessage());
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(NOT_FOUND).entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns the AgentProcessStatus value the service reports for the volume. AccServerException
    // becomes 400 and is not logged. There is no 404 branch, so a NotFoundException, if thrown, is
    // caught by the catch-all and reported as 500 with a stack trace in the log.
    @GET
    @Path("volume/{volumeId}/status")
    @ApiOperation(
            value = "Returns volume (GI or VDB) status",
            notes = "The response will include the status from an agent")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = AgentProcessStatus.class, responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")})
    public Response getVolumeStatus(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "Id of the Volume (GI or VDB).\nThe ID for GI is generated during call POST: v1/databases/src_dbs/volume .\nThe ID for VDB is generated during call POST: v1/vdb .\nAll ID's with their corresponding GI can be fetched using GET: v1/databases/src_dbs.\nAll ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree", required = true, example = "00000017")
            @PathParam("volumeId") String volumeId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        // In SLF4J only the exact pair {} is a placeholder. The text {volumeId} is printed
        // literally, and the two {} slots take the user info and the volume id in that order.
        logger.debug("User ''{}'' call API: GET /lvm/volume/{volumeId}/status with volumeId = ''{}''", authInfo.getUserInfo(), volumeId);
        try {
            AgentProcessStatus status = lvmService.getVolumeStatus(volumeId, authInfo);
            logger.debug("getVolumeStatus response: {}", status);
            return Response.ok(status).build();
        } catch (AccServerException e) {
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Rolls the volume back through lvmService.rollbackVolume with the caller's AuthInfo and
    // returns an empty 200. NotFoundException gives 404, AccServerException gives 400, and
    // anything else gives 500 after logging the stack trace. There is no ResourceLockException or
    // integrity-violation branch.
    @PUT
    @Path("volume/rollback/{volumeId}")
    @ApiOperation(
            value = "Rollbacks the volume (GI or VDB) to the earliest snapshot",
            notes = "The response will include a simple http OK")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Can't rollback the volume", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Can't found the volume", response = ErrorRepresentation.class)})
    public Response rollbackVolume(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "Id of the Volume (GI or VDB).\nThe ID for GI is generated during call POST: v1/databases/src_dbs/volume .\nThe ID for VDB is generated during call POST: v1/vdb .\nAll ID's with their corresponding GI can be fetched using GET: v1/databases/src_dbs.\nAll ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree", required = true, example = "00000017")
            @PathParam("volumeId") String volumeId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: PUT /lvm/volume/rollback/ with volumeId = ''{}''", authInfo, volumeId);

        try {
            lvmService.rollbackVolume(volumeId, authInfo);
            return Response.ok().build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(NOT_FOUND).entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Same flow and mapping as rollbackVolume, but it targets one snapshot under the volume. The
    // service receives the raw token taken from AuthInfo plus a fixed empty string as the fourth
    // argument, not the AuthInfo object.
    @PUT
    @Path("volume/rollback/{volumeId}/{snapshotId}")
    @ApiOperation(
            value = "Rollback the volume to a specific snapshot",
            notes = "The response will include a simple http OK")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Can't rollback the volume", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Can't found the volume", response = ErrorRepresentation.class)})
    public Response rollbackVolumeToSnapshot(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "Id of the Volume (GI or VDB).\nThe ID for GI is generated during call POST: v1/databases/src_dbs/volume .\nThe ID for VDB is generated during call POST: v1/vdb .\nAll ID's with their corresponding GI can be fetched using GET: v1/databases/src_dbs.\nAll ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree", required = true, example = "00000017")
            @PathParam("volumeId") String volumeId,
            @ApiParam(value = "ID of a specific snapshot that is under the volume .Id of the snapshot.\nThis ID is generated during call POST: v1/lvm/snapshot\nAll ID's with their corresponding snapshots can be fetched using GET: v1/lvm/snapshots", required = true, example = "00000018")
            @PathParam("snapshotId") String snapshotId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: PUT /lvm/volume/rollback/ with volumeId = ''{}'', snapshotId = ''{}''", authInfo.getUserInfo(), volumeId, snapshotId);

        try {
            lvmService.rollbackVolumeToSnapshot(volumeId, snapshotId, authInfo.getToken(), "");
            return Response.ok().build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(NOT_FOUND).entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns the list of advanced parameters that lvmService builds for the volume id and VDB
    // type. Only the user info string is fetched, and it is used only for logging; no token or
    // identity reaches getAdvancedParameters. JAX-RS converts the vdb_type segment to VdbType
    // before this method runs, and under JAX-RS rules a path parameter that cannot be converted
    // yields 404 without entering the method. Every exception from the service becomes 500.
    @GET
    @Path("volume/adv_params/{volumeId}/{vdb_type}")
    @ApiOperation(
            value = "Returns the list of advanced parameters of a VDB",
            notes = "The response will include the list of advanced parameters of a VDB merged with advanced parameter templates")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = VolumeAdvancedParameter.class, responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")})
    public Response getAdvancedParameters(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "Id of the VDB.\nThe ID for VDB is generated during call POST: v1/vdb\nAll ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree", required = true, example = "00000017")
            @PathParam("volumeId") String volumeId,
            @ApiParam(value = "Database type", required = true, example = "ORACLE") @NotNull @PathParam("vdb_type") VdbType vdbType) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/volume/adv_params with volumeId ''{}''", userInfo, volumeId);

        try {
            List<VolumeAdvancedParameter> result = lvmService.getAdvancedParameters(volumeId, vdbType);

            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Starts snapshot creation through lvmService.createSnapshot and answers with the ObjectNode
    // of the returned AsyncInfo. The five-way mapping is the same as createVolume's, including 409
    // for a ResourceLockException. The service gets only the raw token from AuthInfo, not the
    // AuthInfo itself.
    @POST
    @Path("snapshot")
    @ApiOperation(
            value = "Create snapshot",
            notes = "The response will include a newly created snapshot id. The creation process itself is asynchronous")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", examples = @Example(@ExampleProperty(mediaType = "application/json", value = "{\"snapshot_id\":\"00000116\"}"))),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "If no object was found for provided Snapshot.parentID", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "Database integrity constraint has been violated or resource is locked", response = ErrorRepresentation.class)})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createSnapshot(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid Snapshot snapshot) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /lvm/snapshot with {}", authInfo.getUserInfo(), snapshot);
        try {
            AsyncInfo snapshotAsyncInfo = lvmService.createSnapshot(snapshot, authInfo.getToken());
            logger.debug("Response: {}", snapshotAsyncInfo);
            // The whole AsyncInfo is written to the debug log, but only its ObjectNode is sent to
            // the client.
            return Response.ok(snapshotAsyncInfo.getObjectNode()).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(NOT_FOUND).entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (ResourceLockException e) {
            logger.warn(e.getMessage());
            return Response.status(CONFLICT).entity(new ErrorRepresentation(CONFLICT.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response.status(CONFLICT).entity(new ErrorRepresentation(CONFLICT.getStatusCode(), e.getMessage())).build();
            } else {
                logger.error(ExceptionUtils.getStackTrace(e));
                return Response.serverError().entity(e.getMessage()).build();
            }
        }

    }

    // Lists the snapshots under one parent volume through getSnapshotsForUI, passing the caller's
    // AuthInfo. AccServerException becomes 400 without a log line. There is no 404 branch, so
    // every other failure, including a not-found one, becomes 500.
    @GET
    @Path("snapshots/{parentId}")
    @ApiOperation("Returns all snapshots for a specific volume (GI or VDB)")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = SnapshotUIResponse.class, responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")})
    public Response getSnapshots(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "Id of the Volume (GI or VDB).\nThe ID for GI is generated during call POST: v1/databases/src_dbs/volume .\nThe ID for VDB is generated during call POST: v1/vdb .\nAll ID's with their corresponding GI can be fetched using GET: v1/databases/src_dbs.\nAll ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree", required = true, example = "00000017")
            @PathParam("parentId") String parentId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/snapshots with parentId = ''{}''", authInfo.getUserInfo(), parentId);

        try {
            List<SnapshotUIResponse> snapshots = lvmService.getSnapshotsForUI(parentId, authInfo);
            logger.debug("Response: {}", snapshots);
            return Response.ok(snapshots).build();
        } catch (AccServerException e) {
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Lists analyzed snapshots for a parent volume. Unlike getSnapshots, no caller identity is
    // passed: the AuthInfo is fetched only for the log line, and lvmService.getAnalyzedSnapshots
    // receives just the parent id. Its mapping is the same as getSnapshots: 400 for
    // AccServerException with no log line, 500 for everything else.
    @GET
    @Path("snapshots/analyzed/{parentId}")
    @ApiOperation(
            value = "Returns list of analyzed snapshots on a volume (GI or VDB)",
            notes = "The response will include a list of snapshots")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = AnalyzedSnapshotInfo.class, responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")})
    public Response getAnalyzedSnapshots(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "Id of the Volume (GI or VDB).\nThe ID for GI is generated during call POST: v1/databases/src_dbs/volume .\nThe ID for VDB is generated during call POST: v1/vdb .\nAll ID's with their corresponding GI can be fetched using GET: v1/databases/src_dbs.\nAll ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree", required = true, example = "00000017")
            @PathParam("parentId") String parentId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: GET lvm/snapshots/analyzed with parentId = ''{}''", authInfo.getUserInfo(), parentId);

        try {
            List<AnalyzedSnapshotInfo> snapshots = lvmService.getAnalyzedSnapshots(parentId);
            logger.debug("Response: {}", snapshots);
            return Response.ok(snapshots).build();
        } catch (AccServerException e) {
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns one snapshot's details from getSnapshotInfo with the caller's AuthInfo.
    // AccServerException gives 400 with no log line, NotFoundException gives 404 with a warn log,
    // and any other failure gives 500 after logging the stack trace.
    @GET
    @Path("snapshots/{snapshotId}/info")
    @ApiOperation(
            value = "Returns snapshot info for a specific snapshot",
            notes = "The response will include a snapshot info")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = SnapshotUIResponse.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")})
    public Response getSnapshotInfo(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "Id of the snapshot.\nThis ID is generated during call POST: v1/lvm/snapshot\nAll ID's with their corresponding snapshots can be fetched using GET: v1/lvm/snapshots", required = true, example = "00000018")
            @PathParam("snapshotId") String snapshotId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/snapshots/{snapshotId}/actions with snapshotId = ''{}''", authInfo.getUserInfo(), snapshotId);

        try {
            SnapshotUIResponse snapshotInfo = lvmService.getSnapshotInfo(snapshotId, authInfo);
            logger.debug("Response: {}", snapshotInfo);
            return Response.ok(snapshotInfo).build();
        } catch (AccServerException e) {
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(NOT_FOUND).entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Calls deleteSnapshotAsync with the snapshot id, the raw token and false, and returns the
    // ObjectNode it produces as the 200 body, unchanged. As in deleteVolume, a
    // ResourceLockException is reported as 400 alongside AccServerException. NotFoundException
    // gives 404, and anything else gives 500.
    @DELETE
    @Path("snapshot/{snapshotId}")
    @ApiOperation(
            value = "Deletes a specific snapshot",
            notes = "The response will include a simple http OK")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Snapshot has children (VDB or Duplicate) and could not be deleted", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "If no Snapshot was found for provided ID", response = ErrorRepresentation.class)})
    public Response deleteSnapshot(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "Id of the snapshot.\nThis ID is generated during call POST: v1/lvm/snapshot\nAll ID's with their corresponding snapshots can be fetched using GET: v1/lvm/snapshots", required = true, example = "00000018")
            @NotBlank @PathParam("snapshotId") String snapshotId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: DELETE /lvm/snapshot with snapshotId = ''{}''", authInfo.getUserInfo(), snapshotId);

        try {
            ObjectNode response = lvmService.deleteSnapshotAsync(snapshotId, authInfo.getToken(), false);
            logger.debug("Response: {}", response);
            return Response.ok(response).build();
        } catch (AccServerException | ResourceLockException e) {
            logger.warn(e.getMessage());
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(NOT_FOUND).entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Passes the ShareSnapshotRequest with the caller's AuthInfo to lvmService.shareSnapshot and
    // returns its ShareSnapshotResponse. The mapping matches updateVolumeClone: 400 for
    // IllegalArgumentException or AccServerException, 404 for NotFoundException, 409 for a
    // recognised integrity violation, and 500 otherwise.
    @PUT
    @Path("snapshot/share")
    @ApiOperation(
            value = "Shares a specific snapshot to list of roles",
            notes = "The response will include a summary of the share operation")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = ShareSnapshotResponse.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "If no Snapshot was found for provided ID", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "Database integrity constraint has been violated", response = ErrorRepresentation.class)})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response shareSnapshot(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid ShareSnapshotRequest request) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: PUT /lvm/snapshot/share with {}", authInfo, request);

        try {
            ShareSnapshotResponse response = lvmService.shareSnapshot(request, authInfo);
            logger.debug("Response: {}", response);
            return Response.ok(response).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(NOT_FOUND).entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response.status(CONFLICT).entity(new ErrorRepresentation(CONFLICT.getStatusCode(), e.getMessage())).build();
            } else {
                logger.error(ExceptionUtils.getStackTrace(e));
                return Response.serverError().entity(e.getMessage()).build();
            }
        }
    }

    // Removes sharing from one snapshot and returns the ObjectNode summary from
    // lvmService.unshareSnapshot. Only AccServerException has a 400 branch here, so an
    // IllegalArgumentException from the service falls into the catch-all and becomes 500. No
    // integrity-violation check is made either.
    @DELETE
    @Path("snapshot/share/{snapshotId}")
    @ApiOperation(
            value = "Un-shares a specific snapshot",
            notes = "The response will include a summary of the un-share operation in form of key-value pairs (snapshot_id, snapshot_name, message)")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Snapshot has children (VDB or Duplicate) and could not be deleted", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "If no Snapshot was found for provided ID", response = ErrorRepresentation.class)})
    public Response unshareSnapshot(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "Id of the snapshot.\nThis ID is generated during call POST: v1/lvm/snapshot\nAll ID's with their corresponding snapshots can be fetched using GET: v1/lvm/snapshots", required = true, example = "00000018")
            @NotBlank @PathParam("snapshotId") String snapshotId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: DELETE /lvm/snapshot/share with snapshotId = ''{}''", authInfo.getUserInfo(), snapshotId);

        try {
            ObjectNode response = lvmService.unshareSnapshot(snapshotId, authInfo);
            logger.debug("Response: {}", response);
            return Response.ok(response).build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(NOT_FOUND).entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns the AvailVolumesUIResponse the service builds for one source database id, passing
    // the caller's AuthInfo. Every exception, a not-found one included, becomes 500 with the bare
    // message. This handler writes no log line for the failure, so the response body is the only
    // record of the error.
    @GET
    @Path("volumes_tree/{sourceDatabase_ID}")
    @ApiOperation(
            value = "Get VDB tree for a specific source database",
            notes = "The response will include a list of volumes")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = AvailVolumesUIResponse.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "No LogicVolumes were found for provided GoldenImageID", response = ErrorRepresentation.class)})
    public Response getLogicVolumes(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "ID of an existing source database.\nThis ID is generated during call POST: v1/databases/src_db.\nAll ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs", required = true, example = "00000021")
            @NotBlank @PathParam("sourceDatabase_ID") String sourceDatabaseId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/volumes_tree with sourceDatabaseId = ''{}''", authInfo.getUsername(), sourceDatabaseId);

        try {
            AvailVolumesUIResponse volumes = lvmService.getVolumesTreeUI(sourceDatabaseId, authInfo);
            logger.debug("Response: {}", volumes);
            return Response.ok(volumes).build();
        } catch (Exception e) {
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // A GET that triggers a server-side action. lvmService.resetNfsServer takes no arguments, so
    // the caller's identity affects only the log line. Failures are logged with a stack trace and
    // reported as 400 with an ErrorRepresentation, not as 500.
    @GET
    @Path("reset-nfs-server")
    @ApiOperation(
            value = "Runs reset nfs server on the central server. Should be done in cases of 'device busy' errors",
            notes = "The response will include a simple http OK")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Object information was not found", response = ErrorRepresentation.class)
    })
    public Response resetNfsServer(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/reset-nfs-server", userInfo);
        try {
            lvmService.resetNfsServer();
            return Response.ok().build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }

    // Admin-only. For an admin, the SrcDbIdListRequest and AuthInfo go to getVolumesTreesUI4SrcDb
    // and the resulting list is the 200 body; any exception becomes a 500 that is not logged. A
    // non-admin skips the service entirely and reaches the final return, which answers 405
    // METHOD_NOT_ALLOWED rather than 401 or 403. Clients should read 405 from this path as a
    // permission refusal.
    @POST
    @Path("volumes_trees")
    @ApiOperation(
            value = "Get VDB tree for a list of source databases",
            notes = "The response will include a list of volumes")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = VolumeTreeUILightResponse.class, responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 405, message = "The user haven't permissions to call this API", response = ErrorRepresentation.class)})
    public Response getVolumesTrees4SrcDb(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid SrcDbIdListRequest srcDbId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User {} call API: GET /lvm/volumes_trees with sourceDatabaseId = {}", authInfo.getUsername(), srcDbId);

        if (authInfo.isAdmin()) {
        try {
                List<VolumeTreeWithSrcDbUILightResponse> volumesTrees = lvmService.getVolumesTreesUI4SrcDb(srcDbId, authInfo);
            return Response.ok(volumesTrees).build();
        } catch (Exception e) {
            return Response.serverError().entity(e.getMessage()).build();
        }
        }
        // In MessageFormat, a doubled apostrophe prints one apostrophe. For username ops the
        // message reads The user 'ops' haven`t permissions to call this API, with a trailing
        // space. The backtick passes through unchanged, whereas a lone apostrophe in that word
        // would be read as a quote marker and not printed.
        return Response.status(METHOD_NOT_ALLOWED).entity(new ErrorRepresentation(METHOD_NOT_ALLOWED.getStatusCode(), MessageFormat.format("The user ''{0}'' haven`t permissions to call this API ", authInfo.getUsername()))).build();
    }

    // Admin-only in the same way as getVolumesTrees4SrcDb. For an admin, the snapshot id list from
    // the request goes to bulkDeleteSnapshotSync, and its ObjectNode summary is the 200 body; any
    // exception becomes an unlogged 500. A non-admin gets 405 with the same formatted message and
    // no snapshot is touched.
    @POST
    @Path("snapshot/bulk_delete")
    @ApiOperation(
            value = "Delete multiple snapshots",
            notes = "The response will include a summary of the delete operation in form of key-value pairs")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = VolumeTreeUILightResponse.class, responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 405, message = "The user haven't permissions to call this API", response = ErrorRepresentation.class)})
    public Response bulkDeleteSnapshots(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid SnapshotListRequest snapshotListRequest) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User {} call API: GET /lvm/bulk_delete with snapshotListRequest = {}", authInfo.getUsername(), snapshotListRequest);

        if (authInfo.isAdmin()) {
            try {
                ObjectNode results = lvmService.bulkDeleteSnapshotSync(snapshotListRequest.getSnapshotIds(), authInfo);
                return Response.ok(results).build();
            } catch (Exception e) {
                return Response.serverError().entity(e.getMessage()).build();
            }
        }
        return Response.status(METHOD_NOT_ALLOWED).entity(new ErrorRepresentation(METHOD_NOT_ALLOWED.getStatusCode(), MessageFormat.format("The user ''{0}'' haven`t permissions to call this API ", authInfo.getUsername()))).build();
    }


    // Looks up an object through InfoService rather than LvmService, using the user info only for
    // logging. A null result is the not-found signal and gives 404. For example, objectId 00000017
    // yields No ObjectInfo was found for ObjectID '00000017', with the doubled apostrophes
    // printing as single ones. Any exception is reported as 400, not 500.
    @GET
    @Path("info/{object_id}")
    @ApiOperation(
            value = "Returns general information about a specific volume (GI or VDB)",
            notes = "The response will include full information.\nIf the VDB is started it will also include its running properties - host, port, credentials, etc...\nThe response format is key-value pairs"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Object information was not found for provided objectID", response = ErrorRepresentation.class)
    })
    public Response getObjectInfo(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "Id of the Volume (GI or VDB).\nThe ID for GI is generated during call POST: v1/databases/src_dbs/volume .\nThe ID for VDB is generated during call POST: v1/vdb .\nAll ID's with their corresponding GI can be fetched using GET: v1/databases/src_dbs.\nAll ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree", required = true, example = "00000017")
            @NotBlank @PathParam("object_id") String objectId) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/info with objectId = ''{}''", userInfo, objectId);
        try {
            ArrayNode objectInfo = infoService.getInfoByObjectId(objectId);
            logger.debug("Response: {}", objectInfo);
            if (null == objectInfo) {
                return Response.status(NOT_FOUND).entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), MessageFormat.format("No ObjectInfo was found for ObjectID ''{0}''", objectId))).build();
            } else {
                // On success the result is logged a second time. On the null path only the first
                // debug line appears, and it shows null.
                logger.debug("Response: {}", objectInfo);
                return Response.ok(objectInfo).build();
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }

    // Returns the log text from infoService.getLogInfoByObjectId as plain text; the method-level
    // @Produces replaces the class's JSON default. If the service returns null, Response.ok gets a
    // null entity, so the client receives 200 with no body rather than 404. Exceptions are logged
    // with a stack trace and answered with 400.
    @GET
    @Path("logs/{object_id}")
    @Produces(MediaType.TEXT_PLAIN)
    @ApiOperation(
            value = "Returns logs of a specific volume (GI or VDB). Deprecated, use instead POST:v1/log/history",
            notes = "The response will include a string of log text lines")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = String.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Object logs were not found for provided objectID", response = ErrorRepresentation.class)
    })
    public Response getObjectLogs(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "Id of the VDB.\nThe ID for VDB is generated during call POST: v1/vdb\nAll ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree", required = true, example = "00000017")
            @NotBlank @PathParam("object_id") String objectId) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/logs with objectId = ''{}''", userInfo, objectId);

        try {
            String logInfo = infoService.getLogInfoByObjectId(objectId);
            logger.debug("Response: {}", logInfo);
            return Response.ok(logInfo).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }

    // Returns the single long from getTotalGiVolumesSize as a plain text body, autoboxed to Long
    // for Response.ok. For example, 5368709120 is sent as that digit string. The caller's identity
    // is used only in the log, and any failure becomes 400 after logging the stack trace.
    @GET
    @Path("volume/gi/size/total")
    @Produces(MediaType.TEXT_PLAIN)
    @ApiOperation(
            value = "Get total size of all GI's",
            notes = "The response will include total size in bytes")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getTotalGiVolumesSize(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/volume/gi/size/total", userInfo);
        try {
            long totalDbSize = lvmService.getTotalGiVolumesSize();
            logger.debug("Response: {}", totalDbSize);
            return Response.ok(totalDbSize).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }

    // Removes the notification for a volume through lvmService.removeVolumeNotification with the
    // caller's AuthInfo and returns an empty 200. AccServerException gives 400, NotFoundException
    // gives 404, and anything else gives 500 after logging the stack trace.
    @DELETE
    @Path("notification/{volumeId}")
    @ApiOperation(
            value = "Remove notification for a specific volume (GI or VDB)",
            notes = "The response will include a simple http OK")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "If no object was found for provided  Volume ID", response = ErrorRepresentation.class)})
    public Response removeVolumeNotification(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "Id of the Volume (GI or VDB).\nThe ID for GI is generated during call POST: v1/databases/src_dbs/volume .\nThe ID for VDB is generated during call POST: v1/vdb .\nAll ID's with their corresponding GI can be fetched using GET: v1/databases/src_dbs.\nAll ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree", required = true, example = "00000017")
            @PathParam("volumeId") String volumeId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: DELETE /lvm/notification with volumeId = ''{}''", authInfo, volumeId);

        try {
            lvmService.removeVolumeNotification(volumeId, authInfo);
            return Response.ok().build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(BAD_REQUEST).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(NOT_FOUND).entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // The caller's identity is used only for the log line; this handler makes no admin or
    // permission check of its own. The date strings and the parent volume id are passed on to
    // SystemUtils.generateTestSnapshots unparsed, together with lvmService and settingsService.
    // Only count is converted, to a long.
    @POST
    @Path("test_generate/{from_date}/{to_date}/{parent_volume_id}/{count}")
    @ApiOperation("FOR TESTING ONLY : Generates 1000 random events between defined dates")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response generateTestEvents(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "Represents the start of date and time for randomly event creation. It is used only in Swagger", required = true) @NotBlank @PathParam("from_date") String from_date,
            @ApiParam(value = "Represents the end of date and time for randomly event creation. It is used only in Swagger", required = true) @NotBlank @PathParam("to_date") String to_date,
            @NotBlank @PathParam("parent_volume_id") String parent_volume_id,
            @NotBlank @PathParam("count") String count) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/test_generate/{}/{}/{}/{}", userInfo, from_date, to_date, parent_volume_id, count);

        try {
            // Long.parseLong runs inside the try, so a non-numeric count such as ten throws
            // NumberFormatException. Only AccServerException has a 400 branch here, so that
            // exception falls into the catch-all and becomes 500 with the body For input string:
            // "ten".
            SystemUtils.generateTestSnapshots(from_date, to_date, parent_volume_id, Long.parseLong(count), lvmService, settingsService);
            return Response.ok().build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            // The media type is set explicitly to JSON on this 400 response so that the
            // ErrorRepresentation entity is written as JSON.
            return Response.status(BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns the roles linked to a shared snapshot from getRoles4Share, passing the caller's
    // AuthInfo. NotFoundException gives 404 with a warn log. Every other failure, an
    // AccServerException included, reaches the catch-all and becomes 500 after logging the stack
    // trace.
    @GET
    @Path("snapshot/share/roles/{snapshot_id}")
    @ApiOperation(
            value = "Get Roles for a specific shared snapshot",
            notes = "The response will include a list of roles")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = Role.class, responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
	public Response getRoles4Share(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
			@ApiParam(value = "Id of the snapshot.\nThis ID is generated during call POST: v1/lvm/snapshot\nAll ID's with their corresponding snapshots can be fetched using GET: v1/lvm/snapshots", required = true, example = "00000018")
            @NotBlank @PathParam("snapshot_id") String snapshotId) {
		AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
		logger.debug("User ''{}'' call API: GET /roles/roles4share/{}", authInfo, snapshotId);

		try {
			List<Role> roles = lvmService.getRoles4Share(snapshotId, authInfo);
			logger.debug("Response: {}", roles);
			return Response.ok(roles).build();
		} catch (NotFoundException e) {
			logger.warn(e.getMessage());
			return Response.status(NOT_FOUND).entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), e.getMessage())).build();
		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
			return Response.serverError().entity(e.getMessage()).build();
		}
	}

}
