/*
 * Holds SSH connection parameters bound from a request: user, host, port, and either a private key
 * or a password. Bean-validation constraints cover the fields, and two methods add checks the
 * annotations cannot express. decodeData rewrites privateKey in place from Base64 to text, and
 * validate checks that exactly one credential is supplied. Callers that need the plain key must
 * run decodeData before reading it.
 */
package com.valnetra.server.model.representation.self_service.agent;

import com.valnetra.server.exceptions.AccServerException;

import java.util.Base64;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshParametersFull {

    private static final Logger logger = LoggerFactory.getLogger(SshParametersFull.class);

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String user;

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String host;

    private String privateKey;

    private String password;

    @NotNull(message = "Should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private int port;

    /**
     * Replaces the Base64 key with its decoded text using the platform default charset. If
     * decoding fails, for example on malformed Base64 or a null key, the error is only logged and
     * privateKey keeps its previous value, because the assignment is never reached.
     */
    public void decodeData() {
        try {
            byte[] decoded = Base64.getDecoder().decode(this.privateKey);
            this.privateKey = new String(decoded);
        } catch (Exception e) {
            logger.error("Error during decoding privateKey", e);
        }

    }

    /**
     * Throws AccServerException unless exactly one of privateKey and password is non-blank.
     * Whitespace counts as blank, so key "abc" with password " " passes, while two blanks or two
     * non-blanks are rejected.
     */
    public void validate() {
        if (StringUtils.isBlank(this.privateKey) && StringUtils.isBlank(this.password)) {
            throw new AccServerException("privateKey or password should not be empty.");
        } else if (!StringUtils.isBlank(this.privateKey) && !StringUtils.isBlank(this.password)) {
            throw new AccServerException("Both privateKey and password are not allowed, only one of them.");
        }
    }


    public String getUser() {
        return user;
    }

    public String getHost() {
        return host;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }


    public SshParametersFull setUser(String user) {
        this.user = user;
        return this;
    }

    public SshParametersFull setHost(String host) {
        this.host = host;
        return this;
    }

    public SshParametersFull setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    public SshParametersFull setPassword(String password) {
        this.password = password;
        return this;
    }

    public SshParametersFull setPort(int port) {
        this.port = port;
        return this;
    }

    public SshParametersFull() {
    }

    public SshParametersFull(String user, String host, String privateKey, String password, int port) {
        this.user = user;
        this.host = host;
        this.privateKey = privateKey;
        this.password = password;
        this.port = port;
    }
}
