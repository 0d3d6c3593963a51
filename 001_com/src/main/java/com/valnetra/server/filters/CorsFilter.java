/*
 * JAX-RS response filter that appends permissive CORS headers to each response leaving Jersey. It
 * allows any origin and the listed headers and methods, and lets browsers cache preflight results
 * for 12 hours.
 */
package com.valnetra.server.filters;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedMap;

public class CorsFilter implements ContainerResponseFilter {
    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        int maxAge = 12 * 60 * 60; // 12 hours
        MultivaluedMap<String, Object> headers = responseContext.getHeaders();
        // add appends rather than replaces, so a header already set elsewhere would end up with a
        // second value.
        headers.add("Access-Control-Allow-Origin", "*");
        headers.add("Access-Control-Allow-Headers", "X-Correlation-ID, X-Permissions, X-Auth-UserID, Origin, Content-Type, Accept, Authorization");
        headers.add("Access-Control-ALLOW-CREDENTIALS", "true");
        headers.add("Access-Control-Allow-Methods", "PATCH, GET, POST, PUT, DELETE, OPTIONS, HEAD");
        headers.add("Access-Control-Max-Age", maxAge);
    }
}
