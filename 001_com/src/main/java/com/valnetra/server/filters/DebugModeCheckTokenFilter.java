package com.valnetra.server.filters;

import com.valnetra.server.services.AuthenticationService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

//Token check for development that lets requests with the debug token through
public class DebugModeCheckTokenFilter extends CheckTokenFilter {

    @Inject
    public DebugModeCheckTokenFilter(AuthenticationService authenticationService, ObjectMapper mapper) {
        super(authenticationService, mapper);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        String authToken = httpRequest.getHeader("Bearer");
        // Skip validation for OPTIONS requests and when the "Bearer" header holds the debug value
        if (httpRequest.getMethod().toLowerCase().equals("options") ||
                "debug".equals(authToken)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        super.doFilter(servletRequest, servletResponse, filterChain);

    }
}
