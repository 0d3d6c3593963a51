/*
 * Queues broadcast messages and sends each one to every WebSocket session in the shared sessions
 * set. addMessage adds to a concurrent queue, and after start the sender thread polls one message
 * per sendIntervalMs and sends it asynchronously to each session. stop only clears the flag, so
 * the sender keeps running until the queue is empty. When broadcast configuration is present, the
 * constructor also takes the interval from it and pings all sessions every 30 seconds.
 */
package com.valnetra.server.managed.broadcast;

import com.valnetra.server.ServerAppConfiguration;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.dropwizard.lifecycle.Managed;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BroadcastManager implements Managed {

  private static final Logger logger = LoggerFactory.getLogger(BroadcastManager.class);
  private final ServerAppConfiguration configuration;
  private long sendIntervalMs = 1000L;
  /**
   * Copy-on-write, so sessions added or removed elsewhere do not disturb the sender and ping loops
   * iterating over it.
   */
  private final Set<Session> sessions = new CopyOnWriteArraySet<>();
  private final Thread sender = new Thread(new Sender());
  private final Queue<BroadcastMessage> dataBuffer = new ConcurrentLinkedQueue<>();
  private boolean continueSending = false;
  private BroadcastPingMessage broadcastPingMessage;

  @Inject
  public BroadcastManager(ServerAppConfiguration configuration) {
    this.configuration = configuration;
    // If any level of the configuration is null, the interval stays at 1000 ms and no ping is
    // scheduled.
    if (null != this.configuration && null != configuration.schedulerConfiguration && null != configuration.schedulerConfiguration.broadcastConfiguration) {
      this.sendIntervalMs = configuration.schedulerConfiguration.broadcastConfiguration.sendIntervalMs;
      this.broadcastPingMessage = new BroadcastPingMessage(BroadcastPingMessage.Topic.PING_UI);
      Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(
          () -> sessions.forEach(session -> {
            try {
              // A failed ping to one session is logged, and the remaining sessions are still
              // pinged.
              session.getAsyncRemote().sendObject(this.broadcastPingMessage);
            } catch (Exception e) {
              logger.error(e.getMessage());
            }
          }),
          0,
          30,
          TimeUnit.SECONDS);
    }

  }

  public Set<Session> getSessions() {
    return sessions;
  }

  @Override
  public void start() throws Exception {
    logger.debug("Init manager");
    this.continueSending = true;
    // The thread is created once with the instance, so start must run only once; a second
    // Thread.start throws IllegalThreadStateException.
    sender.start();
    logger.debug("Manager is initialized");
  }

  @Override
  public void stop() throws Exception {
    this.continueSending = false;
  }

  public BroadcastManager addMessage(BroadcastMessage message) {
    this.dataBuffer.add(message);
    return this;
  }

  private class Sender implements Runnable {

    @Override
    public void run() {
      // After stop with three messages queued, the sender sends all three over about three
      // intervals, then exits.
      while (continueSending || !dataBuffer.isEmpty()) {
        // poll returns null on an empty queue, and the thread still sleeps, so at most one message
        // goes out per interval.
        BroadcastMessage message = dataBuffer.poll();
        if (null != message) {
          logger.debug("Sending Message <" + message + "> to all Sessions");
          sessions.forEach(session -> session.getAsyncRemote().sendObject(message));
        }

        try {
          Thread.sleep(sendIntervalMs);
        } catch (Exception e) {
          logger.error(e.getMessage());
        }
      }
    }
  }
}
