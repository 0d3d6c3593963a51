/*
 * Serves application logs over REST: the latest general log as text, a sortable list of log files,
 * a download of one file by name, and per-object (GI or VDB) log history. Every handler delegates
 * to LogService and maps NotFoundException to 404 and AccServerException to 400. The history
 * endpoints also pass LogService the auth info obtained by parsing the bearer token, instead of
 * only a user string. Before any lookup, downloads restrict the path segment to a single plain
 * file name.
 */
package com.valnetra.server.resources;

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

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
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
@SwaggerDefinition(tags = @Tag(name = "Log", description = "Operations with application logs"))
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LogResource {
    private static final Logger logger = LoggerFactory.getLogger(LogResource.class);
    private final AuthenticationService authenticationService;
    private final LogService logService;

    @Inject
    public LogResource(AuthenticationService authenticationService, LogService logService) {
        this.authenticationService = authenticationService;
        this.logService = logService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    /**
     * Success is text/plain, but the error branches set the type to JSON explicitly so the
     * ErrorRepresentation body is serialised as JSON and not written as text.
     */
    @GET
    @Path("last")
    @Produces(value = MediaType.TEXT_PLAIN)
    @ApiOperation(value = "Returns last general log of the application",
            notes = "The response will include the log text as a string")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = String.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Last logs were not found", response = ErrorRepresentation.class)            
    })
    public Response showLastLog(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token
    ) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /log/last", userInfo);        
        try {
            return Response.ok(logService.getLastLog(), MediaType.TEXT_PLAIN).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());            
            return Response.status(Response.Status.BAD_REQUEST)
        			.type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // Remaining failures become 500 with only the exception message as the body.
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * The column and order query values are passed to LogService unchecked; the service decides
     * what they mean and signals bad values through AccServerException, which maps to 400.
     */
    @GET
    @Path("listFiles")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieves general log files list",
            notes = "The response will include a list of log files names")
    @ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success", response = LogFileShort.class, responseContainer = "List"),
			@ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
			@ApiResponse(code = 403, message = "Request could not be authenticated") }) 
    public Response getLogFilesList(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "By which property to sort the list (file, timestamp)", example = "file")
            @QueryParam("column") String column,
            @ApiParam(value = "Whether to sort in ascending or descending order (asc, desc). Null - same as asc", example = "asc")
            @QueryParam("order") String order

    ) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /log/listFiles", userInfo);        
        try {
            List<LogFileShort> logFilenamesList = logService.getLogFilenamesList(column, order);
            logger.debug("Response: {}", logFilenamesList);
            return Response.ok(logFilenamesList).build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
					.entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
					.build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Returns the file under an attachment Content-Disposition. A name that fails the plain-name
     * check is reported as 404, the same as a file that does not exist.
     */
    @GET
    @Path("download/{filename}")
    @Produces(value = "application/zip")
    @ApiOperation(value = "Download a specific log file", notes = "The response will include a download link to the zipped file")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Log file was not found", response = ErrorRepresentation.class)
    })  
    public Response downloadLogs(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "Name of a specific log file. All the names can be fetched using GET: v1/log/listFiles", required = true)
            @NotBlank @PathParam("filename") String filename
    ) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /log/download with filename = ''{}''", userInfo, filename);
        try {
            // This check runs before LogService sees the name, so separators, roots and dot
            // segments never reach the file lookup.
            if (!isPlainFileName(filename)) {
                throw new NotFoundException(MessageFormat.format("Log file ''{0}'' was not found", filename));
            }
            // MessageFormat wraps the name in double quotes, so "app.log" yields attachment;
            // filename="app.log".
            return Response.ok(logService.getLogFile(filename))
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            MessageFormat.format("attachment; filename=\"{0}\"", filename))
                    .build();
        } catch (NotFoundException e) {
        	logger.warn(e.getMessage());
			return Response.status(Response.Status.NOT_FOUND)
        			.type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (AccServerException e) {
        	logger.warn(e.getMessage());            
			return Response.status(Response.Status.BAD_REQUEST)
        			.type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
        	logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Accepts a name only if it parses as one relative path element that prints back unchanged.
     * "app.log" passes; "../x" has two elements and "/etc" has a root, so both fail. "a/" is
     * rewritten to "a" by the parser, so the equality test rejects it. "." and ".." are single
     * elements and are excluded explicitly.
     */
    private static boolean isPlainFileName(String filename) {
        try {
            java.nio.file.Path name = Paths.get(filename);
            return name.getRoot() == null && name.getNameCount() == 1
                    && filename.equals(name.toString())
                    && !".".equals(filename) && !"..".equals(filename);
        } catch (InvalidPathException e) {
            // A string that the platform cannot parse as a path, for example one with a NUL
            // character, is treated as not plain instead of propagating.
            return false;
        }
    }

    /**
     * Returns either the list of logs or only the last log with its content, chosen by the method
     * query value.
     */
    @GET
    @Path("history/{object_id}/list")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns volume (GI or VDB) logs",
            notes = "The response will include a list of log files without contents or the last log including the content")
    @ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success", response = String.class),
			@ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
			@ApiResponse(code = 403, message = "Request could not be authenticated"), 
			@ApiResponse(code = 404, message = "LVM log is empty", response = ErrorRepresentation.class) })
    public Response getObjectLogs(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "Id of the Volume (GI or VDB).\n" +
                    "The ID for GI is generated during call POST: v1/databases/src_dbs/volume .\n" +
                    "The ID for VDB is generated during call POST: v1/vdb .\n" +
                    "All ID's with their corresponding GI can be fetched using GET: v1/databases/src_dbs.\n" +
                    "All ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree",required = true, example = "00000017")
            @NotBlank @PathParam("object_id") String objectId,
            @ApiParam(name = "method", value = "Which logs to fetch", defaultValue = "last", allowableValues = "last,all", example = "last")
            @NotNull @QueryParam("method") String method
    ) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /lvm/logs with objectId = ''{}''", userInfo, objectId);
        try {
            LogSearchingMethodEnum logSearchingTypeEnum = null;
            try {
                // Parsing is case-insensitive, so "Last" becomes LAST. It sits inside the inner
                // try, so a null or unknown value ends up as AccServerException "Invalid log
                // searching method" and then a 400.
                logSearchingTypeEnum = LogSearchingMethodEnum.valueOf(method.toUpperCase());
            } catch (Exception ex) {
                throw new AccServerException("Invalid log searching method", ex);
            }
            // The token is parsed again into auth info for the service, separately from the
            // userInfo string used only for logging.
            List<LogHistory> logHistory = logService.getLogHistory(objectId, logSearchingTypeEnum, 
            		authenticationService.getAuthInfo(authenticationService.parseBearerToken(token)));
            logger.debug("Response: {}", logHistory);
            return Response.ok(logHistory).build();
        } catch (AccServerException e) {
        	logger.error(ExceptionUtils.getStackTrace(e));
            return Response.status(Response.Status.BAD_REQUEST)
					.entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage(), e.getSeverity()))
					.build();
        } catch (Exception e) {
			// Unlike the other endpoints, unexpected exceptions here produce 400, not 500.
			logger.error(ExceptionUtils.getStackTrace(e));
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
					.build();
        } 
    }

    /**
     * Fetches one history entry with its contents by its history id.
     */
    @GET
    @Path("{log_history_id}/history")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Returns a specific volume (GI or VDB) log from history", notes = "The response will include the log contents")
    @ApiResponses(value = {
			@ApiResponse(code = 200, message = "Operation success", response = LogHistory.class),
			@ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
			@ApiResponse(code = 403, message = "Request could not be authenticated"),
			@ApiResponse(code = 404, message = "Object logs were not found for provided log history id", response = ErrorRepresentation.class)
	})
    public Response getObjectLogsByHistoryId(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "ID of the log. All ID's with their corresponding logs can be fetched using GET: v1/log/history/{object_id}/list", required = true)
            @NotBlank @PathParam("log_history_id") String logHistoryId
    ) {
        // The token is parsed inside the try, so failures in parsing or auth lookup come back as
        // 400 responses instead of escaping the method. No caller debug line is logged here.
        try {        	
            LogHistory logHistory = logService.getLogHistoryById(logHistoryId,
            		authenticationService.getAuthInfo(authenticationService.parseBearerToken(token)));
            logger.debug("Response: {}", logHistory);
            return Response.ok(logHistory).build();
        } catch (AccServerException e) {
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
