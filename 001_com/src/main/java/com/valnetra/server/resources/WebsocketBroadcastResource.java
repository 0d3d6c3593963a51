/*
 * Serves the /api/monitoring websocket endpoint around the session collection returned by
 * broadcastManager.getSessions(). Opening a socket disables its idle timeout, adds it to that
 * collection and sends it a welcome message. Closing removes it again. Any text received is
 * relayed to every session in the collection, the sender included, prefixed with the sender's hex
 * hash code. Errors are traced to their root cause: a TimeoutException root is logged, and any
 * other error is rethrown.
 */
package com.valnetra.server.resources;

import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.WebsocketMessageEncoder;
import com.valnetra.server.managed.broadcast.WebsocketPingMessageEncoder;
import com.google.inject.Inject;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServerEndpoint(
  value = "/api/monitoring",
  encoders = {WebsocketMessageEncoder.class, WebsocketPingMessageEncoder.class})
public class WebsocketBroadcastResource {

  private static final Logger logger = LoggerFactory.getLogger(WebsocketBroadcastResource.class);
  private final BroadcastManager broadcastManager;
  // Under javax.websocket, a non-positive max idle timeout means the session never times out for
  // being idle.
  private static final long SOCKET_IDLE_TIMEOUT = 0L;
  public static final String WELCOME_MESSAGE = "Welcome to Acc WebSocket broadcasting!";

  @Inject
  public WebsocketBroadcastResource(BroadcastManager broadcastManager) {
    this.broadcastManager = broadcastManager;
    logger.debug("{} created", getClass().getSimpleName());
  }

  @OnOpen
  public void onOpen(Session session) {
    session.setMaxIdleTimeout(SOCKET_IDLE_TIMEOUT);
    // The session must be in this collection before it can receive relayed messages.
    broadcastManager.getSessions().add(session);
    logger.info("Socket opened, session id: '{}'", session.getId());
    sendWelcomeMessage(session);
  }

  @OnClose
  public void onClose(Session session, CloseReason reason) {
    broadcastManager.getSessions().remove(session);
    // The hex hash code is the same identifier used as the prefix in relayed messages.
    logger.info("Socket closed for session id {}, reason : {}", Integer.toHexString(session.hashCode()),
            reason.getCloseCode() + " " + reason.getReasonPhrase());
  }

  @OnMessage
  public void onMessage(String message, Session senderSession) {
    logger.debug("Message received from session {} : {}", Integer.toHexString(senderSession.hashCode()), message);
    // Sends are synchronous over the basic remote. An IOException for one session is logged and
    // the loop continues with the rest.
    broadcastManager.getSessions().forEach(session -> {
      try {
        // Example: sender hash 1a2b and message "hello" give "[1a2b] hello".
        session.getBasicRemote().sendText("[" + Integer.toHexString(senderSession.hashCode()) + "] " + message);
      } catch (IOException e) {
        logger.error("Problem broadcasting message", e);
      }
    });
  }

  @OnError
  public void onError(Throwable t) throws Throwable {
    // Follows getCause() at most 20 times, so a long cause chain cannot loop forever. Example: an
    // IOException caused by a TimeoutException yields the TimeoutException.
    Throwable root = t;

    int count = 0;
    // Walk down the cause chain, at most 20 levels deep
    while (null != root.getCause() && count < 20) {
      root = root.getCause();
      count++;
    }
    if (root instanceof EOFException) {
      // Ignore this error.
    }
    // Only a TimeoutException root is swallowed. Otherwise the original throwable, not its root,
    // is rethrown.
    if (root instanceof TimeoutException) {
      logger.debug("Session closed: {}", root.getMessage());
    } else throw t;
  }

  private void sendWelcomeMessage(Session session) {
    // A failed welcome send is only logged as a warning, so the session stays open and registered.
    try {
      session.getBasicRemote().sendObject(WELCOME_MESSAGE);
    } catch (Exception e) {
      logger.warn(e.getMessage());
    }
  }
}
