package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.DnfsStatus;
import com.valnetra.server.enums.LogStatusEnum;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.AgentException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.CloudAgent;
import com.valnetra.server.model.DstAgent;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.HardwareResponse;
import com.valnetra.server.model.LogHistory;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.representation.request.MssqlDiscoveryRequest;
import com.valnetra.server.model.representation.response.MssqlDiscoveryResponse;
import com.valnetra.server.model.representation.response.OracleDiscoveryResponse;
import com.valnetra.server.model.representation.response.SourceMssqlDiscoveryResponse;
import com.valnetra.server.model.representation.response.SourceOracleDiscoveryResponse;
import com.valnetra.server.model.representation.response.TargetOracleDiscoveryResponse;
import com.valnetra.server.utils.UnirestUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Set;

import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.UnirestInstance;
import kong.unirest.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtilsService extends BaseService{

    private static final Logger logger = LoggerFactory.getLogger(HttpUtilsService.class);
    protected final ObjectMapper mapper = ServerApp.getObjectMapper();
    private final LogService logService;

    public String retrieveDatabaseVersion(String liveVolumeId, Agent giAgent, ObjectNode requestOptions) {
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(60000 * 5)) {
            giAgent.setProperties(getPropertiesForAgent(giAgent.getClass()));
            String agentAuthToken = getAuthTokenForAgent(giAgent);
            String dbActivationUrl = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration)
                    .concat("/db/activateLiveDB");
            HttpResponse<JsonNode> response = uniREST.post(dbActivationUrl)
                    .header("Accept", "application/json").header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + agentAuthToken)
                    .body(requestOptions.toString())
                    .asJson();
            if (response.getStatus() < 200 || response.getStatus() >= 300) {
                String agentMessage = response.getBody().getObject().has("message")
                        ? response.getBody().getObject().get("message").toString()
                        : response.getBody().toString();
                String msg = MessageFormat.format("LiveDB on Source Agent failed activation validation on GI-Agent with message: {0}", agentMessage);
                logger.error(msg);
                throw new AccServerException(msg);
            } else {
                logger.info("LiveDB on Source Agent successfully passed activation validation on GI-Agent, status: {}", response.getStatus());
                JSONObject responseBody = response.getBody().getObject();
                String dbVersion = responseBody.isNull("dbVersion")
                        ? "null"
                        : responseBody.getString("dbVersion");
                logService.addLogHistory(
                        LogHistory.builder()
                                .id(settingsService.getNewId())
                                .objectId(liveVolumeId)
                                .operation("Gi activateLiveDB log")
                                .uiCaption("Live GI Info")
                                .status(LogStatusEnum.OK)
                                .content(responseBody.getJSONArray("logs").join("\n"))
                                .build()
                );
                return dbVersion;
            }
        } catch (Exception e) {
            String msg = MessageFormat.format("LiveDB on Source Agent activation failed with error: {0}", e.getMessage());
            logger.error(msg);
            throw new AccServerException(msg);
        }
    }

    public String getOracleGiDatabaseEdition(Agent giAgent, final SourceDatabase sourceDatabase, String giAgentAuthToken) throws AgentException {
        if (!sourceDatabase.getType().equals(SourceDatabaseType.GI_RMAN.name())
                && !sourceDatabase.getType().equals(SourceDatabaseType.GI_RMAN_STANDBY.name())
                && !sourceDatabase.getType().equals(SourceDatabaseType.RDS_ORA_GI_RMAN.name())
                && !sourceDatabase.getType().equals(SourceDatabaseType.GI_LIVE.name()))
            throw new AccServerException("Not supported operation for no Oracle databases");
        ObjectNode requestBody = null;
        try {
            String requestUrl = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration).concat("/db/dbEdition");
            requestBody = mapper.createObjectNode();
            requestBody.put("port", sourceDatabase.getDbPort());
            requestBody.put("dbHomeDir", sourceDatabase.getDbHomeDir());
            requestBody.put("dbSid", sourceDatabase.getDbSid());
            requestBody.put("osUser", sourceDatabase.getOsUser());
            requestBody.put("username", sourceDatabase.getOsUser());
            requestBody.put("password", sourceDatabase.getDbPassword());
            requestBody.put("service", sourceDatabase.getDbService());
            logger.info("Requesting get Oracle DB edition on the GI-Agent");
            HttpResponse<JsonNode> response = postJsonWithAuthToken(requestUrl, giAgentAuthToken, requestBody);
            if (response.getStatus() != 200) {
                throw new AgentException(
                        MessageFormat.format("Agent ''{0}:{1,number,#}'' failed to get Oracle DB edition. Response code: {2}, response message: {3}",
                        giAgent.getHost(),
                        giAgent.getPort(),
                        response.getStatus(),
                        getErrorFromResponse(response)));
            }
            return response.getBody().getObject().getString("value");
        } catch (AgentException e) {
            logger.error("AgentException in isOracleGiDatabaseEdition", e);
            throw e;
        } catch (Exception e) {
            logger.error("Exception in isOracleGiDatabaseEdition", e);
            throw new AccServerException(
                    MessageFormat.format("Agent ''{0}:{1,number,#}'' failed to test db connection. {2} {3}",
                    giAgent.getHost(),
                    giAgent.getPort(),
                    e.getMessage(),
                    null != requestBody ? "Request: " + requestBody : ""),
                    e);
        }
    }

    public AgentProperties getInfoFromAgent(Agent agent) {
        String agentVersionUrl = UnirestUtils.buildAgentBaseUrl(agent, configuration) + "/api/general/version";
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(5000)) {
            HttpResponse<JsonNode> response = uniREST.get(agentVersionUrl)
                    .header("Accept", "application/json")
                    .asJson();
            if (response.getStatus() < 200 || response.getStatus() >= 300) {
                logger.debug("Connection error, response is: ''{}'', status: {}", response.getBody(), response.getStatus());
                throw new AccServerException(MessageFormat.format("Agent is not valid: can not access agent at {0}:{1,number,#}. Response is: {2}, {3} ",
                        agent.getHost(),
                        agent.getPort(),
                        response.getStatus(),
                        response.getStatusText()));
            } else {
                return new AgentProperties(response.getBody().getObject().getString("artifactVersion"), response.getBody().getObject().getString("buildNumber"));
            }
        } catch (AccServerException e) {
            logger.error("AccServerException in getInfoFromAgent", e);
            throw e;
        } catch (Exception e) {
            logger.error("Exception in getInfoFromAgent", e);
            throw new AccServerException(MessageFormat.format("An error occurred while receiving information from Agent ''{0}:{1,number,#}'' - {2}",
                    agent.getHost(),
                    agent.getPort(),
                    e.getMessage()), e);
        }
    }

    public Set<? extends OracleDiscoveryResponse> requestOracleDiscovery(Agent agent, boolean isSource) throws AccServerException {
        logger.debug("requestOracleDiscovery {}", agent);
        String urlTail = "/db/discovery/oracle";
        if (agent.isCloudAgent()) {
            urlTail = isSource ? "/sources" + urlTail : "/targets" + urlTail;
        }
        try {
            String requestUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + urlTail;
            String agentAuthToken = getAuthTokenForAgent(agent);
            HttpResponse<JsonNode> response;
            if (agent.isCloudAgent()) {
                ObjectNode requestBody = mapper.createObjectNode();
                CloudAgent cloudAgent = (CloudAgent) agent;
                requestBody.set("sshParameters", mapper.createObjectNode()
                        .put("host", cloudAgent.getHost())
                        .put("port", cloudAgent.getPort())
                        .put("user", cloudAgent.getSsh().getUsername())
                        .put("privateKey", Base64.getEncoder().encodeToString(cloudAgent.getSsh().getKey().getBytes())));
                try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {
                    response = uniREST.post(requestUrl)
                            .header("Accept", "application/json")
                            .header("Authorization", "Bearer " + agentAuthToken)
                            .header("Content-Type", "application/json")
                            .body(requestBody.toPrettyString())
                            .asJson();
                }
            } else {
                try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {
                    response = uniREST.get(requestUrl)
                            .header("Accept", "application/json")
                            .header("Authorization", "Bearer " + agentAuthToken)
                            .asJson();
                }
            }
            if (response.getStatus() != 200)
                throw new AgentException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get Oracle discovery list. Response code: {2}, response message: {3}",
                        agent.getHost(),
                        agent.getPort(),
                        response.getStatus(),
                        getErrorFromResponse(response)));
            return isSource
                           ? mapper.readValue(response.getBody().toString(), new TypeReference<Set<SourceOracleDiscoveryResponse>>() {
            })
                           : mapper.readValue(response.getBody().toString(), new TypeReference<Set<TargetOracleDiscoveryResponse>>() {
            });
        } catch (Exception e) {
            logger.error("Error in requestOracleDiscovery", e);
            throw new AccServerException(e.getMessage());
        }
    }

    public HardwareResponse getHardwareOnAgent(Agent agent) {
        logger.debug("getHardwareOnAgent {}", agent);
        String urlTail = "/system/hardware/info";
        if (agent.isCloudAgent()) {
            throw new AccServerException("Request hardware info is not available for cloud agent");
        }
        try {
            String requestUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + urlTail;
            String agentAuthToken = getAuthTokenForAgent(agent);
            HttpResponse<JsonNode> response;
            try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {
                response = uniREST.get(requestUrl)
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer " + agentAuthToken)
                        .asJson();
            }
            if (response.getStatus() != 200)
                throw new AgentException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get hardware info. Response code: {2}, response message: {3}",
                        agent.getHost(),
                        agent.getPort(),
                        response.getStatus(),
                        getErrorFromResponse(response)));
            return mapper.readValue(response.getBody().toString(), HardwareResponse.class);
        } catch (Exception e) {
            logger.error("Error in requestOracleDiscovery", e);
            throw new AccServerException(e.getMessage());
        }
    }

    public Set<? extends MssqlDiscoveryResponse> requestMssqlDiscovery(Agent agent, MssqlDiscoveryRequest request) throws AccServerException {
        logger.debug("requestMssqlDiscovery agent {}, request {}", agent, request);
        if (!(agent instanceof GiAgent)) {
            throw new AccServerException("Currently Mssql discovery is not supported on target agent");
        }
        try {
            String requestUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + "/db/discovery/mssql";
            String agentAuthToken = getAuthTokenForAgent(agent);
            ObjectNode requestBody = mapper.createObjectNode()
                    .put("instanceName", request.getInstanceName())
                    .put("backupLocation", request.getBackupLocation())
                    .put("isLocalBackupFolder", request.getIsLocalBackupFolder())
                    .put("isCopyOnly", request.getIsCopyOnly())
                    .put("clientRequestId", request.getClientRequestId());
            if (Boolean.FALSE.equals(request.getIsLocalBackupFolder())) {
                requestBody.put("backupLogin", request.getBackupLogin());
                requestBody.put("backupPassword", Base64.getEncoder().encodeToString(request.getBackupPassword().getBytes()));
            }
            HttpResponse<JsonNode> response;
            try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {
                response = uniREST.post(requestUrl)
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer " + agentAuthToken)
                        .header("Content-Type", "application/json")
                        .body(requestBody.toPrettyString())
                        .asJson();
            }
            if (response.getStatus() != 200)
                throw new AgentException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get Mssql discovery list. Response code: {2}, response message: {3}",
                        agent.getHost(),
                        agent.getPort(),
                        response.getStatus(),
                        getErrorFromResponse(response)));
            return mapper.readValue(response.getBody().toString(), new TypeReference<Set<SourceMssqlDiscoveryResponse>>() {
            });
        } catch (Exception e) {
            logger.error("Error in request Mssql Discovery", e);
            throw new AccServerException(e.getMessage());
        }
    }

    public void stopMssqlDiscoveryRunningProcess(Agent agent, String clientRequestId) throws AgentException {
        logger.debug("stopMssqlDiscoveryRunningProcess agent {}, clientRequestId {}", agent, clientRequestId);
        if (!(agent instanceof GiAgent)) {
            throw new AccServerException("Currently all operations with Mssql discovery are not supported on target agent");
        }
        String requestUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + "/db/discovery/mssql/" + clientRequestId;
        String agentAuthToken = getAuthTokenForAgent(agent);
        HttpResponse<JsonNode> response;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {
            logger.info("Requesting to cancel Mssql discovery execution");
            response = uniREST.delete(requestUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + agentAuthToken)
                    .asJson();
        }
        if (response.getStatus() != 200)
            throw new AgentException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to stop Mssql discovery execution. Response code: {2}, response message: {3}",
                    agent.getHost(),
                    agent.getPort(),
                    response.getStatus(),
                    getErrorFromResponse(response)));
    }

    public DnfsStatus checkOracleDnfsStatusOnDestinationAgent(Agent agent, String dbHomeDir, String osUser) throws AccServerException, JsonProcessingException {
        logger.debug("checkOracleDnfsStatusOnDestinationAgent agent {}, dbHomeDir {}, osUser {}", agent, dbHomeDir, osUser);
        if (!(agent instanceof DstAgent)) {
            throw new AccServerException("dNFS check is supported only on destination agent");
        }
        String requestUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + "/db/oracle/dnfs/status";
        String agentAuthToken = getAuthTokenForAgent(agent);
        ObjectNode requestBody = mapper.createObjectNode();
        requestBody.put("dbHomeDir", dbHomeDir);
        requestBody.put("osUser", osUser);
        HttpResponse<JsonNode> response;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(
                10  * 1000)) {
            response = uniREST.post(requestUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + agentAuthToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();
        }
        if (response.getStatus() == 200 && response.getBody().getObject().has("status"))
            return DnfsStatus.valueOf(mapper.readTree(response.getBody().toString()).get("status").asText());
        else
            throw new AccServerException(MessageFormat.format("dNFS status check error, Agent response is: ''{0}'', status: {1}", response.getBody(), response.getStatus()));
    }

    public DnfsStatus configureOracleDnfsOnDestinationAgent(Agent agent, String dbHomeDir, String osUser, boolean enabled) throws AccServerException, JsonProcessingException {
        logger.debug("configureOracleDnfsOnDestinationAgent agent {}, dbHomeDir {}, osUser {}, enabled {}", agent, dbHomeDir, osUser, enabled);
        if (!(agent instanceof DstAgent)) {
            throw new AccServerException("Configure dNFS works only for destination agent");
        }
        String requestUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + "/db/oracle/dnfs/" + (enabled ? "enable" : "disable");
        String agentAuthToken = getAuthTokenForAgent(agent);
        ObjectNode requestBody = mapper.createObjectNode();
        requestBody.put("dbHomeDir", dbHomeDir);
        requestBody.put("osUser", osUser);
        HttpResponse<JsonNode> response;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(
                10  * 1000)) {
            response = uniREST.post(requestUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + agentAuthToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();
        }
        if (response.getStatus() == 200 && response.getBody().getObject().has("status"))
            return DnfsStatus.valueOf(mapper.readTree(response.getBody().toString()).get("status").asText());
        else
            throw new AccServerException(MessageFormat.format("dNFS configuration error, Agent response is: ''{0}'', status: {1}", response.getBody(), response.getStatus()));
    }

}
