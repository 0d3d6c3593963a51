/*
 * Holds the configuration, settings service and event service shared by the concrete services,
 * plus helpers that depend on the run mode and the agent configuration. Cloud mode means the run
 * mode is aws_centric_native.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.enums.AppRunType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AgentProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseService {
  private static final Logger logger = LoggerFactory.getLogger(BaseService.class);

  public static final String MAIN_POOL = "main_pool";

  protected final ObjectMapper mapper = ServerApp.getObjectMapper();
  protected final ServerAppConfiguration configuration;
  protected final SettingsService settingsService;
  protected final EventService eventService;

  public BaseService(ServerAppConfiguration configuration, SettingsService settingsService, EventService eventService) {
    this.configuration = configuration;
    this.settingsService = settingsService;
    this.eventService = eventService;
  }

  protected boolean isCloudMode() {
    return settingsService.getAppRunMode() == AppRunType.aws_centric_native;
  }

  /**
   * Picks the agent configuration section by a substring of the class name, tested in order. A
   * name containing "GiAgent" gets the gi section, then one containing "CloudAgent" gets the cloud
   * section, and every other class, DstAgent included, gets the dst section.
   */
  public <T extends Agent> AgentProperties getPropertiesForAgent(Class<T> agentClass) {
    logger.debug("getPropertiesForAgent {}, {}", agentClass, configuration);

    if (agentClass.getName().contains("GiAgent"))
      return new AgentProperties(configuration.getAgentConfiguration().getGi());
    else if (agentClass.getName().contains("CloudAgent"))
      return new AgentProperties(configuration.getAgentConfiguration().getCloud());
    else
      return new AgentProperties(configuration.getAgentConfiguration().getDst());
  }

  /**
   * Does nothing outside cloud mode. In cloud mode, a non-null root id from AwsFsxService means
   * the main pool's FSX filesystem no longer exists, and the call throws AccServerException naming
   * that id.
   */
  protected void checkMainFsxPoolIsDropped(AwsFsxService awsFsxService) {
    if (isCloudMode()) {
      String rootId = awsFsxService.getRootIdOfDroppedMainPool();
      if (rootId != null) {
        throw new AccServerException(MessageFormat.format("The main_pool resides on the FSX filesystem with RootID {0} that does not exist anymore. Please delete this pool.", rootId));
      }
    }
  }
}
