package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.AgentProcessStatus;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.AgentException;
import com.valnetra.server.model.AWSParameters;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.CloudAgent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.MysqlRdsParameters;
import com.valnetra.server.model.MysqlXtraBackupParameters;
import com.valnetra.server.model.OracleRdsParameters;
import com.valnetra.server.model.PgNativeBackupParameters;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.utils.UnirestUtils;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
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

    public void sendBackupCommandToGiAgent(String volumeId, Agent agent, SourceDatabase sourceDatabase,
                                           String authToken, LvmService.BackupPhase phase) throws Exception {

        if (sourceDatabase == null) {
            throw new AccServerException("sourceDatabase cannot be empty");
        }
        String osUser = sourceDatabase.getOsUser();
        String dbSid = StringUtils.isNotBlank(sourceDatabase.getSourceDbName()) ? sourceDatabase.getSourceDbName() : sourceDatabase.getDbSid();
        String dbHomeDir = sourceDatabase.getDbHomeDir();
        SourceDatabaseType sourceDatabaseType = SourceDatabaseType.valueOf(sourceDatabase.getType());
        String backupCommandUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + "/db/" + phase.label + "Backup";
        logger.trace("Call backup method: ''{}''", backupCommandUrl);
        logger.trace("  dbHome: ''{}''", dbHomeDir);
        logger.trace("  dbSid: ''{}''", dbSid);
        logger.trace("  osUser: ''{}''", osUser);

        ObjectNode requestBody = null;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {

            // send backup command
            requestBody = mapper.createObjectNode();
            requestBody.put("volumeId", volumeId);

            switch (sourceDatabaseType) {
                case GI_LIVE:
                case GI_RMAN:
                case GI_RMAN_STANDBY:
                    requestBody.set("oracleVariables", mapper.createObjectNode()
                            .put("oracleHome", dbHomeDir)
                            .put("oracleDstSid", dbSid)
                            .put("osUser", osUser)
                    );
                    break;
                case RDS_ORA_GI_RMAN:
                    AWSParameters awsParameters = sourceDatabase.getAwsParameters();
                    OracleRdsParameters oracleRdsParameters = sourceDatabase.getOracleRdsParameters();

                    requestBody.set("oracleVariables", mapper.createObjectNode()
                            .put("oracleHome", dbHomeDir)
                            .put("oracleDstSid", dbSid)
                            .put("osUser", osUser)
                    );

                    requestBody.set("awsParameters", mapper.createObjectNode()
                            .put("credentialsAccessKeyId", awsParameters.getCredentialsAccessKeyId())
                            .put("credentialsSecretAccessKey", awsParameters.getCredentialsSecretAccessKey())
                            .put("iamRole", awsParameters.getIamRole())
                            .put("backupDirectoryName", awsParameters.getBackupDirectoryName())
                            .put("backupCompress", awsParameters.getBackupCompress())
                            .put("s3BucketName", awsParameters.getS3BucketName())
                            .put("s3LocalMountPath", awsParameters.getS3LocalMountPath())
                            .put("s3BucketPrefix", awsParameters.getS3BucketPrefix())
                    );

                    requestBody.set("oracleRdsParameters", mapper.createObjectNode()
                            .put("user", oracleRdsParameters.getUser())
                            .put("password", oracleRdsParameters.getPassword())
                            .put("hostname", oracleRdsParameters.getHostname())
                            .put("port", oracleRdsParameters.getPort())
                            .put("serviceName", oracleRdsParameters.getServiceName())
                    );
                    break;
                case MSSQL_GI_NATIVE_BACKUP:
                case MSSQL_GI_LIVE:
                case RDS_MSSQL_GI_BACKUP:
                case AZURE_MSSQL_GI_BACKUP:
                    String instanceName = sourceDatabase.getInstanceName();

                    requestBody.set("msSqlBackupVariables", mapper.createObjectNode()
                            .put("databaseName", dbSid)
                            .put("instanceName", instanceName)
                    );
                    break;
                case MYSQL_GI_XTRA_BACKUP:
                    MysqlXtraBackupParameters xtraBackupParameters = sourceDatabase.getMysqlXtraBackupParameters();

                    requestBody.set("xtraBackupParameters", mapper.createObjectNode()
                            .put("user", xtraBackupParameters.getUser())
                            .put("password", xtraBackupParameters.getPassword())
                            .put("vdbPassword", xtraBackupParameters.getVdbPassword())
                            .put("host", xtraBackupParameters.getHost())
                            .put("port", xtraBackupParameters.getPort())
                            .put("mysqlBinariesPath", xtraBackupParameters.getMysqlBinariesPath())
                            .put("parameterFilePath", xtraBackupParameters.getParameterFilePath())
                            .put("pxbBinariesPath", xtraBackupParameters.getPxbBinariesPath())
                            .put("useMemory", xtraBackupParameters.getUseMemory())
                    );
                    break;
                case PG_GI_LIVE:
                    Integer pgPort = sourceDatabase.getDbPort();
                    String dbUser = sourceDatabase.getDbUser();
                    String dbPassword = sourceDatabase.getDbPassword();
                    String dbVersion = sourceDatabase.getVersion();
                    ObjectNode postgresVariablesNode = mapper.createObjectNode()
                            .put("osUser", osUser)
                            .put("dbVersion", dbVersion)
                            .put("port", pgPort)
                            .put("dbHomeDir", dbHomeDir)
                            .put("clusterName", sourceDatabase.getDbSid());
                    if (StringUtils.isNotBlank(dbUser) && StringUtils.isNotBlank(dbPassword)) {
                        postgresVariablesNode.put("dbUser", dbUser).put("dbPassword", dbPassword);
                    }
                    requestBody.set("postgresVariables", postgresVariablesNode);
                    break;
                case PG_GI_NATIVE_BACKUP:
                    PgNativeBackupParameters pgNativeBackupParameters = sourceDatabase.getPgNativeBackupParameters();
                    populatePostgresNativeBackupObjectNode(pgNativeBackupParameters, requestBody);
                    break;
                case RDS_MYSQL_GI:
                    MysqlRdsParameters mysqlRdsParameters = sourceDatabase.getMysqlRdsParameters();
                    populateMysqlRdsObjectNode(mysqlRdsParameters, requestBody);
                    break;
                default:
                    throw new UnsupportedOperationException();
            }

            // check for ssh config
            if (agent.isCloudAgent()) {
                CloudAgent cloudAgent = (CloudAgent)agent;
                requestBody.set("sshParameters", mapper.createObjectNode()
                        .put("host", cloudAgent.getHost())
                        .put("port", cloudAgent.getPort())
                        .put("user", cloudAgent.getSsh().getUsername())
                        .put("privateKey", Base64.getEncoder().encodeToString(cloudAgent.getSsh().getKey().getBytes()))
                );
            }

            HttpResponse<JsonNode> response = uniREST.post(backupCommandUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();

            JSONObject responseBody = response.getBody().getObject();
            String agentLogs = responseBody.getString("details");

            if (response.getStatus() != 200
                    || AgentProcessStatus.ERROR.name().equals(responseBody.getString("status"))) {
                throw new AgentException(
                        MessageFormat.format("Agent ''{0}:{1,number,#}'' failed to call backup command. Response code: {2}, error message: {3}",
                                agent.getHost(), agent.getPort(), response.getStatus(),
                                response.getStatus() == 400 ? getErrorFromResponse(response) : agentLogs)
                );
            }
            logger.info(MessageFormat.format("Agent ''{0}:{1,number,#}'' successfully completed backup command. Response code: {2}, Agent log:\n{3}",
                    agent.getHost(), agent.getPort(), response.getStatus(), agentLogs)
            );
        } catch (AgentException e) {
            throw e;
        } catch (Exception e) {
            throw new AccServerException(
                    MessageFormat.format("Agent ''{0}:{1,number,#}'' failed to call BackupCommand. {2} {3}",
                            agent.getHost(), agent.getPort(),
                            e.getMessage(), describeRequest(requestBody)),
                    e
            );
        }
    }

    public void sendBackupCommandToDstAgent(Agent agent, Vdb vdb, SourceDatabase sourceDatabase, DstDBHome dstDBHome, String authToken,
                                            String dbUser, String dbPassword, VdbType vdbType, LvmService.BackupPhase phase) throws Exception {
        if (dstDBHome == null) {
            throw new AccServerException("DstDBHome cannot be empty");
        }

        if (sourceDatabase == null) {
            throw new AccServerException("sourceDatabase cannot be empty");
        }
        String dbSid = vdb.getDbSid();
        Integer pgPort = vdb.getDbPort();
        String instanceName = vdb.getInstanceName();


        String backupCommandUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration)
                + (! agent.isCloudAgent()
                   ? "/db/" + phase.label + "Backup"
                   : "/targets/vdb/" + phase.label + "Backup"
        );
        if (logger.isTraceEnabled()) {
            logger.trace("Call backup method: ''{}''", backupCommandUrl);
            logger.trace("  dbHome: ''{}''", dstDBHome.getDbHomeDir());
            logger.trace("  dbSid: ''{}''", dbSid);
            logger.trace("  osUser: ''{}''", dstDBHome.getOsUser());
        }
        ObjectNode requestBody = null;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {
            // send backup command
            requestBody = mapper.createObjectNode();
            requestBody.put("volumeId", vdb.getId());

            switch (vdbType) {
                case ORACLE:
                    requestBody.set("oracleVariables", mapper.createObjectNode()
                            .put("oracleHome", dstDBHome.getDbHomeDir())
                            .put("oracleDstSid", dbSid)
                            .put("osUser", dstDBHome.getOsUser())
                    );
                    break;
                case MSSQL:
                    requestBody.set("msSqlBackupVariables", mapper.createObjectNode()
                            .put("databaseName", dbSid)
                            .put("instanceName", instanceName)
                    );
                    break;
                case MYSQL:
                    if (sourceDatabase.getType().equals(SourceDatabaseType.MYSQL_GI_XTRA_BACKUP.name())) {
                        requestBody.put("mysqlSnapshotLockType", settingsService.retrieveMysqlSnapshotLockType().name());
                        requestBody.set("mysqlXtraBackupParameters", mapper.createObjectNode()
                                .put("mysqlBinariesPath", dstDBHome.getDbHomeDir())
                                .put("osUser", dstDBHome.getOsUser())
                                .put("dbUser", "valnetra")
                                .put("vdbPassword", sourceDatabase.getMysqlXtraBackupParameters().getVdbPassword())
                                .put("host", dstDBHome.getHost())
                                .put("port", vdb.getDbPort())
                        );
                    }
                    if (sourceDatabase.getType().equals(SourceDatabaseType.RDS_MYSQL_GI.name())) {
                        sourceDatabase.getMysqlRdsParameters().setPort(vdb.getDbPort());
                        sourceDatabase.getMysqlRdsParameters().setDbUser("valnetra");
                        sourceDatabase.getMysqlRdsParameters().setHost(dstDBHome.getHost());
                        addMysqlRdsParameters(sourceDatabase.getMysqlRdsParameters(), requestBody);
                    }
                    break;
                case POSTGRES:
                    ObjectNode postgresVariablesNode = mapper.createObjectNode()
                            .put("osUser", dstDBHome.getOsUser())
                            .put("port", pgPort)
                            .put("dbVersion", dstDBHome.getVersion())
                            .put("dbHomeDir", dstDBHome.getDbHomeDir())
                            .put("clusterName", vdb.getDbSid());
                    if (sourceDatabase.getType().equals(SourceDatabaseType.PG_GI_NATIVE_BACKUP.name())) {
                        postgresVariablesNode.put("dbUser",
                                sourceDatabase.getPgNativeBackupParameters().getSourceDbParameters().getDbUser());
                        postgresVariablesNode.put("newDbPassword",
                                sourceDatabase.getPgNativeBackupParameters().getStagingDbParameters().getVdbPassword());
                        postgresVariablesNode.put("dbName",
                                sourceDatabase.getPgNativeBackupParameters().getSourceDbParameters().getDbName());
                    }
                    else if (sourceDatabase.getType().equals(SourceDatabaseType.PG_GI_LIVE.name())) {
                        postgresVariablesNode.put("dbUser", sourceDatabase.getDbUser());
                        postgresVariablesNode.put("newDbPassword", sourceDatabase.getNewDbPassword());
                        postgresVariablesNode.put("dbName", "postgres");
                    }
                    if (StringUtils.isNotBlank(dbUser) && StringUtils.isNotBlank(dbPassword)) {
                        postgresVariablesNode.put("dbUser", dbUser).put("dbPassword", dbPassword);
                    }
                    requestBody.set("postgresVariables", postgresVariablesNode);
                    break;
                default:
                    throw new UnsupportedOperationException();
            }

            // check for ssh config
            if (agent.isCloudAgent()) {
                CloudAgent cloudAgent = (CloudAgent)agent;
                requestBody.set("sshParameters", mapper.createObjectNode()
                        .put("host", cloudAgent.getHost())
                        .put("port", cloudAgent.getPort())
                        .put("user", cloudAgent.getSsh().getUsername())
                        .put("privateKey", Base64.getEncoder().encodeToString(cloudAgent.getSsh().getKey().getBytes()))
                );
            }
            HttpResponse<JsonNode> response = uniREST.post(backupCommandUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();

            JSONObject responseBody = response.getBody().getObject();
            String agentLogs = responseBody.getString("details");

            if (response.getStatus() != 200
                    || AgentProcessStatus.ERROR.name().equals(responseBody.getString("status"))) {
                throw new AgentException(
                        MessageFormat.format("Agent ''{0}:{1,number,#}'' failed to call backup command. Response code: {2}, error message: {3}",
                                agent.getHost(), agent.getPort(), response.getStatus(),
                                response.getStatus() == 400 ? getErrorFromResponse(response) : agentLogs)
                );
            }
            logger.info(MessageFormat.format(
                    "Agent ''{0}:{1,number,#}'' successfully completed backup command. Response code: {2}, Agent log:\n{3}",
                    agent.getHost(), agent.getPort(), response.getStatus(), agentLogs)
            );
        } catch (AgentException e) {
            throw e;
        } catch (Exception e) {
            throw new AccServerException(
                    MessageFormat.format("Agent ''{0}:{1,number,#}'' failed to call BackupCommand. {2} {3}",
                            agent.getHost(), agent.getPort(), e.getMessage(), describeRequest(requestBody)),
                    e);
        }
    }

    private String describeRequest(ObjectNode requestBody) {
        if (requestBody == null) {
            return "";
        }
        ObjectNode copy = requestBody.deepCopy();
        maskSecretFields(copy);
        return "Request: " + copy;
    }

    private void maskSecretFields(com.fasterxml.jackson.databind.JsonNode node) {
        if (node == null) {
            return;
        }
        if (node.isObject()) {
            ObjectNode objectNode = (ObjectNode) node;
            List<String> names = new ArrayList<>();
            objectNode.fieldNames().forEachRemaining(names::add);
            for (String name : names) {
                String lower = name.toLowerCase(Locale.ROOT);
                if (lower.contains("password") || lower.contains("secret") || lower.contains("privatekey")) {
                    objectNode.put(name, "*****");
                } else {
                    maskSecretFields(objectNode.get(name));
                }
            }
        } else if (node.isArray()) {
            for (com.fasterxml.jackson.databind.JsonNode element : node) {
                maskSecretFields(element);
            }
        }
    }

    private String getErrorFromResponse(HttpResponse<JsonNode> response) {
        if (logger.isDebugEnabled()) {
            logger.debug("getErrorFromResponse {}", response);
        }
        try {
            JSONObject responseBody = response.getBody().getObject();
            if (responseBody.isEmpty() || responseBody.isNull("message")) {
                return "null";
            }
            return responseBody.getString("message");
        } catch (Exception ex) {
            logger.error("Failed to get error message from the response body", ex);
            return "";
        }
    }

    public AgentProcessStatus getMountStatusFromGiAgent(Agent giAgent, Volume volumeGoldenImage, SourceDatabase sourceDatabase,
                                                        String zfsIp) throws AgentException, AccServerException {
        logger.debug("getMountStatusFromGiAgent {}, {}, zfsIp = ''{}''", giAgent, volumeGoldenImage, zfsIp);
        logger.trace("Call gi/mount method");
        logger.trace("  ip: ''{}''", zfsIp);
        logger.trace("  source: ''{}''", volumeGoldenImage.getSourcePath());
        logger.trace("  target: ''{}''", volumeGoldenImage.getTargetPath());

        ObjectNode requestBody = null;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(30000)) {

            // ask the agent whether the GI is mounted
            String authToken = getAuthTokenForAgent(giAgent);
            String url = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration).concat("/gi/isGiMounted");

            requestBody = mapper.createObjectNode();
            requestBody.put("ip", null != zfsIp ? zfsIp : Utils.getLocalHostIpAddress());
            requestBody.put("source", volumeGoldenImage.getSourcePath());
            requestBody.put("target", volumeGoldenImage.getTargetPath());
            requestBody.put("mountOpt", giAgent.getMountOpt());
            if (StringUtils.isNotBlank(sourceDatabase.getStorageType())) {
                requestBody.put("storageType", sourceDatabase.getStorageType());
                if (StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {
                    requestBody.put("iqn", sourceDatabase.getIqn());
                }
            }
            if (StringUtils.isNotBlank(sourceDatabase.getStorageUser()) && StringUtils.isNotBlank(sourceDatabase.getStoragePassword())) {
                requestBody.put("storageUser", sourceDatabase.getStorageUser());
                requestBody.put("storagePassword", sourceDatabase.getStoragePassword());
            }
            if (StringUtils.isNotBlank(sourceDatabase.getInstanceName())) {
                requestBody.put("instanceName", sourceDatabase.getInstanceName());
            }

            HttpResponse<JsonNode> response = uniREST.post(url)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();

            if (response.getStatus() != 200) {
                throw new AgentException(
                        MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to mount GI. Response code: {2}, response message: {3}",
                                giAgent.getHost(), giAgent.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }
            return AgentProcessStatus.valueOf(response.getBody().getObject().getString("status"));
        } catch (AgentException e) {
            throw e;
        } catch (Exception e) {
            throw new AccServerException(
                    MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to mount GI. {2} {3}",
                            giAgent.getHost(), giAgent.getPort(), e.getMessage(), describeRequest(requestBody)),
                    e);
        }
    }

}
