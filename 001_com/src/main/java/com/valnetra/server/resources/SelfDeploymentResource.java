/*
 * Serves the JSON REST endpoints under v1/self_service that drive a step-by-step deployment
 * wizard. The wizard covers choosing a database type, registering storage, source and target hosts
 * and databases, and then creating, loading, provisioning and starting virtual databases. Each
 * handler resolves the caller from the Authorization header, logs the call at debug level, hands
 * the request to SelfDeploymentService and wraps its return value in a 200 response. Any exception
 * thrown inside the try block becomes a 400 response carrying an ErrorRepresentation. The resource
 * holds no step state of its own and checks no call order; saved steps, their reset and their
 * replacement all live in the service.
 */
package com.valnetra.server.resources;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

import com.valnetra.server.ServerApp;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.response.MsSqlInstanceResponse;
import com.valnetra.server.model.representation.response.TestDbConnectionResponse;
import com.valnetra.server.model.representation.self_service.AgentStep;
import com.valnetra.server.model.representation.self_service.BackupFolderStep;
import com.valnetra.server.model.representation.self_service.CreateMssqlDatabaseStep;
import com.valnetra.server.model.representation.self_service.CreateOracleSourceDatabaseStep;
import com.valnetra.server.model.representation.self_service.CreateOracleTargetDatabaseStep;
import com.valnetra.server.model.representation.self_service.DatabaseTypeStep;
import com.valnetra.server.model.representation.self_service.MssqlBackupFolderDatabaseList;
import com.valnetra.server.model.representation.self_service.MssqlStorageProtocolStep;
import com.valnetra.server.model.representation.self_service.ProvisionMssqlVdbStep;
import com.valnetra.server.model.representation.self_service.ProvisionOracleVdbStep;
import com.valnetra.server.model.representation.self_service.SelfDeploymentSteps;
import com.valnetra.server.model.representation.self_service.ShowPasswordChangeStep;
import com.valnetra.server.model.representation.self_service.StartVdbStep;
import com.valnetra.server.model.representation.self_service.StoragePoolStep;
import com.valnetra.server.model.representation.self_service.VolumeStatus;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.SelfDeploymentService;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Self Deployment Resources (rest APIs)
 */
@Path("v1/self_service")
@Api(tags = "Self-Service")
@SwaggerDefinition(
        tags = {
                @Tag(name = "Self-Service", description = "Self-Service Deployment of virtualization module")
        }
)
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces(MediaType.APPLICATION_JSON)
public class SelfDeploymentResource {

    // Shared by all instances. Each request is logged at debug level and each failure at warn
    // level. Only the exception message is logged, not the stack trace, so a failure's origin must
    // be traced from the message text alone.
    private static final Logger logger = LoggerFactory.getLogger(SelfDeploymentResource.class);

    // Turns the Bearer token of each request into either a display string (getUserInfo) or an
    // AuthInfo (getUserAuthInfo). Every handler makes this call before its try block, so an
    // exception thrown here is not turned into a 400 by this class and leaves the handler
    // unchanged.
    private final
    AuthenticationService authenticationService;

    // Holds the wizard logic and the saved step data. Every handler passes its validated body, or
    // nothing, to one method of this service and returns whatever that method yields.
    private final
    SelfDeploymentService selfDeploymentService;

    // Fetched once from ServerApp instead of being injected. The only use in this class is
    // building the small JSON object returned by registerOracleSourceDatabase.
    private final ObjectMapper mapper;

    // Guice supplies both services through this constructor. Because the mapper comes from
    // ServerApp.getObjectMapper, its configuration is whatever the application holds at
    // construction time, not something bound in the injector.
    @Inject
    public SelfDeploymentResource(AuthenticationService authenticationService, SelfDeploymentService selfDeploymentService) {

        this.authenticationService = authenticationService;
        this.selfDeploymentService = selfDeploymentService;

        this.mapper = ServerApp.getObjectMapper();

        logger.debug("{} created", this.getClass().getSimpleName());

    }

