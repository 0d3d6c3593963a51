/*
 * Exposes JSON endpoints under v1/vdb that start, stop, refresh, create and list VDBs, return
 * connection and masking details, set up and tear down masking, and report live GI and VDB states.
 * Every handler follows the same shape. It resolves the caller from the Authorization header
 * through AuthenticationService, logs the call at debug level, and hands the work to VdbService or
 * VdbRefreshService. It then wraps the returned Jackson node or list in a 200 response. Each
 * handler maps its own failures in local catch blocks rather than through a shared mapper, so the
 * status for a given exception type differs between endpoints. Guice injects the services, while
 * the ObjectMapper comes from ServerApp and is used only to build small reply objects.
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

import java.net.HttpURLConnection;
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
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.h2.jdbc.JdbcSQLIntegrityConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.CONFLICT;

/**
 * The Swagger annotations on the class and on each method only feed the generated API
 * documentation. The response codes they list are not enforced, so the status a client really gets
 * is whatever the catch blocks in each handler build. The class-level Produces sets the JSON media
 * type for every handler, including the error bodies.
 */
@Api(tags = "VDB")
@SwaggerDefinition( tags = { @Tag( name = "VDB", description = "Operations on VDBs" ) } )
@Path("v1/vdb")
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VdbResource {
    // Debug entries carry the user and the request, warn entries carry only the failure message,
    // and error entries carry the full stack trace.
    private static final Logger logger = LoggerFactory.getLogger(VdbResource.class);

    // Turns the Authorization header into user details. Most handlers call it before their try
    // block, so a failure in that lookup is not mapped by their catch blocks.
    private final AuthenticationService authenticationService;
    // Does the VDB and masking work for every endpoint here except refresh.
    private final VdbService vdbService;
    // Used only by refreshVdb.
    private final VdbRefreshService vdbRefreshService;
    // Application-wide mapper taken from ServerApp. Here it only creates the single-field
    // datamodel_id reply objects of the masking endpoints.
    private final ObjectMapper mapper;

    // Guice supplies the three services, but the mapper is fetched from ServerApp instead of being
    // injected, so ServerApp must already hold its mapper when this resource is built. The debug
    // line records each construction, which shows how often the container creates instances.
    @Inject
    public VdbResource(AuthenticationService authenticationService, VdbService vdbService, VdbRefreshService vdbRefreshService) {
        this.authenticationService = authenticationService;
        this.vdbService = vdbService;
        this.vdbRefreshService = vdbRefreshService;
        this.mapper = ServerApp.getObjectMapper();
        logger.debug("{} created", getClass().getSimpleName());
    }

    // Starts a VDB described by the request body and returns the service's ObjectNode unchanged.
    // The call only starts the work, and the outcome is learned by polling GET v1/vdb. A bad
    // argument, a server or agent error, or a missing object gives 400 with an
    // ErrorRepresentation. A lock or conflict gives 409. Anything else gives 500 whose body is
    // just the exception message, not an ErrorRepresentation.
    @POST
    @Path("/start")
    @ApiOperation(value = "Starts a VDB on a specific target server. The operation is asynchronous. In " +
            "order to know the result of this operation, it is required to poll status using GET: v1/vdb",
            notes = "The response will include a list of key-value pairs (topic)")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success"),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error",
                response=ErrorRepresentation.class),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpURLConnection.HTTP_CONFLICT, message = "Volume with provided VolumeID is currently locked",
                response=ErrorRepresentation.class)
    })
    public Response startVdb(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token, @NotNull @Valid StartVdbRequest request) {
        // Resolved before the try, so an exception thrown by the authentication lookup leaves this
        // method untouched by the catch blocks below.
        AuthInfo authInfo =  authenticationService.getUserAuthInfo(token);

        logger.debug("User ''{}'' call API: POST /vdb with {}", authInfo.getUserInfo(), request);
        try {
            // The same AuthInfo resolved above goes to the service together with the validated
            // request.
            final ObjectNode response = vdbService.startVdb(request, authInfo);
            logger.debug("Response: {}", response);
            return Response.ok(response).build();
        } catch (IllegalArgumentException | AccServerException | NotFoundException | AgentException ex) {
            logger.warn(ex.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (ResourceLockException | ConflictException ex) {
            logger.warn(ex.getMessage());
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (Exception ex) {
            logger.error(ExceptionUtils.getStackTrace(ex));
            return Response.serverError().entity(ex.getMessage()).build();
        }
    }

    // Starts a refresh of one VDB from its parent's newest snapshot through VdbRefreshService, and
    // answers 200 with no body once the refresh has been started. Unlike most other endpoints,
    // AccServerException maps to 409 here instead of 400, and NotFoundException maps to 400, not
    // 404.
    @PUT
    @Path("/{vdbId}/refresh")
    @ApiOperation(value = "Initiate refreshing VDB based on the latest parent's snapshot. The operation " +
            "is asynchronous. In order to know the result of this operation, it is required to poll status using GET: v1/vdb",
            notes = "The response will include a simple http OK")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success"),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error",
                response=ErrorRepresentation.class),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpURLConnection.HTTP_CONFLICT, message = "VDB with provided VdbID is currently locked",
                response=ErrorRepresentation.class)
    })
    public Response refreshVdb(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
                               @ApiParam(value =  "Id of the VDB.\nThe ID for VDB is generated during call POST: v1/vdb\n" +
                                       "All ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree",
                                       example = "00000017") @NotBlank @PathParam("vdbId")String vdbId) {
        // Only the user label is resolved here, for logging. The full AuthInfo is looked up again
        // inside the try, so a failure in that second lookup is caught and mapped below, while a
        // failure in this one is not.
        String userInfo = authenticationService.getUserInfo(token);

        logger.debug("User ''{}'' call API: PUT /vdb/{}/refresh", userInfo, vdbId);
        try {
            // The service call returns nothing, so reaching the next line means the refresh was
            // accepted.
            vdbRefreshService.runRefresh(vdbId, authenticationService.getUserAuthInfo(token));
            return Response.ok().build();
        } catch (NotFoundException ex) {
            logger.warn(ex.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (AccServerException ex) {
            // AccServerException is reported as a conflict for refresh. Unlike the other branches,
            // this one writes nothing to the log.
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (Exception ex) {
            logger.error(ExceptionUtils.getStackTrace(ex));
            return Response.serverError().entity(ex.getMessage()).build();
        }
    }

    // Asks the service to stop one VDB and returns its status ObjectNode. The force query flag
    // defaults to false when absent, so DELETE v1/vdb/00000017 is a normal stop and DELETE
    // v1/vdb/00000017?force=true asks for a forced one. Unlike the other mutating handlers, this
    // one passes the raw bearer token and the user label instead of an AuthInfo.
    @DELETE
    @Path("/{vdbId}")
    @ApiOperation(value = "Initiate stop of a specific VDB. The operation is asynchronous. In order to know the result of this operation, it is " +
            "required to poll status using GET: v1/vdb",
            notes = "The response will include a list of key-value pairs (vdb_id, topic, message)")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success"),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error",
                response=ErrorRepresentation.class),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpURLConnection.HTTP_CONFLICT, message = "VDB with provided VdbID is currently locked",
                response=ErrorRepresentation.class)
    })
    public Response stopVdb(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
                            @ApiParam(value =  "Id of the VDB.\nThe ID for VDB is generated during call POST: v1/vdb\n" +
                                    "All ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree",
                                    example = "00000017") @NotBlank @PathParam("vdbId") String vdbId,
                            @ApiParam(value = "Whether to force the stop of the VDB." +
                                    " Should be used when a regular stop does not work",
                                    example = "false") @QueryParam("force") @DefaultValue("false") boolean forceStop) {
        String userInfo = authenticationService.getUserInfo(token);
        // parseBearerToken takes the token value out of the header. Both lookups run before the
        // try, so their failures are not mapped by the catch blocks.
        String userAuthToken = authenticationService.parseBearerToken(token);

        logger.debug("User ''{}'' call API: DELETE /vdb with vdbId = ''{}''", userInfo, vdbId);
        try {
            // forceStop is forwarded unchanged, and the service decides what a forced stop means.
            final ObjectNode stoppingStatus = vdbService.stopVdb(vdbId, forceStop, userAuthToken, userInfo);
            logger.debug("Response: {}", stoppingStatus);
            return Response.ok(stoppingStatus).build();
        } catch (AccServerException | AgentException | NotFoundException ex) {
            logger.warn(ex.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ex.getMessage()))
                    .build();
        }catch(ResourceLockException ex) {
            // A lock on the VDB gives 409, and this branch is not logged.
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (Exception ex) {
            // Same 500 fallback as startVdb: stack trace in the log, bare message in the body.
            logger.error(ExceptionUtils.getStackTrace(ex));
            return Response.serverError().entity(ex.getMessage()).build();
        }
    }

    // Creates a VDB from the snapshot named in the request and returns the ObjectNode taken from
    // the service result. It is the only endpoint here that maps NotFoundException to 404. It also
    // reports H2 integrity constraint violations as 409, so a create that breaks a database
    // constraint shows up as a conflict rather than a server error.
    @POST
    @ApiOperation(value = "Creates a VDB from a specific snapshot", notes = "The response will include a list of key-value pairs (volume_id, topic, message)")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success", response = Volume.class),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error",
                response=ErrorRepresentation.class),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "If no object was found for provided Snapshot.parentID",
                response=ErrorRepresentation.class),
            @ApiResponse(code = HttpURLConnection.HTTP_CONFLICT, message = "Database integrity constraint has been violated or resource is locked",
                response=ErrorRepresentation.class)
    })
    public Response createVdb(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                              @HeaderParam(HttpHeaders.AUTHORIZATION) String token, @NotNull @Valid CreateVdbRequest request) {
        // Resolved outside the try, as in startVdb, so an authentication failure is not turned
        // into any of the statuses below.
        AuthInfo authInfo =  authenticationService.getUserAuthInfo(token);

        logger.debug("User ''{}'' call API: POST /vdb/create with {}", authInfo.getUserInfo(), request);
        try {
            // The service returns a wrapper object, and only its ObjectNode is sent back.
            final ObjectNode response = vdbService.createVdb(request, authInfo).getObjectNode();
            logger.debug("Response: {}", response);
            return Response.ok(response).build();
        } catch (IllegalArgumentException | AccServerException ex) {
            logger.warn(ex.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (NotFoundException ex) {
            // A missing parent object gives 404 here, while the other endpoints map the same
            // exception type to 400.
            logger.warn(ex.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (ResourceLockException ex) {
            // Lock contention on the source volume becomes 409 with the lock message.
            logger.warn(ex.getMessage());
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (Exception ex) {
            // The H2 constraint violation type has no catch of its own. Instead the generic branch
            // asks Utils.exceptionIsInstanceOf whether ex matches that class, and on a match
            // answers 409 with the message. This check has to come before the error log below, so
            // that such conflicts are logged at warn level only.
            if(Utils.exceptionIsInstanceOf(ex,JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(ex.getMessage());
                return Response.status(Response.Status.CONFLICT)
                        .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), ex.getMessage()))
                        .build();
            }
            // Reached only when the exception was not judged an integrity violation. It is logged
            // with its stack trace and answered with 500 and the bare message.
            logger.error(ExceptionUtils.getStackTrace(ex));
            return Response.serverError().entity(ex.getMessage()).build();
        }
    }

    // Lists every VDB with its status as VdbWithStatusResponse items. The caller's identity only
    // appears in the debug log, because the service call takes no user argument. Any failure,
    // whatever its type, becomes 400 with an ErrorRepresentation, so this handler never builds a
    // 500 itself.
    @GET
    @ApiOperation(value = "Returns all VDBs", notes = "The response will include a list of VDB's")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success", response = VdbWithStatusResponse.class, responseContainer = "List"),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error",
                response=ErrorRepresentation.class),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated")
    })
    public Response getAllVdb(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {
        String userInfo = authenticationService.getUserInfo(token);

        logger.debug("User ''{}'' call API: GET /vdb", userInfo);
        try {
            // An empty list is still returned as 200 with an empty JSON array.
            List<VdbWithStatusResponse> result = vdbService.getAllVdbWithStatus();
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (Exception ex) {
            logger.error(ExceptionUtils.getStackTrace(ex));
            // This catch-all answers 400 rather than 500, so callers see 400 for any failure of
            // the listing, while the stack trace goes to the error log.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ex.getMessage()))
                    .build();
        }
    }

    // Returns the connection details of one VDB as the ArrayNode from the service. A null result
    // becomes 404, and an exception of any type becomes 400.
    @GET
    @Path("{vdb_id}/info")
    @ApiOperation(value = "Returns the DB connection details to specific VDB", notes = "The response will include a list of key-value pairs")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success"),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error",
                response=ErrorRepresentation.class),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "VDB was not found for provided VdbID",
                response=ErrorRepresentation.class)
    })
    public Response getVdbInfo(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
                               @ApiParam(value = "Id of the VDB.\nThe ID for VDB is generated during call POST: v1/vdb\n" +
                                       "All ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree",
                                       example = "00000017") @NotBlank @PathParam("vdb_id") String vdbId) {
        String userInfo = authenticationService.getUserInfo(token);

        logger.debug("User ''{}'' call API: GET /vdb/{}/info", userInfo, vdbId);
        try {
            // A null from the service is taken to mean the id is unknown, which is why the check
            // below comes before building the 200.
            final ArrayNode vdbInfo = vdbService.getVdbInfo(vdbId);

            if(null == vdbInfo) {
                // MessageFormat turns a doubled single quote into one literal quote, so for vdbId
                // 00000017 the message reads: No VDB was found for vdbID '00000017'.
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), MessageFormat.format("No VDB was found for vdbID ''{0}''", vdbId)))
                        .build();
            } else {
                logger.debug("Response: {}", vdbInfo);
                return Response.ok(vdbInfo).build();
            }
        } catch (Exception ex) {
            logger.error(ExceptionUtils.getStackTrace(ex));
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ex.getMessage()))
                    .build();
        }
    }

    // Starts masking one VDB with the settings in the request body. It replies with a one-field
    // object whose datamodel_id holds the id string returned by the service. Progress is read
    // later through the masking_info endpoint. Errors map as in startVdb, but every branch here
    // logs at error level and passes the exception itself to SLF4J, so stack traces are logged
    // even for 400 and 409.
    @POST
    @Path("/{vdbId}/masking")
    @ApiOperation(value = "Mask a specific VDB. The operation is asynchronous. In " +
            "order to know the result of this operation, it is required to poll status using GET: {vdb_id}/masking_info",
            notes = "The response will include a list of key-value pairs (datamodel_id)")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success"),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error",
                    response=ErrorRepresentation.class),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpURLConnection.HTTP_CONFLICT, message = "Volume with provided VolumeID is currently locked",
                    response=ErrorRepresentation.class)
    })
    public Response maskVdb(@ApiParam(value =  "Id of the VDB.\nThe ID for VDB is generated during call POST: v1/vdb\n" +
            "All ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree",
            example = "00000017") @NotBlank @PathParam("vdbId") String vdbId,
                              @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
                              @NotNull @Valid MaskVdbRequest request) {
        // AuthInfo is resolved here but used only in the debug line; the service receives just the
        // id and the request.
        AuthInfo authInfo =  authenticationService.getUserAuthInfo(token);

        // The braces in {vdbId} are not an SLF4J placeholder, so that text stays literal and the
        // request object fills the single {} slot.
        logger.debug("User ''{}'' call API: POST /{vdbId}/masking with {}", authInfo.getUserInfo(), request);
        try {
            String datamodelId = vdbService.maskVdb(vdbId, request);
            // The mapper is needed only to build this reply node, which Jackson writes as a JSON
            // object with one field.
            return Response.ok(mapper.createObjectNode().put("datamodel_id", datamodelId)).build();
        } catch (IllegalArgumentException | AccServerException | NotFoundException | AgentException ex) {
            logger.error("client error in maskVdb", ex);
            return Response.status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (ResourceLockException | ConflictException ex) {
            logger.error("conflict error in maskVdb", ex);
            return Response.status(CONFLICT)
                    .entity(new ErrorRepresentation(CONFLICT.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (Exception ex) {
            logger.error("unknown error in maskVdb", ex);
            return Response.serverError().entity(ex.getMessage()).build();
        }
    }

    // Prepares a VDB for masking by having the service register a datasource and environment for
    // it. It then returns the resulting datamodel id in the same single-field object as maskVdb.
    // There is no request body, the VDB id alone drives the service call, and errors map exactly
    // as in maskVdb.
    @POST
    @Path("/{vdbId}/masking/initial")
    @ApiOperation(value = "Create datasource and environment in the Masking application" +
            " for a specific VDB.",
            notes = "The response will include a list of key-value pairs (datamodel_id)")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success"),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error",
                    response=ErrorRepresentation.class),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpURLConnection.HTTP_CONFLICT, message = "Volume with provided VolumeID is currently locked",
                    response=ErrorRepresentation.class)
    })
    public Response createDatasourceAndEnvironment(@ApiParam(value =  "Id of the VDB.\nThe ID for VDB is generated during call POST: v1/vdb\n" +
            "All ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree",
            example = "00000017") @NotBlank @PathParam("vdbId") String vdbId,
                                      @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {
        AuthInfo authInfo =  authenticationService.getUserAuthInfo(token);

        logger.debug("User ''{}'' call API: POST /{vdbId}/masking/initial", authInfo.getUserInfo());
        try {
            // Only the VDB id is passed; the AuthInfo above serves the debug line alone.
            String datamodelId = vdbService.createDatasourceAndEnvironment(vdbId);
            return Response.ok(mapper.createObjectNode().put("datamodel_id", datamodelId)).build();
        } catch (IllegalArgumentException | AccServerException | NotFoundException | AgentException ex) {
            logger.error("client error in createDatasourceAndEnvironment", ex);
            return Response.status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (ResourceLockException | ConflictException ex) {
            logger.error("conflict error in createDatasourceAndEnvironment", ex);
            return Response.status(CONFLICT)
                    .entity(new ErrorRepresentation(CONFLICT.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (Exception ex) {
            logger.error("unknown error in createDatasourceAndEnvironment", ex);
            return Response.serverError().entity(ex.getMessage()).build();
        }
    }

    // Lists the masking configurations that the service reports as compatible with one environment
    // id, as MaskingConfiguration items. Although it only reads, it keeps the same 400, 409 and
    // 500 mapping as the mutating masking endpoints.
    @GET
    @Path("/masking/configs/compatible/{environmentId}")
    @ApiOperation(value = "Get masking compatible configurations from the Masking application",
            notes = "The response will include a list of compatible masking configurations")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success", response = MaskingConfiguration.class, responseContainer = "List"),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error",
                    response=ErrorRepresentation.class),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpURLConnection.HTTP_CONFLICT, message = "Volume with provided VolumeID is currently locked",
                    response=ErrorRepresentation.class)
    })
    public Response getCompatibleMaskingConfigs(@ApiParam(value = "Environment id from the Masking application",
            required = true, example = "1234567-9bd2-426d-9ebd-987654321") @NotBlank @PathParam("environmentId") String environmentId,
                                                @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {
        AuthInfo authInfo =  authenticationService.getUserAuthInfo(token);

        // environmentId fills the single {} slot, and the {environmentId} text before it is
        // printed literally.
        logger.debug("User ''{}'' call API: GET /masking/compatible/{environmentId} with {}", authInfo.getUserInfo(), environmentId);
        try {
            // The path value is passed straight through, and an empty result is still a 200 with
            // an empty array.
            List<MaskingConfiguration> maskingConfigurations = vdbService.getCompatibleMaskingConfigs(environmentId);
            return Response.ok(maskingConfigurations).build();
        } catch (IllegalArgumentException | AccServerException | NotFoundException | AgentException ex) {
            logger.error("Client error in getCompatibleMaskingConfigs", ex);
            return Response.status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (ResourceLockException | ConflictException ex) {
            logger.error("Conflict error in getCompatibleMaskingConfigs", ex);
            return Response.status(CONFLICT)
                    .entity(new ErrorRepresentation(CONFLICT.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (Exception ex) {
            logger.error("Unknown error in getCompatibleMaskingConfigs", ex);
            return Response.serverError().entity(ex.getMessage()).build();
        }
    }

    // Returns every masking configuration the service knows. There is no 409 branch, so a lock or
    // conflict exception falls through to the generic handler and is answered with 500.
    @GET
    @Path("/masking/configs")
    @ApiOperation(value = "Get all masking configurations",
            notes = "The response will include a list of all masking configurations")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success", response = MaskingConfiguration.class, responseContainer = "List"),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error",
                    response=ErrorRepresentation.class),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpURLConnection.HTTP_CONFLICT, message = "Volume with provided VolumeID is currently locked",
                    response=ErrorRepresentation.class)
    })
    public Response getAllMaskingConfigs(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {
        AuthInfo authInfo =  authenticationService.getUserAuthInfo(token);

        logger.debug("User ''{}'' call API: GET /masking/configs", authInfo.getUserInfo());
        try {
            // No argument is passed, so the list is not narrowed by environment or by caller.
            List<MaskingConfiguration> maskingConfigurations = vdbService.getAllMaskingConfigs();
            return Response.ok(maskingConfigurations).build();
        } catch (IllegalArgumentException | AccServerException | NotFoundException | AgentException ex) {
            logger.error("client error in getAllMaskingConfigs", ex);
            return Response.status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (Exception ex) {
            logger.error("unknown error in getAllMaskingConfigs", ex);
            return Response.serverError().entity(ex.getMessage()).build();
        }
    }
    
    // Returns the masking progress of one VDB as the service's ObjectNode. Unlike getVdbInfo, it
    // has no null check, so an unknown id is reported however the service handles it. Any
    // exception becomes 400 with the stack trace logged.
    @GET
    @Path("{vdb_id}/masking_info")
    @ApiOperation(value = "Returns the masking info details for specific VDB", notes = "The response will include a list of key-value pairs(status, phase, percent)")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success"),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error",
                response=ErrorRepresentation.class),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "VDB was not found for provided VdbID",
                response=ErrorRepresentation.class)
    })
    public Response getVdbMaskingInfo(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
                               @ApiParam(value = "Id of the VDB.\nThe ID for VDB is generated during call POST: v1/vdb\n" +
                                       "All ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree",
                                       example = "00000017") @NotBlank @PathParam("vdb_id") String vdbId) {
        String userInfo = authenticationService.getUserInfo(token);
        
        logger.debug("User ''{}'' call API: GET /vdb/{}/masking_info", userInfo, vdbId);
        try {
            // The node is returned as-is, and its fields come entirely from the service.
            final ObjectNode maskingInfo = vdbService.getVdbMaskingInfo(vdbId);
            logger.debug("Response: {}", maskingInfo);
            return Response.ok(maskingInfo).build();
        } catch (Exception ex) {
            logger.error(ExceptionUtils.getStackTrace(ex));
            return Response.status(Response.Status.BAD_REQUEST).entity(
                    new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ex.getMessage())).build();
        }
    }

    // Removes the datamodel and endpoint registered for one VDB in the masking side and answers
    // 200 with no body on success. Error mapping and logging follow maskVdb.
    @DELETE
    @Path("/{vdbId}/masking")
    @ApiOperation(value = "Remove previously registered datamodel and endpoint for a specific VDB" +
            " from Masking application", notes = "The response will include a simple http OK")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success"),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error",
                    response=ErrorRepresentation.class),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpURLConnection.HTTP_CONFLICT, message = "Volume with provided VolumeID is currently locked",
                    response=ErrorRepresentation.class)
    })
    public Response deleteMasking(@ApiParam(value =  "Id of the VDB.\nThe ID for VDB is generated during call POST: v1/vdb\n" +
            "All ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree",
            example = "00000017") @NotBlank @PathParam("vdbId") String vdbId,
                                  @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {
        AuthInfo authInfo =  authenticationService.getUserAuthInfo(token);

        logger.debug("User ''{}'' call API: DELETE /{vdbId}/masking", authInfo.getUserInfo());
        try {
            // The service returns nothing, so success is signalled only by the call not throwing.
            vdbService.removeMaskingConfiguration(vdbId);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException | NotFoundException | AgentException ex) {
            logger.error("client error in deleteMasking", ex);
            return Response.status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (ResourceLockException | ConflictException ex) {
            logger.error("conflict error in deleteMasking", ex);
            return Response.status(CONFLICT)
                    .entity(new ErrorRepresentation(CONFLICT.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (Exception ex) {
            logger.error("unknown error in deleteMasking", ex);
            return Response.serverError().entity(ex.getMessage()).build();
        }
    }

    // Probes the real state of every live GI and VDB, which can differ from the status the
    // application has stored, and returns the service's CheckStatusesResponse. As with the other
    // read endpoints, any exception becomes 400 and the stack trace goes to the error log.
    @GET
    @Path("gi-vdb-states")
    @ApiOperation(value = "Returns states of all Live GIs and VDBs. The state represents actual database status. It may be different from the registered status, for example " +
            "if a databases was shutdown manually and the Virtualization application still considers the status as UP.", notes = "The response will include a list of Live GI's and VDB's and their states")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success", response = VdbWithStatusResponse.class, responseContainer = "List"),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error",
                    response=ErrorRepresentation.class),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated")
    })
    public Response checkGiAndVdbStates(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {
        String userInfo = authenticationService.getUserInfo(token);

        logger.debug("User ''{}'' call API: GET /vdb/gi-vdb-states", userInfo);
        try {
            // The service takes no arguments, so the probe covers all live GIs and VDBs whoever
            // the caller is.
            CheckStatusesResponse response = vdbService.checkLiveGiAndVdbStates();
            logger.debug("Response: {}", response);
            return Response.ok(response).build();
        } catch (Exception ex) {
            logger.error(ExceptionUtils.getStackTrace(ex));
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ex.getMessage()))
                    .build();
        }
    }

    
}
