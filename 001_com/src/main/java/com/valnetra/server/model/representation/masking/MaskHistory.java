/*
 * Broadcast payload describing one masking run: its timing, its fetch, batch and parallel
 * settings, its table progress and its overall status. Setters can be chained, and unknown JSON
 * fields are ignored when reading.
 */
package com.valnetra.server.model.representation.masking;

import com.valnetra.server.integration.broadcast.BroadcastMessage;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.Date;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@Accessors(chain = true)
@ToString
public class MaskHistory implements BroadcastMessage {
    /**
     * Defaults to the HISTORY topic name, which HistoryMsg inherits.
     */
    private String topic = MessageTopic.HISTORY.name();
    private Date started;
    private Date ended;
    private int fetchSize;
    private int batchSize;
    private int parallelsCount;
    private int tablesCount;
    private int completedTablesCount;
    private int overallPercentageCompleted;
    private StatusMessage.Status overallStatus;
    private String statusMessage;
    private String pid;
    private String endpointName;
}
