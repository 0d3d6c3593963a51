package com.valnetra.server.model.representation;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Details of an SMTP server to test the connection with (a test message is sent to the recipients).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SMTPConnectionDetails {
    @NotBlank(message = "Should not be empty.")
    private String host;
    @Min(value = 1, message = "Port must be in range between 1 and 65535")
    @Max(value = 65535, message = "Port must be in range between 1 and 65535")
    private int port;
    @NotBlank(message = "Should not be empty.")
    private String bindUsername;
    @NotBlank(message = "Should not be empty.")
    @ToString.Exclude
    private String bindPassword;
    private boolean useSSL;
    private String emailFrom;
    /** Comma separated list of e-mail addresses */
    @NotBlank(message = "Should not be empty.")
    private String emailRecipients;
}
