/*
 * Wraps the snapshot IDs a client sends in one request body, with Swagger metadata describing
 * where those IDs come from.
 */
package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SnapshotListRequest {

    @ApiModelProperty(value = "List of snapshot ID's\n" +
            "Id of the snapshot.\n" +
            "This ID is generated during call POST: v1/lvm/snapshot\n" +
            "All ID's with their corresponding snapshots can be fetched using GET: v1/lvm/snapshots", example = "[\"00000018\", \"00000018\"]")

    private List<String> snapshotIds;
}
