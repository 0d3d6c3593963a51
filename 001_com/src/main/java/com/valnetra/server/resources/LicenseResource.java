/*
 * Exposes the application license over REST: reading the current license, obtaining a free or
 * AWS-marketplace license from a request body, and replacing the license with an uploaded
 * certificate file. Each endpoint first resolves the caller from the bearer token through
 * AuthenticationService, then delegates to LicenseService and maps its outcome to an HTTP status.
 * LicenseException and, for uploads, IllegalArgumentException become 400; any other exception
 * becomes 500. Only the update path records an audit Event through EventService, for both success
 * and failure.
 */
package com.valnetra.server.resources;

import com.valnetra.server.enums.ComponentType;
import com.valnetra.server.enums.EventAction;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.exceptions.LicenseException;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.LicenseUI;
import com.valnetra.server.model.representation.request.GetAwsLicenseRequest;
import com.valnetra.server.model.representation.request.GetFreeLicenseRequest;
import com.valnetra.server.model.representation.response.LoginResponse;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.EventService;
import com.valnetra.server.services.LicenseService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Throwables;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.io.InputStream;
import java.text.MessageFormat;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/license")
@Api(tags = "License")
@SwaggerDefinition(tags = @Tag(name = "License", description = "Operations with License"))
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces(MediaType.APPLICATION_JSON)
public class LicenseResource {
    private static final Logger logger = LoggerFactory.getLogger(LicenseResource.class);

    private final AuthenticationService authenticationService;
    private final LicenseService licenseService;
    private final EventService eventService;

    /**
     * The three services arrive by constructor injection and are held in final fields, so each
     * instance shares the same collaborators for every request.
     */
    @Inject
    public LicenseResource(AuthenticationService authenticationService, LicenseService licenseService,
                           EventService eventService) {
        this.authenticationService = authenticationService;
        this.licenseService = licenseService;
        this.eventService = eventService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    @GET
    @ApiOperation(value = "Returns license", notes = "Returns current application license")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = LicenseUI.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getLicense(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {
        // Called outside the try block, so any exception thrown while resolving the caller is not
        // turned into a 500 by the catch below.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /license", userInfo);
        try {
            LicenseUI license = licenseService.getLicenseUi();
            logger.debug("Response: {}", license);
            return Response.ok(license).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // Unlike the other endpoints, this one returns the full stack trace as a plain string
            // body rather than an ErrorRepresentation.
            return Response.serverError().entity(Throwables.getStackTraceAsString(e)).build();
        }
    }

    @POST
    @Path("/free")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns free License for new installation", notes = "GetFreeLicenseRequest shouldn't be empty")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = LoginResponse.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getFreeLicenseInfo(
            @ApiParam(value = "Authorization header containing 'Bearer' token", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @Valid GetFreeLicenseRequest getFreeLicenseRequest) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /license/free with {}", userInfo, getFreeLicenseRequest);
        try {
            LicenseUI license = licenseService.getFreeLicense(getFreeLicenseRequest);
            logger.debug("Response: {}", license);
            return Response.ok(license).build();
        } catch (LicenseException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(
                    new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            e.getCause().toString().replace(LicenseException.class.getName() + ": ", ""))).build();
        } catch (Exception e) {
            logger.error("Error: {}", ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(new ErrorRepresentation(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Error: " + e.getMessage())).build();
        }
    }

    /**
     * Takes the certificate as the multipart part named "file" and reads the whole stream into
     * memory before any check.
     */
    @POST
    @Path("update")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @ApiOperation(value = "Updates client License", notes = "Updates client License with provided Base64 encoded certificate")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "License updated"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response updateLicense(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @FormDataParam("file") InputStream certificateFileStream) {
        Response response;
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User '{}' call API: POST /license/update", userInfo);
        logger.debug("Request: {}", certificateFileStream);
        try {
            byte[] certificateBytes = IOUtils.toByteArray(certificateFileStream);
            // An empty upload is raised as IllegalArgumentException so it takes the same 400
            // branch and failure-event path as a service-side LicenseException.
            if (certificateBytes.length == 0) {
                throw new IllegalArgumentException("Certificate body is empty");
            }
            // The success event is recorded only after updateLicense returns, so a failed update
            // never logs a COMPLETE event.
            licenseService.updateLicense(certificateBytes);
            response = Response.ok().build();
            // The event object id is the stream object's hashCode as a string, not a value derived
            // from the certificate bytes.
            buildSuccessEvent(userInfo, this.getClass().getSimpleName(),
                    String.valueOf(certificateFileStream.hashCode()));
        } catch (IllegalArgumentException | LicenseException e) {
            logger.error(e.getMessage());
            response = Response.status(Response.Status.BAD_REQUEST).entity(
                    new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            e.getMessage())).build();
            buildFailEvent(e.getMessage(), userInfo, this.getClass().getSimpleName(),
                    String.valueOf(certificateFileStream.hashCode()));
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            response = Response.serverError().entity(new ErrorRepresentation(Response.Status.
                    INTERNAL_SERVER_ERROR.getStatusCode(), Throwables.getStackTraceAsString(e))).build();
            buildFailEvent(e.getMessage(), userInfo, this.getClass().getSimpleName(),
                    String.valueOf(certificateFileStream.hashCode()));
        }
        return response;
    }

    /**
     * Mirrors the free-license endpoint, except that a LicenseException's own message is returned
     * directly instead of its cause's text.
     */
    @POST
    @Path("/aws")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns License for new AWS marketplace installation", notes = "GetAwsLicenseRequest shouldn't be empty")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = LicenseUI.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response sentAwsLicenseInfo(
            @ApiParam(value = "Authorization header containing 'Bearer' token", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @Valid GetAwsLicenseRequest getAwsLicenseRequest) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /license/aws with {}", userInfo, getAwsLicenseRequest);
        try {
            LicenseUI license = licenseService.getAwsLicense(getAwsLicenseRequest);
            logger.debug("Response: {}", license);
            return Response.ok(license).build();
        } catch (LicenseException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(
                    new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            e.getMessage())).build();
        } catch (Exception e) {
            logger.error("Error: {}", ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(new ErrorRepresentation(
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Error: " + e.getMessage())).build();
        }
    }

    /**
     * Records an INFO, LICENSE, SYNCHRONIZATION event whose status text is the COMPLETE constant's
     * name.
     */
    private void buildSuccessEvent(String userInfo, String object, String objectId) {
        eventService.createEvent(new Event("Service license was successfully updated",
                EventSeverity.INFO, ComponentType.LICENSE, EventAction.SYNCHRONIZATION, object,
                BroadcastMessage.Status.COMPLETE.name(), userInfo, objectId));
    }

    /**
     * In MessageFormat the doubled quotes produce literal single quotes, so the error "Certificate
     * body is empty" becomes "Failed to update service license due to 'Certificate body is
     * empty'". The error is passed as an argument, so braces inside it are not parsed as
     * placeholders.
     */
    private void buildFailEvent(String error, String userInfo, String object, String objectId) {
        eventService.createEvent(new Event(
                MessageFormat.format("Failed to update service license due to ''{0}''", error),
                EventSeverity.ERROR, ComponentType.LICENSE, EventAction.SYNCHRONIZATION, object,
                BroadcastMessage.Status.FAIL.name(), userInfo, objectId));
    }
}
