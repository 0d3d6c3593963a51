package com.valnetra.server.conf;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The {@code authConfiguration} block of the server configuration: the built-in administrator created on the
 * first start, the lifetime of sign-in tokens, the licence certificate and the pool import on start-up.
 */
@Data
@Accessors(chain = true)
public class AuthenticationConfiguration {

    /** Login of the built-in administrator (user id "0"). */
    @NotBlank
    private String username;

    /** Initial password of the built-in administrator. */
    @NotBlank
    @ToString.Exclude
    private String password;

    private String description;

    private String email;

    /** Minutes a sign-in token stays valid. */
    @Min(1)
    private long expirationTimeInMinutes = 60;

    /** Licence certificate (key store), relative to the directory of the server jar. */
    @NotBlank
    private String licensePath;

    /** Import the existing ZFS pools and re-enable their volumes when the server starts (independent mode). */
    private boolean autoImportPoolsOnStartup;
}
