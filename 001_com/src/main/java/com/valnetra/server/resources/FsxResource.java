/*
 * Exposes REST endpoints under v1/fsx for OpenZFS file systems. Metadata records are stored and
 * removed through OpenZfsService, while FSx file systems are listed, validated and resized through
 * AwsFsxService. Each method resolves the caller from the Authorization header, logs the call,
 * delegates to one or both services and turns the outcome into a JSON response. Error mapping
 * differs per method: the metadata add, remove and verify endpoints return 409 or 400 for known
 * exceptions and a 500 with the bare message for anything else, while the list and capacity
 * endpoints answer every failure as 400 with an ErrorRepresentation. getCreatedOpenZfs combines
 * stored metadata with live AWS state and writes back what it finds.
 */
package com.valnetra.server.resources;

import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.FsxFileSystem;
import com.valnetra.server.model.OpenZfs;
import com.valnetra.server.model.Pool;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.request.CreateOpenZfsRequest;
import com.valnetra.server.model.representation.request.IncreaseOpenZfsCapacityRequest;
import com.valnetra.server.model.representation.request.IncreaseOpenZfsCapacityResponse;
import com.valnetra.server.model.representation.request.ValidateFsxPoolRequest;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.AwsFsxService;
import com.valnetra.server.services.OpenZfsService;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/fsx")
@Api(tags = {"Fsx"})
@SwaggerDefinition(tags = @Tag(name = "Fsx", description = "Fsx operations upon OpenZFS file system"))
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces(MediaType.APPLICATION_JSON)
public class FsxResource {

    private static final Logger logger = LoggerFactory.getLogger(FsxResource.class);

    // Calls about stored metadata and the dropped flag go to openZfsService; listing, resizing and
    // validating FSx file systems go to awsFsxService.
    private final AuthenticationService authenticationService;
    private final OpenZfsService openZfsService;
    private final AwsFsxService awsFsxService;

    @Inject
    public FsxResource(final AuthenticationService authenticationService,
                       final OpenZfsService openZfsService,
                       final AwsFsxService awsFsxService) {

        this.authenticationService = authenticationService;
        this.openZfsService = openZfsService;
        this.awsFsxService = awsFsxService;

        logger.debug("{} created", getClass().getSimpleName());
    }


    @POST
    @Path("metadata/add")
    @ApiOperation("Inserts metadata about OpenZFS file system that is specified in the request")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createFileSystemMetadata(@HeaderParam("Authorization") @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") String token,
                                             @NotNull @Valid CreateOpenZfsRequest request) {

        // The caller is resolved before the try, so a failure here is not handled by the catch
        // blocks below. The whole AuthInfo is passed to the service, not just a user string.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /fsx/metadata/add with {}", authInfo, request);

        try {

            ObjectNode result = openZfsService.createOpenZfsMetadata(request, authInfo);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();

        } catch (IllegalArgumentException e) {

            // An IllegalArgumentException from the service counts as a client error and gets a 400
            // with an ErrorRepresentation body.
            logger.warn(e.getMessage());

            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();

        } catch (ConflictException e) {

            // A ConflictException maps to 409. Because it is caught after
            // IllegalArgumentException, the compiler guarantees that it is not a subclass of it,
            // so this branch can be reached.
            logger.warn(e.getMessage());

            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();

        } catch (Exception e) {

            logger.error(ExceptionUtils.getStackTrace(e));

            // Any other failure is a 500 whose body is the raw message string, not an
            // ErrorRepresentation, so error bodies from this endpoint come in two shapes.
            return Response.serverError().entity(e.getMessage()).build();
        }

    }


    @GET
    @Path("metadata/list")
    @ApiOperation("Returns all OpenZFS file systems in H2 database")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = Pool.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getAllOpenZfsMetadata(@HeaderParam("Authorization") @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") String token) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /fsx/metadata/list", userInfo);

