package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.AgentProcessStatus;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.AgentException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.CloudAgent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.PgNativeBackupParameters;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.VdbRefreshMetadata;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.model.representation.DatabaseConnectionDetails;
import com.valnetra.server.model.representation.response.AgentProcessStatusResponse;
import com.valnetra.server.model.representation.response.OraclePdb;
import com.valnetra.server.model.representation.response.TestDbConnectionResponse;
import com.valnetra.server.utils.UnirestUtils;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.UnirestInstance;
import kong.unirest.json.JSONObject;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtilsService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(HttpUtilsService.class);
    protected final ObjectMapper mapper = ServerApp.getObjectMapper();

    private void populateWithPreserveDbObjects(ObjectNode requestBody, VdbRefreshMetadata vdbRefreshMetadata, VdbType vdbType) {
        if (vdbRefreshMetadata != null) {
            if (vdbType != VdbType.MSSQL && vdbType != VdbType.ORACLE) {
                logger.warn("Preserve DB objects currently works only for MSSQL and ORACLE");
            } else {
                String volumeSourcePath = vdbRefreshMetadata.getStoreVolumeSourcePath();
                if (StringUtils.isBlank(volumeSourcePath)) {
                    logger.warn("Store volume source path is blank, hence nothing to do with data export/import during VDB refresh");
                } else {
                    ArrayNode schemas = createArrayNodeFromCommaSeparatedString(vdbRefreshMetadata.getSchemasCommaSeparated());
                    ArrayNode tables = createArrayNodeFromCommaSeparatedString(vdbRefreshMetadata.getTablesCommaSeparated());
                    ObjectNode preserveDbObjects = mapper.createObjectNode().put("volume", volumeSourcePath);
                    preserveDbObjects.set("schemas", schemas);
                    preserveDbObjects.set("tables", tables);
                    requestBody.set("preserveDbObjects", preserveDbObjects);
                }
            }
        }
    }

    private ArrayNode convertAdvancedParamsToArrayNode(List<VolumeAdvancedParameter> advancedParameters) {
        ArrayNode arrayNode = mapper.createArrayNode();
        for (VolumeAdvancedParameter advancedParameter : advancedParameters) {
            arrayNode.add(mapper.createObjectNode()
                    .put("name", advancedParameter.getName())
                    .put("value", advancedParameter.getValue()));
        }
        return arrayNode;
    }

    private ArrayNode convertOraclePdbParametersToArrayNode(List<OraclePdb> oraclePdbParameters) {
        ArrayNode arrayNode = mapper.createArrayNode();
        for (OraclePdb pdb : oraclePdbParameters) {
            arrayNode.add(mapper.createObjectNode()
                    .put("pdbName", pdb.getPdbName())
            );
        }
        return arrayNode;
    }

    public AgentProcessStatus sendStopVDBToDstAgent(
            Agent dstAgent,
            SourceDatabase sourceDatabase,
            Vdb vdb, Volume volume,
            DstDBHome dstDBHome,
            String authToken,
            String zfsIp,
            VdbRefreshMetadata vdbRefreshMetadata
    ) throws AgentException, AccServerException {
        return sendStopVDB(dstAgent, sourceDatabase, vdb, volume, dstDBHome, authToken, zfsIp, false, vdbRefreshMetadata);
    }

    public AgentProcessStatus sendForceStopVDBToDstAgent(
            Agent dstAgent,
            SourceDatabase sourceDatabase,
            Vdb vdb,
            Volume volume,
            DstDBHome dstDBHome,
            String authToken,
            String zfsIp
    ) throws AgentException, AccServerException {
        return sendStopVDB(dstAgent, sourceDatabase, vdb, volume, dstDBHome, authToken, zfsIp, true, null);
    }

    private AgentProcessStatus sendStopVDB(
            Agent agent,
            SourceDatabase sourceDatabase,
            Vdb vdb,
            Volume volume,
            DstDBHome dstDBHome,
            String authToken,
            String zfsIp,
            boolean forceStop,
            VdbRefreshMetadata vdbRefreshMetadata
    ) throws AgentException, AccServerException {
        logger.debug("sendStopVDBToDstAgent {}, {}, {}, {}, zfsIp = ''{}''", agent, vdb, volume, dstDBHome, zfsIp);
        int currentStopTimeout = dstDBHome.isRacToRacExecution() ? 3000000 : 300000;
        ObjectNode requestBody = null;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(currentStopTimeout)) {
            String endpointName = forceStop ? "/vdb/forceStop" : "/vdb/stop";
            String uri = !agent.isCloudAgent() ? endpointName : "/targets".concat(endpointName);
            String stopUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + uri;
            String targetPath = StringUtils.isBlank(vdb.getDstPathSuffix()) ? volume.getTargetPath() : volume.getTargetPath().substring(0, volume.getTargetPath().lastIndexOf("/") + 1) + vdb.getDstPathSuffix();

            requestBody = mapper.createObjectNode();
            String vdbIdField = !agent.isCloudAgent() ? "vdbId" : "volumeId";
            requestBody.put(vdbIdField, vdb.getId());
            ObjectNode mountConfiguration = mapper.createObjectNode()
                    .put("ip", null != zfsIp ? zfsIp : Utils.getLocalHostIpAddress())
                    .put("source", volume.getSourcePath())
                    .put("target", targetPath)
                    .put("vdbType", dstDBHome.getType().name())
                    .put("racInstances", dstDBHome.getRacInstances() == null ? "" : String.join(", ", dstDBHome.getRacInstances()))
                    .put("mountOpt", agent.getMountOpt());
            if (StringUtils.isNotBlank(sourceDatabase.getStorageType())) {
                mountConfiguration.put("storageType", sourceDatabase.getStorageType());
                if (StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType()) && StringUtils.isNotBlank(volume.getIqn())) {
                    mountConfiguration.put("iqn", volume.getIqn());
                }
            }
            if (StringUtils.isNotBlank(sourceDatabase.getStorageUser()) && StringUtils.isNotBlank(sourceDatabase.getStoragePassword())) {
                mountConfiguration.put("storageUser", sourceDatabase.getStorageUser());
                mountConfiguration.put("storagePassword", sourceDatabase.getStoragePassword());
            }
            if (vdb.isDnfsEnabled()) {
                mountConfiguration.put("ownHost", agent.getHost());
            }
            requestBody.set("mountConfiguration", mountConfiguration);

            switch (dstDBHome.getType()) {
                case ORACLE:
                    requestBody.set("oracleVariables",
                            mapper.createObjectNode()
                                    .put("oracleHome", dstDBHome.getDbHomeDir())
                                    .put("oracleDstSid", vdb.getDbSid())
                                    .put("newDbPassword", sourceDatabase.getNewDbPassword())
                                    .put("osUser", dstDBHome.getOsUser())
                                    .put("dnfsEnabled", vdb.isDnfsEnabled()));
                    break;
                case POSTGRES:
                    if (SourceDatabaseType.PG_GI_NATIVE_BACKUP.name().equals(sourceDatabase.getType())) {
                        PgNativeBackupParameters pgNativeBackupParameters = sourceDatabase.getPgNativeBackupParameters();

                        ObjectNode postgresVariables = mapper.createObjectNode()
                                .put("dbHomeDir", dstDBHome.getDbHomeDir())
                                .put("clusterName", vdb.getDbSid())
                                .put("dbUser", pgNativeBackupParameters.getSourceDbParameters().getDbUser())
                                .put("newDbPassword", pgNativeBackupParameters.getStagingDbParameters().getVdbPassword())
                                .put("osUser", dstDBHome.getOsUser())
                                .put("osGroup", dstDBHome.getOsUser())
                                .put("dbVersion", Utils.getMajorVersion(dstDBHome.getVersion()))
                                .put("port", vdb.getDbPort());
                        requestBody.set("postgresVariables", postgresVariables);
                    } else {
                        requestBody.set("postgresVariables",
                                mapper.createObjectNode()
                                        .put("dbHomeDir", dstDBHome.getDbHomeDir())
                                        .put("clusterName", vdb.getDbSid())
                                        .put("dbUser", sourceDatabase.getDbUser())
                                        .put("newDbPassword", sourceDatabase.getNewDbPassword())
                                        .put("osUser", dstDBHome.getOsUser())
                                        .put("osGroup", dstDBHome.getOsUser())
                                        .put("dbVersion", Utils.getMajorVersion(dstDBHome.getVersion()))
                                        .put("port", dstDBHome.getDbPort()));
                    }
                    break;
                case MSSQL:
                    requestBody.set("msSqlVariables",
                            mapper.createObjectNode()
                                    .put("databaseName", vdb.getDbSid())
                                    .put("instanceName", sourceDatabase.getInstanceName())
                                    .put("dbUser", dstDBHome.getDbUser())
                                    .put("newDbPassword", dstDBHome.getDbPassword())
                                    .put("dbVersion", Utils.getMajorVersion(dstDBHome.getVersion())));
                    break;
                case MYSQL:
                    if (sourceDatabase.getType().equals(SourceDatabaseType.RDS_MYSQL_GI.name())) {
                        sourceDatabase.getMysqlRdsParameters().setPort(vdb.getDbPort());
                        addMysqlRdsParameters(sourceDatabase.getMysqlRdsParameters(), requestBody);
                    } else {
                        requestBody.set("mysqlXtraBackupParameters",
                                mapper.createObjectNode().
                                        put("dbUser", sourceDatabase.getMysqlXtraBackupParameters().getUser()).
                                        put("giPassword", sourceDatabase.getMysqlXtraBackupParameters().getPassword()).
                                        put("vdbPassword", sourceDatabase.getMysqlXtraBackupParameters().getVdbPassword()).
                                        put("port", vdb.getDbPort()).
                                        put("mysqlBinariesPath", dstDBHome.getDbHomeDir()).
                                        put("pxbBinariesPath", dstDBHome.getPxbBinariesPath()).
                                        put("osUser", dstDBHome.getOsUser()).
                                        put("useMemory", sourceDatabase.getMysqlXtraBackupParameters().getUseMemory()));
                    }
                    break;
                default:
                    throw new UnsupportedOperationException();
            }

            if (agent.isCloudAgent()) {
                CloudAgent cloudAgent = (CloudAgent) agent;
                requestBody.set("sshParameters",
                        mapper.createObjectNode()
                                .put("host", cloudAgent.getHost())
                                .put("port", cloudAgent.getPort())
                                .put("user", cloudAgent.getSsh().getUsername())
                                .put("privateKey", Base64.getEncoder().encodeToString(cloudAgent.getSsh().getKey().getBytes()))
                );
            }

            populateWithPreserveDbObjects(requestBody, vdbRefreshMetadata, dstDBHome.getType());

            HttpResponse<JsonNode> response = uniREST.post(stopUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString()).asJson();

            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format("DST-Agent ''{0}:{1,number,#}'' failed to stop VDB. Response code: {2}, response message: {3}",
                        agent.getHost(), agent.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }

            return AgentProcessStatus.valueOf(response.getBody().getObject().getString("status"));
        } catch (AgentException e) {
            throw e;
        } catch (Exception e) {
            throw new AccServerException(
                    MessageFormat.format(
                            "DST-Agent ''{0}:{1,number,#}'' failed to stop VDB. {2} {3}",
                            agent.getHost(), agent.getPort(), e.getMessage(), null != requestBody ? "Request: " + requestBody : ""),
                    e);
        }
    }

    private ArrayNode createArrayNodeFromCommaSeparatedString(String commaSeparatedString) {
        ArrayNode arrayNode = mapper.createArrayNode();
        if (StringUtils.isNotBlank(commaSeparatedString)) {
            Arrays.stream(commaSeparatedString.split(",")).map(String::toUpperCase)
                    .collect(Collectors.toCollection(TreeSet::new)).forEach(arrayNode::add);
        }
        return arrayNode;
    }

    public AgentProcessStatusResponse requestDSTAgentStatus(Agent agent, String authToken, Vdb vdb) throws AccServerException {
        if (logger.isDebugEnabled()) {
            logger.debug("requestDSTAgentStatus {}, {}", agent, vdb);
        }
        String agentOsUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + (!agent.isCloudAgent() ? "/vdb/status/" + vdb.getId() : "/targets/status/" + vdb.getId());
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {
            HttpResponse<JsonNode> response = uniREST
                    .get(agentOsUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .asJson();
            if (response.getStatus() < 200 || !response.getBody().getObject().has("status")) {
                logger.warn("DST-Agent fetch status error, response is: ''{}'', status: {}", response.getBody(), response.getStatus());
                throw new AccServerException(MessageFormat.format("DST-Agent at {0}:{1} ''/vdb/status'' response is: {2}, {3} ",
                        agent.getHost(), agent.getPort(), response.getStatus(), response.getStatusText()));
            }
            return mapper.readValue(response.getBody().toString(), AgentProcessStatusResponse.class);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new AccServerException(e.getMessage());
        }
    }

    public TestDbConnectionResponse testDbConnectionOnAgent(Agent agent, DatabaseConnectionDetails connectionDetails) throws AgentException, AccServerException {
        ObjectNode requestBody = null;
        try {
            String requestUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration).concat("/db/testDbConnection");
            requestBody = mapper.createObjectNode();
            requestBody.put("port", connectionDetails.getPort());
            requestBody.put("username", connectionDetails.getUsername());
            requestBody.put("password", connectionDetails.getPassword());
            requestBody.put("service", connectionDetails.getService());
            if (StringUtils.isNotBlank(connectionDetails.getTargetHost())) {
                requestBody.put("host", connectionDetails.getTargetHost());
            }
            logger.info("Requesting test db connection endpoint on the GI-Agent");
            HttpResponse<JsonNode> response = postJsonWithAuthToken(requestUrl, getAuthTokenForAgent(agent), requestBody);
            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format("Agent ''{0}:{1,number,#}'' failed to test db connection. Response code: {2}, response message: {3}",
                        agent.getHost(), agent.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }
            return mapper.readValue(response.getBody().toString(), TestDbConnectionResponse.class);
        } catch (AgentException e) {
            logger.error("AgentException in testDbConnectionOnAgent", e);
            throw e;
        } catch (Exception e) {
            logger.error("Exception in testDbConnectionOnAgent", e);
            throw new AccServerException(
                    MessageFormat.format(
                            "Agent ''{0}:{1,number,#}'' failed to test db connection. {2} {3}",
                            agent.getHost(), agent.getPort(), e.getMessage(), null != requestBody ? "Request: " + requestBody : ""),
                    e);
        }
    }

    public static HttpResponse<JsonNode> postJsonWithAuthToken(String url, String authToken, ObjectNode requestBody) {
        if (logger.isDebugEnabled()) {
            logger.debug("postJsonWithAuthToken url = ''{}'', {}", url, requestBody);
        }
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {
            return uniREST
                    .post(url)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();
        }
    }

    public Timestamp sendDBTimestampRequestToAgent(Agent agent, ObjectNode objectNode, String authToken) {
        logger.debug("sendDBTimestampRequestToAgent objectNode = ''{}''", objectNode);
        String endPointUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration).concat("/db/") + "dbTimestamp";
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(30000)) {
            HttpResponse<JsonNode> response = uniREST.post(endPointUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(objectNode.toPrettyString()).asJson();
            final JSONObject responseBody = response.getBody().getObject();
            if (response.getStatus() != 200) {
                throw new AccServerException(getErrorFromResponse(response));
            }
            return Timestamp.valueOf(responseBody.getString("timestamp"));
        }
    }
}
