/*
 * Exposes one POST endpoint that turns a VDB-creation request into script text in the language
 * named in the path. The bearer token is resolved to user info for logging. The request and token
 * are converted into a DataContext, and the generator renders the fixed CREATE_AND_START_VDB
 * template from it. The script is returned as plain text, and any exception raised during
 * conversion or generation becomes a 400 response with a JSON ErrorRepresentation.
 */
package com.valnetra.server.resources;

import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.request.CreateVdbRequest;
import com.valnetra.server.model.representation.response.VdbWithStatusResponse;
import com.valnetra.server.script.generation.ActionTemplates;
import com.valnetra.server.script.generation.Language;
import com.valnetra.server.script.generation.context.DataContext;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.ScriptDataConvertorService;
import com.valnetra.server.services.ScriptGeneratorService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/script/generation")
@Api(tags = ScriptGenerationResource.SWAGGER_TAG_SCRIPT_GENERATION)
@SwaggerDefinition(tags = {
            @Tag(name = ScriptGenerationResource.SWAGGER_TAG_SCRIPT_GENERATION,
                    description = "End-point for script generation")
    }
)
@Produces(MediaType.TEXT_PLAIN)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScriptGenerationResource {
    // A single constant feeds both @Api and @SwaggerDefinition, so the endpoint's tag and the
    // tag's description stay matched.
    static final String SWAGGER_TAG_SCRIPT_GENERATION = "ScriptGeneration";
    private static final Logger logger = LoggerFactory.getLogger(ScriptGenerationResource.class);

    private final AuthenticationService authenticationService;
    private final ScriptGeneratorService generatorService;
    private final ScriptDataConvertorService dataConvertorService;

    // Guice supplies all three services; they are kept final and shared by every request this
    // instance handles.
    @Inject
    public ScriptGenerationResource(AuthenticationService authenticationService, ScriptGeneratorService generatorService, ScriptDataConvertorService dataConvertorService) {
        this.authenticationService = authenticationService;
        this.generatorService = generatorService;
        this.dataConvertorService = dataConvertorService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    @POST
    @ApiOperation(value = "Generates script to create and start new VDB")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = VdbWithStatusResponse.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Path("/createAndStartVdb/{language}")
    public Response createAndStartVdb(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "Specifies particular language on which script ought to be created", required = true, example = "BASH")
            @PathParam("language") Language language,
            @NotNull
            @Valid
            CreateVdbRequest request
    ) {
        // This call sits outside the try block, so a failure here is not turned into the 400
        // response built below; the result is used only in the log line.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST v1/script/generation/createAndStartVdb/{}", userInfo, language.name());
        try {
            // The token travels with the request into the converter, so the DataContext can be
            // built with the caller's credentials rather than only from the request body.
            DataContext dataContext =  dataConvertorService.convert(request, token);
            // Only the template is fixed here; the path-bound Language picks the output flavour,
            // such as BASH.
            String script = generatorService.generateScript(ActionTemplates.CREATE_AND_START_VDB, language, dataContext);
            logger.debug("Response: {}", script);
            return Response.ok(script).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // The content type is switched to JSON because the class-level default is text/plain.
            // The body repeats 400 with the exception's message, which may be null.
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }
}
