/*
 * Describes a masking data environment to create from a data model name, an endpoint ID, masking
 * schemes and a creation type; Lombok adds accessors, equality, toString and a builder.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.enums.MaskingCreationType;
import com.valnetra.server.model.representation.MaskingScheme;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MaskingCreateDataEnvironmentRequest {
    private String datamodelName;
    private String endpointId;
    private List<MaskingScheme> schemas;
    private MaskingCreationType creationType;

}
