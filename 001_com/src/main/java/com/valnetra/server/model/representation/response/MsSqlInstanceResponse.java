/*
 * Describes one SQL Server instance by name and version. There are no setters, so the fields are
 * filled only by the two-argument constructor.
 */
package com.valnetra.server.model.representation.response;

import io.swagger.annotations.ApiModelProperty;

import lombok.ToString;

@ToString
public class MsSqlInstanceResponse {

  @ApiModelProperty(value = "Name of the SQL Server instance", example = "MSSQLSERVER")
  private String instanceName;

  @ApiModelProperty(value = "Version of the SQL Server instance", example = "SQL Server 2019")
  private String version;

  public String getInstanceName() {
    return instanceName;
  }

  public String getVersion() {
    return version;
  }

  /**
   * Arguments are stored as given, with no checks.
   */
  public MsSqlInstanceResponse(String instanceName, String version) {
    this.instanceName = instanceName;
    this.version = version;
  }

    /**
     * Leaves both fields null.
     */
    public MsSqlInstanceResponse() {
    }
}
