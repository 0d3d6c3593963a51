/*
 * Serves the JSON endpoints under v1/reports: each handler resolves the caller from the
 * Authorization header through AuthenticationService, logs the call, then hands the work to
 * ReportService or EventService and wraps the result in a 200 response. Any exception thrown after
 * authentication is caught and turned into an ErrorRepresentation body, with its text built by the
 * shared getMessage helper. The schema endpoint reads every regular file under the classpath
 * directory /data_resources/reports, from the running jar's own file system or straight from disk.
 * It parses each file into a ReportSchema, drops files that fail to parse and schemas marked
 * disabled, and returns the rest. The period endpoints take a path segment and convert it to a
 * TimePeriodEnum constant before asking EventService for the report.
 */
package com.valnetra.server.resources;

import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.TimePeriodEnum;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.ReportSchema;
import com.valnetra.server.model.representation.response.ReportResponse;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.DockerService;
import com.valnetra.server.services.EventService;
import com.valnetra.server.services.ReportService;
import com.valnetra.server.utils.Utils;
import com.valnetra.server.validaton.BelongsToEnum;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JavaType;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.validation.constraints.NotBlank;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every handler path below is relative to this prefix, so the schema list is served at
 * v1/reports/schema.
 */
@Path("v1/reports")
@Api(tags = "Reports")
@SwaggerDefinition(tags = {@Tag(name = "Reports", description = "Main Dashboard methods")})
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportsResource {

    private static final Logger logger = LoggerFactory.getLogger(ReportsResource.class);

    // Set once by constructor injection and shared by all requests that reach this instance.
    // DockerService is not injected; it is only called statically to locate the running jar.
    private final AuthenticationService authenticationService;
    private final ReportService reportService;
    private final EventService eventService;

    @Inject
    public ReportsResource(AuthenticationService authenticationService, ReportService reportService,
                           EventService eventService) {
        this.authenticationService = authenticationService;
        this.reportService = reportService;
        this.eventService = eventService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    @GET
    @Path("/schema")
    @ApiOperation(
            value = "Returns all Report schemas",
            notes = "Returns list of report schemas"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = ReportSchema.class, responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getReportSchemas(
            @ApiParam(value = "Authorization header containing 'Bearer' token", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token
    ) {
        // The authentication call sits outside the try block, so an exception it throws leaves the
        // method instead of becoming an ErrorRepresentation body.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /reports/schema", userInfo);
        try {
            // The same classpath-style path serves both branches. Inside a jar it is resolved
            // against the jar's file system; otherwise it goes through Class.getResource.
            String rootPath = "/data_resources/reports";
            List<ReportSchema> reportSchemas;
            if (Utils.isRunningFromJar()) {
                // Inside a jar the resources are read through the jar's own file system
                try (FileSystem fileSystem = FileSystems.newFileSystem(DockerService.getRunningJarFile().toPath(), (ClassLoader) null)) {
                    try (Stream<java.nio.file.Path> paths = Files.walk(fileSystem.getPath(rootPath))) {
                        // Collection has to finish inside both try blocks, because the walked
                        // paths belong to a file system that closes when they end. Files that fail
                        // to parse come back as null and are removed before collecting.
                        reportSchemas = paths.filter(Files::isRegularFile).map(this::readReportSchemaFromFile).filter(Objects::nonNull).collect(Collectors.toList());
                    }
                }
            } else {
                // getResource returns null when the directory is not on the classpath.
                // requireNonNull then throws a NullPointerException, which the catch below reports
                // as a server error.
                URL resource = ReportsResource.class.getResource(rootPath);
                URI uri = Objects.requireNonNull(resource).toURI();
                // Paths.get works here only when the URI's scheme has a file system provider
                // already open. A jar URI with no open file system throws
                // FileSystemNotFoundException, which the catch maps to the not-found branch.
                java.nio.file.Path path = Paths.get(uri);
                try (Stream<java.nio.file.Path> paths = Files.walk(path)) {
                    reportSchemas = paths.filter(Files::isRegularFile).map(this::readReportSchemaFromFile).filter(Objects::nonNull).collect(Collectors.toList());
                }
            }
            // Disabled schemas are filtered only after all files are read, so a disabled schema
            // that fails to parse is dropped earlier as null anyway.
            reportSchemas = reportSchemas.stream().filter(reportSchema -> !reportSchema.isDisabled()).collect(Collectors.toList());
            logger.debug("Response: {}", reportSchemas);
            return Response.ok(reportSchemas).build();
        } catch (Exception e) {
            // Only the message is logged here. When it is null the log line carries no detail,
            // unlike readReportSchemaFromFile, which logs the full stack trace.
            logger.error(e.getMessage());
            // The match is a plain substring search over the whole stack trace, so any exception
            // class or message containing NotFound anywhere in the chain takes this branch, for
            // example FileSystemNotFoundException.
            if (ExceptionUtils.getStackTrace(e).contains("NotFound")) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity(new ErrorRepresentation(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "File '/data_resources/reports' not found")).build();
            }
            // Every other failure becomes a 500 response, with its text chosen by getMessage.
            return Response.serverError()
                    .entity(new ErrorRepresentation(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), getMessage(e))).build();
        }
    }

    // Reads one schema file whole and maps it onto ReportSchema using the application's shared
    // ObjectMapper. Any read or parse failure is logged with its stack trace and yields null, so
    // one bad file is skipped instead of failing the whole listing.
    private ReportSchema readReportSchemaFromFile(java.nio.file.Path path) {
        ReportSchema result = null;
        try {
            // new String(byte[]) decodes with the platform default charset, so non-ASCII text in a
            // schema file depends on the JVM's default encoding.
            String jsonString = new String(Files.readAllBytes(path));
            // The JavaType is built from the shared mapper's type factory for the plain
            // ReportSchema class. Deserialization features therefore follow whatever that mapper
            // is configured with.
            JavaType javaType = ServerApp.getObjectMapper().getTypeFactory().constructType(ReportSchema.class);
            result = ServerApp.getObjectMapper().readValue(jsonString, javaType);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    @POST
    @Path("/lifetime/costs/{period}")
    @ApiOperation(
            value = "Builds lifetime impact costs and benefits report",
            notes = "Responds a report about lifetime impact costs and benefits"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = ReportResponse.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getLifetimeCosts(
            @ApiParam(value = "Authorization header containing 'Bearer' token", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "Describes the particular period of given report. Must be any from following items last_24h,last_week,last_month,last_3month,last_6month,last_year,lifetime", required = true) @NotBlank @PathParam("period") @BelongsToEnum(enumClass = TimePeriodEnum.class, message = "Must be a member of TimePeriodEnum(last_24h,last_week,last_month,last_3month,last_6month,last_year,lifetime)") String period
    ) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /lifetime/costs/{}", userInfo, period);
        try {

            // Enum.valueOf matches the constant name exactly, including case. A segment that names
            // no constant throws IllegalArgumentException, which the catch turns into a 500 with
            // that exception's message.
            ReportResponse report = eventService.getLifeTimeCostsReport(TimePeriodEnum.valueOf(period));
            logger.debug("Response: {}", report);
            return Response.ok(report).build();
        } catch (Exception e) {
            logger.error(e.getMessage());
            return Response.serverError()
                    .entity(new ErrorRepresentation(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), getMessage(e))).build();
        }
    }

    @POST
    @Path("/vdb/availability/{period}")
    @ApiOperation(
            value = "Builds report about VDB availability and utilization efficiency history",
            notes = "Responds a report about the availability and utilization efficiency of using VDB."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = ReportResponse.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getVdbAvailability(
            @ApiParam(value = "Authorization header containing 'Bearer' token", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "Describes the particular period of given report. Must be any from following items last_24h,last_week,last_month,last_3month,last_6month,last_year,lifetime", required = true) @NotBlank @PathParam("period") @BelongsToEnum(enumClass = TimePeriodEnum.class, message = "Must be a member of TimePeriodEnum(last_24h,last_week,last_month,last_3month,last_6month,last_year,lifetime)") String period) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /vdb/availability/{period}", userInfo);
        try {

            // The same conversion as the lifetime costs endpoint applies. A period the enum cannot
            // resolve reaches the catch as IllegalArgumentException rather than as a validation
            // response.
            ReportResponse report = eventService.getVdbAvailability(TimePeriodEnum.valueOf(period));
            logger.debug("Response: {}", report);
            return Response.ok(report).build();
        } catch (Exception e) {
            logger.error(e.getMessage());
            return Response.serverError()
                    .entity(new ErrorRepresentation(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), getMessage(e))).build();
        }
    }

    @GET
    @Path("/spaceSavings")
    @ApiOperation(
            value = "Builds spaceSavings Report",
            notes = "Returns report for data sources"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = ReportResponse.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getSpaceSavingsReport(
            @ApiParam(value = "Authorization header containing 'Bearer' token", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {
        // The full AuthInfo is fetched, not just the user string, because the space savings report
        // is built for the caller's auth info.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /reports/spaceSavings", authInfo.getUserInfo());
        try {
            // Passing authInfo lets ReportService shape the report per caller. The disc usage
            // handler, by contrast, calls its service with no caller context.
            ReportResponse report = reportService.getSpaceSavingsReport(authInfo);
            logger.debug("Response: {}", report);
            return Response.ok(report).build();
        } catch (Exception e) {
            logger.error(e.getMessage());
            return Response.serverError()
                    .entity(new ErrorRepresentation(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), getMessage(e))).build();
        }
    }

    @GET
    @Path("/discUsage")
    @ApiOperation(
            value = "Builds discUsage Report",
            notes = "Returns report for data sources"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = ReportResponse.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getDiscUsageReport(
            @ApiParam(value = "Authorization header containing 'Bearer' token", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /reports/discUsage", authInfo.getUserInfo());
        try {
            // The report is built without the caller's AuthInfo, so every authenticated caller
            // gets the same disc usage data. The auth info here is used only for logging.
            ReportResponse report = reportService.getDiscUsageReport();
            logger.debug("Response: {}", report);
            return Response.ok(report).build();
        } catch (Exception e) {
            logger.error(e.getMessage());
            return Response.serverError()
                    .entity(new ErrorRepresentation(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), getMessage(e))).build();
        }
    }

    @GET
    @Path("/datasets")
    @ApiOperation(
            value = "Builds datasets Report - Test data environment details",
            notes = "Returns report for data sources"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = ReportResponse.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getDatasetsReport(
            @ApiParam(value = "Authorization header containing 'Bearer' token", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /reports/datasets", authInfo.getUserInfo());
        try {
            // The datasets report, like space savings, receives the caller's AuthInfo.
            ReportResponse report = reportService.getDatasetsReport(authInfo);
            logger.debug("Response: {}", report);
            return Response.ok(report).build();
        } catch (Exception e) {
            logger.error(e.getMessage());
            return Response.serverError()
                    .entity(new ErrorRepresentation(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), getMessage(e))).build();
        }
    }

    @POST
    @Path("/vdb/uptime/{period}")
    @ApiOperation(
            value = "Builds Active VDB stats report, uptime days and last start time",
            notes = "Responds a report about the active VDBs stats"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = ReportResponse.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getVdbUptime(
            @ApiParam(value = "Authorization header containing 'Bearer' token", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "Describes the particular period of given report. Must be any from following items last_24h,last_week,last_month,last_3month,last_6month,last_year,lifetime", required = true) @NotBlank @PathParam("period") @BelongsToEnum(enumClass = TimePeriodEnum.class, message = "Must be a member of TimePeriodEnum(last_24h,last_week,last_month,last_3month,last_6month,last_year,lifetime)") String period) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /vdb/uptime/{period}", userInfo);
        try {

            // The uptime report is drawn from EventService for the converted period, in the same
            // way as availability and lifetime costs.
            ReportResponse report = eventService.getUptime(TimePeriodEnum.valueOf(period));
            logger.debug("Response: {}", report);
            return Response.ok(report).build();
        } catch (Exception e) {
            logger.error(e.getMessage());
            return Response.serverError()
                    .entity(new ErrorRepresentation(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), getMessage(e))).build();
        }
    }

    @GET
    @Path("/license/usage")
    @ApiOperation(
            value = "Builds License usage report",
            notes = "Returns report about License DB size and expiration date"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = ReportResponse.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getLicenseInfo(
            @ApiParam(value = "Authorization header containing 'Bearer' token", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d") @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {
        String userInfo = authenticationService.getUserInfo(token);
        // This call is logged at info level, while the other handlers log the call at debug level.
        logger.info("User ''{}'' call API: GET /reports/license/usage", userInfo);
        try {
            ReportResponse report = reportService.getLicenseReport();
            // The guard avoids the level check inside logger.debug but not the cost of building
            // the report. The report's string form is produced only when debug logging is on.
            if (logger.isDebugEnabled()) {
                logger.debug("Response: {}", report);
            }
            return Response.ok(report).build();
        } catch (Exception e) {
            logger.error(e.getMessage());
            return Response.serverError()
                    .entity(new ErrorRepresentation(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), getMessage(e))).build();
        }
    }

    // Prefers the exception's own message and treats a missing message or the literal text "null"
    // alike. In that case it falls back to the first 50 characters of the stack trace, which begin
    // with the exception class name. For example, an exception with no message yields a prefix
    // starting with its class name, such as java.lang.NullPointerException followed by the start
    // of the first frame.
    private String getMessage(Exception e) {
        return e.getMessage() != null && !"null".equals(e.getMessage()) ? e.getMessage() : ExceptionUtils.getStackTrace(e).substring(0, 50);
    }
}
