/*
 * Contract for a broadcast message with a topic and a chainable pid setter.
 */
package com.valnetra.server.integration.broadcast;

public interface BroadcastMessage {

    String getPid();

    BroadcastMessage setPid(String pid);

    String getTopic();
}
