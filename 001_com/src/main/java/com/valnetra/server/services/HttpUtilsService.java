package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.AgentException;
import com.valnetra.server.model.AWSParameters;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.CloudAgent;
import com.valnetra.server.model.MssqlRdsParameters;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.utils.UnirestUtils;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.List;
import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.UnirestInstance;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP helpers that talk to the agent and GI-agent endpoints (token retrieval,
 * dump start, and MSSQL backup and RDS check requests).
 */
public class HttpUtilsService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(HttpUtilsService.class);

    private static final String HTTP_SCHEME = "http://";
    private static final String SECURED_HTTP_SCHEME = "https://";
    public static final String DEFAULT_ORACLE_HOME_DELIMITER = "/product";
    protected final ObjectMapper mapper = ServerApp.getObjectMapper();
    private final LogService logService;
    public static final String SYSTEM = "system";

    @Inject
    public HttpUtilsService(final ServerAppConfiguration configuration, final SettingsService settingsService,
                            final EventService eventService, final LogService logService) {
        super(configuration, settingsService, eventService);
        this.logService = logService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    public String getAuthTokenForAgent(Agent agent) throws AccServerException {
        logger.debug("getAuthTokenForAgent {}", agent);
        String loginUrl = UnirestUtils.buildAgentBaseUrl(agent, configuration) + "/api/createToken";
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(5000)) {

            final ObjectNode requestBody = mapper.createObjectNode();
            requestBody.put("username", agent.getProperties().getUserName());
            requestBody.put("password", agent.getProperties().getPassword());

            final HttpResponse<JsonNode> loginRestResponse = uniREST
                    .post(loginUrl)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .body(requestBody.toString())
                    .asJson();

            if ((loginRestResponse.getStatus() < 200) || (loginRestResponse.getStatus() >= 300)) {
                final String errorMessage =
                        MessageFormat.format(
                                "Can not access Agent at ''{0}:{1,number,#}''. Response is: {2}, {3}",
                                agent.getHost(),
                                agent.getPort(),
                                loginRestResponse.getStatus(),
                                loginRestResponse.getStatusText());
                throw new AccServerException(errorMessage);
            }

            return mapper.readTree(loginRestResponse.getBody().toString()).get("authToken").asText();
        } catch (final Exception e) {
            logger.error(e.getMessage());
            if (e.getMessage().contains("HttpHostConnectException") || e.getMessage().contains("NoRouteToHostException")) {
                final String errorMessage =
                        MessageFormat.format(
                                "Error establishing connection to host and port: {0}:{1}",
                                agent.getHost(), String.valueOf(agent.getPort()));

                throw new AccServerException(errorMessage);
            } else if (e.getMessage().contains("UnknownHostException")) {
                final String errorMessage =
                        MessageFormat.format(
                                "Error establishing connection to host: {0}",
                                agent.getHost());

                throw new AccServerException(errorMessage);
            } else {
                throw new AccServerException(e.getMessage());
            }
        }
    }

    public void sendDumpToGiAgent(Agent agent, Volume volumeGoldenImage, SourceDatabase sourceDatabase, String authToken, String ip, List<VolumeAdvancedParameter> advancedParameters) throws AgentException, AccServerException {
        logger.debug("sendDumpToGiAgent {}, {}, {}, authToken = ''{}'', ip = ''{}''", agent, volumeGoldenImage, sourceDatabase, "****", ip);

        logger.trace("Call gi/dump method");
        logger.trace("  giid: ''{}''", volumeGoldenImage.getId());
        logger.trace("  volumeType: ''{}''", sourceDatabase.getType());
        logger.trace("  ip: ''{}''", ip);
        logger.trace("  source: ''{}''", volumeGoldenImage.getSourcePath());
        logger.trace("  target: ''{}''", volumeGoldenImage.getTargetPath());
        logger.trace("  port: ''{}''", sourceDatabase.getDbPort());
        logger.trace("  sid: ''{}''", sourceDatabase.getDbService());
        logger.trace("  username: ''{}''", sourceDatabase.getDbUser());
        logger.trace("  osUser: ''{}''", sourceDatabase.getOsUser());
        logger.trace("  dbSid: ''{}''", sourceDatabase.getDbSid());
        logger.trace("  dbHomeDir: ''{}''", sourceDatabase.getDbHomeDir());
        logger.trace("  tnsAlias: ''{}''", sourceDatabase.getTnsAlias());
        logger.trace("  parallelProcessNo: ''{}''", sourceDatabase.getParallelProcessNo());
        logger.trace("  compression: ''{}''", sourceDatabase.isCompression());

        ObjectNode requestBody = null;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(5 * 60 * 1000)) {

            final String password =
                    SourceDatabaseType.GI_RMAN_STANDBY.name().equals(sourceDatabase.getType()) ?
                            sourceDatabase.getSysPassword() :
                            sourceDatabase.getDbPassword();

            final String giStartUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) +
                    (!agent.isCloudAgent() ? "/gi/dump" : "/sources/oracle/rman");

            requestBody = mapper.createObjectNode();
            requestBody.put(agent.isCloudAgent() ? "volumeId" : "giid", volumeGoldenImage.getId());
            requestBody.put("volumeType", sourceDatabase.getType());
            requestBody.put("parallelProcessNo", sourceDatabase.getParallelProcessNo());
            final ObjectNode mountConfiguration = mapper.createObjectNode()
                    .put("ip", null != ip ? ip : Utils.getLocalHostIpAddress())
                    .put("source", volumeGoldenImage.getSourcePath())
                    .put("target", volumeGoldenImage.getTargetPath())
                    .put("mountOpt", agent.getMountOpt());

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

            requestBody.set(
                    "mountConfiguration",
                    mountConfiguration
            );
            requestBody.set(
                    "databaseConfiguration",
                    mapper.createObjectNode()
                            .put("port", sourceDatabase.getDbPort())
                            .put("sid", sourceDatabase.getDbService())
                            .put("username", sourceDatabase.getDbUser())
                            .put("password", password)
                            .put("osUser", sourceDatabase.getOsUser())
                            .put("dbSid", sourceDatabase.getDbSid())
                            .put("dbHomeDir", sourceDatabase.getDbHomeDir())
                            .put("tnsAlias", sourceDatabase.getTnsAlias())
                            .put("compression", sourceDatabase.isCompression())

            );
            if (SourceDatabaseType.RDS_ORA_GI_RMAN.name().equals(sourceDatabase.getType())) {
                requestBody.set(
                        "awsParameters",
                        mapper.createObjectNode()
                                .put("credentialsAccessKeyId", sourceDatabase.getAwsParameters().getCredentialsAccessKeyId())
                                .put("credentialsSecretAccessKey", sourceDatabase.getAwsParameters().getCredentialsSecretAccessKey())
                                .put("iamRole", sourceDatabase.getAwsParameters().getIamRole())
                                .put("backupDirectoryName", sourceDatabase.getAwsParameters().getBackupDirectoryName())
                                .put("backupCompress", sourceDatabase.getAwsParameters().getBackupCompress())
                                .put("s3BucketName", sourceDatabase.getAwsParameters().getS3BucketName())
                                .put("s3LocalMountPath", sourceDatabase.getAwsParameters().getS3LocalMountPath())
                                .put("s3BucketPrefix", sourceDatabase.getAwsParameters().getS3BucketPrefix())
                );
                requestBody.set(
                        "oracleRdsParameters",
                        mapper.createObjectNode()
                                .put("user", sourceDatabase.getOracleRdsParameters().getUser())
                                .put("password", sourceDatabase.getOracleRdsParameters().getPassword())
                                .put("hostname", sourceDatabase.getOracleRdsParameters().getHostname())
                                .put("port", sourceDatabase.getOracleRdsParameters().getPort())
                                .put("serviceName", sourceDatabase.getOracleRdsParameters().getServiceName())
                );

                if (!Utils.isEmpty(advancedParameters)) {
                    requestBody.set(
                            "advancedParams",
                            convertAdvancedParamsToArrayNode(advancedParameters)
                    );
                }
            }
            if (sourceDatabase.getOraclePitrParameters() != null && sourceDatabase.getOraclePitrParameters().getRetentionDays() != null
                    && StringUtils.isNotBlank(sourceDatabase.getOraclePitrParameters().getArchiveSource())) {
                requestBody.set(
                        "oraclePitrParameters",
                        mapper.createObjectNode()
                                .put("retentionDays", sourceDatabase.getOraclePitrParameters().getRetentionDays())
                );
            }

            if (agent.isCloudAgent()) {
                final CloudAgent cloudAgent = (CloudAgent) agent;
                requestBody.set(
                        "sshParameters",
                        mapper.createObjectNode()
                                .put("host", cloudAgent.getHost())
                                .put("port", cloudAgent.getPort())
                                .put("user", cloudAgent.getSsh().getUsername())
                                .put("privateKey", Base64.getEncoder().encodeToString(cloudAgent.getSsh().getKey().getBytes()))
                );

            }
            if (CollectionUtils.isNotEmpty(sourceDatabase.getOraclePdbParameters())
                    && (SourceDatabaseType.GI_RMAN.name().equals(sourceDatabase.getType())
                    || SourceDatabaseType.GI_RMAN_STANDBY.name().equals(sourceDatabase.getType()))) {
                requestBody.set(
                        "oraclePdbParameters",
                        convertOraclePdbParametersToArrayNode(sourceDatabase.getOraclePdbParameters())
                );
            }

            final HttpResponse<JsonNode> giStartRestResponse = uniREST
                    .post(giStartUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();

            if (giStartRestResponse.getStatus() != 200) {
                final String errorMessage =
                        MessageFormat.format(
                                "GI-Agent ''{0}:{1,number,#}'' failed to start GI. Response code: {2}, response message: {3}",
                                agent.getHost(),
                                agent.getPort(),
                                giStartRestResponse.getStatus(),
                                getErrorFromResponse(giStartRestResponse));

                throw new AgentException(errorMessage);
            }
        } catch (AgentException e) {
            throw e;
        } catch (Exception e) {
            final String errorMessage =
                    MessageFormat.format(
                            "GI-Agent ''{0}:{1,number,#}'' failed to start GI. {2} {3}",
                            agent.getHost(),
                            agent.getPort(),
                            e.getMessage(),
                            null != requestBody ? "Request: " + requestBody : "");

            throw new AccServerException(errorMessage, e);
        }
    }

    public void checkMsSqlLocalBackupFolderOnGiAgent(Agent giAgent, String localFolderPath, String authToken) throws AgentException {
        logger.debug("checkLocalBackupFolderOnGiAgent {} localFolderPath = ''{}'' authToken = ''{}''", giAgent, localFolderPath, "****");

        ObjectNode requestBody = null;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(5 * 60 * 1000)) {
            String url = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration).concat("/gi/check/windows/folderPath");
            requestBody = mapper.createObjectNode();
            requestBody.put("localFolderPathBase64", Base64.getEncoder().encodeToString(localFolderPath.getBytes()));

            final HttpResponse<JsonNode> giStartRestResponse = uniREST
                    .post(url)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();

            if (giStartRestResponse.getStatus() != 200) {
                throw new AgentException(getErrorFromResponse(giStartRestResponse));
            }
        } catch (Exception e) {
            final String errorMessage =
                    MessageFormat.format(
                            "GI-Agent ''{0}:{1,number,#}'' failed to check of local backup folder path. {2} {3}",
                            giAgent.getHost(),
                            giAgent.getPort(),
                            e.getMessage(),
                            null != requestBody ? "Request: " + requestBody : "");

            throw new AccServerException(errorMessage, e);
        }
    }

    public void checkMsSqlRemoteBackupFolderOnGiAgent(Agent giAgent, String backupPath, String backupLogin, String backupPassword, String authToken) throws AgentException {
        logger.debug("checkMsSqlRemoteBackupFolderOnGiAgent authToken = ''{}''", "****");

        ObjectNode requestBody = null;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(5 * 60 * 1000)) {
            String url = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration).concat("/gi/check/windows/remotePath");
            requestBody = mapper.createObjectNode();
            requestBody.put("remoteFolderPathBase64", Base64.getEncoder().encodeToString(backupPath.getBytes()));
            requestBody.put("username", backupLogin);
            requestBody.put("passwordBase64", Base64.getEncoder().encodeToString(backupPassword.getBytes()));


            final HttpResponse<JsonNode> giStartRestResponse = uniREST
                    .post(url)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();

            if (giStartRestResponse.getStatus() != 200) {
                throw new AgentException(getErrorFromResponse(giStartRestResponse));
            }
        } catch (Exception e) {
            final String errorMessage =
                    MessageFormat.format(
                            "GI-Agent ''{0}:{1,number,#}'' failed to check of remote backup folder path. {2} {3}",
                            giAgent.getHost(),
                            giAgent.getPort(),
                            e.getMessage(),
                            null != requestBody ? "Request: " + requestBody : "");

            throw new AccServerException(errorMessage, e);
        }
    }

    public void runMsSqlAwsRdsChecksOnGiAgent(Agent giAgent, AWSParameters awsParameters, MssqlRdsParameters mssqlRdsParameters, String authToken) throws AgentException {
        logger.debug("runMsSqlAwsRdsChecksOnGiAgent {} authToken = ''{}''", giAgent, "****");

        ObjectNode requestBody = null;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(5 * 60 * 1000)) {
            String runCheckUrl = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration).concat("/gi/run/mssql/aws/rds/checks");
            requestBody = mapper.createObjectNode();
            requestBody.set(
                    "awsParameters",
                    mapper.createObjectNode()
                            .put("credentialsAccessKeyId", awsParameters.getCredentialsAccessKeyId())
                            .put("credentialsSecretAccessKey", awsParameters.getCredentialsSecretAccessKey())
                            .put("backupDirectoryName", awsParameters.getBackupDirectoryName())
                            .put("backupCompress", awsParameters.getBackupCompress())
                            .put("s3BucketName", awsParameters.getS3BucketName())
                            .put("s3LocalMountPath", awsParameters.getS3LocalMountPath())
            );

            requestBody.set(
                    "mssqlRdsParameters",
                    mapper.createObjectNode()
                            .put("databaseName", mssqlRdsParameters.getDatabaseName())
                            .put("user", mssqlRdsParameters.getUser())
                            .put("password", mssqlRdsParameters.getPassword())
                            .put("endpoint", mssqlRdsParameters.getEndpoint())
                            .put("port", mssqlRdsParameters.getPort())
            );

            final HttpResponse<JsonNode> giStartRestResponse = uniREST
                    .post(runCheckUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();

            if (giStartRestResponse.getStatus() != 200) {
                final String errorMessage =
                        MessageFormat.format(
                                "GI-Agent ''{0}:{1,number,#}'' check of Mssql AWS RDS params has been failed - {2}",
                                giAgent.getHost(),
                                giAgent.getPort(),
                                getErrorFromResponse(giStartRestResponse));

                throw new AgentException(errorMessage);
            }
        } catch (AgentException e) {
            throw e;
        } catch (Exception e) {
            final String errorMessage =
                    MessageFormat.format(
                            "GI-Agent ''{0}:{1,number,#}'' failed to run checks of Mssql AWS RDS params. {2} {3}",
                            giAgent.getHost(),
                            giAgent.getPort(),
                            e.getMessage(),
                            null != requestBody ? "Request: " + requestBody : "");

            throw new AccServerException(errorMessage, e);
        }
    }

}
