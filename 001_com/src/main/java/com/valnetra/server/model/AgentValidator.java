package com.valnetra.server.model;

import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks an agent before it is added or updated. AgentsService takes the validator of the application run mode:
 * {@link AgentIndependentValidator} for agents on the customer's hosts, {@link AgentCloudValidator} for cloud
 * agents reached over SSH.
 */
public interface AgentValidator {

    int MAX_PORT = 65535;

    /**
     * Checks a new agent against the agents already registered of the same type.
     *
     * @param forced when true, an agent on a host that already has an agent (on another port) is accepted
     */
    void validate(Agent agent, List<? extends Agent> allAgents, boolean forced) throws ConflictException;

    /**
     * Checks an updated agent against its stored version and the other registered agents of the same type.
     */
    void validateUpdate(Agent agent, Agent oldAgent, List<? extends Agent> allAgents) throws ConflictException;

    /**
     * Checks the OS name the agent reported.
     */
    void validateOsName(Agent agent, String osName);

    /**
     * Rules of every run mode: name, host and port are given; no other agent has the same name or the same host
     * and port; unless forced, no other agent runs on the same host.
     */
    default void validateCommonFields(Agent agent, List<? extends Agent> otherAgents, boolean forced) throws ConflictException {
        if (StringUtils.isBlank(agent.getName())) {
            throw new AccServerException("The agent name should not be empty.");
        }
        if (StringUtils.isBlank(agent.getHost())) {
            throw new AccServerException("The agent host should not be empty.");
        }
        if (null == agent.getPort() || agent.getPort() < 1 || agent.getPort() > MAX_PORT) {
            throw new AccServerException(MessageFormat.format("The agent port should be between 1 and {0,number,#}.", MAX_PORT));
        }
        for (Agent other : otherAgents) {
            if (agent.getName().trim().equalsIgnoreCase(StringUtils.trimToEmpty(other.getName()))) {
                throw new ConflictException(MessageFormat.format("Agent with name ''{0}'' already exists", agent.getName()));
            }
        }
        for (Agent other : otherAgents) {
            if (agent.getHost().trim().equalsIgnoreCase(StringUtils.trimToEmpty(other.getHost()))) {
                if (Objects.equals(agent.getPort(), other.getPort())) {
                    throw new ConflictException(MessageFormat.format("Agent for host ''{0}'' and port {1,number,#} already exists",
                            agent.getHost(), agent.getPort()));
                }
                if (!forced) {
                    throw new ConflictException(MessageFormat.format("Agent ''{0}'' already runs on host ''{1}'' (port {2,number,#}). " +
                            "Add the agent with the forced flag to register another agent on this host", other.getName(),
                            agent.getHost(), other.getPort()));
                }
            }
        }
    }

    /**
     * The OS name is given and starts with one of the supported names.
     */
    default void validateOsNameIn(String osName, List<String> supportedOsNames) {
        if (StringUtils.isBlank(osName) || supportedOsNames.stream().noneMatch(osName.trim()::startsWith)) {
            throw new AccServerException(MessageFormat.format("The agent OS ''{0}'' is not supported. Supported OS: {1}",
                    StringUtils.defaultString(osName), String.join(", ", supportedOsNames)));
        }
    }

    /**
     * The updated agent exists, its id is not changed and it is compared only with the other agents.
     */
    default List<? extends Agent> otherAgentsForUpdate(Agent agent, Agent oldAgent, List<? extends Agent> allAgents) {
        if (null == oldAgent) {
            throw new AccServerException(MessageFormat.format("Agent with id ''{0}'' was not found", agent.getId()));
        }
        return allAgents.stream()
                .filter(other -> !Objects.equals(other.getId(), oldAgent.getId()))
                .collect(Collectors.toList());
    }
}
