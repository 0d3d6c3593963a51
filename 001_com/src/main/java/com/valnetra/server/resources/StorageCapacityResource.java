/*
 * Exposes three read-only JSON GET endpoints under v1/storage_capacity that report disk usage and
 * space-saving figures for datasets, for environments under a source database, and for databases
 * under a volume. Each handler first resolves the caller from the Authorization header through
 * AuthenticationService. It then delegates to StorageCapacityService and wraps the returned object
 * in a 200 response. Any exception from the service call is logged with its full stack trace and
 * becomes a 500 whose body is the bare exception message. Both services are injected once and
 * shared by all handlers, which keep no per-request state in the instance.
 */
package com.valnetra.server.resources;

import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.response.GetDatabasesStorageCapacityResponse;
import com.valnetra.server.model.representation.response.GetDatasetsStorageCapacityResponse;
import com.valnetra.server.model.representation.response.GetEnvironmentsStorageCapacityResponse;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.StorageCapacityService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import javax.validation.constraints.NotBlank;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/storage_capacity")
@Api(tags = {"Storage capacity monitor"})
@SwaggerDefinition(tags = {@Tag(
        name = "Storage capacity monitor", description =
        "Operations about virtual, physical disk space usage and save")})
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
public class StorageCapacityResource {
    // Shared class logger: debug traces each request and its response, and error keeps the full
    // stack trace of failures.
    private static final Logger logger = LoggerFactory.getLogger(StorageCapacityResource.class);

    // Turns the raw Authorization header into caller details, used for logging and, for two of the
    // endpoints, passed on to the service.
    private final AuthenticationService authenticationService;
    // Produces all three capacity responses; this class only forwards arguments to it and wraps
    // the results.
    private final StorageCapacityService storageCapacityService;

    // Guice supplies both services; the constructor only stores them.
    @Inject
    public StorageCapacityResource(AuthenticationService authenticationService,
                                   StorageCapacityService storageCapacityService) {
        this.authenticationService = authenticationService;
        this.storageCapacityService = storageCapacityService;

        logger.debug("{} created", getClass().getSimpleName());
    }

    @GET
    @Path("datasets")
    @ApiOperation("Returns the list of Golden Images, space saving and disk usage statistics")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success",
                    response = GetDatasetsStorageCapacityResponse.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Pool was not found in ZFS",
                    response = ErrorRepresentation.class)
    })
    public Response getDatasets(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token
    ) {
        // Authentication runs before the try block, so an exception it throws is not turned into
        // the 500 below and instead leaves the method for the JAX-RS runtime to handle.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: GET /storage_capacity/datasets", authInfo.getUsername());

        try {
            // The caller's AuthInfo is the only input the service receives for this endpoint.
            GetDatasetsStorageCapacityResponse result = storageCapacityService.getDatasetsInfo(authInfo);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // The 500 body is the plain message string rather than an ErrorRepresentation, so
            // clients get a different error shape here than for 404.
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Example request: GET v1/storage_capacity/environments/00000021; @NotBlank on the path
    // parameter rejects an empty or whitespace-only id when bean validation is applied.
    @GET
    @Path("environments/{srcDatabaseId}")
    @ApiOperation("Returns the list of Golden Images with specified source database id as " +
            "parent and space saving statistics")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success",
                    response = GetDatasetsStorageCapacityResponse.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getEnvironments(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "ID of an existing source database.\n" +
                    "This ID is generated during call POST: v1/databases/src_db.\n" +
                    "All ID's with their corresponding source databases can be fetched using " +
                    "GET: v1/databases/src_dbs",
                    required = true,
                    example = "00000021")
            @NotBlank @PathParam("srcDatabaseId") String srcDatabaseId
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug(
                "User ''{}'' call API: GET /storage_capacity/environments with srcDatabaseId = ''{}''",
                authInfo.getUsername(), srcDatabaseId);

        try {
            // Unlike the datasets call, the service receives both the source database id and the
            // caller's AuthInfo.
            GetEnvironmentsStorageCapacityResponse result =
                    storageCapacityService.getEnvironmentsInfo(srcDatabaseId, authInfo);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Example request: GET v1/storage_capacity/databases/00000007, listing snapshots whose parent
    // is that volume.
    @GET
    @Path("databases/{volumeId}")
    @ApiOperation("Returns the list of Snapshots with specified volume id as parent and " +
            "space saving statistics")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success",
                    response = GetDatasetsStorageCapacityResponse.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getDatabases(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "ID of GI or VDB or Duplicate or Clone volume with object with type in DB." +
                    " This ID is generated during call POST: v1/lvm/volume." +
                    " The value for this ID represents the next value from the sequence that is managed in DB",
                    required = true,
                    example = "00000007")
            @NotBlank @PathParam("volumeId") String volumeId
    ) {
        // getUserInfo yields a plain string that serves only the log line below; no caller
        // identity reaches the service for this endpoint.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug(
                "User ''{}'' call API: GET /storage_capacity/databases with volumeId = ''{}''",
                userInfo, volumeId);

        try {
            // Only the volume id is passed, so the result does not depend on who is calling.
            GetDatabasesStorageCapacityResponse result =
                    storageCapacityService.getDatabasesInfo(volumeId);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        }
        catch (Exception e) {
            // Same failure mapping as the other two handlers: logged stack trace, then a 500
            // carrying the raw message.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }
}
