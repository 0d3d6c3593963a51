/*
 * Builds a WebsocketHandler from websocket settings and the Dropwizard environment.
 */
package be.miteno.dropwizard.websocket;

import be.tomcools.dropwizard.websocket.WebsocketConfiguration;
import be.tomcools.dropwizard.websocket.WebsocketHandler;
import io.dropwizard.setup.Environment;

public class WebsocketHandlerFactory {
    /**
     * No caching: each call constructs a new handler, so repeated calls yield distinct instances.
     */
    public WebsocketHandler forEnvironment(WebsocketConfiguration websocketConfiguration, Environment environment) {
        return new WebsocketHandler(websocketConfiguration, environment);
    }
}
