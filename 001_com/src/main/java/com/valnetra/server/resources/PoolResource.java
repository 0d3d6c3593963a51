/*
 * Serves the pool REST API under v1/pool: registering the central server host, dual source/target
 * IP mode, listing pools with their health and details, creating, compressing, destroying,
 * expanding, reducing and resizing pools, and listing free disks. Every handler first resolves the
 * caller from the Authorization header through AuthenticationService and logs the call. It then
 * hands the work to PoolService and turns either the returned value or the thrown exception into a
 * JAX-RS Response. The class holds no mutable state; the two injected services and a shared
 * ObjectMapper are its only collaborators. Which exceptions map to 400, 404, 409 or 500 differs
 * per endpoint, so each handler's catch list is the contract to keep when changing the service.
 */
package com.valnetra.server.resources;

import com.valnetra.server.ServerApp;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.KeyValueEntry;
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

@Path("v1/pool")
@Api(tags = "Pool")
@SwaggerDefinition(tags = {@Tag(name = "Pool", description = "Pool operations")})
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces(MediaType.APPLICATION_JSON)
public class PoolResource {

    // Shared by all instances. Warnings record expected client-side failures; error level records
    // the full stack trace of unexpected ones.
    private static final Logger logger = LoggerFactory.getLogger(PoolResource.class);
    // Turns the raw Authorization header into a caller description, or into an AuthInfo for pool
    // creation. The result is always logged and, for some operations, also passed to PoolService.
    private final AuthenticationService authenticationService;
    // Performs every pool operation. This class adds no logic beyond shaping responses, apart from
    // the disk list formatting in getAvailableDisks.
    private final PoolService poolService;
    // Taken from ServerApp when the instance is created rather than injected. Only
    // getAvailableDisks uses it, to build JSON nodes by hand.
    private final ObjectMapper mapper = ServerApp.getObjectMapper();

