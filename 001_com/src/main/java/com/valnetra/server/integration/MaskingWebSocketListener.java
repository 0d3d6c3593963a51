/*
 * Receives JSON progress reports for sensitive-data search and masking runs over a Jetty
 * WebSocket, maps each report to a volume id and re-broadcasts changed progress to admin clients.
 * The constructor receives the id map and the per-volume process map, so anything written to them
 * here is seen by whoever else holds them. onConnect stores the session and sends a greeting.
 * onMessage reads the "topic" field, parses the matching payload type, stores the resulting
 * MaskingProcess and broadcasts only when it differs from the stored one. onClose releases the
 * latch that awaitClose waits on, so a caller can block until the connection ends.
 */
package com.valnetra.server.integration;

import com.valnetra.server.ServerApp;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.MaskingStatus;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.representation.MaskingProcess;
import com.valnetra.server.model.representation.masking.HistoryMsg;
import com.valnetra.server.model.representation.masking.SearchResultUI;
import com.valnetra.server.services.MaskingService;
import com.valnetra.server.services.SettingsService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caps incoming text messages at 64 * 1024 = 65536 bytes.
 */
@WebSocket(maxTextMessageSize = 64 * 1024)
public class MaskingWebSocketListener {
    private static final Logger logger = LoggerFactory.getLogger(MaskingWebSocketListener.class);

    private final VolumeDao volumeDao;
    private final BroadcastManager broadcastManager;
    private final SettingsService settingsService;
    private final MaskingService maskingService;

    /**
     * Created with a count of one, so the single countDown in onClose releases every thread
     * waiting in awaitClose.
     */
    private final CountDownLatch closeLatch;

    private final ObjectMapper mapper = ServerApp.getObjectMapper();
    /**
     * Key is the volume id and value is the datamodel or environment id; onMessage calls getKey to
     * go from the id carried in a message back to the volume id.
     */
    private final BidiMap<String, String> vdbIdToDatamodelId;
    /**
     * Last known process per volume id, replaced on each matching message; the previous value is
     * compared with the new one so that an unchanged state is not broadcast again.
     */
    private final Map<String, MaskingProcess> vdbIdToMaskingProcesses;
    /**
     * Token attached to every broadcast this listener sends.
     */
    private String adminToken;
    @SuppressWarnings("unused")
    private Session session;

    public MaskingWebSocketListener(SettingsService settingsService, MaskingService maskingService,
                                    VolumeDao volumeDao,
                                    BroadcastManager broadcastManager,
                                    String adminToken,
                                    BidiMap<String, String> vdbIdToDatamodelId,
                                    Map<String, MaskingProcess> vdbIdToMaskingProcesses) {
        this.volumeDao = volumeDao;
        this.broadcastManager = broadcastManager;
        this.settingsService = settingsService;
        this.maskingService = maskingService;
        this.adminToken = adminToken;
        this.vdbIdToDatamodelId = vdbIdToDatamodelId;
        this.vdbIdToMaskingProcesses = vdbIdToMaskingProcesses;
        this.closeLatch = new CountDownLatch(1);
    }

    /**
     * Waits up to the given duration for onClose; returns true if the connection closed in time
     * and false on timeout.
     */
    public boolean awaitClose(int duration, TimeUnit unit) throws InterruptedException {
        return this.closeLatch.await(duration, unit);
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        Reflections.log.info("Connection closed: %d - %s%n", statusCode, reason);
        this.session = null;
        this.closeLatch.countDown(); // trigger latch
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        this.session = session;

        try {
            // Sends the greeting and waits at most two seconds; a timeout or send failure is only
            // logged and the connection stays open.
            Future<Void> fut = session.getRemote().sendStringByFuture("Hello from Loki");
            fut.get(2, TimeUnit.SECONDS); // wait for send to complete.
        } catch (Throwable t) {
            logger.error("MaskingWebSocketListener.onConnect failed with error: {}", t.getMessage(), t);
        }
    }