        try {

            // Only the stored metadata is read here; this method makes no call to awsFsxService.
            List<OpenZfs> result = openZfsService.getAllOpenZfs();
            logger.debug("Response: {}", result);
            return Response.ok(result).build();

        } catch (Exception e) {

            logger.error(ExceptionUtils.getStackTrace(e));

            // Every failure, whatever its type, is reported as 400 with an ErrorRepresentation.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();

        }

    }


    @DELETE
    @Path("metada/remove/{rootId}")
    @ApiOperation("Removes metadata about OpenZFS file system in H2 database")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response removeOpenZfsMetada(@HeaderParam("Authorization") @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") String token,
                                        @NotBlank @PathParam("rootId") String rootId) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: DELETE /fxs/metada/remove/{} ", userInfo, rootId);

        try {

            // The caller's user string is passed as the acting user. A successful removal returns
            // 200 with no body.
            openZfsService.removeOpenZfsMetadata(rootId, userInfo);
            return Response.ok().build();

        } catch (AccServerException e) {

            logger.warn(e.getMessage());

            // An AccServerException is returned as 400 with its message unchanged.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();

        } catch (ConflictException e) {

            logger.warn(e.getMessage());

            // Unlike the other handlers, the 409 message goes through Utils.formatExceptionMessage
            // instead of getMessage.
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), Utils.formatExceptionMessage(e)))
                    .build();

        } catch (Exception e) {

            logger.error(ExceptionUtils.getStackTrace(e));

            // Any other failure is a 500 with the bare message string as its body.
            return Response.serverError().entity(e.getMessage()).build();

        }

    }


    @GET
    @Path("openzfs/all/list")
    @ApiOperation("Returns all available OpenZFS file systems in Amazon Cloud")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = Pool.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getAllOpenZfsInCloud(@HeaderParam("Authorization") @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") String token) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /fsx/openzfs/all/list", userInfo);

        try {

            // Lists what AWS returns whether or not local metadata exists for it, unlike
            // getCreatedOpenZfs, which starts from the stored root ids.
            List<FsxFileSystem> result = awsFsxService.getAllFsxOpenZfsFileSystems();

            logger.debug("Response: {}", result);

            return Response.ok(result).build();

        } catch (Exception e) {

            logger.error(ExceptionUtils.getStackTrace(e));

            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();

        }

    }


    @GET
    @Path("openzfs/created/list")
    @ApiOperation("Returns already created OpenZFS file systems in the loki server")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = Pool.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getCreatedOpenZfs(@HeaderParam("Authorization") @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") String token) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /fsx/openzfs/created/list", userInfo);

        try {

            // The root ids are collected into a set, so several metadata rows with the same root
            // id produce a single entry in the response.
            Set<String> createdRootVolumeIds = openZfsService.getAllOpenZfs().stream().map(OpenZfs::getRootId).collect(Collectors.toSet());

            List<FsxFileSystem> result = new ArrayList<>();

            // survivorsFx holds only the root ids that are not flagged as dropped locally; these
            // are the only ids sent to AWS.
            Set<String> survivorsFx = new HashSet<>();
            for (String createdRootVolumeId : createdRootVolumeIds) {
                // A file system already flagged as dropped is answered with a placeholder entry
                // and is not queried on AWS. The order among these placeholders follows set
                // iteration and is not fixed.
                if (openZfsService.isFileSystemDropped(createdRootVolumeId)) {
                    // File system is DROPPED.
                    result.add(FsxFileSystem.droppedFileSystem(createdRootVolumeId));
                    continue;
                }
                survivorsFx.add(createdRootVolumeId);
            }

            // Fetch the current state of the remaining created FSx OpenZFS file systems and record those dropped on AWS.
            List<FsxFileSystem> createdFsxOpenZfsFileSystems = awsFsxService.getCreatedFsxOpenZfsFileSystems(survivorsFx);
            // Only the root ids that AWS reports as dropped are passed to the update, and the call
            // runs even when that set is empty.
            openZfsService.updateDroppedFileSystemsOnAws(createdFsxOpenZfsFileSystems.stream().filter(FsxFileSystem::isDropped).map(FsxFileSystem::getRootId).collect(Collectors.toSet()));

            // The response lists the local placeholders first, then the AWS results. Example: for
            // stored ids A, B and C where B is flagged dropped, B becomes a placeholder and AWS is
            // asked about {A, C}. If AWS reports C as dropped, C is recorded, and the response is
            // B followed by the entries for A and C.
            result.addAll(createdFsxOpenZfsFileSystems);

            logger.debug("Response: {}", result);

            return Response.ok(result).build();

        } catch (Exception e) {

            logger.error(ExceptionUtils.getStackTrace(e));

            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();

        }

    }


    @PUT
    @Path("openzfs/capacity/increase")
    @ApiOperation("Increases the size of OpenZFS filesystem")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = Pool.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response increaseCapacity(@HeaderParam("Authorization") @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") String token,
                                     @NotNull @Valid IncreaseOpenZfsCapacityRequest request) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: PUT /fsx/openzfs/capacity/increase", userInfo);

        try {

            // Validation runs first, so a rejected request throws before the resize is attempted,
            // and its exception becomes the 400 below.
            awsFsxService.validateIncreaseCapacityRequest(request);
            int newCapacityGiB = awsFsxService.increaseCapacity(request);
            // The service returns the applied size in GiB; for example, 2048 gives the message
            // "New capacity 2048 GiB has been applied".
            return Response.ok(new IncreaseOpenZfsCapacityResponse(String.format("New capacity %d GiB has been applied", newCapacityGiB))).build();

        } catch (Exception e) {

            logger.error(ExceptionUtils.getStackTrace(e));

            // Every failure, from validation or from the resize, is reported as 400 with an
            // ErrorRepresentation.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();

        }

    }


    @POST
    @Path("openzfs/verify")
    @ApiOperation("Runs particular verifications steps for the FSX pool")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response verifyFsxPool(@HeaderParam("Authorization") @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") String token,
                                  @NotNull @Valid ValidateFsxPoolRequest request) {

        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /fsx/openzfs/verify with {}", authInfo, request);

        try {

            // The file system id and the client request id come from the validated request body,
            // and the caller's AuthInfo is passed along. Success returns 200 with no body.
            awsFsxService.validateFsxPool(request.getFileSystemId(), request.getClientRequestID(), authInfo);
            return Response.ok().build();

        } catch (IllegalArgumentException e) {

            logger.warn(e.getMessage());

            // An IllegalArgumentException from validation is a client error and gets a 400 with an
            // ErrorRepresentation.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();

        } catch (Exception e) {

            logger.error(ExceptionUtils.getStackTrace(e));

            // Any other failure is a 500 whose body is the bare message string.
            return Response.serverError().entity(e.getMessage()).build();

        }

    }

}
