/*
 * Holds one long interval. With no annotations, Jackson binds it by the name runManagerIntervalSec
 * through the public field or the setter. equals, hashCode and toString are all based on that
 * single value.
 */
package com.valnetra.server.conf;

public class SnapshotConfiguration {

  public long runManagerIntervalSec;

  public long getRunManagerIntervalSec() {
    return runManagerIntervalSec;
  }

  public SnapshotConfiguration setRunManagerIntervalSec(final long runManagerIntervalSec) {
    this.runManagerIntervalSec = runManagerIntervalSec;
    return this;
  }

  @SuppressWarnings("CheckStyle")
  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof SnapshotConfiguration)) {
      return false;
    }
    final SnapshotConfiguration other = (SnapshotConfiguration) o;
    // canEqual is called from the other side, so a subclass can refuse equality in both
    // directions.
    if (!other.canEqual(this)) {
      return false;
    }
    if (this.getRunManagerIntervalSec() != other.getRunManagerIntervalSec()) {
      return false;
    }
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof SnapshotConfiguration;
  }

  @SuppressWarnings("CheckStyle")
  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final long $runManagerIntervalSec = this.getRunManagerIntervalSec();
    // Folds the high 32 bits into the low ones with XOR before the int cast, so both halves of the
    // long affect the hash. For example, 60 gives 60>>>32 = 0, 0^60 = 60, and a result of 1*59+60
    // = 119.
    result = result * PRIME + (int) ($runManagerIntervalSec >>> 32 ^ $runManagerIntervalSec);
    return result;
  }

  public String toString() {
    return "SnapshotConfiguration(runManagerIntervalSec=" + this.getRunManagerIntervalSec() + ")";
  }
}