    @OnWebSocketMessage
    public void onMessage(String message) {
        // Every exception inside this block, including JSON parse errors, DAO failures and
        // snapshot failures, is caught below and discarded, so a failing message produces no
        // broadcast and no log entry.
        try {
            // The message is parsed once only to read "topic"; a message without that field is
            // ignored. The matching case then parses the whole text again into a typed class.
            JsonNode topicNode = mapper.readTree(message).get("topic");
            if (topicNode != null) {
                final String topic = topicNode.asText();
                switch (topic) {
                    case "ENVIRONMENT_SEARCH": {
                        final SearchResultUI searchResult = mapper.readValue(message, SearchResultUI.class);

                        // getKey yields null when no volume maps to this datamodel id, and
                        // isNotBlank then skips the message.
                        final String vdbId = vdbIdToDatamodelId.getKey(searchResult.getDatamodelId());
                        if (StringUtils.isNotBlank(vdbId)) {
                            final MaskingProcess maskingProcess = searchResult.toMaskingProcess();
                            // put returns the previous process, which is null for the first
                            // message about a volume. The equals check then suppresses a broadcast
                            // only when the new state matches the stored one.
                            final MaskingProcess maskingProcessPrevious = vdbIdToMaskingProcesses.put(vdbId, maskingProcess);
                            if (!maskingProcess.equals(maskingProcessPrevious)) {

                                final BroadcastMessage.Status status = MaskingStatus.toBroadcastMessage(maskingProcess.getStatus());
                                // Only an ERROR status switches the label to the upper-case error
                                // text; every other status uses the normal label.
                                final String label = (status == BroadcastMessage.Status.ERROR) ? "SENSITIVE DATA SEARCH ERROR" : "Sensitive Data Search";
                                broadcastManager.addMessage(new BroadcastMessage(
                                        BroadcastMessage.Topic.MASKING_SCAN, adminToken, Collections.singletonList(BroadcastMessage.Command.INFO),
                                        mapper.createObjectNode().put("volume_id", vdbId).put("percent", maskingProcess.getPercent()).put("label", label), status));
                            }
                        }
                        break;
                    }
                    case "MASKING": {
                        final HistoryMsg historyMsg = mapper.readValue(message, HistoryMsg.class);

                        // Masking messages carry an environment id, which is looked up in the same
                        // map used for datamodel ids in the search case.
                        final String vdbId = vdbIdToDatamodelId.getKey(historyMsg.getEnvironmentId());
                        if (StringUtils.isNotBlank(vdbId)) {
                            final MaskingProcess maskingProcess = historyMsg.toMaskingProcess();
                            final MaskingProcess maskingProcessPrevious = vdbIdToMaskingProcesses.put(vdbId, maskingProcess);
                            if (!maskingProcess.equals(maskingProcessPrevious)) {
                                final BroadcastMessage.Status status = MaskingStatus.toBroadcastMessage(maskingProcess.getStatus());
                                final String label = (status == BroadcastMessage.Status.ERROR) ? "MASKING DATA ERROR" : "Masking data";
                                // On COMPLETE the volume is flagged as masked and, when
                                // getLvmService returns a service, a backup snapshot is created
                                // synchronously, so the broadcast below goes out only after the
                                // snapshot call returns.
                                if (BroadcastMessage.Status.COMPLETE == status) {
                                    volumeDao.updateVolumeMaskedFlag(vdbId, true);
                                    if (maskingService.getLvmService() != null) {
                                        final String newId = settingsService.getNewId();
                                        // The new id serves both as the snapshot id and in its
                                        // name; for example, id 42 gives the name "Snapshot_42".
                                        final Snapshot snapshot = new Snapshot(newId, vdbId,
                                                "Snapshot_" + newId,
                                                "Backup snapshot after masking", null);
                                        maskingService.getLvmService().createSnapshotSync(snapshot);
                                    }

                                }
                                broadcastManager.addMessage(new BroadcastMessage(
                                        BroadcastMessage.Topic.MASKING_MASK, adminToken, Collections.singletonList(BroadcastMessage.Command.INFO),
                                        mapper.createObjectNode().put("volume_id", vdbId).put("percent", maskingProcess.getPercent()).put("label", label), status));
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // do nothing.
        }
    }

    @OnWebSocketError
    public void onError(Throwable cause) {
        // Only logs the error; the latch is released by onClose, not here.
        logger.error("WebSocket error: {}", cause.getMessage(), cause);
    }
}