    // Guice supplies both services. The constructor only stores them, so no pool or authentication
    // work happens until a request arrives.
    @Inject
    public PoolResource(AuthenticationService authenticationService, PoolService poolService) {
        this.authenticationService = authenticationService;
        this.poolService = poolService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    // Stores a new central server address through PoolService and returns the service's answer
    // under the key previousPool. IllegalArgumentException or AccServerException gives 400 with an
    // ErrorRepresentation; anything else gives 500 with the bare exception message as the body.
    @POST
    @Path("register_host")
    @ApiOperation(value = "Set the Valnetra central server IP address or host name",
                  notes = "The response will include a list of key-value pairs (previousPool - which contains the input IP address or host name)")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = KeyValueEntry.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response registerHost(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                                 @HeaderParam("Authorization") String token,
                               @NotNull @Valid RegisterHost request) {
        // Called before the try block in every handler, so an exception thrown while resolving the
        // token is not handled by these catches and goes to the JAX-RS runtime. In this method the
        // returned string is used only for logging.
        final String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /pool/register_host with {}", userInfo, request);
        try {
            final String previousPool = poolService.registerHost(request);
            logger.debug("Response: ''{}''", previousPool);
            // Guava's ImmutableMap refuses null values. If registerHost returns null, the
            // resulting NullPointerException lands in the generic catch below and the client gets
            // 500, not 200.
            return Response.ok(ImmutableMap.of("previousPool", previousPool)).build();
        }
        catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // Unlike the 400 path, the 500 body is the plain message string rather than an
            // ErrorRepresentation, so clients reading errors from this class must handle both
            // shapes.
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Reads back the stored central server address. Every failure here, whatever its type, is
    // reported as 400 with an ErrorRepresentation; this handler has no 500 path.
    @GET
    @Path("register_host")
    @ApiOperation(value = "Returns the registered Valnetra central server IP address or host name")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = RegisterHost.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getRegisterHost(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                                    @HeaderParam("Authorization") String token) {
        final String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /pool/register_host", userInfo);

        try {
            final RegisterHost result = poolService.getRegisterHost();
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // Configures two addresses, one for source agents and one for target agents, from the request
    // body. Success has no body; IllegalArgumentException and AccServerException give 400, and
    // other failures give 500.
    @POST
    @Path("activate_dual_ips")
    @ApiOperation(value = "Set up two IP addresses/host names of the Valnetra central server - one for source and one target agents",
            notes = "The response will include a simple http OK")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response activateDualIpMode(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                                       @HeaderParam("Authorization") String token,
                                       @NotNull @Valid DualZfsIpAddresses request) {
        final String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST v1/pool/activate_dual_ips with {}", userInfo, request);
        try {
            // No result from the service is used. Reaching the next line without an exception is
            // the only success signal.
            poolService.activateDualIpMode(request);
            return Response.ok().build();
        }
        catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns the dual addresses of the main pool. A NotFoundException from the service becomes
    // 404 and, unlike other failures, is not logged; other exceptions give 500.
    @GET
    @Path("dualIpAddresses")
    @ApiOperation(value = "Returns the two IP addresses/host names of the Valnetra central server - one for source and one target agents")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = DualZfsIpAddresses.class),
            @ApiResponse(code = 404, message = "No value was found for given name"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getDualIpAddresses(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                                       @HeaderParam("Authorization") String token) {

        final String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User '{}' call API: GET v1/pool/dualIpAddresses", userInfo);

        try {
            final DualZfsIpAddresses result = poolService.getMainPoolDualZfsIpAddresses();
            return Response.ok(result).build();
        }
        catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(
                    new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
        }
        catch (Exception e) {
            // Any failure other than NotFoundException, including a runtime error inside the
            // service, is reported as 500 with the raw message.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Lists every pool. Per the notes on create, expand and reduce, this is also the endpoint
    // clients poll to learn the outcome of those asynchronous operations. Every failure becomes
    // 400.
    @GET
    @ApiOperation(value = "Returns all pools", notes = "The response will include a list of all the pools")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = Pool.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getAllPools(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                                               @HeaderParam("Authorization") String token) {
        final String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /pool", userInfo);
        try {
            // The list is returned as is, so its JSON shape is whatever Pool serializes to. An
            // empty list is still a 200 response.
            final List<Pool> result = poolService.getAllPools();
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // Reports PoolsHealth, which per the API text signals whether any pool is degraded. All
    // failures map to 400, and there is no 404 or 500 branch.
    @GET
    @Path("health")
    @ApiOperation(value = "Returns pools health - signals whether any pool is in a degraded state",
            notes = "The response will include the pools health state")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = PoolsHealth.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getPoolsHealthStatus(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                               @HeaderParam("Authorization") String token) {
        final String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET api/v1/pool/health", userInfo);
        try {
            final PoolsHealth result = poolService.getPoolsHealth();
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // Returns key-value details for one pool by name. The name is passed straight to the service;
    // a NotFoundException from it gives 404, and any other failure gives 400.
    @GET
    @Path("info/{poolName}")
    @ApiOperation(value = "Returns information of a specific pool",
            notes = "The response will include a list of key-value pairs (Name, Total, Used)")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = KeyValueEntry.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getPoolInfo(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam("Authorization") String token,
            @ApiParam(value = "The name of Pool. This value might be either: main_pool or secondary_pool",
                      example = "main_pool", required = true)
            @NotBlank @PathParam("poolName") String poolName) {
        final String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /pool/info/{poolName} with poolName {}", userInfo, poolName);
        try {
            // The service builds the ArrayNode itself, so the response fields (Name, Total, Used
            // per the notes) are defined there, not here.
            final ArrayNode result = poolService.getPoolInfoByName(poolName);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        }
        catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // Starts pool creation with the disks in the request. Unlike the other handlers, it resolves a
    // full AuthInfo rather than a user string and hands it to the service.
    // IllegalArgumentException gives 400, ConflictException gives 409, and anything else gives
    // 500.
    @POST
    @ApiOperation(value = "Creates a new storage pool containing the disks specified on the request",
                  notes = "The response will include a list of key-value pairs (pool_id, topic, message).\n" +
                          "The operation is asynchronous. In order to know the result of this operation, it is " +
                          "required to poll status using GET: v1/pool")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = KeyValueEntry.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createPool(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                               @HeaderParam("Authorization") String token,
                               @NotNull @Valid CreatePoolRequest createPoolRequest) {
        // getUserAuthInfo is used here because createPoolAsync takes an AuthInfo object. The same
        // object is what the debug line prints.
        final AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /pool with {}", authInfo, createPoolRequest);
        try {
            // The returned ObjectNode (pool_id, topic, message per the notes) is passed through
            // unchanged. The notes say the pool's final state must be read by polling GET v1/pool.
            final ObjectNode result = poolService.createPoolAsync(createPoolRequest, authInfo);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        }
        catch (IllegalArgumentException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
        catch (ConflictException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }


    // Applies a compression method to main_pool. Apart from @NotBlank, the path segment is
    // forwarded to the service as received, and only AccServerException is treated as a client
    // error (400).
    @POST
    @Path("compress/{compressionMethod}")
    @ApiOperation(value = "Compresses main_pool", notes = "The response will include a simple http OK")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response compressPool(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                                           @HeaderParam("Authorization") String token,
                                 @ApiParam(value = "Compression method. This end-point is used only in Swagger so far. It might be " +
                                                   "any from the following list: off, gzip, gzip-1, gzip-2, gzip-3, gzip-4, gzip-5, gzip-6, gzip-7,\n gzip-8,"+
                                                   " gzip-9, lz4, lzjb, zle", example = "lz4", required = true)
                                            @NotBlank @PathParam("compressionMethod") String compressionMethod) {
        final String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /pool/compress with compressionMethod = ''{}''",
                userInfo, compressionMethod);
        try{
            // This handler does not check the method name against the list given in the API text;
            // it forwards the value exactly as received.
            poolService.compress(compressionMethod);
            return Response.ok().build();
        }
        catch (AccServerException e){
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
        catch (Exception e){
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }

    }

    // Deletes a pool by name; the API text states this is possible only when the pool holds no
    // volumes. The caller string is passed to the service together with the name.
    @DELETE
    @Path("{poolName}")
    @ApiOperation(value = "Destroys a specific pool. Only possible if there are no volumes (GI or VDB) on that pool.",
            notes = "The response will include a simple http OK")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response destroyPool(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                                @HeaderParam("Authorization") String token,
                                @ApiParam(value = "The name of pool (main_pool, secondary_pool)",
                                                                 example = "main_pool", required = true)
            @NotBlank @PathParam("poolName") String poolName) {
        final String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: DELETE /pool with poolName = ''{}''", userInfo, poolName);
        try{

            // Here userInfo is forwarded, so in this handler the caller description reaches the
            // service and is not used only for logging.
            poolService.destroyPool(poolName, userInfo);
            return Response.ok().build();
        }
        catch (AccServerException e){
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
        catch (ConflictException e){
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(),
                            Utils.formatExceptionMessage(e)))
                    .build();
        }
        catch (Exception e){
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns the configured pool utilization thresholds as ZfsPoolUtilizationParams.
    // NotFoundException gives 404 without logging; other failures give 500.
    @GET
    @Path("pools_utilization")
    @ApiOperation(value = "Returns the configured pool utilization settings",
            notes = "The response will include a list of pools utilization thresholds")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = String.class),
            @ApiResponse(code = 404, message = "No value was found for given name"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getPoolsUtilizationParams(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                                       @HeaderParam("Authorization") String token) {

        final String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User '{}' call API: GET v1/pool/pools_utilization", userInfo);
        try{
            final ZfsPoolUtilizationParams params = poolService.retrievePoolsUtilizationParams();
            return Response.ok(params).build();
        }
        catch (NotFoundException e){
            return Response.status(Response.Status.NOT_FOUND).entity(
                    new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
        }
        catch (Exception e){
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Lists the disks the service reports as available and reshapes each one into name,
    // sizeInBytes and a readable size. Any failure gives 500.
    @GET
    @Path("availableDisks")
    @ApiOperation(value = "Returns list of disks available in the OS that are not in use by any pool",
            notes = "The response will include a list of key-value pairs (name, sizeInBytes, size)")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = KeyValueEntry.class, responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getAvailableDisks(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                                      @HeaderParam("Authorization") String token) {
        final String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /pool/availableDisks", userInfo);
        try {
            final List<StorageCapacity> availableDisks = poolService.getAvailableDisks();
            // Built with the shared mapper so that this handler controls the field names instead
            // of relying on StorageCapacity's own serialization.
            final ArrayNode result = mapper.createArrayNode();
            // For each disk the same total is written twice: raw as sizeInBytes, and passed
            // through SystemUtils.formatSize as size. The service's list order is kept, and an
            // empty list yields an empty JSON array.
            availableDisks.forEach(d ->
                    result.add(mapper.createObjectNode().put("name", d.getName())
                                                        .put("sizeInBytes", d.getTotal())
                                                        .put("size", SystemUtils.formatSize(d.getTotal()))));
            // Logs the source list rather than the built array, so the log shows the
            // StorageCapacity objects, not the JSON that is sent.
            logger.debug("Response: {}", availableDisks);
            return Response.ok(result).build();
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }

    }

    // Removes the disks named in the request from a pool. The raw token is forwarded together with
    // the caller string. IllegalArgumentException gives 400, NotFoundException gives 404,
    // ResourceLockException gives 409, and other failures give 500.
    @PUT
    @Path("reduce")
    @ApiOperation(value = "Deletes disks from a specific pool",
            notes = "The response will include a list of key-value pairs (topic, message)\n" +
                    "The operation is asynchronous. In order to know the result of this operation, it is " +
                    "required to poll status using GET: v1/pool")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = KeyValueEntry.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Incorrect input data was provided", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Or Pool or Disk in this pool was not found", response = ErrorRepresentation.class),
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response reducePool(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                               @HeaderParam("Authorization") String token,
                               @NotNull @Valid UpdatePoolDiskRequest updatePoolDiskRequest)  {
        final String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' calls API: PUT /pool/reduce", userInfo);
        try {
            // The token itself, not only the caller string derived from it, is handed to the
            // service. The returned ObjectNode (topic, message per the notes) goes to the client
            // unchanged.
            final ObjectNode result = poolService.reducePool(updatePoolDiskRequest, token, userInfo);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        }
        catch (IllegalArgumentException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
        catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        }
        catch (ResourceLockException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Adds the disks named in the request to a pool. The flow matches reducePool, except that
    // AccServerException is also treated as bad input and gives 400.
    @PUT
    @Path("expand")
    @ApiOperation(value = "Adds disks to a specific pool",
            notes = "The response will include a list of key-value pairs (topic, message)\n" +
                    "The operation is asynchronous. In order to know the result of this operation, it is " +
                    "required to poll status using GET: v1/pool")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = KeyValueEntry.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Incorrect input data was provided", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Pool was not found or given Disk was not found", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "Pool is locked to update", response = ErrorRepresentation.class)
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response expandPool(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                                         example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                               @HeaderParam("Authorization") String token,
                               @NotNull @Valid UpdatePoolDiskRequest updatePoolDiskRequest)  {
        final String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' calls API: PUT /pool/expand", userInfo);
        try {
            // Same request type as reducePool; only the service method called decides whether
            // disks are added or removed.
            final ObjectNode result = poolService.expandPool(updatePoolDiskRequest, token, userInfo);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        }
        catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
        catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        }
        catch (ResourceLockException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Asks the service to refresh a pool's size after its disk was extended, per the API text.
    // NotFoundException gives 404; every other failure, including unexpected ones, gives 400.
    @PUT
    @Path("update/size/{poolName}")
    @ApiOperation(value = "Updates size of a specific pool if disk was extended",
            notes = "The response will include a simple http OK")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response updatePoolSize(@ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                                   @HeaderParam("Authorization") String token,
                                   @ApiParam(value = "The name of pool (main_pool,secondary_pool)",
                                             example = "main_pool", required = true)
            @NotBlank @PathParam("poolName") String poolName) {
        final String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /pool/update/size/{poolName} with poolName {}", userInfo, poolName);
        try {
            // Nothing is returned from the service; success is simply the absence of an exception.
            poolService.updatePoolSize(poolName);
            return Response.ok().build();
        }
        catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        }
        catch (Exception e) {
            // Like getAllPools and getPoolsHealthStatus, this handler has no 500 branch, so even
            // unexpected errors reach the client as 400 with an ErrorRepresentation.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }


}
