/*
 * Masking-run history message that adds environment, data model and starter fields to the
 * inherited MaskHistory counters, and can be converted into a MaskingProcess in the MASKING phase.
 */
package com.valnetra.server.model.representation.masking;

import com.valnetra.server.enums.MaskingPhase;
import com.valnetra.server.integration.broadcast.BroadcastMessage;
import com.valnetra.server.model.representation.MaskingProcess;
import com.valnetra.server.model.representation.masking.StatusMessage.Status;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@Accessors(chain = true)
@ToString
public class HistoryMsg extends MaskHistory implements BroadcastMessage {
    private String environmentId;
    private String datamodelName;
    private String startedBy;

    /**
     * The inherited status is mapped through Status.toMaskingStatus, and the percentage is sent as
     * text, so 40 becomes "40".
     */
    public MaskingProcess toMaskingProcess(){
        return new MaskingProcess(Status.toMaskingStatus(super.getOverallStatus()), MaskingPhase.MASKING, String.valueOf(super.getOverallPercentageCompleted()));
    }
}
