/*
 * Holds two integer timeouts read from snake_case keys, with the mapping declared on both the
 * fields and the chainable setters. Jackson does not apply defaultValue on read, so an absent key
 * leaves a timeout at 0. equals, hashCode and toString use both values.
 */
package com.valnetra.server.conf;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TimeoutConfiguration {

  @JsonProperty(value = "gi_refresh_timeout_seconds", defaultValue = "false")
  public int giRefreshTimeoutSeconds;

  @JsonProperty(value = "start_vdb_timeout_seconds", defaultValue = "false")
  public int startVdbTimeoutSeconds;

  public int getGiRefreshTimeoutSeconds() {
    return this.giRefreshTimeoutSeconds;
  }

  public int getStartVdbTimeoutSeconds() {
    return this.startVdbTimeoutSeconds;
  }

  @JsonProperty(value = "gi_refresh_timeout_seconds", defaultValue = "false")
  public TimeoutConfiguration setGiRefreshTimeoutSeconds(final int giRefreshTimeoutSeconds) {
    this.giRefreshTimeoutSeconds = giRefreshTimeoutSeconds;
    return this;
  }

  @JsonProperty(value = "start_vdb_timeout_seconds", defaultValue = "false")
  public TimeoutConfiguration setStartVdbTimeoutSeconds(final int startVdbTimeoutSeconds) {
    this.startVdbTimeoutSeconds = startVdbTimeoutSeconds;
    return this;
  }

  @SuppressWarnings("CheckStyle")
  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof TimeoutConfiguration)) {
      return false;
    }
    final TimeoutConfiguration other = (TimeoutConfiguration) o;
    if (!other.canEqual(this)) {
      return false;
    }
    // Both fields are primitives, so plain != comparisons are enough and null needs no handling.
    if (this.getGiRefreshTimeoutSeconds() != other.getGiRefreshTimeoutSeconds()) {
      return false;
    }
    if (this.getStartVdbTimeoutSeconds() != other.getStartVdbTimeoutSeconds()) {
      return false;
    }
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof TimeoutConfiguration;
  }

  @SuppressWarnings("CheckStyle")
  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    // With giRefreshTimeoutSeconds 30 and startVdbTimeoutSeconds 60, the result is (1*59+30) = 89,
    // then 89*59+60 = 5311. Swapping the two values gives a different hash, so the order of the
    // fields matters.
    result = result * PRIME + this.getGiRefreshTimeoutSeconds();
    result = result * PRIME + this.getStartVdbTimeoutSeconds();
    return result;
  }

  public String toString() {
    return "TimeoutConfiguration(giRefreshTimeoutSeconds=" + this.getGiRefreshTimeoutSeconds() + ", startVdbTimeoutSeconds=" + this.getStartVdbTimeoutSeconds() + ")";
  }

}
