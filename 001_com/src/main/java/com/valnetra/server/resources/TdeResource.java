/*
 * Serves one deprecated GET endpoint, v1/tde/{agentId}, that returns the source databases of a
 * source agent as a JSON array. The handler resolves the caller through AuthenticationService only
 * to log it, asks DatabasesService for the list and returns it with status 200. Failures are
 * mapped by exception type: NotFoundException becomes 404 and every other exception becomes 400,
 * both with an ErrorRepresentation body holding the status code and message.
 */
package com.valnetra.server.resources;

import com.valnetra.server.model.KeyValueEntry;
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

@Path("v1/tde")
@Api(tags = {"Tde"})
@SwaggerDefinition(tags = {@Tag(
        name = "Tde", description =
        "Test Data Environment - GI operations")})
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces(MediaType.APPLICATION_JSON)
public class TdeResource {

    // Class logger; warnings record not-found cases, errors keep full stack traces.
    private static final Logger logger = LoggerFactory.getLogger(TdeResource.class);

    // Used here only to produce the caller description for the debug log.
    private final AuthenticationService authenticationService;
    // Builds the array returned by the endpoint from the agent id.
    private final DatabasesService databasesService;

    // Guice injects both services; they are stored once and reused for every request.
    @Inject
    public TdeResource(
            AuthenticationService authenticationService,
            DatabasesService databasesService) {

        this.authenticationService = authenticationService;
        this.databasesService = databasesService;

        logger.debug("{} created", getClass().getSimpleName());
    }

    @GET
    @Path("/{agentId}")
    @ApiOperation(value = "Returns all existing source databases for a specific source agent. Deprecated, use instead GET: v1/databases/src_dbs/{agentId}",
            notes = "The response will include a list of all the GI")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = KeyValueEntry.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getPoolInfo(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "ID of existing source Agent in DB. \n" +
                    "This ID is generated during call POST: v1/agents/source_agent" +
                    "All ID's with their corresponding source agents can be fetched using " +
                    "GET: v1/agents/source_agents",
                    required = true,
                    example = "00000019")
            @NotBlank @PathParam("agentId") String agentId

    )
    {
        // Resolved before the try block, so an exception from authentication is not mapped to 404
        // or 400 by the handlers below.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /tde/{agentId} with poolName {}", userInfo,
                agentId);

        try {
            // The agent id is passed unchanged; example: GET v1/tde/00000019 asks for the
            // databases of agent 00000019.
            ArrayNode result = databasesService.getTdeList(agentId);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        }
        catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(),
                            e.getMessage())).build();
        }
        catch (Exception e) {
            // Every other failure, including server-side ones, is reported as 400 with the message
            // in an ErrorRepresentation, after logging the full stack trace.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            e.getMessage())).build();
        }
    }

}
