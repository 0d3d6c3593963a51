/*
 * Mutable record tying a vdbId to endpoint, data model and policy IDs, a pid and a creation
 * Timestamp; Lombok generates accessors, equals/hashCode and constructors.
 */
package com.valnetra.server.model;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VdbMaskingInfo {
    /**
     * Declaration order here sets the parameter order of the all-args constructor, so reordering
     * fields changes its signature.
     */
    private String vdbId;
    private String endpointId;
    private String dataModelId;
    private String policyId;
    private String pid;
    private Timestamp createdAt;
}
