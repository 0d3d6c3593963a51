/*
 * Distinguishes the two websocket endpoint kinds: annotated Java endpoints and programmatic ones.
 */
package be.miteno.dropwizard.websocket.registration.endpointtypes;

public enum EndpointType {
    JAVA_ANNOTATED_ENDPOINT,
    JAVA_PROGRAMMATIC_ENDPOINT
}
