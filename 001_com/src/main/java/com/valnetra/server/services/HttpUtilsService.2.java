package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.AgentException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.utils.UnirestUtils;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.UnirestInstance;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtilsService extends BaseService {

    private final static Logger logger = LoggerFactory.getLogger(HttpUtilsService.class);

    protected final ObjectMapper mapper = ServerApp.getObjectMapper();

    public void sendNativeDumpToGiAgent(Agent giAgent, Volume volumeGoldenImage, SourceDatabase sourceDatabase, String authToken,
                                        String zfsIp) throws AgentException, AccServerException {

        logger.debug("sendNativeDumpToGiAgent {}, {}, {}, authToken = ''{}'', zfsIp = ''{}''",
                giAgent, volumeGoldenImage, sourceDatabase, "******", zfsIp);

        logger.trace("Call /gi/mssql/initialLoad method");
        logger.trace("  giid: ''{}''", volumeGoldenImage.getId());
        logger.trace("  volumeType: ''{}''", sourceDatabase.getType());
        logger.trace("  parallelProcessNo: ''{}''", sourceDatabase.getParallelProcessNo());
        logger.trace("  ip: ''{}''", (null != zfsIp) ? zfsIp : Utils.getLocalHostIpAddress());
        logger.trace("  source: ''{}''", volumeGoldenImage.getSourcePath());
        logger.trace("  target: ''{}''", volumeGoldenImage.getTargetPath());
        if (sourceDatabase.getIsLocalBackupFolder() != null && !sourceDatabase.getIsLocalBackupFolder()) {
            logger.trace("  backupLogin: ''{}''", sourceDatabase.getBackupLogin());
            logger.trace("  backupPassword: ''{}''", "******");
        }
        logger.trace("  backupPath: ''{}''", sourceDatabase.getBackupPath());
        logger.trace("  isLocalBackupFolder: ''{}''", sourceDatabase.getIsLocalBackupFolder());
        logger.trace("  dbName: ''{}''", sourceDatabase.getDbSid());

        ObjectNode requestBody = null;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {
            String giStartUrl = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration).concat("/gi/mssql/initialLoad");
            requestBody = mapper.createObjectNode();
            requestBody.put("giid", volumeGoldenImage.getId());
            requestBody.put("volumeType", sourceDatabase.getType());
            requestBody.put("isCopyOnlyBackup", sourceDatabase.isCopyOnlyBackup());
            requestBody.put("parallelProcessNo", sourceDatabase.getParallelProcessNo());

            ObjectNode mountConfiguration = mapper.createObjectNode()
                    .put("ip", (null != zfsIp) ? zfsIp : Utils.getLocalHostIpAddress())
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
            if(StringUtils.isNotBlank(sourceDatabase.getInstanceName())) {
               mountConfiguration.put("instanceName", sourceDatabase.getInstanceName());
            }
            requestBody.set("mountConfiguration", mountConfiguration);

            if (SourceDatabaseType.valueOf(volumeGoldenImage.getType()).equals(SourceDatabaseType.AZURE_MSSQL_GI_BACKUP)) {
                addMssqlAzureParameters(sourceDatabase, requestBody);
                requestBody.set("mssqlIntermediateDbConfiguration", mapper.createObjectNode()
                        .put("dbName", sourceDatabase.getDbSid())
                        .put("sourceDbName", sourceDatabase.getSourceDbName()));
            } else if (SourceDatabaseType.valueOf(volumeGoldenImage.getType()).equals(SourceDatabaseType.RDS_MSSQL_GI_BACKUP)) {
                requestBody.set("awsParameters", mapper.createObjectNode()
                        .put("credentialsAccessKeyId", sourceDatabase.getAwsParameters().getCredentialsAccessKeyId())
                        .put("credentialsSecretAccessKey", sourceDatabase.getAwsParameters().getCredentialsSecretAccessKey())
                        .put("backupDirectoryName", sourceDatabase.getAwsParameters().getBackupDirectoryName())
                        .put("backupCompress", sourceDatabase.getAwsParameters().getBackupCompress())
                        .put("s3BucketName", sourceDatabase.getAwsParameters().getS3BucketName())
                        .put("s3LocalMountPath", sourceDatabase.getAwsParameters().getS3LocalMountPath()));
                requestBody.set("mssqlRdsParameters", mapper.createObjectNode()
                        .put("databaseName", sourceDatabase.getMssqlRdsParameters().getDatabaseName())
                        .put("user", sourceDatabase.getMssqlRdsParameters().getUser())
                        .put("password", sourceDatabase.getMssqlRdsParameters().getPassword())
                        .put("endpoint", sourceDatabase.getMssqlRdsParameters().getEndpoint())
                        .put("port", sourceDatabase.getMssqlRdsParameters().getPort()));
                requestBody.set("mssqlIntermediateDbConfiguration", mapper.createObjectNode()
                        .put("dbName", sourceDatabase.getDbSid())
                        .put("sourceDbName", sourceDatabase.getSourceDbName()));
            } else {
                requestBody.set("mssqlSambaConfiguration", mapper.createObjectNode()
                        .put("backupLogin", sourceDatabase.getBackupLogin())
                        .put("backupPassword", sourceDatabase.getBackupPassword())
                        .put("backupPath", sourceDatabase.getBackupPath())
                        .put("dbName", sourceDatabase.getDbSid())
                        .put("sourceDbName", sourceDatabase.getSourceDbName())
                        .put("isLocalBackupFolder", sourceDatabase.getIsLocalBackupFolder()));
            }

            HttpResponse<JsonNode> response = uniREST.post(giStartUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();

            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format(
                        "GI-Agent ''{0}:{1,number,#}'' failed to initial load MsSQL Native Backup GI. Response code: {2}, response message: {3}",
                        giAgent.getHost(), giAgent.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }
        } catch (AgentException e) {
            throw e;
        } catch (Exception e) {
            throw new AccServerException(MessageFormat.format(
                    "GI-Agent ''{0}:{1,number,#}'' failed to start GI. {2} {3}",
                    giAgent.getHost(), giAgent.getPort(), e.getMessage(), (null != requestBody ? "Request: " + maskedRequest(requestBody) : "")), e);
        }
    }

    public void sendAutoSyncMsSqlToGiAgent(Agent giAgent, Volume volumeGoldenImage, SourceDatabase sourceDatabase, String authToken,
                                           String zfsIp) throws AgentException, AccServerException {

        logger.debug("sendAutoSyncMsSqlToGiAgent {}, {}, {}, authToken = ''{}'', zfsIp = ''{}''",
                giAgent, volumeGoldenImage, sourceDatabase, "******", zfsIp);

        logger.trace("Call /gi/mssql/autoSync method");
        logger.trace("  giid: ''{}''", volumeGoldenImage.getId());
        logger.trace("  volumeType: ''{}''", sourceDatabase.getType());
        logger.trace("  parallelProcessNo: ''{}''", sourceDatabase.getParallelProcessNo());
        logger.trace("  ip: ''{}''", (null != zfsIp) ? zfsIp : Utils.getLocalHostIpAddress());
        logger.trace("  source: ''{}''", volumeGoldenImage.getSourcePath());
        logger.trace("  target: ''{}''", volumeGoldenImage.getTargetPath());
        logger.trace("  backupLogin: ''{}''", sourceDatabase.getBackupLogin());
        logger.trace("  backupPassword: ''{}''", "******");
        logger.trace("  backupPath: ''{}''", sourceDatabase.getBackupPath());
        logger.trace("  dbName: ''{}''", sourceDatabase.getDbSid());

        ObjectNode requestBody = null;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {
            String giStartUrl = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration).concat("/gi/mssql/autoSync");
            requestBody = mapper.createObjectNode();
            requestBody.put("giid", volumeGoldenImage.getId());
            requestBody.put("volumeType", sourceDatabase.getType());
            requestBody.put("isCopyOnlyBackup", sourceDatabase.isCopyOnlyBackup());
            requestBody.put("parallelProcessNo", sourceDatabase.getParallelProcessNo());

            ObjectNode mountConfiguration = mapper.createObjectNode()
                    .put("ip", (null != zfsIp) ? zfsIp : Utils.getLocalHostIpAddress())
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
            if(StringUtils.isNotBlank(sourceDatabase.getInstanceName())) {
               mountConfiguration.put("instanceName", sourceDatabase.getInstanceName());
            }
            requestBody.set("mountConfiguration", mountConfiguration);

            if (SourceDatabaseType.valueOf(volumeGoldenImage.getType()).equals(SourceDatabaseType.RDS_MSSQL_GI_BACKUP)) {
                requestBody.set("awsParameters", mapper.createObjectNode()
                        .put("credentialsAccessKeyId", sourceDatabase.getAwsParameters().getCredentialsAccessKeyId())
                        .put("credentialsSecretAccessKey", sourceDatabase.getAwsParameters().getCredentialsSecretAccessKey())
                        .put("backupDirectoryName", sourceDatabase.getAwsParameters().getBackupDirectoryName())
                        .put("backupCompress", sourceDatabase.getAwsParameters().getBackupCompress())
                        .put("s3BucketName", sourceDatabase.getAwsParameters().getS3BucketName())
                        .put("s3LocalMountPath", sourceDatabase.getAwsParameters().getS3LocalMountPath()));
                requestBody.set("mssqlRdsParameters", mapper.createObjectNode()
                        .put("databaseName", sourceDatabase.getMssqlRdsParameters().getDatabaseName())
                        .put("user", sourceDatabase.getMssqlRdsParameters().getUser())
                        .put("password", sourceDatabase.getMssqlRdsParameters().getPassword())
                        .put("endpoint", sourceDatabase.getMssqlRdsParameters().getEndpoint())
                        .put("port", sourceDatabase.getMssqlRdsParameters().getPort()));
                requestBody.set("mssqlIntermediateDbConfiguration", mapper.createObjectNode()
                        .put("dbName", sourceDatabase.getDbSid())
                        .put("sourceDbName", sourceDatabase.getSourceDbName()));
            } else {
                requestBody.set("mssqlSambaConfiguration", mapper.createObjectNode()
                        .put("backupLogin", sourceDatabase.getBackupLogin())
                        .put("backupPassword", sourceDatabase.getBackupPassword())
                        .put("backupPath", sourceDatabase.getBackupPath())
                        .put("dbName", sourceDatabase.getDbSid())
                        .put("sourceDbName", sourceDatabase.getSourceDbName())
                        .put("isLocalBackupFolder", sourceDatabase.getIsLocalBackupFolder()));
            }

            HttpResponse<JsonNode> response = uniREST.post(giStartUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();

            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format(
                        "GI-Agent ''{0}:{1,number,#}'' failed to auto syncjronize MsSQL Native Backup GI. Response code: {2}, response message: {3}",
                        giAgent.getHost(), giAgent.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }
        } catch (AgentException e) {
            throw e;
        } catch (Exception e) {
            throw new AccServerException(MessageFormat.format(
                    "GI-Agent ''{0}:{1,number,#}'' failed to start GI. {2} {3}",
                    giAgent.getHost(), giAgent.getPort(), e.getMessage(), (null != requestBody ? "Request: " + maskedRequest(requestBody) : "")), e);
        }
    }

    private String maskedRequest(ObjectNode requestBody) {
        ObjectNode copy = requestBody.deepCopy();
        maskSecrets(copy);
        return copy.toString();
    }

    private void maskSecrets(ObjectNode node) {
        List<String> names = new ArrayList<>();
        node.fieldNames().forEachRemaining(names::add);
        for (String name : names) {
            com.fasterxml.jackson.databind.JsonNode child = node.get(name);
            String lower = name.toLowerCase(Locale.ROOT);
            if (child instanceof ObjectNode) {
                maskSecrets((ObjectNode) child);
            } else if (lower.contains("password") || lower.contains("secret") || lower.contains("key")) {
                node.put(name, "******");
            }
        }
    }

}
