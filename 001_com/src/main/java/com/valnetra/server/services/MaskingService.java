/*
 * Keeps a WebSocket monitoring connection to the masking server named in settings, and passes its
 * REST calls through HttpUtilsService. The constructor shares the two public maps with a
 * MaskingWebSocketListener and fills the vdb-to-datamodel map from every stored VdbMaskingInfo. It
 * then calls updateWebSocket, which drops any existing session and reconnects only while the
 * masking parameters are active. The port picks both the URL scheme and which of two clients is
 * used, so getScheme and getWebSocketClient must apply the same port rule. Masking processes are
 * only read from and removed from the shared map here, never added.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.exceptions.AgentException;
import com.valnetra.server.integration.MaskingWebSocketListener;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.model.VdbMaskingInfo;
import com.valnetra.server.model.representation.MaskingConfiguration;
import com.valnetra.server.model.representation.MaskingParameters;
import com.valnetra.server.model.representation.MaskingProcess;
import com.valnetra.server.model.representation.request.MaskingAuthRequest;
import com.valnetra.server.model.representation.request.MaskingPolicyRequest;
import com.valnetra.server.model.representation.response.MaskingPolicyResponse;
import com.google.inject.Inject;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.eclipse.jetty.websocket.common.WebSocketSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaskingService {

    private static final Logger logger = LoggerFactory.getLogger(MaskingService.class);

    private static final String NORMAL_SCHEME = "ws://";
    private static final String SECURED_SCHEME = "wss://";

    protected final ServerAppConfiguration configuration;
    private final HttpUtilsService httpUtilsService;
    private final SettingsService settingsService;
    private LvmService lvmService;
    private final WebSocketClient webSocketClient;
    private final WebSocketClient securedWebSocketClient;
    private final MaskingWebSocketListener maskingWebSocketListener;
    private Session session;

    /**
     * Shared by reference with the listener, so entries it adds are seen here; as a bidirectional
     * map, each datamodel id maps back to exactly one vdb id.
     */
    public final BidiMap<String, String> vdbIdToDatamodelId = new DualHashBidiMap<>();
    public final Map<String, MaskingProcess> vdbIdToMaskingProcesses = new HashMap<>();

    @Inject
    public MaskingService(ServerAppConfiguration configuration,
            HttpUtilsService httpUtilsService,
            SettingsService settingsService,
            VolumeDao volumeDao,
            BroadcastManager broadcastManager,
            AuthenticationService authenticationService) {
        this.configuration = configuration;
        this.httpUtilsService = httpUtilsService;
        this.settingsService = settingsService;

        webSocketClient = new WebSocketClient();
        securedWebSocketClient = new WebSocketClient(createSecuredHttpClient());

        // Token for the configured admin user, handed to the listener at construction.
        String adminToken = authenticationService.createToken(configuration.getAuthenticationConfiguration().getUsername());
        this.maskingWebSocketListener = new MaskingWebSocketListener(settingsService,
                this,
                volumeDao,
                broadcastManager,
                adminToken,
                vdbIdToDatamodelId,
                vdbIdToMaskingProcesses);

        // Restores the vdb-to-datamodel pairs stored through VolumeDao before the first connect
        // attempt.
        for (VdbMaskingInfo vdbMaskingInfo : volumeDao.getAllVdbMaskingInfo()) {
            registerMaskingMonitoring(vdbMaskingInfo.getVdbId(), vdbMaskingInfo.getDataModelId());
        }

        updateWebSocket();
    }

    /**
     * Each call disconnects first, so repeated calls replace the session rather than open a second
     * one. Connection errors are logged, not thrown, so the service is still built when the
     * masking server is unreachable.
     */
    public void updateWebSocket() {
        MaskingParameters maskingParameters = settingsService.getMaskingParams();
        if (maskingParameters.getIsActive()) {
            disconnectFromWebSocket();
            try {
                // The client is chosen by the current port and must be started before connect;
                // disconnectFromWebSocket stops it again.
                getWebSocketClient().start();
                this.session = connectToWebSocket(maskingParameters);
                // An idle timeout of 0 disables idle closing in Jetty, keeping the monitoring
                // stream open between messages.
                session.setIdleTimeout(0);
            } catch (Exception e) {
                logger.error("Unable to connect to Masking WebSocket. Message: {}", e.getMessage());
            }
        } else {
            disconnectFromWebSocket();
        }
    }

    private WebSocketSession connectToWebSocket(MaskingParameters maskingParameters) throws Exception {
        String wsConnectionUrl = getScheme(maskingParameters.getPort()) + maskingParameters.getHost() + ":" +
                maskingParameters.getPort() + "/api/monitoring";
        URI echoUri = new URI(wsConnectionUrl);
        ClientUpgradeRequest request = new ClientUpgradeRequest();

        Future<Session> fSession = getWebSocketClient().connect(maskingWebSocketListener, echoUri, request);
        // Blocks until the handshake finishes; a failed upgrade surfaces as an exception that
        // updateWebSocket logs.
        Session session = fSession.get();
        return (WebSocketSession) session;
    }

    /**
     * Closes the session, then stops the client only if it is started, so a call with nothing
     * connected does nothing.
     */
    private void disconnectFromWebSocket() {
        try {
            if (null != this.session) {
                this.session.close();
                this.session.disconnect();
            }

            WebSocketClient webSocketClient = getWebSocketClient();
            if (webSocketClient.isStarted()) {
                webSocketClient.stop();
            }
        } catch (Exception e) {
            logger.error("Unable to disconnect from Masking WebSocket. Message: {}", e.getMessage());
        }
    }

    /**
     * Logs in with the credentials carried by the request, not the stored settings, then fetches
     * policies with that token; every call logs in again.
     */
    public List<MaskingPolicyResponse> getMaskingPolicies(MaskingPolicyRequest request) throws AgentException {
        MaskingAuthRequest authRequest = new MaskingAuthRequest(request.getHost(), request.getPort(),
                request.getUsername(), request.getPassword());
        String authToken = httpUtilsService.getAuthTokenForMaskingClient(authRequest);
        return httpUtilsService.getMaskingPolicies(request, authToken);
    }

    /**
     * Same flow as getMaskingPolicies, but the credentials and target come from the stored masking
     * parameters.
     */
    public List<MaskingConfiguration> getMaskingConfigurations() throws AgentException {
        MaskingParameters maskingParameters = settingsService.getMaskingParams();
        MaskingAuthRequest authRequest = new MaskingAuthRequest(maskingParameters.getHost(),
                maskingParameters.getPort(), maskingParameters.getUsername(), maskingParameters.getPassword());
        String authToken = httpUtilsService.getAuthTokenForMaskingClient(authRequest);
        return httpUtilsService.getMaskingConfigurations(maskingParameters, authToken);
    }

    /**
     * Returns null when no process has been recorded for the vdb.
     */
    public MaskingProcess getMaskingProcess(String vdbId) {
        return vdbIdToMaskingProcesses.get(vdbId);
    }

    /**
     * Bidirectional put: if v1 is mapped to d1, registering v2 with d1 drops the v1 entry.
     */
    public void registerMaskingMonitoring(String vdbId, String datamodelId) {
        vdbIdToDatamodelId.put(vdbId, datamodelId);
    }

    /**
     * Removes the vdb from both shared maps; unknown ids are ignored.
     */
    public void unregisterMaskingMonitoring(String vdbId) {
        vdbIdToMaskingProcesses.remove(vdbId);
        vdbIdToDatamodelId.remove(vdbId);
    }


    @Deprecated
    public void setLvmService(LvmService lvmService) {
        this.lvmService = lvmService;
    }

    @Deprecated
    public LvmService getLvmService() {
        return lvmService;
    }

    private String getScheme(Integer port) {
        if (Integer.valueOf(443).equals(port)) {
            return SECURED_SCHEME;
        }
        return NORMAL_SCHEME;
    }

    private WebSocketClient getWebSocketClient() {
        if (Integer.valueOf(443).equals(settingsService.getMaskingParams().getPort())) {
            return securedWebSocketClient;
        }
        return webSocketClient;
    }

    private HttpClient createSecuredHttpClient() {
        SslContextFactory ssl = new SslContextFactory.Client();
        ssl.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setValidateCerts(false);
        return new HttpClient(ssl);
    }
}
