/*
 * Serves the Test Data Environment list for one agent through an authenticated GET on
 * v1/tde/{agentId}. The caller is resolved through AuthenticationService only for the debug log.
 * The agent id goes to DatabasesService.getTdeList, and the returned JSON array node is sent back
 * unchanged. A NotFoundException becomes 404 and any other exception inside the try becomes 400,
 * both with an ErrorRepresentation body.
 */
package com.valnetra.server.resources;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import com.valnetra.server.model.Pool;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.DatabasesService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.net.HttpURLConnection;

import javax.validation.constraints.NotBlank;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class-level JSON type covers getPoolInfo and its error bodies, since neither sets a type.
 */
@Path("v1/tde")
@Api(tags = "Tde")
@SwaggerDefinition(
    tags = {@Tag(name = "Tde", description = "Test Data Environment operations")})
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces(MediaType.APPLICATION_JSON)
public class TdeResource {
    // Shared by all instances; used for request traces, warnings and stack traces.
    private final static Logger logger = LoggerFactory.getLogger(TdeResource.class);
    private final AuthenticationService authenticationService;
    private final DatabasesService databasesService;

    // Guice supplies both services; the resource keeps no other state between requests.
    @Inject
    public TdeResource(AuthenticationService authenticationService, DatabasesService databasesService) {
        this.authenticationService = authenticationService;
        this.databasesService = databasesService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    @GET
    @Path("/{agentId}")
    @ApiOperation(value = "Returns all existing TDE for GI Agent")
    @ApiResponses(value = {
        @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success", response = Pool.class, responseContainer = "List"),
        @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
        @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated")
    })
    public Response getPoolInfo(
        @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
        @HeaderParam(HttpHeaders.AUTHORIZATION)
            String token,
        @ApiParam(value = "ID of existing source agent in DB. This ID is generated during call POST: v1/agents/source_agent. The value for this ID represents the next value from the sequence that is managed in DB", required = true, example = "00000019")
        @NotBlank
        @PathParam("agentId")
            String agentId) {
        // Called outside the try, so an exception from getUserInfo is not turned into the 404 or
        // 400 responses below.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /tde/{agentId} with poolName {}", userInfo, agentId);

        try {
            // The ArrayNode is returned as the entity as is, so the response mirrors the array the
            // service built. An empty array still gives 200 with an empty JSON list.
            ArrayNode result = databasesService.getTdeList(agentId);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            // A missing agent or missing data reported as NotFoundException is the only case
            // answered with 404.
            return Response.status(NOT_FOUND)
                           .entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), e.getMessage()))
                           .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // Every other failure, checked or unchecked, is reported as 400 rather than 500,
            // carrying the exception message.
            return Response.status(BAD_REQUEST)
                           .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                           .build();
        }
    }
}
