/*
 * Bundles options for a masking sensitive-data search over a data model, such as policy IDs,
 * parallel processes, row count, depth and optimization type.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.enums.MaskingOptimizationType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MaskingSensitiveSearchRequest {
    /**
     * Boxed types let each option stay null when the builder leaves it unset.
     */
    private Boolean autoRefresh;
    private String datamodelId;
    private Boolean incremental;
    private Integer parallelProcesses;
    private List<String> policyIds;
    private Integer rowsNo;
    private Integer searchDepth;
    private MaskingOptimizationType searchOptimizationType;
    private String maskConfigId;
}
