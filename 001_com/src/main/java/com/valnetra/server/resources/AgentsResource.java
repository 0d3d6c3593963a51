/*
 * Exposes the REST endpoints under v1/agents for creating, updating, listing, inspecting, deleting
 * and validating source and target agents, with JSON declared as the response type. Every handler
 * first resolves the caller from the Authorization header through AuthenticationService and then
 * delegates to AgentsService. For create and update calls, AgentFactoryService first builds the
 * Agent object that AgentsService receives. Source and target handlers are paired copies that
 * differ only in the AgentType they pass on, their paths and what they log about the caller. Each
 * handler catches service exceptions and turns them into a Response: 400 or 409 with an
 * ErrorRepresentation body, 404 for a missing agent on delete, and 500 with the bare exception
 * message for anything else.
 */
package com.valnetra.server.resources;

import com.valnetra.server.enums.AgentType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.CloudAgent;
import com.valnetra.server.model.ObjectInfo;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.request.CreateAgentRequest;
import com.valnetra.server.model.representation.request.UpdateAgentRequest;
import com.valnetra.server.services.AgentFactoryService;
import com.valnetra.server.services.AgentsService;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.utils.Utils;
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

@Path("v1/agents")
@Api(tags = "Agents")
@SwaggerDefinition(tags = {
        @Tag(name = "Agents", description = "Operations on Source Agents and Target Agents")
})
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentsResource {
    // Shared by all handlers: debug lines echo requests and responses, warn lines record failures
    // mapped to 400, 404 or 409, and error lines carry full stack traces of failures mapped to
    // 500.
    private static final Logger logger = LoggerFactory.getLogger(AgentsResource.class);

    // Turns the bearer token into the caller's identity. Every handler calls it before its try
    // block, so anything it throws is not mapped by the handler's catch clauses and is left to the
    // surrounding framework.
    private final AuthenticationService authenticationService;
    // Does the storing, lookup, deletion and validation for both agent kinds; the AgentType
    // argument chooses which kind a call works on.
    private final AgentsService agentsService;
    // Builds the Agent instance from request fields for create and update. The result may be a
    // CloudAgent, which the handlers check for so they can mask its SSH key before replying.
    private final AgentFactoryService agentFactoryService;

    // Guice supplies the three services. Because the fields are final, an instance keeps the same
    // collaborators for its whole lifetime.
    @Inject
    public AgentsResource(AuthenticationService authenticationService,
                          AgentsService agentsService,
                          AgentFactoryService agentFactoryService) {
        this.authenticationService = authenticationService;
        this.agentsService = agentsService;
        this.agentFactoryService = agentFactoryService;
        logger.debug("{} created", getClass().getSimpleName());
    }



    // Creates a source agent from a JSON body annotated for bean validation (@NotNull, @Valid).
    // The SSH block is decoded, the factory builds the Agent and AgentsService stores it,
    // receiving the request's forced flag. On success the stored agent is returned with any SSH
    // key masked. Failures map to 400, 409 or 500 in the catch clauses below.
    @POST
    @Path("source_agent")
    @ApiOperation(value = "Creates source agent",
            notes = "The request should include id=null. " +
                    "The response will include a record of the new agent including id")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success",
                    response = Agent.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error",
                    response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 409, message = "Agent with same name or with same host and port already exists " +
                    "or database integrity constraint has been violated",
                    response = ErrorRepresentation.class)
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createSourceAgent(@ApiParam(value = "Authorization header containing 'Bearer' token.", example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d", required = true)
                                      @HeaderParam("Authorization") String token,
                                      @NotNull @Valid CreateAgentRequest request) {
        // Authentication runs outside the try block, so a rejected token never reaches the
        // 400/409/500 mapping of this method.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        // Only the user part of AuthInfo is logged, next to the request's own string form.
        logger.debug("User ''{}'' call API: POST /agents/source_agent with {}",
                authInfo.getUserInfo(), request);
        try {
            // The SSH block is optional. When present it is decoded in place, so the same object
            // later handed to createNewAgent is already decoded; moving this call after the
            // factory call would give the factory the undecoded form.
            if (request.getSsh() != null) {
                request.getSsh().decodeData();
            }
            // The ninth argument is null in every factory call in this resource. AgentType.Source
            // fixes the agent's kind whatever the body contains, and the request id is passed
            // through as sent.
            Agent newAgent = agentFactoryService.createNewAgent(
                    request.getId(), request.getName(), request.getDescription(),
                    request.getHost(), request.getPort(), request.getProtocol(),
                    request.getOs(), request.getMountOpt(), null, request.getSsh(),
                    AgentType.Source);
            // isForced is passed through unchanged; what it alters is decided inside
            // AgentsService.
            Agent savedAgent = agentsService.addAgent(newAgent, authInfo, AgentType.Source, request.isForced());
            // Only a CloudAgent is checked for an SSH block. Its key is overwritten with a fixed
            // mask on the returned object, so the serialized response shows the mask instead of
            // the key. The null check lets a cloud agent saved without SSH data pass through
            // unchanged.
            if ((savedAgent instanceof CloudAgent) && (((CloudAgent)savedAgent).getSsh() != null)) {
                ((CloudAgent)savedAgent).getSsh().setKey("************");
            }

            // Logged after masking, so this debug line shows the masked key too.
            logger.debug("Response: {}", savedAgent);
            // 200 with the agent exactly as returned by addAgent, apart from the mask.
            return Response.ok(savedAgent).build();
        } catch (IllegalArgumentException | AccServerException e) {
            // IllegalArgumentException and AccServerException are treated alike as client errors
            // and answered with 400 and the exception message. Java's multi-catch rule means
            // neither of the two types is a subclass of the other.
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ConflictException e) {
            // This clause follows the 400 group, and Java rejects a catch for a subtype placed
            // after its supertype, so ConflictException is a subtype of neither; reordering the
            // clauses must keep that in mind. It becomes 409.
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            // Any other failure is checked with Utils.exceptionIsInstanceOf against H2's
            // integrity-constraint exception. A match is reported as 409 with a message built from
            // the request's host and port instead of the raw database text.
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                // In the pattern, '' yields one quote and {1,number,#} prints the port without
                // grouping, so host srv1 and port 8080 give "Agent for host 'srv1' and port 8080
                // already stored in DB" rather than 8,080.
                return Response.status(Response.Status.CONFLICT)
                        .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(),
                                MessageFormat.format("Agent for host ''{0}'' and port {1,number,#} already stored in DB",
                                        request.getHost(), request.getPort())))
                        .build();
            }

            // Unexpected failures are logged with the full stack trace and answered with 500 whose
            // body is only the exception message; a null message leaves the response without an
            // entity.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Updates a source agent. The body is decoded and rebuilt into a complete Agent through the
    // same factory used for creation, and that object is handed to updateAgent. Errors map the
    // same way as in createSourceAgent, including the 409 for H2 constraint violations.
    @PUT
    @Path("source_agent")
    @ApiOperation(value = "Updates existing source agent",
            notes = "The response will include a record of the modified agent")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success",
                    response = Agent.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error",
                    response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 409, message = "Agent with same name or with same host and port already exists " +
                    "or database integrity constraint has been violated",
                    response = ErrorRepresentation.class)
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateSourceAgent(@ApiParam(value = "Authorization header containing 'Bearer' token.", example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d", required = true)
                                      @HeaderParam("Authorization") String token,
                                      @NotNull @Valid UpdateAgentRequest request) {
        // Full AuthInfo is resolved because updateAgent receives the caller.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: PUT /agents/source_agent with {}",
                authInfo.getUserInfo(), request);
        try {
            // Decoded before the factory call for the same reason as on create.
            if (request.getSsh() != null) {
                request.getSsh().decodeData();
            }
            // UpdateAgentRequest exposes the OS through getAgentOS where CreateAgentRequest uses
            // getOs. The request id is built into the agent because updateAgent takes no separate
            // id.
            Agent agentForUpdate = agentFactoryService.createNewAgent(
                    request.getId(), request.getName(), request.getDescription(),
                    request.getHost(), request.getPort(), request.getProtocol(),
                    request.getAgentOS(), request.getMountOpt(), null, request.getSsh(),
                    AgentType.Source);
            // Unlike addAgent, no forced flag is passed; the service receives only the agent, the
            // caller and the type.
            Agent updatedAgent = agentsService.updateAgent(agentForUpdate, authInfo, AgentType.Source);
            // Same masking as on create, applied to whatever updateAgent returns.
            if ((updatedAgent instanceof CloudAgent) && (((CloudAgent)updatedAgent).getSsh() != null)) {
                ((CloudAgent)updatedAgent).getSsh().setKey("************");
            }
            logger.debug("Response: {}", updatedAgent);
            // 200 with the agent as returned by the service, key masked.
            return Response.ok(updatedAgent).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            // Same 400 mapping as on create.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ConflictException e) {
            logger.warn(e.getMessage());
            // Same 409 mapping for service-reported conflicts.
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            // The 409 message names the host and port from the update request, with the wording
            // used on create.
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response.status(Response.Status.CONFLICT)
                        .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(),
                                MessageFormat.format("Agent for host ''{0}'' and port {1,number,#} already stored in DB",
                                        request.getHost(), request.getPort())))
                        .build();
            }

            // Anything else is logged in full and answered with 500.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Lists every source agent. Only the caller's user info string is fetched, and only for
    // logging; the service call takes no caller details, and any failure becomes 500.
    @GET
    @Path("source_agents")
    @ApiOperation(value = "Retrieves all source agents",
            notes = "The response will include a list of source agents")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success",
                    response = Agent.class,
                    responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getAllSourceAgents(@ApiParam(value = "Authorization header containing 'Bearer' token.", example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d", required = true)
                                       @HeaderParam("Authorization") String token) {
        // getUserInfo is enough here because nothing about the caller is passed to the service.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /agents/source_agents", userInfo);
        try {
            // The type argument alone selects source agents.
            List<Agent> agents = agentsService.getAllAgents(AgentType.Source);
            logger.debug("Response: {}", agents);
            // An empty list is answered with 200 like any other result.
            return Response.ok(agents).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns the service's key-value description of one source agent as a JSON array. A missing
    // agent, signalled by NotFoundException, is answered with 400 here, whereas the delete
    // handlers answer it with 404; other failures become 500.
    @GET
    @Path("source_agent/info/{sourceAgentId}")
    @ApiOperation(value = "Get the source agent information for the given agent's id",
            notes = "The response will include information of a specific agent. The response is a list of key-value pairs")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success",
                    response = ObjectInfo.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error",
                    response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getAgentInfo(@ApiParam(value = "Authorization header containing 'Bearer' token.", example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d", required = true)
                                 @HeaderParam("Authorization") String token,
                                 @ApiParam(value = "ID of existing source Agent in DB. " +
                                         "\nThis ID is generated during call POST: v1/agents/source_agent" +
                                         "All ID's with their corresponding source agents can be fetched using GET: v1/agents/source_agents",
                                         example = "00000019",
                                         required = true)
                                 @PathParam("sourceAgentId") @NotBlank String sourceAgentId) {
        // Only the user info string is needed, since getSourceAgentInfo takes just the id.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /agents/source_agent/info/{sourceAgentId} with sourceAgentId = ''{}''", userInfo, sourceAgentId);
        try {
            // sourceAgentId is passed as the raw path string, for instance 00000019, with no
            // parsing in this method, so any format rules are the service's.
            ArrayNode info = agentsService.getSourceAgentInfo(sourceAgentId);
            logger.debug("Response: {}", info);
            return Response.ok(info).build();
        } catch (NotFoundException e) {
            // Missing agent maps to 400 with the exception message.
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            // Any other failure is logged in full and becomes 500.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Deletes a source agent by id on behalf of the caller. Success is an empty 200.
    // NotFoundException maps to 404, ConflictException to 409 for whatever conflict the service
    // reports, and anything else to 500.
    @DELETE
    @Path("source_agent/{sourceAgentId}")
    @ApiOperation(value = "Deletes the existing source agent")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Source Agent Id was not found",
                    response = ErrorRepresentation.class)
    })
    public Response deleteSourceAgent(@ApiParam(value = "Authorization header containing 'Bearer' token.", example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d", required = true)
                                      @HeaderParam("Authorization") String token,
                                      @ApiParam(value = "ID of existing source Agent in DB. " +
                                                  "\nThis ID is generated during call POST: v1/agents/source_agent" +
                                                   "All ID's with their corresponding source agents can be fetched using GET: v1/agents/source_agents",
                                                 example = "00000019",
                                                 required = true)
                                      @PathParam("sourceAgentId") @NotBlank String sourceAgentId) {
        // Full AuthInfo is needed because deleteAgent receives the caller.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        // Logs the whole AuthInfo's string form rather than only its user info.
        logger.debug("User ''{}'' call API: DELETE /agents/source_agent with sourceAgentId = ''{}''", authInfo, sourceAgentId);
        try {
            // The id and the type are both handed over; the type decides which kind of agent the
            // service works on.
            agentsService.deleteAgent(sourceAgentId, AgentType.Source, authInfo);
            // Nothing is returned in the body on success.
            return Response.ok().build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            // 404 here, unlike the 400 the info handlers give for the same exception.
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ConflictException e) {
            logger.warn(e.getMessage());
            // Conflicts reported by the service during deletion become 409.
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }


    // Target-side twin of createSourceAgent: same flow and error mapping, with AgentType.Target
    // passed to both the factory and addAgent.
    @POST
    @Path("target_agent")
    @ApiOperation(value = "Creates target agent",
            notes = "The request should include id=null. " +
                    "The response will include a record of the new agent including id")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success",
                    response = Agent.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error",
                    response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 409, message = "Agent with same name or with same host and port already exists " +
                    "or database integrity constraint has been violated",
                    response = ErrorRepresentation.class)
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createTargetAgent(@ApiParam(value = "Authorization header containing 'Bearer' token.", example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d", required = true)
                                      @HeaderParam("Authorization") String token,
                                      @NotNull @Valid CreateAgentRequest request) {
        // Authentication is outside the try block, as in the source handler.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        // Unlike the source handler, this logs the whole AuthInfo's string form rather than only
        // its user info.
        logger.debug("User ''{}'' call API: POST /agents/target_agent with {}",
                authInfo, request);
        try {
            // Decoded in place before the factory reads it.
            if (request.getSsh() != null) {
                request.getSsh().decodeData();
            }
            // AgentType.Target is the only argument that differs from the source-agent call.
            Agent newAgent = agentFactoryService.createNewAgent(
                    request.getId(), request.getName(), request.getDescription(),
                    request.getHost(), request.getPort(), request.getProtocol(),
                    request.getOs(), request.getMountOpt(), null, request.getSsh(),
                    AgentType.Target);
            // The forced flag is passed through unchanged, as for source agents.
            Agent savedAgent = agentsService.addAgent(newAgent, authInfo, AgentType.Target, request.isForced());
            // Masks the SSH key of a CloudAgent before the response is serialized.
            if ((savedAgent instanceof CloudAgent) && (((CloudAgent)savedAgent).getSsh() != null)) {
                ((CloudAgent)savedAgent).getSsh().setKey("************");
            }
            logger.debug("Response: {}", savedAgent);
            return Response.ok(savedAgent).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            // Client errors become 400 with the exception message.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ConflictException e) {
            logger.warn(e.getMessage());
            // Service-reported conflicts become 409.
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            // H2 integrity violations become 409 with the host-and-port message.
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response.status(Response.Status.CONFLICT)
                        .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(),
                                MessageFormat.format("Agent for host ''{0}'' and port {1,number,#} already stored in DB",
                                        request.getHost(), request.getPort())))
                        .build();
            }

            // Anything else is logged in full and becomes 500.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Target-side twin of updateSourceAgent, passing AgentType.Target and logging the whole
    // AuthInfo instead of only its user info.
    @PUT
    @Path("target_agent")
    @ApiOperation(value = "Updates existing target agent",
            notes = "The response will include a record of the modified agent")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success",
                    response = Agent.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error",
                    response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 409, message = "Agent with same name or with same host and port already exists " +
                    "or database integrity constraint has been violated",
                    response = ErrorRepresentation.class)
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateTargetAgent(@ApiParam(value = "Authorization header containing 'Bearer' token.", example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d", required = true)
                                      @HeaderParam("Authorization") String token,
                                      @NotNull @Valid UpdateAgentRequest request) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: PUT /agents/target_agent with {}",
                authInfo, request);
        try {
            // Decoded before the factory reads it.
            if (request.getSsh() != null) {
                request.getSsh().decodeData();
            }
            // Built with getAgentOS and the request id, as in the source update.
            Agent agentForUpdate = agentFactoryService.createNewAgent(
                    request.getId(), request.getName(), request.getDescription(),
                    request.getHost(), request.getPort(), request.getProtocol(),
                    request.getAgentOS(), request.getMountOpt(), null, request.getSsh(),
                    AgentType.Target);
            // No forced flag on update, matching the source handler.
            Agent updatedAgent = agentsService.updateAgent(agentForUpdate, authInfo, AgentType.Target);
            // Same SSH key masking as the other write handlers.
            if ((updatedAgent instanceof CloudAgent) && (((CloudAgent)updatedAgent).getSsh() != null)) {
                ((CloudAgent)updatedAgent).getSsh().setKey("************");
            }
            logger.debug("Response: {}", updatedAgent);
            return Response.ok(updatedAgent).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ConflictException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            // Same 409 message as on target creation, built from the update request's host and
            // port.
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response.status(Response.Status.CONFLICT)
                        .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(),
                                MessageFormat.format("Agent for host ''{0}'' and port {1,number,#} already stored in DB",
                                        request.getHost(), request.getPort())))
                        .build();
            }

            // Anything else is logged in full and becomes 500.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Target-side twin of getAllSourceAgents; the caller is used only for logging, and any failure
    // becomes 500.
    @GET
    @Path("target_agents")
    @ApiOperation(value = "Retrieves all target agents",
            notes = "The response will include a list of target agents")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success",
                    response = Agent.class,
                    responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getAllTargetAgents(@ApiParam(value = "Authorization header containing 'Bearer' token.", example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d", required = true)
                                       @HeaderParam("Authorization") String token) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /agents/target_agents", userInfo);
        try {
            // The type argument alone selects target agents.
            List<Agent> agents = agentsService.getAllAgents(AgentType.Target);
            logger.debug("Response: {}", agents);
            return Response.ok(agents).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Target-side twin of deleteSourceAgent with the same status mapping: 404 for a missing id,
    // 409 for a conflict, 500 otherwise.
    @DELETE
    @Path("target_agent/{targetAgentId}")
    @ApiOperation(value = "Deletes the existing target agent")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Target Agent Id was not found",
                    response = ErrorRepresentation.class)
    })
    public Response deleteTargetAgent(@ApiParam(value = "Authorization header containing 'Bearer' token.", example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d", required = true)
                                      @HeaderParam("Authorization") String token,
                                      @ApiParam(value = "ID of existing target Agent in DB. " +
                                              "\nThis ID is generated during call POST: v1/agents/target_agent" +
                                              "All ID's with their corresponding target agents can be fetched using GET: v1/agents/target_agents",
                                              example = "00000047",
                                              required = true)
                                      @PathParam("targetAgentId") @NotBlank String targetAgentId) {
        // Full AuthInfo is resolved because deleteAgent receives the caller.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: DELETE /agents/target_agent with targetAgentId = ''{}''", authInfo, targetAgentId);
        try {
            // AgentType.Target is handed over with the id.
            agentsService.deleteAgent(targetAgentId, AgentType.Target, authInfo);
            return Response.ok().build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            // Missing target agent maps to 404.
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ConflictException e) {
            logger.warn(e.getMessage());
            // Conflicts reported during deletion become 409.
            return Response.status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns the service's description of one target agent. Mapping matches getAgentInfo:
    // NotFoundException is answered as 400 and other failures as 500.
    @GET
    @Path("target_agent/info/{targetAgentId}")
    @ApiOperation(value = "Get the source agent information for the given agent's id",
            notes = "The response will include information of a specific agent")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success",
                    response = ObjectInfo.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error",
                    response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getTargetAgentInfo(@ApiParam(value = "Authorization header containing 'Bearer' token.", example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d", required = true)
                                 @HeaderParam("Authorization") String token,
                                 @ApiParam(value = "ID of existing target Agent in DB. " +
                                         "\nThis ID is generated during call POST: v1/agents/target_agent" +
                                         "All ID's with their corresponding target agents can be fetched using GET: v1/agents/target_agents",
                                         example = "00000047",
                                         required = true)
                                 @PathParam("targetAgentId") @NotBlank String targetAgentId) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /agents/target_agent/info/{targetAgentId} with targetAgentId = ''{}''", userInfo, targetAgentId);
        try {
            // targetAgentId, for instance 00000047, is passed as the raw path string.
            ArrayNode info = agentsService.getTargetAgentInfo(targetAgentId);
            logger.debug("Response: {}", info);
            return Response.ok(info).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            // Missing agent maps to 400, as in the source info handler.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns hardware details for one agent of either kind. No AgentType is passed, so source and
    // target agents share this endpoint and the id alone selects the agent. NotFoundException
    // gives 400; anything else gives 500.
    @GET
    @Path("hardware/info/{agentId}")
    @ApiOperation(value = "Provides the hardware information on particular agent " +
            "by the given agent's id")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success",
                    response = ObjectInfo.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error",
                    response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getAgentHardwareInfo(@ApiParam(value = "Authorization header containing 'Bearer' token.", example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d", required = true)
                                             @HeaderParam("Authorization") String token,
                                             @ApiParam(value = "ID of existing source or target Agent in DB." +
                                                     "\nThis ID is generated during call POST: v1/agents/source_agent or v1/agents/target_agent "+
                                                     "\nAll ID's with their corresponding source agents can be fetched using GET: v1/agents/source_agents" +
                                                     "\nAll ID's with their corresponding target agents can be fetched using GET: v1/agents/target_agents",
                                                     example = "00000019",
                                                     required = true)
                                             @PathParam("agentId") @NotBlank String agentId) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /agents/hardware/info/{}", userInfo, agentId);
        try {
            // getHardwareInfo takes only the id; working out whether it names a source or a target
            // agent is left to AgentsService.
            ArrayNode info = agentsService.getHardwareInfo(agentId);
            logger.debug("Response: {}", info);
            return Response.ok(info).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            // Unknown id maps to 400, like the other info handlers.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }


    // Checks a proposed agent description by decoding the body and handing it straight to
    // validateAgents, with no factory call and no addAgent call. An empty 200 means no exception
    // was thrown. IllegalArgumentException or AccServerException give 400 with the message; every
    // other exception, ConflictException included, falls into the 500 branch.
    @POST
    @Path("validate")
    @ApiOperation(value = "Validate cloud agent",
            notes = "ID parameter should be null for successful request")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success",
                    response = Agent.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error",
                    response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response validateAgent(@ApiParam(value = "Authorization header containing 'Bearer' token.", example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d", required = true)
            @HeaderParam("Authorization") String token,
            @NotNull @Valid CreateAgentRequest request) {

        // AuthInfo is resolved, but only its user info is used, for the log line; validateAgents
        // receives the request alone.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /agents/validate with {}",
                authInfo.getUserInfo(), request);

        try {
            // SSH data is decoded in place before validation so the service sees the same decoded
            // form the create handlers pass to the factory.
            if (request.getSsh() != null) {
                request.getSsh().decodeData();
            }
            // No result is read: returning normally counts as success, and any failure must
            // surface as an exception.
            agentsService.validateAgents(request);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            // Validation failures reported through these two types become 400.
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            // Every other failure is logged in full and becomes 500 with the message as the body.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }
}
