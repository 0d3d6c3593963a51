/*
 * Checks agents for the mode where each one is a CloudAgent reached over SSH. New and updated
 * agents first pass the interface's shared name, host and port checks. Then getSshAccess rejects
 * other agent classes, a missing SSH block or a blank SSH user. Only new agents must also carry a
 * non-blank SSH key. OS names pass only when, after trimming, they start with Linux.
 */
package com.valnetra.server.model;

import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Agent checks of the cloud (AWS centric) run mode: the agent is a cloud agent that reaches its Linux host over SSH.
 */
@Singleton
public class AgentCloudValidator implements AgentValidator {

    private static final List<String> SUPPORTED_OS_NAMES = Collections.singletonList("Linux");

    @Override
    public void validate(Agent agent, List<? extends Agent> allAgents, boolean forced) throws ConflictException {
        validateCommonFields(agent, allAgents, forced);
        SshAccess ssh = getSshAccess(agent);
        if (StringUtils.isBlank(ssh.getKey())) {
            throw new AccServerException("The SSH key of the cloud agent should not be empty.");
        }
    }

    @Override
    public void validateUpdate(Agent agent, Agent oldAgent, List<? extends Agent> allAgents) throws ConflictException {
        // The stored agent is removed from the comparison list by its ID. Forced is passed as
        // true, so another agent on the same host is allowed and only an agent with the same host
        // and port clashes.
        validateCommonFields(agent, otherAgentsForUpdate(agent, oldAgent, allAgents), true);
        // the key may come masked: the stored key is kept then
        getSshAccess(agent);
    }

    @Override
    public void validateOsName(Agent agent, String osName) {
        validateOsNameIn(osName, SUPPORTED_OS_NAMES);
    }

    private static SshAccess getSshAccess(Agent agent) {
        if (!(agent instanceof CloudAgent)) {
            throw new AccServerException("Only cloud agents can be registered in the cloud run mode.");
        }
        SshAccess ssh = ((CloudAgent) agent).getSsh();
        if (null == ssh || StringUtils.isBlank(ssh.getUsername())) {
            throw new AccServerException("The SSH user of the cloud agent should not be empty.");
        }
        return ssh;
    }
}
