package com.valnetra.server.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The signed-in user behind a token, and when the token expires.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class AuthInfo {
    private String userId;
    private String username;
    private boolean admin;
    @ToString.Exclude
    private String token;
    /** Milliseconds since the epoch. */
    private long expirationTime;
    /** The user's name with his roles, as written in events and logs: "login / role1, role2". */
    private String userInfo;

    public AuthInfo(User user, String token, long expirationTime) {
        this.userId = user.getId();
        this.username = user.getLogin();
        this.admin = user.isAdmin();
        this.token = token;
        this.expirationTime = expirationTime;
    }

    public AuthInfo(AuthInfo other) {
        this.userId = other.userId;
        this.username = other.username;
        this.admin = other.admin;
        this.token = other.token;
        this.expirationTime = other.expirationTime;
        this.userInfo = other.userInfo;
    }
}
