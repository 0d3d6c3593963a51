/*
 * Contract a configuration class implements so the bundle can read its websocket settings.
 */
package be.miteno.dropwizard.websocket;

import be.tomcools.dropwizard.websocket.WebsocketConfiguration;

public interface WebsocketBundleConfiguration {

    WebsocketConfiguration getWebsocketConfiguration();
}
