/*
 * Carries one server event, with its time, severity, component, action, object, status and user,
 * and renders it as text. The constructors chain: the full one sets every stored field except id,
 * and the others stamp DateTime.now(). The overloads that take enums, a BroadcastMessage.Status or
 * an AuthInfo turn them into strings, keeping null as null, before they delegate.
 */
package com.valnetra.server.model;

import com.valnetra.server.enums.ComponentType;
import com.valnetra.server.enums.EventAction;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.managed.broadcast.BroadcastMessage;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;

/**
 * An event of the server (table events): what was done, on which object, by whom and with which result.
 */
@Data
@NoArgsConstructor
public class Event {

    @ApiModelProperty(value = "ID of the event", example = "00000077", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String id;

    @ApiModelProperty(value = "Time of the event", example = "2026-02-15T09:03:37.060Z", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private DateTime date;

    @ApiModelProperty(value = "Message", example = "The VDB vdb1 was successfully started")
    private String message;

    @ApiModelProperty(value = "Severity", example = "INFO")
    private EventSeverity severity;

    @ApiModelProperty(value = "Component", example = "VDB")
    private String component;

    @ApiModelProperty(value = "Action", example = "Start VDB")
    private String action;

    @ApiModelProperty(value = "Object the action was done on", example = "vdb1")
    private String object;

    @ApiModelProperty(value = "Status of the action", example = "COMPLETE")
    private String status;

    @ApiModelProperty(value = "User who did the action, with his roles", example = "admin / Admins")
    private String user;

    /**
     * No constructor sets this, so every new event starts as false until the setter is called.
     */
    @ApiModelProperty(value = "True when the event was sent to the collector", example = "false", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private boolean sentToCollector;

    /**
     * Only the constructor that takes ComponentType and EventAction fills this; the other
     * constructors leave it null.
     */
    @ApiModelProperty(value = "ID of the object the event is about (sent to the collector, not stored)", example = "00000017")
    private String objectId;

    /**
     * The id is not a parameter here; it stays null until setId is called.
     */
    public Event(DateTime date, String message, EventSeverity severity, String component, String action,
                 String object, String status, String user) {
        this.date = date;
        this.message = message;
        this.severity = severity;
        this.component = component;
        this.action = action;
        this.object = object;
        this.status = status;
        this.user = user;
    }

    /**
     * An event that happens now.
     */
    public Event(String message, EventSeverity severity, String component, String action,
                 String object, String status, String user) {
        // The time is taken when the object is built, not when the event is stored or sent.
        this(DateTime.now(), message, severity, component, action, object, status, user);
    }

    /**
     * An event of the user's action that happens now; the user is written with his roles.
     */
    public Event(String message, EventSeverity severity, String component, String action,
                 String object, BroadcastMessage.Status status, AuthInfo authInfo) {
        // The status becomes its constant name, for example COMPLETE, and the user becomes
        // getUserInfo(), which is itself null if it was never set on the AuthInfo.
        this(message, severity, component, action, object,
                null == status ? null : status.name(),
                null == authInfo ? null : authInfo.getUserInfo());
    }

    /**
     * An event about a configuration object that happens now.
     */
    public Event(String message, EventSeverity severity, ComponentType component, EventAction action,
                 String object, String status, String user, String objectId) {
        // Component and action use toString() rather than name(), so their text depends on how
        // those enums define toString.
        this(message, severity, null == component ? null : component.toString(),
                null == action ? null : action.toString(), object, status, user);
        // This is set after delegating because the chained constructor has no objectId parameter.
        this.objectId = objectId;
    }

    /**
     * The event as text for an e-mail or an archive.
     */
    public String toEmailText() {
        // A null field prints as the text null, and the date uses Joda's default ISO-8601
        // toString. There is one label per line, with the message last.
        return "Date: " + date +
                "\nSeverity: " + severity +
                "\nComponent: " + component +
                "\nAction: " + action +
                "\nObject: " + object +
                "\nStatus: " + status +
                "\nUser: " + user +
                "\nMessage: " + message;
    }
}
