/*
 * Holds one check interval in seconds; Lombok setters chain.
 */
package com.valnetra.server.conf;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CheckAgentsStatusJobConfiguration {
    private int checkIntervalSec;
}
