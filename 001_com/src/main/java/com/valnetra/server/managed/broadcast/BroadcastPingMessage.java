package com.valnetra.server.managed.broadcast;

import lombok.Getter;
import lombok.ToString;

/** Keep-alive that BroadcastManager sends to every monitoring websocket session: {"topic": "PING_UI"}. */
@Getter
@ToString
public class BroadcastPingMessage {

    private final Topic topic;

    public BroadcastPingMessage(Topic topic) {
        this.topic = topic;
    }

    public enum Topic {
        PING_UI
    }
}
