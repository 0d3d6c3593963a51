/*
 * Serves the application's Prometheus-format metrics as plain text at GET metrics, taking the text
 * from MetricService.
 */
package com.valnetra.server.resources;

import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.services.MetricService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.io.File;
import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("metrics")
@Api(tags = "Metrics")
@SwaggerDefinition(tags = @Tag(name = "Metrics", description = "Operations with application prometheus metrics"))
@Produces(MediaType.APPLICATION_JSON)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetricResource {
  private final static Logger logger = LoggerFactory.getLogger(MetricResource.class);

  private final MetricService metricService;

  @Inject
  public MetricResource(MetricService metricService) {
    this.metricService = metricService;
  }

  /**
   * The method-level TEXT_PLAIN overrides the class-level JSON type; the error branch sets JSON
   * explicitly on its own response.
   */
  @GET
  @ApiOperation(value = "Returns prometheus application metrics"
  )
  @ApiResponses({
      @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Operation success", response = File.class),
      @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Unable to process request sent by client due to error", response = ErrorRepresentation.class),
      @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Request could not be authenticated"),
      @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Last logs was not found", response = ErrorRepresentation.class)
  })
  @Produces(MediaType.TEXT_PLAIN)
  public Response getMetrics() {
    logger.debug("Call API: GET /metrics");

    // The service is called before the try block, so exceptions it throws are not converted into
    // the 404 response.
    String metrics = metricService.getPrometheusFormatMetrics();
    try {
      // The metrics string is sent unchanged as the plain-text body.
      return Response.ok(metrics).build();
    } catch (Exception e) {
      logger.warn(e.getMessage());
      // Failures here produce 404 with a JSON ErrorRepresentation that carries the exception
      // message.
      return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).
          entity(new ErrorRepresentation(Response.Status.NOT_FOUND.getStatusCode(), e.getMessage())).build();
    }
  }
}
