/*
 * Carries the user, host, port and private key for an SSH connection, with bean-validation
 * constraints on each field; Lombok supplies chained accessors and both constructors. decodeData
 * replaces a Base64-encoded privateKey with its decoded text in place, so it belongs after the key
 * is set and before it is used; a second call would try to decode the already decoded text.
 */
package com.valnetra.server.model;

import java.util.Base64;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class SshParameters {
    private static final Logger logger = LoggerFactory.getLogger(SshParameters.class);

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String user;

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String host;

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String privateKey;

    @NotNull(message = "Should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private int port;

    public void decodeData() {
        try {
            byte[] decoded = Base64.getDecoder().decode(privateKey);
            privateKey = new String(decoded);
        } catch (Exception e) {
            logger.error("Error during decoding privateKey", e);
        }
    }

}