    // GET v1/self_service/steps, the class path joined with the method path. Returns the full
    // SelfDeploymentSteps object held by the service as JSON. The service call takes no caller
    // identity, so only a printable user string is resolved.
    @GET
    @Path("steps")
    @ApiOperation(
            value = "Return all saved steps",
            notes = "Return all steps data based on saved data of SelfDeploymentService"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getAllSteps(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token
    ) {
        // Used only for the log line; nothing from it reaches the service.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /self_service/steps", userInfo);
        try {
            SelfDeploymentSteps selfDeploymentSteps = selfDeploymentService.getAllSteps();
            // The whole steps object is logged at debug level, so whatever its toString prints
            // appears in debug logs.
            logger.debug("Response: ''{}''", selfDeploymentSteps);
            return Response.ok(selfDeploymentSteps).build();

        } catch (Exception e) {
            // All catch blocks in this class follow the same pattern. For example, if the service
            // throws with message "no agent", the client gets status 400 with the entity
            // ErrorRepresentation(400, "no agent"). An exception without a message gives a null
            // text in that entity.
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST v1/self_service/database_type with a DatabaseTypeStep body. When the runtime applies
    // Bean Validation, @NotNull and @Valid reject a missing or invalid body before this method
    // runs, so such cases never reach the try block. Returns the ObjectNode built by the service
    // without changes.
    @POST
    @Path("database_type")
    @ApiOperation(
            value = "Sets database type",
            notes = "Allows to set database type from the following: ORACLE or MSSQL. POSTGRES does not supported yet"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response registerDatabaseType(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid DatabaseTypeStep databaseTypeStep
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        // Only the chosen database type is logged, not the full step object. Because getUsername
        // is called on the AuthInfo, an AuthInfo of null would fail here, outside the try.
        logger.debug("User ''{}'' call API: POST /self_service/database_type with {}", authInfo.getUsername(), databaseTypeStep.getDatabaseType());
        try {
            ObjectNode result = selfDeploymentService.registerDatabaseType(databaseTypeStep);
            return Response.ok(result).build();
        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // Shares the Java name registerDatabaseType, but takes a ShowPasswordChangeStep and is mapped
    // to show_password_change. JAX-RS dispatches by HTTP method and path, so the two overloads do
    // not collide. The flag in the body goes to showPasswordChangeStep, and the ObjectNode that
    // call returns is the response body.
    @POST
    @Path("show_password_change")
    @ApiOperation(
            value = "Determines whether to show the password change window",
            notes = "if set to false then password change dialog will not be shown next time"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response registerDatabaseType(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid ShowPasswordChangeStep showPasswordChangeStep
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        // Logs the boolean read through isShowPasswordChange rather than the whole step.
        logger.debug("User ''{}'' call API: POST /self_service/show_password_change with {}", authInfo.getUsername(), showPasswordChangeStep.isShowPasswordChange());
        try {
            ObjectNode result = selfDeploymentService.showPasswordChangeStep(showPasswordChangeStep);
            return Response.ok(result).build();
        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST storage_pool with a StoragePoolStep that names the devices for the primary pool. Unlike
    // the database-type steps, it passes the full AuthInfo to the service, so the service gets the
    // caller's identity along with the request. The service's ObjectNode is returned as the 200
    // body.
    @POST
    @Path("storage_pool")
    @ApiOperation(
            value = "Configures primary storage pool",
            notes = "Allows to choose the storage devices to create the primary storage pool"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response registerStoragePool(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid StoragePoolStep request
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        // The whole request is logged, so the step's toString output appears in debug logs.
        logger.debug("User ''{}'' call API: POST /self_service/storage_pool with {}", authInfo.getUsername(), request);
        try {
            // The AuthInfo resolved before the try is reused here. A failure in the service still
            // becomes a 400, while a failure in resolving the token does not.
            ObjectNode result = selfDeploymentService.registerStoragePool(request, authInfo);
            return Response.ok(result).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST gi_agent registers the source host from an AgentStep, passing the caller's AuthInfo.
    // The Agent the service returns becomes the JSON body. The sibling gi_agent/validate takes the
    // same AgentStep type but calls the validate method instead.
    @POST
    @Path("gi_agent")
    @ApiOperation(
            value = "Configures the source host",
            notes = "The system perform “Add source host” naming it with the source host hostname"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response registerGiAgent(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid AgentStep request
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/gi_agent with {}", authInfo.getUsername(), request);
        try {
            // The returned Agent is serialized as-is; which of its fields reach the client depends
            // on its Jackson mapping.
            Agent agent = selfDeploymentService.registerGiAgent(request, authInfo);
            return Response.ok(agent).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST gi_agent/validate checks connectivity with the source agent described by the AgentStep
    // and returns the Agent the service reports. It needs only a user string for logging, because
    // the validate call takes no AuthInfo.
    @POST
    @Path("gi_agent/validate")
    @ApiOperation(
            value = "Validates source host",
            notes = "The system validate connectivity with source agent"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response validateGiAgent(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid AgentStep request
    ) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/gi_agent/validate with {}", userInfo, request);
        try {
            Agent agent = selfDeploymentService.validateGiAgent(request);
            return Response.ok(agent).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            // Here the error text passes through Utils.getHumanReadableExceptionText before it
            // reaches the client. The warn log above still records the raw message, so the log and
            // the response can read differently for the same failure.
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), Utils.getHumanReadableExceptionText(e.getMessage())))
                    .build();
        }
    }

    // POST dst_agent has the same shape as gi_agent but registers the target host through
    // registerDstAgent. The caller's AuthInfo is passed along, and the resulting Agent is returned
    // as the body.
    @POST
    @Path("dst_agent")
    @ApiOperation(
            value = "Configures target host",
            notes = "The system perform “Add target host” naming it with the target host hostname"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response registerDstAgent(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid AgentStep request
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/dst_agent with {}", authInfo.getUsername(), request);
        try {
            Agent agent = selfDeploymentService.registerDstAgent(request, authInfo);
            return Response.ok(agent).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST dst_agent/validate checks connectivity with the target agent and returns the Agent from
    // validateDstAgent. Like the source-agent check, it rewrites the error message into readable
    // text for the client.
    @POST
    @Path("dst_agent/validate")
    @ApiOperation(
            value = "Validates target host",
            notes = "The system validate connectivity with target agent"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response validateDstAgent(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid AgentStep request
    ) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/dst_agent/validate with {}", userInfo, request);
        try {
            Agent agent = selfDeploymentService.validateDstAgent(request);
            return Response.ok(agent).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            // Only the two agent-validation handlers rewrite the message this way; the other
            // handlers send e.getMessage() unchanged.
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), Utils.getHumanReadableExceptionText(e.getMessage())))
                    .build();
        }
    }

    // POST mssql/backup_folder/validate checks the folder described by a BackupFolderStep and
    // returns the list of MssqlBackupFolderDatabaseList entries the service builds. An empty list
    // is still a success and is sent as an empty JSON array with status 200.
    @POST
    @Path("mssql/backup_folder/validate")
    @ApiOperation(
            value = "Validates backup folder",
            notes = "Validates access permission to access backup folder and its content"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response validateBackupFolder(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid BackupFolderStep backupFolderStep
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/mssql/backup_folder/validate with {}", authInfo.getUsername(), backupFolderStep);
        try {
            // Validation only; this call does not register the folder. Registration is the
            // separate mssql/backup_folder endpoint, which takes the same body type.
            List<MssqlBackupFolderDatabaseList> databaseLists = selfDeploymentService.validateBackupFolder(backupFolderStep);
            return Response.ok(databaseLists).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST mssql/backup_folder registers the backup folder. The response body is the
    // BackupFolderStep returned by registerBackupFolder, not the request object, so any values the
    // service sets on it are what the client sees.
    @POST
    @Path("mssql/backup_folder")
    @ApiOperation(
            value = "Configures backup folder",
            notes = "Configures a read-only permission to access backup folder"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response registerBackupFolder(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid BackupFolderStep backupFolderStep
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/mssql/backup_folder with {}", authInfo.getUsername(), backupFolderStep);
        try {
            BackupFolderStep folderStep = selfDeploymentService.registerBackupFolder(backupFolderStep);
            return Response.ok(folderStep).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // GET mssql/{source_or_target}/instances. For example, GET
    // v1/self_service/mssql/target/instances binds sourceOrTarget to "target". @NotBlank covers
    // only empty or whitespace text. This method does not compare the value with source or target;
    // the raw string goes to getAgentInstances. This overload of getDefaultProvisionValues is told
    // apart from the default_names one by its path.
    @GET
    @Path("mssql/{source_or_target}/instances")
    @ApiOperation(
            value = "Executes request to appropriate agent to fetch current instances"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getDefaultProvisionValues(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "Specifies the type of particular agent. It can be either source or target", required = true, example = "source")
            @NotBlank @PathParam("source_or_target") String sourceOrTarget
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/mssql/{}/instances", authInfo.getUsername(), sourceOrTarget);
        try {
            // Returns one MsSqlInstanceResponse per entry the service collects from the chosen
            // agent; the list is serialized as a JSON array.
            List<MsSqlInstanceResponse> agentInstances = selfDeploymentService.getAgentInstances(sourceOrTarget);
            return Response.ok(agentInstances).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST mssql/source_database/validate tests the MSSQL source connection described by a
    // CreateMssqlDatabaseStep. Success is an empty 200 with no entity. Failure is signalled only
    // by an exception, which becomes a 400 with the raw message.
    @POST
    @Path("mssql/source_database/validate")
    @ApiOperation(
            value = "Validates Mssql source database connection",
            notes = "The system validate that the connection with MSSQL source database is OK"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response validateMssqlSourceDatabase(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid CreateMssqlDatabaseStep request
    ) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/mssql/source_database/validate with {}", userInfo, request);
        try {
            selfDeploymentService.validateMssqlSourceDatabase(request);
            // No body is built, so a client must read the status code alone to learn the result.
            return Response.ok().build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST mssql/source_database saves the source connection parameters. The
    // CreateMssqlDatabaseStep returned by the service, not the posted one, is echoed back as the
    // body.
    @POST
    @Path("mssql/source_database")
    @ApiOperation(
            value = "Configures Mssql source database",
            notes = "The user enter the connectivity parameters of the MSSQL source database"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response registerMssqlSourceDatabase(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid CreateMssqlDatabaseStep request
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/mssql/source_database with {}", authInfo.getUsername(), request);
        try {
            CreateMssqlDatabaseStep createMssqlDatabaseStep = selfDeploymentService.registerMssqlSourceDatabase(request);
            return Response.ok(createMssqlDatabaseStep).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST mssql/storage_protocol registers the storage type and related settings from a
    // MssqlStorageProtocolStep. Like the storage-pool step, it passes the caller's AuthInfo. It
    // returns the MssqlStorageProtocolStep produced by the service.
    @POST
    @Path("mssql/storage_protocol")
    @ApiOperation(
            value = "Configures storage protocol",
            notes = "The user enter the storage type, capacity, user and password of the MSSQL storage protocol"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response registerStorageProtocol(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid MssqlStorageProtocolStep request
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/mssql/storage_protocol with {}", authInfo.getUsername(), request);
        try {
            MssqlStorageProtocolStep mssqlStorageProtocolStep = selfDeploymentService.registerStorageProtocol(request, authInfo);
            return Response.ok(mssqlStorageProtocolStep).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST oracle/source_database saves the Oracle source connection. The service returns only a
    // name, so this handler wraps it in a one-field JSON object. For example, a returned name
    // SALES gives the body {"src_database_name":"SALES"}.
    @POST
    @Path("oracle/source_database")
    @ApiOperation(
            value = "Configures Oracle source database",
            notes = "The user enters the connectivity parameters of the Oracle source database"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response registerOracleSourceDatabase(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid CreateOracleSourceDatabaseStep request
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/source_database with {}", authInfo.getUsername(), request);
        try {
            String sourceDatabaseName = selfDeploymentService.registerOracleSourceDatabase(request);
            // This is the only place that builds a response with the mapper. If the service
            // returns null, ObjectNode.put stores a JSON null under src_database_name rather than
            // dropping the field.
            return Response.ok(mapper.createObjectNode().put("src_database_name", sourceDatabaseName)).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST oracle/source_database/validate tests the Oracle source connection from the same
    // CreateOracleSourceDatabaseStep used for registration. A passing check returns an empty 200,
    // and a failing one returns a 400 with the raw message.
    @POST
    @Path("oracle/source_database/validate")
    @ApiOperation(
            value = "Validates Oracle source database connection",
            notes = "The system validates that the connection with Oracle source database is OK"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response validateSourceDatabase(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid CreateOracleSourceDatabaseStep request
    ) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/source_database/validate with {}", userInfo, request);
        try {
            selfDeploymentService.validateOracleSourceDatabase(request);
            return Response.ok().build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST mssql/target_database/validate tests the MSSQL target connection. It takes the same
    // CreateMssqlDatabaseStep type as the source checks and, like them, replies with an empty 200
    // on success.
    @POST
    @Path("mssql/target_database/validate")
    @ApiOperation(
            value = "Validates Mssql target database connection",
            notes = "The system validates that the connection with MSSQL target database is OK"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response validateMssqlTargetDatabase(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid CreateMssqlDatabaseStep request
    ) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/mssql/target_database/validate with {}", userInfo, request);
        try {
            selfDeploymentService.validateMssqlTargetDatabase(request);
            return Response.ok().build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST mssql/target_database saves the MSSQL target connection and echoes back the
    // CreateMssqlDatabaseStep returned by registerMssqlTargetDatabase. No AuthInfo is passed here,
    // unlike the Oracle target registration.
    @POST
    @Path("mssql/target_database")
    @ApiOperation(
            value = "Configures Mssql target database",
            notes = "The user enters the connectivity parameters of the MSSQL target database"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response registerMssqlTargetDatabase(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid CreateMssqlDatabaseStep request
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/mssql/target_database with {}", authInfo.getUsername(), request);
        try {
            CreateMssqlDatabaseStep createMssqlDatabaseStep = selfDeploymentService.registerMssqlTargetDatabase(request);
            return Response.ok(createMssqlDatabaseStep).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST oracle/target_database registers the Oracle target database with the caller's AuthInfo.
    // The body returned is the DstDBHome the service produces, not a step object.
    @POST
    @Path("oracle/target_database")
    @ApiOperation(
            value = "Configures Oracle target database",
            notes = "The user enters the connectivity parameters of the Oracle target database"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response registerTargetDatabase(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid CreateOracleTargetDatabaseStep request
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/oracle/target_database with {}", authInfo.getUsername(), request);
        try {
            DstDBHome dstDBHome = selfDeploymentService.registerOracleTargetDatabase(request, authInfo);
            return Response.ok(dstDBHome).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST oracle/target_database/validate is the only database-validation handler here that
    // returns a body: the TestDbConnectionResponse from the service. A 200 means only that the
    // service returned without throwing; the connection result itself is whatever that object
    // reports.
    @POST
    @Path("oracle/target_database/validate")
    @ApiOperation(
            value = "Validates Oracle target database connection",
            notes = "The system validates that the connection with Oracle target database is OK"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response validateTargetDatabase(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid CreateOracleTargetDatabaseStep request
    ) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/oracle/target_database/validate with {}", userInfo, request);
        try {
            TestDbConnectionResponse testDbConnectionResponse = selfDeploymentService.validateOracleTargetDatabase(request);
            return Response.ok(testDbConnectionResponse).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // GET default_names returns the names produced by getDefaultNames. The service declares an
    // Object return type, so Jackson serializes whatever runtime type comes back. This overload of
    // getDefaultProvisionValues has no path parameter and is reached only through its own path.
    @GET
    @Path("default_names")
    @ApiOperation(
            value = "Each name is iteratively generated and checked for uniqueness"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getDefaultProvisionValues(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/default_names", authInfo.getUsername());
        try {
            // Typed as Object because that is the service's declared return type; this method
            // neither inspects nor reshapes the value.
            Object provisionValues = selfDeploymentService.getDefaultNames();
            return Response.ok(provisionValues).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST mssql/provision_vdb passes a ProvisionMssqlVdbStep to provisionMssqlVdb and returns the
    // step the service gives back. The response is built only after that call returns, so the
    // request stays open for as long as the service takes.
    @POST
    @Path("mssql/provision_vdb")
    @ApiOperation(
            value = "Provision first MSSQL VDB",
            notes = "The system will automatically create an Mssql Native Backup, load it with an initial set of data, " +
                    "and if successful then create and launch first Virtual Database"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response provisionMssqlVdb(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid ProvisionMssqlVdbStep request
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/mssql/provision_vdb with {}", authInfo.getUsername(), request);
        try {
            ProvisionMssqlVdbStep provisionMssqlVdbStep = selfDeploymentService.provisionMssqlVdb(request);
            return Response.ok(provisionMssqlVdbStep).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST oracle/provision_vdb passes a ProvisionOracleVdbStep to the service. Unlike the MSSQL
    // variant, it returns an empty 200 with no entity once provisionOracleVdb returns without
    // throwing.
    @POST
    @Path("oracle/provision_vdb")
    @ApiOperation(
            value = "Provision first Oracle VDB",
            notes = "The system will automatically create an Oracle Golden Image, load it with an initial set of data, " +
                    "and if successful then create and launch first Virtual Database"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response provisionOracleVdb(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid ProvisionOracleVdbStep request
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/oracle/provision_vdb with {}", authInfo.getUsername(), request);
        try {
            selfDeploymentService.provisionOracleVdb(request);
            return Response.ok().build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST finish_creation_automatically takes no body. It calls createAllAutomatically with the
    // caller's AuthInfo and returns the resulting VolumeStatus. The separate create_tde,
    // initial_load, create_vdb and start_vdb endpoints below each handle one step on their own.
    @POST
    @Path("finish_creation_automatically")
    @ApiOperation(
            value = "Creates automatically TDE, GI, VDB and start VDB",
            notes = "The system creates Test Data Environment"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response finishCreationAutomatically(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/finish_creation_automatically", authInfo.getUsername());
        try {
            // Any exception from the service, at whatever stage it arises, reaches the client as a
            // single 400 with that exception's message.
            VolumeStatus status = selfDeploymentService.createAllAutomatically(authInfo);
            return Response.ok(status).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST create_tde takes no body. It calls createTDE with the caller's AuthInfo and returns the
    // VolumeStatus reported by the service.
    @POST
    @Path("create_tde")
    @ApiOperation(
            value = "Creates TDE",
            notes = "The system creates Test Data Environment"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createTDE(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/create_tde", authInfo.getUsername());
        try {
            VolumeStatus status = selfDeploymentService.createTDE(authInfo);
            return Response.ok(status).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST initial_load takes no body. It calls initialLoad with the caller's AuthInfo and a fixed
    // false second argument, and returns the resulting VolumeStatus.
    @POST
    @Path("initial_load")
    @ApiOperation(
            value = "Executes initial Load",
            notes = "The system performs Oracle RMAN initial load"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response initialLoad(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/initial_load", authInfo.getUsername());
        try {
            // The literal false is the only value this endpoint ever sends for that parameter; its
            // effect is defined in SelfDeploymentService.
            VolumeStatus status = selfDeploymentService.initialLoad(authInfo, false);
            return Response.ok(status).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST create_vdb takes no body. It calls createVDB with the caller's AuthInfo and a fixed
    // false, the same pattern as initial_load, and returns the VolumeStatus from the service.
    @POST
    @Path("create_vdb")
    @ApiOperation(
            value = "Creates a VDB",
            notes = "The system creates a VDB"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createVDB(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/create_vdb", authInfo.getUsername());
        try {
            VolumeStatus status = selfDeploymentService.createVDB(authInfo, false);
            return Response.ok(status).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST start_vdb takes no body. It calls startVDB with the caller's AuthInfo and returns a
    // StartVdbStep, not the VolumeStatus returned by the creation endpoints.
    @POST
    @Path("start_vdb")
    @ApiOperation(
            value = "Starts the VDB",
            notes = "The system starts the VDB"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response startVDB(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/start_vdb", authInfo.getUsername());
        try {
            StartVdbStep startVdbStep = selfDeploymentService.startVDB(authInfo);
            return Response.ok(startVdbStep).build();

        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST reset_steps takes no body even though it declares a JSON Consumes type. It returns the
    // SelfDeploymentSteps object produced by resetAllSteps, so the client gets the post-reset
    // state in the same response.
    @POST
    @Path("reset_steps")
    @ApiOperation(
            value = "Resets all SelfDeploymentSteps"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response resetAllSteps(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token
    ) {
        // The AuthInfo is used only for the username in the log line; resetAllSteps receives no
        // caller identity.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /self_service/reset_steps", authInfo.getUsername());
        try {
            SelfDeploymentSteps selfDeploymentSteps = selfDeploymentService.resetAllSteps();
            return Response.ok(selfDeploymentSteps).build();
        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }

    // POST override_steps takes a complete SelfDeploymentSteps body, validated through @NotNull
    // and @Valid. overrideAllSteps receives it, and the handler returns the steps object that call
    // yields.
    @POST
    @Path("override_steps")
    @ApiOperation(
            value = "Replaces all SelfDeploymentSteps"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response overrideAllSteps(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull @Valid SelfDeploymentSteps newSelfDeploymentSteps
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        // The full replacement body is logged at debug level before the service runs, so it
        // appears in logs even when the override then fails with a 400.
        logger.debug("User ''{}'' call API: POST /self_service/override_steps with {}", authInfo.getUsername(), newSelfDeploymentSteps);
        try {
            SelfDeploymentSteps selfDeploymentSteps = selfDeploymentService.overrideAllSteps(newSelfDeploymentSteps);
            return Response.ok(selfDeploymentSteps).build();
        } catch (Exception e) {
            logger.warn(e.getMessage());
            return Response
                    .status(BAD_REQUEST)
                    .entity(new ErrorRepresentation(BAD_REQUEST.getStatusCode(), e.getMessage()))
                    .build();
        }
    }
}
