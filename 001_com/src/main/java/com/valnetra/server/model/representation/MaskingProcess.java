package com.valnetra.server.model.representation;

import com.valnetra.server.enums.MaskingPhase;
import com.valnetra.server.enums.MaskingStatus;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * State of the masking of a VDB as reported by the masking application over its websocket.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MaskingProcess {
    private MaskingStatus status;
    private MaskingPhase phase;
    /** Completed percentage */
    private String percent;
}
