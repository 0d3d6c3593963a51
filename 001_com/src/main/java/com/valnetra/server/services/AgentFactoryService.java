/*
 * Chooses the concrete Agent subclass for a new agent from the application's run mode and the
 * requested AgentType, and passes the remaining arguments through unchanged.
 */
package com.valnetra.server.services;

import com.valnetra.server.enums.AgentType;
import com.valnetra.server.enums.AppRunType;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.CloudAgent;
import com.valnetra.server.model.DstAgent;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.SshAccess;

import javax.inject.Inject;

public class AgentFactoryService {
  private final SettingsService settingsService;

  @Inject
  public AgentFactoryService(SettingsService settingsService) {
    this.settingsService = settingsService;
  }

  public Agent createNewAgent(String id, String name, String description, String host, Integer port, String protocol, AgentOS os, String mountOpt, AgentProperties agentProperties, SshAccess sshAccess, AgentType agentType) {
    // In aws_centric_native mode every agent becomes a CloudAgent whatever its agentType, and
    // sshAccess is used only in that case. Otherwise Source gives a GiAgent, and any other type,
    // including null, gives a DstAgent.
    boolean isCloud = settingsService.getAppRunMode() == AppRunType.aws_centric_native;

    if (!isCloud) {
      return agentType == AgentType.Source ?
          new GiAgent(id, host, port, protocol, os, null, name, description, mountOpt, agentProperties) :
          new DstAgent(id, host, port, protocol, os, null, name, description, mountOpt, agentProperties);
    }
    return new CloudAgent(id, host, port, protocol, os, null, name, description, mountOpt, agentProperties, sshAccess);
  }
}
