/*
 * Exposes authenticated REST endpoints under v1/log for reading application logs: the latest log
 * as plain text, a sortable list of log files, one log file as a zip download, and per-object log
 * history records. Each endpoint hands its inputs to LogService and turns exceptions raised inside
 * its try block into HTTP responses. NotFoundException, where caught, maps to 404, and
 * AccServerException maps to 400, both with an ErrorRepresentation body. Other exceptions become
 * 500 in the three file endpoints but 400 in the two history endpoints. The history endpoints also
 * pass the caller's auth info, derived from the bearer token, to the service.
 */
package com.valnetra.server.resources;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import com.valnetra.server.enums.LogSearchingMethodEnum;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.LogHistory;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.LogFileShort;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.LogService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/log")
@Api(tags = "Log")
@SwaggerDefinition(
    tags = {@Tag(name = "Log", description = "Operations with application logs")})
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LogResource {
    // One logger shared by all instances: request details go to debug, expected client errors
    // mostly to warn, and unexpected failures to error with the full stack trace.
    private final static Logger logger = LoggerFactory.getLogger(LogResource.class);
    private final AuthenticationService authenticationService;
    private final LogService logService;

    // Guice supplies both services. The instance holds no other state, so all request data travels
    // through method parameters.
    @Inject
    public LogResource(AuthenticationService authenticationService, LogService logService) {
        this.authenticationService = authenticationService;
        this.logService = logService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    @GET
    @Path("last")
    @Produces(MediaType.TEXT_PLAIN)
    @ApiOperation(value = "Shows last log records")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success", response = File.class),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Last logs were not found", response = ErrorRepresentation.class),
    })
    public Response showLastLog(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {
        // Runs before the try block, so any exception from getUserInfo is not mapped to the error
        // responses below and propagates out of the method.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /log/last", userInfo);

        try {
            // The entity is sent with an explicit text/plain type, matching this method's
            // @Produces.
            return Response.ok(logService.getLastLog(), MediaType.TEXT_PLAIN).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            // The type is switched to JSON so the ErrorRepresentation is not written under the
            // text/plain type this method declares.
            return Response.status(NOT_FOUND)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), e.getMessage()))
                           .build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(BAD_REQUEST)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                           .build();
        } catch (Exception e) {
            // Unexpected failures answer 500 with only the exception message as the body, not an
            // ErrorRepresentation. With no type set, it falls under the method's text/plain.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError()
                           .entity(e.getMessage())
                           .build();
        }
    }

    @GET
    @Path("listFiles")
    @ApiOperation(value = "Retrieves log files list")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success", response = String.class, responseContainer = "List"),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated")
    })
    public Response getLogFilesList(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @QueryParam("column") String column, @QueryParam("order") String order) {
        // As in showLastLog, the identity lookup sits outside the try, so its failures are not
        // mapped here.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /log/listFiles", userInfo);

        try {
            // column and order are passed on as received. When a query parameter is absent, JAX-RS
            // supplies null, and LogService decides how null or unknown values are handled.
            List<LogFileShort> logFilenamesList = logService.getLogFilenamesList(column, order);
            logger.debug("Response: {}", logFilenamesList);
            return Response.ok(logFilenamesList)
                    .build();
        } catch (AccServerException e) {
            // There is no NotFoundException branch here, so a NotFoundException from the service
            // reaches the generic 500 handler instead of becoming 404.
            logger.warn(e.getMessage());
            return Response.status(BAD_REQUEST)
                           .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                           .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError()
                           .entity(e.getMessage())
                           .build();
        }
    }

    @GET
    @Path("download/{filename}")
    @Produces("application/zip")
    @ApiOperation(value = "Returns archive with log")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success"),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated"),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Log file was not found", response = ErrorRepresentation.class)
    })
    public Response downloadLogs(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "Provides the name of log file", required = true) @NotBlank @PathParam("filename") String filename) {
        // As in the other endpoints, a failure in getUserInfo is not caught below.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /log/download with filename = ''{}''", userInfo, filename);

        try {
            // The service result becomes the zip body, and Content-Disposition marks it as a
            // download named after the path segment. For example, filename app-logs.zip yields the
            // header attachment; filename="app-logs.zip".
            return Response.ok(logService.getLogFile(filename))
                           .header(HttpHeaders.CONTENT_DISPOSITION, MessageFormat.format("attachment; filename=\"{0}\"", filename))
                           .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            // The JSON type is set explicitly because this method otherwise produces
            // application/zip.
            return Response.status(NOT_FOUND)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(new ErrorRepresentation(NOT_FOUND.getStatusCode(), e.getMessage()))
                           .build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(BAD_REQUEST)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                           .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // Any other exception gives 500 with the bare message as its body.
            return Response.serverError()
                           .entity(e.getMessage())
                           .build();
        }
    }

    @GET
    @Path("history/{object_id}/list")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns Object logs", notes = "Returns history logs (logs content is not included) by object id (volume id, vdb, rman gi)")
    @ApiResponses({
        @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success", response = String.class),
        @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
        @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated"),
        @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "LVM log is empty", response = ErrorRepresentation.class)
    })
    public Response getObjectLogs(
        @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
        @HeaderParam(HttpHeaders.AUTHORIZATION)
            String token,
        @ApiParam(value = "Represents volume ID which can belong to either Rman GI or VDB", required = true)
        @NotBlank
        @PathParam("object_id")
            String objectId,
        @ApiParam(name = "method",
                  value = "The method of log searching",
                  defaultValue = "last",
                  allowableValues = "last,all",
                  example = "last")
        @NotNull
        @QueryParam("method")
            String method) {
        // Resolved outside the try, so failures here bypass the 400 handlers below.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/logs with objectId = ''{}''", userInfo, objectId);

        try {
            LogSearchingMethodEnum logSearchingTypeEnum;
            try {
                // The text is upper-cased before lookup, so "last" and "LAST" both resolve to the
                // constant named LAST. A null method throws NullPointerException and an unknown
                // name throws IllegalArgumentException. The inner catch wraps either one in
                // AccServerException, which the outer handler answers with 400.
                logSearchingTypeEnum = LogSearchingMethodEnum.valueOf(method.toUpperCase());
            } catch (Exception e) {
                throw new AccServerException("Invalid log searching method", e);
            }
            // The bearer token is parsed and turned into auth info inside the try, so failures
            // there are also answered with 400. The service receives the object id, the parsed
            // search method and that auth info.
            List<LogHistory> logHistory = logService.getLogHistory(
                objectId,
                logSearchingTypeEnum,
                authenticationService.getAuthInfo(authenticationService.parseBearerToken(token)));
            logger.debug("Response: {}", logHistory);
            return Response.ok(logHistory)
                           .build();
        } catch (AccServerException e) {
            // Unlike the file endpoints, an AccServerException here is logged at error level with
            // its stack trace, and its severity is copied into the error body.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                           .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage(), e.getSeverity()))
                           .build();
        } catch (Exception e) {
            // Any other exception also yields 400 rather than 500, with its message wrapped in an
            // ErrorRepresentation.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                           .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                           .build();
        }
    }

    @GET
    @Path("{log_history_id}/history")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns Object logs by log history id", notes = "Returns history logs (including the log content) by log history ")
    @ApiResponses({
        @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success", response = String.class),
        @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
        @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated"),
        @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Object logs were not found for provided log history id", response = ErrorRepresentation.class)
    })
    public Response getObjectLogsByHistoryId(
        @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
        @HeaderParam(HttpHeaders.AUTHORIZATION)
            String token,
        @ApiParam(value = "ID of Log entry in H2 database", required = true) @NotBlank @PathParam("log_history_id") String logHistoryId) {
        // This endpoint makes no getUserInfo call and logs no request line. Every step, including
        // token parsing, runs inside the try, so any failure becomes a 400 response.
        try {
            LogHistory logHistory = logService.getLogHistoryById(logHistoryId,
                authenticationService.getAuthInfo(authenticationService.parseBearerToken(token)));
            logger.debug("Response: {}", logHistory);
            return Response.ok(logHistory)
                           .build();
        } catch (AccServerException e) {
            // AccServerException keeps its severity in the body, while the generic branch below
            // sends only the code and the message.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                           .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage(), e.getSeverity()))
                           .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
                           .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                           .build();
        }
    }
}
