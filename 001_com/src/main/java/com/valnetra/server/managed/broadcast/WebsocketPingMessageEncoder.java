/*
 * Turns a BroadcastPingMessage into JSON text for a websocket endpoint, using the application's
 * shared ObjectMapper. Like the broadcast encoder it keeps no state, so its lifecycle methods are
 * empty.
 */
package com.valnetra.server.managed.broadcast;

import com.valnetra.server.ServerApp;
import com.fasterxml.jackson.core.JsonProcessingException;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketPingMessageEncoder implements Encoder.Text<BroadcastPingMessage> {
  private static final Logger logger = LoggerFactory.getLogger(WebsocketPingMessageEncoder.class);

  @Override
  public void init(EndpointConfig config) {
  }

  @Override
  public void destroy() {
  }

  @Override
  public String encode(BroadcastPingMessage pingMessage) throws EncodeException {
    try {
      return ServerApp.getObjectMapper().writeValueAsString(pingMessage);
    } catch (JsonProcessingException e) {
      // The Jackson failure is wrapped together with the ping object, so the websocket layer
      // receives both the cause and the value it failed on.
      throw new EncodeException(pingMessage, e.getMessage(), e);
    }
  }
}
