/*
 * Exposes the v1/databases REST endpoints for source databases, golden images, target database
 * homes, connection tests and discovery, and turns each request into one call on an injected
 * service. Most handlers first resolve the caller from the Authorization header through
 * AuthenticationService and log the call. They then invoke DatabasesService, or in a few cases
 * AgentsService or LvmService, inside a try block and wrap the result in a 200 response. Failures
 * are sorted by exception type into HTTP statuses: argument, server and agent errors mostly become
 * 400 with an ErrorRepresentation body, NotFoundException 404, ConflictException and
 * ResourceLockException 409, and most other exceptions 500 with the bare message as the body. The
 * class keeps only final references to its five services and a logger, so no handler depends on
 * another having run first.
 */
package com.valnetra.server.resources;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

import com.valnetra.server.enums.AgentProcessStatus;
import com.valnetra.server.enums.AppRunType;
import com.valnetra.server.enums.GiStatusType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.AgentException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.exceptions.NotSupportedOperationException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.MysqlRdsConnectivityParameters;
import com.valnetra.server.model.PgNativeBackupParameters;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.DatabaseConnectionDetails;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.SrcDbShort;
import com.valnetra.server.model.representation.request.CreateGoldenImageRequest;
import com.valnetra.server.model.representation.request.CreateSrcDatabaseRequest;
import com.valnetra.server.model.representation.request.MsSqlBackupFolder;
import com.valnetra.server.model.representation.request.MsSqlTestConnection;
import com.valnetra.server.model.representation.request.MssqlDiscoveryRequest;
import com.valnetra.server.model.representation.request.OracleDnfsRequest;
import com.valnetra.server.model.representation.request.OraclePdbRequest;
import com.valnetra.server.model.representation.request.UpdateSrcDatabaseRequest;
import com.valnetra.server.model.representation.response.AvailableSpaceResponse;
import com.valnetra.server.model.representation.response.MsSqlInstanceResponse;
import com.valnetra.server.model.representation.response.MssqlDiscoveryResponse;
import com.valnetra.server.model.representation.response.OracleDiscoveryResponse;
import com.valnetra.server.model.representation.response.OraclePdb;
import com.valnetra.server.model.representation.response.SourceDatabaseResponse;
import com.valnetra.server.model.representation.response.TestDbConnectionResponse;
import com.valnetra.server.services.AgentsService;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.DatabasesService;
import com.valnetra.server.services.LvmService;
import com.valnetra.server.services.SettingsService;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;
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
import java.util.Set;

import javax.validation.Valid;
import javax.validation.ValidationException;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.h2.jdbc.JdbcSQLIntegrityConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/databases")
@Api(tags = {"Databases"})
@SwaggerDefinition(tags =
        {@Tag(name = "Databases",
                description = "Operations on Source and Destination Databases")})
