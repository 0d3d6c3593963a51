/*
 * Serves the HTTP endpoints under v1/pool that register the host address, store dual source/target
 * addresses, and create, list, inspect, compress, resize, expand, reduce and destroy storage
 * pools. Each handler first resolves the caller from the Authorization header through
 * AuthenticationService, logs the call, then hands the work to PoolService and wraps its result in
 * a JSON response. Exceptions from the service are mapped per handler to 400, 404, 409 or 500, and
 * unexpected exceptions give 400 on some endpoints and 500 on others. The caller lookup sits
 * before every try block, so its failures never reach those mappings. Shared state is limited to
 * the injected services, the logger and one ObjectMapper.
 */
package com.valnetra.server.resources;

import com.valnetra.server.ServerApp;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Pool;
import com.valnetra.server.model.PoolsHealth;
import com.valnetra.server.model.StorageCapacity;
import com.valnetra.server.model.representation.DualZfsIpAddresses;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.RegisterHost;
import com.valnetra.server.model.representation.request.CreatePoolRequest;
import com.valnetra.server.model.representation.request.UpdatePoolDiskRequest;
import com.valnetra.server.model.representation.request.ZfsPoolUtilizationParams;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.PoolService;
import com.valnetra.server.utils.SystemUtils;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler paths below are relative to v1/pool and responses default to JSON; the Swagger
 * annotations only describe the endpoints for generated API documentation and do not change how
 * requests are dispatched.
 */
