package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.AgentException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.MssqlStopDbRequest;
import com.valnetra.server.model.MysqlRdsParameters;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.response.MsSqlInstanceResponse;
import com.valnetra.server.model.representation.self_service.BackupFolderStep;
import com.valnetra.server.model.representation.self_service.MssqlBackupFolderDatabaseList;
import com.valnetra.server.utils.UnirestUtils;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.UnirestInstance;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtilsService extends BaseService {

    private final static Logger logger = LoggerFactory.getLogger(HttpUtilsService.class);

    protected final ObjectMapper mapper = ServerApp.getObjectMapper();

    public void stopMsSqlDatabase(MssqlStopDbRequest request, Agent agent, String authToken) throws AgentException, AccServerException {
        try {

            String stopMsSqlUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration)
                    + "/gi/mssql/stop";

            logger.info("Requesting to stopMsSqlDatabase");

            ObjectNode requestBody = mapper.createObjectNode();
            requestBody.put("databaseName", request.getDatabaseName());
            requestBody.put("instanceName", request.getInstanceName());
            requestBody.put("needDrop", request.isNeedDrop());
            requestBody.put("clearBackupTablesForGiId", request.getClearBackupTablesForGi());

            HttpResponse<JsonNode> response = postJsonWithAuthToken(stopMsSqlUrl, authToken, requestBody);

            if (response.getStatus() < 200 || response.getStatus() > 300) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Connection error, response is: ''{}'', status: {}", response.getBody(), response.getStatus());
                }
                throw new AccServerException(MessageFormat.format("Agent is not valid: can not access agent at {0}:{1,number,#}. Response is: {2}, {3} ",
                        agent.getHost(), agent.getPort(), response.getStatus(), response.getStatusText()));
            }

        } catch (final AccServerException e) {
            logger.warn(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(e.getMessage());
        }
    }

    public void restartMsSqlDatabase(String databaseName, String instanceName, Agent agent, String authToken) throws AccServerException {
        try {

            String restartMsSqlUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration)
                    + "/gi/mssql/restart";

            logger.info("Requesting to restartMsSqlDatabase");

            ObjectNode requestBody = mapper.createObjectNode();
            requestBody.put("databaseName", databaseName);
            requestBody.put("instanceName", instanceName);

            HttpResponse<JsonNode> response = postJsonWithAuthToken(restartMsSqlUrl, authToken, requestBody);

            if (response.getStatus() < 200 || response.getStatus() > 300) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Connection error, response is: ''{}'', status: {}", response.getBody(), response.getStatus());
                }
                throw new AccServerException(MessageFormat.format("Agent is not valid: can not access agent at {0}:{1,number,#}. Response is: {2}, {3} ",
                        agent.getHost(), agent.getPort(), response.getStatus(), response.getStatusText()));
            }

        } catch (final AccServerException e) {
            logger.warn(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new AccServerException(e.getMessage());
        }
    }

    public List<MssqlBackupFolderDatabaseList> getMssqlBackupFolderDatabaseList(BackupFolderStep backupFolderStep, GiAgent giAgent, String authToken) throws AgentException, AccServerException {
        try {
            String requestUrl = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration) + "/db/mssql/backup_folder_list";

            ObjectNode requestBody = mapper.createObjectNode();
            requestBody.put("sharedBackupLocation", backupFolderStep.getBackupPath());
            requestBody.put("backupLogin", backupFolderStep.getStorageUser());
            requestBody.put("backupPassword", backupFolderStep.getStoragePassword());

            HttpResponse<JsonNode> response = postJsonWithAuthToken(requestUrl, authToken, requestBody);
            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get MSSQL backup folder database list. Response code: {2}, response message: {3}",
                        giAgent.getHost(), giAgent.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }
            return mapper.readValue(response.getBody().toString(), new TypeReference<List<MssqlBackupFolderDatabaseList>>() {});
        } catch (final AgentException e) {
            logger.error("ClientException in getMssqlBackupFolderDatabaseList", e);
            throw e;
        } catch (Exception e) {
            logger.error("Exception in getMssqlBackupFolderDatabaseList", e);
            throw new AccServerException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get MSSQL backup folder database list.",
                    giAgent.getHost(), giAgent.getPort()), e);
        }
    }

    public List<MsSqlInstanceResponse> getAgentInstances(Agent agent, String authToken) throws AgentException, AccServerException {
        try(UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(5*60*1000)) { // 5 min timeout
            String requestUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + "/db/mssql/instances";

            HttpResponse<JsonNode> response = uniREST.get(requestUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .asJson();
            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get MSSQL backup folder database list. Response code: {2}, response message: {3}",
                        agent.getHost(), agent.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }
            return mapper.readValue(response.getBody().toString(), new TypeReference<List<MsSqlInstanceResponse>>() {});

        } catch (final AgentException e) {
            logger.error("ClientException in getMssqlBackupFolderDatabaseList", e);
            throw e;
        } catch (Exception e) {
            logger.error("Exception in getMssqlBackupFolderDatabaseList", e);
            throw new AccServerException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get MSSQL backup folder database list.",
                    agent.getHost(), agent.getPort()), e);
        }
    }

    public InputStream getAgentLogs(Agent agent, LocalDate fromDate) {
        logger.debug("getAgentLogs {},date {}", agent.getProperties(), fromDate);
        String authToken = getAuthTokenForAgent(agent);
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String url = UnirestUtils
                .buildAgentApiBaseUrl(agent, configuration)
                .concat("/files/zipLogs");

        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(5 * 60 * 1000)) {
            HttpResponse<byte[]> response = uniREST
                    .get(url)
                    .queryString("date", fromDate.format(formatter))
                    .header("Accept", "application/octet-stream")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .asBytes();

            if (response.getStatus() != 200) {
                throw new AccServerException("Couldn't retrieve logs from " + url);
            }

            return new ByteArrayInputStream(response.getBody());
        }
    }

    public void sendRdsOracleStopToGiAgent(Agent giAgent, Volume volumeGoldenImage, SourceDatabase sourceDatabase,
                                       String authToken, String zfsIp) throws AgentException, AccServerException {

        logger.debug("sendRdsOracleStopToGiAgent {}, {}, {}, zfsIp = ''{}''", giAgent, volumeGoldenImage,
                sourceDatabase, zfsIp);

        logger.trace("Call oracle/rds/stop method");
        logger.trace("  giid: ''{}''", volumeGoldenImage.getId());
        logger.trace("  volumeType: ''{}''", sourceDatabase.getType());
        logger.trace("  ip: ''{}''", zfsIp);
        logger.trace("  source: ''{}''", volumeGoldenImage.getSourcePath());
        logger.trace("  target: ''{}''", volumeGoldenImage.getTargetPath());
        logger.trace("  port: ''{}''", sourceDatabase.getDbPort());
        logger.trace("  sid: ''{}''", sourceDatabase.getDbService());
        logger.trace("  username: ''{}''", sourceDatabase.getDbUser());
        logger.trace("  osUser: ''{}''", sourceDatabase.getOsUser());
        logger.trace("  dbSid: ''{}''", sourceDatabase.getDbSid());
        logger.trace("  dbHomeDir: ''{}''", sourceDatabase.getDbHomeDir());
        logger.trace("  parallelProcessNo: ''{}''", sourceDatabase.getParallelProcessNo());

        ObjectNode requestBody = null;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(5 * 60 * 1000)) {
            String password = SourceDatabaseType.GI_RMAN_STANDBY.name().equals(sourceDatabase.getType()) ?
                    sourceDatabase.getSysPassword() :  sourceDatabase.getDbPassword();

            String giStartUrl = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration)
                    .concat("/gi/oracle/rds/stop");

            requestBody = mapper.createObjectNode();
            requestBody.put("giid", volumeGoldenImage.getId());
            requestBody.put("volumeType", sourceDatabase.getType());

            requestBody.put("parallelProcessNo", sourceDatabase.getParallelProcessNo());

            ObjectNode mountConfiguration = mapper.createObjectNode()
                    .put("ip", null != zfsIp ? zfsIp : Utils.getLocalHostIpAddress())
                    .put("source", volumeGoldenImage.getSourcePath())
                    .put("target", volumeGoldenImage.getTargetPath())
                    .put("mountOpt", giAgent.getMountOpt());

            if (StringUtils.isNotBlank(sourceDatabase.getStorageType())) {
                mountConfiguration.put("storageType", sourceDatabase.getStorageType());
                if (StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {
                    mountConfiguration.put("iqn", sourceDatabase.getIqn());
                }
            }
            if (StringUtils.isNotBlank(sourceDatabase.getStorageUser()) && StringUtils.isNotBlank(sourceDatabase.getStoragePassword())) {
                mountConfiguration.put("storageUser", sourceDatabase.getStorageUser());
                mountConfiguration.put("storagePassword", sourceDatabase.getStoragePassword());
            }
            requestBody.set("mountConfiguration", mountConfiguration);

            requestBody.set("databaseConfiguration", mapper.createObjectNode()
                    .put("port", sourceDatabase.getDbPort())
                    .put("sid", sourceDatabase.getDbService())
                    .put("username", sourceDatabase.getDbUser())
                    .put("password", password)
                    .put("osUser", sourceDatabase.getOsUser())
                    .put("dbSid", sourceDatabase.getDbSid())
                    .put("dbHomeDir", sourceDatabase.getDbHomeDir())
            );

            if (SourceDatabaseType.RDS_ORA_GI_RMAN.name().equals(sourceDatabase.getType())) {
                requestBody.set("awsParameters", mapper.createObjectNode()
                                .put("credentialsAccessKeyId", sourceDatabase.getAwsParameters().getCredentialsAccessKeyId())
                                .put("credentialsSecretAccessKey", sourceDatabase.getAwsParameters().getCredentialsSecretAccessKey())
                                .put("iamRole", sourceDatabase.getAwsParameters().getIamRole())
                                .put("backupDirectoryName", sourceDatabase.getAwsParameters().getBackupDirectoryName())
                                .put("backupCompress", sourceDatabase.getAwsParameters().getBackupCompress())
                                .put("s3BucketName", sourceDatabase.getAwsParameters().getS3BucketName())
                                .put("s3LocalMountPath", sourceDatabase.getAwsParameters().getS3LocalMountPath())
                                .put("s3BucketPrefix", sourceDatabase.getAwsParameters().getS3BucketPrefix())
                );
                requestBody.set("oracleRdsParameters", mapper.createObjectNode()
                        .put("user", sourceDatabase.getOracleRdsParameters().getUser())
                        .put("password", sourceDatabase.getOracleRdsParameters().getPassword())
                        .put("hostname", sourceDatabase.getOracleRdsParameters().getHostname())
                        .put("port", sourceDatabase.getOracleRdsParameters().getPort())
                        .put("serviceName", sourceDatabase.getOracleRdsParameters().getServiceName())
                );
            }

            HttpResponse<JsonNode> response = uniREST.post(giStartUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();

            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to start GI. " +
                                "Response code: {2}, response message: {3}", giAgent.getHost(), giAgent.getPort(),
                        response.getStatus(), getErrorFromResponse(response)));
            }

        } catch (final AgentException e) {
            throw e;
        } catch (Exception e) {
            throw new AccServerException(MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to start GI. {2} {3}",
                    giAgent.getHost(), giAgent.getPort(), e.getMessage(),
                    null != requestBody ? "Request: " + requestBody : ""),  e);
        }
    }

    private String getScheme(Integer port) {
        if (Integer.valueOf(443).equals(port)) {
            return "https://";
        }
        return "http://";
    }

    public void reloadPrometheusConfiguration(String requestUrl) {
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(60000)) {
            logger.info("Trying to reload Prometheus' configuration");
            HttpResponse<JsonNode> response = uniREST.post(requestUrl)
                    .asJson();
            if (response.getStatus() != 200) {
                String message = MessageFormat.format("Failed to reload Prometheus' configuration. " +
                                "Response code: {0}, response message: {1}", response.getStatus(), getErrorFromResponse(response));
                logger.error("Exception in reloadPrometheusConfiguration: {}", message);
                throw new AgentException(message);
            } else {
                logger.info("Prometheus configuration has been successfully reloaded on server");
            }
        } catch (Exception e) {
            logger.error("Exception in reloadPrometheusConfiguration", e);
            throw new AccServerException(MessageFormat.format("Failed to reload Prometheus configuration: {0}",
                    e.getMessage()), e);
        }
    }

    public void addMssqlAzureParameters(SourceDatabase sourceDatabase, ObjectNode requestBody) {
        if (sourceDatabase.getMssqlAzureParameters() == null) {
            return;
        }

        requestBody.set("mssqlAzureParameters", mapper.createObjectNode()
                .put("storageAccountName", sourceDatabase.getMssqlAzureParameters().getStorageAccountName())
                .put("blobContainerName", sourceDatabase.getMssqlAzureParameters().getBlobContainerName())
                .put("sasToken", sourceDatabase.getMssqlAzureParameters().getSasToken())
                .put("maxTransferBlockSizeBytes", sourceDatabase.getMssqlAzureParameters().getMaxTransferBlockSizeBytes())
                .put("compressedBackup", sourceDatabase.getMssqlAzureParameters().isCompressedBackup())
                .put("databaseName", sourceDatabase.getMssqlAzureParameters().getDatabaseName())
                .put("user", sourceDatabase.getMssqlAzureParameters().getUser())
                .put("password", sourceDatabase.getMssqlAzureParameters().getPassword())
                .put("endpoint", sourceDatabase.getMssqlAzureParameters().getEndpoint())
                .put("port", sourceDatabase.getMssqlAzureParameters().getPort())
                .put("keepIntermediateInstanceRunning", sourceDatabase.getMssqlAzureParameters().isKeepIntermediateInstanceRunning()));
    }

    public void addMysqlXtraBackupParameters(SourceDatabase sourceDatabase, ObjectNode requestBody) {
        if (sourceDatabase.getMysqlXtraBackupParameters() != null) {
            requestBody.set("mysqlXtraBackupParameters", mapper.createObjectNode()
                    .put("dbUser", sourceDatabase.getMysqlXtraBackupParameters().getUser())
                    .put("osUser", sourceDatabase.getOsUser())
                    .put("password", sourceDatabase.getMysqlXtraBackupParameters().getPassword())
                    .put("host", sourceDatabase.getMysqlXtraBackupParameters().getHost())
                    .put("port", sourceDatabase.getMysqlXtraBackupParameters().getPort())
                    .put("mysqlBinariesPath", sourceDatabase.getMysqlXtraBackupParameters().getMysqlBinariesPath())
                    .put("parameterFilePath", sourceDatabase.getMysqlXtraBackupParameters().getParameterFilePath())
                    .put("pxbBinariesPath", sourceDatabase.getMysqlXtraBackupParameters().getPxbBinariesPath())
                    .put("useMemory", sourceDatabase.getMysqlXtraBackupParameters().getUseMemory()));
        }
    }

    public void addMysqlRdsParameters(MysqlRdsParameters mysqlRdsParameters, ObjectNode requestBody) {
        if (mysqlRdsParameters != null) {
            populateMysqlRdsObjectNode(mysqlRdsParameters, requestBody);
        }
    }

}
