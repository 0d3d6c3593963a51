/*
 * Holds a database liveness flag and an error message that are read through hand-written getters,
 * while Lombok adds both constructors and toString.
 */
package com.valnetra.server.model.representation.response;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
public class DbPing {

  private boolean isDbAlive;
  private String errorMessage;

  public boolean isDbAlive() {
    return isDbAlive;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
