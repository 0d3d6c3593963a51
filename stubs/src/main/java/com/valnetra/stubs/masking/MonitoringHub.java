/*
 * The WebSocket /api/monitoring of the masking application stand-in (MaskingStandIn) and the jobs it reports there.
 * A search job (POST /api/jobs/search) goes PENDING 0 %, RUNNING 25, 50, 75 %, COMPLETE 100 %, one step a stepMillis,
 * each step a message {"topic":"ENVIRONMENT_SEARCH","datamodelId",...,"overallStatus","overallPercentageCompleted"}.
 * When it is COMPLETE the stand-in masks the data model on its own, as the application does after a search: a MASKING
 * job with the same steps, messages {"topic":"MASKING","environmentId":<datamodelId>,...}. A stopped job (DELETE
 * /api/jobs/{pid}) sends no more; a job whose data model was deleted ends in ERROR. Every message goes to every
 * connected client; the job states are kept in the state folder, and a restart resumes the unfinished ones.
 */
package com.valnetra.stubs.masking;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class MonitoringHub {

    private final MaskingState state;
    private final long stepMillis;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "masking-jobs");
        thread.setDaemon(true);
        return thread;
    });

    MonitoringHub(MaskingState state, long stepMillis) {
        this.state = state;
        this.stepMillis = stepMillis;
    }

    /** One client of /api/monitoring; the server greets with "Hello from Loki". */
    @WebSocket
    public final class Socket {
        @OnWebSocketConnect
        public void onConnect(Session session) {
            session.setIdleTimeout(0);
            sessions.add(session);
        }

        @OnWebSocketMessage
        public void onMessage(Session session, String text) {
            System.out.println("Monitoring client " + session.getRemoteAddress() + " says: " + text);
        }

        @OnWebSocketClose
        public void onClose(Session session, int statusCode, String reason) {
            sessions.remove(session);
        }
    }

    Socket newSocket() {
        return new Socket();
    }

    /** Reports the job as it is now, then steps it on. */
    void run(String pid) {
        timer.execute(() -> step(pid, false));
    }

    void resumeJobs() {
        synchronized (state) {
            for (JsonNode job : state.list("jobs")) {
                String status = job.path("status").asText();
                if ("PENDING".equals(status) || "RUNNING".equals(status)) {
                    run(job.get("pid").asText());
                }
            }
        }
    }

    private void step(String pid, boolean advance) {
        String message;
        String maskingPid = null;
        boolean again;
        synchronized (state) {
            ObjectNode job = state.find("jobs", "pid", pid);
            if (job == null || "STOPPED".equals(job.path("status").asText())) {
                return;
            }
            ObjectNode datamodel = state.find("datamodels", "id", job.path("datamodelId").asText());
            int percent = job.path("percent").asInt() + (advance ? 25 : 0);
            String status = datamodel == null ? "ERROR" : percent >= 100 ? "COMPLETE" : percent == 0 ? "PENDING" : "RUNNING";
            job.put("percent", Math.min(percent, 100)).put("status", status);
            boolean search = "SEARCH".equals(job.path("type").asText());
            if (search && "COMPLETE".equals(status)) {
                maskingPid = MaskingState.newId();
                state.add("jobs", MaskingState.JSON.createObjectNode().put("pid", maskingPid).put("type", "MASKING")
                        .put("datamodelId", datamodel.get("id").asText()).put("status", "PENDING").put("percent", 0));
            }
            state.save();
            again = "PENDING".equals(status) || "RUNNING".equals(status);

            ObjectNode progress = MaskingState.JSON.createObjectNode()
                    .put("topic", search ? "ENVIRONMENT_SEARCH" : "MASKING")
                    .put("pid", pid)
                    .put(search ? "datamodelId" : "environmentId", job.path("datamodelId").asText())
                    .put("datamodelName", datamodel == null ? "" : datamodel.path("name").asText())
                    .put("endpointName", datamodel == null ? "" : datamodel.path("endpointName").asText())
                    .put("overallStatus", status)
                    .put("overallPercentageCompleted", job.get("percent").asInt())
                    .put("statusMessage", datamodel == null ? "The data model was deleted" : "");
            if (search) {
                progress.put("policyId", job.path("policyIds").path(0).asText());
            }
            message = progress.toString();
        }
        for (Session session : sessions) {
            if (session.isOpen()) {
                session.getRemote().sendStringByFuture(message);
            }
        }
        if (again) {
            timer.schedule(() -> step(pid, true), stepMillis, TimeUnit.MILLISECONDS);
        }
        if (maskingPid != null) {
            run(maskingPid);
        }
    }
}
