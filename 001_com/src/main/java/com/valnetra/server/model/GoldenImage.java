package com.valnetra.server.model;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The volume of a golden image: the copy of a source database that its snapshots and VDBs come from.
 */
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class GoldenImage extends Volume {
}
