package com.valnetra.server.enums;

import com.valnetra.server.managed.broadcast.BroadcastMessage;

/**
 * Masking run states, with a translation to broadcast message status.
 */
public enum MaskingStatus {
    IN_PROGRESS, COMPLETED, ERROR;

    /**
     * IN_PROGRESS maps to RUNNING and COMPLETED maps to COMPLETE. A null argument makes the switch
     * throw NullPointerException before the final throw is reached.
     */
    public static BroadcastMessage.Status toBroadcastMessage(MaskingStatus maskingStatus) {
        switch (maskingStatus) {
            case IN_PROGRESS:
                return BroadcastMessage.Status.RUNNING;
            case COMPLETED:
                return BroadcastMessage.Status.COMPLETE;
            case ERROR:
                return BroadcastMessage.Status.ERROR;
        }
        throw new IllegalArgumentException("MaskingStatus not found");
    }
}