@Produces({"application/json"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabasesResource {
    // Shared logger for every handler. Mapped client errors are mostly logged at warn with only
    // the message. Unmapped failures are mostly logged at error with the full stack trace from
    // ExceptionUtils.getStackTrace, so stack traces in the log usually mark the 500 paths.
    private final static Logger logger = LoggerFactory.getLogger(DatabasesResource.class);
    // Turns the raw Authorization header into caller details. Depending on what the service method
    // below expects, a handler asks it for an AuthInfo, a plain user string, a username or a
    // parsed bearer token.
    private final AuthenticationService authenticationService;
    // Backs almost every endpoint. The handlers only choose the service method, pass it the path
    // or body values, and translate what it throws into a status.
    private final DatabasesService databasesService;
    // Used by one handler only: the free-space check on the main pool before a golden image is
    // created.
    private final LvmService lvmService;
    // Used by the Postgres connection test, both MSSQL connection tests and the MSSQL version
    // lookup, which go through this service rather than DatabasesService.
    private final AgentsService agentsService;
    // Read in one place only, the Oracle connection test, where the application run mode decides
    // whether a failed direct connection may be retried on the source agent.
    private final SettingsService settingsService;

    // Guice supplies the five collaborators through this constructor. It only stores them and
    // writes a debug line with the simple class name, so a debug log shows when an instance is
    // created.
    @Inject
    public DatabasesResource(
            AuthenticationService authenticationService,
            DatabasesService databasesService,
            LvmService lvmService,
            AgentsService agentsService,
            SettingsService settingsService) {
        this.authenticationService = authenticationService;
        this.databasesService = databasesService;
        this.lvmService = lvmService;
        this.agentsService = agentsService;
        this.settingsService = settingsService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    // Lists the source databases in short form for the caller. Unlike the listing by agent below,
    // no exception is treated as a client error here: any failure, including an
    // AccServerException, becomes a 500 whose body is the exception message.
    @GET
    @Path("src_dbs")
    @ApiOperation(
            value = "Get the list of source databases in shortest form according to the user's permissions",
            notes = "The response will include a list of source databases in a short format, containing only essential information such as ID and name, based on the authenticated user's permissions."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = SrcDbShort.class, responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getAllSrcDatabases(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
            @HeaderParam("Authorization") String token) {
        // Resolved before the try block, so anything the authentication service throws for a bad
        // or missing header is not caught by the handler below. It is left to the framework and
        // any exception mapping registered there.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: GET /databases/src_dbs", authInfo);
        try {
            // The whole AuthInfo goes to the service. This handler filters nothing itself and
            // returns the list unchanged; an empty list is serialised as [].
            List<SrcDbShort> sourceDatabases = databasesService.getSourceDatabasesShortInfo(authInfo);
            logger.debug("Response: {}", sourceDatabases);
            return Response.ok(sourceDatabases).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns the full SourceDatabaseResponse list for the source agent named in the last path
    // segment, e.g. GET v1/databases/src_dbs/00000019. It does not clash with the src_dbs/volume
    // POST because the HTTP methods differ. An AccServerException becomes a 400 with an
    // ErrorRepresentation; every other exception becomes a 500 with the message as the body.
    @GET
    @Path("src_dbs/{agentId}")
    @ApiOperation(
            value = "Get the list of source databases for a specific source agent",
            notes = "The response will include a list of source databases"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = SourceDatabaseResponse.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getSrcDatabasesByAgent(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "ID of existing source agent in DB. This ID is generated during call POST: v1/agents/source_agent . " +
                    "All ID's with their corresponding source agents can be fetched using GET: v1/agents/source_agents",
                    required = true,
                    example = "00000019"
            )
            @NotBlank @PathParam("agentId") String agentId) {
        // A plain user string is enough here because it only feeds the debug line; the service
        // call takes the agent id alone.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /databases/src_dbs with agentId = ''{}''", userInfo, agentId);
        try {
            List<SourceDatabaseResponse> sourceDatabases = databasesService.getSourceDatabasesResponseByAgent(agentId);
            logger.debug("Response: {}", sourceDatabases);
            return Response.ok(sourceDatabases).build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Lists the MSSQL instances on the server of one source agent. The status mapping mirrors the
    // listing of source databases by agent: AccServerException gives 400 with an
    // ErrorRepresentation, and anything else gives 500 with the bare message.
    @GET
    @Path("mssql/instances/{agentId}")
    @ApiOperation(
            value = "Get the list of Mssql instances that exist on a server with particular agent by its ID",
            notes = "The response will include a list of Mssql instances associated with the specified agent ID."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = String.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getMsSqlInstancesByAgent(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "ID of existing source agent in DB. This ID is generated during call POST: v1/agents/source_agent . " +
                    "All ID's with their corresponding source agents can be fetched using GET: v1/agents/source_agents",
                    required = true,
                    example = "00000019")
            @NotBlank @PathParam("agentId") String agentId) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /databases/mssql/instances with agentId = ''{}''", userInfo, agentId);
        try {
            // The service result is returned unchanged and serialised to a JSON array; an agent
            // with no instances yields 200 with [].
            List<MsSqlInstanceResponse> databaseInstances = databasesService.getMsSqlInstancesByAgent(agentId);
            logger.debug("Response: {}", databaseInstances);
            return Response.ok(databaseInstances).build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Fetches one source database by id. The {dbID} template covers a single segment, so
    // v1/databases/src_db/00000021 lands here. src_db/info/00000021 and src_db/00000021/status
    // have more segments and are routed to their own handlers.
    @GET
    @Path("src_db/{dbID}")
    @ApiOperation(
            value = "Get the source database from DB by its ID",
            notes = "The response will include the details of the source database corresponding to the provided ID"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = SourceDatabaseResponse.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getSrcDatabasesById(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "ID of an existing source database.\n" +
                    "This ID is generated during call POST: v1/databases/src_db.\n" +
                    "All ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs",
                    required = true,
                    example = "00000021"
            )
            @NotBlank @PathParam("dbID") String dbID) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /databases/src_dbs with dbID = ''{}''", userInfo, dbID);
        try {
            SourceDatabase sourceDatabase = databasesService.getSourceDatabasesById(dbID);
            logger.debug("Response: {}", sourceDatabase);
            // The SourceDatabase model from the service is returned directly, so its JSON form
            // depends on how that model is serialised by Jackson.
            return Response.ok(sourceDatabase).build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns descriptive key-value information about a source database as a Jackson ArrayNode.
    // This handler has the widest mapping among the source-database reads:
    // IllegalArgumentException 400, NotFoundException 404, a matched H2 integrity-constraint
    // violation 409, and everything else 500.
    @GET
    @Path("src_db/info/{srcDatabaseId}")
    @ApiOperation(
            value = "Returns the information about the existing source database by its ID",
            notes = "The response will include the general information about the source database corresponding to the provided ID. " +
                    "The response is a list of key-value pairs"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = SourceDatabase.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "If no Source Database was found for provided ID", response = ErrorRepresentation.class)
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getSrcDatabaseInfo(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "ID of an existing source database.\n" +
                    "This ID is generated during call POST: v1/databases/src_db.\n" +
                    "All ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs",
                    required = true,
                    example = "00000021"
            )
            @NotBlank @PathParam("srcDatabaseId") String srcDatabaseId) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /databases/src_db/info with id {}", userInfo, srcDatabaseId);
        try {
            ArrayNode sourceDatabase = databasesService.getSourceDatabaseInfo(srcDatabaseId);
            logger.debug("Response: {}", sourceDatabase);
            return Response.ok(sourceDatabase).build();
        } catch (IllegalArgumentException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), databasesService.buildReadableMessage(e.getMessage())))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            // Before falling back to 500, the catch-all asks Utils.exceptionIsInstanceOf whether
            // the failure matches H2's JdbcSQLIntegrityConstraintViolationException. On a match it
            // logs a warning and answers 409; otherwise it goes on to the logged 500.
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response
                        .status(Response.Status.CONFLICT)
                        .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                        .build();
            }
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Registers a new source database from a CreateSrcDatabaseRequest body marked @NotNull and
    // @Valid, so a missing body or a failed constraint is rejected by bean validation before the
    // method body runs. On success the stored SourceDatabase is returned. Four exception types
    // share the 400 path, each with its message passed through the service's readable-message
    // builder.
    @POST
    @Path("src_db")
    @ApiOperation(
            value = "Creates the new source database",
            notes = "The request should include id=null. The response will include a record of the new source database including id"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = SourceDatabase.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 409, message = "Volume that associated with given SourceDatabaseID is currently locked", response = ErrorRepresentation.class)
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createSourceDB(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    )
                                   @HeaderParam("Authorization") String token,
                                   @NotNull @Valid CreateSrcDatabaseRequest request) {
        // The AuthInfo is used twice: its user string goes to the log, and the whole object goes
        // to registerSourceDatabase.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/src_db with {}", authInfo.getUserInfo(), request);
        try {
            // This endpoint passes the third argument as the literal true; what it switches is
            // decided inside registerSourceDatabase.
            SourceDatabase result = databasesService.registerSourceDatabase(request, authInfo, true);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | NotFoundException | AccServerException | AgentException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), databasesService.buildReadableMessage(e.getMessage())))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Updates a source database from a validated UpdateSrcDatabaseRequest and returns the stored
    // result. NotFoundException gives 404, and the validation-style failures give 400. The
    // catch-all checks for an H2 integrity-constraint violation and answers 409 before falling
    // back to 500.
    @PUT
    @Path("src_db")
    @ApiOperation(
            value = "Updates existing source database",
            notes = "The response will include a record of the updated source database"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = SourceDatabase.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "If no Source Database was found for provided ID", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "Database integrity constraint has been violated", response = ErrorRepresentation.class)
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateSrcDatabase(@ApiParam(value = "Authorization header containing 'Bearer' token.",
                                              required = true,
                                              example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
                                              @HeaderParam("Authorization") String token,
                                      @NotNull @Valid UpdateSrcDatabaseRequest request) {
        // The AuthInfo goes whole to updateSrcDatabase; only its user string is logged.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: PUT /databases/src_db with {}", authInfo.getUserInfo(), request);
        try {
            SourceDatabase sourceDatabase = databasesService.updateSrcDatabase(request, authInfo);
            logger.debug("Response: {}", sourceDatabase);
            return Response.ok(sourceDatabase).build();
        } catch (IllegalArgumentException | AccServerException | ValidationException | AgentException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), databasesService.buildReadableMessage(e.getMessage())))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            // Same integrity check as in the info handler: a match answers 409 with the raw
            // message instead of a logged 500.
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response
                        .status(Response.Status.CONFLICT)
                        .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                        .build();
            }
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Starts a refresh of a source database and returns the ObjectNode built by
    // refreshSourceDatabaseRman. ResourceLockException is the 409 case here, documented as a
    // locked volume. Argument and server errors are 400 and a missing database is 404.
    @POST
    @Path("src_db/refresh/{srcDBid}")
    @ApiOperation(
            value = "Refresh the source database",
            notes = "The response will include a record of topic and message"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "SourceDatabase with given ID was not found", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "Volume that associated with given SourceDatabaseID is currently locked", response = ErrorRepresentation.class)
    })
    public Response refreshSourceDB(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "ID of an existing source database.\n" +
                    "This ID is generated during call POST: v1/databases/src_db.\n" +
                    "All ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs",
                    required = true,
                    example = "00000021"
            )
            @NotBlank @PathParam("srcDBid") String srcDbId
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/src_db/refresh with srcDbId = ''{}''", authInfo, srcDbId);
        try {
            // This endpoint passes null for both trailing arguments; only the id and the caller's
            // AuthInfo come from the request.
            ObjectNode result = databasesService.refreshSourceDatabaseRman(srcDbId, authInfo, null, null);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ResourceLockException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Asks the service to stop the operation running on a source database. The four force-stop
    // handlers share forceStopGi and differ only in the label they pass and in path depth.
    // force_stop/00000021 has one segment after force_stop and reaches this handler.
    // force_stop/native/00000021 and force_stop/mysql/00000021 have two, and
    // force_stop/postgres/native/00000021 has three.
    @DELETE
    @Path("force_stop/{srcDBid}")
    @ApiOperation(
            value = "Force to stop current operation on a source database",
            notes = "The response will include a record of topic and message"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "SourceDatabase with given ID was not found", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "If no refresh process is active for this SourceDatabase", response = ErrorRepresentation.class)
    })
    public Response forceStopRmanDB(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "ID of an existing source database.\n" +
                    "This ID is generated during call POST: v1/databases/src_db.\n" +
                    "All ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs",
                    required = true,
                    example = "00000021"
            )
            @NotBlank @PathParam("srcDBid") String srcDbId
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/forceStopRman with srcDbId = ''{}''", authInfo, srcDbId);
        try {
            // The literal "RMAN" is the only argument that sets this call apart from the MSSQL,
            // MySQL and Postgres force-stop handlers.
            ObjectNode result = databasesService.forceStopGi(srcDbId, authInfo,"RMAN");
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ConflictException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Force-stop for native MSSQL processing, reached by DELETE
    // v1/databases/force_stop/native/{id}. The status mapping matches the RMAN variant: 400 for
    // argument and server errors, 404 for NotFoundException, 409 for ConflictException and 500 for
    // anything else.
    @DELETE
    @Path("force_stop/native/{srcDBid}")
    @ApiOperation(
            value = "Force to stop current operation on a source database of type MSSQL",
            notes = "The response will include a record of topic and message"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "SourceDatabase with given ID was not found", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "If no refresh process is active for this SourceDatabase", response = ErrorRepresentation.class)
    })
    public Response forceStopNativeMssql(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "ID of an existing source database.\n" +
                    "This ID is generated during call POST: v1/databases/src_db.\n" +
                    "All ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs",
                    required = true,
                    example = "00000021"
            )
            @NotBlank @PathParam("srcDBid") String srcDbId
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/force_stop/native with srcDbId = ''{}''", authInfo, srcDbId);
        try {
            // The label is passed exactly as written, space and capitalisation included.
            ObjectNode result = databasesService.forceStopGi(srcDbId, authInfo,"Native Mssql");
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ConflictException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Force-stop for MySQL, reached by DELETE v1/databases/force_stop/mysql/{id}. It uses the same
    // service method and status mapping as the other force-stop handlers, with the label "MySQL".
    @DELETE
    @Path("force_stop/mysql/{srcDBid}")
    @ApiOperation(
            value = "Force to stop current operation on a source database of type MySQL",
            notes = "The response will include a record of topic and message"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "SourceDatabase with given ID was not found", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "If no refresh process is active for this SourceDatabase", response = ErrorRepresentation.class)
    })
    public Response forceStopMysqlDB(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "ID of an existing source database.\n" +
                    "This ID is generated during call POST: v1/databases/src_db.\n" +
                    "All ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs",
                    required = true,
                    example = "00000021"
            )
            @NotBlank @PathParam("srcDBid") String srcDbId
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/force_stop/mysql/ with srcDbId = ''{}''", authInfo, srcDbId);
        try {
            ObjectNode result = databasesService.forceStopGi(srcDbId, authInfo, "MySQL");
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ConflictException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Force-stop for native Postgres at the three-segment path force_stop/postgres/native/{id}.
    // The annotation documents its 409 as no active dump rather than no active refresh, but the
    // status comes from a ConflictException just as in the other handlers.
    @DELETE
    @Path("force_stop/postgres/native/{srcDBid}")
    @ApiOperation(
            value = "Force to stop current operation on a source database of type Postgres",
            notes = "The response will include a record of topic and message"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "SourceDatabase with given ID was not found", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "If no dump process is active for this SourceDatabase", response = ErrorRepresentation.class)
    })
    public Response forceStopNativePostgresDB(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "ID of an existing source database.\n" +
                    "This ID is generated during call POST: v1/databases/src_db.\n" +
                    "All ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs",
                    required = true,
                    example = "00000021"
            )
            @NotBlank @PathParam("srcDBid") String srcDbId
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/force_stop/postgres/native/ with srcDbId = ''{}''", authInfo, srcDbId);
        try {
            // The label is just "Postgres"; the word native appears in the path but not in what
            // forceStopGi receives.
            ObjectNode result = databasesService.forceStopGi(srcDbId, authInfo, "Postgres");
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ConflictException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Deletes a source database for the caller at DELETE src_db/{id}. That path has one segment
    // after src_db, so it never overlaps src_db/gi/{id}, which has two. NotFoundException gives
    // 404, ConflictException 409, AccServerException 400 and anything else 500.
    @DELETE
    @Path("src_db/{srcDBid}")
    @ApiOperation(
            value = "Removes the source database",
            notes = "The response will include a simple http OK"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "SourceDatabase with given ID was not found", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "There are running VDBs, so Dst DB Home can not be deleted", response = ErrorRepresentation.class)
    })
    public Response deleteSourceDatabase(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    )
                                         @HeaderParam("Authorization") String token,
                                         @ApiParam(value = "ID of an existing source database.\n" +
                                                 "This ID is generated during call POST: v1/databases/src_db.\n" +
                                                 "All ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs",
                                                 required = true,
                                                 example = "00000021"
                                         )
                                         @NotBlank @PathParam("srcDBid") String srcDbId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: DELETE /databases/src_db with srcDbId = ''{}''", authInfo, srcDbId);
        try {
            // The service call returns nothing. Reaching the next statement means it completed
            // without throwing, and the reply is an empty 200.
            databasesService.deleteSourceDatabase(srcDbId, authInfo);
            return Response.ok().build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ConflictException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Refresh for a native MSSQL source at src_db/refresh/native/{id}. This path is one segment
    // deeper than the generic src_db/refresh/{id} route, so the two never compete for a request.
    // The result is the ObjectNode from refreshNativeGi, and the 400/404/409/500 mapping matches
    // the generic refresh.
    @POST
    @Path("src_db/refresh/native/{srcDBid}")
    @ApiOperation(
            value = "Refresh the source database of type MSSQL",
            notes = "The response will include a record of topic and message"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "SourceDatabase with given ID was not found", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "Volume that associated with given SourceDatabaseID is currently locked", response = ErrorRepresentation.class)
    })
    public Response refreshNativeSourceDB(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "ID of an existing source database.\n" +
                    "This ID is generated during call POST: v1/databases/src_db.\n" +
                    "All ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs",
                    required = true,
                    example = "00000021"
            )
            @NotBlank @PathParam("srcDBid") String srcDbId
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/src_db/refresh/native with srcDbId = ''{}''", authInfo, srcDbId);
        try {
            // A single trailing null is passed here, where the generic refresh passes two nulls to
            // refreshSourceDatabaseRman.
            ObjectNode result = databasesService.refreshNativeGi(srcDbId, authInfo, null);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ResourceLockException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Refresh for a MySQL source at src_db/refresh/mysql/{id}, delegated to refreshMysqlGi. Its
    // shape and status mapping are the same as the native MSSQL refresh.
    @POST
    @Path("src_db/refresh/mysql/{srcDBid}")
    @ApiOperation(
            value = "Refresh the source database of type Xtrabackup Mysql",
            notes = "The response will include a record of topic and message"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "SourceDatabase with given ID was not found", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "Volume that associated with given SourceDatabaseID is currently locked", response = ErrorRepresentation.class)
    })
    public Response refreshMysqlSourceDB(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "ID of an existing source database.\n" +
                    "This ID is generated during call POST: v1/databases/src_db.\n" +
                    "All ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs",
                    required = true,
                    example = "00000021"
            )
            @NotBlank @PathParam("srcDBid") String srcDbId
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/src_db/refresh/mysql with srcDbId = ''{}''", authInfo, srcDbId);
        try {
            // ResourceLockException from refreshMysqlGi becomes 409 further down, so a locked
            // volume is not reported as a bad request.
            ObjectNode result = databasesService.refreshMysqlGi(srcDbId, authInfo, null);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ResourceLockException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Refresh for a PostgreSQL native-backup source. Its path,
    // src_db/refresh/postgres/native_backup/{id}, has two literal segments after refresh. It
    // therefore cannot collide with the one-segment generic route or with the native and mysql
    // routes, which have one literal segment.
    @POST
    @Path("src_db/refresh/postgres/native_backup/{srcDBid}")
    @ApiOperation(
            value = "Refresh the source database of type PostgreSQL Native Backup",
            notes = "The response will include a record of topic and message"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "SourceDatabase with given ID was not found", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "Volume that associated with given SourceDatabaseID is currently locked", response = ErrorRepresentation.class)
    })
    public Response refreshPostgresNativeBackupSourceDB(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "ID of an existing source database.\n" +
                    "This ID is generated during call POST: v1/databases/src_db.\n" +
                    "All ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs",
                    required = true,
                    example = "00000021"
            )
            @NotBlank @PathParam("srcDBid") String srcDbId
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/src_db/refresh/postgres/native_backup with srcDbId = ''{}''", authInfo, srcDbId);
        try {
            // Delegates to refreshPostgresGi with one trailing null; a ResourceLockException from
            // it becomes the documented 409.
            ObjectNode result = databasesService.refreshPostgresGi(srcDbId, authInfo, null);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ResourceLockException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Creates a golden image from a validated CreateGoldenImageRequest and returns the resulting
    // Volume. Every failure, whatever its type, is answered with 400 and an ErrorRepresentation;
    // this handler has no 404, 409 or 500 path.
    @POST
    @Path("src_dbs/volume")
    @ApiOperation(
            value = "Creates new GI",
            notes = "The response will include a newly created GI with its ID"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = Volume.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createGoldenImage(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    )
                                      @HeaderParam("Authorization") String token,
                                      @NotNull @Valid CreateGoldenImageRequest request) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/src_dbs/volume with {}", authInfo, request);
        try {
            // The returned Volume is logged at debug level and then becomes the 200 body as-is.
            Volume volume = databasesService.createGoldenImage(request, authInfo);
            logger.debug("Response: {}", volume);
            return Response.ok(volume).build();
        } catch (Exception e) {
            logger.error("Exception in createGoldenImage", e);
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // Checks, through LvmService rather than DatabasesService, whether a source database fits in
    // the free space of the main pool before a golden image is created. The id comes from the path
    // and the result is an AvailableSpaceResponse. As with golden image creation, any exception
    // becomes 400.
    @POST
    @Path("src_dbs/check_before_create_gi/{srcDbId}")
    @ApiOperation(
            value = "Checks free space on Main pool to create a GI",
            notes = "The response will include free space on Main pool, allocated space for Source Database and whether there is enough space to create Gi on main pool"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = AvailableSpaceResponse.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response checkFreeSpaceOnMainPoolBeforeGiCreating(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    )
                                                             @HeaderParam("Authorization") String token,
                                                             @ApiParam(value = "ID of an existing source database.\n" +
                                                                     "This ID is generated during call POST: v1/databases/src_db.\n" +
                                                                     "All ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs",
                                                                     required = true,
                                                                     example = "00000021"
                                                             )
                                                             @NotBlank @PathParam("srcDbId") String srcDbId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        // Logged at info rather than debug, unlike most endpoints here, so the check still appears
        // when debug logging is off.
        logger.info("User ''{}'' call API: POST /databases/src_dbs/check_before_create_gi/{}", authInfo, srcDbId);
        try {
            AvailableSpaceResponse response = lvmService.checkThatDbFitsAvailableSpace(srcDbId);
            logger.debug("Response: {}", response);
            return Response.ok(response).build();
        } catch (Exception e) {
            logger.error("Exception in createGoldenImage", e);
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // Removes the golden image of a source database, addressed by the source database id at
    // src_db/gi/{id}. Success is an empty 200. NotFoundException gives 404, AccServerException
    // gives 400, and anything else gives 500.
    @DELETE
    @Path("src_db/gi/{srcDBid}")
    @ApiOperation(
            value = "Removes the GI",
            notes = "The response will include a simple http OK"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "SourceDatabase with given ID was not found", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "There are VDBs, so GI can not be deleted", response = ErrorRepresentation.class)
    })
    public Response deleteGoldenImage(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    )
                                      @HeaderParam("Authorization") String token,
                                      @ApiParam(value = "ID of an existing source database.\n" +
                                              "This ID is generated during call POST: v1/databases/src_db.\n" +
                                              "All ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs",
                                              required = true,
                                              example = "00000021"
                                      )
                                      @NotBlank @PathParam("srcDBid") String srcDbId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: DELETE /databases/src_db/gi with srcDbId = ''{}''", authInfo.getUserInfo(), srcDbId);
        try {
            // deleteGIbySrcDbId receives the source database id, not a volume id; the handler does
            // no lookup of its own.
            databasesService.deleteGIbySrcDbId(srcDbId, authInfo);
            return Response.ok().build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Reports the mount status of a live golden image. The path segment is a volume id, not a
    // source database id. Because mountStatus is a literal segment, src_db/mountStatus/00000003
    // has two segments after src_db and is never taken by src_db/{dbID}.
    @GET
    @Path("src_db/mountStatus/{liveVolumeId}")
    @ApiOperation(value = "Returns mount status of Live GI",
            notes = "The response will include the status of the mount - ABSENT,IN_PROGRESS,UP,STOPPED,ERROR,NOT_FOUND")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = AgentProcessStatus.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Volume with given ID was not found", response = ErrorRepresentation.class)
    })
    public Response getOracleLiveGiMountStatus(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    )
                                               @HeaderParam("Authorization") String token,
                                               @ApiParam(value = "ID of an existing Live GI. This ID is generated during call POST: v1/databases/src_dbs/volume ." +
                                                       "All ID's with their corresponding source databases can be fetched using GET: v1/lvm/volumes_tree",
                                                       example = "00000003",
                                                       required = true)
                                               @NotBlank @PathParam("liveVolumeId") String liveVolumeId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/src_db/mountStatus with liveVolumeId = ''{}''", authInfo, liveVolumeId);
        try {
            // The status from getOracleLiveGiMountStatus is serialised exactly as returned; there
            // is no intermediate variable and no response log line.
            return Response
                    .ok(databasesService.getOracleLiveGiMountStatus(liveVolumeId))
                    .build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Triggers a remount of a live golden image by volume id and returns the service's result
    // message as the 200 entity. That entity is a String written as-is, not wrapped in a JSON
    // object.
    @POST
    @Path("src_db/remount/{volumeId}")
    @ApiOperation(value = "Performs remount of the Live GI",
            notes = "The response will include a message with the result of the remount operation")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = String.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Volume with given ID was not found", response = ErrorRepresentation.class)
    })
    public Response remountGi(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    )
                              @HeaderParam("Authorization") String token,
                              @ApiParam(value = "ID of an existing Live GI. This ID is generated during call POST: v1/databases/src_dbs/volume ." +
                                      "All ID's with their corresponding source databases can be fetched using GET: v1/lvm/volumes_tree",
                                      example = "00000003",
                                      required = true)
                              @NotBlank @PathParam("volumeId") String volumeId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/src_db/remount with volumeId = ''{}''", authInfo, volumeId);
        try {
            String resultMsg = databasesService.remountGi(volumeId);
            return Response
                    .ok(resultMsg)
                    .build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Runs the requested checks for a source database. giStatusType may be repeated, e.g.
    // ?giStatusType=CHECK_ORACLE_BLOCK_CHANGE_TRACKING&giStatusType=CHECK_ORACLE_EDITION, and the
    // framework converts each value to a GiStatusType before the method runs. When the parameter
    // is absent, JAX-RS injects an empty list.
    @GET
    @Path("src_db/{srcId}/status")
    @ApiOperation(value = "Retrieves statuses/states related to source database",
            notes = "The response will include list of values, where 1st - boolean, whether Oracle block change tracking is enabled, 2nd - string, Oracle edition")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Src with given ID was not found", response = ErrorRepresentation.class)
    })
    public Response retrieveStatuses(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    ) @HeaderParam("Authorization") String token,
                                     @ApiParam(value = "ID of an existing source database.\n" +
                                             "This ID is generated during call POST: v1/databases/src_db.\n" +
                                             "All ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs",
                                             required = true,
                                             example = "00000021"
                                     )
                                     @NotBlank @PathParam("srcId") String srcId,
                                     @ApiParam("List of checks to perform (CHECK_ORACLE_BLOCK_CHANGE_TRACKING, CHECK_ORACLE_EDITION)")
                                     @QueryParam("giStatusType") List<GiStatusType> statuses
    ) {
        try {
            // The value from retrieveStatuses is returned unchanged. IllegalArgumentException and
            // AccServerException give 400, NotFoundException gives 404, and the rest give 500.
            return Response.ok(databasesService.retrieveStatuses(srcId, statuses)).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Activates a live golden image by volume id. The service call either throws or completes, and
    // completion is reported as an empty 200. 400, 404 and 500 follow the usual mapping.
    @POST
    @Path("src_db/activate/{liveVolumeId}")
    @ApiOperation(
            value = "Activate Live GI. Only after the activation it is possible to create VDB fro this GI.",
            notes = "Connects to the source database and checks if the all of the data-files are in the corresponding GI directory." +
                    " The response will include a simple http OK"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Volume with given ID was not found", response = ErrorRepresentation.class)
    })
    public Response activateLiveDB(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "ID of an existing Live GI. This ID is generated during call POST: v1/databases/src_dbs/volume ." +
                    "All ID's with their corresponding source databases can be fetched using GET: v1/lvm/volumes_tree",
                    example = "00000003",
                    required = true)
            @NotBlank @PathParam("liveVolumeId") String liveVolumeId
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/src_db/activate with liveVolumeId = ''{}''", authInfo, liveVolumeId);
        try {
            // The caller's AuthInfo goes to activateDatabase together with the volume id; nothing
            // from the service is returned to the client.
            databasesService.activateDatabase(liveVolumeId, authInfo);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Lists the target database homes for the caller. Any failure is a 500 carrying the message
    // text.
    @GET
    @Path("dst_db_homes")
    @ApiOperation(
            value = "Returns the list of all target database homes in accordance with the user's permissions.",
            notes = "The response will include a list of DstDBHome objects"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = DstDBHome.class, responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getAllDstDbHomes(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
            @HeaderParam("Authorization") String token) {
        // Only a username is extracted here. It is logged and is the only argument to
        // getDstDbHomes.
        String username = authenticationService.getUsernameByHeader(token);
        logger.debug("User ''{}'' call API: GET /databases/dst_db_homes", username);
        try {
            List<DstDBHome> dstDbHomes = databasesService.getDstDbHomes(username);
            logger.debug("Response: {}", dstDbHomes);
            return Response.ok(dstDbHomes).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Lists the target database homes of one target agent. dst_db_homes/00000019 lands here, while
    // dst_db_homes with no further segment goes to the listing above. AccServerException gives 400
    // and anything else 500.
    @GET
    @Path("dst_db_homes/{dstAgentId}")
    @ApiOperation(
            value = "Returns the list of target database homes of a specific agent in accordance with the user's permissions.",
            notes = "The response will include a list of target database homes"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = DstDBHome.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getDstDbHomesByAgent(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "ID of existing target agent in DB. This ID is generated during call POST: v1/agents/target_agent . " +
                    "All ID's with their corresponding target agents can be fetched using GET: v1/agents/target_agents",
                    required = true,
                    example = "00000019"
            )
            @NotBlank @PathParam("dstAgentId") String dstAgentId) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /databases/dst_db_homes with dstAgentId = ''{}''", userInfo, dstAgentId);
        try {
            List<DstDBHome> dstDbHomes = databasesService.getDstDbHomesByAgent(dstAgentId);
            logger.debug("Response: {}", dstDbHomes);
            return Response.ok(dstDbHomes).build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns key-value information about one target database home as an ArrayNode. Only
    // NotFoundException is mapped, to 404; every other exception becomes a 500 with the message
    // text.
    @GET
    @Path("dst_db_home/info/{dstDbHomeId}")
    @ApiOperation(
            value = "Returns general info about a specific target database home",
            notes = "The response will include a list of key-value pairs, like Name, Description, etc..."
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Dst DB Home with given ID was not found", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "There are running VDBs, so Dst DB Home can not be retrieved", response = ErrorRepresentation.class)
    })
    public Response getDstDbHome(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    )
                                 @HeaderParam("Authorization") String token,
                                 @ApiParam(value = "ID of existing target DB Home.\n" +
                                         "This ID is generated during call POST: v1/databases/dst_db_home. All ID's with their corresponding target database homes can be fetched using " +
                                         "GET: v1/databases/dst_db_homes/{dstAgentId}",
                                         required = true,
                                         example = "00000023"
                                 )
                                 @NotBlank @PathParam("dstDbHomeId") String dstDbHomeId) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /databases/dst_db_home/info with dstDbId = ''{}''", userInfo, dstDbHomeId);
        try {
            ArrayNode dstDbHome = databasesService.getDstDbHomeInfo(dstDbHomeId);
            logger.debug("Response: {}", dstDbHome);
            return Response.ok(dstDbHome).build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Registers a new target database home from the validated body and returns it with its new id.
    // IllegalArgumentException and NotFoundException become 400. An AccServerException that
    // Utils.exceptionIsInstanceOf matches to H2's integrity-constraint violation becomes a 409
    // naming the target agent. Other AccServerExceptions are 400, and anything else is 500.
    @POST
    @Path("dst_db_home")
    @ApiOperation(
            value = "Creates the new target database Home",
            notes = "The response will include a newly created target database home with its ID"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = DstDBHome.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 409, message = "Agent doesn't exist or database integrity constraint has been violated", response = ErrorRepresentation.class)
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createDestinationDB(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    )
                                        @HeaderParam("Authorization") String token,
                                        @NotNull @Valid DstDBHome dstDbHome) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/dst_db_home with {}", authInfo, dstDbHome);
        try {
            // Clears any version the client sent, so registerDstDbHome never receives a
            // client-supplied version.
            dstDbHome.setVersion(null);
            DstDBHome result = databasesService.registerDstDbHome(dstDbHome, authInfo);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            // The integrity check lives only inside the AccServerException branch. A constraint
            // violation that arrives as any other exception type reaches the generic 500 path
            // instead.
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                // MessageFormat turns a doubled single quote into one literal quote. For agent id
                // 00000019 the message therefore reads DST Agent with ID '00000019' does not
                // exist, please add it first. The id is taken from the request body through
                // dstDbHome.getDstAgent().getId().
                return Response
                        .status(Response.Status.CONFLICT)
                        .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(),
                                MessageFormat.format("DST Agent with ID ''{0}'' does not exist, please add it first", dstDbHome.getDstAgent().getId())))
                        .build();
            }
            // An AccServerException that the check does not match is an ordinary 400 carrying the
            // raw message.
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Updates a target database home and returns the stored version. Three exception types go to
    // 400 with a readable message, and NotFoundException to 404. A matched H2 integrity-constraint
    // violation gives 409, and anything else gives 500.
    @PUT
    @Path("dst_db_home")
    @ApiOperation(
            value = "Updates target database Home",
            notes = "The response will include an updated target database home"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = DstDBHome.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "If no Dest Database was found for provided ID", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "Database integrity constraint has been violated", response = ErrorRepresentation.class)
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateDstDbHome(@ApiParam(value = "Authorization header containing 'Bearer' token.",
                                                required = true,
                                                example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            )
                                            @HeaderParam("Authorization") String token,
                                    @NotNull @Valid DstDBHome updatedDstDbHome) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: PUT /databases/dst_db_home with {}", authInfo.getUserInfo(), updatedDstDbHome);
        try {
            // As in creation, the client's version field is cleared before the service call.
            updatedDstDbHome.setVersion(null);
            // The service receives only the bearer token taken from AuthInfo, not the AuthInfo
            // object that updateSrcDatabase is given.
            DstDBHome dstDbHome = databasesService.updateDstDbHome(updatedDstDbHome, authInfo.getToken());
            logger.debug("Response: {}", dstDbHome);
            return Response.ok(dstDbHome).build();
        } catch (IllegalArgumentException | AccServerException | ValidationException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), databasesService.buildReadableMessage(e.getMessage())))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            // A match here answers 409 with the raw message and a warn log, instead of the
            // error-level 500 below.
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response
                        .status(Response.Status.CONFLICT)
                        .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                        .build();
            }
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Deletes a target database home by id. Both ConflictException and ResourceLockException are
    // answered with 409, documented as running VDBs still using the home. NotFoundException gives
    // 404, argument, server and validation failures give 400 with a readable message, and anything
    // else gives 500.
    @DELETE
    @Path("dst_db_home/{dstDbId}")
    @ApiOperation(
            value = "Deletes the target database home",
            notes = "The response will include a simple http OK"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Dst DB Home with given ID was not found", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "There are running VDBs, so Dst DB Home can not be deleted", response = ErrorRepresentation.class)
    })
    public Response deleteDstDbHome(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    )
                                    @HeaderParam("Authorization") String token,

                                    @ApiParam(value = "ID of existing target DB Home. This ID is " +
                                            "generated during call POST: v1/databases/dst_db_home. All ID's with their corresponding target database homes can be fetched using " +
                                            "GET: v1/databases/dst_db_homes/{dstAgentId}",
                                            required = true,
                                            example = "00000002"
                                    )
                                    @NotBlank @PathParam("dstDbId") String dstDbId) {
        // Two values come from the same Authorization header: the user string for the log and the
        // service, and the parsed bearer token for the service. Both are computed before the try,
        // so a header the authentication service rejects is not turned into a status by the
        // clauses below.
        String userInfo = authenticationService.getUserInfo(token);
        String authUserToken = authenticationService.parseBearerToken(token);
        logger.debug("User ''{}'' call API: DELETE /databases/dst_db_home with dstDbId = ''{}''", userInfo, dstDbId);
        try {
            databasesService.deleteDstDbHome(dstDbId, authUserToken, userInfo);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException | ValidationException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), databasesService.buildReadableMessage(e.getMessage())))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (ConflictException | ResourceLockException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.CONFLICT)
                    .entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Reports the Direct NFS status for the target database home described by the validated
    // OracleDnfsRequest. The value is wrapped in a one-entry map under the key status, so the body
    // is a JSON object such as {"status": "ENABLED"}.
    @POST
    @Path("dst_db_home/dnfs/status")
    @ApiOperation(
            value = "Check the current status of Direct NFS at specific target database home",
            notes = "The response will include a key-value pair of status and its value (ENABLED, DISABLED)"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response checkOracleDnfsStatus(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    )
                                          @HeaderParam("Authorization") String token,
                                          @NotNull @Valid OracleDnfsRequest request) {
        try {
            // Guava's ImmutableMap.of throws NullPointerException for a null value. A null status
            // from the service therefore ends in the generic 500 clause, not in a 200 with a null
            // field.
            return Response.ok(ImmutableMap.of("status", databasesService.checkOracleDnfsStatus(request))).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Enables Direct NFS on the destination agent and returns the resulting status in the same
    // one-key map as the status check. Enable and disable share
    // configureOracleDnfsOnDestinationAgent and differ only in the boolean they pass.
    @POST
    @Path("dst_db_home/dnfs/enable")
    @ApiOperation(
            value = "Enable Direct NFS at specific target database home",
            notes = "The response will include a key-value pair of status and its value (ENABLED, DISABLED)"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = SourceDatabase.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response enableOracleDnfs(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    )
                                     @HeaderParam("Authorization") String token,
                                     @NotNull @Valid OracleDnfsRequest request) {
        try {
            // true selects enabling; the disable endpoint passes false to the same method.
            return Response.ok(ImmutableMap.of("status", databasesService.configureOracleDnfsOnDestinationAgent(request, true))).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Counterpart of the enable endpoint, with the same body type, response shape and status
    // mapping.
    @POST
    @Path("dst_db_home/dnfs/disable")
    @ApiOperation(
            value = "Disable Direct NFS at specific target database home",
            notes = "The response will include a key-value pair of status and its value (ENABLED, DISABLED)"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = SourceDatabase.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response disableOracleDnfs(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    )
                                      @HeaderParam("Authorization") String token,
                                      @NotNull @Valid OracleDnfsRequest request) {
        try {
            return Response.ok(ImmutableMap.of("status", databasesService.configureOracleDnfsOnDestinationAgent(request, false))).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Tests connectivity to an Oracle database and returns a TestDbConnectionResponse holding the
    // version. It first tries a direct connection through DatabasesService. If that fails, it
    // accepts the failure, rethrows it, or retries on the source agent, depending on the error
    // text and the run mode. Whatever escapes the inner block is handled by the outer clauses:
    // argument, server and agent errors give 400, and the rest give 500.
    @POST
    @Path("testDbOracle")
    @ApiOperation(
            value = "Checks the connectivity with Oracle database",
            notes = "The response will include the database version if the connection is successful or error message otherwise"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = TestDbConnectionResponse.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response testDbOracleConnection(
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
            @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull @Valid DatabaseConnectionDetails databaseConnectionDetails) {
        // When no Authorization header is sent, the @DefaultValue string is injected instead, so
        // token is never null when it reaches getUserInfo.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/testDbRemotely with {}", userInfo, databaseConnectionDetails);
        try {
            // Created empty before the attempt so that the ORA error branch below can still return
            // it, with no version set, as a 200.
            TestDbConnectionResponse result = new TestDbConnectionResponse();
            try {
                // On success the version string is stored and none of the fallback branches run.
                result.setDbVersion(databasesService.testDbOracleConnection(databaseConnectionDetails));
            } catch (NotSupportedOperationException e) {
                logger.error("NotSupportedOperationException in oraUtilsService.testDBConnection {}", e.getMessage());
                return Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                        .build();
            } catch (Exception e) {
                logger.error("Exception in oraUtilsService.testDBConnection {}", e.getMessage());
                // The null check covers exceptions without a message. A message containing
                // ORA-01033: is logged as a warning and swallowed, so the client gets 200 with the
                // empty result created above.
                if (null != e.getMessage() && e.getMessage().contains("ORA-01033:")) {
                    logger.warn("Ignore '{}' DB connection error. This can happen when DB is in standby mode.", e.getMessage());
                } else if (settingsService.getAppRunMode() == AppRunType.aws_centric_native) {
                    throw e;
                } else {
                    // In any other run mode the test is repeated on the source agent, and its
                    // response replaces the empty result. An exception thrown by this call also
                    // goes to the outer clauses.
                    result = databasesService.testDbConnectionOnSourceAgent(databaseConnectionDetails);
                    // A null response, or a version that is blank by StringUtils.isBlank, counts
                    // as failure, and the first, direct-connection exception is rethrown. For
                    // example, an agent reply with dbVersion "  " leads to the original error
                    // being reported.
                    if (null == result || StringUtils.isBlank(result.getDbVersion())) {
                        throw e;
                    }
                }
            }
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | AccServerException | AgentException e){
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Tests a Postgres connection through the source agent and returns the agent's
    // TestDbConnectionResponse. It takes the same CreateSrcDatabaseRequest body as source database
    // registration. Argument, server and agent errors give 400, and anything else gives 500.
    @POST
    @Path("testDbPostgres")
    @ApiOperation(
            value = "Checks the connectivity with Postgres database",
            notes = "The response will include the database version if the connection is successful or error message otherwise"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = TestDbConnectionResponse.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response testDbPostgres(@ApiParam(
            value = "Authorization header with the Bearer authentication scheme.",
            required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                   @NotNull @Valid CreateSrcDatabaseRequest createSrcDatabaseRequest) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/testDbPostgres with {}", userInfo, createSrcDatabaseRequest);
        try {
            TestDbConnectionResponse result = agentsService.testPostgresConnectionOnSourceAgent(createSrcDatabaseRequest);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | AccServerException | AgentException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Verifies the PostgreSQL binaries for the native backup parameters in the body against the
    // source agent named in the agentId query parameter, e.g. ...?agentId=00000019. Completion is
    // an empty 200. Argument and server errors give 400, and other failures give 500.
    @POST
    @Path("pgNativeBackup/verify/binaries")
    @ApiOperation(
            value = "Checks binaries versions between Source and Staging PostgreSQL Native Backup databases",
            notes = "The response will include a simple http OK"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response verifyBinariesForNativePostgresDb(@ApiParam(
            value = "Authorization header with the Bearer authentication scheme.",
            required = true)
                                                      @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                                      @NotNull @Valid PgNativeBackupParameters pgNativeBackupParameters,
                                                      @ApiParam(value = "ID of existing source agent in DB. This ID is generated during call POST: v1/agents/source_agent . " +
                                                              "All ID's with their corresponding source agents can be fetched using GET: v1/agents/source_agents",
                                                              required = true,
                                                              example = "00000019"
                                                      )
                                                      @QueryParam("agentId") @NotNull String agentId) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/pgNativeBackup/verify/binaries with {}", userInfo, pgNativeBackupParameters);
        try {
            // The service call returns nothing; only the absence of an exception is reported back.
            databasesService.verifyBinariesForNativePostgresDb(pgNativeBackupParameters, agentId);
            logger.debug("Response: {}");
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Tests an MSSQL connection through the source agent using the registration request body.
    // Nothing from the agent is passed back: completion is an empty 200, argument and server
    // errors are 400, and anything else is 500.
    @POST
    @Path("testDbMsSql")
    @ApiOperation(
            value = "Checks the connectivity with MSSQL database",
            notes = "The response will include a simple http OK if the connection is successful or error message otherwise"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response testDbMsSql(@ApiParam(
            value = "Authorization header with the Bearer authentication scheme.",
            required = true)
                                @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                @NotNull @Valid CreateSrcDatabaseRequest createSrcDatabaseRequest) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/testDbMsSql with {}", userInfo, createSrcDatabaseRequest);
        try {
            agentsService.testMssqlConnectionOnSourceAgent(createSrcDatabaseRequest);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Tests a MySQL connection. The body is first turned into a SourceDatabase by toSourceDatabase
    // inside the try block, so a failure during that conversion is mapped the same way as a failed
    // test.
    @POST
    @Path("testDbMysql")
    @ApiOperation(
            value = "Checks the connectivity with MySQL database",
            notes = "The response will include a simple http OK if the connection is successful or error message otherwise"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response testDbMysql(@ApiParam(
            value = "Authorization header with the Bearer authentication scheme.",
            required = true)
                                @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                @NotNull @Valid CreateSrcDatabaseRequest createSrcDatabaseRequest) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/testDbMysql with {}", userInfo, createSrcDatabaseRequest);
        try {
            databasesService.testMysqlConnectionOnSourceAgent(createSrcDatabaseRequest.toSourceDatabase());
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Tests an RDS or Aurora MySQL connection using an UpdateSrcDatabaseRequest body, whereas the
    // plain MySQL test takes a CreateSrcDatabaseRequest. Completion gives an empty 200, argument
    // and server errors 400, and anything else 500.
    @POST
    @Path("testDbRdsMysql")
    @ApiOperation(
            value = "Checks the connectivity with AWS RDS/Aurora MySQL database",
            notes = "The response will include a simple http OK if the connection is successful or error message otherwise"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response testDbRdsMysql(@ApiParam(
            value = "Authorization header with the Bearer authentication scheme.",
            required = true)
                                   @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                   @NotNull @Valid UpdateSrcDatabaseRequest updateSrcDatabaseRequest) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/testDbRdsMysql with {}", userInfo, updateSrcDatabaseRequest);
        try {
            databasesService.testMysqlRdsConnectionOnSourceAgent(updateSrcDatabaseRequest);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Tests the master RDS/Aurora MySQL connection described by MysqlRdsConnectivityParameters,
    // through the agent named in the last path segment. Completion gives an empty 200, argument
    // and server errors 400, and other failures 500.
    @POST
    @Path("testMasterDbRdsMysql/{agentId}")
    @ApiOperation(
            value = "Checks the connectivity with the Master AWS RDS/Aurora MySQL database",
            notes = "The response will include a simple http OK if the connection is successful or error message otherwise"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = TestDbConnectionResponse.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response testMasterDbRdsMysql(@ApiParam(
            value = "Authorization header with the Bearer authentication scheme.",
            required = true)
                                         @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                         @NotNull @Valid MysqlRdsConnectivityParameters connectivityParameters,
                                         @ApiParam(value = "ID of existing source agent in DB. This ID is generated during call POST: v1/agents/source_agent . " +
                                                 "All ID's with their corresponding source agents can be fetched using GET: v1/agents/source_agents",
                                                 required = true,
                                                 example = "00000019"
                                         )
                                         @NotBlank @PathParam("agentId") String agentId) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/testMasterDbRdsMysql/{} with {}", userInfo, agentId, connectivityParameters);
        try {
            databasesService.testRdsMysqlConnection(connectivityParameters, agentId);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Replica counterpart. It makes the same testRdsMysqlConnection call as the master endpoint,
    // so the two differ only in the parameters the client sends and in the path that is logged.
    @POST
    @Path("testReplicaDbRdsMysql/{agentId}")
    @ApiOperation(
            value = "Checks the connectivity with the Replica AWS RDS/Aurora MySQL database",
            notes = "The response will include a simple http OK if the connection is successful or error message otherwise"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = TestDbConnectionResponse.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response testReplicaDbRdsMysql(@ApiParam(
            value = "Authorization header with the Bearer authentication scheme.",
            required = true)
                                          @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                          @NotNull @Valid MysqlRdsConnectivityParameters connectivityParameters,
                                          @ApiParam(value = "ID of existing source agent in DB. This ID is generated during call POST: v1/agents/source_agent . " +
                                                  "All ID's with their corresponding source agents can be fetched using GET: v1/agents/source_agents",
                                                  required = true,
                                                  example = "00000019"
                                          )
                                          @NotBlank @PathParam("agentId") String agentId) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/testReplicaDbRdsMysql/{} with {}", userInfo, agentId, connectivityParameters);
        try {
            databasesService.testRdsMysqlConnection(connectivityParameters, agentId);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Fetches the version of a source MSSQL database through the source agent and returns it as a
    // TestDbConnectionResponse. The connection details travel in a CreateSrcDatabaseRequest body,
    // so the endpoint is a POST. Argument, server and agent errors give 400, and anything else
    // gives 500.
    @POST
    @Path("mssql/version")
    @ApiOperation(
            value = "Get the version of a source MSSQL database",
            notes = "The response will include the database version"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = TestDbConnectionResponse.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response versionDbMssql(@ApiParam(
            value = "Authorization header with the Bearer authentication scheme.",
            required = true)
                                   @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                   @NotNull @Valid CreateSrcDatabaseRequest createSrcDatabaseRequest) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/mssql/version with {}", userInfo, createSrcDatabaseRequest);
        try {
            TestDbConnectionResponse result = agentsService.getMssqlVersionFromSourceAgent(createSrcDatabaseRequest);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | AccServerException | AgentException e){
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Discovers the Oracle homes on an agent's server. The two path segments give the agent id and
    // whether to look on the source side, e.g. discovery/oracle/00000019/true for a source agent
    // and discovery/oracle/00000019/false for a target agent. The framework converts the last
    // segment to a boolean. The returned set is serialised as a JSON array.
    @GET
    @Path("discovery/oracle/{agentId}/{isSource}")
    @ApiOperation(
            value = "Get all installed Oracle homes on a server",
            notes = "The response will include a list of Oracle homes"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = OracleDiscoveryResponse.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response discoverOracle(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    )
                                   @HeaderParam("Authorization") String token,
                                   @ApiParam(value = "ID of existing agent in DB. Agent might belong to source or target nature." +
                                           "This ID is generated during call either POST: v1/agents/source_agent or POST: v1/agents/target_agent. " +
                                           "All ID's with their corresponding agents can be fetched using GET: v1/agents/source_agents or GET: v1/agents/target_agents",
                                           required = true,
                                           example = "00000019"
                                   )
                                   @NotBlank @PathParam("agentId") String agentId,
                                   @ApiParam(value = "If need to discover on source then true, if need to discover on target then false")
                                   @PathParam("isSource") boolean isSource) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /databases/discovery/oracle/{}/{}", userInfo, agentId, isSource);
        try {
            // The wildcard type lets discoverOracleDb return a set of any OracleDiscoveryResponse
            // subtype without a cast here.
            Set<? extends OracleDiscoveryResponse> result = databasesService.discoverOracleDb(agentId, isSource);
            logger.debug("Oracle discovery: {}", result);
            return Response.ok(result).build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Discovers MSSQL instances for the validated MssqlDiscoveryRequest. The call is logged at
    // info level. AccServerException gives 400, anything else gives 500, and the returned set is
    // serialised as a JSON array.
    @POST
    @Path("discovery/mssql")
    @ApiOperation(
            value = "Get all installed MSSQL instances on a server",
            notes = "The response will include a list of MSSQL instances"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = MssqlDiscoveryResponse.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response discoverMssql(@ApiParam(
            value = "Authorization header with the Bearer authentication scheme.",
            required = true)
                                  @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                  @NotNull @Valid MssqlDiscoveryRequest request) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.info("User ''{}'' call API: POST /databases/discovery/mssql request {}", userInfo, request);
        try {
            Set<? extends MssqlDiscoveryResponse> result = databasesService.discoverMssqlDb(request);
            logger.debug("Mssql discovery: {}", result);
            return Response.ok(result).build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Stops an MSSQL discovery run identified by the client request id in the path. Any exception
    // becomes 400 with an ErrorRepresentation. This is the only handler in the class that logs
    // nothing on failure, and its call log line names no caller.
    @DELETE
    @Path("discovery/mssql/{clientRequestId}")
    @ApiOperation(
            value = "Stops running of Mssql discovery process",
            notes = "The response will include a simple http OK"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response stopMssqlDiscovery(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    )
                                       @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                       @ApiParam(value = "ID of client request that was started previously. This ID is generated during call POST: v1/databases/discovery/mssql",
                                               required = true)
                                       @NotBlank @PathParam("clientRequestId") String clientRequestId) {
        logger.debug("Call API: DELETE /v1/db/discovery/mssql/{}", clientRequestId);
        try {
            // stopMssqlDiscovery returns an ObjectNode that is passed back unchanged as the 200
            // body.
            ObjectNode result = databasesService.stopMssqlDiscovery(clientRequestId);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (Exception e) {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // Returns the pluggable database names for the Oracle database described by the validated
    // OraclePdbRequest. IllegalArgumentException, NotFoundException and AccServerException all
    // give 400 with the service's readable message, so a missing resource is reported as a bad
    // request, not a 404.
    @POST
    @Path("oracle_pdb_names")
    @ApiOperation(
            value = "Returns all Oracle pluggable database (PDB) names for a specific Oracle database",
            notes = "The response will include a list of Oracle pluggable database names"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = OraclePdb.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response oraclePdbNames(@ApiParam(value = "Authorization header containing 'Bearer' token.",
            required = true,
            example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
    )
                                   @HeaderParam("Authorization") String token,
                                   @NotNull @Valid OraclePdbRequest request) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/oracle_pdb_names with {}", authInfo.getUserInfo(), request);
        try {
            // The list of OraclePdb objects is returned unchanged; an empty list serialises to [].
            List<OraclePdb> result = databasesService.getOraclePdbNames(request);
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException | NotFoundException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), databasesService.buildReadableMessage(e.getMessage())))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Checks the MSSQL native backup folder described by the validated MsSqlBackupFolder body
    // through verifyMsSqlBackupFolder. Completion is an empty 200, argument and server errors are
    // 400, and other failures are 500.
    @POST
    @Path("verifyMsSql/native/backupFolder")
    @ApiOperation(
            value = "Checks connection to backup folder (Remote) or check path to backup folder (Local) for MSSQL Native Backup",
            notes = "The response will include a simple http OK"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = TestDbConnectionResponse.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response verifyMsSqlNativeBackupFolder(@ApiParam(
            value = "Authorization header with the Bearer authentication scheme.",
            required = true)
                                                  @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                                  @NotNull @Valid MsSqlBackupFolder msSqlBackupFolder) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/verifyMsSql/native/backupFolder with {}", userInfo, msSqlBackupFolder);
        try {
            databasesService.verifyMsSqlBackupFolder(msSqlBackupFolder);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }


    // Tests the connection to an SQL Server instance with an MsSqlTestConnection body. It calls
    // the same agentsService method name as testDbMsSql, but with this body type instead of
    // CreateSrcDatabaseRequest. Completion is an empty 200.
    @POST
    @Path("verifyMsSql/native/connectionToInstance")
    @ApiOperation(
            value = "Checks the connectivity with SQL Server database",
            notes = "The response will include a simple http OK if the connection is successful or error message otherwise"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response verifyMsSqlNativeTestConnection(@ApiParam(
            value = "Authorization header with the Bearer authentication scheme.",
            required = true)
                                                    @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                                    @NotNull @Valid MsSqlTestConnection msSqlTestConnection) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/verifyMsSql/native/connectionToInstance  with {}", userInfo, msSqlTestConnection);
        try {
            agentsService.testMssqlConnectionOnSourceAgent(msSqlTestConnection);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }


    // Checks that a backup file exists for one database, whose original name is the last path
    // segment, together with an MssqlDiscoveryRequest body. The log line records only the database
    // name, not the body. Completion is an empty 200, argument and server errors are 400, and
    // anything else is 500.
    @POST
    @Path("verifyMsSql/native/backupFilePresence/{originalDbName}")
    @ApiOperation(
            value = "Checks file presence for a specific SQL Server database",
            notes = "The response will include a simple http OK if the connection is successful or error message otherwise"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response verifyMsSqlNativeBackupFile(@ApiParam(
            value = "Authorization header with the Bearer authentication scheme.",
            required = true)
                                                @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                                @NotNull @Valid MssqlDiscoveryRequest mssqlDiscoveryRequest,
                                                @ApiParam(value = "Original specific database name", required = true) @NotBlank @PathParam("originalDbName") String originalDbName) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /databases/verifyMsSql/native/backupFilePresence/{}", userInfo, originalDbName);
        try {
            databasesService.verifyMsSqlNativeBackupFile(mssqlDiscoveryRequest, originalDbName);
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }
}
