/*
 * Serves the settings REST endpoints under v1/settings, where each handler reads or writes one
 * group of settings through a service and turns the outcome into an HTTP response. Most handlers
 * first resolve the caller from the Authorization header for logging and event text. Many write
 * handlers then call one of the two private sendEvent overloads, which check a stored flag,
 * re-read the saved values through a supplier, and hand an event to eventService. Failures are
 * mapped per handler: AccServerException (in several handlers also IllegalArgumentException)
 * becomes 400 with an ErrorRepresentation, NotFoundException becomes 404, and anything else
 * becomes 500, except in the later handlers, which answer every failure with 400. The monitoring
 * update also starts or stops metric containers and database exporters through
 * manageDockerContainers when its enabled flag changes.
 */
package com.valnetra.server.resources;

import com.valnetra.server.enums.ComponentType;
import com.valnetra.server.enums.EventAction;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.MysqlSnapshotLockType;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.enums.ZfsSyncType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.representation.ActiveDirectoryConnectionDetails;
import com.valnetra.server.model.representation.ActiveDirectoryParameters;
import com.valnetra.server.model.representation.AwsParameters;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.MaskingParameters;
import com.valnetra.server.model.representation.MonitoringParameters;
import com.valnetra.server.model.representation.NfsAccessParameters;
import com.valnetra.server.model.representation.SMTPConnectionDetails;
import com.valnetra.server.model.representation.SMTPParameters;
import com.valnetra.server.model.representation.StatisticParameters;
import com.valnetra.server.model.representation.request.AppRunTypeUpdateRequest;
import com.valnetra.server.model.representation.request.AwsSettingParamsUpdateRequest;
import com.valnetra.server.model.representation.request.HttpProxyParameters;
import com.valnetra.server.model.representation.request.MaskingParametersUpdateRequest;
import com.valnetra.server.model.representation.request.MaskingPolicyRequest;
import com.valnetra.server.model.representation.request.MonitoringSettingParamsUpdateRequest;
import com.valnetra.server.model.representation.request.MysqlSnapshotLockParameters;
import com.valnetra.server.model.representation.request.NfsAccessParamsUpdateRequest;
import com.valnetra.server.model.representation.request.StatisticSettingParamsUpdateRequest;
import com.valnetra.server.model.representation.request.UpdateAdvancedParamRequest;
import com.valnetra.server.model.representation.request.ZfsPoolUtilizationParams;
import com.valnetra.server.model.representation.request.ZfsSyncParameters;
import com.valnetra.server.model.representation.response.MaskingPolicyResponse;
import com.valnetra.server.services.ActiveDirectoryService;
import com.valnetra.server.services.AdvancedParamsService;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.DockerService;
import com.valnetra.server.services.EmailService;
import com.valnetra.server.services.EventService;
import com.valnetra.server.services.MaskingService;
import com.valnetra.server.services.RunModeService;
import com.valnetra.server.services.SettingsService;
import com.valnetra.server.services.VdbService;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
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
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.function.Supplier;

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
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/settings")
@Api(tags = {"Settings"})
@SwaggerDefinition(tags = {@Tag(name = "Settings", description = "Operations with default values, parameter's templates, etc")})
@Produces({"application/json"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingsResource {

    // Shared by all handlers: expected client-side failures are mostly logged at warn with only
    // their message, and unexpected ones at error with the full stack trace built by
    // ExceptionUtils.
    private static final Logger logger = LoggerFactory.getLogger(SettingsResource.class);
    // Turns the raw Authorization header into the caller's identity in three forms: getUserInfo
    // for log and event text, getUserAuthInfo where both a username and user info are needed, and
    // getUsernameByHeader in the SMTP handlers.
    private final AuthenticationService authenticationService;
    private final ActiveDirectoryService activeDirectoryService;
    private final EmailService emailService;
    // Backing store for most settings read and written here; it also holds the flag that both
    // sendEvent overloads read before creating an event.
    private final SettingsService settingsService;
    private final RunModeService runModeService;
    // Owns the advanced parameter templates, kept per VdbType, and also builds the event body sent
    // after a template is created, updated or deleted.
    private final AdvancedParamsService advancedParamsService;
    // Receives every event built by sendEvent, and is told to refresh its SMTP parameters after an
    // SMTP save.
    private final EventService eventService;
    private final MaskingService maskingService;
    // Together with dockerService below, used only by manageDockerContainers, to start or stop
    // database exporters for running VDBs and the metric containers.
    private final VdbService vdbService;
    private final DockerService dockerService;

    // Guice calls this with all ten services; none is checked for null here, so the handlers
    // assume each one is present. The parameter order differs from the field order, but each
    // assignment goes by name.
    @Inject
    public SettingsResource(AuthenticationService authenticationService,
                            ActiveDirectoryService activeDirectoryService,
                            EmailService emailService,
                            SettingsService settingsService,
                            AdvancedParamsService advancedParamsService,
                            EventService eventService,
                            MaskingService maskingService,
                            VdbService vdbService,
                            DockerService dockerService,
                            RunModeService runModeService) {

        this.authenticationService = authenticationService;
        this.activeDirectoryService = activeDirectoryService;
        this.emailService = emailService;
        this.settingsService = settingsService;
        this.advancedParamsService = advancedParamsService;
        this.eventService = eventService;
        this.maskingService = maskingService;
        this.vdbService = vdbService;
        this.dockerService = dockerService;
        this.runModeService = runModeService;
    }

    // Lists the template names stored for one VdbType. A vdb_type path segment that does not name
    // an enum constant fails conversion, and JAX-RS then answers 404 before this method runs. Any
    // exception from the service, AccServerException included, goes to the single catch and
    // becomes a 500 whose body is the plain exception message rather than an ErrorRepresentation.
    @GET
    @Path("listAdvParamTemplates/{vdb_type}")
    @ApiOperation(value = "Returns advanced parameter templates list in accordance with chosen Vdb Type")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = String.class, responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getAdvancedParamTemplatesList(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "Vdb type", required = true, example = "ORACLE")
            @NotNull
            @PathParam("vdb_type") VdbType vdbType
    ) {
        // Resolved before the try block, so an exception thrown while reading the header is not
        // caught by this method's handlers and goes straight to the framework's own exception
        // handling; the same layout is used in every handler that looks up the caller.
        String userInfo = authenticationService.getUserInfo(token);
        // vdbType.name() gives the enum constant's name for the log, the same text the client used
        // in the path.
        logger.debug("User ''{}'' call API: GET /settings/listAdvParamTemplates/{}", userInfo, vdbType.name());
        try {
            // The list comes back from the service unchanged and is serialized as the response
            // entity.
            List<String> advancedParamTemplatesList = advancedParamsService.getAllAdvancedParamTemplates(vdbType);
            logger.debug("Response: {}", advancedParamTemplatesList);
            return Response.ok(advancedParamTemplatesList).build();
        } catch (Exception e) {
            // The full stack trace is logged here because this branch covers failures that none of
            // the narrower catches in the class expect.
            logger.error(ExceptionUtils.getStackTrace(e));
            // The 500 body is e.getMessage() as plain text; an exception created without a message
            // gives a null entity, so the client gets a 500 with no body.
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Creates a named template for vdbType owned by the caller and returns the service's result
    // string. AccServerException is reported as 400 with an ErrorRepresentation carrying its
    // message; every other exception becomes 500.
    @POST
    @Path("advParamTemplate/{template_name}/{vdb_type}")
    @ApiOperation(
            value = "Creates the advanced parameter template",
            notes = "parameter's name should be unique for successful request"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = String.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
    })
    public Response createAdvancedParameterTemplate(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "Name of the new advanced parameter template. This value is passed from UI side", required = true)
            @NotBlank
            @PathParam("template_name") String templateName,
            @ApiParam(value = "Vdb type", required = true, example = "ORACLE")
            @NotNull
            @PathParam("vdb_type") VdbType vdbType) {

        // getUserAuthInfo is used because this handler needs two things from one lookup: the bare
        // username for the service call and the user info string for the event.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /settings/advParamTemplate with {}", authInfo, templateName);
        try {
            // The username, not the user info string, is what reaches the service; the event below
            // receives the user info form.
            String result = advancedParamsService.addAdvancedParamTemplate(templateName, authInfo.getUsername(), vdbType);
            logger.debug("Response: {}", result);
            // Runs only after the add has returned, so the body built by the lambda reflects the
            // template list including the new one. The lambda ignores both of its arguments and
            // captures vdbType itself. If building or sending the event throws, the catches below
            // turn that into an error response although the template is already created.
            sendEvent("Advanced parameters", (v, u) -> advancedParamsService.newUsageMateAdvancedParamsByTemplates(vdbType), vdbType, authInfo.getUserInfo());
            return Response.ok(result).build();
        } catch (AccServerException e) {
            // Only the message is logged at warn, without a stack trace, for this client-side
            // failure.
            logger.warn(e.getMessage());
            // The 400 body wraps the numeric status, 400, and the exception message in an
            // ErrorRepresentation, so clients get a structured error rather than plain text.
            return Response
                    .status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Updates an existing template for vdbType from the validated JSON body, using the same error
    // mapping as the create handler: AccServerException gives 400 and any other exception 500.
    @PUT
    @Path("advParamTemplate/{vdb_type}")
    @ApiOperation(
            value = "Updates the advanced parameter template in accordance with particular VdbType",
            notes = "parameter's name should be exist for successful request"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = String.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
    })
    public Response updateAdvancedParameterTemplate(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @Valid
            @NotNull UpdateAdvancedParamRequest updateAdvancedParamRequest,
            @ApiParam(value = "Vdb type", required = true, example = "ORACLE")
            @NotNull @PathParam("vdb_type") VdbType vdbType
                                                            ) {

        // Same lookup as in the create handler: the username goes to the service and the user info
        // string to the event.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: PUT /settings/advParamTemplate with {}", authInfo, updateAdvancedParamRequest);
        try {
            // The whole request object is passed on; which fields are changed is decided by the
            // service.
            String result = advancedParamsService.updateAdvancedParamTemplate(updateAdvancedParamRequest, authInfo.getUsername(), vdbType);
            logger.debug("updateAdvancedParameterTemplate Response: {}", result);
            // Reached only when the update call returned without throwing, so no event is recorded
            // for a rejected update.
            sendEvent("Advanced parameters", (v, u) -> advancedParamsService.newUsageMateAdvancedParamsByTemplates(vdbType), vdbType, authInfo.getUserInfo());
            return Response.ok(result).build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Deletes one template by name and VdbType. NotFoundException becomes 404 with an
    // ErrorRepresentation; AccServerException is not singled out here, so it falls into the
    // general branch and becomes 500.
    @DELETE
    @Path("advParamTemplate/{template_name}/{vdb_type}")
    @ApiOperation(value = "Removes the template's record by name")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Template with given name was not found", response = ErrorRepresentation.class)
    })
    public Response deleteAdvancedParameterTemplate(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "Name of the new advanced parameter template. This value is passed from UI side", required = true)
            @NotBlank
            @PathParam("template_name") String templateName,
            @ApiParam(value = "Vdb type", required = true, example = "ORACLE")
            @NotNull @PathParam("vdb_type") VdbType vdbType) {

        // The template name is logged between doubled quotes in this debug line.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: DELETE /settings/advParamTemplate with template_name = ''{}''", authInfo, templateName);
        try {
            // The argument order differs from the create call: name, then type, then username.
            advancedParamsService.deleteAdvancedParamTemplate(templateName, vdbType, authInfo.getUsername());
            // As after create and update, the event body is re-read through the service for
            // vdbType, so it reflects the list without the removed template.
            sendEvent("Advanced parameters", (v, u) -> advancedParamsService.newUsageMateAdvancedParamsByTemplates(vdbType), vdbType, authInfo.getUserInfo());
            return Response.ok().build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns one stored property as a string. A value that Utils.isEmpty reports as empty is
    // turned into a NotFoundException inside the try, so it leaves through the same 404 branch as
    // a NotFoundException thrown by the service.
    @GET
    @Path("properties/{property_name}")
    @ApiOperation(
            value = "Returns value of saved parameter",
            notes = "Returns the value associated with given name from the table 'properties'"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = String.class),
            @ApiResponse(code = 404, message = "No value was found for given name"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getSystemProperty(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "Name of property. Preliminary, this property is saved by calling POST: v1/settings/properties/{property_name}", required = true)
            @PathParam("property_name") @NotBlank String propertyName
    ) {
        // getUserInfo gives the caller's text for the log only; this handler records no event.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User '{}' call API: GET /settings/properties/{property_name} with propertyName '{}'",
                userInfo, propertyName);
        try {
            // The type token String.class asks the service for the value already converted to a
            // String.
            String result = settingsService.getProperty(propertyName, String.class);
            if (Utils.isEmpty(result)) {
                // MessageFormat treats doubled single quotes as one literal quote, so a
                // propertyName of foo gives the message: No property was found for name 'foo'.
                throw new NotFoundException(MessageFormat.format("No property was found for name ''{0}''", propertyName));
            }
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (NotFoundException e) {
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Stores the request body under propertyName and returns the service's result string. The body
    // is bound to propertyValue because it is the only parameter without a JAX-RS annotation, and
    // JAX-RS fills such a parameter from the entity. Every failure becomes 500 with the plain
    // message.
    @POST
    @Path("properties/{property_name}/{vdb_type}")
    @ApiOperation(
            value = "Saves the requested parameter.",
            notes = "Saves the value associated with 'properties'"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = String.class),
            @ApiResponse(code = 404, message = "No value was found for given name"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response saveSystemProperty(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "Name of property that is going to be saved. This value is passed from UI side", required = true)
            @NotBlank
            @PathParam("property_name") String propertyName,
            @ApiParam(value = "Vdb type", required = true, example = "ORACLE")
            @NotNull
            @PathParam("vdb_type") VdbType vdbType,
            @NotNull String propertyValue
            ) {

        // The caller is resolved only for the debug line below, which logs the name, value and
        // type together.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User '{}' call API: POST /settings/properties/{property_name}/{vdb_type} with name='{}', value='{}', vdb_type='{}'",
                userInfo, propertyName, propertyValue, vdbType.name());
        try {
            // Only the name and the body reach the service; no event is recorded for this save.
            String result = settingsService.saveProperty(propertyName, propertyValue);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }


    // Returns the stored SMTP settings as an SMTPParameters object. A NotFoundException from the
    // service becomes 404 with an ErrorRepresentation, and any other failure becomes 500.
    @GET
    @Path("smtp")
    @ApiOperation(
            value = "Returns values of saved smtp parameters",
            notes = "Returns smtp" +
                    " host, port, useSSL, emailFrom, emailRecipients, sendFilters from the table 'properties'"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = SMTPParameters.class),
            @ApiResponse(code = 404, message = "No value was found for some of parameters"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getSMTPProperties(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token
    ) {
        // The SMTP handlers identify the caller by username through getUsernameByHeader rather
        // than getUserInfo; in the save handler this username is also what sendEvent puts into
        // both user fields of the event.
        String username = authenticationService.getUsernameByHeader(token);
        logger.debug("User '{}' call API: GET /settings/smtp", username);
        try {
            // The service assembles the whole group; the 404 branch covers a NotFoundException it
            // throws.
            SMTPParameters smtpParameters = settingsService.getSMTPParameters();
            logger.debug("Response: {}", smtpParameters);
            return Response.ok(smtpParameters).build();
        } catch (NotFoundException e) {
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Saves the SMTP settings, has the event service refresh its SMTP parameters, records an
    // event, and returns the request body. IllegalArgumentException and AccServerException share
    // one 400 branch; anything else gives 500.
    @POST
    @Path("smtp")
    @ApiOperation(
            value = "Saves the requested smtp parameters",
            notes = "Saves values associated with smtp 'properties'"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = SMTPParameters.class),
            @ApiResponse(code = 404, message = "No value was found (one of active directory parameters)"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response saveSMTPProperties(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull SMTPParameters parameters) {

        // Resolved before the try, so a header failure here is not turned into a 400 by the
        // catches below.
        String username = authenticationService.getUsernameByHeader(token);
        logger.debug("User '{}' call API: POST /settings/smtp with {}", username, parameters);
        try {
            // Runs first; if it throws, neither the refresh nor the event happens.
            settingsService.saveSMTPParameters(parameters);
            // Placed after the save, so a refresh that reads the stored settings reads the new
            // ones, and before sendEvent, which creates its event through this same eventService.
            eventService.refreshSMTPParameters();
            logger.debug("Response: {}", parameters);
            // The event body comes from calling getSMTPParameters after the save, not from the
            // request object, so it carries what the service returns at that point.
            sendEvent("SMTP parameters", settingsService::getSMTPParameters, username);
            // The response echoes the request object as the client sent it, not the values re-read
            // for the event.
            return Response.ok(parameters).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Tries a connection with the given details; nothing is saved here and no event is recorded.
    // The body is checked by @Valid before the call, and a 200 with an empty body means the
    // service call returned normally.
    @POST
    @Path("testSMTP")
    @ApiOperation(value = "Checks the connectivity with SMTP server")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response testSMTP(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull @Valid SMTPConnectionDetails smtpConnectionDetails
            ) {

        // The user info is used only in the debug line that logs the connection details.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /testSMTP with {}", userInfo, smtpConnectionDetails);
        try {
            // Any IllegalArgumentException or AccServerException thrown by the test becomes 400
            // with its message in an ErrorRepresentation.
            emailService.testSMTPConnection(smtpConnectionDetails);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns the stored Active Directory settings, with the same 404 and 500 mapping as the SMTP
    // read.
    @GET
    @Path("active_directory")
    @ApiOperation(
            value = "Returns values of saved active directory parameters",
            notes = "Returns active directory host, port, authType," +
                    " domainName, bindUsername, bindPassword, resetHour from the table 'properties'"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = ActiveDirectoryParameters.class),
            @ApiResponse(code = 404, message = "No value was found for some of parameters"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getActiveDirectoryProperties(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token
    ) {
        // Unlike the SMTP read, the caller is resolved through getUserInfo.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User '{}' call API: GET /settings/active_directory", userInfo);
        try {
            // The service returns the whole settings group; a NotFoundException from it leads to
            // the 404 branch.
            ActiveDirectoryParameters activeDirectoryParameters = settingsService.getActiveDirectoryParameters();
            logger.debug("Response: {}", activeDirectoryParameters);
            return Response.ok(activeDirectoryParameters).build();
        } catch (NotFoundException e) {
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Saves the Active Directory settings, records an event, and echoes the request body back.
    // Unlike the SMTP save there is no refresh call after the save; IllegalArgumentException and
    // AccServerException give 400 and anything else 500.
    @POST
    @Path("active_directory")
    @ApiOperation(
            value = "Saves the requested parameters",
            notes = "Saves values associated with active directory 'properties'"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = ActiveDirectoryParameters.class),
            @ApiResponse(code = 404, message = "No value was found (one of active directory parameters)"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response saveActiveDirectoryProperties(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull ActiveDirectoryParameters parameters
            ) {
        // This user info string goes both into the debug log and, through sendEvent, into both
        // user fields of the event.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User '{}' call API: POST /settings/active_directory with {}", userInfo, parameters);
        try {
            // If the save throws, the handler leaves before any event is created.
            settingsService.saveActiveDirectoryParameters(parameters);
            logger.debug("Response: {}", parameters);
            // The event body is re-read through getActiveDirectoryParameters after the save rather
            // than taken from the request.
            sendEvent("Active Directory parameters", settingsService::getActiveDirectoryParameters, userInfo);
            return Response.ok(parameters).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Checks connectivity with the given Active Directory details through activeDirectoryService;
    // nothing is stored, and the body is checked by @Valid before the call.
    @POST
    @Path("testAD")
    @ApiOperation(value = "Checks the connectivity with Active Directory server")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response testAD(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull @Valid ActiveDirectoryConnectionDetails activeDirectoryConnectionDetails
            ) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /testAD with {}", userInfo, activeDirectoryConnectionDetails);
        try {
            // A normal return means the test passed and the client gets 200 with no body;
            // IllegalArgumentException or AccServerException from the test gives 400.
            activeDirectoryService.testADConnection(activeDirectoryConnectionDetails);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }


    // Returns the stored masking parameters; a NotFoundException from the service gives 404,
    // anything else 500.
    @GET
    @Path("masking")
    @ApiOperation(
            value = "Returns value of saved parameter",
            notes = "Returns the value associated with given name from the table 'properties'"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = String.class),
            @ApiResponse(code = 404, message = "No value was found for given name"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getMaskingParams(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User '{}' call API: GET /settings/masking", userInfo);
        try {
            // The service returns the whole masking group as one MaskingParameters object.
            MaskingParameters result = settingsService.getMaskingParams();
            return Response.ok(result).build();
        } catch (NotFoundException e) {
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Saves the masking parameters, asks maskingService to update its web socket, then records an
    // event; a successful call answers 200 with no body.
    @POST
    @Path("masking")
    @ApiOperation(value = "Creates or updates masking parameters")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createOrUpdateMaskingParams(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull @Valid MaskingParametersUpdateRequest updateRequest) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /masking with {}", userInfo, updateRequest);
        try {
            // The request covers both creating and updating; which one happens is decided by the
            // service.
            settingsService.createOrUpdateMaskingParams(updateRequest);
            // Placed after the save and before the event; an exception here skips the event and
            // returns an error status even though the parameters are already saved.
            maskingService.updateWebSocket();
            // The event body is re-read through getMaskingParams, so it reflects the parameters
            // after the save.
            sendEvent("Masking parameters", settingsService::getMaskingParams, userInfo);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Mapped to POST but only reads: the MaskingPolicyRequest body carries the query, and the list
    // of MaskingPolicyResponse from the service is returned unchanged. Nothing is saved and no
    // event is recorded.
    @POST
    @Path("masking/policy")
    @ApiOperation(value = "Returns masking policies")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getMaskingPolicies(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull @Valid MaskingPolicyRequest maskingPolicyRequest) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /masking/policy with {}", userInfo, maskingPolicyRequest);
        try {
            // The list is returned as the service gives it; IllegalArgumentException or
            // AccServerException from the query gives 400.
            List<MaskingPolicyResponse> result = maskingService.getMaskingPolicies(maskingPolicyRequest);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Updates the monitoring settings and, only when the enabled flag actually changes, starts or
    // stops the supporting containers and exporters before recording an event.
    @POST
    @Path("monitoring")
    @ApiOperation("Updates Monitoring setting parameters")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateMonitoringParams(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull @Valid MonitoringSettingParamsUpdateRequest updateRequest) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST v1/settings/masking with {}", userInfo, updateRequest);
        try {
            // Read before updateMonitoringParams on purpose: read after the save, the stored flag
            // would always match the request and manageDockerContainers would never run.
            Object isCheckedBefore = settingsService.getProperty("monitoring_is_enabled",
                    Boolean.class);
            // Saving happens before any container work, so the stored flag already shows the new
            // state while containers are being started or stopped.
            settingsService.updateMonitoringParams(updateRequest);
            // For example, stored true and requested false differ, so
            // manageDockerContainers(false) stops the exporters and then the containers; stored
            // true and requested true are equal and nothing is started or stopped.
            if (!isCheckedBefore.equals(updateRequest.getIsEnabled())) {
                // Blocks until the container and exporter work finishes, because
                // manageDockerContainers waits on each step; the event and the 200 response come
                // only after that.
                manageDockerContainers(updateRequest.getIsEnabled());
            }
            // The event body is re-read through retrieveMonitoringParams after the save and after
            // any container changes.
            sendEvent("Monitoring parameters", settingsService::retrieveMonitoringParams, userInfo);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns the stored monitoring settings as a MonitoringParameters object; NotFoundException
    // gives 404, anything else 500.
    @GET
    @Path("monitoring")
    @ApiOperation(
            value = "Retrieves saved Monitoring settings parameters",
            notes = "Returns the value associated with given name from the table 'properties'"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = String.class),
            @ApiResponse(code = 404, message = "No value was found for given name"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getMonitoringParams(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User '{}' call API: GET v1/settings/monitoring", userInfo);
        try {
            // The service assembles the whole group; no masking or other change is applied here
            // before returning it.
            MonitoringParameters params = settingsService.retrieveMonitoringParams();
            return Response.ok(params).build();
        } catch (NotFoundException e) {
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Switches the application run mode to the type carried in the body; only runModeService is
    // called and no event is recorded.
    @POST
    @Path("app_run_mode")
    @ApiOperation("Updates Application run mode")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateCloudCentricParams(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull @Valid AppRunTypeUpdateRequest updateRequest) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST v1/settings/app_run_mode with {}", userInfo, updateRequest);
        try {
            // IllegalArgumentException or AccServerException from the switch gives 400 with its
            // message; a normal return gives 200 with no body.
            runModeService.setAppRunMode(updateRequest.getAppRunType());
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

     // Creates or updates the AWS settings and records an event whose body is re-read from the
     // service; the response carries no body.
     @POST
    @Path("aws")
    @ApiOperation("Updates AWS setting parameters")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createOrUpdateAwsParams(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull @Valid AwsSettingParamsUpdateRequest updateRequest) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST v1/settings/aws with {}", userInfo, updateRequest);
        try {
            // If this throws, the handler leaves before the event is built.
            settingsService.createOrUpdateAwsParams(updateRequest);
            // Supplier.get cannot throw checked exceptions, so the lambda logs any exception from
            // retrieveAwsParams and rethrows it wrapped in RuntimeException. That wrapper is
            // neither of the 400 types below, so such a failure ends in the 500 branch even though
            // the settings were saved.
            sendEvent("AWS parameters", () -> {
                try {
                    return settingsService.retrieveAwsParams();
                } catch (Exception e) {
                    // Logged at warn here with the cause attached, before the wrapper is rethrown
                    // and logged again by the outer catch.
                    logger.warn("Error during sending event to UsageMate", e);
                    throw new RuntimeException(e);
                }
            }, userInfo);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

     // Returns the stored AWS settings with both key fields masked before they leave the server.
     @GET
    @Path("aws")
    @ApiOperation(
            value = "Retrieves saved AWS settings parameters",
            notes = "Returns the value associated with given name from the table 'properties'"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = String.class),
            @ApiResponse(code = 404, message = "No value was found for given name"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getAwsParams(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User '{}' call API: GET v1/settings/aws", userInfo);
        try {
            // The masking below changes the fields of the object returned here before it is
            // serialized.
            AwsParameters params = settingsService.retrieveAwsParams();
            // A non-blank access key is replaced by a fixed string of asterisks, so the stored key
            // is not returned; a null, empty or whitespace-only key is left as it is, so the
            // client can still see whether a key is set. For example an empty accessKey stays
            // empty, while any real key comes back as the mask.
            if (StringUtils.isNotBlank(params.getAccessKey())) {
                params.setAccessKey("************");
            }
            // Same rule for the secret key; each field is checked on its own, so one can come back
            // masked while the other stays blank.
            if (StringUtils.isNotBlank(params.getSecretKey())) {
                params.setSecretKey("************");
            }
            return Response.ok(params).build();
        } catch (NotFoundException e) {
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Saves the statistic settings and records an event; IllegalArgumentException and
    // AccServerException give 400, anything else 500.
    @POST
    @Path("statistic")
    @ApiOperation("Updates Statistic setting parameters")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateStatisticParams(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull @Valid StatisticSettingParamsUpdateRequest updateRequest) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST v1/settings/statistic with {}", userInfo, updateRequest);
        try {
            // If the save throws, the handler leaves before sendEvent runs.
            settingsService.updateStatisticParams(updateRequest);
            // The event body is re-read through retrieveStatisticParams after the save.
            sendEvent("Statistic parameters", settingsService::retrieveStatisticParams, userInfo);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns the stored statistic settings; NotFoundException from the service gives 404 and any
    // other failure 500.
    @GET
    @ApiOperation(value = "Returns Statistic setting parameters")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Path("statistic")
    public Response getStatisticSettings(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User '{}' call API: GET v1/settings/statistic", userInfo);
        try {
            // Returned unchanged as the response entity.
            StatisticParameters params = settingsService.retrieveStatisticParams();
            return Response.ok(params).build();
        } catch (NotFoundException e) {
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns the stored NFS access restriction settings; NotFoundException gives 404, anything
    // else 500.
    @GET
    @Path("nfs")
    @ApiOperation(
            value = "Retrieves saved restrict NFS access by IP parameter",
            notes = "Returns the value associated with given name from the table 'properties'"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = String.class),
            @ApiResponse(code = 404, message = "No value was found for given name"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getNfsAccessParams(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User '{}' call API: GET v1/settings/nfs", userInfo);
        try {
            // Returned unchanged; no field is masked here, unlike the AWS and proxy reads.
            NfsAccessParameters params = settingsService.retrieveNfsAccessParams();
            return Response.ok(params).build();
        } catch (NotFoundException e) {
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Saves the NFS access restriction settings and records an event; IllegalArgumentException and
    // AccServerException give 400, anything else 500.
    @POST
    @Path("nfs")
    @ApiOperation(
            value = "Updates saved restrict NFS access by IP parameter"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateNfsAccessParams(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull @Valid NfsAccessParamsUpdateRequest updateRequest) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST v1/settings/nfs with {}", userInfo, updateRequest);
        try {
            // Runs before the event, so a rejected update records no event.
            settingsService.updateNfsAccessParams(updateRequest);
            // The event body is re-read through retrieveNfsAccessParams after the save.
            sendEvent("Nfs access parameters", settingsService::retrieveNfsAccessParams, userInfo);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Reports whether dual IP mode is on; NotFoundException from the service gives 404, anything
    // else 500.
    @GET
    @Path("is_dual_ip_mode_activated")
    @ApiOperation(
            value = "Retrieves whether dual ip mode is activated or disabled",
            notes = "Returns the value associated with given name from the table 'properties'"
    )
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = String.class),
            @ApiResponse(code = 404, message = "No value was found for given name"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response isDualIpModeActivated(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User '{}' call API: GET v1/settings/is_dual_ip_mode_activated", userInfo);
        try {
            // The service's answer is returned directly as the entity, without a wrapper object.
            return Response.ok(settingsService.isDualIpModeActivated()).build();
        } catch (NotFoundException e) {
            return Response.status(Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Saves the ZFS pool utilization parameters; unlike most other updates here, no event is
    // recorded. IllegalArgumentException and AccServerException give 400, anything else 500.
    @POST
    @Path("pools_utilization")
    @ApiOperation("Updates ZFS Pools utilization settings parameters")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updatePoolsUtilizationParams(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull @Valid ZfsPoolUtilizationParams params) {

        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST v1/settings/pools_utilization with {}", userInfo, params);
        try {
            // The validated request is handed to the service as received, with no change made
            // here.
            settingsService.updatePoolsUtilizationParams(params);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Reads the proxy settings and masks a non-blank password the same way the AWS keys are
    // masked. Every failure, whatever its type, is answered with 400 and an ErrorRepresentation,
    // while the stack trace is still logged at error.
    @GET
    @Path("proxy")
    @ApiOperation(value = "Retrieves Http Proxy parameters")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = String.class, responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getHttpProxyParameters(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {
        try {
            // The object returned here is changed in place by the masking below before it is
            // serialized.
            HttpProxyParameters httpProxyParameters = settingsService.retrieveHttpProxyParameters();
            // Only a non-blank password is replaced; a null or blank password is returned as it
            // is, so the client can tell whether one is set.
            if (StringUtils.isNotBlank(httpProxyParameters.getPassword())) {
                httpProxyParameters.setPassword("************");
            }
            return Response.ok(httpProxyParameters).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // Saves the proxy settings and returns the object the service hands back, not the request,
    // with its password masked; as in the read handler, every failure becomes 400.
    @POST
    @Path("proxy")
    @ApiOperation(value = "Saves Http Proxy parameters")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = String.class, responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response setHttpProxyParameters(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull @Valid HttpProxyParameters httpProxyParameters
    ) {
        try {
            // The saved object comes from the service's return value, so it reflects whatever the
            // service stored rather than the raw request.
            HttpProxyParameters httpProxyParametersSaved = settingsService.createOrUpdateHttpProxyParameters(httpProxyParameters);
            // A non-blank password never appears in the response: it is either masked here or was
            // blank already.
            if (StringUtils.isNotBlank(httpProxyParametersSaved.getPassword())) {
                httpProxyParametersSaved.setPassword("************");
            }
            return Response.ok(httpProxyParametersSaved).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // Tests the proxy described in the body without saving it; a normal return gives 200 with no
    // body and any failure gives 400 with its message.
    @POST
    @Path("testProxy")
    @ApiOperation(value = "Saves Http Proxy parameters")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = String.class, responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response testHttpProxyParameters(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull @Valid HttpProxyParameters httpProxyParameters
    ) {
        try {
            // Enabled is set to true on the request object before the test, so the service always
            // receives an enabled configuration, whatever the client sent.
            httpProxyParameters.setEnabled(true);
            // Only the test call runs; no save happens and no event is recorded.
            settingsService.testProxyParameters(httpProxyParameters);
            return Response.ok().build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // Wraps the stored lock type in MysqlSnapshotLockParameters, so the JSON body is an object
    // holding the enum rather than a bare value; any failure gives 400.
    @GET
    @Path("mysql_snapshot_lock_type")
    @ApiOperation(value = "Retrieves mysql snapshot lock type parameters")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = MysqlSnapshotLockParameters.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getMysqlSnapshotLockParameters(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {
        try {
            // The service returns the enum value itself; the wrapper is built just below.
            MysqlSnapshotLockType mysqlSnapshotLockType = settingsService.retrieveMysqlSnapshotLockType();
            // The wrapper is created per request from the value just read.
            return Response.ok(new MysqlSnapshotLockParameters(mysqlSnapshotLockType)).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // Saves only the lock type taken from the validated body and echoes the body back; any failure
    // gives 400 with its message.
    @POST
    @Path("mysql_snapshot_lock_type")
    @ApiOperation(value = "Saves mysql snapshot lock type parameters")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = MysqlSnapshotLockParameters.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response setMysqlSnapshotLockParameters(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull @Valid MysqlSnapshotLockParameters mysqlSnapshotLockParameters) {
        try {
            // Only the lock type field is passed on; the rest of the body plays no part in the
            // save.
            settingsService.createOrUpdateMysqlSnapshotLockType(mysqlSnapshotLockParameters.getMysqlSnapshotLockType());
            // The request object is returned as sent, not a value re-read from the service.
            return Response.ok(mysqlSnapshotLockParameters).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // Wraps the stored ZFS sync type in ZfsSyncParameters for the JSON body; any failure gives
    // 400.
    @GET
    @Path("zfs_sync")
    @ApiOperation(value = "Retrieves zfs sync parameters")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = ZfsSyncParameters.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getZfsSyncParameters(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {
        try {
            // The service returns the enum value, which is wrapped just below.
            ZfsSyncType zfsSyncType = settingsService.retrieveZfsSyncType();
            return Response.ok(new ZfsSyncParameters(zfsSyncType)).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // Saves only the sync type from the validated body and echoes the body back; any failure gives
    // 400 with its message.
    @POST
    @Path("zfs_sync")
    @ApiOperation(value = "Saves zfs sync parameters")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = ZfsSyncParameters.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response setZfsSyncParameters(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull @Valid ZfsSyncParameters zfsSyncParameters) {
        try {
            // The request object is returned as sent once the save returns without throwing.
            settingsService.createOrUpdateZfsSyncType(zfsSyncParameters.getZfsSyncType());
            return Response.ok(zfsSyncParameters).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // Builds and hands over an INFO event of component SYSTEM_PARAMETERS and action
    // SYNCHRONIZATION for one settings group, with name as its subject and userInfo in both user
    // fields. The body is produced by the caller's supplier, which usually re-reads the saved
    // settings, and it is fetched only when events are enabled.
    private void sendEvent(String name, Supplier<Object> bodyProvider, String userInfo) {
        // The flag is read again on every call; the third argument, true, is the default value
        // handed to getProperty.
        boolean sendEvents = settingsService.getProperty("send_events_to_usage_mate", Boolean.class, true);
        // Returning before bodyProvider is called means the settings are not re-read at all when
        // events are off.
        if (!sendEvents) {
            return;
        }

        // With name SMTP parameters, MessageFormat turns the doubled quotes into single literal
        // quotes and gives: The system parameter 'SMTP parameters' were successfully updated.
        Event event = new Event(
                MessageFormat.format("The system parameter ''{0}'' were successfully updated", name),
                EventSeverity.INFO,
                ComponentType.SYSTEM_PARAMETERS,
                EventAction.SYNCHRONIZATION, name, EventAction.UPDATE_SYS_PARAMS.name(),
                userInfo, userInfo
        );

        // bodyProvider.get() runs here, after the caller's save, so the body shows the state after
        // the change; anything it or createEvent throws reaches the calling handler's catch
        // blocks.
        eventService.createEvent(event, bodyProvider.get());
    }

    // Same as the Supplier overload, but for advanced parameter templates, whose body depends on a
    // VdbType; the function is called with vdbType and userInfo as its two arguments.
    private void sendEvent(String name, BiFunction<VdbType, Object, Object> bodyProvider, VdbType vdbType, String userInfo) {
        // Same flag check as in the other overload, made before any body is built.
        boolean sendEvents = settingsService.getProperty("send_events_to_usage_mate", Boolean.class, true);
        if (!sendEvents) {
            return;
        }

        Event event = new Event(
                MessageFormat.format("The system parameter ''{0}'' were successfully updated", name),
                EventSeverity.INFO,
                ComponentType.SYSTEM_PARAMETERS,
                EventAction.SYNCHRONIZATION, name, EventAction.UPDATE_SYS_PARAMS.name(),
                userInfo, userInfo
        );

        // userInfo is passed as the second, Object-typed argument; the lambdas used by the
        // template handlers ignore both arguments and capture vdbType themselves.
        eventService.createEvent(event, bodyProvider.apply(vdbType, userInfo));
    }

    // Starts or stops the monitoring support synchronously: each service call returns a future,
    // and get() blocks until it finishes. A failed step is logged and does not stop the next step
    // or reach the caller, so the monitoring update still answers 200.
    private void manageDockerContainers(boolean toStart) {
        // true means monitoring was just enabled; false means it was just disabled.
        if (toStart) {
            try {
                // On start, the metric containers are created and started first, and only then are
                // exporters started for the running VDBs.
                dockerService.createAndStartMetricContainers().get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error("Could not wait for creation and starting metric containers due to exception", e);
            }

            // Runs even if the container step above failed, because that failure was only logged.
            try {
                vdbService.startDbExporterForRunningVdbs().get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error("Could not wait for the creation and starting db exporters for running VDBs due to exception", e);
            }
        } else {
            // Stopping runs in the reverse order of starting: the exporters for the running VDBs
            // are stopped first.
            try {
                vdbService.stopDbExporterForRunningVdbs().get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error("Could not wait for stopping db exporters upon running Vdbs", e);
            }

            // The metric containers are stopped and removed last, after the exporters, and this
            // runs even if stopping the exporters failed.
            try {
                dockerService.stopAndRemoveMetricContainers().get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error("Could not wait for stopping/removing metric containers due to exception", e);
            }
        }
    }

}
