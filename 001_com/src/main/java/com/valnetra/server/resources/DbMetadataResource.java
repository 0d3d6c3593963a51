/*
 * Exposes one POST endpoint that compares two stored database-definition snapshots. It resolves
 * the caller from the bearer token and loads each snapshot's DbDefinition list through LvmService.
 * DbMetadataService then diffs the two lists, either fully or limited to the requested change
 * types. IllegalArgumentException is reported as a 400 client error and any other exception as a
 * 500, both with an ErrorRepresentation body.
 */
package com.valnetra.server.resources;

import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.db.DbDefinition;
import com.valnetra.server.model.db.DbDiffResultNode;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.model.representation.request.CompareDbsRequest;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.DbMetadataService;
import com.valnetra.server.services.LvmService;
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
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/databases/metadata")
@Api(tags = {"DbMetadata"})
@SwaggerDefinition(tags = {
        @Tag(name = "DbMetadata", description = "Operations upon database metadata including DDL, DML and other " +
                "related operations")
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces(MediaType.APPLICATION_JSON)
public class DbMetadataResource {
    private static final Logger logger = LoggerFactory.getLogger(DbMetadataResource.class);
    private final AuthenticationService authenticationService;
    // Used here only to load snapshot contents by id.
    private final LvmService lvmService;
    private final DbMetadataService dbMetadataService;

    @Inject
    public DbMetadataResource(AuthenticationService authenticationService,
                              LvmService lvmService,
                              DbMetadataService dbMetadataService) {
        this.authenticationService = authenticationService;
        this.lvmService = lvmService;
        this.dbMetadataService = dbMetadataService;
        logger.debug("{} created", this.getClass().getSimpleName());
    }

    @POST
    @Path("compare")
    @ApiOperation(value = "Compares two snapshots",
            notes = "The response will include a list of comparison results"
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = DbDefinition.class, responseContainer =
                    "List"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error",
                    response = ErrorRepresentation.class),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    @Consumes({MediaType.APPLICATION_JSON})
    public Response compare(
            @ApiParam(
                    value = "Authorization header containing 'Bearer' token.",
                    required = true,
                    example = "Bearer 48fad704-9bd2-426d-9ebd-79e1e2ba469d"
            ) @HeaderParam("Authorization") String token,
            @NotNull @Valid CompareDbsRequest input
    ) {
        // Runs outside the try, so authentication failures are not mapped to the 400 or 500
        // responses below. The resulting AuthInfo is used only in the debug log.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);
        logger.debug("User ''{}'' call API: POST /v1/databases/metadata/compare with {}", authInfo, input);
        try {
            // The left snapshot is read first; if that read throws, the right one is never loaded.
            List<DbDefinition> dbLeft = lvmService.readDbDefinitionsFromFile(input.getLeftSnapshotId());
            List<DbDefinition> dbRight = lvmService.readDbDefinitionsFromFile(input.getRightSnapshotId());
            // A null or empty allowedChangeTypes, such as an omitted field or [], selects the
            // unfiltered full comparison. A non-empty list, even with one change type, is passed
            // to compareDbs to restrict the result to those types.
            List<DbDiffResultNode> result =
                    CollectionUtils.isEmpty(input.getAllowedChangeTypes()) ?
                            dbMetadataService.fullCompareDbs(dbLeft, dbRight) :
                            dbMetadataService.compareDbs(dbLeft, dbRight, input.getAllowedChangeTypes());
            logger.debug("Response: {}", result);
            return Response.ok(result).build();
        } catch (IllegalArgumentException ex) {
            logger.warn(ex.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ex.getMessage()))
                    .build();
        } catch (Exception e) {
            // Unexpected failures log the full stack trace, while the client receives only the
            // message prefixed with "Error: ".
            logger.error(ExceptionUtils.getStackTrace(e));
            return Response.serverError()
                    .entity(new ErrorRepresentation(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                            "Error: " + e.getMessage())).build();
        }
    }
}
