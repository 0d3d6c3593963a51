/*
 * Exposes role management over HTTP under v1/roles: create, list, fetch details, update and
 * delete, each producing JSON. Each handler first asks AuthenticationService about the
 * Authorization header and logs the call. It then hands the real work to UserPermissionsService
 * and turns the result or the thrown exception into a Response. Depending on the handler, specific
 * exception types become 400, 404 or 409 with an ErrorRepresentation body, and anything else
 * becomes a 500 whose body is only the exception message. Only getRoleDetails checks isAdmin
 * itself, answering 405 to everyone else. The class holds no mutable state beyond its two injected
 * services.
 */
package com.valnetra.server.resources;

import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Role;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.RoleDetails;
import com.valnetra.server.model.representation.request.CreateRoleRequest;
import com.valnetra.server.model.representation.request.UpdateRoleRequest;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.UserPermissionsService;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.h2.jdbc.JdbcSQLIntegrityConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/roles")
@Api(tags = RolesResource.SWAGGER_TAG_ROLES)
@SwaggerDefinition(tags = {
            @Tag(name = RolesResource.SWAGGER_TAG_ROLES,
                    description = "Operations about user roles")
    }
)
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RolesResource
{
    // Must stay a compile-time constant because the @Api and @Tag annotations above read it; it
    // groups this class's operations under one tag in the generated Swagger document.
    static final String SWAGGER_TAG_ROLES = "Roles";
    private static final Logger logger = LoggerFactory.getLogger(RolesResource.class);

    // AuthenticationService turns the raw header into caller identity and UserPermissionsService
    // holds the role logic, so the handlers here only translate results and exceptions into HTTP
    // responses.
    private final AuthenticationService authenticationService;
    private final UserPermissionsService userPermissionsService;

    // Guice supplies both services; the debug line records each instance it creates.
    @Inject
    public RolesResource(AuthenticationService authenticationService, UserPermissionsService userPermissionsService) {
        this.authenticationService = authenticationService;
        this.userPermissionsService = userPermissionsService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    // Authenticates the caller, passes the request and the caller's AuthInfo to the service, and
    // returns the stored Role with 200. The catch order matters: the typed catches run first, and
    // only the general Exception clause at the end can recognise a database integrity error.
    @POST
    @ApiOperation(value = "Creates Role record and stores it to database", notes = "ID parameter should be null for successful request")
    @ApiResponses(value = {
                @ApiResponse(code = 200, message = "Operation success", response = Role.class),
                @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
                @ApiResponse(code = 403, message = "Request could not be authenticated"),
                @ApiResponse(code = 409, message = "Role with same name already exists or database integrity constraint has been violated", response = ErrorRepresentation.class)
            })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createRole(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull
            @Valid CreateRoleRequest createRoleRequest
    ) {
        // The AuthInfo is resolved before the try, so anything getUserAuthInfo throws escapes this
        // method instead of becoming one of the responses below.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /roles with {}", authInfo, createRoleRequest);
        try {
            Role role = userPermissionsService.createRole(createRoleRequest, authInfo);
            logger.debug("Response: {}", role);
            return Response.ok(role).build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (javax.ws.rs.NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (ConflictException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            // A duplicate name that reaches H2 as a constraint violation arrives here rather than
            // as a ConflictException, and it still becomes 409. For example, creating a role named
            // admin when one exists yields 409 with the message Role with name 'admin' already
            // stored in DB. The doubled quotes in the pattern are MessageFormat's escape for a
            // single quote.
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(),
                		                MessageFormat.format("Role with name ''{0}'' already stored in DB", createRoleRequest.getName()))).build();
            }
            logger.error(ExceptionUtils.getStackTrace(e));
            // Other failures log the full stack trace, but the 500 body is the bare message
            // string, not an ErrorRepresentation, and it is null for exceptions created without a
            // message.
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Lists every role. The token is used only to get a string for the log line, and this method
    // makes no admin check of its own. Any failure from the service is returned as 500.
    @GET
    @ApiOperation(value = "Returns list of all Roles")
    @ApiResponses(value = {
                @ApiResponse(code = 200, message = "Operation success", response = Role.class, responseContainer = "List"),
                @ApiResponse(code = 403, message = "Request could not be authenticated")
            })
    public Response getAllRoles(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token
    ) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /roles", userInfo);
        try {
            List<Role> roles = userPermissionsService.getAllRoles();
            logger.debug("Response: {}", roles);
            return Response.ok(roles).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Only admins reach the service. For anyone else the method skips the try block and falls
    // through to the 405 response at the end.
    @GET
    @Path("{role_id}")
    @ApiOperation(value = "Returns Role's details by specified its ID")
    @ApiResponses(value = {
                @ApiResponse(code = 200, message = "Operation success", response = RoleDetails.class),
                @ApiResponse(code = 403, message = "Request could not be authenticated"),
                @ApiResponse(code = 404, message = "Role with given ID was not found",response = ErrorRepresentation.class),
                @ApiResponse(code = 405, message = "The user haven't permissions to call this API",response = ErrorRepresentation.class)
            })
    public Response getRoleDetails(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "ID of particular Role object. This ID is generated during call POST: v1/roles. "
                    + "The value for this ID represents the next value from the sequence that is managed in DB", example = "00000022", required = true)
            @NotBlank
            @PathParam("role_id") String roleId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: GET /roles with role_id = ''{}''", authInfo.getUserInfo(), roleId);
        if (authInfo.isAdmin()) {
            try {
                RoleDetails role = userPermissionsService.getRoleDetails(roleId);
                logger.debug("Response: {}", role);
                return Response.ok(role).build();
            } catch (javax.ws.rs.NotFoundException e) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
            } catch (Exception e) {
                logger.error(ExceptionUtils.getStackTrace(e));
                return Response.serverError().entity(e.getMessage()).build();
            }
        }
        
        // Reached only when isAdmin() is false. The message names the caller by getUsername(),
        // while the debug log above uses getUserInfo().
        return Response.status(Response.Status.METHOD_NOT_ALLOWED).entity(new ErrorRepresentation(Response.Status.METHOD_NOT_ALLOWED.getStatusCode(), 
        		MessageFormat.format("The user ''{0}'' haven`t permissions to call this API ", authInfo.getUsername()))).build();

    }

    // Returns 200 with no body on success. Unlike create and delete, only the caller's username
    // goes to the service, not the whole AuthInfo. The role to change must be identified inside
    // the request body, since no path parameter is read.
    @PUT
    @ApiOperation(value = "Updates Role's information and permissions")
    @ApiResponses(value = {
                @ApiResponse(code = 200, message = "Operation success"),
                @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
                @ApiResponse(code = 403, message = "Request could not be authenticated"),
                @ApiResponse(code = 409, message = "Other Role with same name already exists", response = ErrorRepresentation.class)  })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateRole(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull
            @Valid UpdateRoleRequest updateRoleRequest
            ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: PUT /roles with {}", authInfo, updateRoleRequest);
        try {
            userPermissionsService.updateRole(updateRoleRequest, authInfo.getUsername());
            return Response.ok().build();
        } catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (javax.ws.rs.NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (ConflictException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT).entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            // There is no integrity-constraint check here as in createRole, so a database
            // constraint error raised by the update ends up as a 500.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Deletes the role named by the path ID on behalf of the caller. Only AccServerException and
    // NotFoundException get their own statuses. An IllegalArgumentException or ConflictException
    // from the service falls to the general clause and becomes 500.
    @DELETE
    @Path("{role_id}")
    @ApiOperation(value = "Deletes Role", notes = "Role should not contains users and permissions")
    @ApiResponses(value = {
                @ApiResponse(code = 200, message = "Operation success"),
                @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
                @ApiResponse(code = 403, message = "Request could not be authenticated"),
                @ApiResponse(code = 404, message = "Role with given ID was not found", response = ErrorRepresentation.class)  })
    public Response deleteRole(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @ApiParam(value = "ID of particular Role object. This ID is generated during call POST: v1/roles. "
                    + "The value for this ID represents the next value from the sequence that is managed in DB", example = "00000022", required = true)
            @NotBlank
            @PathParam("role_id") String roleId) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: DELETE /roles with role_id = ''{}''", authInfo, roleId);
        try {
            userPermissionsService.deleteRole(roleId, authInfo);
            return Response.ok().build();
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        } catch (javax.ws.rs.NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

}
