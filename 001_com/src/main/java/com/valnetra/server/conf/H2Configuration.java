/*
 * Holds H2 ports and a directory; bindLocalOnly starts true, webConsole starts false, and both
 * ports start at 0.
 */
package com.valnetra.server.conf;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class H2Configuration {
    private int tcpPort;
    private String baseDir;
    private boolean bindLocalOnly = true;
    private boolean webConsole = false;
    private int webPort;
}
