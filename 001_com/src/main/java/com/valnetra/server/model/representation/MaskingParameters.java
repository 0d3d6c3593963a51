package com.valnetra.server.model.representation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Connection settings of the masking application kept in the 'properties' table (masking_* properties).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MaskingParameters {
    private Boolean isActive;
    private String host;
    private Integer port;
    private String username;
    @ToString.Exclude
    private String password;
    private String policyId;
}
