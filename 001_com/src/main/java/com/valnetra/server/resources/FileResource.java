/*
 * Serves file downloads as raw octet streams: a single named file fetched through FileService, and
 * a zip of diagnostic logs that FileService builds for one volume. Each endpoint resolves the
 * caller from the Authorization header through AuthenticationService, checks its input, then puts
 * the stream the service returns into a 200 response with an attachment Content-Disposition
 * header. Failures inside the try blocks are logged with their full stack trace and answered as
 * 400 with the exception message as plain text.
 */
package com.valnetra.server.resources;

import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.FileService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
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

@Path("v1/")
@Api(tags = {"File"})
@SwaggerDefinition(tags = @Tag(name = "File", description = "File download operations"))
@Produces(MediaType.APPLICATION_OCTET_STREAM)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileResource {

    private static final Logger logger = LoggerFactory.getLogger(FileResource.class);

    private final AuthenticationService authenticationService;
    private final FileService fileService;

    // Guice supplies both services, and the resource keeps no other state, so one instance can
    // serve any number of requests.
    @Inject
    public FileResource(AuthenticationService authenticationService, FileService fileService) {
        this.authenticationService = authenticationService;
        this.fileService = fileService;

        logger.debug("{} created", getClass().getSimpleName());
    }


    @GET
    @Path("/download/{filename}")
    @ApiOperation(value = "Starts file downloading process", notes = "The response will include a stream for a downloaded file")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = InputStream.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response downloadFile(@HeaderParam("Authorization") @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") String token,
                                 @PathParam("filename") @ApiParam(value = "Specifies the name of file to be downloaded. The file should be available under ./DOWNLOADS/", required = true)
                                 String filename) {

        // The user is resolved before the try, so an exception from getUserInfo is not turned into
        // the 400 response below; the value itself is used only in the debug log.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET v1/download/{}", userInfo, filename);

        try {

            // The name is checked before FileService is called, so a rejected name never reaches
            // it; the IllegalArgumentException is caught below and returned as 400 with the text
            // "Invalid file name: " followed by the name.
            if (!isPlainFileName(filename)) {
                throw new IllegalArgumentException("Invalid file name: " + filename);
            }

            InputStream fileStream = fileService.downloadFile(filename);

            // The stream becomes the response entity and is not closed here. The same filename is
            // echoed into the header, and the name check keeps it free of control characters such
            // as CR and LF.
            return Response.ok(fileStream)
                    .header("Content-Disposition", "attachment; filename=\"" + filename + "\"")
                    .build();

        } catch (Exception e) {

            logger.error(ExceptionUtils.getStackTrace(e));

            // String.valueOf turns a null exception message into the text "null" instead of a null
            // entity.
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(String.valueOf(e.getMessage())).build();
        }

    }


    // Accepts only a name that stays one path component: not blank, not exactly "." or "..", and
    // with no '/', '\\' or ISO control character. For example "report.txt" passes, "../x" and
    // "logs/a.txt" fail on the slash, and a name with a tab fails as a control character; "..x"
    // still passes, because only the exact strings "." and ".." are excluded.
    private static boolean isPlainFileName(String filename) {
        if (StringUtils.isBlank(filename) || ".".equals(filename) || "..".equals(filename)) {
            return false;
        }
        for (int i = 0; i < filename.length(); i++) {
            char c = filename.charAt(i);
            if (c == '/' || c == '\\' || Character.isISOControl(c)) {
                return false;
            }
        }
        return true;
    }


    @GET
    @Path("/zipLogs")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @ApiOperation(value = "Starts download of diagnostic files (logs and configurations) for a specific volume (GI or VDB)", notes = "The response will include a stream for a zipped downloaded file")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success", response = InputStream.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response zipLogs(@HeaderParam("Authorization") @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") String token,
                            @QueryParam(value = "date") @ApiParam(value = "Starting from which date to download the logs, in format yyyy-MM-dd", example = "2025-10-20") String dateString,
                            @QueryParam(value = "objectId") @ApiParam(value = "Id of the Volume (GI or VDB).\n"
                                    + "The ID for GI is generated during call POST: v1/databases/src_dbs/volume .\n"
                                    + "The ID for VDB is generated during call POST: v1/vdb .\n"
                                    + "All ID's with their corresponding GI can be fetched using GET: v1/databases/src_dbs.\n"
                                    + "All ID's with their corresponding VDB can be fetched using GET: v1/lvm/volumes_tree", example = "00000017") @NotNull String objectId) {

        try {

            // The token is resolved inside the try, so an exception thrown while resolving it ends
            // as a 400. A resolved caller who is not an admin gets a 403 with a plain-text message
            // instead.
            if (!authenticationService.getUserAuthInfo(token).isAdmin()) {
                return Response.status(Response.Status.FORBIDDEN).type(MediaType.TEXT_PLAIN).entity("Only admin can download zipLogs file!").build();
            }

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            // A null or empty date means logs starting from today. Otherwise the text must match
            // yyyy-MM-dd exactly: "2025-10-20" parses, but "2025-1-5" throws
            // DateTimeParseException because MM and dd need two digits, and that exception is
            // answered as 400.
            LocalDate fromDate = StringUtils.isEmpty(dateString) ? LocalDate.now() : LocalDate.parse(dateString, formatter);

            // The auth info is looked up a second time from the same token and passed to
            // FileService together with the volume id and the start date.
            InputStream zipStream = fileService.zipLogs(objectId, fromDate, authenticationService.getUserAuthInfo(token));

            return Response.ok(zipStream)
                    .type("application/zip")
                    .header("Content-Disposition", "attachment; filename=\"logs.zip\"")
                    .build();

        } catch (Exception e) {

            logger.error(ExceptionUtils.getStackTrace(e));

            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(String.valueOf(e.getMessage())).build();
        }


    }

}
