/*
 * Exposes VDB operations as JSON REST endpoints under v1/vdb. These cover starting, creating,
 * refreshing and stopping VDBs, listing VDBs and their connection details, and managing masking
 * datamodels and configurations. Each endpoint first resolves the Authorization header through
 * AuthenticationService and logs the call. It then delegates to VdbService or VdbRefreshService
 * inside a try block, whose catch clauses turn exception types into HTTP statuses with an
 * ErrorRepresentation body: 400 for client-side errors, 409 for lock or conflict errors, and a
 * fixed-message 500 otherwise. The fields are final and set only in the constructor, so no request
 * state is kept between calls.
 */
package com.valnetra.server.resources;

import com.valnetra.server.ServerApp;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.AgentException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.MaskingConfiguration;
import com.valnetra.server.model.representation.request.CreateVdbRequest;
import com.valnetra.server.model.representation.request.MaskVdbRequest;
import com.valnetra.server.model.representation.request.StartVdbRequest;
import com.valnetra.server.model.representation.response.CheckStatusesResponse;
import com.valnetra.server.model.representation.response.VdbWithStatusResponse;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.VdbService;
import com.valnetra.server.services.vdb.VdbRefreshService;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import com.google.inject.Inject;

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
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.h2.jdbc.JdbcSQLIntegrityConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods answer with a javax.ws.rs Response instead of throwing, so the status picked in each
 * catch block is what the client sees. Only failures raised before a try block, such as resolving
 * the token in most endpoints, escape to the framework unmapped.
 */
