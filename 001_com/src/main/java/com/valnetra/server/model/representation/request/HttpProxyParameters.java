package com.valnetra.server.model.representation.request;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import kong.unirest.Proxy;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP proxy for the server's outbound calls (licence service, new-version check, AWS metadata).
 * Also the body of the proxy settings requests, where a password of '*' characters only keeps the stored password.
 */
@Data
@NoArgsConstructor
public class HttpProxyParameters {

    @ApiModelProperty(value = "Whether outbound HTTP calls go through the proxy", example = "true")
    private boolean enabled;

    @ApiModelProperty(value = "Host name or IP address of the proxy", example = "proxy.example.com")
    private String host;

    @ApiModelProperty(value = "Port of the proxy", example = "3128")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private Integer port;

    @ApiModelProperty(value = "User for proxy authentication, empty when the proxy needs none", example = "proxyuser")
    private String user;

    @ApiModelProperty(value = "Password for proxy authentication", example = "your_password")
    @ToString.Exclude
    private String password;

    public HttpProxyParameters(boolean enabled, String host, Integer port, String user, String password) {
        this.enabled = enabled;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * @return the proxy for {@code UnirestInstance.config().proxy(...)}, with credentials when a user is set
     */
    public Proxy toUnirestProxy() {
        if (StringUtils.isBlank(user)) {
            return new Proxy(host, port);
        }
        return new Proxy(host, port, user, password);
    }
}
