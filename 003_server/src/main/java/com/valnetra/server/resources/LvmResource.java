/*
 * Serves the v1/lvm REST endpoints for logical volumes, snapshots, deep copies, sharing, object
 * info and logs. It is a thin layer over injected services. Each handler resolves the caller from
 * the Authorization header through AuthenticationService, logs the call, hands the work to
 * LvmService (or to InfoService or SystemUtils), and wraps the returned model, list or Jackson
 * node in a 200 response. Failures become HTTP statuses chosen by exception type: mostly 400 for
 * IllegalArgumentException and AccServerException, 404 for NotFoundException, 409 for lock or H2
 * integrity-constraint errors, and 500 for anything else. The instance is a Guice singleton whose
 * fields are all final and set once, so concurrent requests share no per-request state through
 * this object.
 */
package com.valnetra.server.resources;

import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.AgentProcessStatus;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.ObjectInfo;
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
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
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
import org.apache.http.HttpStatus;
import org.h2.jdbc.JdbcSQLIntegrityConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/lvm")
@Api(tags = "LVM")
@SwaggerDefinition(tags = {
        @Tag(name = "LVM", description = "Operations about Logic Volume Manager (LVM)")
})
@Produces({MediaType.APPLICATION_JSON})
@JsonIgnoreProperties(ignoreUnknown = true)
@Singleton
public class LvmResource {
    // Static and shared by every request. Debug is used for the incoming call and the response,
    // warn for client-side errors mapped to 4xx, and error with the full stack trace for
    // unexpected failures.
    private static final Logger logger = LoggerFactory.getLogger(LvmResource.class);
    // services
    private final AuthenticationService authenticationService;
    // Most endpoints delegate to this service. Some receive the full AuthInfo and others only the
    // bearer token string, so changing a service signature means checking each call site below.
    private final LvmService lvmService;
    // Only read by generateTestEvents, which passes it through to
    // SystemUtils.generateTestSnapshots together with lvmService.
    private final SettingsService settingsService;
    // Used only by getObjectInfo and getObjectLogs. Those two endpoints never call lvmService.
    private final InfoService infoService;
    // Consulted only by createDeepCopy, and only for callers who are not admins.
    private final UserPermissionsService userPermissionsService;
    // Taken from ServerApp.getObjectMapper() once, when the singleton is built. It is protected,
    // so subclasses can reach the same mapper instance.
    protected final ObjectMapper mapper = ServerApp.getObjectMapper();

    // Guice constructor injection matches arguments by type, so the parameter order can differ
    // from the field order without effect. The constructor only stores references, and with
    // @Singleton its debug line is logged once per injector.
    @Inject
    public LvmResource(AuthenticationService authenticationService,
                       LvmService lvmService,
                       InfoService infoService,
                       UserPermissionsService userPermissionsService,
                       SettingsService settingsService
    ) {
        this.authenticationService = authenticationService;
        this.lvmService = lvmService;
        this.infoService = infoService;
        this.userPermissionsService = userPermissionsService;
        this.settingsService = settingsService;
        logger.debug("{} created", this.getClass().getSimpleName());
    }