@Path("v1/pool")
@Api(tags = {"Pool"})
@SwaggerDefinition(tags = {
    @Tag(name = "Pool", description = "Pool operations")
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces(MediaType.APPLICATION_JSON)
public class PoolResource {

    // Static logger shared by all instances: debug lines trace each call and its response, warn
    // lines record client-side errors, and error lines record full stack traces of unexpected
    // failures.
    private static final Logger logger = LoggerFactory.getLogger(PoolResource.class);

    private final AuthenticationService authenticationService;
    private final PoolService poolService;
    // Taken from the application-wide ObjectMapper when the instance is built; in this class it is
    // used only to assemble the JSON array returned by getAvailableDisks.
    private final ObjectMapper mapper = ServerApp.getObjectMapper();

    // Guice supplies both services; the resource holds no mutable state of its own and delegates
    // all pool work to them.
    @Inject
    public PoolResource(AuthenticationService authenticationService,
                        PoolService poolService) {
        this.authenticationService = authenticationService;
        this.poolService = poolService;
        logger.debug("{} created", this.getClass().getSimpleName());
    }

    // Consumes a JSON RegisterHost body; @NotNull and @Valid ask the JAX-RS bean validation layer
    // to check the body before this method runs.
    @POST
    @Path("register_host")
    @ApiOperation(
        value = "This method allows to set the system's IP",
        notes = "<b>host</b> <font color=\"red\">(mandatory)</font>  - This is a valid IPv4 address")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Operation success"),
        @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
        @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response registerHost(
        @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
        @HeaderParam("Authorization") String token,
        @NotNull @Valid RegisterHost request) {
        // Resolved outside the try block, so an exception from the authentication lookup is not
        // turned into the 400 or 500 responses below and propagates to the container instead.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /pool/register_host with {}", userInfo, request);
        try {
            // The service returns the name of the pool that was associated before this
            // registration; it is sent back to the client under the key previousPool.
            String previousPool = poolService.registerHost(request);
            logger.debug("Response: ''{}''", previousPool);
            // Guava's ImmutableMap.of rejects null values, so if the service returns null the
            // resulting NullPointerException falls into the generic catch and the client receives
            // a 500 instead of a 200.
            return Response.ok(ImmutableMap.of("previousPool", previousPool)).build();
        } catch (IllegalArgumentException | AccServerException e) {
            // IllegalArgumentException and AccServerException are treated as client input errors:
            // a warning-level log and a 400 whose ErrorRepresentation carries the status code and
            // the exception message.
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                            .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // Any other failure gives a 500 whose body is the bare exception message string rather
            // than an ErrorRepresentation, so clients of this endpoint see two different error
            // body shapes.
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Shares the register_host path with the POST handler above; JAX-RS chooses between them by
    // HTTP method.
    @GET
    @Path("register_host")
    @ApiOperation(value = "Returns the registered IP address")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Operation success", response = RegisterHost.class),
        @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
        @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getRegisterHost(
        @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
        @HeaderParam("Authorization") String token) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /pool/register_host", userInfo);
        try {
            RegisterHost result = poolService.getRegisterHost();
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (Exception e) {
            // Unlike the POST variant, every failure here, expected or not, is reported as 400
            // with an ErrorRepresentation.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                           .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }

    @POST
    @Path("activate_dual_ips")
    @ApiOperation(value = "This method allows to set up the two IP addresses - for source and target agents")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Operation success"),
        @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
        @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response activateDualIpMode(
        @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
        @HeaderParam("Authorization") String token,
        @NotNull @Valid DualZfsIpAddresses request) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST v1/pool/activate_dual_ips with {}", userInfo, request);
        try {
            // The service call has no return value; success is signalled only by an empty 200
            // response.
            poolService.activateDualIpMode(request);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            // Same mapping as registerHost: input-style failures give 400 with an
            // ErrorRepresentation, while anything else falls to the generic clause and becomes a
            // 500 carrying the raw message.
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                           .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // This handler can answer 200, 404 or 500; no path through it produces a 400.
    @GET
    @Path("dualIpAddresses")
    @ApiOperation(value = "Retrieves saved source and target zfs Ip addresses")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Operation success", response = String.class),
        @ApiResponse(code = 404, message = "No value was found for given name"),
        @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getDualIpAddresses(
        @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
        @HeaderParam("Authorization") String token) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User '{}' call API: GET v1/pool/dualIpAddresses", userInfo);
        try {
            // Reads the saved source and target addresses of the main pool; a NotFoundException
            // from this call becomes a 404 without any log entry, whereas other failures are
            // logged and return 500.
            DualZfsIpAddresses result = poolService.getMainPoolDualZfsIpAddresses();
            return Response.ok(result).build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND)
                           .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // No @Path, so this answers GET on v1/pool itself; createPool below answers POST on the same
    // path.
    @GET
    @ApiOperation(value = "Returns all pools")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Operation success", response = Pool.class, responseContainer = "List"),
        @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
        @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getAllPools(
        @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
        @HeaderParam("Authorization") String token) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /pool", userInfo);
        try {
            List<Pool> result = poolService.getAllPools();
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (Exception e) {
            // Any failure, including a NotFoundException, is mapped to 400 here because this
            // handler has no separate 404 clause.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                           .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }

    // Reports the combined health state of all pools as produced by the service.
    @GET
    @Path("health")
    @ApiOperation(value = "Signals about Degraded status of any pool among all pools in ZFS")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Operation success", response = Pool.class, responseContainer = "List"),
        @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
        @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getPoolsHealthStatus(
        @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
        @HeaderParam("Authorization") String token) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET api/v1/pool/health", userInfo);
        try {
            // The PoolsHealth object from the service is serialized as the body without any change
            // by this layer.
            PoolsHealth result = poolService.getPoolsHealth();
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                           .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }

    // poolName comes from the path and must not be blank; the API notes name main_pool and
    // secondary_pool as the expected values, but this method passes any non-blank string on to the
    // service.
    @GET
    @Path("info/{poolName}")
    @ApiOperation(value = "Returns pool's info")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Operation success", response = Pool.class, responseContainer = "List"),
        @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
        @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getPoolInfo(
        @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
        @HeaderParam("Authorization") String token,
        @ApiParam(value = "The name of Pool. This name is provided by UI side. This value might be either: main_pool or secondary_pool", required = true) @NotBlank @PathParam("poolName") String poolName) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /pool/info/{poolName} with poolName {}", userInfo, poolName);
        try {
            // The pool description arrives already built as a Jackson ArrayNode and is returned as
            // is, so its JSON shape is decided entirely by PoolService.
            ArrayNode result = poolService.getPoolInfoByName(poolName);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (NotFoundException e) {
            // This clause precedes the generic one so that an unknown pool yields 404; every other
            // failure is logged with its stack trace and gives 400.
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                           .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                           .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }

    // No @Path, so this is POST on v1/pool itself; the notes text is documentation only, and any
    // checks on poolName, disks and mountPoint happen in request validation or the service, not in
    // this method.
    @POST
    @ApiOperation(
        value = "Creates a new storage pool containing the virtual devices specified on the request",
        notes = "<b>poolName</b> <font color=\"red\">(mandatory)</font>  - the pool name must begin with a letter, and can only contain alphanumeric " +
                "characters as well as underscore (\"_\"), dash (\"-\"), and period (\".\").<br>" +
                "<b>disks</b> <font color=\"red\">(mandatory)</font> - should contain one or more path.<br>" +
                "<b>mountPoint</b> - sets the mount point. The default mount point is \"/[poolName]\". The mount point must be an absolute path.<br>" )

    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Operation success"),
        @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
        @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createPool(
        @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
        @HeaderParam("Authorization") String token,
        @NotNull @Valid CreatePoolRequest createPoolRequest) {
        // Unlike the other handlers this one fetches the full AuthInfo rather than a user string,
        // because the service call below takes the AuthInfo object itself.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /pool with {}", authInfo, createPoolRequest);
        try {
            // The ObjectNode returned by the service becomes the 200 body; this method adds
            // nothing to it.
            ObjectNode result = poolService.createPoolAsync(createPoolRequest, authInfo);
            logger.debug("Response: {}", result);
            return Response.ok().entity(result).build();
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException gives 400 and, in the next clause, ConflictException gives
            // 409; both bodies are an ErrorRepresentation holding the exception message.
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                           .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (ConflictException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT)
                           .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // compressionMethod is passed to the service as given; @NotBlank only rules out a blank path
    // segment, and the list of values in the annotation is not checked by this method.
    @POST
    @Path("compress/{compressionMethod}")
    @ApiOperation(value = "Compresses active pool")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Operation success"),
        @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
        @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response compressPool(
        @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
        @HeaderParam("Authorization") String token,
        @ApiParam(value = "Compression method. This end-point is used only in Swagger so far. It might be any from the following list: off, gzip, gzip-1, gzip-2, gzip-3, gzip-4, gzip-5, gzip-6, gzip-7,\n" +
                          " gzip-8, gzip-9, lz4, lzjb, zle", required = true) @NotBlank @PathParam("compressionMethod") String compressionMethod) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /pool/compress with compressionMethod = ''{}''", userInfo, compressionMethod);
        try {
            poolService.compress(compressionMethod);
            return Response.ok().build();
        } catch (AccServerException e) {
            // An AccServerException from the service is reported as 400; anything else becomes a
            // 500.
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // For unexpected failures the 500 body is the complete stack trace text produced by
            // Guava's Throwables, not just the message.
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    // DELETE on v1/pool/{poolName}; an empty 200 is returned once the service call completes
    // without throwing.
    @DELETE
    @Path("{poolName}")
    @ApiOperation(
        value = "Destroys a pool and the pool devices are no longer available or accessible to the system.",
        notes = "Forces any active datasets contained within the pool to be unmounted.")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Operation success"),
        @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
        @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response destroyPool(
        @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
        @HeaderParam("Authorization") String token,
        @ApiParam(value = "The name of Pool. This name is provided by UI side. This value might be either: main_pool or secondary_pool", required = true) @NotBlank @PathParam("poolName") String poolName) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: DELETE /pool with poolName = ''{}''", userInfo, poolName);
        try {
            // The resolved user string travels with the pool name into the service call.
            poolService.destroyPool(poolName, userInfo);
            return Response.ok().build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                           .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (ConflictException e) {
            // A ConflictException yields 409, and its body text is built by
            // Utils.formatExceptionMessage rather than taken straight from getMessage as in the
            // other clauses.
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT)
                           .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), Utils.formatExceptionMessage(e))).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    // Answers 200 with the stored settings, 404 when the service throws NotFoundException, and 500
    // with a stack trace for anything else.
    @GET
    @Path("pools_utilization")
    @ApiOperation(value = "Retrieves saved ZFS Pools utilization settings parameters",
                  notes = "Returns the value associated with given name from the table 'properties'")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Operation success", response = String.class),
        @ApiResponse(code = 404, message = "No value was found for given name"),
        @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getPoolsUtilizationParams(
        @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
        @HeaderParam("Authorization") String token) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User '{}' call API: GET v1/pool/pools_utilization", userInfo);
        try {
            // The settings object from the service is serialized directly; a NotFoundException
            // here is returned as 404 without being logged.
            ZfsPoolUtilizationParams params = poolService.retrievePoolsUtilizationParams();
            return Response.ok(params).build();
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND)
                           .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    @GET
    @Path("availableDisks")
    @ApiOperation(value = "Returns the list of disks available for pooling",
                  notes = "Returns list of disks available in system which not present in current pools")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Operation success", response = StorageCapacity.class, responseContainer = "List"),
        @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getAvailableDisks(
        @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /pool/availableDisks", userInfo);
        try {
            // The service supplies the disks not already used by pools; each is then reshaped into
            // a JSON object for the client.
            List<StorageCapacity> availableDisks = poolService.getAvailableDisks();
            ArrayNode result = mapper.createArrayNode();
            // Each object has three fields: name, sizeInBytes holding the raw total, and size
            // holding the same total formatted by SystemUtils.formatSize. An empty disk list
            // yields an empty JSON array and still a 200.
            availableDisks.forEach(d -> result.add(mapper.createObjectNode().put("name", d.getName())
                    .put("sizeInBytes", d.getTotal()).put("size", SystemUtils.formatSize(d.getTotal()))));
            // Logs the original StorageCapacity list, not the reshaped array that is actually
            // sent.
            logger.debug("Response: {}", availableDisks);
            return Response.ok(result).build();
        } catch (Exception e) {
            // Every failure here, including one while formatting a disk entry, becomes a 500 with
            // the full stack trace.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    // PUT with an UpdatePoolDiskRequest naming the pool and the disks to remove; the success body
    // is the ObjectNode returned by the service.
    @PUT
    @Path("reduce")
    @ApiOperation(value = "Deletes disks from the pool", notes = "Removes given disks from given pool")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Operation success", response = Pool.class),
        @ApiResponse(code = 400, message = "Incorrect input data was provided", response = ErrorRepresentation.class),
        @ApiResponse(code = 403, message = "Request could not be authenticated"),
        @ApiResponse(code = 404, message = "Or Pool or Disk in this pool was not found", response = ErrorRepresentation.class)
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response reducePool(
        @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
        @HeaderParam("Authorization") String token,
        @NotNull @Valid UpdatePoolDiskRequest updatePoolDiskRequest) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' calls API: PUT /pool/reduce", userInfo);
        try {
            // Both the raw bearer token and the resolved user string go to the service, which is
            // the only place they are used after logging.
            ObjectNode result = poolService.reducePool(updatePoolDiskRequest, token, userInfo);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException e) {
            // The catch chain sorts failures: IllegalArgumentException is bad input (400),
            // NotFoundException is an unknown pool or disk (404), ResourceLockException means the
            // pool is locked for update (409), and anything else is a 500 with the stack trace.
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (ResourceLockException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    @PUT
    @Path("expand")
    @ApiOperation(value = "Expands given pool with a new disks", notes = "Adds new disks to the given pool")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = Pool.class),
            @ApiResponse(code = 400, message = "Incorrect input data was provided", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Pool was not found or given Disk was not found", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "Pool is locked to update", response = ErrorRepresentation.class)
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response expandPool(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                               @HeaderParam("Authorization") String token,
                               @NotNull @Valid UpdatePoolDiskRequest updatePoolDiskRequest) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' calls API: PUT /pool/expand", userInfo);
        try {
            // Same contract as reducePool: token and user string are forwarded, and the service's
            // ObjectNode becomes the 200 body unchanged.
            ObjectNode result = poolService.expandPool(updatePoolDiskRequest, token, userInfo);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | AccServerException e) {
            // Differs from reducePool in that AccServerException is also listed here as a 400 case
            // next to IllegalArgumentException; the 404 and 409 clauses match reducePool.
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (ResourceLockException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    // PUT on update/size/{poolName}; it asks the service to refresh the size of the named pool
    // after a disk has grown and returns an empty 200 on success.
    @PUT
    @Path("update/size/{poolName}")
    @ApiOperation(value = "Updates size of ZFS pool if disk was extended")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Operation success", response = Pool.class, responseContainer = "List"),
        @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
        @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response updatePoolSize(
        @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
        @HeaderParam("Authorization") String token,
        @ApiParam(value = "The name of Pool. This name is provided by UI side. This value might be either: main_pool or secondary_pool", required = true) @NotBlank @PathParam("poolName") String poolName) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /pool/update/size/{poolName} with poolName {}", userInfo, poolName);
        try {
            poolService.updatePoolSize(poolName);
            return Response.ok().build();
        } catch (NotFoundException e) {
            // NotFoundException gives 404; any other exception is logged with its stack trace and
            // gives 400 rather than 500.
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }
}
