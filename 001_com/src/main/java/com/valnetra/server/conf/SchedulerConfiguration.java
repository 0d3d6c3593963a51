/*
 * Holds the scheduler's settings, read by Jackson from keys mapped with @JsonProperty on both the
 * public fields and the fluent setters. Nested objects hold the broadcast, snapshot, events,
 * refresh and agents sections, and the remaining fields are intervals. Each setter returns this,
 * so calls can be chained. equals, hashCode and toString all use the same twelve fields, so two
 * instances built from the same input compare and hash as equal.
 */
package com.valnetra.server.conf;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SchedulerConfiguration {

  /**
   * Nested section read from the "broadcast" key. Reference fields like this one stay null when
   * the key is absent, so callers must check for null before reading into the section.
   */
  @JsonProperty("broadcast")
  public BroadcastConfiguration broadcastConfiguration;

  @JsonProperty("snapshot")
  public SnapshotConfiguration snapshotConfiguration;

  @JsonProperty("events")
  public EventProperties eventsConfiguration;

  @JsonProperty("refresh")
  public RefreshConfiguration refreshConfiguration;

  /**
   * Boxed Integer, so a missing key leaves null rather than 0. Unboxing it without a null check
   * throws NullPointerException.
   */
  @JsonProperty("refreshLicenseIntervalSec")
  public Integer refreshLicenseIntervalSec;

  /**
   * Jackson treats defaultValue as metadata only and does not apply it when reading. A missing key
   * therefore leaves this primitive at 0, not 86400.
   */
  @JsonProperty(value = "checkNewVersionIntervalSec", defaultValue = "86400")
  public int checkNewVersionIntervalSec;

  /**
   * Because defaultValue is not applied on read, a missing key leaves this Integer null rather
   * than 300.
   */
  @JsonProperty(value = "checkGisVdbsStateIntervalSec", defaultValue = "300")
  public Integer checkGisVdbsStateIntervalSec;

  @JsonProperty("checkRenewedLicenseIntervalSec")
  public Integer checkRenewedLicenseIntervalSec;

  @JsonProperty("agents")
  public CheckAgentsStatusJobConfiguration checkAgentsStatusJobConfiguration;

  /**
   * Like the fields above, a missing key gives null here, not 3600.
   */
  @JsonProperty(value = "checkFreeSpaceOfAccServerSec", defaultValue = "3600")
  public Integer checkFreeSpaceOfAccServerSec;

  @JsonProperty("checkPoolsDegradedStatusSec")
  public Integer checkPoolsDegradedStatusSec;

  @JsonProperty("checkPoolsUtilizationSec")
  public Integer checkPoolsUtilizationSec;

  public BroadcastConfiguration getBroadcastConfiguration() {
    return broadcastConfiguration;
  }

  public SnapshotConfiguration getSnapshotConfiguration() {
    return snapshotConfiguration;
  }

  public EventProperties getEventsConfiguration() {
    return eventsConfiguration;
  }

  public RefreshConfiguration getRefreshConfiguration() {
    return refreshConfiguration;
  }

  public Integer getRefreshLicenseIntervalSec() {
    return refreshLicenseIntervalSec;
  }

  public int getCheckNewVersionIntervalSec() {
    return checkNewVersionIntervalSec;
  }

  public Integer getCheckGisVdbsStateIntervalSec() {
    return checkGisVdbsStateIntervalSec;
  }

  public Integer getCheckRenewedLicenseIntervalSec() {
    return checkRenewedLicenseIntervalSec;
  }

  public CheckAgentsStatusJobConfiguration getCheckAgentsStatusJobConfiguration() {
    return checkAgentsStatusJobConfiguration;
  }

  public Integer getCheckFreeSpaceOfAccServerSec() {
    return checkFreeSpaceOfAccServerSec;
  }

  public Integer getCheckPoolsDegradedStatusSec() {
    return checkPoolsDegradedStatusSec;
  }

  public Integer getCheckPoolsUtilizationSec() {
    return checkPoolsUtilizationSec;
  }

  /**
   * The setter carries the same key as the field, so the field and the setter bind to one JSON
   * property. Returning this allows chaining, for example new
   * SchedulerConfiguration().setBroadcastConfiguration(b).setSnapshotConfiguration(s).
   */
  @JsonProperty("broadcast")
  public SchedulerConfiguration setBroadcastConfiguration(BroadcastConfiguration broadcastConfiguration) {
    this.broadcastConfiguration = broadcastConfiguration;
    return this;
  }

  @JsonProperty("snapshot")
  public SchedulerConfiguration setSnapshotConfiguration(SnapshotConfiguration snapshotConfiguration) {
    this.snapshotConfiguration = snapshotConfiguration;
    return this;
  }

  @JsonProperty("events")
  public SchedulerConfiguration setEventsConfiguration(EventProperties eventsConfiguration) {
    this.eventsConfiguration = eventsConfiguration;
    return this;
  }

  @JsonProperty("refresh")
  public SchedulerConfiguration setRefreshConfiguration(RefreshConfiguration refreshConfiguration) {
    this.refreshConfiguration = refreshConfiguration;
    return this;
  }

  @JsonProperty("refreshLicenseIntervalSec")
  public SchedulerConfiguration setRefreshLicenseIntervalSec(Integer refreshLicenseIntervalSec) {
    this.refreshLicenseIntervalSec = refreshLicenseIntervalSec;
    return this;
  }

  /**
   * The parameter is a primitive int. Unless Jackson's FAIL_ON_NULL_FOR_PRIMITIVES is enabled, an
   * explicit JSON null for this key is read as 0.
   */
  @JsonProperty(value = "checkNewVersionIntervalSec", defaultValue = "86400")
  public SchedulerConfiguration setCheckNewVersionIntervalSec(int checkNewVersionIntervalSec) {
    this.checkNewVersionIntervalSec = checkNewVersionIntervalSec;
    return this;
  }

  @JsonProperty(value = "checkGisVdbsStateIntervalSec", defaultValue = "300")
  public SchedulerConfiguration setCheckGisVdbsStateIntervalSec(Integer checkGisVdbsStateIntervalSec) {
    this.checkGisVdbsStateIntervalSec = checkGisVdbsStateIntervalSec;
    return this;
  }

  @JsonProperty("checkRenewedLicenseIntervalSec")
  public SchedulerConfiguration setCheckRenewedLicenseIntervalSec(Integer checkRenewedLicenseIntervalSec) {
    this.checkRenewedLicenseIntervalSec = checkRenewedLicenseIntervalSec;
    return this;
  }

  @JsonProperty("agents")
  public SchedulerConfiguration setCheckAgentsStatusJobConfiguration(CheckAgentsStatusJobConfiguration checkAgentsStatusJobConfiguration) {
    this.checkAgentsStatusJobConfiguration = checkAgentsStatusJobConfiguration;
    return this;
  }

  @JsonProperty(value = "checkFreeSpaceOfAccServerSec", defaultValue = "3600")
  public SchedulerConfiguration setCheckFreeSpaceOfAccServerSec(Integer checkFreeSpaceOfAccServerSec) {
    this.checkFreeSpaceOfAccServerSec = checkFreeSpaceOfAccServerSec;
    return this;
  }

  @JsonProperty("checkPoolsDegradedStatusSec")
  public SchedulerConfiguration setCheckPoolsDegradedStatusSec(Integer checkPoolsDegradedStatusSec) {
    this.checkPoolsDegradedStatusSec = checkPoolsDegradedStatusSec;
    return this;
  }

  @JsonProperty("checkPoolsUtilizationSec")
  public SchedulerConfiguration setCheckPoolsUtilizationSec(Integer checkPoolsUtilizationSec) {
    this.checkPoolsUtilizationSec = checkPoolsUtilizationSec;
    return this;
  }

  @SuppressWarnings("CheckStyle")
  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof SchedulerConfiguration)) {
      return false;
    }
    final SchedulerConfiguration other = (SchedulerConfiguration) o;
    // canEqual is called on the other object with this as the argument. A subclass that overrides
    // canEqual to reject plain instances then fails in both directions, which keeps equals
    // symmetric.
    if (!other.canEqual(this)) {
      return false;
    }
    // The primitive field is compared first with a plain value check, which also avoids any
    // unboxing.
    if (this.getCheckNewVersionIntervalSec() != other.getCheckNewVersionIntervalSec()) {
      return false;
    }
    final Object this$refreshLicenseIntervalSec = this.getRefreshLicenseIntervalSec();
    final Object other$refreshLicenseIntervalSec = other.getRefreshLicenseIntervalSec();
    // Two nulls count as equal, and a single null counts as unequal. Integer.equals compares
    // values, so two separately boxed 300s still match.
    if (this$refreshLicenseIntervalSec == null ? other$refreshLicenseIntervalSec != null : !this$refreshLicenseIntervalSec.equals(other$refreshLicenseIntervalSec)) {
      return false;
    }
    final Object this$checkGisVdbsStateIntervalSec = this.getCheckGisVdbsStateIntervalSec();
    final Object other$checkGisVdbsStateIntervalSec = other.getCheckGisVdbsStateIntervalSec();
    if (this$checkGisVdbsStateIntervalSec == null ? other$checkGisVdbsStateIntervalSec != null : !this$checkGisVdbsStateIntervalSec.equals(other$checkGisVdbsStateIntervalSec)) {
      return false;
    }
    final Object this$checkRenewedLicenseIntervalSec = this.getCheckRenewedLicenseIntervalSec();
    final Object other$checkRenewedLicenseIntervalSec = other.getCheckRenewedLicenseIntervalSec();
    if (this$checkRenewedLicenseIntervalSec == null ? other$checkRenewedLicenseIntervalSec != null : !this$checkRenewedLicenseIntervalSec.equals(other$checkRenewedLicenseIntervalSec)) {
      return false;
    }
    final Object this$checkFreeSpaceOfAccServerSec = this.getCheckFreeSpaceOfAccServerSec();
    final Object other$checkFreeSpaceOfAccServerSec = other.getCheckFreeSpaceOfAccServerSec();
    if (this$checkFreeSpaceOfAccServerSec == null ? other$checkFreeSpaceOfAccServerSec != null : !this$checkFreeSpaceOfAccServerSec.equals(other$checkFreeSpaceOfAccServerSec)) {
      return false;
    }
    final Object this$checkPoolsDegradedStatusSec = this.getCheckPoolsDegradedStatusSec();
    final Object other$checkPoolsDegradedStatusSec = other.getCheckPoolsDegradedStatusSec();
    if (this$checkPoolsDegradedStatusSec == null ? other$checkPoolsDegradedStatusSec != null : !this$checkPoolsDegradedStatusSec.equals(other$checkPoolsDegradedStatusSec)) {
      return false;
    }
    final Object this$checkPoolsUtilizationSec = this.getCheckPoolsUtilizationSec();
    final Object other$checkPoolsUtilizationSec = other.getCheckPoolsUtilizationSec();
    if (this$checkPoolsUtilizationSec == null ? other$checkPoolsUtilizationSec != null : !this$checkPoolsUtilizationSec.equals(other$checkPoolsUtilizationSec)) {
      return false;
    }
    // The nested sections are compared last, through their own equals.
    final Object this$broadcastConfiguration = this.getBroadcastConfiguration();
    final Object other$broadcastConfiguration = other.getBroadcastConfiguration();
    if (this$broadcastConfiguration == null ? other$broadcastConfiguration != null : !this$broadcastConfiguration.equals(other$broadcastConfiguration)) {
      return false;
    }
    final Object this$snapshotConfiguration = this.getSnapshotConfiguration();
    final Object other$snapshotConfiguration = other.getSnapshotConfiguration();
    if (this$snapshotConfiguration == null ? other$snapshotConfiguration != null : !this$snapshotConfiguration.equals(other$snapshotConfiguration)) {
      return false;
    }
    final Object this$eventsConfiguration = this.getEventsConfiguration();
    final Object other$eventsConfiguration = other.getEventsConfiguration();
    if (this$eventsConfiguration == null ? other$eventsConfiguration != null : !this$eventsConfiguration.equals(other$eventsConfiguration)) {
      return false;
    }
    final Object this$refreshConfiguration = this.getRefreshConfiguration();
    final Object other$refreshConfiguration = other.getRefreshConfiguration();
    if (this$refreshConfiguration == null ? other$refreshConfiguration != null : !this$refreshConfiguration.equals(other$refreshConfiguration)) {
      return false;
    }
    final Object this$checkAgentsStatusJobConfiguration = this.getCheckAgentsStatusJobConfiguration();
    final Object other$checkAgentsStatusJobConfiguration = other.getCheckAgentsStatusJobConfiguration();
    if (this$checkAgentsStatusJobConfiguration == null ? other$checkAgentsStatusJobConfiguration != null : !this$checkAgentsStatusJobConfiguration.equals(other$checkAgentsStatusJobConfiguration)) {
      return false;
    }
    return true;
  }

  /**
   * Subclasses that add state should override this so that they do not compare equal to a plain
   * SchedulerConfiguration.
   */
  protected boolean canEqual(final Object other) {
    return other instanceof SchedulerConfiguration;
  }

  @SuppressWarnings("CheckStyle")
  @Override
  public int hashCode() {
    // Starts at 1, and for each field computes result = result * 59 + the field's hash. For
    // example, with checkNewVersionIntervalSec 86400 the first step gives 1*59+86400 = 86459. A
    // null refreshLicenseIntervalSec then gives 86459*59+43 = 5101124. Overflow wraps silently,
    // which is harmless for hashing.
    final int PRIME = 59;
    int result = 1;
    result = result * PRIME + this.getCheckNewVersionIntervalSec();
    final Object $refreshLicenseIntervalSec = this.getRefreshLicenseIntervalSec();
    // A null field adds 43, so nulls in different positions still change the result.
    result = result * PRIME + ($refreshLicenseIntervalSec == null ? 43 : $refreshLicenseIntervalSec.hashCode());
    final Object $checkGisVdbsStateIntervalSec = this.getCheckGisVdbsStateIntervalSec();
    result = result * PRIME + ($checkGisVdbsStateIntervalSec == null ? 43 : $checkGisVdbsStateIntervalSec.hashCode());
    final Object $checkRenewedLicenseIntervalSec = this.getCheckRenewedLicenseIntervalSec();
    result = result * PRIME + ($checkRenewedLicenseIntervalSec == null ? 43 : $checkRenewedLicenseIntervalSec.hashCode());
    final Object $checkFreeSpaceOfAccServerSec = this.getCheckFreeSpaceOfAccServerSec();
    result = result * PRIME + ($checkFreeSpaceOfAccServerSec == null ? 43 : $checkFreeSpaceOfAccServerSec.hashCode());
    final Object $checkPoolsDegradedStatusSec = this.getCheckPoolsDegradedStatusSec();
    result = result * PRIME + ($checkPoolsDegradedStatusSec == null ? 43 : $checkPoolsDegradedStatusSec.hashCode());
    final Object $checkPoolsUtilizationSec = this.getCheckPoolsUtilizationSec();
    result = result * PRIME + ($checkPoolsUtilizationSec == null ? 43 : $checkPoolsUtilizationSec.hashCode());
    final Object $broadcastConfiguration = this.getBroadcastConfiguration();
    result = result * PRIME + ($broadcastConfiguration == null ? 43 : $broadcastConfiguration.hashCode());
    final Object $snapshotConfiguration = this.getSnapshotConfiguration();
    result = result * PRIME + ($snapshotConfiguration == null ? 43 : $snapshotConfiguration.hashCode());
    final Object $eventsConfiguration = this.getEventsConfiguration();
    result = result * PRIME + ($eventsConfiguration == null ? 43 : $eventsConfiguration.hashCode());
    final Object $refreshConfiguration = this.getRefreshConfiguration();
    result = result * PRIME + ($refreshConfiguration == null ? 43 : $refreshConfiguration.hashCode());
    final Object $checkAgentsStatusJobConfiguration = this.getCheckAgentsStatusJobConfiguration();
    // This uses the same fields as equals, so equal instances always produce equal hash codes.
    result = result * PRIME + ($checkAgentsStatusJobConfiguration == null ? 43 : $checkAgentsStatusJobConfiguration.hashCode());
    return result;
  }

  /**
   * Lists all twelve fields in declaration order. Nested sections print through their own
   * toString, and nulls print as "null".
   */
  public String toString() {
    return "SchedulerConfiguration(broadcastConfiguration=" + this.getBroadcastConfiguration() + ", snapshotConfiguration=" + this.getSnapshotConfiguration() + ", eventsConfiguration=" + this.getEventsConfiguration() + ", refreshConfiguration=" + this.getRefreshConfiguration() + ", refreshLicenseIntervalSec=" + this.getRefreshLicenseIntervalSec() + ", checkNewVersionIntervalSec=" + this.getCheckNewVersionIntervalSec() + ", checkGisVdbsStateIntervalSec=" + this.getCheckGisVdbsStateIntervalSec() + ", checkRenewedLicenseIntervalSec=" + this.getCheckRenewedLicenseIntervalSec() + ", checkAgentsStatusJobConfiguration=" + this.getCheckAgentsStatusJobConfiguration() + ", checkFreeSpaceOfAccServerSec=" + this.getCheckFreeSpaceOfAccServerSec() + ", checkPoolsDegradedStatusSec=" + this.getCheckPoolsDegradedStatusSec() + ", checkPoolsUtilizationSec=" + this.getCheckPoolsUtilizationSec() + ")";
  }
}
