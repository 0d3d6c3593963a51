/*
 * Servlet filter that gates requests on the bearer token: OPTIONS requests pass straight through,
 * and for all others the Authorization header is parsed and then validated by
 * AuthenticationService. A VALID result continues the chain. EXPIRED gets a 401 and any other
 * result a 403, each written as a JSON ErrorRepresentation, after which CORS headers are added.
 * The injected ObjectMapper is used only to serialise those error bodies.
 */
package com.valnetra.server.filters;

import com.valnetra.server.enums.ValidationResultEnum;
import com.valnetra.server.model.representation.ErrorRepresentation;
import com.valnetra.server.services.AuthenticationService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter that validates the bearer token from the Authorization header for every non-OPTIONS request.
 * Depends on {link #AuthenticationService}.
 */
public class CheckTokenFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(CheckTokenFilter.class);

    private final AuthenticationService authenticationService;
    private final ObjectMapper mapper;

    @Inject
    public CheckTokenFilter(AuthenticationService authenticationService, ObjectMapper mapper) {
        this.authenticationService = authenticationService;
        this.mapper = mapper;
    }

    /**
     * Nothing to set up, since both dependencies arrive through the injected constructor.
     */
    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        logger.debug("doFilter {}, {}, {}", servletRequest, servletResponse, filterChain);
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;

        // The method name is compared ignoring case, and OPTIONS skips the token check, so CORS
        // preflight requests, which browsers send without credentials, reach the chain.
        if (!httpRequest.getMethod().equalsIgnoreCase("options")) {
            String authToken =  authenticationService.parseBearerToken(httpRequest.getHeader("Authorization"));
            ValidationResultEnum validationResultEnum = authenticationService.validateToken(authToken);
            switch (validationResultEnum) {
                case VALID:
                    filterChain.doFilter(servletRequest, servletResponse);
                    break;
                // An expired token gets 401 rather than 403, which lets a client tell "log in
                // again" apart from "token missing or bad".
                case EXPIRED:
                    setErrorToResponse(httpResponse, 401, "User token is expired");
                    // A rejected request never reaches the rest of the chain, so the CORS headers
                    // are added here or the browser could not read the error.
                    addCorsHeaders(httpResponse);
                    break;
                // Any result other than VALID or EXPIRED ends up here, matching the "invalid or
                // absent" message.
                default:
                    setErrorToResponse(httpResponse, 403, "User token is invalid or absent");
                    addCorsHeaders(httpResponse);
                    break;
            }
        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    /**
     * Uses the same header values as CorsFilter, so error responses written here carry the same
     * CORS policy as normal ones.
     */
    private void addCorsHeaders(HttpServletResponse response) {
        logger.debug("addCorsHeaders {}", response);
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("Access-Control-Allow-Headers", "X-Correlation-ID, X-Permissions, X-Auth-UserID, Origin, Content-Type, Accept, Authorization");
        response.addHeader("Access-Control-ALLOW-CREDENTIALS", "true");
        response.addHeader("Access-Control-Allow-Methods", "PATCH, GET, POST, PUT, DELETE, OPTIONS, HEAD");
        // Twelve hours in seconds: 12 * 60 * 60 = 43200.
        response.addHeader("Access-Control-Max-Age", Integer.toString(12 * 60 * 60));
    }

    /**
     * The status, JSON content type and UTF-8 encoding are set before getWriter, because the
     * servlet API applies the character encoding only if it is set before the writer is obtained.
     */
    private void setErrorToResponse(HttpServletResponse response, int errorCode, String message) throws IOException {
        logger.debug("setErrorToResponse {}, errorCode = {}, message = ''{}''", response, errorCode, message);
        response.setStatus(errorCode);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        // The body is built from the same code and message as the status, e.g. 401 with "User
        // token is expired".
        response.getWriter().write(mapper.writeValueAsString(new ErrorRepresentation(errorCode, message)));
    }

    /**
     * Nothing to release; the filter holds only the injected references.
     */
    @Override
    public void destroy() {
    }
}
