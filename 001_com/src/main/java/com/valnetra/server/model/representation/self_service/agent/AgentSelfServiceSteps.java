/*
 * Groups seven agent setup steps: opening SSH, checking ports both ways, testing NFS write speed,
 * copying files, installing, then checking the agent. Each step starts as NOT_RUN with a
 * description and two empty strings.
 */
package com.valnetra.server.model.representation.self_service.agent;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class AgentSelfServiceSteps {
    /**
     * Field order fixes the parameter order of the all-arguments constructor, so moving a field
     * changes that constructor's signature.
     */
    AgentSelfServiceStep openSshConnectionToAgentHost = new AgentSelfServiceStep(
            "Open SSH connection to the remote host.",
            "",
            "",
            AgentSelfServiceStepStatus.NOT_RUN);

    AgentSelfServiceStep checkPortFromCentralToAgent = new AgentSelfServiceStep(
            "Check the port from the central host to the agent host.",
            "",
            "",
            AgentSelfServiceStepStatus.NOT_RUN);

    AgentSelfServiceStep checkPortFromAgentToCentral = new AgentSelfServiceStep(
            "Check the port from the agent host to the central host.",
            "",
            "",
            AgentSelfServiceStepStatus.NOT_RUN);

    AgentSelfServiceStep checkWriteSpeedFromAgentToCentralViaNfs = new AgentSelfServiceStep(
            "Check the write speed via NFS from the agent host to the central host.",
            "",
            "",
            AgentSelfServiceStepStatus.NOT_RUN);

    AgentSelfServiceStep copyAgentInstallationToRemoteHost = new AgentSelfServiceStep(
            "Copying all necessary files to the remote host.",
            "",
            "",
            AgentSelfServiceStepStatus.NOT_RUN);

    AgentSelfServiceStep installAgentOnRemoteHost = new AgentSelfServiceStep(
            "Install and run the agent on the remote host.",
            "",
            "",
            AgentSelfServiceStepStatus.NOT_RUN);

    AgentSelfServiceStep checkInstalledAgentOnRemoteHost = new AgentSelfServiceStep(
            "Check the installed agent on the remote host.",
            "",
            "",
            AgentSelfServiceStepStatus.NOT_RUN);
}
