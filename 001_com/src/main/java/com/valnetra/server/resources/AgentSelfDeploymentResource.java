/*
 * REST endpoints for remote agent self-deployment over SSH: a POST starts a deployment and a GET
 * polls its progress by deployment id. The POST resolves the caller's auth info from the bearer
 * token and decodes a Base64 SSH private key in place on the request. It then hands the request
 * and auth info to SelfDeploymentService. The GET asks the same service for the recorded steps.
 * Exceptions raised inside either handler's try block are returned as 400 with an
 * ErrorRepresentation body.
 */
package com.valnetra.server.resources;

import com.valnetra.server.ServerApp;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.request.SelfServiceAddAgentRequest;
import com.valnetra.server.model.representation.self_service.agent.AgentSelfServiceResponse;
import com.valnetra.server.model.representation.self_service.agent.AgentSelfServiceSteps;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.SelfDeploymentService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.inject.Inject;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.security.Principal;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/agent_self_service")
@Api(tags = {"Agent-Self-Service"})
@SwaggerDefinition(tags = {
        @Tag(name = "Agent-Self-Service", description = "Self-Deployment Agents installation")
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces({MediaType.APPLICATION_JSON})
public class AgentSelfDeploymentResource {
    private static final Logger logger = LoggerFactory.getLogger(AgentSelfDeploymentResource.class);
    private final SelfDeploymentService selfDeploymentService;
    private final AuthenticationService authenticationService;

    // Both services are injected once and shared by every request this resource handles.
    @Inject
    public AgentSelfDeploymentResource(SelfDeploymentService selfDeploymentService,
                                       AuthenticationService authenticationService) {
        this.selfDeploymentService = selfDeploymentService;
        this.authenticationService = authenticationService;
        logger.info("{} created", this.getClass().getSimpleName());
    }


    @POST
    @Path("agent_self_deployment")
    @ApiOperation(value = "Self-Deployment Agents",
            notes = "Allow to automate installing and registering the agent on a remote machine by utilizing SSH " +
                    "access."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error",
                    response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes({MediaType.APPLICATION_JSON})
    public Response startAgentSelfDeployment(
            @ApiParam(
                    value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            ) @HeaderParam("Authorization") String token,
            @NotNull @Valid SelfServiceAddAgentRequest selfServiceAddAgentRequest

    ) {
        // Resolved before the try block, so a failure here is not converted into the 400 response
        // built below.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        try {
            // Decoding runs only when SSH parameters exist and the key is non-blank, since
            // password-only requests carry no key. After this the service sees the key as decoded
            // text rather than Base64.
            if (selfServiceAddAgentRequest.getSshParameters() != null) {
                if (StringUtils.isNotBlank(selfServiceAddAgentRequest.getSshParameters().getPrivateKey())) {
                    // A malformed key is only logged inside decodeData, so the request continues
                    // to the service with the original string.
                    selfServiceAddAgentRequest.getSshParameters().decodeData();
                }
            }
            AgentSelfServiceResponse result = this.selfDeploymentService.startAgentSelfDeployment(selfServiceAddAgentRequest, authInfo);
            return Response.ok(result).build();
        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    @ApiOperation(value = "Returns the status of specific deploymentId")
    @ApiResponses(value = {@ApiResponse(code = 200,
            message = "Operation success"), @ApiResponse(code = 400,
            message = "Unable to process request sent by client due to error"), @ApiResponse(code = 401,
            message = "Request could not be authenticated")})
    @GET
    @Path("status/{deploymentId}")
    public Response getAgentSelfDeploymentSteps(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
            @HeaderParam("Authorization")
            @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @ApiParam(value = "Randomly generated string with length of 15. This id is generated as a result of call " +
                    "POST:  v1/agent_self_service/agent_self_deployment")
            @NotBlank @PathParam("deploymentId") String deploymentId
    ) {
        AgentSelfServiceSteps stepsInfo;
        try {
            stepsInfo = this.selfDeploymentService.getAgentSelfDeploymentSteps(deploymentId);
        } catch (Exception e) {

            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();

        }
        // A null result from the service still yields 200, with an empty JSON object {} created by
        // the shared ObjectMapper instead of an empty body.
        return Response.ok((stepsInfo == null) ? ServerApp.getObjectMapper().createObjectNode() : stepsInfo).build();
    }
}
