/*
 * Scheduled Sundial job that queries every source and target agent for its version and reports
 * each agent's status through the broadcast manager. Dependencies and the server's own version are
 * fetched from the Guice injector at construction, and only when an injector exists. Each run
 * first makes sure the admin token is usable. It then compares each agent's artifact version with
 * the server's and sends one AGENT_STATUS message per agent: RUNNING, OUTDATED or INACCESSIBLE.
 */
package com.valnetra.server.jobs;

import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.enums.ValidationResultEnum;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.HttpUtilsService;
import com.valnetra.server.services.SettingsService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.knowm.sundial.Job;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckAgentsStatusJob extends Job {

    private static final Logger logger = LoggerFactory.getLogger(CheckAgentsStatusJob.class);
    protected final ObjectMapper mapper = ServerApp.getObjectMapper();
    public static final String NAME = "CheckAgentsStatusJob";
    private DaoAgentService daoAgentService;
    private HttpUtilsService httpUtilsService;
    private BroadcastManager broadcastManager;
    private AuthenticationService authService;
    private SettingsService settingsService;
    /**
     * Server version, read once at construction from the "artifactVersion" entry of the settings
     * version map.
     */
    private String currentAppVersionFull;
    /**
     * Kept in the field between runs of this instance and replaced only when it is blank or no
     * longer validates as VALID.
     */
    private String adminToken;

    public CheckAgentsStatusJob() {
        if (ServerApp.getGuiceInjector() != null) {
            daoAgentService = ServerApp.getGuiceInjector().getInstance(DaoAgentService.class);
            httpUtilsService = ServerApp.getGuiceInjector().getInstance(HttpUtilsService.class);
            broadcastManager = ServerApp.getGuiceInjector().getInstance(BroadcastManager.class);
            authService = ServerApp.getGuiceInjector().getInstance(AuthenticationService.class);
            settingsService = ServerApp.getGuiceInjector().getInstance(SettingsService.class);
            currentAppVersionFull = (String)settingsService.getVersion().get("artifactVersion");
        }
    }

    @Override
    public void doRun() throws JobInterruptException {
        // A blank token short-circuits the check and goes straight to creating a token for the
        // configured user name.
        if (StringUtils.isBlank(adminToken) || authService.validateToken(adminToken) != ValidationResultEnum.VALID) {
            adminToken = authService.createToken(ServerApp.getGuiceInjector().getInstance(ServerAppConfiguration.class)
                    .getAuthenticationConfiguration().getUsername());
        }
        // Source agents come before target agents; an agent returned by both lists is checked and
        // reported twice.
        List<Agent> allAgents = new ArrayList<>();
        allAgents.addAll(daoAgentService.getAllSourceAgents());
        allAgents.addAll(daoAgentService.getAllTargetAgents());

        for (Agent agent : allAgents) {
            try {
                AgentProperties agentInfo = httpUtilsService.getInfoFromAgent(agent);
                // Exact string comparison, so server "2.3.1" against agent "2.3.1-SNAPSHOT" counts
                // as outdated, and so does a null agent version.
                final boolean isOutdated = !currentAppVersionFull.equals(agentInfo.getArtifactVersion());
                final BroadcastMessage.Status agentStatus = isOutdated ? BroadcastMessage.Status.OUTDATED : BroadcastMessage.Status.RUNNING;
                final String agentMessage = isOutdated
                        ? MessageFormat.format("The agent is running but is on an outdated version ({0}). Please update to the latest version ({1}).",
                        agentInfo.getArtifactVersion(), currentAppVersionFull)
                        : "The agent is up and running.";
                // The command list is empty; the payload carries the agent id, the status name and
                // a human-readable message.
                broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.AGENT_STATUS, adminToken,
                        Collections.emptyList(), mapper.createObjectNode()
                        .put("id", agent.getId())
                        .put("status", agentStatus.name())
                        .put("message", agentMessage),
                        agentStatus));
            } catch (Exception e) {
                // A failure for one agent, whether unreachable or a bad response, does not stop
                // the loop. It is logged and reported as INACCESSIBLE, with the exception text in
                // "details".
                logger.warn(e.getMessage());
                broadcastManager.addMessage(new BroadcastMessage(
                        BroadcastMessage.Topic.AGENT_STATUS, adminToken,
                        Collections.emptyList(),
                        mapper.createObjectNode()
                                .put("id", agent.getId())
                                .put("status", BroadcastMessage.Status.INACCESSIBLE.name())
                                .put("message", "The agent is inaccessible or down. Please check the connection or the status of the remote machine.")
                                .put("details", e.getMessage()),
                        BroadcastMessage.Status.INACCESSIBLE));
            }
        }
    }
}