@Path("v1/vdb")
@Api(tags = "VDB")
@SwaggerDefinition(tags = {
        @Tag(name = "VDB", description = "Operations about VDBs")
})
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VdbResource {
    private static final Logger logger = LoggerFactory.getLogger(VdbResource.class);

    // Turns the raw Authorization header into a user info string, an AuthInfo or the bare token,
    // depending on what each endpoint passes downstream.
    private final AuthenticationService authenticationService;
    // Used by every endpoint except refresh, which goes through vdbRefreshService instead.
    private final VdbService vdbService;
    private final VdbRefreshService vdbRefreshService;
    // Used only to build the small {"datamodel_id": id} bodies returned by the two masking POST
    // endpoints.
    private final ObjectMapper mapper;

    // Guice supplies the three services; the mapper is not injected but read from ServerApp once,
    // at construction.
    @Inject
    public VdbResource(final AuthenticationService authenticationService,
                       final VdbService vdbService,
                       final VdbRefreshService vdbRefreshService) {
        this.authenticationService = authenticationService;
        this.vdbService = vdbService;
        this.vdbRefreshService = vdbRefreshService;
        this.mapper = ServerApp.getObjectMapper();
        logger.debug("{} created", getClass().getSimpleName());
    }

    // Builds the 500 response shared by the catch-all clauses. The body carries a fixed message,
    // so exception details stay in the server log, and every caller logs the exception before
    // calling this.
    private static Response internalServerError() {
        return Response.serverError().entity(new ErrorRepresentation(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Internal server error")).build();
    }

    // Starts a VDB from a StartVdbRequest; the body is declared @NotNull and @Valid. The token is
    // resolved outside the try, so an authentication failure is not turned into any of the
    // statuses below.
    @POST
    @Path("/start")
    @ApiOperation(value = "Starts a VDB from specific volume on defined dstAgent.")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 409, message = "Volume with provided VolumeID is currently locked", response = ErrorRepresentation.class)
    })
    public Response startVdb(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                             @NotNull @Valid StartVdbRequest request) {
        // The full AuthInfo, not only the user string, is handed to VdbService, so the service
        // receives the caller's identity.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /vdb with {}", authInfo.getUserInfo(), request);

        try {
            ObjectNode response = vdbService.startVdb(request, authInfo);
            logger.debug("Response: {}", response);
            return Response.ok(response).build();
        } catch (IllegalArgumentException | AccServerException | NotFoundException | AgentException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (ResourceLockException | ConflictException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return internalServerError();
        }
    }

    // Refreshes an existing VDB through VdbRefreshService and returns an empty 200 body. Only the
    // user string is resolved before the try; the AuthInfo lookup happens inside it, so a failure
    // there is caught by the clauses below, unlike in startVdb.
    @PUT
    @Path("/{vdbId}/refresh")
    @ApiOperation(value = "Initiate refreshing VDB on remote DST-Agent based on the most fresh parent's snapshot")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 409, message = "VDB with provided VdbID is currently locked", response = ErrorRepresentation.class)
    })
    public Response refreshVdb(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                               @NotBlank @PathParam("vdbId") String vdbId) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: PUT /vdb/{}/refresh", userInfo, vdbId);

        try {
            vdbRefreshService.runRefresh(vdbId, authenticationService.getUserAuthInfo(token));
            return Response.ok().build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (AccServerException e) {
            return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return internalServerError();
        }
    }

    // Stops a VDB. The force query parameter defaults to false, so DELETE v1/vdb/abc passes
    // forceStop=false, while DELETE v1/vdb/abc?force=true passes true. Unlike the other endpoints,
    // it hands VdbService the bare token plus the user string rather than an AuthInfo.
    @DELETE
    @Path("/{vdbId}")
    @ApiOperation(value = "Initiate stopping VDB on remote DST-Agent")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 409, message = "VDB with provided VdbID is currently locked", response = ErrorRepresentation.class)
    })
    public Response stopVdb(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                            @NotBlank @PathParam("vdbId") String vdbId,
                            @DefaultValue("false") @QueryParam("force") boolean forceStop) {
        String userInfo = authenticationService.getUserInfo(token);
        // Parsed outside the try, so any exception from parsing the header is not mapped by the
        // catch clauses below.
        String userAuthToken = authenticationService.parseBearerToken(token);
        logger.debug("User ''{}'' call API: DELETE /vdb with vdbId = ''{}''", userInfo, vdbId);

        try {
            ObjectNode stoppingStatus = vdbService.stopVdb(vdbId, forceStop, userAuthToken, userInfo);
            logger.debug("Response: {}", stoppingStatus);
            return Response.ok(stoppingStatus).build();
        } catch (AccServerException | AgentException | NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (ResourceLockException e) {
            return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return internalServerError();
        }
    }

    // Creates a VDB from a snapshot described by CreateVdbRequest and returns the JSON of the
    // created object. Unlike startVdb, it reports NotFoundException as 404 and maps H2 integrity
    // violations to 409.
    @POST
    @ApiOperation(value = "Creates a VDB from specific snapshot")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = Volume.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "If no object was found for provided Snapshot.parentID", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "Database integrity constraint has been violated or resource is locked", response = ErrorRepresentation.class)
    })
    public Response createVdb(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                              @NotNull @Valid CreateVdbRequest request) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /vdb/create with {}", authInfo.getUserInfo(), request);

        try {
            // VdbService returns a wrapper, and getObjectNode extracts the JSON that is both
            // logged and sent to the client.
            ObjectNode response = vdbService.createVdb(request, authInfo).getObjectNode();
            logger.debug("Response: {}", response);
            return Response.ok(response).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (ResourceLockException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            // The H2 integrity violation is tested with Utils.exceptionIsInstanceOf inside the
            // generic clause rather than caught by type. On a match, as for a unique-key clash on
            // insert, the answer is 409 with the driver's message; otherwise the stack trace is
            // logged and 500 returned.
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
            } else {
                logger.error(ExceptionUtils.getStackTrace(e));
                return internalServerError();
            }
        }
    }

    // Lists every VDB with its status. Any exception, whatever its type, becomes 400 carrying the
    // exception message rather than the generic 500 helper.
    @GET
    @ApiOperation(value = "Returns all VDBs")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = VdbWithStatusResponse.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getAllVdb(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /vdb", userInfo);
        try {
            List<VdbWithStatusResponse> result = vdbService.getAllVdbWithStatus();
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }

    // Returns connection details for one VDB as a JSON array. A null result from VdbService is
    // treated as an unknown id and becomes 404; a thrown exception becomes 400.
    @GET
    @Path("{vdb_id}/info")
    @ApiOperation(value = "Returns the DB connection details to specific VDB")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "VDB was not found for provided VdbID", response = ErrorRepresentation.class),
    })
    public Response getVdbInfo(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                               @NotBlank @PathParam("vdb_id") String vdbId) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /vdb/{}/info", userInfo, vdbId);
        try {
            ArrayNode vdbInfo = vdbService.getVdbInfo(vdbId);
            if (null == vdbInfo) {
                // Doubled single quotes are MessageFormat's escape for a literal quote, so id abc
                // yields the message No VDB was found for vdbID 'abc'.
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), MessageFormat.format("No VDB was found for vdbID ''{0}''", vdbId))).build();
            }
            logger.debug("Response: {}", vdbInfo);
            return Response.ok(vdbInfo).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }


    // Submits a masking request for the VDB and returns the resulting datamodel id. Unlike the
    // lifecycle endpoints, every failure here is logged at error level with the exception object,
    // including the 400 and 409 cases.
    @POST
    @Path("/{vdbId}/masking")
    @ApiOperation(value = "Mask a VDB from specific volume on defined dstAgent.")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 409, message = "Volume with provided VolumeID is currently locked", response = ErrorRepresentation.class)
    })
    public Response maskVdb(@NotBlank @PathParam("vdbId") String vdbId,
                            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                                    required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                                    @HeaderParam("Authorization")
                                    String token,
                            @NotNull @Valid MaskVdbRequest request) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /{vdbId}/masking with {}", authInfo.getUserInfo(), request);

        try {
            String datamodelId = vdbService.maskVdb(vdbId, request);
            // ObjectNode.put returns the node itself, so the freshly built object becomes the
            // body; a null id would be written as a JSON null.
            return Response.ok(mapper.createObjectNode().put("datamodel_id", datamodelId)).build();
        } catch (IllegalArgumentException | AccServerException | NotFoundException | AgentException e) {
            logger.error("client error in maskVdb", e);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (ResourceLockException | ConflictException e) {
            logger.error("conflict error in maskVdb", e);
            return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error("unknown error in maskVdb", e);
            return internalServerError();
        }
    }

    // Calls VdbService.createDatasourceAndEnvironment for the VDB without any request body. It
    // returns the id in the same {"datamodel_id": id} shape as maskVdb and uses the same
    // exception-to-status mapping.
    @POST
    @Path("/{vdbId}/masking/initial")
    @ApiOperation(value = "Create datasource and environment for a VDB from specific volume on defined dstAgent.")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 409, message = "Volume with provided VolumeID is currently locked", response = ErrorRepresentation.class)
    })
    public Response createDatasourceAndEnvironment(@NotBlank @PathParam("vdbId") String vdbId,
                            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                                    required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                                    @HeaderParam("Authorization")
                                    String token
                            ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /{vdbId}/masking/initial", authInfo.getUserInfo());

        try {
            String datamodelId = vdbService.createDatasourceAndEnvironment(vdbId);
            return Response.ok(mapper.createObjectNode().put("datamodel_id", datamodelId)).build();
        } catch (IllegalArgumentException | AccServerException | NotFoundException | AgentException e) {
            logger.error("client error in createDatasourceAndEnvironment", e);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (ResourceLockException | ConflictException e) {
            logger.error("conflict error in createDatasourceAndEnvironment", e);
            return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error("unknown error in createDatasourceAndEnvironment", e);
            return internalServerError();
        }
    }

    // Looks up masking configurations by environment id, not by VDB id, and returns them as a JSON
    // list; an empty list is still a 200.
    @GET
    @Path("/masking/configs/compatible/{environmentId}")
    @ApiOperation(value = "Get masking compatible configs for a created environment.")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 409, message = "Volume with provided VolumeID is currently locked", response = ErrorRepresentation.class)
    })
    public Response getCompatibleMaskingConfigs(@NotBlank @PathParam("environmentId") String environmentId,
                                           @ApiParam(value = "Authorization header containing 'Bearer' token.",
                                                   required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                                           @HeaderParam("Authorization")
                                           String token) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: GET /masking/compatible/{environmentId} with {}", authInfo.getUserInfo(), environmentId);

        try {
            List<MaskingConfiguration> maskingConfigurations = vdbService.getCompatibleMaskingConfigs(environmentId);
            return Response.ok(maskingConfigurations).build();
        } catch (IllegalArgumentException | AccServerException | NotFoundException | AgentException e) {
            logger.error("Client error in getCompatibleMaskingConfigs", e);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ResourceLockException | ConflictException e) {
            logger.error("Conflict error in getCompatibleMaskingConfigs", e);
            return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error("Unknown error in getCompatibleMaskingConfigs", e);
            return internalServerError();
        }
    }

    // Returns every masking configuration. There is no separate 409 clause, so only the four
    // listed types give 400 and any other exception gives 500.
    @GET
    @Path("/masking/configs")
    @ApiOperation(value = "Get all masking configs.")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 409, message = "Volume with provided VolumeID is currently locked", response = ErrorRepresentation.class)
    })
    public Response getAllMaskingConfigs(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
    @HeaderParam("Authorization")
    String token) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: GET /masking/configs", authInfo.getUserInfo());

        try {
            // Takes no arguments, so the result does not depend on the caller beyond the token
            // being resolvable.
            List<MaskingConfiguration> maskingConfigurations = vdbService.getAllMaskingConfigs();
            return Response.ok(maskingConfigurations).build();
        } catch (IllegalArgumentException | AccServerException | NotFoundException | AgentException e) {
            logger.error("client error in getAllMaskingConfigs", e);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error("unknown error in getAllMaskingConfigs", e);
            return internalServerError();
        }
    }

    // Returns the masking details stored for one VDB as an ObjectNode. The result is sent as is,
    // and any exception becomes 400 with its message.
    @GET
    @Path("{vdb_id}/masking_info")
    @ApiOperation(value = "Returns the masking info details for specific VDB")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "VDB was not found for provided VdbID", response = ErrorRepresentation.class),
    })
    public Response getVdbMaskingInfo(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
                               @NotBlank @PathParam("vdb_id") String vdbId) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /vdb/{}/masking_info", userInfo, vdbId);
        try {
            ObjectNode maskingInfo = vdbService.getVdbMaskingInfo(vdbId);
            logger.debug("Response: {}", maskingInfo);
            return Response.ok(maskingInfo).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }

    // Asks VdbService to remove the masking configuration registered for the VDB and answers with
    // an empty 200. Exceptions map to statuses the same way as in maskVdb.
    @DELETE
    @Path("/{vdbId}/masking")
    @ApiOperation(value = "Remove previously registered datamodel and endpoint for requested VDB from Masking application")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 409, message = "Volume with provided VolumeID is currently locked", response = ErrorRepresentation.class)
    })
    public Response deleteMasking(@NotBlank @PathParam("vdbId") String vdbId,
                            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                                    required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                                    @HeaderParam("Authorization")
                                    String token
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: DELETE /{vdbId}/masking", authInfo.getUserInfo());

        try {
            vdbService.removeMaskingConfiguration(vdbId);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException | NotFoundException | AgentException e) {
            logger.error("client error in deleteMasking", e);
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (ResourceLockException | ConflictException e) {
            logger.error("conflict error in deleteMasking", e);
            return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error("unknown error in deleteMasking", e);
            return internalServerError();
        }
    }

    // Returns a CheckStatusesResponse built by VdbService.checkLiveGiAndVdbStates. Its single
    // literal segment cannot be read as a vdb_id, because the id-based GET paths need a second
    // segment such as info or masking_info.
    @GET
    @Path("gi-vdb-states")
    @ApiOperation(value = "Returns states of all Live GIs and VDBs")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = VdbWithStatusResponse.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response checkGiAndVdbStates(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /vdb/gi-vdb-states", userInfo);
        try {
            CheckStatusesResponse response = vdbService.checkLiveGiAndVdbStates();
            logger.debug("Response: {}", response);
            return Response.ok(response).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }

}
