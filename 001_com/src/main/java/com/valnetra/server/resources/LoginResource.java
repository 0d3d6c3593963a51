/*
 * Exposes the login, logout, permission lookup and token check endpoints under v1/, delegating
 * credential checks, token handling and permission queries to injected services. A client first
 * posts credentials to login and receives a token together with licence UI data, then sends that
 * token in the Authorization header to the other three endpoints. The endpoints share no mutable
 * state of their own: any token state lives in AuthenticationService, and this class only maps
 * service outcomes and exceptions onto HTTP statuses with an ErrorRepresentation body.
 */
package com.valnetra.server.resources;

import com.valnetra.server.enums.Screen;
import com.valnetra.server.enums.ValidationResultEnum;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.LicenseException;
import com.valnetra.server.model.User;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.request.LoginRequest;
import com.valnetra.server.model.representation.response.LoginResponse;
import com.valnetra.server.model.representation.response.RoleShort;
import com.valnetra.server.model.representation.response.UserPermissions;
import com.valnetra.server.services.ActiveDirectoryService;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.LicenseService;
import com.valnetra.server.services.SelfDeploymentService;
import com.valnetra.server.services.UserPermissionsService;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/")
@Api(tags = "Login")
@SwaggerDefinition(tags = @Tag(name = "Login", description = "Login operations"))
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResource {

  private final static Logger logger = LoggerFactory.getLogger(LoginResource.class);

  /**
   * Issues, parses, validates and invalidates tokens, and checks LOCAL users' passwords in login.
   */
  private final AuthenticationService authenticationService;
  /**
   * Checks credentials only for users whose auth type is ACTIVE_DIRECTORY; it does not issue
   * tokens.
   */
  private final ActiveDirectoryService activeDirectoryService;
  /**
   * Resolves the user record at login and supplies the admin flag, screens and roles for the
   * permissions endpoint.
   */
  private final UserPermissionsService userPermissionsService;
  /**
   * Supplies the two self-deploy wizard flags returned with the permissions.
   */
  private final SelfDeploymentService selfDeploymentService;
  /**
   * Supplies the licence UI data sent back with every successful login.
   */
  private final LicenseService licenseService;

  @Inject
  public LoginResource(AuthenticationService authenticationService,
                       ActiveDirectoryService activeDirectoryService,
                       UserPermissionsService userPermissionsService,
                       SelfDeploymentService selfDeploymentService,
                       LicenseService licenseService) {
    this.authenticationService = authenticationService;
    this.activeDirectoryService = activeDirectoryService;
    this.userPermissionsService = userPermissionsService;
    this.selfDeploymentService = selfDeploymentService;
    this.licenseService = licenseService;
    logger.debug("{} created", getClass().getSimpleName());
  }

  @POST @Path("login")
  @ApiOperation(
      value = "Login into the system with the passed credentials",
      notes = "username/password shouldn't be empty"
  )
  @ApiResponses({
      @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success", response = LoginResponse.class),
      @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated")
  })
  @Consumes(MediaType.APPLICATION_JSON)
  public Response login(@NotNull @Valid LoginRequest loginRequest) {
    logger.debug("Call API: POST /login with {}", loginRequest);

    try {
      // The stored user record decides which authentication path runs, so an unknown username must
      // fail here before any password check.
      User user = userPermissionsService.getUserByLogin(loginRequest.getUsername());
      final String token;
      // A null auth type makes the string switch throw NullPointerException, which lands in the
      // generic catch as a 500 rather than a 403.
      switch (user.getAuthType()) {
        case "LOCAL":
          token = authenticationService.login(loginRequest, user);
          break;
        case "ACTIVE_DIRECTORY":
          activeDirectoryService.authenticate(loginRequest.getUsername(), loginRequest.getPassword());
          // The directory check either throws or passes, and the token is only created after it
          // returns.
          token = authenticationService.createToken(loginRequest.getUsername());
          break;
        default:
          // UnsupportedOperationException is not in the 403 catch list, so an unrecognised auth
          // type is reported as a 500.
          throw new UnsupportedOperationException(MessageFormat.format("Unknown AuthType {0}", user.getAuthType()));
      }

      LoginResponse loginResponse = new LoginResponse(token, licenseService.getLicenseUi());
      logger.debug("Response: {}", loginResponse);
      return Response.ok(loginResponse).build();
    } catch (IllegalArgumentException | AccServerException | NotFoundException e) {
      // The doubled quotes are MessageFormat escaping, so for username bob the text is: Login
      // failed for a user 'bob'.
      String loginFailedMessage =
          MessageFormat.format("Login failed for a user ''{0}''", loginRequest.getUsername());
      logger.warn(loginFailedMessage);
      ErrorRepresentation errorRepresentation = new ErrorRepresentation(Response.Status.FORBIDDEN.getStatusCode(), loginFailedMessage);
      // Only licence failures expose their cause to the client: the message becomes "Login failed
      // for a user 'bob'. " followed by the exception text, while other authentication failures
      // keep the generic text.
      if(e instanceof LicenseException) {
        errorRepresentation = new ErrorRepresentation(Response.Status.FORBIDDEN.getStatusCode(), loginFailedMessage+". "+e.getMessage());
      }
      return Response.status(Response.Status.FORBIDDEN.getStatusCode())
          .entity(errorRepresentation)
          .build();
    } catch (Exception e) {
      logger.error("Error during login", e);
      return Response.serverError().entity(
          new ErrorRepresentation(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
              MessageFormat.format("Error during login: {0}", e.getMessage()))
      ).build();
    }
  }

  @POST @Path("logout")
  @ApiOperation(
      value = "Logout from the system",
      notes = "Logout from the system for token passed in Authorization 'Bearer' header"
  )
  @ApiResponses({
      @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success"),
      @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
      @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated")
  })
  public Response logout(
      @ApiParam(value = "Bearer header containing authorization token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
      @HeaderParam(HttpHeaders.AUTHORIZATION) String authHeader
  ) {

    logger.debug("Call API: POST /logout");
    try {
      // The header is parsed before the emptiness check, so a failure inside the parser surfaces
      // through the catch as a 500 rather than a 400.
      String token = authenticationService.parseBearerToken(authHeader);
      // Either an empty raw header or an empty parsed token gives 400, which covers a header that
      // is present but holds no usable token.
      if (Utils.isEmpty(authHeader) || Utils.isEmpty(token)) {
        String message = "Authorization header 'Bearer' is mandatory.";
        logger.warn("Authorization header 'Bearer' is mandatory.");
        return Response.status(Response.Status.BAD_REQUEST).entity(
            new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), "Authorization header 'Bearer' is mandatory.")
        ).build();
      }

      // An unknown token counts as already logged out: the reply is 200 with an explanatory body
      // rather than an error.
      if (authenticationService.validateToken(token) == ValidationResultEnum.ABSENT){
        String tokenIsAbsent = "Provided token is absent";
        logger.trace("{}: {}", tokenIsAbsent, token);
        return Response.status(Response.Status.OK)
            .entity(new ErrorRepresentation(Response.Status.OK.getStatusCode(), tokenIsAbsent)).build();
      }

      // Reached only for tokens that are not ABSENT, and the final 200 is sent once this returns
      // without throwing.
      authenticationService.invalidateToken(token);
    } catch (Exception e) {
      logger.error("Error during logout", e);
      return Response.serverError().entity(
          new ErrorRepresentation(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
              MessageFormat.format("Error during logout: {0}", e.getMessage()))
      ).build();
    }
    return Response.ok().build();
  }


  @GET @Path("permissions")
  @ApiOperation(
      value = "Returns permissions information for user",
      notes = "Get permissions info for user by token passed in Authorization 'Bearer' header"
  )
  @ApiResponses({
      @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success", response = LoginResponse.class),
      @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
      @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated")
  })
  public Response getPermissionsInfo(
      @ApiParam(value = "Bearer header containing authorization token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
      @HeaderParam(HttpHeaders.AUTHORIZATION) String token) {

    // Both lookups run outside the try block, so exceptions they throw are not turned into the 500
    // response below.
    String username = authenticationService.getUsernameByHeader(token);
    String userInfo = authenticationService.getUserInfo(token);
    logger.debug("User ''{}'' call API: GET /permissions", userInfo);

    try {
      boolean admin = userPermissionsService.isAdminUser(username);
      List<Screen> availableScreens = userPermissionsService.getAvailableScreens(username);
      List<RoleShort> roles  = userPermissionsService.getRolesForUser(username).stream().map(RoleShort::new).collect(Collectors.toList());
      boolean restartSelfDeployWizard = selfDeploymentService.restartSelfDeployWizard();
      boolean startFirstTimeSelfDeployWizard = selfDeploymentService.startFirstTimeSelfDeployWizard();
      // The raw Authorization header value is placed in the response as the token, not the string
      // that parseBearerToken would return.
      UserPermissions userPermissions = new UserPermissions(token, username, admin, availableScreens, roles, restartSelfDeployWizard, startFirstTimeSelfDeployWizard);
      logger.debug("Response: {}", userPermissions);
      return Response.ok(userPermissions).build();
    } catch (Exception e) {
      logger.error("Error during get permission info", e);
      return Response.serverError().entity(
          new ErrorRepresentation(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
              MessageFormat.format("Error during get permission info: {0}", e.getMessage()))
      ).build();
    }
  }

  @GET @Path("check_token")
  @ApiOperation(
      value = "Checks token",
      notes = "Checks whether provided token is valid"
  )
  @ApiResponses({
      @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success"),
      @ApiResponse(code = HttpURLConnection.HTTP_UNAUTHORIZED, message = "Token is absent or invalid"),
      @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
  })
  public Response checkToken(@ApiParam(value = "Authorization header containing 'Bearer' token", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
                             @HeaderParam(javax.ws.rs.core.HttpHeaders.AUTHORIZATION) String token) {

    logger.debug("Call API: GET /check_token");
    try {

      // Only a missing header is rejected with 400; an empty string goes on to parsing and
      // validation.
      if (null == token){
        String message = "'Bearer' header is mandatory.";
        logger.warn("'Bearer' header is mandatory.");
        return Response.status(Response.Status.BAD_REQUEST).entity(
            new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),"'Bearer' header is mandatory.")
        ).build();
      }

      ValidationResultEnum validationResult = authenticationService.validateToken(authenticationService.parseBearerToken(token));
      // Any result other than VALID, including ABSENT, gives 401 with no body.
      if (validationResult.equals(ValidationResultEnum.VALID)) {
        return Response.ok().build();
      }
      return Response.status(Response.Status.UNAUTHORIZED).build();
    } catch (Exception e) {
      String message = "Error during token validation. ";
      logger.error(message, e);
      return Response.serverError().entity(
          new ErrorRepresentation(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
              message + e.getMessage())
      ).build();
    }
  }
}
