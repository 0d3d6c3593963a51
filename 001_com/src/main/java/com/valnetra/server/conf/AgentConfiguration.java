/*
 * Groups three AgentProperties entries with a millisecond timeout; Lombok setters return this, so
 * calls can chain.
 */
package com.valnetra.server.conf;

import com.valnetra.server.model.AgentProperties;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AgentConfiguration {
    public AgentProperties gi;
    public AgentProperties dst;
    public AgentProperties cloud;
    public long timeoutMs;
}
