package com.valnetra.server.model.representation.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Credentials for signing in to the masking application ({@code POST /api/login} there).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MaskingAuthRequest {
    private String host;
    private Integer port;
    private String username;
    @ToString.Exclude
    private String password;
}
