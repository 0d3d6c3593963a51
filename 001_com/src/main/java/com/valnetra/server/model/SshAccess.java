/*
 * Carries the SSH user name and private key a cloud agent uses, and ignores unknown JSON
 * properties. The key arrives Base64 encoded, and decodeData turns it into plain text in place.
 * Calling decodeData a second time would decode the already decoded key.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModelProperty;

import java.util.Base64;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSH credentials a cloud agent uses to reach its host.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SshAccess {
    private static final Logger logger = LoggerFactory.getLogger(SshAccess.class);

    @ApiModelProperty(value = "SSH user name", example = "ec2-user")
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String username;

    /**
     * Excluded from the Lombok toString, so printing the object does not show the key.
     */
    @ApiModelProperty(value = "SSH private key (Base64 encoded in requests)", example = "LS0tLS1CRUdJTi...")
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ToString.Exclude
    private String key;

    /**
     * Decodes the Base64 private key sent by the client.
     */
    public void decodeData() {
        try {
            // Decodes with the platform default charset. On null or malformed input the error is
            // only logged and key keeps its old value, so the caller cannot tell from the method
            // whether decoding worked.
            key = new String(Base64.getDecoder().decode(key));
        } catch (Exception e) {
            logger.error("Error during decoding private key", e);
        }
    }
}
