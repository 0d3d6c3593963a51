/*
 * Broadcast payload reporting a search scan over a data model: its run settings, its timing,
 * scanned and containing counts for endpoints, tables and columns, its overall status and
 * progress, and its detail ids. It carries the SEARCH topic and converts to a MaskingProcess in
 * the SCANNING phase.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@Accessors(chain = true)
@ToString
public class SearchResultUI implements BroadcastMessage {
    private String policyId;
    private String topic = MessageTopic.SEARCH.name();
    private int parallelsCount;
    private int rowsNo;
    private boolean autoRefresh;
    private boolean incremental;
    private Date started;
    private Date ended;
    private int endpointsScanned;
    private int endpointsContain;
    private int tablesScanned;
    private int tablesContain;
    private int tablesTotal;
    private int columnsScanned;
    private int columnsContain;
    private int overallPercentageCompleted;
    /**
     * Starts as PENDING, so a new instance has a status before any update sets one.
     */
    private Status overallStatus = Status.PENDING;
    private String statusMessage;
    private String pid;
    private String datamodelId;
    private String datamodelName;
    private String startedBy;
    /**
     * Starts as an empty list, so callers can add ids without a null check.
     */
    private List<String> detailIds = new ArrayList<>();

    /**
     * Reports the SCANNING phase and the percentage as its decimal string, so 75 becomes "75".
     */
    public MaskingProcess toMaskingProcess(){
        return new MaskingProcess(Status.toMaskingStatus(overallStatus), MaskingPhase.SCANNING, String.valueOf(getOverallPercentageCompleted()));
    }
}
