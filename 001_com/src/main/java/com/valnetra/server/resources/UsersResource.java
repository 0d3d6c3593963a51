/*
 * Implements user management over JSON under v1/users: create, list, fetch details, update, delete
 * and change password. Each handler identifies the caller through AuthenticationService for
 * logging and, where the operation needs it, passes the caller's AuthInfo or username to
 * UserPermissionsService, which does the actual work. Exceptions are translated into HTTP statuses
 * per endpoint. IllegalArgumentException and AccServerException usually give 400,
 * NotFoundException 404 and ConflictException 409, while anything else gives a 500 carrying the
 * raw message; create also reports an H2 integrity constraint violation as 409. changePassword
 * differs: it hands the raw token to the service without resolving it here and maps
 * AccServerException to 403.
 */
package com.valnetra.server.resources;

import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.User;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.UserDetails;
import com.valnetra.server.model.representation.UserShort;
import com.valnetra.server.model.representation.request.ChangePasswordRequest;
import com.valnetra.server.model.representation.request.CreateUserRequest;
import com.valnetra.server.model.representation.request.UpdateUserRequest;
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
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.h2.jdbc.JdbcSQLIntegrityConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/users")
@Api(tags = {"Users"})
@SwaggerDefinition(tags = {@Tag(
        name = "Users", description =
        "Operations about users")})
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UsersResource {
    // Class logger; warn records expected client-side failures, error keeps stack traces of
    // unexpected ones.
    private static final Logger logger = LoggerFactory.getLogger(UsersResource.class);

    // Resolves the Authorization header into caller details for every handler except
    // changePassword.
    private final AuthenticationService authenticationService;
    // Performs all user operations; handlers only choose its arguments and map its exceptions to
    // statuses.
    private final UserPermissionsService userPermissionsService;

    // Guice supplies both services; the instance holds no per-request state.
    @Inject
    public UsersResource(AuthenticationService authenticationService,
                         UserPermissionsService userPermissionsService) {
        this.authenticationService = authenticationService;
        this.userPermissionsService = userPermissionsService;

        logger.debug("{} created", getClass().getSimpleName());
    }

    // Per the operation notes, the request must not carry an id; the persisted User, with its
    // generated id, is returned as the 200 body.
    @POST
    @ApiOperation(value = "Creates User object and persists it in database",
            notes = "ID parameter should be null for successful request")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = User.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "Specified roles were not found", response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "User with same name already exists or database " +
                    "integrity constraint has been violated", response = ErrorRepresentation.class)
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createUser(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull @Valid CreateUserRequest createUserRequest

    ) {
        // Resolved before the try block, so an exception from authentication bypasses all the
        // status mapping below.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        // Logs the whole AuthInfo and request through their string forms, unlike most handlers,
        // which log only a username.
        logger.debug("User ''{}'' call API: POST /users with {}", authInfo, createUserRequest);

        try {
            // The caller's AuthInfo goes to the service along with the request.
            User user = userPermissionsService.createUser(createUserRequest, authInfo);
            logger.debug("Response: {}", user);
            return Response.ok(user).build();
        }
        catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            e.getMessage())).build();
        }
        catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).
                    entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(),
                            e.getMessage())).build();
        }
        catch (ConflictException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT).
                    entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(),
                            e.getMessage())).build();
        }
        catch (Exception e) {

            // The H2 constraint violation has no catch clause of its own; the generic handler asks
            // Utils.exceptionIsInstanceOf about it, and only when that returns true is the failure
            // reported as a 409 warning rather than a 500.
            if (Utils.exceptionIsInstanceOf(e, JdbcSQLIntegrityConstraintViolationException.class)) {
                logger.warn(e.getMessage());
                return Response.status(Response.Status.CONFLICT).
                        entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(),
                                e.getMessage())).build();
            }

            // Anything else is logged with its stack trace and returned as 500 with the bare
            // message, not an ErrorRepresentation.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @GET
    @ApiOperation("Returns all Users in list")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = UserShort.class,
                    responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getAllUsers(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token
    ) {
        // The user string is used only for logging; listing does not pass the caller to the
        // service.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /users", userInfo);

        try {
            // Returns the short form of every user; an empty list is still a 200.
            List<UserShort> allUsers = userPermissionsService.getAllUsers();
            logger.debug("Response: {}", allUsers);
            return Response.ok(allUsers).build();
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @GET
    @Path("{user_id}")
    @ApiOperation("Retrieves User's details by given its ID")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = UserDetails.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "User with given ID or specified roles were not " +
                    "found", response = ErrorRepresentation.class)
    })
    public Response getUserDetails(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "ID of existing User in DB. " +
                    "This ID is generated during call POST: v1/users. " +
                    "The value for this ID represents the next value from the sequence that is " +
                    "managed in DB",
                    required = true,
                    example = "00000014")
            @NotBlank @PathParam("user_id") String userId
    ) {
        // Caller details serve only the log line; the requested user id is passed on unchanged.
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /users with user_id = ''{}''", userInfo, userId);

        try {
            UserDetails userDetails = userPermissionsService.getUserDetails(userId);
            logger.debug("Response: {}", userDetails);
            return Response.ok(userDetails).build();
        }
        catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(),
                            e.getMessage())).build();
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // No id in the path: the user to change is identified inside the request body.
    @PUT
    @ApiOperation("Updates User's information and roles")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "User with given ID was not found",
                    response = ErrorRepresentation.class),
            @ApiResponse(code = 409, message = "Other User with same login already exists",
                    response = ErrorRepresentation.class)
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateUser(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull @Valid UpdateUserRequest request
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: PUT /users with {}", authInfo.getUsername(), request);

        try {
            // Only the caller's username is passed, not the full AuthInfo; success returns 200
            // with no body.
            userPermissionsService.updateUser(request, authInfo.getUsername());
            return Response.ok().build();
        }
        catch (IllegalArgumentException | AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            e.getMessage())).build();
        }
        catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(),
                            e.getMessage())).build();
        }
        catch (ConflictException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.CONFLICT).
                    entity(new ErrorRepresentation(Response.Status.CONFLICT.getStatusCode(),
                            e.getMessage())).build();
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @DELETE
    @Path("{user_id}")
    @ApiOperation("Deletes User")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated"),
            @ApiResponse(code = 404, message = "User with given ID was not found",
                    response = ErrorRepresentation.class),
    })
    public Response deleteUser(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @ApiParam(value = "ID of existing User in DB. " +
                    "This ID is generated during call POST: v1/users. " +
                    "The value for this ID represents the next value from the sequence that is " +
                    "managed in DB",
                    required = true,
                    example = "00000014")
            @NotBlank @PathParam("user_id") String userId
    ) {
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        // Logs getUserInfo from the resolved AuthInfo together with the target id.
        logger.debug("User ''{}'' call API: DELETE /users with user_id = ''{}''", authInfo.getUserInfo(), userId);

        try {
            // The caller's AuthInfo is passed so the service can take the requester into account
            // when deleting.
            userPermissionsService.deleteUser(userId, authInfo);
            return Response.ok().build();
        }
        catch (AccServerException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).
                    entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                            e.getMessage())).build();
        }
        catch (NotFoundException e) {
            logger.warn(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(),
                            e.getMessage())).build();
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @POST
    @Path("change_password")
    @ApiOperation("Modifies password")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to" +
                    " client side error"),
            @ApiResponse(code = 403, message = "Request could not be authenticated, token invalid"),
            @ApiResponse(code = 404, message = "User with given username was not found"),
            @ApiResponse(code = 500, message = "Internal server error occurred")
    })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response changePassword(
            @ApiParam(value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam(HttpHeaders.AUTHORIZATION) String token,
            @NotNull @Valid ChangePasswordRequest changePasswordRequest
    ) {
        // The username comes from the request body, since this method never resolves the token
        // itself.
        logger.debug("User ''{}'' call API: POST v1/users/change_password", changePasswordRequest.getUsername());

        try {
            // The raw token and the request both go to the service, which is left to check the
            // token because this method never calls AuthenticationService.
            userPermissionsService.changePassword(token, changePasswordRequest);
            return Response.ok().build();
        }
        catch (IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(
                    Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
        catch (AccServerException e) {
            return Response.status(Response.Status.FORBIDDEN).entity(new ErrorRepresentation(
                    Response.Status.FORBIDDEN.getStatusCode(), e.getMessage())).build();
        }
        catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorRepresentation(
                    Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }
}
