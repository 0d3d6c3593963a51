package com.valnetra.server.managed.broadcast;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.CloudAgent;
import com.valnetra.server.model.DstAgent;
import com.valnetra.server.model.GiAgent;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * A message that BroadcastManager sends to every session of the monitoring websocket (/api/monitoring), encoded
 * by WebsocketMessageEncoder as {"topic": ..., "commands": [...], "data": {...}, "status": ...}. The topic names
 * the part of the UI concerned (REST answers hand the same topic name to the UI), the commands tell the UI what to
 * do (refresh a tree, show info ...), data carries the details (mostly "message").
 * The auth token of the user whose action caused the message is kept on the server side only: the websocket is
 * open to every client, so the token is never sent.
 */
@Getter
@ToString(exclude = "token")
public class BroadcastMessage {

    private final Topic topic;
    @JsonIgnore
    private final String token;
    private final List<Command> commands;
    private final JsonNode data;
    private final Status status;

    public BroadcastMessage(Topic topic, String token, List<Command> commands, JsonNode data, Status status) {
        this.topic = topic;
        this.token = token;
        this.commands = commands == null ? Collections.emptyList() : Collections.unmodifiableList(commands);
        this.data = data;
        this.status = status;
    }

    public enum Topic {
        ACC_SERVER,
        AGENT,
        AGENT_SELF_DEPLOY,
        AGENT_STATUS,
        DATABASE,
        DB_SCAN_STATUS,
        FSX_POOL,
        GI_VDB_STATES,
        LVM,
        MASKING_MASK,
        MASKING_SCAN,
        PERCENT,
        POOL,
        POOL_DEGRADED,
        POOL_EVACUATION_STATUS,
        POOL_UTILIZATION,
        SELF_DEPLOY,
        VDB
    }

    public enum Status {
        PENDING,
        RUNNING,
        COMPLETE,
        WARNING,
        ERROR,
        FAIL,
        OUTDATED,
        INACCESSIBLE
    }

    public enum Command {
        /** Show the data (progress, message) without reloading anything. */
        INFO,
        /** Reload the volumes tree. */
        REFRESH_TREE,
        /** Reload the storage pools tree. */
        REFRESH_POOL_TREE,
        /** Show the result of a validation step. */
        VALIDATE,
        /** Reload the list of source (GI) agents. */
        REFRESH_GI_AGENTS,
        /** Reload the list of target agents. */
        REFRESH_DST_AGENTS,
        /** Reload the list of cloud endpoints. */
        REFRESH_CLOUD_AGENTS;

        /** The command that reloads the UI list holding agents of the given class. */
        public static Command getCommandForAgent(Class<? extends Agent> agentClass) {
            if (CloudAgent.class.isAssignableFrom(agentClass)) {
                return REFRESH_CLOUD_AGENTS;
            }
            if (GiAgent.class.isAssignableFrom(agentClass)) {
                return REFRESH_GI_AGENTS;
            }
            if (DstAgent.class.isAssignableFrom(agentClass)) {
                return REFRESH_DST_AGENTS;
            }
            throw new IllegalArgumentException("Unknown agent class: " + agentClass.getName());
        }
    }
}
