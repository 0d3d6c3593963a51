/*
 * Request body carrying a list of source database IDs; Lombok generates its accessors and both
 * constructors, so nothing in it checks the list for null or empty.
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
public class SrcDbIdListRequest {

    /**
     * The list itself is unvalidated: it may arrive null, empty or with duplicate IDs.
     */
    @ApiModelProperty(value = "List of source database IDs\n" +
            "ID of an existing source database.\n" +
            "This ID is generated during call POST: v1/databases/src_db.\n" +
            "All ID's with their corresponding source databases can be fetched using GET: v1/databases/src_dbs",
            example = "(00000021)")
    private List<String> srcDbIds;
}
