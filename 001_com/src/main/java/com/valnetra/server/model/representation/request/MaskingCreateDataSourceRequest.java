package com.valnetra.server.model.representation.request;

import com.valnetra.server.enums.DatabaseTypeMasking;
import com.valnetra.server.enums.MaskingCreationType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A data source (endpoint) to create in the masking application: the database of a VDB.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MaskingCreateDataSourceRequest {
    private String name;
    private DatabaseTypeMasking dataSourceType;
    private MaskingCreationType creationType;
    private String host;
    private Integer port;
    private String dbName;
    private String username;
    @ToString.Exclude
    private String password;
}
