/*
 * Names one Oracle PDB, set only through the constructor.
 */
package com.valnetra.server.model.representation.response;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

import lombok.ToString;

@ToString
public class OraclePdb {

  /**
   * Enforced only where bean validation runs; the no-arg constructor leaves the name null, which
   * fails this check.
   */
  @NotNull(message = "Should not be empty.")
  @ApiModelProperty(value = "PDB name", example = "PDB1")
  private String pdbName;

  public String getPdbName() {
    return pdbName;
  }

  public OraclePdb(String pdbName) {
    this.pdbName = pdbName;
  }

  public OraclePdb() {
  }
}
