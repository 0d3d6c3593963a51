/*
 * Abstract base for Oracle discovery results, giving subclasses a database home directory and an
 * operating-system user as protected fields.
 */
package com.valnetra.server.model.representation.response;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * toString still prints osUser, because only equality and hashing exclude it.
 */
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public abstract class OracleDiscoveryResponse {

  @ApiModelProperty(value = "Database home directory", example = "/u01/app/oracle/product/19.0.0/dbhome_1" )
  protected String homeDirectory;

  // equality is decided by the home directory only
  @EqualsAndHashCode.Exclude
  @ApiModelProperty(value = "Operating system user", example = "oracle" )
  protected String osUser;
}
