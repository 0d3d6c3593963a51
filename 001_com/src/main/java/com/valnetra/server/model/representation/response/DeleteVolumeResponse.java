/*
 * Collects what a volume deletion affected: its golden image, snapshots, vdbs and any warnings,
 * through hand-written getters and setters.
 */
package com.valnetra.server.model.representation.response;

import com.valnetra.server.model.GoldenImage;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.Vdb;

import java.util.ArrayList;
import java.util.List;

public class DeleteVolumeResponse {
  private GoldenImage goldenImage;
  /**
   * The lists start empty, and the getters return the held list itself, so callers can add entries
   * directly without calling a setter.
   */
  private List<Snapshot> snapshots= new ArrayList<>();
  private List<Vdb> vdbs= new ArrayList<>();
  private List<String> warnings=new ArrayList<>();

  public GoldenImage getGoldenImage() {
    return goldenImage;
  }

  public List<Snapshot> getSnapshots() {
    return snapshots;
  }

  public List<Vdb> getVdbs() {
    return vdbs;
  }

  public List<String> getWarnings() {
    return warnings;
  }

  public void setGoldenImage(GoldenImage goldenImage) {
    this.goldenImage = goldenImage;
  }

  /**
   * Each setter replaces the whole list reference, so passing null makes the matching getter
   * return null.
   */
  public void setSnapshots(List<Snapshot> snapshots) {
    this.snapshots = snapshots;
  }

  public void setVdbs(List<Vdb> vdbs) {
    this.vdbs = vdbs;
  }

  public void setWarnings(List<String> warnings) {
    this.warnings = warnings;
  }
}
