/*
 * Carries the host, port, domain and bind credentials of an Active Directory server to test a
 * connection with. Every text field except authType must not be blank, and the bind password is
 * kept out of toString.
 */
package com.valnetra.server.model.representation;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Details of an Active Directory server to test the connection with.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActiveDirectoryConnectionDetails {
    @NotBlank(message = "Should not be empty.")
    private String host;
    @Min(value = 1, message = "Port must be in range between 1 and 65535")
    @Max(value = 65535, message = "Port must be in range between 1 and 65535")
    private int port;
    private String authType;
    @NotBlank(message = "Should not be empty.")
    private String domainName;
    @NotBlank(message = "Should not be empty.")
    private String bindUsername;
    @NotBlank(message = "Should not be empty.")
    @ToString.Exclude
    private String bindPassword;
}
