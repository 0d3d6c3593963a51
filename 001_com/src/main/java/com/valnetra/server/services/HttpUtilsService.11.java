package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.AgentException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.CloudAgent;
import com.valnetra.server.model.DstAgent;
import com.valnetra.server.model.MysqlRdsConnectivityParameters;
import com.valnetra.server.model.MysqlRdsParameters;
import com.valnetra.server.model.MysqlXtraBackupParameters;
import com.valnetra.server.model.PgNativeBackupParameters;
import com.valnetra.server.model.PgSourceDbParameters;
import com.valnetra.server.model.PgStagingDbParameters;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.request.OraclePdbRequest;
import com.valnetra.server.model.representation.response.OraclePdb;
import com.valnetra.server.utils.UnirestUtils;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.UnirestInstance;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtilsService extends BaseService {

    private final static Logger logger = LoggerFactory.getLogger(HttpUtilsService.class);

    protected final ObjectMapper mapper = ServerApp.getObjectMapper();

    public List<OraclePdb> sendOraclePdbNamesRequest(@NotNull @Valid OraclePdbRequest request, Agent agent){
        logger.debug("sendGetOraclePdbNamesRequest request {}, agent {}", request, agent);
        if (agent instanceof DstAgent) {
            throw new AccServerException("Currently all operations with getting information about Pdb names are not supported on target agent");
        }

        try {
            String urlTail = agent.isCloudAgent() ? "/sources/db/oracle/pdb/names" : "/db/oracle/pdb/names";
            String requestUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + urlTail;
            String agentAuthToken = getAuthTokenForAgent(agent);
            ObjectNode requestBody;
            if (agent.isCloudAgent()) {
                CloudAgent cloudAgent = (CloudAgent) agent;
                requestBody = mapper.createObjectNode()
                        .put("dbSid", request.getDbSid())
                        .put("dbHomeDir", request.getDbHomeDir())
                        .put("osUser", request.getOsUser());
                requestBody.set("sshParameters", mapper.createObjectNode()
                        .put("host", cloudAgent.getHost())
                        .put("port", cloudAgent.getPort())
                        .put("user", cloudAgent.getSsh().getUsername())
                        .put("privateKey", Base64.getEncoder().encodeToString(cloudAgent.getSsh().getKey().getBytes())));
            } else {
                requestBody = mapper.createObjectNode()
                        .put("dbPort", request.getDbPort())
                        .put("dbService", request.getDbService())
                        .put("dbSid", request.getDbSid())
                        .put("dbUser", request.getDbUser())
                        .put("dbPassword", Base64.getEncoder().encodeToString(request.getDbPassword().getBytes()));
            }

            HttpResponse<JsonNode> response;
            try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(5 * 60 * 1000)) {
                response = uniREST.post(requestUrl)
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer " + agentAuthToken)
                        .header("Content-Type", "application/json")
                        .body(requestBody.toPrettyString())
                        .asJson();
            }
            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format(
                        "Client ''{0}:{1,number,#}'' failed to get Oracle Pdb names list. Response code: {2}, response message: {3}",
                        agent.getHost(), agent.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }
            return mapper.readValue(response.getBody().toString(), new TypeReference<List<OraclePdb>>() {});
        } catch (Exception e) {
            logger.error("Error in request Oracle Pdb names", e);
            throw new AccServerException(e.getMessage());
        }
    }

    public void sendPathsVerificationOnGiAgent(@NotNull @Valid MysqlXtraBackupParameters mysqlXtraBackupParameters,
                                               List<String> pathsToVerify, Agent agent) throws AgentException {
        logger.debug("sendPathsVerificationOnGiAgent params {}, agent {}", mysqlXtraBackupParameters, agent);
        if (agent instanceof DstAgent) {
            throw new AccServerException("Paths verification for Mysql Xtra Backup are not allowed on target agent");
        }
        if (agent instanceof CloudAgent) {
            throw new AccServerException("Paths verification for Mysql Xtra Backup does not work for Cloud mode");
        }

        String requestBody = null;

        try {
            String requestUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + "/system/verify/directory/paths";
            String agentAuthToken = getAuthTokenForAgent(agent);

            Set<String> mountOptsList = pathsToVerify.stream().map(path -> Base64.getEncoder().encodeToString(path.getBytes())).collect(Collectors.toSet());

            requestBody = new ObjectMapper().writeValueAsString(new HashMap<String, Object>() {{
                put("pathsBase64", mountOptsList);
            }});

            HttpResponse<JsonNode> response;
            try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(5 * 60 * 1000)) {
                response = uniREST.post(requestUrl)
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer " + agentAuthToken)
                        .header("Content-Type", "application/json")
                        .body(requestBody)
                        .asJson();
            }
            if (response.getStatus() != 200) {
                throw new AgentException(getErrorFromResponse(response));
            }
            return;
        } catch (AgentException e) {
            throw e;
        }
        catch (Exception e) {
            throw new AccServerException(MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to verify Mysql Xtra backup paths. {2} {3}",
                    agent.getHost(), agent.getPort(), e.getMessage(),
                    (null != requestBody ? ("Request: " + requestBody) : "")), e);
        }
    }

    public void sendMysqlGiRefreshRequest(Agent agent, Volume volumeGoldenImage, SourceDatabase sourceDatabase,
                                          String authToken, String ip, long poolFreeSpace) throws AgentException {
        logger.debug("sendMysqlGiCreationRequest {}, {}, {}, ip = ''{}''",
                agent, volumeGoldenImage, sourceDatabase, ip);
        if (isCloudMode()) {
            throw new AccServerException("Gi creation for Mysql is not supported for cloud mode");
        }
        ObjectNode requestBody = null;

        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(5 * 60 * 1000)) {
            String giUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + "/gi/mysql/refresh";
            requestBody = mapper.createObjectNode();
            requestBody.put("giid", volumeGoldenImage.getId());
            requestBody.put("volumeType", sourceDatabase.getType());
            requestBody.put("parallelProcessNo", sourceDatabase.getParallelProcessNo());

            ObjectNode mountConfiguration = mapper.createObjectNode()
                    .put("ip", (null != ip ? ip : Utils.getLocalHostIpAddress()))
                    .put("source", volumeGoldenImage.getSourcePath())
                    .put("target", volumeGoldenImage.getTargetPath())
                    .put("mountOpt", agent.getMountOpt())
                    .put("storageType", sourceDatabase.getStorageType())
                    .put("poolFreeSpace", poolFreeSpace);
            if (StringUtils.isNotBlank(sourceDatabase.getStorageUser()) && StringUtils.isNotBlank(sourceDatabase.getStoragePassword())) {
                mountConfiguration.put("storageUser", sourceDatabase.getStorageUser());
                mountConfiguration.put("storagePassword", sourceDatabase.getStoragePassword());
            }
            requestBody.set("mountConfiguration", mountConfiguration);

            if (sourceDatabase.getMysqlXtraBackupParameters() != null) {
                requestBody.set("mysqlXtraBackupParameters", mapper.createObjectNode()
                        .put("dbUser", sourceDatabase.getMysqlXtraBackupParameters().getUser())
                        .put("osUser", sourceDatabase.getOsUser())
                        .put("password", sourceDatabase.getMysqlXtraBackupParameters().getPassword())
                        .put("vdbPassword", sourceDatabase.getMysqlXtraBackupParameters().getVdbPassword())
                        .put("host", sourceDatabase.getMysqlXtraBackupParameters().getHost())
                        .put("port", sourceDatabase.getMysqlXtraBackupParameters().getPort())
                        .put("mysqlBinariesPath", sourceDatabase.getMysqlXtraBackupParameters().getMysqlBinariesPath())
                        .put("parameterFilePath", sourceDatabase.getMysqlXtraBackupParameters().getParameterFilePath())
                        .put("pxbBinariesPath", sourceDatabase.getMysqlXtraBackupParameters().getPxbBinariesPath())
                        .put("isRegisterRedoLogConsumer", sourceDatabase.getMysqlXtraBackupParameters().getIsRegisterRedoLogConsumer())
                        .put("useMemory", sourceDatabase.getMysqlXtraBackupParameters().getUseMemory())
                );
            }
            if (sourceDatabase.getMysqlRdsParameters() != null) {
                populateMysqlRdsObjectNode(sourceDatabase.getMysqlRdsParameters(), requestBody);
            }

            HttpResponse<JsonNode> response = uniREST.post(giUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();
            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format(
                        "GI-Agent ''{0}:{1,number,#}'' failed to start Mysql GI. " +
                                "Response code: {2}, response message: {3}",
                        agent.getHost(), agent.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }
        } catch (AgentException e) {
            throw e;
        }
        catch (Exception e) {
            throw new AccServerException(MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to start Mysql GI. {2} {3}",
                    agent.getHost(), agent.getPort(), e.getMessage(),
                    (null != requestBody ? ("Request: " + requestBody) : "")), e);
        }
    }

    public void sendPostgresGiRefreshRequest(Agent agent, Volume volumeGoldenImage, SourceDatabase sourceDatabase,
                                          String authToken, String ip, long poolFreeSpace) throws AgentException {
        logger.debug("sendPostgresGiRefreshRequest {}, {}, {}, ip = ''{}''",
                agent, volumeGoldenImage, sourceDatabase, ip);
        if (isCloudMode()) {
            throw new AccServerException("Gi creation for Postgres is not supported for cloud mode");
        }
        ObjectNode requestBody = null;

        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(5 * 60 * 1000)) {
            String giUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + "/gi/postgres/refresh";
            requestBody = mapper.createObjectNode();
            requestBody.put("giid", volumeGoldenImage.getId());
            requestBody.put("volumeType", sourceDatabase.getType());
            requestBody.put("parallelProcessNo", sourceDatabase.getParallelProcessNo());

            ObjectNode mountConfiguration = mapper.createObjectNode()
                    .put("ip", (null != ip ? ip : Utils.getLocalHostIpAddress()))
                    .put("source", volumeGoldenImage.getSourcePath())
                    .put("target", volumeGoldenImage.getTargetPath())
                    .put("mountOpt", agent.getMountOpt())
                    .put("storageType", sourceDatabase.getStorageType())
                    .put("poolFreeSpace", poolFreeSpace);
            if (StringUtils.isNotBlank(sourceDatabase.getStorageUser()) && StringUtils.isNotBlank(sourceDatabase.getStoragePassword())) {
                mountConfiguration.put("storageUser", sourceDatabase.getStorageUser());
                mountConfiguration.put("storagePassword", sourceDatabase.getStoragePassword());
            }
            requestBody.set("mountConfiguration", mountConfiguration);

            if (sourceDatabase.getPgNativeBackupParameters() != null && sourceDatabase.getPgNativeBackupParameters()
                    .getStagingDbParameters() != null && sourceDatabase.getPgNativeBackupParameters().getSourceDbParameters() != null) {
                PgSourceDbParameters sourceDbParameters = sourceDatabase.getPgNativeBackupParameters().getSourceDbParameters();
                PgStagingDbParameters stagingDbParameters = sourceDatabase.getPgNativeBackupParameters().getStagingDbParameters();
                ObjectNode pgNativeBackupParametersNode = mapper.createObjectNode()
                        .put("doRefreshImmediately", sourceDatabase.getPgNativeBackupParameters().isDoRefreshImmediately());
                pgNativeBackupParametersNode.set("sourceDbParameters", mapper.createObjectNode()
                        .put("host", sourceDbParameters.getHost())
                        .put("port", sourceDbParameters.getPort())
                        .put("dbUser", sourceDbParameters.getDbUser())
                        .put("dbPassword", sourceDbParameters.getDbPassword())
                        .put("dbName", sourceDbParameters.getDbName())
                );
                pgNativeBackupParametersNode.set("stagingDbParameters", mapper.createObjectNode()
                        .put("port", stagingDbParameters.getPort())
                        .put("osUser", stagingDbParameters.getOsUser())
                        .put("sqlBinariesPath", stagingDbParameters.getSqlBinariesPath())
                );
                requestBody.set("pgNativeBackupParameters", pgNativeBackupParametersNode);
            }

            HttpResponse<JsonNode> response = uniREST.post(giUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();
            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format(
                        "GI-Agent ''{0}:{1,number,#}'' failed to start Postgres GI. " +
                                "Response code: {2}, response message: {3}",
                        agent.getHost(), agent.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }
        } catch (AgentException e) {
            throw e;
        } catch (Exception e) {
            throw new AccServerException(MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to start Postgres GI. {2} {3}",
                    agent.getHost(), agent.getPort(), e.getMessage(),
                    (null != requestBody ? ("Request: " + requestBody) : "")), e);
        }
    }

    public void runMysqlRdsChecksOnGiAgent(MysqlRdsParameters mysqlRdsParameters, String authToken, Agent giAgent) throws AgentException {
        logger.debug("runMysqlRdsChecksOnGiAgent {} {}", mysqlRdsParameters, giAgent);
        if (isCloudMode()) {
            throw new AccServerException("Gi creation for AWS RDS/Aurora MySQL is not supported for cloud mode");
        }
        ObjectNode requestBody = null;

        // Only builds the check URL and request body; no request is sent to the agent.
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(5 * 60 * 1000)) {
            String runCheckUrl = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration) + "/gi/run/mysql/aws/rds/checks";

            requestBody = populateMysqlRdsObjectNode(mysqlRdsParameters, null);
        } catch (Exception e) {
            throw new AccServerException(MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to run checks of AWS RDS/Aurora MySQL params. {2} {3}",
                    giAgent.getHost(), giAgent.getPort(), e.getMessage(),
                    (null != requestBody ? ("Request: " + requestBody) : "")), e);
        }
    }

    private ObjectNode populateMysqlRdsObjectNode(MysqlRdsParameters mysqlRdsParameters, ObjectNode existingObjectNode) {
        ObjectNode requestBody = existingObjectNode == null ? mapper.createObjectNode() : existingObjectNode;

        MysqlRdsConnectivityParameters masterConnectivityParameters = mysqlRdsParameters.getMasterConnectivityParameters();
        MysqlRdsConnectivityParameters replicaConnectivityParameters = mysqlRdsParameters.getReplicaConnectivityParameters();
        ObjectNode rdsParams = mapper.createObjectNode()
                .put("osUser", mysqlRdsParameters.getOsUser())
                .put("dbUser", mysqlRdsParameters.getDbUser())
                .put("dbPassword", mysqlRdsParameters.getDbPassword())
                .put("vdbPassword", mysqlRdsParameters.getVdbPassword())
                .put("host", mysqlRdsParameters.getHost())
                .put("port", mysqlRdsParameters.getPort())
                .put("mysqlBinariesPath", mysqlRdsParameters.getMysqlBinariesPath())
                .put("shellBinariesPath", mysqlRdsParameters.getShellBinariesPath());
        rdsParams.set("masterConnectivityParameters", mapper.createObjectNode()
                .put("dbUser", masterConnectivityParameters.getDbUser())
                .put("dbPassword", masterConnectivityParameters.getDbPassword())
                .put("hostname", masterConnectivityParameters.getHostname())
                .put("port", masterConnectivityParameters.getPort())
                .put("dbName", masterConnectivityParameters.getDbName())
        );
        rdsParams.set("replicaConnectivityParameters", mapper.createObjectNode()
                .put("dbUser", replicaConnectivityParameters.getDbUser())
                .put("dbPassword", replicaConnectivityParameters.getDbPassword())
                .put("hostname", replicaConnectivityParameters.getHostname())
                .put("port", replicaConnectivityParameters.getPort())
                .put("dbName", replicaConnectivityParameters.getDbName())
        );
        return (ObjectNode) requestBody.set("mysqlRdsParameters", rdsParams);
    }

    private void populatePostgresNativeBackupObjectNode(PgNativeBackupParameters pgNativeBackupParameters,
                                                       ObjectNode existingObjectNode) {
        ObjectNode requestBody = existingObjectNode == null ? mapper.createObjectNode() : existingObjectNode;

        PgSourceDbParameters sourceDbParameters = pgNativeBackupParameters.getSourceDbParameters();
        PgStagingDbParameters stagingDbParameters = pgNativeBackupParameters.getStagingDbParameters();
        ObjectNode pgNativeBackupParametersNode = mapper.createObjectNode()
                .put("doRefreshImmediately", pgNativeBackupParameters.isDoRefreshImmediately());
        pgNativeBackupParametersNode.set("sourceDbParameters", mapper.createObjectNode()
                .put("host", sourceDbParameters.getHost())
                .put("port", sourceDbParameters.getPort())
                .put("dbUser", sourceDbParameters.getDbUser())
                .put("dbPassword", sourceDbParameters.getDbPassword())
                .put("dbName", sourceDbParameters.getDbName())
        );
        pgNativeBackupParametersNode.set("stagingDbParameters", mapper.createObjectNode()
                .put("vdbPassword", stagingDbParameters.getVdbPassword())
                .put("port", stagingDbParameters.getPort())
                .put("osUser", stagingDbParameters.getOsUser())
                .put("sqlBinariesPath", stagingDbParameters.getSqlBinariesPath())
        );
        requestBody.set("pgNativeBackupParameters", pgNativeBackupParametersNode);
    }

}
