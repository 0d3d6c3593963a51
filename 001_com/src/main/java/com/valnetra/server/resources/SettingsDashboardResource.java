/*
 * Serves the settings dashboard at v1/settings/dashboard. GET reads the current values and POST
 * saves a submitted set, both through SettingsService and both answering with a
 * SettingsDashboardResponse in JSON. Each handler calls AuthenticationService.getUserInfo only to
 * label its debug log line and makes no permission check of its own. Any exception from the
 * service becomes a 500 whose body is just the exception message.
 */
package com.valnetra.server.resources;

import com.valnetra.server.model.representation.request.SettingsDashboardRequest;
import com.valnetra.server.model.representation.response.SettingsDashboardResponse;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.SettingsService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/settings/dashboard")
@Api(tags = SettingsDashboardResource.SWAGGER_TAG_SETTINGS_DASHBOARD)
@SwaggerDefinition(tags = {
            @Tag(name = SettingsDashboardResource.SWAGGER_TAG_SETTINGS_DASHBOARD,
                    description = "Operations with default values, parameter's templates, etc")
        }
)
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingsDashboardResource {
    // Compile-time constant read by the @Api and @Tag annotations to group these operations in the
    // Swagger document.
    static final String SWAGGER_TAG_SETTINGS_DASHBOARD = "Settings Dashboard";
    private static final Logger logger = LoggerFactory.getLogger(SettingsDashboardResource.class);

    // Injected by Guice through the constructor; these two references are the only state the
    // resource holds.
    private final AuthenticationService authenticationService;
    private final SettingsService settingsService;

    @Inject
    public SettingsDashboardResource(AuthenticationService authenticationService, SettingsService settingsService) {
        this.authenticationService = authenticationService;
        this.settingsService = settingsService;
    }

    // Returns with 200 whatever retrieveSettingsDashboard builds. The caller's token serves only
    // to label the debug log entry.
    @GET
    @ApiOperation(value = "Retrieves Settings Dashboard values")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = String.class, responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response getDashboardValues(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token
    ) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: GET /settings/dashboard", userInfo);
        try {
            SettingsDashboardResponse settingsDashboardResponse = settingsService.retrieveSettingsDashboard();
            logger.debug("Response: {}", settingsDashboardResponse);
            return Response.ok(settingsDashboardResponse).build();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // The body is marked @NotNull and @Valid. The method returns what saveSettingsDashboard
    // reports after saving, not the request that was sent.
    @POST
    @ApiOperation(value = "Saves Settings Dashboard values")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = String.class, responseContainer = "List"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public Response setDashboardValues(
            @ApiParam(value = "Authorization header containing 'Bearer' token.", required = true, example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d")
            @HeaderParam("Authorization") String token,
            @NotNull
            @Valid
            SettingsDashboardRequest request
    ) {
        String userInfo = authenticationService.getUserInfo(token);
        logger.debug("User ''{}'' call API: POST /settings/dashboard Body: {}", userInfo, request);
        try {
            SettingsDashboardResponse settingsDashboardResponse = settingsService.saveSettingsDashboard(request);
            logger.debug("Response: {}", settingsDashboardResponse);
            return Response.ok(settingsDashboardResponse).build();
        } catch (Exception e) {
            // The stack trace is logged in full, but the client gets only getMessage(), which is
            // null for exceptions created without one.
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError().entity(e.getMessage()).build();
        }
    }
}
