package be.miteno.dropwizard.websocket;

import io.dropwizard.setup.Environment;

public class WebsocketHandlerFactory {
    public WebsocketHandler forEnvironment(WebsocketConfiguration websocketConfiguration, Environment environment) {
        return new WebsocketHandler(websocketConfiguration, environment);
    }
}
