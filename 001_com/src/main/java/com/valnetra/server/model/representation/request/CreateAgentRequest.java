/*
 * Request body describing an agent. Bean validation requires name, host and port, bounds the
 * lengths of the text fields and, through @Valid, also checks the nested SshAccess. id, protocol,
 * os and forced carry no constraints, so they may be absent from the JSON.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.SshAccess;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateAgentRequest {

    @ApiModelProperty(value = "ID of the agent. Should be null for a new agent", example = "null")
    private String id;

    /**
     * The pattern must match the whole value: 1 to 50 characters, not all whitespace and without
     * line breaks, since . does not match them; "crm-source-host" passes, "   " fails.
     */
    @ApiModelProperty(value = "Name of the agent", example = "crm-source-host", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,50}", message = "Should not be empty. Size must be between 1 and 50")
    private String name;

    @ApiModelProperty(value = "Description of the agent", example = "Agent on the CRM production database host")
    @Size(max = 255, message = "Size must be at most 255")
    private String description;

    @ApiModelProperty(value = "Host name or IP address of the agent", example = "10.0.0.12", required = true)
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,100}", message = "Should not be empty. Size must be between 1 and 100")
    private String host;

    @ApiModelProperty(value = "Port of the agent", example = "8443", required = true)
    @NotNull(message = "Should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private Integer port;

    @ApiModelProperty(value = "Protocol to reach the agent (http or https). The agent properties give the default", example = "https")
    private String protocol;

    @ApiModelProperty("Operating system of the agent host. The server asks the agent for it when the agent is added")
    private AgentOS os;

    @ApiModelProperty(value = "NFS mount options used on the agent host", example = "-t nfs -o rw,bg,hard,nointr,rsize=32768,wsize=32768,tcp,vers=3,timeo=600")
    @Size(max = 500, message = "Size must be at most 500")
    private String mountOpt;

    @ApiModelProperty("SSH access to the agent host (cloud mode only); the key is Base64 encoded")
    @Valid
    private SshAccess ssh;

    /**
     * Primitive, so an omitted value reads as false.
     */
    @ApiModelProperty(value = "Add the agent even if some of its checks fail", example = "false")
    private boolean forced;
}
