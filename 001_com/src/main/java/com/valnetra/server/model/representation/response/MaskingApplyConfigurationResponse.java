/*
 * Echoes an applied masking configuration: data model and policy ids, parallel count, row count,
 * and the auto-refresh and incremental flags.
 */
package com.valnetra.server.model.representation.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MaskingApplyConfigurationResponse {

  private String datamodelId;
  private String policyId;
  private int parallelsCount;
  private int rowsNo;
  private boolean autoRefresh;
  private boolean incremental;
}
