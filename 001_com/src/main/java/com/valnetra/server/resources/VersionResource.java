/*
 * Serves application information as JSON under the "general" path. The constructor reads the
 * artifact version and build number once and keeps them, with a fixed API version, in an immutable
 * map. The version endpoint returns that map as is. The base endpoint copies it and adds run-mode
 * details from the two injected services. The new-version check turns a stored setting into a 404,
 * 400 or 200 response.
 */
package com.valnetra.server.resources;

import com.valnetra.server.services.RunModeService;
import com.valnetra.server.services.SettingsService;
import com.valnetra.server.utils.Utils;
import com.google.common.collect.ImmutableMap;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("general")
@Api(tags = "General")
@SwaggerDefinition(
    tags = {
      @Tag(name = "General", description = "Returns application information")
    })
@Produces(MediaType.APPLICATION_JSON)
public class VersionResource {

  private static final Logger logger = LoggerFactory.getLogger(VersionResource.class);
  public static final String BUILD_VERSION = "buildNumber";
  private static final String API_VERSION = "apiVersion";
  private static final String ARTIFACT_VERSION = "artifactVersion";
  // Built only in the constructor and read by both GET methods, so every request sees the same
  // values.
  private final Map<String, String> versionInfo;
  private final SettingsService settingsService;
  private final RunModeService runModeService;

  @Inject
  public VersionResource(SettingsService settingsService, RunModeService runModeService) {
    this.settingsService = settingsService;
    this.runModeService = runModeService;

    String artifactVersion = null;
    String buildNumber = null;
    // If reading the first property throws, the second is never read, so both stay null and fall
    // back to "UNDEFINED". The error is logged and construction goes on.
    try {
      artifactVersion = Utils.getBuildProperty("artifact.version");
      buildNumber = Utils.getBuildProperty("buildNumber");
    } catch (IOException e) {
      logger.error("Error during building app version", e);
    }

    if (null == artifactVersion) {
      artifactVersion = "UNDEFINED";
    }
    if (null == buildNumber) {
      buildNumber = "UNDEFINED";
    }

    // ImmutableMap.of rejects null values, so the "UNDEFINED" fallbacks above must run first.
    this.versionInfo = ImmutableMap.of(ARTIFACT_VERSION, artifactVersion, BUILD_VERSION, buildNumber, API_VERSION, "v1");
    logger.debug("{} created", getClass().getSimpleName());
  }

  @GET
  @Path("version")
  @ApiOperation(
      value = "Returns application version information",
      notes = "The response will include the version as a string")
  public Map<String, String> getServiceVersion() {
    logger.debug("Call API: GET /general/version");
    // Every call returns this same immutable map instance.
    return versionInfo;
  }

  @GET
  @ApiOperation(
      value = "Returns all application information",
      notes = "The response will include a list of key-value pairs (appRunMode, appRunModeChangeAllowed, environmentInfo)")
  public Map<String, Object> getAllInfo() {
    logger.debug("Call API: GET /general");
    // Copied into a HashMap because versionInfo is immutable, and calling put on it would throw.
    HashMap<String, Object> map = new HashMap<>(versionInfo);
    map.put("appRunMode", settingsService.getAppRunMode().name());
    // The value type is Object because this entry is a boolean, while the others are strings.
    map.put("appRunModeChangeAllowed", runModeService.isAppRunModeChangeAllowed());
    // The key is added only for non-blank text, so a value of "  " leaves environmentInfo out.
    if (StringUtils.isNotBlank(settingsService.getEnvironmentInfo())) {
      map.put("environmentInfo", settingsService.getEnvironmentInfo());
    }
    return map;
  }

  @GET
  @Path("/version/new")
  @ApiOperation(
      value = "Check whether new version is available",
      notes = "The response will include a result as a string")
  @ApiResponses(value = {
          @ApiResponse(code = 200,
                  message = "Operation success",
                  response = String.class)
  })
  public Response checkNewVersion() {
    logger.debug("Call API: GET /general/version/new");
    try {
      String newVersionInfo = settingsService.getProperty("new_version_info", String.class);
      // Both a null and an empty setting give 404.
      if (StringUtils.isEmpty(newVersionInfo)) {
        return Response.status(Response.Status.NOT_FOUND)
                .entity("No information about new version is available")
                .build();
      }
      // Only this exact message, in any letter case, gives 400. Any other non-empty text is
      // returned with 200.
      if (newVersionInfo.equalsIgnoreCase("Failed to open HTTP connection. Please check your internet or proxy configuration and try again.")) {
        return Response.status(Response.Status.BAD_REQUEST).entity(newVersionInfo).build();
      } else {
        return Response.ok().entity(newVersionInfo).build();
      }
    } catch (Exception e) {
      logger.error(ExceptionUtils.getStackTrace(e));
      return Response.serverError().entity(e.getMessage()).build();
    }
  }
}