    @POST
    @Path("volume")
    @ApiOperation(value = "Creates the new Volume")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success", response = Volume.class),
            @ApiResponse(code = HttpStatus.SC_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpStatus.SC_NOT_FOUND, message = "If no object was found for provided Snapshot.parentID", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_CONFLICT, message = "Database integrity constraint has been violated or resource is locked", response = ErrorRepresentation.class)

    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createVolume(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
            @NotNull @Valid CreateVolumeRequest createVolumeRequest) {
        // Authentication runs before the try block, so whatever getUserAuthInfo throws for a bad
        // or missing token is not caught by any handler in this method. It goes to the framework's
        // own exception handling instead. The same ordering is used in every endpoint of this
        // class.
        final AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /lvm/volume with {}", authInfo, createVolumeRequest);
        try {
            // The Volume is built positionally. The id is null, and the three middle positions are
            // null too. Only parent id, type, name, description and snapshot interval are copied
            // from the request. Per the volumeId parameter descriptions below, volume IDs come
            // from a database sequence, which is why no id is supplied here.
            Volume volume = new Volume(null,
                    createVolumeRequest.getParentId(),
                    createVolumeRequest.getType(),
                    createVolumeRequest.getName(),
                    createVolumeRequest.getDescription(),
                    null, null, null,
                    createVolumeRequest.getSnapshotInterval()
            );
            // The service result is turned into a Jackson ObjectNode, and that node, not a Volume
            // model, is serialized as the response body.
            ObjectNode result = this.lvmService.createVolume(volume, authInfo).getObjectNode();
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ResourceLockException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            // A catch clause for this checked H2 SQLException subtype compiles only when the try
            // body can throw it, so the type is tested inside the generic handler instead. When
            // Utils.exceptionIsInstanceOf matches, the result is 409 rather than 500. Any other
            // exception continues to the error log and the 500 below.
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response.status(Response.Status.CONFLICT)
                        .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                        .build();
            }
            logger.error(ExceptionUtils.getStackTrace(e));
            // The 500 body is just the exception message. A null message gives a 500 with no
            // entity. Later endpoints send the full stack trace text instead.
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // The path is the same as createVolume but uses PUT. The whole request goes to the service,
    // and the returned Volume model is the body, not an ObjectNode. No ResourceLockException
    // branch exists, so such an exception would reach the generic handler and become 500.
    @PUT
    @Path("volume")
    @ApiOperation(value = "Updates existing Volume", notes = "Fields Name, Description and SnapshotInterval could be updated")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success", response = Volume.class),
            @ApiResponse(code = HttpStatus.SC_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpStatus.SC_NOT_FOUND, message = "If no Volume was found for provided volume ID", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_CONFLICT, message = "Database integrity constraint has been violated", response = ErrorRepresentation.class)
    })

    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateVolumeClone(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                      @NotNull @Valid UpdateVolumeRequest updateVolumeRequest) {
        final AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: PUT /lvm/volume with {}", authInfo, updateVolumeRequest);
        try {
            // The service receives both the request and the caller. Which of the request's fields
            // actually change is decided inside lvmService.updateVolume.
            Volume volume = this.lvmService.updateVolume(updateVolumeRequest, authInfo);
            logger.debug("Response: {}", volume);
            return Response.ok(volume).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            // Same integrity-violation test as in createVolume. For example, a constraint error
            // raised while the update is saved leads to a 409 with that error's message.
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response.status(Response.Status.CONFLICT)
                        .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                        .build();
            }
            logger.error(ExceptionUtils.getStackTrace(e));
            // Unexpected errors return only e.getMessage(), matching createVolume rather than the
            // stack-trace bodies used further down.
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @POST
    @Path("volume/deep_copy")
    @ApiOperation(value = "Creates the new Deep Copy")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success", response = Volume.class),
            @ApiResponse(code = HttpStatus.SC_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpStatus.SC_NOT_FOUND, message = "If no object was found for provided Snapshot.parentID", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_CONFLICT, message = "Database integrity constraint has been violated or resource locked", response = ErrorRepresentation.class)

    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createDeepCopy(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                   @NotNull @Valid CreateDeepCopyRequest createDeepCopyRequest) {
        final AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        // Only authInfo.getUserInfo() is logged here, while createVolume and updateVolumeClone log
        // the whole AuthInfo object.
        logger.debug("User ''{}'' call API: POST /lvm/volume/deep_copy with {}", authInfo.getUserInfo(), createDeepCopyRequest);
        // Admins short-circuit the && and skip the permission lookup entirely. Other callers must
        // have permission on the request's snapshot id. The check runs before the try block, so a
        // refused caller never reaches lvmService and gets an UNAUTHORIZED response immediately.
        if (!authInfo.isAdmin() && !userPermissionsService.hasPermissionForSnapshot(authInfo, createDeepCopyRequest.getSnapshotId())) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(),
                            MessageFormat.format("You do not have permission to perform this action",
                                    new Object[0]))).build();
        }
        try {
            // The service returns a Volume model, and that model is the response body directly.
            Volume result = this.lvmService.createDeepCopy(createDeepCopyRequest, authInfo);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | AccServerException e) {
            // The error mapping from here on is the same as in createVolume, except that no
            // ResourceLockException branch exists, so lock errors reach the generic handler.
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response.status(Response.Status.CONFLICT)
                        .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                        .build();
            }
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @DELETE
    @Path("volume/deep_copy_force_stop/{volumeId}")
    @ApiOperation(value = "Forces stop of deep copy creation")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success"),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated")
    })
    public Response forceStopDeepCopy(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                      @ApiParam(value = "ID of volume object in DB. This ID is generated during call POST: v1/lvm/volume. The value for this ID represents the next value from the sequence that is managed in DB", required = true, example = "00000007") @PathParam("volumeId") String volumeId) {
        // The volume id comes from the path as a String and is passed to the service unchanged. No
        // format check is done here.
        AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: DELETE /lvm/volume/deep_copy_force_stop/{}", authInfo.getUserInfo(), volumeId);
        try {
            // The call returns nothing. Success is signalled only by the empty 200 built on the
            // next line.
            this.lvmService.forceStopCreateDeepCopy(volumeId, authInfo);
            return Response.ok().build();
        } catch (NotFoundException | ConflictException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @DELETE
    @Path("volume/{volumeId}")
    @ApiOperation(value = "Deletes the volume by ID")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success"),
            @ApiResponse(code = HttpStatus.SC_BAD_REQUEST, message = "Snapshot has children (VDB or Duplicate) and could not be deleted", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpStatus.SC_NOT_FOUND, message = "If no Snapshot was found for provided ID", response = ErrorRepresentation.class)
    })
    public Response deleteVolume(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                 @ApiParam(value = "ID of volume object in DB. This ID is generated during call POST: v1/lvm/volume. The value for this ID represents the next value from the sequence that is managed in DB", required = true, example = "00000007") @PathParam("volumeId") String volumeId) {
        // Deletion is keyed only by the path id. The caller's AuthInfo is forwarded so the service
        // can apply its own rules.
        AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: DELETE /lvm/volume with volumeId = ''{}''", authInfo, volumeId);
        try {
            this.lvmService.deleteVolume(volumeId, authInfo);
            return Response.ok().build();
        } catch (AccServerException | ResourceLockException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // Unexpected failures return the bare message as the 500 body, as the volume endpoints
            // above do.
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @GET
    @Path("volume/{volumeId}/status")
    @ApiOperation(value = "Returns volume status")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success", response = AgentProcessStatus.class, responseContainer = "List"),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated")
    })
    public Response getVolumeStatus(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                    @ApiParam(value = "ID of volume object in DB. This ID is generated during call POST: v1/lvm/volume. The value for this ID represents the next value from the sequence that is managed in DB", required = true, example = "00000007") @PathParam("volumeId") String volumeId) {
        AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/volume/{volumeId}/status with volumeId = ''{}''", authInfo.getUserInfo(), volumeId);
        try {
            // The result is a single AgentProcessStatus enum value, which Jackson serializes as
            // the response body.
            AgentProcessStatus status = this.lvmService.getVolumeStatus(volumeId, authInfo);
            logger.debug("getVolumeStatus response: {}", status);
            return Response.ok(status).build();
        } catch (AccServerException e) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // From here on, most 500 responses carry the whole stack trace text from
            // Throwables.getStackTraceAsString rather than only e.getMessage().
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    @PUT
    @Path("volume/rollback/{volumeId}")
    @ApiOperation(value = "Rollbacks the volume to the earliest snapshot")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success"),
            @ApiResponse(code = HttpStatus.SC_BAD_REQUEST, message = "Can't rollback the volume", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpStatus.SC_NOT_FOUND, message = "Can't found the volume", response = ErrorRepresentation.class)
    })
    public Response rollbackVolume(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                   @ApiParam(value = "ID of volume object in DB. This ID is generated during call POST: v1/lvm/volume. The value for this ID represents the next value from the sequence that is managed in DB", required = true, example = "00000007") @PathParam("volumeId") String volumeId) {
        // The path volume/rollback/{volumeId} has one fewer segment than
        // volume/rollback/{volumeId}/{snapshotId}, so the two PUT templates never match the same
        // request.
        final AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: PUT /lvm/volume/rollback/ with volumeId = ''{}''", authInfo, volumeId);
        try {
            // Only the volume id and the caller are given. Which snapshot is used as the target is
            // decided inside the service.
            this.lvmService.rollbackVolume(volumeId, authInfo);
            return Response.ok().build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (AccServerException e) {
            // AccServerException means 400 here, the usual mapping, in contrast with
            // forceStopDeepCopy.
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    @PUT
    @Path("volume/rollback/{volumeId}/{snapshotId}")
    @ApiOperation(value = "Rollback the volume to specific snapshot")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success"),
            @ApiResponse(code = HttpStatus.SC_BAD_REQUEST, message = "Can't rollback the volume", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpStatus.SC_NOT_FOUND, message = "Can't found the volume", response = ErrorRepresentation.class)
    })
    public Response rollbackVolumeToSnapshot(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                             @ApiParam(value = "ID of volume object in DB. This ID is generated during call POST: v1/lvm/volume. The value for this ID represents the next value from the sequence that is managed in DB", required = true, example = "00000007") @PathParam("volumeId") String volumeId,
                                             @ApiParam(value = "ID of particular snapshot among others the volume holds. This ID belongs to particular snapthot. The value for this ID represents the next value from the sequence that is managed in DB", required = true, example = "00000010") @PathParam("snapshotId") String snapshotId) {
        final AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        // Both path ids are logged as received, before any lookup, so an unknown id still appears
        // in the debug log.
        logger.debug("User ''{}'' call API: PUT /lvm/volume/rollback/ with volumeId = ''{}'', snapshotId = ''{}''", authInfo.getUserInfo(), volumeId, snapshotId);
        try {
            // Unlike rollbackVolume, this call passes the raw token string from AuthInfo and an
            // empty string as the last argument instead of the AuthInfo itself.
            this.lvmService.rollbackVolumeToSnapshot(volumeId, snapshotId, authInfo.getToken(), "");
            return Response.ok().build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    // JAX-RS converts the vdb_type segment to VdbType before this method runs. A segment that
    // cannot be converted never reaches this code, so the method body always sees a non-null enum.
    @GET
    @Path("volume/adv_params/{volumeId}/{vdb_type}")
    @ApiOperation(value = "Returns the list of advanced parameters by VolumeId and VdbType",
            notes = "List of volume's advanced parameters will be merged with advanced parameter templates")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success", response = VolumeAdvancedParameter.class, responseContainer = "List"),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated")
    })
    public Response getAdvancedParameters(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                          @ApiParam(value = "ID of volume object in DB. This ID is generated during call POST: v1/lvm/volume. The value for this ID represents the next value from the sequence that is managed in DB", required = true, example = "00000007") @PathParam("volumeId") String volumeId,
                                          @ApiParam(value = "Vdb type", required = true, example = "ORACLE") @NotNull @PathParam("vdb_type") VdbType vdbType) {
        // getUserInfo returns only a display string, used here for logging. Nothing about the
        // caller is passed on to the service.
        String userInfo = this.authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/volume/adv_params with volumeId ''{}''", userInfo, volumeId);
        try {
            // The result depends only on volumeId and vdbType. Every failure, including a missing
            // volume, goes to the single generic handler and becomes a 500 with the stack trace.
            List<VolumeAdvancedParameter> result = this.lvmService.getAdvancedParameters(volumeId, vdbType);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    @POST
    @Path("snapshot")
    @ApiOperation(value = "Create Snapshot and store its record to DB")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success"),
            @ApiResponse(code = HttpStatus.SC_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpStatus.SC_NOT_FOUND, message = "If no object was found for provided Snapshot.parentID", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_CONFLICT, message = "Database integrity constraint has been violated or resource is locked", response = ErrorRepresentation.class)
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createSnapshot(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                   @NotNull @Valid Snapshot snapshot) {
        // The request body is bound directly to the Snapshot model and checked by @Valid and
        // @NotNull before the method runs. Invalid bodies are rejected by the validation layer,
        // not by these catch clauses.
        final AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /lvm/snapshot with {}", authInfo.getUserInfo(), snapshot);
        try {
            // The service receives only the bearer token string. It returns an AsyncInfo, whose
            // ObjectNode form becomes the response body.
            AsyncInfo snapshotAsyncInfo = this.lvmService.createSnapshot(snapshot, authInfo.getToken());
            logger.debug("Response: {}", snapshotAsyncInfo);
            return Response.ok(snapshotAsyncInfo.getObjectNode()).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ResourceLockException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            // A duplicate or otherwise constraint-breaking snapshot record found by
            // Utils.exceptionIsInstanceOf is reported as 409. All other unexpected errors give 500
            // with the stack trace.
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response.status(Response.Status.CONFLICT)
                        .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                        .build();
            }
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    @GET
    @Path("snapshots/{parentId}")
    @ApiOperation(value = "Returns all snapshots for given Parent ID from DB")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success", response = SnapshotUIResponse.class, responseContainer = "List"),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated")
    })
    public Response getSnapshots(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                 @ApiParam(value = "ID of volume object in DB. This ID is generated during call POST: v1/lvm/volume. The value for this ID represents the next value from the sequence that is managed in DB", required = true, example = "00000007") @PathParam("parentId") String parentId) {
        // Per its parameter description, parentId is a volume id. The service filters or shapes
        // the snapshot list for this caller through authInfo.
        final AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/snapshots with parentId = ''{}''", authInfo.getUserInfo(), parentId);
        try {
            // The service returns UI-shaped SnapshotUIResponse objects, and the list is serialized
            // as a JSON array. An empty list still gives 200 with [].
            List<SnapshotUIResponse> snapshots = this.lvmService.getSnapshotsForUI(parentId, authInfo);
            logger.debug("Response: {}", snapshots);
            return Response.ok(snapshots).build();
        } catch (AccServerException e) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    // A request such as snapshots/analyzed/info matches both this template and
    // snapshots/{snapshotId}/info. JAX-RS prefers the template with more literal characters, so
    // such a request always lands here.
    @GET
    @Path("snapshots/analyzed/{parentId}")
    @ApiOperation(value = "Returns list of analyzed snapshots on Gi agent")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success", response = AnalyzedSnapshotInfo.class, responseContainer = "List"),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated")
    })
    public Response getAnalyzedSnapshots(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                         @ApiParam(value = "ID of volume object in DB. This ID is generated during call POST: v1/lvm/volume. The value for this ID represents the next value from the sequence that is managed in DB", required = true, example = "00000007") @PathParam("parentId") String parentId) {
        final AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: GET lvm/snapshots/analyzed with parentId = ''{}''", authInfo.getUserInfo(), parentId);
        try {
            // Only parentId reaches the service, with no AuthInfo. The result therefore does not
            // vary by caller at this layer.
            List<AnalyzedSnapshotInfo> snapshots = this.lvmService.getAnalyzedSnapshots(parentId);
            logger.debug("Response: {}", snapshots);
            return Response.ok(snapshots).build();
        } catch (AccServerException e) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    @GET
    @Path("snapshots/{snapshotId}/info")
    @ApiOperation(value = "Returns snapshot info for given Snapshot ID from DB")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success", response = SnapshotUIResponse.class),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated")
    })
    public Response getSnapshotInfo(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                    @ApiParam(value = "ID of particular snapshot. This ID is generated during call POST: v1/lvm/snapshot. The value for this ID represents the next value from the sequence that is managed in DB", required = true, example = "00000008") @PathParam("snapshotId") String snapshotId) {
        // The snapshot id comes from the path unchecked. An unknown id is signalled by the service
        // through NotFoundException.
        final AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/snapshots/{snapshotId}/actions with snapshotId = ''{}''", authInfo.getUserInfo(), snapshotId);
        try {
            // The caller is passed along so the service can build the SnapshotUIResponse for this
            // user.
            SnapshotUIResponse snapshotInfo = this.lvmService.getSnapshotInfo(snapshotId, authInfo);
            logger.debug("Response: {}", snapshotInfo);
            return Response.ok(snapshotInfo).build();
        } catch (AccServerException e) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    @DELETE
    @Path("snapshot/{snapshotId}")
    @ApiOperation(value = "Deletes snapshot for given ID")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success"),
            @ApiResponse(code = HttpStatus.SC_BAD_REQUEST, message = "Snapshot has children (VDB or Duplicate) and could not be deleted", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpStatus.SC_NOT_FOUND, message = "If no Snapshot was found for provided ID", response = ErrorRepresentation.class)
    })
    public Response deleteSnapshot(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                   @ApiParam(value = "ID of particular snapshot. This ID is generated during call POST: v1/lvm/snapshot. The value for this ID represents the next value from the sequence that is managed in DB", required = true, example = "00000008") @NotBlank @PathParam("snapshotId") String snapshotId) {
        // @NotBlank on snapshotId rejects an empty or whitespace-only id through validation before
        // this line runs.
        final AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: DELETE /lvm/snapshot with snapshotId = ''{}''", authInfo.getUserInfo(), snapshotId);
        try {
            // Deletion goes through the service's async path with the token string and a false
            // flag. The ObjectNode it returns is sent back as the body.
            ObjectNode response = this.lvmService.deleteSnapshotAsync(snapshotId, authInfo.getToken(), false);
            logger.debug("Response: {}", response);
            return Response.ok(response).build();
        } catch (AccServerException | ResourceLockException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    @PUT
    @Path("snapshot/share")
    @ApiOperation(value = "Shares existing Snapshot")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success", response = Volume.class),
            @ApiResponse(code = HttpStatus.SC_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpStatus.SC_NOT_FOUND, message = "If no Snapshot was found for provided ID", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_CONFLICT, message = "Database integrity constraint has been violated", response = ErrorRepresentation.class)
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response shareSnapshot(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                  @NotNull @Valid ShareSnapshotRequest request) {
        // The whole ShareSnapshotRequest is validated by @Valid before this method and then passed
        // to the service unchanged.
        AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: PUT /lvm/snapshot/share with {}", authInfo, request);
        try {
            // The service returns a ShareSnapshotResponse, which is serialized directly as the
            // body.
            ShareSnapshotResponse response = this.lvmService.shareSnapshot(request, authInfo);
            logger.debug("Response: {}", response);
            return Response.ok(response).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            // If sharing would break a database constraint, for example by inserting the same
            // share twice, and Utils.exceptionIsInstanceOf detects the H2 integrity exception, the
            // client gets 409 instead of 500.
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response.status(Response.Status.CONFLICT)
                        .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                        .build();
            }
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    @DELETE
    @Path("snapshot/share/{snapshotId}")
    @ApiOperation(value = "Un-shares the snapshot by its ID")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success"),
            @ApiResponse(code = HttpStatus.SC_BAD_REQUEST, message = "Snapshot has children (VDB or Duplicate) and could not be deleted", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpStatus.SC_NOT_FOUND, message = "If no Snapshot was found for provided ID", response = ErrorRepresentation.class)
    })
    public Response unshareSnapshot(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                    @ApiParam(value = "ID of particular snapshot. This ID is generated during call POST: v1/lvm/snapshot. The value for this ID represents the next value from the sequence that is managed in DB", required = true, example = "00000008") @NotBlank @PathParam("snapshotId") String snapshotId) {
        // @NotBlank on snapshotId means an empty path segment is rejected before this runs.
        final AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: DELETE /lvm/snapshot/share with snapshotId = ''{}''", authInfo.getUserInfo(), snapshotId);
        try {
            // The service returns an ObjectNode, which is sent as the 200 body. No lock or
            // integrity-constraint branch exists here, so those cases reach the generic 500
            // handler.
            ObjectNode response = this.lvmService.unshareSnapshot(snapshotId, authInfo);
            logger.debug("Response: {}", response);
            return Response.ok(response).build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    @GET
    @Path("volumes_tree/{sourceDatabase_ID}")
    @ApiOperation(value = "Builds Volumes tree started with given SourceDatabaseID")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success", response = AvailVolumesUIResponse.class),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpStatus.SC_NOT_FOUND, message = "No LogicVolumes were found for provided GoldenImageID", response = ErrorRepresentation.class)
    })
    public Response getLogicVolumes(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                    @ApiParam(value = "ID of existing source database in DB. This ID is generated during call POST: v1/databases/src_db. The value for this ID represents the next value from the sequence that is managed in DB", required = true, example = "00000003") @NotBlank @PathParam("sourceDatabase_ID") String sourceDatabaseId) {
        // Only the username is logged here, not the whole AuthInfo or getUserInfo().
        final AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/volumes_tree with sourceDatabaseId = ''{}''", authInfo.getUsername(), sourceDatabaseId);
        try {
            // The single catch covers every exception, including NotFoundException, so each
            // failure becomes 500 with the stack trace. No error line is logged for it.
            AvailVolumesUIResponse volumes = this.lvmService.getVolumesTreeUI(sourceDatabaseId, authInfo);
            logger.debug("Response: {}", volumes);
            return Response.ok(volumes).build();
        } catch (Exception e) {
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    @GET
    @Path("reset-nfs-server")
    @ApiOperation(value = "Runs reset nfs server command", notes = "Runs reset nfs server command")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success", response = ObjectInfo.class),
            @ApiResponse(code = HttpStatus.SC_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpStatus.SC_NOT_FOUND, message = "Object information was not found", response = ErrorRepresentation.class)
    })
    public Response resetNfsServer(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token) {
        // The token is resolved only for the log line. The reset itself takes no arguments and is
        // not tied to the caller.
        String userInfo = this.authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/reset-nfs-server", userInfo);
        try {
            // A GET here triggers a server-side action rather than only reading data. Success is
            // an empty 200.
            this.lvmService.resetNfsServer();
            return Response.ok().build();
        } catch (Exception e) {
            // Any failure, expected or not, is logged in full but returned as 400 with just the
            // message, never 500.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    @POST
    @Path("volumes_trees")
    @ApiOperation(value = "Returns volumes trees for selected source databases")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success", response = VolumeTreeUILightResponse.class, responseContainer = "List"),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpStatus.SC_METHOD_NOT_ALLOWED, message = "The user haven't permissions to call this API", response = ErrorRepresentation.class),
    })
    public Response getVolumesTrees4SrcDb(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                          @NotNull @Valid SrcDbIdListRequest srcDbId) {
        final AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User {} call API: GET /lvm/volumes_trees with sourceDatabaseId = {}", authInfo.getUsername(), srcDbId);
        // Only admins get the trees. Everyone else receives 405 without the service being called.
        // For a username of ops the message reads: The user 'ops' haven`t permissions to call this
        // API, because MessageFormat turns each doubled quote into one literal quote.
        if (authInfo.isAdmin()) {
            try {
                // The whole SrcDbIdListRequest goes to the service, which returns one
                // VolumeTreeWithSrcDbUILightResponse per tree as a JSON array.
                List<VolumeTreeWithSrcDbUILightResponse> volRes = this.lvmService.getVolumesTreesUI4SrcDb(srcDbId, authInfo);
                return Response.ok(volRes).build();
            } catch (Exception e) {
                // Any failure inside the admin branch is returned as 500 with the stack trace,
                // with no logging.
                return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
            }
        } else {
            return Response.status(Response.Status.METHOD_NOT_ALLOWED)
                    .entity(new ErrorRepresentation(Response.Status.METHOD_NOT_ALLOWED.getStatusCode(),
                            MessageFormat.format("The user ''{0}'' haven`t permissions to call this API ",
                                    authInfo.getUsername()))).build();
        }
    }

    @POST
    @Path("snapshot/bulk_delete")
    @ApiOperation(value = "Allows to delete multiple snapshots in bulk")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success", response = VolumeTreeUILightResponse.class, responseContainer = "List"),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpStatus.SC_METHOD_NOT_ALLOWED, message = "The user haven't permissions to call this API", response = ErrorRepresentation.class),
    })
    public Response bulkDeleteSnapshots(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                        @NotNull @Valid SnapshotListRequest snapshotListRequest) {
        final AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User {} call API: GET /lvm/bulk_delete with snapshotListRequest = {}", authInfo.getUsername(), snapshotListRequest);
        // The same admin gate as getVolumesTrees4SrcDb. A non-admin gets 405 with the same message
        // format, and no snapshot is touched.
        if (authInfo.isAdmin()) {
            try {
                // Only the id list is taken from the request. The synchronous service call returns
                // an ObjectNode, which becomes the body, so the response waits until the service
                // returns.
                ObjectNode results = this.lvmService.bulkDeleteSnapshotSync(snapshotListRequest.getSnapshotIds(), authInfo);
                return Response.ok(results).build();
            } catch (Exception e) {
                // A single failure thrown from the bulk call turns the whole response into 500
                // with the stack trace. Nothing about partial results is reported at this level.
                return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
            }
        } else {
            return Response.status(Response.Status.METHOD_NOT_ALLOWED)
                    .entity(new ErrorRepresentation(Response.Status.METHOD_NOT_ALLOWED.getStatusCode(),
                            MessageFormat.format("The user ''{0}'' haven`t permissions to call this API ",
                                    authInfo.getUsername()))).build();
        }
    }

    @GET
    @Path("info/{object_id}")
    @ApiOperation(value = "Returns Object information", notes = "Returns information about requested Object (GI_LIVE, CLONE, DUPLICATE, VDB)")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success", response = ObjectInfo.class),
            @ApiResponse(code = HttpStatus.SC_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpStatus.SC_NOT_FOUND, message = "Object information was not found for provided objectID", response = ErrorRepresentation.class)
    })
    public Response getObjectInfo(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                  @ApiParam(value = "Represents volume ID which can belong to either GI Live, VDB, CLONE, DUPLICATE", required = true) @NotBlank @PathParam("object_id") String objectId) {
        // Object info is looked up by id alone. The caller's identity is used only for logging.
        String userInfo = this.authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/info with objectId = ''{}''", userInfo, objectId);
        try {
            // InfoService returns an ArrayNode. Null means nothing was found.
            ArrayNode objectInfo = this.infoService.getInfoByObjectId(objectId);
            logger.debug("Response: {}", objectInfo);
            // Only null gives 404. An empty ArrayNode is not null and is returned as 200 with [].
            // For objectId 00000007 the 404 message reads: No ObjectInfo was found for ObjectID
            // '00000007'.
            if (null == objectInfo) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(),
                                MessageFormat.format("No ObjectInfo was found for ObjectID ''{0}''", objectId)))
                        .build();
            }
            logger.debug("Response: {}", objectInfo);
            return Response.ok(objectInfo).build();
        } catch (Exception e) {
            // Any exception here is logged with its stack trace and returned as 400 carrying only
            // the message, not as 500.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    @GET
    @Path("logs/{object_id}")
    @ApiOperation(value = "Returns Object logs", notes = "Returns logs which describes problems with requested Object (GI_LIVE, CLONE, DUPLICATE, VDB)")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success", response = String.class),
            @ApiResponse(code = HttpStatus.SC_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpStatus.SC_NOT_FOUND, message = "Object logs were not found for provided objectID", response = ErrorRepresentation.class)
    })
    @Produces(MediaType.TEXT_PLAIN)
    public Response getObjectLogs(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                  @ApiParam(value = "Represents volume ID which can belong to either GI Live, CLONE, DUPLICATE, VDB", required = true) @NotBlank @PathParam("object_id") String objectId) {
        String userInfo = this.authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/logs with objectId = ''{}''", userInfo, objectId);
        try {
            // The log text is returned as the body as is. If the service returns null,
            // Response.ok(null) gives a 200 with no entity rather than a 404.
            String logInfo = this.infoService.getLogInfoByObjectId(objectId);
            logger.debug("Response: {}", logInfo);
            return Response.ok(logInfo).build();
        } catch (Exception e) {
            // As in getObjectInfo, every failure, including a missing object, becomes 400 with the
            // exception message.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    @GET
    @Path("volume/gi/size/total")
    @ApiOperation(value = "Get total GI volumes size", notes = "Returns a sum of sizes of all GI volumes in bytes")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success"),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated")
    })
    @Produces(MediaType.TEXT_PLAIN)
    public Response getTotalGiVolumesSize(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token) {
        String userInfo = this.authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/volume/gi/size/total", userInfo);
        try {
            // The primitive long is boxed into a Long and written as decimal text under
            // text/plain. For example, 1073741824 is sent as the characters 1073741824.
            long totalDbSize = this.lvmService.getTotalGiVolumesSize();
            logger.debug("Response: {}", totalDbSize);
            return Response.ok(totalDbSize).build();
        } catch (Exception e) {
            // Errors become 400 with an ErrorRepresentation entity even though this method
            // produces text/plain.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    @DELETE
    @Path("notification/{volumeId}")
    @ApiOperation(value = "Remove Volume notification by volume ID")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success"),
            @ApiResponse(code = HttpStatus.SC_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpStatus.SC_NOT_FOUND, message = "If no object was found for provided  Volume ID", response = ErrorRepresentation.class)
    })
    public Response removeVolumeNotification(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                             @ApiParam(value = "ID of volume object in DB. This ID is generated during call POST: v1/lvm/volume. The value for this ID represents the next value from the sequence that is managed in DB", required = true, example = "00000007") @PathParam("volumeId") String volumeId) {
        AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: DELETE /lvm/notification with volumeId = ''{}''", authInfo, volumeId);
        try {
            // Only the volume id and the caller are passed on. A missing volume is expected to
            // come back as NotFoundException and give 404.
            this.lvmService.removeVolumeNotification(volumeId, authInfo);
            return Response.ok().build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    @POST
    @Path("test_generate/{from_date}/{to_date}/{parent_volume_id}/{count}")
    @ApiOperation(value = "Generates 1000 random events between defined dates")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success"),
            @ApiResponse(code = HttpStatus.SC_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated")
    })
    public Response generateTestEvents(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                       @ApiParam(value = "Represents the start of date and time for randomly event creation. It is used only in Swagger", required = true) @NotBlank @PathParam("from_date") String from_date,
                                       @ApiParam(value = "Represents the end of date and time for randomly event creation. It is used only in Swagger", required = true) @NotBlank @PathParam("to_date") String to_date,
                                       @NotBlank @PathParam("parent_volume_id") String parent_volume_id, @NotBlank @PathParam("count") String count) {
        String userInfo = this.authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/test_generate/{}/{}/{}/{}", userInfo, from_date, to_date, parent_volume_id, count);
        try {
            // count is parsed with Long.parseLong, so 25 becomes 25L. A value such as abc throws
            // NumberFormatException, which is not an AccServerException, so it reaches the generic
            // handler and gives 500. The date strings are passed through unparsed, and both
            // services are handed to SystemUtils.generateTestSnapshots.
            SystemUtils.generateTestSnapshots(from_date, to_date, parent_volume_id, Long.parseLong(count), this.lvmService, this.settingsService);
            return Response.ok().build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            // The JSON content type is set explicitly on this 400 response.
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    @GET
    @Path("snapshot/share/roles/{snapshot_id}")
    @ApiOperation(value = "Get Roles for shared snapshot")
    @ApiResponses(value = {
            @ApiResponse(code = HttpStatus.SC_OK, message = "Operation success", response = Role.class, responseContainer = "List"),
            @ApiResponse(code = HttpStatus.SC_FORBIDDEN, message = "Request could not be authenticated")
    })
    public Response getRoles4Share(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                                   @ApiParam(value = "ID of particular snapshot. This ID is generated during call POST: v1/lvm/snapshot. The value for this ID represents the next value from the sequence that is managed in DB", required = true, example = "00000008") @NotBlank @PathParam("snapshot_id") String snapshotId) {
        // The whole AuthInfo is passed on, so the roles returned may depend on the caller.
        AuthInfo authInfo = this.authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: GET /roles/roles4share/{}", authInfo, snapshotId);
        try {
            // The service returns the Role list for this snapshot, serialized as a JSON array. An
            // unknown snapshot is reported by NotFoundException and gives 404, and anything else
            // gives 500 with the stack trace.
            List<Role> roles = this.lvmService.getRoles4Share(snapshotId, authInfo);
            logger.debug("Response: {}", roles);
            return Response.ok(roles).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

}
