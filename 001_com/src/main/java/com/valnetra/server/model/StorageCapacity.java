/*
 * Data holder for a named storage's used, available, referenced and total figures; Lombok
 * generates accessors, equality, toString and chained setters.
 */
package com.valnetra.server.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class StorageCapacity {
    private String name;
    private long used;
    private double usedGB;
    private long avail;
    private double availGB;
    private long refer;
    private double referGB;
    private long total;
}
