/*
 * Carries the input for adding an agent through self-service: agent creation details, full SSH
 * parameters, an agent type string and a force flag. Only getters are generated, so values are
 * fixed by the four-argument constructor.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.enums.AgentType;
import com.valnetra.server.model.representation.self_service.agent.SshParametersFull;
import com.valnetra.server.validaton.BelongsToEnum;

import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SelfServiceAddAgentRequest {

    @NotNull
    private CreateAgentRequest createAgentRequest;

    @NotNull
    private SshParametersFull sshParameters;

    /**
     * Held as a String and checked against AgentType only when the bean is validated.
     */
    @BelongsToEnum(enumClasses = AgentType.class, message = "Must be a member of AgentType (Source or Target)")
    private String agentType;

    /**
     * Stays false unless the four-argument constructor sets it, because the private no-arg
     * constructor leaves this default in place.
     */
    private boolean forceCreation = false;

    public SelfServiceAddAgentRequest(CreateAgentRequest createAgentRequest, SshParametersFull sshParameters, String agentType, boolean forceCreation) {
        this.createAgentRequest = createAgentRequest;
        this.sshParameters = sshParameters;
        this.agentType = agentType;
        this.forceCreation = forceCreation;
    }

}
