/*
 * Flat holder for the stored SMTP settings and the sendErrors, sendWarnings and sendInfo flags;
 * only the port is validated.
 */
package com.valnetra.server.model.representation;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * SMTP mail settings kept in the 'properties' table (smtp_* properties).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SMTPParameters {
    private boolean enabled;
    private String host;
    /**
     * The range starts at 0, unlike the 1 in SMTPConnectionDetails, so an unset int port, which
     * defaults to 0, still passes validation.
     */
    @Min(value = 0, message = "Port must be in range between 0 and 65535")
    @Max(value = 65535, message = "Port must be in range between 0 and 65535")
    private int port;
    private String bindUsername;
    @ToString.Exclude
    private String bindPassword;
    private boolean useSSL;
    private String emailFrom;
    /** Comma separated list of e-mail addresses */
    private String emailRecipients;
    private boolean sendErrors;
    private boolean sendWarnings;
    private boolean sendInfo;
}
