package be.miteno.dropwizard.websocket;

public interface WebsocketBundleConfiguration {

    WebsocketConfiguration getWebsocketConfiguration();
}
