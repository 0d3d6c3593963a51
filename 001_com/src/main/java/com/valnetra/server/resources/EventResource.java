/*
 * Serves application events over REST: listing them by named period or date range, exporting them
 * as a downloadable file, and generating test events. Each handler resolves a user string from the
 * bearer token for its debug log. Then, inside its try, it parses the token into AuthInfo where
 * needed and passes it with the request values to EventService, or to SystemUtils for generation.
 * All four handlers share one error mapping. AccServerException becomes a 400 with a JSON
 * ErrorRepresentation, and any other exception becomes a 500 whose body is only the exception
 * message.
 */
package com.valnetra.server.resources;

import com.valnetra.server.enums.EventDownloadFileTypeEnum;
import com.valnetra.server.enums.TimePeriodEnum;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.EventService;
import com.valnetra.server.utils.SystemUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/events")
@Api(tags = {"Events"})
@SwaggerDefinition(tags = {
        @Tag(name = "Events", description = "Operations with application events")
})
@Produces({MediaType.APPLICATION_JSON})
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventResource {
    private static final Logger logger = LoggerFactory.getLogger(EventResource.class);
    // Used both for the log-only user string and for turning the parsed bearer token into
    // AuthInfo.
    private final AuthenticationService authenticationService;
    private final EventService eventService;

    @Inject
    public EventResource(AuthenticationService authenticationService,
                         EventService eventService) {
        this.authenticationService = authenticationService;
        this.eventService = eventService;
        logger.debug("{} created", this.getClass().getSimpleName());
    }

    @GET
    @Path("{period}")
    @ApiOperation("Returns all events for defined period")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = Event.class, responseContainer =
                    "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error",
                    response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getLastEvents(
            @ApiParam(
                    value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            ) @HeaderParam("Authorization") String token,
            @ApiParam(value = "Constants are passed from UI side. Possible values: \"Last 24 hours\", \"Last week\", " +
                    "\"Last month\", \"Last 3 month\"", required = true
            ) @PathParam("period") String period
    ) {
        // The user string feeds only the debug log; the AuthInfo given to the service is rebuilt
        // from the parsed token below.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /events/show", userInfo);
        try {
            // valueOf needs the exact, case-sensitive constant name. An unknown period throws
            // IllegalArgumentException, which is not an AccServerException, so it lands in the 500
            // branch with its message.
            List<Event> lastEvents = eventService.getLastEvents(TimePeriodEnum.valueOf(period), authenticationService.getAuthInfo(
                    authenticationService.parseBearerToken(token)));
            logger.debug("Response: {}", lastEvents);
            return Response.ok(lastEvents).build();
        } catch (AccServerException ex) {
            logger.warn(ex.getMessage());
            // Setting the JSON type explicitly keeps the ErrorRepresentation serialized as JSON
            // whatever the method declares it produces.
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (Exception e) {
            // Unexpected errors log the full stack trace and return the bare message string as the
            // body, not an ErrorRepresentation.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @GET
    @Path("{from_date}/{to_date}")
    @ApiOperation("Returns all events between defined dates")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = Event.class, responseContainer =
                    "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error",
                    response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getLastEventsBetweenDates(
            @ApiParam(
                    value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            ) @HeaderParam("Authorization") String token,
            @ApiParam(value = "Represents the start of date and time for event creation. This value is " +
                    "being assigned by user in DateTime picker", required = true) @NotBlank @PathParam("from_date")
                    String from_date,
            @ApiParam(value = "Represents the end of date and time for event creation. This value is " +
                    "being assigned by user in DateTime picker", required = true) @NotBlank @PathParam("to_date") String
                    to_date
    ) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /events/{}/{}", userInfo, from_date, to_date);
        try {
            // The date strings are passed on unparsed, so parsing and range checks happen inside
            // EventService. Only an AccServerException thrown from there maps to 400.
            List<Event> eventsBetweenDates = eventService.getEventsBetweenDates(from_date, to_date,
                    authenticationService.getAuthInfo(authenticationService.parseBearerToken(token)));
            logger.debug("Response: {}", eventsBetweenDates);
            return Response.ok(eventsBetweenDates).build();
        } catch (AccServerException ex) {
            logger.warn(ex.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }
    @POST
    @Path("test_generate/{from_date}/{to_date}")
    @ApiOperation("Generates 1000 random events between defined dates")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error",
                    response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response generateTestEvents(
            @ApiParam(
                    value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            ) @HeaderParam("Authorization") String token,
            @ApiParam(value = "Represents the start of date and time for randomly event creation. It is used only in Swagger",
                    required = true) @NotBlank @PathParam("from_date") String from_date,
            @ApiParam(value = "Represents the end of date and time for randomly event creation. It is used only in Swagger",
                    required = true) @NotBlank @PathParam("to_date") String to_date
    ) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /events/test_generate/{}/{}", userInfo, from_date, to_date);
        try {
            // Hands the raw date strings, a fixed long argument and the event service to
            // SystemUtils. On success the client gets an empty 200 with no body.
            SystemUtils.generateTestEvents(from_date, to_date, 100L, eventService);
            return Response.ok().build();
        } catch (AccServerException ex) {
            logger.warn(ex.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @GET
    @Produces({"application/octet-stream"})
    @Path("download/file")
    @ApiResponses({
            // Two header entries document the two possible filenames; each response sends only one
            // Content-Disposition header.
            @ApiResponse(
                    code = 200, message = "Application Octet Stream", response = byte[].class,
                    responseHeaders = {
                            @ResponseHeader(
                                    name = "Content-Disposition", response = String.class, description = "attachment; filename=events.json"
                            ),
                            @ResponseHeader(
                                    name = "Content-Disposition", response = String.class, description = "attachment; filename=events" +
                                    ".csv")
                    }
            ),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error",
                    response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @ApiOperation("Exports the events to the given file type")
    public Response downloadEvents(@ApiParam(
            value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    ) @HeaderParam("Authorization") String token,
                                   @QueryParam(
                                           "file_type"
                                   ) @ApiParam(
                                           name = "file_type", value = "The type of file for downloading",
                                           defaultValue = "csv",
                                           allowableValues = "csv,json",
                                           example = "csv"
                                   ) String fileType,
                                   @QueryParam("from_date") String fromDate,
                                   @QueryParam("to_date") String toDate,
                                   @QueryParam(
                                           "period"
                                   ) @ApiParam(
                                           defaultValue = "last_24h",
                                           allowableValues = "last_24h, last_week, last_month, last_3month",
                                           example = "last_24h"
                                   ) String period
    ) {
        // As in the other handlers, this lookup is outside the try, so a failure here skips the
        // error mapping below.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /events/download/file", userInfo);
        try {
            EventDownloadFileTypeEnum fileTypeEnum;
            // The nested try turns any valueOf failure into AccServerException. Both an unknown
            // name and a missing file_type, where valueOf(null) throws NullPointerException,
            // therefore reach the 400 branch instead of 500.
            try {
                fileTypeEnum = EventDownloadFileTypeEnum.valueOf(fileType);
            } catch (Exception e) {
                throw new AccServerException("Invalid file type for downloading the events", e);
            }
            // Period stays null when the parameter is absent or empty, and the service then
            // receives only fromDate and toDate to work with. A non-empty but unknown name becomes
            // a 400.
            TimePeriodEnum timePeriodEnum = null;
            if (StringUtils.isNotEmpty(period)) {
                try {
                    timePeriodEnum = TimePeriodEnum.valueOf(period);
                } catch (IllegalArgumentException ex) {
                    throw new AccServerException("Invalid period downloading the events", ex);
                }
            }

            // This method passes period and both dates unchanged; which one takes effect is
            // decided inside downloadEvents.
            byte[] content = eventService.downloadEvents(timePeriodEnum, fromDate, toDate, fileTypeEnum,
                    authenticationService.getAuthInfo(authenticationService.parseBearerToken(token)));
            // The file extension is exactly the enum constant's name, so a constant named csv
            // yields "attachment; filename=events.csv".
            return Response.ok(content, "application/octet-stream")
                    .header("Content-Disposition", "attachment; filename=events." + fileTypeEnum.name())
                    .build();
        } catch (AccServerException ex) {
            logger.warn(ex.getMessage());
            // The explicit JSON type matters here because the method produces
            // application/octet-stream. Without it, the error entity would be negotiated against
            // that media type.
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // The 500 body here is the raw message string, sent under the octet-stream type
            // declared for this method.
            return Response.serverError().entity(e.getMessage()).build();
        }
    }
}
