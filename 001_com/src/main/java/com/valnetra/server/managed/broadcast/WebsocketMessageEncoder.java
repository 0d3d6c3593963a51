/*
 * Turns a BroadcastMessage into JSON text for a websocket endpoint, using the application's shared
 * ObjectMapper. The encoder holds no per-endpoint state, so init and destroy do nothing.
 */
package com.valnetra.server.managed.broadcast;

import com.valnetra.server.ServerApp;
import com.fasterxml.jackson.core.JsonProcessingException;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketMessageEncoder implements Encoder.Text<BroadcastMessage> {
  private static final Logger logger = LoggerFactory.getLogger(WebsocketMessageEncoder.class);

  @Override
  public void init(EndpointConfig config) {
  }

  @Override
  public void destroy() {
  }

  @Override
  public String encode(BroadcastMessage statusMessage) throws EncodeException {
    String encodedObject = "";
    try {
      encodedObject = ServerApp.getObjectMapper().writeValueAsString(statusMessage);
      return encodedObject;
    } catch (JsonProcessingException e) {
      // A serialization failure is rethrown as the websocket EncodeException, carrying the message
      // object and the original cause.
      throw new EncodeException(statusMessage, e.getMessage(), e);
    }
  }
}
