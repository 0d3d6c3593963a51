package com.valnetra.server.model;

import com.valnetra.server.exceptions.ConflictException;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.List;

/**
 * Agent checks of the independent run mode: the agent runs on a Linux or Windows host and is reached over HTTP(S).
 */
@Singleton
public class AgentIndependentValidator implements AgentValidator {

    private static final List<String> SUPPORTED_OS_NAMES = Arrays.asList("Linux", "Windows");

    @Override
    public void validate(Agent agent, List<? extends Agent> allAgents, boolean forced) throws ConflictException {
        validateCommonFields(agent, allAgents, forced);
    }

    @Override
    public void validateUpdate(Agent agent, Agent oldAgent, List<? extends Agent> allAgents) throws ConflictException {
        validateCommonFields(agent, otherAgentsForUpdate(agent, oldAgent, allAgents), true);
    }

    @Override
    public void validateOsName(Agent agent, String osName) {
        validateOsNameIn(osName, SUPPORTED_OS_NAMES);
    }
}
