/*
 * Turns server-side model objects into JSON request bodies, posts them over HTTP to agent
 * processes and to a masking server, and maps the replies to return values or exceptions. A
 * typical agent call builds the URL from UnirestUtils plus a path picked by agent kind, assembles
 * an ObjectNode with a mount configuration and a database-type section, sends it with a bearer
 * token through a UnirestInstance closed by try-with-resources, and treats any code other than 200
 * as an AgentException. Other failures are wrapped in AccServerException, often with the request
 * appended. The private section builders near the end fill the same JSON sections for several of
 * these calls.
 */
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
import java.util.ArrayList;
import java.util.Locale;
import com.valnetra.server.enums.AgentProcessStatus;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.MysqlRdsParameters;
import com.valnetra.server.model.MysqlXtraBackupParameters;
import com.valnetra.server.model.PgNativeBackupParameters;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.representation.request.StartVdbRequest;
import com.valnetra.server.model.representation.response.AgentProcessStatusResponse;
import java.util.Objects;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.model.VdbRefreshMetadata;
import com.valnetra.server.model.representation.DatabaseConnectionDetails;
import com.valnetra.server.model.representation.response.OraclePdb;
import com.valnetra.server.model.representation.response.TestDbConnectionResponse;
import com.fasterxml.jackson.databind.node.ArrayNode;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.stream.Collectors;
import kong.unirest.json.JSONObject;
import com.valnetra.server.enums.DatabaseTypeMasking;
import com.valnetra.server.exceptions.DbSizeThrirdPartyLibException;
import com.valnetra.server.model.DstAgent;
import com.valnetra.server.model.db.DbDefinition;
import com.valnetra.server.utils.DBUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.valnetra.server.model.OracleRdsParameters;
import com.valnetra.server.model.representation.MaskingConfiguration;
import com.valnetra.server.model.representation.MaskingConfigurationOriginal;
import com.valnetra.server.model.representation.MaskingParameters;
import com.valnetra.server.model.representation.request.MaskingAuthRequest;
import com.valnetra.server.model.representation.request.MaskingPolicyRequest;
import com.valnetra.server.model.representation.response.MaskingApplyConfigurationResponse;
import com.valnetra.server.model.representation.response.MaskingPolicyResponse;
import com.valnetra.server.model.representation.response.MsSqlInstanceResponse;
import org.apache.http.HttpStatus;
import com.valnetra.server.model.VdbMaskingInfo;
import com.valnetra.server.model.representation.MaskingEnvironment;
import com.valnetra.server.model.representation.MaskingScheme;
import com.valnetra.server.model.representation.request.MaskingCreateDataEnvironmentRequest;
import com.valnetra.server.model.representation.request.MaskingCreateDataSourceRequest;
import com.valnetra.server.model.representation.request.MaskingSensitiveSearchRequest;
import com.valnetra.server.model.representation.response.MaskingCreateDataEnvironmentResponse;
import com.valnetra.server.model.representation.response.MaskingCreateDataSourceResponse;
import com.valnetra.server.model.representation.response.MaskingSensitiveSearchResponse;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.MssqlStopDbRequest;
import com.valnetra.server.model.representation.self_service.BackupFolderStep;
import com.valnetra.server.model.representation.self_service.MssqlBackupFolderDatabaseList;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import org.apache.commons.lang3.exception.ExceptionUtils;
import com.valnetra.server.enums.DnfsStatus;
import com.valnetra.server.enums.LogStatusEnum;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.HardwareResponse;
import com.valnetra.server.model.LogHistory;
import com.valnetra.server.model.representation.request.MssqlDiscoveryRequest;
import com.valnetra.server.model.representation.response.MssqlDiscoveryResponse;
import com.valnetra.server.model.representation.response.OracleDiscoveryResponse;
import com.valnetra.server.model.representation.response.SourceMssqlDiscoveryResponse;
import com.valnetra.server.model.representation.response.SourceOracleDiscoveryResponse;
import com.valnetra.server.model.representation.response.TargetOracleDiscoveryResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import java.util.Set;
import com.valnetra.server.model.MysqlRdsConnectivityParameters;
import com.valnetra.server.model.PgSourceDbParameters;
import com.valnetra.server.model.PgStagingDbParameters;
import com.valnetra.server.model.representation.request.OraclePdbRequest;
import java.util.HashMap;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * HTTP helpers that talk to the agent and GI-agent endpoints (token retrieval,
 * dump start, and MSSQL backup and RDS check requests).
 */
public class HttpUtilsService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(HttpUtilsService.class);

    private static final String HTTP_SCHEME = "http://";
    private static final String SECURED_HTTP_SCHEME = "https://";
    public static final String DEFAULT_ORACLE_HOME_DELIMITER = "/product";
    /**
     * Request ObjectNodes are built with this shared mapper, and typed responses are read back
     * with it through readValue and readTree. The one exception is sendPathsVerificationOnGiAgent,
     * which serializes its body with a fresh ObjectMapper instead.
     */
    protected final ObjectMapper mapper = ServerApp.getObjectMapper();
    /**
     * Used only by retrieveDatabaseVersion, which stores the agent's activation log lines as a
     * LogHistory entry after a successful live-database activation check.
     */
    private final LogService logService;
    public static final String SYSTEM = "system";

    /**
     * Passes configuration, settingsService and eventService to BaseService. This class reads
     * configuration to build every agent URL, and settingsService for new log ids and the MySQL
     * snapshot lock type. It keeps logService for itself.
     */
    @Inject
    public HttpUtilsService(final ServerAppConfiguration configuration, final SettingsService settingsService,
                            final EventService eventService, final LogService logService) {
        super(configuration, settingsService, eventService);
        this.logService = logService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    /**
     * Logs in to the agent with the user name and password from agent.getProperties() and returns
     * the "authToken" field of the reply. Several methods below call it to get a fresh token per
     * operation, while others expect the caller to pass a token already obtained this way.
     */
    public String getAuthTokenForAgent(Agent agent) throws AccServerException {
        logger.debug("getAuthTokenForAgent {}", agent);
        // Login uses buildAgentBaseUrl plus "/api/createToken", while the other agent calls use
        // buildAgentApiBaseUrl. Moving this call to the API base would change the URL the agent
        // receives.
        String loginUrl = UnirestUtils.buildAgentBaseUrl(agent, configuration) + "/api/createToken";
        // The instance is created without retries and with 5000 as its timeout value, so an
        // unreachable agent fails on the first attempt instead of being tried again.
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(5000)) {

            final ObjectNode requestBody = mapper.createObjectNode();
            // Both values come from agent.getProperties(), so the properties must be set before
            // this call. retrieveDatabaseVersion sets them explicitly before asking for a token.
            requestBody.put("username", agent.getProperties().getUserName());
            requestBody.put("password", agent.getProperties().getPassword());

            final HttpResponse<JsonNode> loginRestResponse = uniREST
                    .post(loginUrl)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .body(requestBody.toString())
                    .asJson();

            // Any code outside 200..299 is refused, for example a 401. The {1,number,#} pattern
            // prints the port without grouping, so port 8443 appears as "8443" and not "8,443".
            // The exception thrown here is caught by the catch below and reaches the caller
            // through its last branch.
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

            // The body is turned back into text and parsed with Jackson. If "authToken" is absent,
            // get returns null and the asText call fails; that failure is also converted by the
            // catch below.
            return mapper.readTree(loginRestResponse.getBody().toString()).get("authToken").asText();
        } catch (final Exception e) {
            // Only the message is logged, not the stack trace, because the branches below rebuild
            // a shorter message for the caller.
            logger.error(e.getMessage());
            // Transport failures are told apart by a substring match on the exception message. A
            // refused connection or a missing route yields a host-and-port message; here the port
            // goes through String.valueOf, so it prints without number formatting.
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
                // Every other failure, including the non-2xx message built above, is passed on
                // with its original text but without the cause attached.
                throw new AccServerException(e.getMessage());
            }
        }
    }

    /**
     * Starts the initial load of a golden image on a GI agent, or an RMAN source load on a cloud
     * agent. Success is a plain HTTP 200 and nothing is returned. The body carries the volume id,
     * a mount configuration, the database configuration and, depending on the source type and the
     * agent kind, AWS/RDS, PITR, PDB and SSH sections.
     */
    public void sendDumpToGiAgent(Agent agent, Volume volumeGoldenImage, SourceDatabase sourceDatabase, String authToken, String ip, List<VolumeAdvancedParameter> advancedParameters) throws AgentException, AccServerException {
        // The token is replaced by a fixed mask in the debug line. The trace lines below list the
        // fields that are sent but leave out every password.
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

        // Declared outside the try so the generic catch can append it to the error. It stays null
        // if the failure happens before the body exists, and describeRequest then returns an empty
        // string.
        ObjectNode requestBody = null;
        // 5 * 60 * 1000 is 300000, the same timeout value other methods write out as a literal.
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(5 * 60 * 1000)) {

            // A GI_RMAN_STANDBY source sends its SYS password as databaseConfiguration.password;
            // every other source type sends the ordinary database password.
            final String password =
                    SourceDatabaseType.GI_RMAN_STANDBY.name().equals(sourceDatabase.getType()) ?
                            sourceDatabase.getSysPassword() :
                            sourceDatabase.getDbPassword();

            // Cloud agents expose the start as "/sources/oracle/rman", while the others use
            // "/gi/dump". The key used for the volume id on the next lines follows the same split.
            final String giStartUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) +
                    (!agent.isCloudAgent() ? "/gi/dump" : "/sources/oracle/rman");

            requestBody = mapper.createObjectNode();
            // The same volume id is sent under "volumeId" to cloud agents and under "giid" to the
            // others, so the agent-side handler must match the key chosen here.
            requestBody.put(agent.isCloudAgent() ? "volumeId" : "giid", volumeGoldenImage.getId());
            requestBody.put("volumeType", sourceDatabase.getType());
            requestBody.put("parallelProcessNo", sourceDatabase.getParallelProcessNo());
            // When no ip is supplied, the server's own address from Utils.getLocalHostIpAddress is
            // sent as the storage ip. The agent's mountOpt travels alongside the source and target
            // paths.
            final ObjectNode mountConfiguration = mapper.createObjectNode()
                    .put("ip", null != ip ? ip : Utils.getLocalHostIpAddress())
                    .put("source", volumeGoldenImage.getSourcePath())
                    .put("target", volumeGoldenImage.getTargetPath())
                    .put("mountOpt", agent.getMountOpt());

            // storageType is added only when it is not blank, and iqn only when that type is
            // exactly the ISCSI enum name. For any other non-blank type the agent receives
            // storageType without iqn.
            if (StringUtils.isNotBlank(sourceDatabase.getStorageType())) {
                mountConfiguration.put("storageType", sourceDatabase.getStorageType());
                if (StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {
                    mountConfiguration.put("iqn", sourceDatabase.getIqn());
                }
            }

            // Storage credentials are sent only as a pair. If either the user or the password is
            // blank, neither key appears in the mount configuration.
            if (StringUtils.isNotBlank(sourceDatabase.getStorageUser()) && StringUtils.isNotBlank(sourceDatabase.getStoragePassword())) {
                mountConfiguration.put("storageUser", sourceDatabase.getStorageUser());
                mountConfiguration.put("storagePassword", sourceDatabase.getStoragePassword());
            }

            requestBody.set(
                    "mountConfiguration",
                    mountConfiguration
            );
            // Sent for every source type in this method, even when type-specific sections follow.
            // The password chosen above lands in this section.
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
            // Only RDS_ORA_GI_RMAN sources add the AWS and Oracle RDS sections, so
            // getAwsParameters and getOracleRdsParameters must be non-null for that type. A null
            // one fails while the body is built, and the generic catch reports that failure.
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

                // Advanced parameters are attached only inside the RDS Oracle branch. For any
                // other source type the list is ignored by this method.
                if (!Utils.isEmpty(advancedParameters)) {
                    requestBody.set(
                            "advancedParams",
                            convertAdvancedParamsToArrayNode(advancedParameters)
                    );
                }
            }
            // All three conditions must hold. archiveSource only gates the section and is not sent
            // here, so the agent receives retentionDays alone; sendStartVDBToDstAgent is the
            // method that sends archiveSource.
            if (sourceDatabase.getOraclePitrParameters() != null && sourceDatabase.getOraclePitrParameters().getRetentionDays() != null
                    && StringUtils.isNotBlank(sourceDatabase.getOraclePitrParameters().getArchiveSource())) {
                requestBody.set(
                        "oraclePitrParameters",
                        mapper.createObjectNode()
                                .put("retentionDays", sourceDatabase.getOraclePitrParameters().getRetentionDays())
                );
            }

            // Cloud agents are reached through SSH, so their host, port, user and private key go
            // with the request. The key string is turned into bytes with the platform default
            // charset before Base64 encoding.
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
            // The PDB list is sent only for GI_RMAN and GI_RMAN_STANDBY sources that have at least
            // one PDB entry.
            if (CollectionUtils.isNotEmpty(sourceDatabase.getOraclePdbParameters())
                    && (SourceDatabaseType.GI_RMAN.name().equals(sourceDatabase.getType())
                    || SourceDatabaseType.GI_RMAN_STANDBY.name().equals(sourceDatabase.getType()))) {
                requestBody.set(
                        "oraclePdbParameters",
                        convertOraclePdbParametersToArrayNode(sourceDatabase.getOraclePdbParameters())
                );
            }

            // The body goes out pretty-printed with the caller's bearer token. The reply is read
            // as JSON, and only its status code and "message" field are used.
            final HttpResponse<JsonNode> giStartRestResponse = uniREST
                    .post(giStartUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();

            // Only exactly 200 counts as success here, so a 201 or 204 from the agent is also
            // reported as a failure. getAuthTokenForAgent, by contrast, accepts any 2xx.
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
            // Rethrown unchanged so that the catch-all below does not wrap an agent-reported
            // failure into AccServerException.
            throw e;
        } catch (Exception e) {
            // Local failures such as a missing parameter object, a bad URL or a transport error
            // end here. describeRequest appends a copy of the body with password, secret and
            // private-key fields masked.
            final String errorMessage =
                    MessageFormat.format(
                            "GI-Agent ''{0}:{1,number,#}'' failed to start GI. {2} {3}",
                            agent.getHost(),
                            agent.getPort(),
                            e.getMessage(),
                            describeRequest(requestBody));

            throw new AccServerException(errorMessage, e);
        }
    }

    /**
     * Asks a GI agent to check a local backup folder path on its host. There is no separate
     * AgentException catch, so a non-200 reply is wrapped by the generic catch and reaches the
     * caller as AccServerException, with the agent's message embedded in the text.
     */
    public void checkMsSqlLocalBackupFolderOnGiAgent(Agent giAgent, String localFolderPath, String authToken) throws AgentException {
        logger.debug("checkLocalBackupFolderOnGiAgent {} localFolderPath = ''{}'' authToken = ''{}''", giAgent, localFolderPath, "****");

        ObjectNode requestBody = null;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(5 * 60 * 1000)) {
            String url = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration).concat("/gi/check/windows/folderPath");
            requestBody = mapper.createObjectNode();
            // The path is Base64-encoded from its default-charset bytes, so characters such as
            // backslashes and spaces travel unchanged inside the JSON.
            requestBody.put("localFolderPathBase64", Base64.getEncoder().encodeToString(localFolderPath.getBytes()));

            final HttpResponse<JsonNode> giStartRestResponse = uniREST
                    .post(url)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();

            if (giStartRestResponse.getStatus() != 200) {
                // The exception text is whatever getErrorFromResponse finds: the agent's
                // "message", the word "null" when there is none, or an empty string when the body
                // cannot be read.
                throw new AgentException(getErrorFromResponse(giStartRestResponse));
            }
        } catch (Exception e) {
            // The request is appended without masking; at this point it holds only the encoded
            // path.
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

    /**
     * Asks a GI agent to check a remote backup share with the given login. The path and password
     * are Base64-encoded and the user name is sent plain. As in the local check, a non-200 reply
     * reaches the caller as AccServerException.
     */
    public void checkMsSqlRemoteBackupFolderOnGiAgent(Agent giAgent, String backupPath, String backupLogin, String backupPassword, String authToken) throws AgentException {
        logger.debug("checkMsSqlRemoteBackupFolderOnGiAgent authToken = ''{}''", "****");

        ObjectNode requestBody = null;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(5 * 60 * 1000)) {
            String url = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration).concat("/gi/check/windows/remotePath");
            requestBody = mapper.createObjectNode();
            // Like the local check, the path is encoded so that share paths with backslashes
            // survive JSON transport.
            requestBody.put("remoteFolderPathBase64", Base64.getEncoder().encodeToString(backupPath.getBytes()));
            requestBody.put("username", backupLogin);
            // The password is encoded before sending. The field name contains "password", so
            // describeRequest masks it in any error text: "passwordBase64" lowercased matches and
            // is shown as "*****".
            requestBody.put("passwordBase64", Base64.getEncoder().encodeToString(backupPassword.getBytes()));


            final HttpResponse<JsonNode> giStartRestResponse = uniREST
                    .post(url)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();

            if (giStartRestResponse.getStatus() != 200) {
                // Thrown with the agent's message only. The catch below adds host, port and the
                // masked request around it.
                throw new AgentException(getErrorFromResponse(giStartRestResponse));
            }
        } catch (Exception e) {
            final String errorMessage =
                    MessageFormat.format(
                            "GI-Agent ''{0}:{1,number,#}'' failed to check of remote backup folder path. {2} {3}",
                            giAgent.getHost(),
                            giAgent.getPort(),
                            e.getMessage(),
                            describeRequest(requestBody));

            throw new AccServerException(errorMessage, e);
        }
    }

    /**
     * Sends a set of AWS and RDS parameters to a GI agent so the agent can validate them before an
     * RDS source is used. Nothing is returned; a non-200 reply becomes an AgentException that
     * names the agent and carries its error message.
     */
    public void runMsSqlAwsRdsChecksOnGiAgent(Agent giAgent, AWSParameters awsParameters, MssqlRdsParameters mssqlRdsParameters, String authToken) throws AgentException {
        logger.debug("runMsSqlAwsRdsChecksOnGiAgent {} authToken = ''{}''", giAgent, "****");

        ObjectNode requestBody = null;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(5 * 60 * 1000)) {
            String runCheckUrl = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration).concat("/gi/run/mssql/aws/rds/checks");
            requestBody = mapper.createObjectNode();
            // This AWS section has no iamRole or s3BucketPrefix, unlike the Oracle RDS requests
            // elsewhere in this class.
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

            // An agent-side rejection of the parameters is reported with the agent's own message
            // and passed through the AgentException catch below unchanged.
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
            // Only local failures reach this catch. The request is appended as built, without the
            // masking step used by describeRequest.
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


    /**
     * Starts the initial load of a native-backup golden image on a GI agent through
     * /gi/mssql/initialLoad. The volume's own type chooses one of three parameter layouts: Azure,
     * AWS RDS or a backup share. Failures are reported like sendDumpToGiAgent, but the request
     * dump goes through maskedRequest.
     */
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
        // The backup login is traced only when the folder is explicitly marked as not local. A
        // null flag is treated like a local folder for this log line.
        if (sourceDatabase.getIsLocalBackupFolder() != null && !sourceDatabase.getIsLocalBackupFolder()) {
            logger.trace("  backupLogin: ''{}''", sourceDatabase.getBackupLogin());
            logger.trace("  backupPassword: ''{}''", "******");
        }
        logger.trace("  backupPath: ''{}''", sourceDatabase.getBackupPath());
        logger.trace("  isLocalBackupFolder: ''{}''", sourceDatabase.getIsLocalBackupFolder());
        logger.trace("  dbName: ''{}''", sourceDatabase.getDbSid());

        ObjectNode requestBody = null;
        // 300000 equals the 5 * 60 * 1000 written out in other methods.
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {
            String giStartUrl = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration).concat("/gi/mssql/initialLoad");
            requestBody = mapper.createObjectNode();
            requestBody.put("giid", volumeGoldenImage.getId());
            requestBody.put("volumeType", sourceDatabase.getType());
            // The copy-only flag is passed to the agent as given and is not read anywhere else in
            // this method.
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
            // The instance name is added only when set, so a default instance sends no
            // instanceName key.
            if(StringUtils.isNotBlank(sourceDatabase.getInstanceName())) {
               mountConfiguration.put("instanceName", sourceDatabase.getInstanceName());
            }
            requestBody.set("mountConfiguration", mountConfiguration);

            // The branch uses volumeGoldenImage.getType(), not sourceDatabase.getType(). valueOf
            // throws for a name that is not a SourceDatabaseType constant, and that failure is
            // reported through the generic catch.
            if (SourceDatabaseType.valueOf(volumeGoldenImage.getType()).equals(SourceDatabaseType.AZURE_MSSQL_GI_BACKUP)) {
                // addMssqlAzureParameters adds nothing when the source has no Azure parameters;
                // the intermediate-database section below is added either way.
                addMssqlAzureParameters(sourceDatabase, requestBody);
                requestBody.set("mssqlIntermediateDbConfiguration", mapper.createObjectNode()
                        .put("dbName", sourceDatabase.getDbSid())
                        .put("sourceDbName", sourceDatabase.getSourceDbName()));
            } else if (SourceDatabaseType.valueOf(volumeGoldenImage.getType()).equals(SourceDatabaseType.RDS_MSSQL_GI_BACKUP)) {
                // RDS loads need both the AWS section and the RDS connection section, plus the
                // intermediate-database names. Their parameter objects must be non-null for this
                // type.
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
                // Any other volume type is loaded from a backup share. Login, password, path,
                // database names and the local-folder flag all go in one section.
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

            // Only 200 is success. The error names the agent and repeats its code and message.
            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format(
                        "GI-Agent ''{0}:{1,number,#}'' failed to initial load MsSQL Native Backup GI. Response code: {2}, response message: {3}",
                        giAgent.getHost(), giAgent.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }
        } catch (AgentException e) {
            throw e;
        } catch (Exception e) {
            // maskedRequest masks keys containing "password", "secret" or "key" at any object
            // depth, so credentialsAccessKeyId is hidden here as well.
            throw new AccServerException(MessageFormat.format(
                    "GI-Agent ''{0}:{1,number,#}'' failed to start GI. {2} {3}",
                    giAgent.getHost(), giAgent.getPort(), e.getMessage(), (null != requestBody ? "Request: " + maskedRequest(requestBody) : "")), e);
        }
    }

    /**
     * Same request layout as sendNativeDumpToGiAgent, posted to /gi/mssql/autoSync. This method
     * has only two branches: AWS RDS, or a backup share for every other volume type, Azure
     * included.
     */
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
        // Here the backup login is traced without checking the local-folder flag; the password is
        // still masked.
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

            // The RDS branch is chosen from the volume's type, as in the initial-load request.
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
                // Every other volume type sends backup-share settings, including the local-folder
                // flag. A null flag is sent as null.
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

            // A non-200 reply becomes an AgentException with the agent's message and is rethrown
            // unchanged by the next catch.
            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format(
                        "GI-Agent ''{0}:{1,number,#}'' failed to auto syncjronize MsSQL Native Backup GI. Response code: {2}, response message: {3}",
                        giAgent.getHost(), giAgent.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }
        } catch (AgentException e) {
            throw e;
        } catch (Exception e) {
            // The request is masked by maskedRequest before it is added to the error text.
            throw new AccServerException(MessageFormat.format(
                    "GI-Agent ''{0}:{1,number,#}'' failed to start GI. {2} {3}",
                    giAgent.getHost(), giAgent.getPort(), e.getMessage(), (null != requestBody ? "Request: " + maskedRequest(requestBody) : "")), e);
        }
    }

    /**
     * Works on a deep copy, so the caller's request body keeps its real values even after masking.
     */
    private String maskedRequest(ObjectNode requestBody) {
        ObjectNode copy = requestBody.deepCopy();
        maskSecrets(copy);
        return copy.toString();
    }

    /**
     * Walks one object level and recurses into nested objects. A non-object field is replaced by
     * "******" when its lowercased name contains "password", "secret" or "key". For example
     * {"password":"p","db":{"userKey":"k","host":"h"}} becomes
     * {"password":"******","db":{"userKey":"******","host":"h"}}.
     */
    private void maskSecrets(ObjectNode node) {
        List<String> names = new ArrayList<>();
        // The names are copied to a list first, so the loop does not walk the live field iterator
        // while values are being replaced.
        node.fieldNames().forEachRemaining(names::add);
        for (String name : names) {
            com.fasterxml.jackson.databind.JsonNode child = node.get(name);
            String lower = name.toLowerCase(Locale.ROOT);
            // Objects are checked before names, so an object-valued field is searched rather than
            // replaced. Arrays are neither searched nor replaced unless their own name matches.
            if (child instanceof ObjectNode) {
                maskSecrets((ObjectNode) child);
            } else if (lower.contains("password") || lower.contains("secret") || lower.contains("key")) {
                node.put(name, "******");
            }
        }
    }

	/**
	 * Asks a GI or cloud agent to stop golden-image work and returns the agent's "status" as an
	 * AgentProcessStatus. forceStop chooses the force endpoint and also adds the xtra-backup
	 * section for that source type. The rest of the body follows the source type, as in the start
	 * requests.
	 */
	public AgentProcessStatus sendStopToGiAgent(Agent agent, Volume volumeGoldenImage, SourceDatabase sourceDatabase,
			String authToken, String zfsIp, boolean forceStop) throws AgentException, AccServerException {
		logger.debug("sendStopToGiAgent {}, {}, authToken = ''{}'', zfsIp = ''{}''", agent, volumeGoldenImage, "***",
				zfsIp);
		ObjectNode requestBody = null;
		try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {
			String uri;
			// For a force stop, the path depends on isCloudMode() from BaseService, a server-wide
			// setting, and not on agent.isCloudAgent(). A normal stop always uses "/gi/stop".
			if (forceStop) {
				uri = isCloudMode() ? "/sources/forceStop" : "/gi/forceStop";
			} else {
				uri = "/gi/stop";
			}
			String giStopUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + uri;

			// request body
			requestBody = mapper.createObjectNode();
			// The id key, by contrast, follows the agent: "volumeId" for a cloud agent and "giid"
			// for the others.
			requestBody.put(agent.isCloudAgent() ? "volumeId" : "giid", volumeGoldenImage.getId());
			requestBody.put("volumeType", sourceDatabase.getType());
			requestBody.put("parallelProcessNo", sourceDatabase.getParallelProcessNo());

			// mount configuration
			ObjectNode mountConfiguration = mapper.createObjectNode().put("ip",
					null != zfsIp ? zfsIp : Utils.getLocalHostIpAddress())
					.put("source", volumeGoldenImage.getSourcePath()).put("target", volumeGoldenImage.getTargetPath()).put("mountOpt",agent.getMountOpt());

			if (StringUtils.isNotBlank(sourceDatabase.getStorageType())) {
				mountConfiguration.put("storageType", sourceDatabase.getStorageType());
				if (StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {
					mountConfiguration.put("iqn", sourceDatabase.getIqn());
				}
			}

			if (StringUtils.isNotBlank(sourceDatabase.getStorageUser())
					&& StringUtils.isNotBlank(sourceDatabase.getStoragePassword())) {
				mountConfiguration.put("storageUser", sourceDatabase.getStorageUser());
				mountConfiguration.put("storagePassword", sourceDatabase.getStoragePassword());
			}

			requestBody.set("mountConfiguration", mountConfiguration);

			// database configuration
			if (!SourceDatabaseType.MYSQL_GI_XTRA_BACKUP.name().equals(sourceDatabase.getType())
					&& !SourceDatabaseType.RDS_MYSQL_GI.name().equals(sourceDatabase.getType())
					&& !SourceDatabaseType.PG_GI_NATIVE_BACKUP.name().equals(sourceDatabase.getType())) {
				requestBody.set("databaseConfiguration",
						mapper.createObjectNode().put("port", sourceDatabase.getDbPort())
								.put("sid", sourceDatabase.getDbService()).put("username", sourceDatabase.getDbUser())
								.put("password", sourceDatabase.getDbPassword()).put("osUser",sourceDatabase.getOsUser())
								.put("dbSid", sourceDatabase.getDbSid()).put("dbHomeDir", sourceDatabase.getDbHomeDir()));
			}

			// RDS Oracle stops repeat the full AWS and RDS connection sections used at start,
			// since the agent needs them to reach the service again.
			if (SourceDatabaseType.RDS_ORA_GI_RMAN.name().equals(sourceDatabase.getType())) {
				requestBody.set("awsParameters",
						mapper.createObjectNode()
								.put("credentialsAccessKeyId",
										sourceDatabase.getAwsParameters().getCredentialsAccessKeyId())
								.put("credentialsSecretAccessKey",
										sourceDatabase.getAwsParameters().getCredentialsSecretAccessKey())
								.put("iamRole", sourceDatabase.getAwsParameters().getIamRole()).put("backupDirectoryName",
										sourceDatabase.getAwsParameters().getBackupDirectoryName())
								.put("backupCompress", sourceDatabase.getAwsParameters().getBackupCompress())
								.put("s3BucketName", sourceDatabase.getAwsParameters().getS3BucketName())
								.put("s3LocalMountPath", sourceDatabase.getAwsParameters().getS3LocalMountPath())
								.put("s3BucketPrefix", sourceDatabase.getAwsParameters().getS3BucketPrefix()));
				requestBody.set("oracleRdsParameters",
						mapper.createObjectNode().put("user", sourceDatabase.getOracleRdsParameters().getUser())
								.put("password", sourceDatabase.getOracleRdsParameters().getPassword())
								.put("hostname", sourceDatabase.getOracleRdsParameters().getHostname())
								.put("port", sourceDatabase.getOracleRdsParameters().getPort())
								.put("serviceName", sourceDatabase.getOracleRdsParameters().getServiceName()));
			}

			// The Azure section is added only for AZURE_MSSQL_GI_BACKUP, and is skipped by the
			// helper when its parameters are null.
			if (SourceDatabaseType.AZURE_MSSQL_GI_BACKUP.name().equals(sourceDatabase.getType())) {
				addMssqlAzureParameters(sourceDatabase, requestBody);
			}

			// The xtra-backup section is sent only on a forced stop. Its osUser comes from the
			// source database, not from the xtra-backup parameters.
			if (forceStop && SourceDatabaseType.MYSQL_GI_XTRA_BACKUP.name().equals(sourceDatabase.getType())) {
				MysqlXtraBackupParameters parameters = sourceDatabase.getMysqlXtraBackupParameters();
				requestBody.set("mysqlXtraBackupParameters",
						mapper.createObjectNode().put("dbUser", parameters.getUser())
								.put("osUser",sourceDatabase.getOsUser())
								.put("password", parameters.getPassword())
								.put("vdbPassword", parameters.getVdbPassword())
								.put("port", parameters.getPort())
								.put("mysqlBinariesPath", parameters.getMysqlBinariesPath())
								.put("parameterFilePath", parameters.getParameterFilePath())
								.put("pxbBinariesPath", parameters.getPxbBinariesPath())
								.put("useMemory", parameters.getUseMemory()));
			}

			// populateMysqlRdsObjectNode reads both the master and the replica connectivity
			// parameters, so both must be set for RDS_MYSQL_GI sources.
			if(SourceDatabaseType.RDS_MYSQL_GI.name().equals(sourceDatabase.getType())){
				MysqlRdsParameters parameters = sourceDatabase.getMysqlRdsParameters();
				populateMysqlRdsObjectNode(parameters,requestBody);
			}

			// The helper writes pgNativeBackupParameters directly into this request body.
			if (SourceDatabaseType.PG_GI_NATIVE_BACKUP.name().equals(sourceDatabase.getType())){
				PgNativeBackupParameters parameters = sourceDatabase.getPgNativeBackupParameters();
				populatePostgresNativeBackupObjectNode(parameters,requestBody);
			}



			// The SSH section follows agent.isCloudAgent(), even though the forced-stop path above
			// followed isCloudMode().
			if (agent.isCloudAgent()) {
				CloudAgent cloudAgent = (CloudAgent) agent;
				requestBody.set("sshParameters", mapper.createObjectNode().put("host", cloudAgent.getHost())
						.put("port", cloudAgent.getPort()).put("user", cloudAgent.getSsh().getUsername()).put("privateKey",
								Base64.getEncoder().encodeToString(cloudAgent.getSsh().getKey().getBytes())));
			}

			HttpResponse<JsonNode> response = uniREST.post(giStopUrl).header("Accept", "application/json")
					.header("Authorization", "Bearer " + authToken)
					.header("Content-Type", "application/json").body(requestBody.toPrettyString())
					.asJson();

			if (response.getStatus() != 200) {
				throw new AgentException(MessageFormat.format(
						"GI-Agent ''{0}:{1,number,#}'' failed to stop GI. Response code: {2}, response message: {3}",
						agent.getHost(), agent.getPort(), response.getStatus(), getErrorFromResponse(response)));
			}
			// The reply must carry a "status" string that names an AgentProcessStatus constant. A
			// missing field or an unknown name throws, and the generic catch turns that into
			// AccServerException.
			return AgentProcessStatus.valueOf(response.getBody().getObject().getString("status"));
		} catch (AgentException e) {
			throw e;
		} catch (Exception e) {
			// The request is appended without masking, unlike the start requests that use
			// describeRequest or maskedRequest.
			throw new AccServerException(
					MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to stop GI. {2} {3}", agent.getHost(),
							agent.getPort(), e.getMessage(),null != requestBody ? "Request: " + requestBody :""), e);
		}
	}
	/**
	 * Polls a GI or cloud agent for the state of one golden image and maps the JSON reply onto
	 * AgentProcessStatusResponse. The path ends with the volume id under "/gi/status/" or
	 * "/sources/status/", depending on the agent kind.
	 */
	public AgentProcessStatusResponse requestGiAgentStatus(Agent agent, String authToken, Volume volumeGoldenImage)
			throws AccServerException {
		if (logger.isDebugEnabled())
			logger.debug("requestGiAgentStartStatus {}, authToken = ''{}'', {}", agent, "***", volumeGoldenImage);

		String agentOsUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration)
				+ (!agent.isCloudAgent() ? "/gi/status/" + volumeGoldenImage.getId()
						: "/sources/status/" + volumeGoldenImage.getId());

		try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {
			HttpResponse<JsonNode> response = uniREST.get(agentOsUrl).header("Accept", "application/json")
					.header("Authorization", "Bearer " + authToken).asJson();

			// A reply is accepted when its code is at least 200 and its object has a "status"
			// field. A 500 body that still carries "status" is therefore parsed as a normal
			// result.
			if (response.getStatus() < 200 || !response.getBody().getObject().has("status")) {
				logger.warn("GI-Agent fetch status error, response is: ''{}'', status: {}", response.getBody(),
						response.getStatus());

				throw new AccServerException(MessageFormat.format(
						"GI-Agent at {0}:{1,number,#} ''/gi/status'' response {2} {3} ", agent.getHost(), agent.getPort(),
						response.getStatus(), response.getBody().toString()));
			}
			// readValue maps the whole body, so any field the agent adds must either exist on
			// AgentProcessStatusResponse or be ignored by the mapper's configuration.
			return mapper.readValue(response.getBody().toString(), AgentProcessStatusResponse.class);
		} catch (Exception e) {
			// Every failure, including the one thrown just above, is logged with its stack and
			// rethrown as a new AccServerException that carries only the message.
			logger.error("Error in requestGiAgentStatus", e);
			throw new AccServerException(e.getMessage());
		}
	}

	/**
	 * Builds and posts the VDB start request to a destination agent. There is no try/catch here:
	 * failures while building the body and transport errors from postJsonWithAuthToken reach the
	 * caller unchanged, and only a non-200 reply is turned into AgentException. The body holds the
	 * mount configuration, optional PITR, one variables section per destination type, advanced
	 * parameters, SSH and preserve settings.
	 */
	public void sendStartVDBToDstAgent(Agent agent, SourceDatabase sourceDatabase, Vdb vdb, Volume volume,
			DstDBHome dstDBHome, String authToken, String zfsIp,
			List<VolumeAdvancedParameter> advancedParameters, boolean theSameHost, StartVdbRequest vdbRequest)
			throws AgentException {
		logger.debug("sendStartVDBToDstAgent {}, {}, {}, {}, {}, authToken = ''{}'', zfsIp = ''{}''", agent,
				sourceDatabase, vdb, volume, dstDBHome, "***", zfsIp);

		String giStartUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration)
				+ (!agent.isCloudAgent() ? "/vdb/start" : "/targets/vdb/start");

		// A non-blank dstPathSuffix replaces the last path segment of the volume's target path.
		// For example, target "/pool/gi/img1" with suffix "vdb7" gives "/pool/gi/vdb7". A target
		// without any "/" gives just the suffix, because lastIndexOf returns -1 and substring(0,
		// 0) is empty.
		String targetPath = StringUtils.isBlank(vdb.getDstPathSuffix()) ? volume.getTargetPath()
				: volume.getTargetPath().substring(0, volume.getTargetPath().lastIndexOf("/") + 1)
						+ vdb.getDstPathSuffix();

		// request body
		ObjectNode requestBody = mapper.createObjectNode();
		// The VDB id goes under "volumeId" for a cloud agent and under "vdbId" otherwise.
		requestBody.put(agent.isCloudAgent() ? "volumeId" : "vdbId", vdb.getId());
		requestBody.put("theSameHost", theSameHost);

		// mount configuration
		ObjectNode mountConfiguration = mapper.createObjectNode()
				.put("ip", null != zfsIp ? zfsIp : Utils.getLocalHostIpAddress())
				.put("source", volume.getSourcePath()).put("target", targetPath)
				.put("vdbType", dstDBHome.getType().name())
				.put("racInstances",
						dstDBHome.getRacInstances() == null ? ""
								: String.join(", ", dstDBHome.getRacInstances()))
				.put("mountOpt", agent.getMountOpt());

		// With dNFS enabled, the agent also receives its own host as ownHost.
		if (vdb.isDnfsEnabled()) {
			mountConfiguration.put("ownHost", agent.getHost());
		}

		if (StringUtils.isNotBlank(sourceDatabase.getStorageType())) {
			mountConfiguration.put("storageType", sourceDatabase.getStorageType());
			if (StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {
				// For a VDB the iqn comes from the volume, while storageType and the credentials
				// come from the source database.
				mountConfiguration.put("iqn", volume.getIqn());
			}
		}

		if (StringUtils.isNotBlank(sourceDatabase.getStorageUser())
				&& StringUtils.isNotBlank(sourceDatabase.getStoragePassword())) {
			mountConfiguration.put("storageUser", sourceDatabase.getStorageUser());
			mountConfiguration.put("storagePassword", sourceDatabase.getStoragePassword());
		}

		requestBody.set("mountConfiguration", mountConfiguration);

		// PITR is sent only when the request names a point in time and the source has an archive
		// source. Both values are then sent together.
		if (vdbRequest.getOraclePitrParameters() != null
				&& StringUtils.isNotBlank(vdbRequest.getOraclePitrParameters().getVdbPitrTime())
				&& sourceDatabase.getOraclePitrParameters() != null
				&& StringUtils.isNotBlank(sourceDatabase.getOraclePitrParameters().getArchiveSource())) {
			requestBody.set("oraclePitrParameters",
					mapper.createObjectNode()
							.put("archiveSource", sourceDatabase.getOraclePitrParameters().getArchiveSource())
							.put("vdbPitrTime", vdbRequest.getOraclePitrParameters().getVdbPitrTime()));
		}

		// One variables section is built per destination home type. A type outside these four
		// cases throws UnsupportedOperationException before anything is sent.
		switch (dstDBHome.getType()) {
		case ORACLE:
			// The Oracle section mixes values from the destination home (home dir, OS user), the
			// VDB (SID, dNFS), the source (user, new password) and the start request (parallelism
			// and datafile rename pair).
			requestBody.set("oracleVariables", mapper.createObjectNode().put("oracleHome", dstDBHome.getDbHomeDir())
					.put("oracleDstSid", vdb.getDbSid()).put("dbUser", sourceDatabase.getDbUser())
					.put("newDbPassword", sourceDatabase.getNewDbPassword()).put("osUser", dstDBHome.getOsUser())
					.put("parallelProcesses", vdbRequest.getParallelProcesses())
					.put("datafileRenameFrom", vdbRequest.getDatafileRenameFrom())
					.put("datafileRenameTo", vdbRequest.getDatafileRenameTo())
					.put("dnfsEnabled", vdb.isDnfsEnabled()));
			break;

		case POSTGRES:
			// For PG native backup the user comes from the source-side parameters and the password
			// from the staging-side vdbPassword. Every other Postgres source uses the source
			// database's user and new password. osGroup is set to the OS user in both cases.
			if (SourceDatabaseType.PG_GI_NATIVE_BACKUP.name().equals(sourceDatabase.getType())) {
				PgNativeBackupParameters pgNativeBackupParameters = sourceDatabase.getPgNativeBackupParameters();
				requestBody.set("postgresVariables", mapper.createObjectNode().put("dbHomeDir", dstDBHome.getDbHomeDir())
						.put("clusterName", vdb.getDbSid())
						.put("dbUser", pgNativeBackupParameters.getSourceDbParameters().getDbUser())
						.put("newDbPassword", pgNativeBackupParameters.getStagingDbParameters().getVdbPassword())
						.put("osUser", dstDBHome.getOsUser()).put("osGroup", dstDBHome.getOsUser())
						.put("dbVersion", Utils.getMajorVersion(dstDBHome.getVersion())).put("port", vdb.getDbPort()));

			} else {
				requestBody.set("postgresVariables", mapper.createObjectNode().put("dbHomeDir", dstDBHome.getDbHomeDir())
						.put("clusterName", vdb.getDbSid()).put("dbUser", sourceDatabase.getDbUser())
						.put("newDbPassword", sourceDatabase.getNewDbPassword()).put("osUser", dstDBHome.getOsUser())
						.put("osGroup", dstDBHome.getOsUser())
						.put("dbVersion", Utils.getMajorVersion(dstDBHome.getVersion())).put("port", vdb.getDbPort()));
			}
			break;

		case MYSQL:
			// A MySQL source that is not RDS_MYSQL_GI needs xtra-backup parameters. The port is
			// taken from the start request and the binaries path from the destination home.
			if (!sourceDatabase.getType().equals(SourceDatabaseType.RDS_MYSQL_GI.name())){
				requestBody.set("mysqlXtraBackupParameters", mapper.createObjectNode().put("mysqlBinariesPath", dstDBHome.getDbHomeDir())
						.put("osUser", dstDBHome.getOsUser()).put("host", dstDBHome.getHost()).put("port", vdbRequest.getDbPort())
						.put("dbUser", sourceDatabase.getMysqlXtraBackupParameters().getUser())
						.put("giPassword", sourceDatabase.getMysqlXtraBackupParameters().getPassword())
						.put("vdbPassword", sourceDatabase.getMysqlXtraBackupParameters().getVdbPassword())
						.put("pxbBinariesPath", sourceDatabase.getMysqlXtraBackupParameters().getPxbBinariesPath())
						.put("useMemory", sourceDatabase.getMysqlXtraBackupParameters().getUseMemory()));}
			else {
				// These two setters change the caller's SourceDatabase: its RDS parameters keep
				// the VDB port and the destination host after this call returns.
				sourceDatabase.getMysqlRdsParameters().setPort(vdb.getDbPort());
				sourceDatabase.getMysqlRdsParameters().setHost(dstDBHome.getHost());
				addMysqlRdsParameters(sourceDatabase.getMysqlRdsParameters(),requestBody);
			}
			break;

		case MSSQL:
			// databaseName comes from the start request's dbSid, while the stop request takes it
			// from the VDB. Credentials come from the destination home.
			requestBody.set("msSqlVariables",
					mapper.createObjectNode()
							.put("databaseName", vdbRequest.getDbSid())
							.put("instanceName", dstDBHome.getInstanceName())
							.put("dbUser", dstDBHome.getDbUser())
							.put("newDbPassword", dstDBHome.getDbPassword())
							.put("dbVersion", Utils.getMajorVersion(dstDBHome.getVersion())));
			break;

		default:
			throw new UnsupportedOperationException();
		}

		// Advanced parameters are attached for every destination type when the list is not empty
		// per Utils.isEmpty.
		if (!Utils.isEmpty(advancedParameters)) {
			requestBody.set("advancedParams", convertAdvancedParamsToArrayNode(advancedParameters));
		}

		if (agent.isCloudAgent()) {
			CloudAgent cloudAgent = (CloudAgent) agent;
			requestBody.set("sshParameters", mapper.createObjectNode().put("host", cloudAgent.getHost())
					.put("port", cloudAgent.getPort()).put("user", cloudAgent.getSsh().getUsername()).put("privateKey",
							Base64.getEncoder().encodeToString(cloudAgent.getSsh().getKey().getBytes())));
		}
		// Adds preserveDbObjects only when refresh metadata is present, the type is ORACLE or
		// MSSQL, and a store volume path is set.
		populateWithPreserveDbObjects(requestBody, vdbRequest.getVdbRefreshMetadata(), dstDBHome.getType());

		HttpResponse<JsonNode> response = postJsonWithAuthToken(giStartUrl, authToken, requestBody);
		if (response.getStatus() != 200) {
			// A reply body containing "near index" is reported as an invalid password instead of
			// the raw body.
			if (Objects.nonNull(response.getBody()) && Objects.nonNull(response.getBody().toString())
					&& response.getBody().toString().contains("near index")) {
				throw new AgentException("The VDB fails with error: Invalid password specified");
			}
			// The raw body goes through String.valueOf, so a null body prints as "null" rather
			// than failing.
			throw new AgentException(MessageFormat.format(
					"DST-Agent ''{0}:{1,number,#}'' failed to start VDB. Response code: {2}, response message: {3}",
					agent.getHost(), agent.getPort(), response.getStatus(), String.valueOf(response.getBody())));
		}
	}

    /**
     * Adds a preserveDbObjects section describing which schemas and tables to carry across a VDB
     * refresh. It stays silent when the metadata is null and only logs a warning for other types
     * or a blank volume path, so the request still goes out without the section.
     */
    private void populateWithPreserveDbObjects(ObjectNode requestBody, VdbRefreshMetadata vdbRefreshMetadata, VdbType vdbType) {
        if (vdbRefreshMetadata != null) {
            if (vdbType != VdbType.MSSQL && vdbType != VdbType.ORACLE) {
                logger.warn("Preserve DB objects currently works only for MSSQL and ORACLE");
            } else {
                String volumeSourcePath = vdbRefreshMetadata.getStoreVolumeSourcePath();
                if (StringUtils.isBlank(volumeSourcePath)) {
                    logger.warn("Store volume source path is blank, hence nothing to do with data export/import during VDB refresh");
                } else {
                    // Both lists are normalized by createArrayNodeFromCommaSeparatedString, so a
                    // null or blank string becomes an empty JSON array, never null.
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

    /**
     * Produces [{"name":..., "value":...}, ...] in list order, one object per parameter, with no
     * merging of duplicate names.
     */
    private ArrayNode convertAdvancedParamsToArrayNode(List<VolumeAdvancedParameter> advancedParameters) {
        ArrayNode arrayNode = mapper.createArrayNode();
        for (VolumeAdvancedParameter advancedParameter : advancedParameters) {
            arrayNode.add(mapper.createObjectNode()
                    .put("name", advancedParameter.getName())
                    .put("value", advancedParameter.getValue()));
        }
        return arrayNode;
    }

    /**
     * Only each PDB's name is sent, in list order, as {"pdbName": ...}.
     */
    private ArrayNode convertOraclePdbParametersToArrayNode(List<OraclePdb> oraclePdbParameters) {
        ArrayNode arrayNode = mapper.createArrayNode();
        for (OraclePdb pdb : oraclePdbParameters) {
            arrayNode.add(mapper.createObjectNode()
                    .put("pdbName", pdb.getPdbName())
            );
        }
        return arrayNode;
    }

    /**
     * Normal VDB stop. The refresh metadata is passed through, so a stop that is part of a refresh
     * can ask the agent to preserve objects.
     */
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

    /**
     * Forced VDB stop. No refresh metadata is passed, so the forced request never carries
     * preserveDbObjects.
     */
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

    /**
     * Shared by the normal and forced VDB stops. Both build the same body and differ only in
     * endpoint and preserve settings. The reply's "status" becomes the returned
     * AgentProcessStatus, as in sendStopToGiAgent.
     */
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
        // RAC-to-RAC stops get 3000000, ten times the usual 300000 value, to allow for stopping
        // several instances.
        int currentStopTimeout = dstDBHome.isRacToRacExecution() ? 3000000 : 300000;
        ObjectNode requestBody = null;
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(currentStopTimeout)) {
            String endpointName = forceStop ? "/vdb/forceStop" : "/vdb/stop";
            // Cloud agents get the same endpoint under "/targets", so a forced stop posts to
            // "/targets/vdb/forceStop".
            String uri = !agent.isCloudAgent() ? endpointName : "/targets".concat(endpointName);
            String stopUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + uri;
            // Same suffix rule as the start request, so stop and start address the same target
            // path.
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
                // Unlike the start request, iqn is added only when the volume actually has one, so
                // a blank iqn is left out instead of being sent empty.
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

            // Same per-type switch as the start request, with smaller Oracle and MSSQL sections. A
            // type outside the four cases throws UnsupportedOperationException, which the catch
            // below wraps into AccServerException.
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
                    // The PG native and generic Postgres branches send the same keys as the start
                    // request, so the agent can find the cluster by name and port.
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
                                        .put("port", vdb.getDbPort()));
                    }
                    break;
                case MSSQL:
                    // databaseName comes from the VDB's SID, not from a request object as at
                    // start.
                    requestBody.set("msSqlVariables",
                            mapper.createObjectNode()
                                    .put("databaseName", vdb.getDbSid())
                                    .put("instanceName", dstDBHome.getInstanceName())
                                    .put("dbUser", dstDBHome.getDbUser())
                                    .put("newDbPassword", dstDBHome.getDbPassword())
                                    .put("dbVersion", Utils.getMajorVersion(dstDBHome.getVersion())));
                    break;
                case MYSQL:
                    // Only the port is overwritten on the caller's RDS parameters here; the start
                    // request also overwrites the host.
                    if (sourceDatabase.getType().equals(SourceDatabaseType.RDS_MYSQL_GI.name())) {
                        sourceDatabase.getMysqlRdsParameters().setPort(vdb.getDbPort());
                        addMysqlRdsParameters(sourceDatabase.getMysqlRdsParameters(), requestBody);
                    } else {
                        // The xtra-backup section takes its binary paths and OS user from the
                        // destination home and its credentials from the source.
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

            // Null metadata, as in the forced stop, makes this call a no-op.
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

            // As in the GI stop, an unknown or missing status value throws, and the catch below
            // turns that into AccServerException.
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

    /**
     * Splits on commas, upper-cases each part, then deduplicates and sorts through a TreeSet. For
     * example "hr,Sales,HR" gives ["HR","SALES"]. Parts are not trimmed, so "a, b" gives ["
     * B","A"], because a leading space sorts before letters. A null or blank string gives an empty
     * array.
     */
    private ArrayNode createArrayNodeFromCommaSeparatedString(String commaSeparatedString) {
        ArrayNode arrayNode = mapper.createArrayNode();
        if (StringUtils.isNotBlank(commaSeparatedString)) {
            Arrays.stream(commaSeparatedString.split(",")).map(String::toUpperCase)
                    .collect(Collectors.toCollection(TreeSet::new)).forEach(arrayNode::add);
        }
        return arrayNode;
    }

    /**
     * Polls a destination or cloud agent for one VDB's state and maps the reply onto
     * AgentProcessStatusResponse. The path is "/vdb/status/" or "/targets/status/" followed by the
     * VDB id.
     */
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
            // The same acceptance rule as the GI status poll: a code of at least 200 plus a
            // "status" field. This error text quotes the status text, not the body.
            if (response.getStatus() < 200 || !response.getBody().getObject().has("status")) {
                logger.warn("DST-Agent fetch status error, response is: ''{}'', status: {}", response.getBody(), response.getStatus());
                throw new AccServerException(MessageFormat.format("DST-Agent at {0}:{1} ''/vdb/status'' response is: {2}, {3} ",
                        agent.getHost(), agent.getPort(), response.getStatus(), response.getStatusText()));
            }
            return mapper.readValue(response.getBody().toString(), AgentProcessStatusResponse.class);
        } catch (Exception e) {
            logger.error(e.getMessage());
            // Every failure, including the one above, is logged by message and rethrown with the
            // message only.
            throw new AccServerException(e.getMessage());
        }
    }

    /**
     * Asks an agent to test a database connection with the given credentials and returns the
     * parsed result. A fresh token is fetched for each call. A non-200 reply becomes an
     * AgentException; other failures are wrapped with the request appended.
     */
    public TestDbConnectionResponse testDbConnectionOnAgent(Agent agent, DatabaseConnectionDetails connectionDetails) throws AgentException, AccServerException {
        ObjectNode requestBody = null;
        try {
            String requestUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration).concat("/db/testDbConnection");
            requestBody = mapper.createObjectNode();
            requestBody.put("port", connectionDetails.getPort());
            requestBody.put("username", connectionDetails.getUsername());
            requestBody.put("password", connectionDetails.getPassword());
            requestBody.put("service", connectionDetails.getService());
            // host is sent only when a target host is given, so without it the agent decides which
            // host to use.
            if (StringUtils.isNotBlank(connectionDetails.getTargetHost())) {
                requestBody.put("host", connectionDetails.getTargetHost());
            }
            logger.info("Requesting test db connection endpoint on the GI-Agent");
            // A failed login raises AccServerException from getAuthTokenForAgent, which is wrapped
            // again by the generic catch below.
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

    /**
     * Posts a JSON body with a bearer token and returns the raw response without checking the
     * code; every caller does its own status check. The instance opened here is closed on return,
     * after the response has been read. Debug logging prints the request body as it is.
     */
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

    /**
     * Posts a caller-built body to ".../db/dbTimestamp" and returns the reply's "timestamp" field
     * as a java.sql.Timestamp. There is no catch, so transport errors, a non-200 reply and a bad
     * timestamp format all reach the caller directly.
     */
    public Timestamp sendDBTimestampRequestToAgent(Agent agent, ObjectNode objectNode, String authToken) {
        logger.debug("sendDBTimestampRequestToAgent objectNode = ''{}''", objectNode);
        // concat("/db/") followed by "dbTimestamp" yields ".../db/dbTimestamp".
        String endPointUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration).concat("/db/") + "dbTimestamp";
        // 30000 with no retries, so a slow or missing agent fails once and quickly.
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(30000)) {
            HttpResponse<JsonNode> response = uniREST.post(endPointUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(objectNode.toPrettyString()).asJson();
            // The body object is read before the status check, so an error reply must still be a
            // JSON object.
            final JSONObject responseBody = response.getBody().getObject();
            if (response.getStatus() != 200) {
                throw new AccServerException(getErrorFromResponse(response));
            }
            // Timestamp.valueOf requires "yyyy-[m]m-[d]d hh:mm:ss[.f...]"; any other format throws
            // IllegalArgumentException.
            return Timestamp.valueOf(responseBody.getString("timestamp"));
        }
    }


    /**
     * Asks an agent for the size of a source database and returns the reply's "size" as a long.
     * The whole SourceDatabase is serialized as the base body, and SSH, xtra-backup or PG native
     * sections are added on top. A non-200 reply becomes DbSizeThrirdPartyLibException; transport
     * errors pass through unchanged.
     */
    public long sendDbSizeRequestToAgent(Agent agent, SourceDatabase sourceDatabase, String authToken) throws DbSizeThrirdPartyLibException {

        logger.debug("sendDbSizeRequestToAgent sourceDatabase = ''{}''", sourceDatabase);
        final String endPointUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration).concat("/db/") + "dbSize";

        // valueToTree serializes every property the mapper sees on SourceDatabase. The set calls
        // below replace any same-named keys from that serialization.
        ObjectNode objectNode = mapper.valueToTree(sourceDatabase);
        
        if (agent.isCloudAgent()) {
            CloudAgent cloudAgent = (CloudAgent) agent;
            objectNode.set("sshParameters", mapper.createObjectNode().
                    put("host",cloudAgent.getHost()).
                    put("port",cloudAgent.getPort()).
                    put("user", cloudAgent.getSsh().getUsername()).
                    put("privateKey",
                            Base64.getEncoder().encodeToString(cloudAgent.getSsh().getKey().getBytes())));
        }
        // For xtra-backup sources the section is rebuilt so that it carries dbUser and osUser
        // under the key names the agent reads.
        if (SourceDatabaseType.MYSQL_GI_XTRA_BACKUP.name().equals(sourceDatabase.getType())) {
            objectNode.set("mysqlXtraBackupParameters", mapper.createObjectNode().
                    put("dbUser",sourceDatabase.getMysqlXtraBackupParameters().getUser()).
                    put("osUser",sourceDatabase.getOsUser()).
                    put("password", sourceDatabase.getMysqlXtraBackupParameters().getPassword()).
                    put("host", sourceDatabase.getMysqlXtraBackupParameters().getHost()).
                    put("port", sourceDatabase.getMysqlXtraBackupParameters().getPort()).
                    put("mysqlBinariesPath", sourceDatabase.getMysqlXtraBackupParameters().getMysqlBinariesPath()).
                    put("pxbBinariesPath", sourceDatabase.getMysqlXtraBackupParameters().getPxbBinariesPath()).
                    put("useMemory", sourceDatabase.getMysqlXtraBackupParameters().getUseMemory())
            );
        }
        if (SourceDatabaseType.PG_GI_NATIVE_BACKUP.name().equals(sourceDatabase.getType())) {
            PgNativeBackupParameters parameters = sourceDatabase.getPgNativeBackupParameters();
            populatePostgresNativeBackupObjectNode(parameters, objectNode);
        }

        // 30_000 with no retries, the same as the timestamp request.
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(30_000)) {
            final HttpResponse<JsonNode> response =
                    uniREST.
                            post(endPointUrl).
                            header("Accept", "application/json").
                            header("Authorization", "Bearer " + authToken).
                            header("Content-Type", "application/json").
                            body(objectNode.toPrettyString()).
                            asJson();
            final JSONObject responseBody = response.getBody().getObject();
            if (response.getStatus() != 200) {
                throw new DbSizeThrirdPartyLibException(getErrorFromResponse(response));
            }
            // getLong fails when "size" is missing, and that failure propagates as it is.
            return responseBody.getLong("size");
        }
    }

    /**
     * Asks an agent for the schema metadata of a VDB (when the agent is a DstAgent) or of a source
     * database (any other agent), and returns the list of DbDefinition. The connection details are
     * chosen per database type. The null checks throw before the try, while every later failure,
     * the non-200 one included, is wrapped in AccServerException.
     */
    public List<DbDefinition> sendDbMetadataRequestToAgentAndGetResults(Agent agent, String authToken,
                                                                        SourceDatabase sourceDatabase,
                                                                        DstDBHome dstDBHome,
                                                                        Vdb vdb) {
        logger.debug("sendDbMetadataRequestToAgentAndGetResults sourceDatabase = ''{}''", sourceDatabase);
        final String endPointUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration).concat("/db/") + "dbMetadata";
        ObjectNode requestBody;

        // A destination agent describes the VDB it runs, so the VDB and its home are required and
        // the source only supplies credentials.
        if (agent instanceof DstAgent) {
            if (dstDBHome == null) {
                throw new AccServerException("DstDBHome cannot be empty");
            }
            if (vdb == null) {
                throw new AccServerException("VDB cannot be empty");
            }
            requestBody = mapper.createObjectNode();
            requestBody.put("name", vdb.getName());
            requestBody.put("id", vdb.getId());
            switch (dstDBHome.getType()) {
                case POSTGRES:
                    // Postgres VDBs are reached on localhost at the VDB port and database SID,
                    // with the source user and its new password.
                    requestBody.put("dbType", DatabaseTypeMasking.POSTGRESQL.name());
                    requestBody.set("dbParameters", mapper.createObjectNode().
                            put("host", "localhost").
                            put("port", vdb.getDbPort()).
                            put("dbName", vdb.getDbSid()).
                            put("username", sourceDatabase.getDbUser()).
                            put("password", sourceDatabase.getNewDbPassword()));
                    break;
                case MSSQL:
                    requestBody.put("dbType", DatabaseTypeMasking.MSSQL.name());
                    // MSSQL VDBs use the full instance name from DBUtils as host, with credentials
                    // from the destination home.
                    requestBody.set("dbParameters", mapper.createObjectNode().
                            put("host", DBUtils.getFullInstanceName(dstDBHome.getInstanceName())).
                            put("port", vdb.getDbPort()).
                            put("dbName", vdb.getDbSid()).
                            put("username", dstDBHome.getDbUser()).
                            put("password", dstDBHome.getDbPassword()));
                    break;
                case ORACLE:
                    String username = sourceDatabase.getDbUser();
                    String password = sourceDatabase.getNewDbPassword();
                    // RDS Oracle sources use the RDS user and password. A GI_RMAN_STANDBY source
                    // uses the fixed user "system" with the new password. Other Oracle sources use
                    // the source user and new password. The host is the agent's host and the port
                    // comes from the destination home.
                    if(SourceDatabaseType.RDS_ORA_GI_RMAN == SourceDatabaseType.valueOf(sourceDatabase.getType())) {
                        username = sourceDatabase.getOracleRdsParameters().getUser();
                        password = sourceDatabase.getOracleRdsParameters().getPassword();
                    }
                    else if(SourceDatabaseType.GI_RMAN_STANDBY == SourceDatabaseType.valueOf(sourceDatabase.getType())) {
                        username = "system";
                    }
                    requestBody.put("dbType", DatabaseTypeMasking.ORACLE.name());
                    requestBody.set("dbParameters", mapper.createObjectNode().
                            put("host", agent.getHost()).
                            put("port", dstDBHome.getDbPort()).
                            put("dbName", vdb.getDbSid()).
                            put("username", username).
                            put("password", password));
                    break;
                case MYSQL:
                    requestBody.put("dbType", DatabaseTypeMasking.MYSQL.name());

                    // Xtra-backup VDBs log in with a fixed user name and the xtra-backup
                    // vdbPassword. RDS VDBs use the RDS dbUser and vdbPassword. Both send an empty
                    // dbName and localhost.
                    if (!sourceDatabase.getType().equals(SourceDatabaseType.RDS_MYSQL_GI.name())) {
                        requestBody.set("dbParameters", mapper.createObjectNode().
                                put("host", "localhost").
                                put("port", vdb.getDbPort()).
                                put("dbName", "").
                                put("username", "valnetra").
                                put("password", sourceDatabase.getMysqlXtraBackupParameters().getVdbPassword()));
                    }
                    else {
                        requestBody.set("dbParameters", mapper.createObjectNode().
                                put("host", "localhost").
                                put("port", vdb.getDbPort()).
                                put("dbName", "").
                                put("username", sourceDatabase.getMysqlRdsParameters().getDbUser()).
                                put("password", sourceDatabase.getMysqlRdsParameters().getVdbPassword()));
                    }
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        } else {
            if (sourceDatabase == null) {
                throw new AccServerException("SourceDatabase cannot be empty");
            }
            requestBody = mapper.createObjectNode();
            requestBody.put("name", sourceDatabase.getName());
            requestBody.put("id", sourceDatabase.getId());
            // valueOf throws for a type name outside the enum, which happens before the try and
            // reaches the caller directly.
            SourceDatabaseType sourceDatabaseType = SourceDatabaseType.valueOf(sourceDatabase.getType());
            switch (sourceDatabaseType) {
                case PG_GI_LIVE:
                    requestBody.put("dbType", DatabaseTypeMasking.POSTGRESQL.name());
                    requestBody.set("dbParameters", mapper.createObjectNode().
                            put("host", "0.0.0.0").
                            put("port", sourceDatabase.getDbPort()).
                            put("dbName", "").
                            put("username", sourceDatabase.getDbUser()).
                            put("password", sourceDatabase.getDbPassword()));
                    break;

                case MYSQL_GI_XTRA_BACKUP:
                    requestBody.put("dbType", DatabaseTypeMasking.MYSQL.name());
                    requestBody.set("dbParameters", mapper.createObjectNode().
                            put("host", "localhost").
                            put("port", sourceDatabase.getMysqlXtraBackupParameters().getPort()).
                            put("dbName", "").
                            put("username", sourceDatabase.getMysqlXtraBackupParameters().getUser()).
                            put("password", sourceDatabase.getMysqlXtraBackupParameters().getPassword()));
                    break;
                // RDS MySQL names its database from the master connectivity parameters, which must
                // therefore be set.
                case RDS_MYSQL_GI:
                    requestBody.put("dbType", DatabaseTypeMasking.MYSQL.name());
                    requestBody.set("dbParameters", mapper.createObjectNode().
                            put("host", "localhost").
                            put("port", sourceDatabase.getMysqlRdsParameters().getPort()).
                            put("dbName", sourceDatabase.getMysqlRdsParameters().getMasterConnectivityParameters().getDbName()).
                            put("username", sourceDatabase.getMysqlRdsParameters().getDbUser()).
                            put("password", sourceDatabase.getMysqlRdsParameters().getDbPassword()));
                    break;
                case MSSQL_GI_LIVE:
                    requestBody.put("dbType", DatabaseTypeMasking.MSSQL.name());
                    requestBody.set("dbParameters", mapper.createObjectNode().
                            put("host", DBUtils.getFullInstanceName(sourceDatabase.getInstanceName())).
                            // The dbName is taken from sourceDbName when it is set, otherwise from dbSid
                            put("dbName", StringUtils.isNotBlank(sourceDatabase.getSourceDbName()) ?
                                    sourceDatabase.getSourceDbName() : sourceDatabase.getDbSid()).
                            put("username", sourceDatabase.getDbUser()).
                            put("password", sourceDatabase.getDbPassword()));
                    break;
                case MSSQL_GI_NATIVE_BACKUP:
                    requestBody.put("dbType", DatabaseTypeMasking.MSSQL.name());
                    requestBody.set("dbParameters", mapper.createObjectNode().
                            put("host", DBUtils.getFullInstanceName(sourceDatabase.getInstanceName())).
                            // The dbName is taken from sourceDbName when it is set, otherwise from dbSid
                            put("dbName", StringUtils.isNotBlank(sourceDatabase.getSourceDbName()) ?
                                    sourceDatabase.getSourceDbName() : sourceDatabase.getDbSid()).
                            put("username", sourceDatabase.getDbUser()).
                            put("password", sourceDatabase.getDbPassword()));
                    break;
                // RDS MSSQL connects straight to the RDS endpoint with the RDS credentials, not
                // through a local instance.
                case RDS_MSSQL_GI_BACKUP:
                    requestBody.put("dbType", DatabaseTypeMasking.MSSQL.name());
                    requestBody.set("dbParameters", mapper.createObjectNode().
                            put("host", sourceDatabase.getMssqlRdsParameters().getEndpoint()).
                            put("port", sourceDatabase.getMssqlRdsParameters().getPort()).
                            put("dbName", sourceDatabase.getMssqlRdsParameters().getDatabaseName()).
                            put("username", sourceDatabase.getMssqlRdsParameters().getUser()).
                            put("password", sourceDatabase.getMssqlRdsParameters().getPassword()));
                    break;
                case RDS_ORA_GI_RMAN:
                    requestBody.put("dbType", DatabaseTypeMasking.ORACLE.name());
                    requestBody.set("dbParameters", mapper.createObjectNode().
                            put("host", sourceDatabase.getOracleRdsParameters().getHostname()).
                            put("port", sourceDatabase.getOracleRdsParameters().getPort()).
                            put("dbName", sourceDatabase.getOracleRdsParameters().getServiceName()).
                            put("username", sourceDatabase.getOracleRdsParameters().getUser()).
                            put("password", sourceDatabase.getOracleRdsParameters().getPassword()));
                    break;
                // Any other source type maps to a generic type through
                // SourceDatabaseType.toGenericDatabaseType and uses the database service as
                // dbName.
                default:
                    requestBody.put("dbType", SourceDatabaseType.toGenericDatabaseType(sourceDatabaseType).name());
                    requestBody.set("dbParameters", mapper.createObjectNode().
                            put("host", "0.0.0.0").
                            put("port", sourceDatabase.getDbPort()).
                            put("dbName", sourceDatabase.getDbService()).
                            put("username", sourceDatabase.getDbUser()).
                            put("password", sourceDatabase.getDbPassword()));
            }
        }

        // 30 * 60_000 is 1800000, thirty times the 60000 value used elsewhere, because collecting
        // metadata can take much longer than a plain check.
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(30 * 60_000)) {
            final HttpResponse<JsonNode> response =
                    uniREST.
                            post(endPointUrl).
                            header("Accept", "application/json").
                            header("Authorization", "Bearer " + authToken).
                            header("Content-Type", "application/json").
                            body(requestBody.toPrettyString()).
                            asJson();
            if (response.getStatus() != 200) {
                throw new DbSizeThrirdPartyLibException(getErrorFromResponse(response));
            }
            // The anonymous TypeReference keeps the List<DbDefinition> element type for Jackson at
            // runtime.
            return mapper.readValue(response.getBody().toString(), new TypeReference<List<DbDefinition>>() {
            });
        } catch (Exception e) {
            logger.error("Exception in sendDbMetadataRequestToAgentAndGetResults", e);
            throw new AccServerException(e);
        }
    }

    /**
     * Asks an agent whether block change tracking is enabled for the source and returns the
     * reply's "enabled" boolean. The body is the serialized SourceDatabase plus an SSH section for
     * cloud agents. Failures propagate without wrapping.
     */
    public boolean sendBlockChangeTrackingStateRequestToAgent(Agent agent, SourceDatabase sourceDatabase, String authToken)  {

        logger.debug("sendBlockChangeTrackingStateRequestToAgent sourceDatabase = ''{}''", sourceDatabase);
        final String endPointUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration).concat("/db/") + "blockChangeTracking/state";

        ObjectNode objectNode = mapper.valueToTree(sourceDatabase);

        if (agent.isCloudAgent()) {
            CloudAgent cloudAgent = (CloudAgent) agent;
            objectNode.set("sshParameters", mapper.createObjectNode().
                    put("host",cloudAgent.getHost()).
                    put("port",cloudAgent.getPort()).
                    put("user", cloudAgent.getSsh().getUsername()).
                    put("privateKey",
                            Base64.getEncoder().encodeToString(cloudAgent.getSsh().getKey().getBytes())));
        }
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(30_000)) {
            final HttpResponse<JsonNode> response =
                    uniREST.
                            post(endPointUrl).
                            header("Accept", "application/json").
                            header("Authorization", "Bearer " + authToken).
                            header("Content-Type", "application/json").
                            body(objectNode.toPrettyString()).
                            asJson();
            // Read before the status check, so an error reply must still parse as a JSON object.
            final JSONObject responseBody = response.getBody().getObject();
            if (response.getStatus() != 200) {
                throw new AccServerException(getErrorFromResponse(response));
            }
            return responseBody.getBoolean("enabled");
        }

    }

    /**
     * Sends one phase of a backup command to a GI agent for the given volume and returns normally
     * only when the agent reports success. The path is built from the phase label, so a label "x"
     * posts to ".../db/xBackup". A reply fails on a non-200 code, or on a 200 whose "status" is
     * ERROR.
     */
    public void sendBackupCommandToGiAgent(String volumeId, Agent agent, SourceDatabase sourceDatabase,
                                           String authToken, LvmService.BackupPhase phase) throws Exception {

        // Checked before the try, so this reaches the caller as it is, without the request dump.
        if (sourceDatabase == null) {
            throw new AccServerException("sourceDatabase cannot be empty");
        }
        String osUser = sourceDatabase.getOsUser();
        // The database name prefers sourceDbName and falls back to dbSid, the same rule used for
        // MSSQL metadata.
        String dbSid = StringUtils.isNotBlank(sourceDatabase.getSourceDbName()) ? sourceDatabase.getSourceDbName() : sourceDatabase.getDbSid();
        String dbHomeDir = sourceDatabase.getDbHomeDir();
        // valueOf runs before the try, so an unknown type name throws IllegalArgumentException
        // straight to the caller.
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

            // One section per source type. A type not listed here throws
            // UnsupportedOperationException inside the try, where the generic catch wraps it.
            switch (sourceDatabaseType) {
                // All three Oracle GI types send the same three variables.
                case GI_LIVE:
                case GI_RMAN:
                case GI_RMAN_STANDBY:
                    requestBody.set("oracleVariables", mapper.createObjectNode()
                            .put("oracleHome", dbHomeDir)
                            .put("oracleDstSid", dbSid)
                            .put("osUser", osUser)
                    );
                    break;
                // RDS Oracle adds the AWS and RDS connection sections on top of the Oracle
                // variables, as at GI start.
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
                // All four MSSQL types send only the database and instance names.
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
                // A live Postgres source sends its credentials only when both user and password
                // are set, so a pair with one blank value sends neither.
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

            // "details" is read before the status check, so a reply without it throws here and
            // surfaces as AccServerException rather than AgentException.
            JSONObject responseBody = response.getBody().getObject();
            String agentLogs = responseBody.getString("details");

            // A 400 reply is described by its "message" field; any other failure, a 200 with ERROR
            // status included, is described by the agent's "details" log.
            if (response.getStatus() != 200
                    || AgentProcessStatus.ERROR.name().equals(responseBody.getString("status"))) {
                throw new AgentException(
                        MessageFormat.format("Agent ''{0}:{1,number,#}'' failed to call backup command. Response code: {2}, error message: {3}",
                                agent.getHost(), agent.getPort(), response.getStatus(),
                                response.getStatus() == 400 ? getErrorFromResponse(response) : agentLogs)
                );
            }
            // On success the agent's log is written at info level, so the backup steps can be seen
            // in the server log.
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

    /**
     * Sends one phase of a backup command to a destination or cloud agent for a VDB. A non-cloud
     * agent gets ".../db/<label>Backup" and a cloud agent ".../targets/vdb/<label>Backup". Success
     * and failure are judged as in sendBackupCommandToGiAgent. The dbUser and dbPassword arguments
     * matter only for Postgres.
     */
    public void sendBackupCommandToDstAgent(Agent agent, Vdb vdb, SourceDatabase sourceDatabase, DstDBHome dstDBHome, String authToken,
                                            String dbUser, String dbPassword, VdbType vdbType, LvmService.BackupPhase phase) throws Exception {
        // Both null checks run before the try, so these errors reach the caller without the
        // request dump.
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

            // The branch follows the vdbType argument, not dstDBHome.getType(). A type outside the
            // four cases throws UnsupportedOperationException inside the try.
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
                    // Xtra-backup VDBs add the snapshot lock type read from settings on each call,
                    // plus a fixed database user.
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
                    // For RDS MySQL the caller's parameters are changed before serializing: port,
                    // dbUser and host keep the VDB port, the fixed user name and the destination
                    // host after this call. A MySQL source of any other type adds no section.
                    if (sourceDatabase.getType().equals(SourceDatabaseType.RDS_MYSQL_GI.name())) {
                        sourceDatabase.getMysqlRdsParameters().setPort(vdb.getDbPort());
                        sourceDatabase.getMysqlRdsParameters().setDbUser("valnetra");
                        sourceDatabase.getMysqlRdsParameters().setHost(dstDBHome.getHost());
                        addMysqlRdsParameters(sourceDatabase.getMysqlRdsParameters(), requestBody);
                    }
                    break;
                case POSTGRES:
                    // dbVersion is the destination home's raw version string here, while the start
                    // and stop requests send Utils.getMajorVersion of it.
                    ObjectNode postgresVariablesNode = mapper.createObjectNode()
                            .put("osUser", dstDBHome.getOsUser())
                            .put("port", pgPort)
                            .put("dbVersion", dstDBHome.getVersion())
                            .put("dbHomeDir", dstDBHome.getDbHomeDir())
                            .put("clusterName", vdb.getDbSid());
                    // PG native VDBs take their user and database name from the source-side
                    // parameters and their password from the staging-side vdbPassword. Live
                    // Postgres uses the source user, its new password and the database "postgres".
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
                    // Explicit credentials override the dbUser chosen above and add dbPassword,
                    // but only when both are given. For example, dbUser "app" with a blank
                    // password leaves the earlier dbUser in place and sends no dbPassword.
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

    /**
     * Returns "" for a null body, so error messages built before the body exists end without a
     * request part. Otherwise it returns "Request: " followed by a masked deep copy, leaving the
     * original unchanged.
     */
    private String describeRequest(ObjectNode requestBody) {
        if (requestBody == null) {
            return "";
        }
        ObjectNode copy = requestBody.deepCopy();
        maskSecretFields(copy);
        return "Request: " + copy;
    }

    /**
     * Replaces with "*****" any field whose lowercased name contains "password", "secret" or
     * "privatekey", and searches the other fields of objects and arrays at every depth. A matching
     * field is replaced even when its value is an object. For example
     * {"storagePassword":"p","sshParameters":{"privateKey":"k","host":"h"}} becomes
     * {"storagePassword":"*****","sshParameters":{"privateKey":"*****","host":"h"}}.
     */
    private void maskSecretFields(com.fasterxml.jackson.databind.JsonNode node) {
        if (node == null) {
            return;
        }
        if (node.isObject()) {
            ObjectNode objectNode = (ObjectNode) node;
            List<String> names = new ArrayList<>();
            // Names are copied first, so replacing values does not disturb the field iteration.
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

    /**
     * Extracts the "message" field from a reply body for use in error texts. It returns the
     * literal text "null" when the body object is empty or has no message, and "" when reading the
     * body throws, so callers always get a string to format.
     */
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

    /**
     * Asks a GI agent whether the golden image's storage is mounted and returns the reply's
     * "status" as an AgentProcessStatus. It fetches its own token. The body is flat, with the
     * mount fields at the top level rather than under mountConfiguration.
     */
    public AgentProcessStatus getMountStatusFromGiAgent(Agent giAgent, Volume volumeGoldenImage, SourceDatabase sourceDatabase,
                                                        String zfsIp) throws AgentException, AccServerException {
        logger.debug("getMountStatusFromGiAgent {}, {}, zfsIp = ''{}''", giAgent, volumeGoldenImage, zfsIp);
        logger.trace("Call gi/mount method");
        logger.trace("  ip: ''{}''", zfsIp);
        logger.trace("  source: ''{}''", volumeGoldenImage.getSourcePath());
        logger.trace("  target: ''{}''", volumeGoldenImage.getTargetPath());

        ObjectNode requestBody = null;
        // 30000 is a tenth of the value used by most calls here, since this is a quick state
        // query.
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(30000)) {

            // ask the agent whether the GI is mounted
            String authToken = getAuthTokenForAgent(giAgent);
            String url = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration).concat("/gi/isGiMounted");

            requestBody = mapper.createObjectNode();
            requestBody.put("ip", null != zfsIp ? zfsIp : Utils.getLocalHostIpAddress());
            requestBody.put("source", volumeGoldenImage.getSourcePath());
            requestBody.put("target", volumeGoldenImage.getTargetPath());
            requestBody.put("mountOpt", giAgent.getMountOpt());
            // Same storage rules as the nested mount configurations: storageType when set, iqn
            // only for ISCSI, and credentials only as a pair.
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


  /**
   * Asks a GI agent to mount the golden image's storage. Both a non-200 reply and a 200 reply
   * whose "status" contains "ERROR" are treated as failures. The body uses the same flat layout as
   * the mount-status query.
   */
  public void sendMountToGiAgent(Agent giAgent, Volume volumeGoldenImage, SourceDatabase sourceDatabase, String authToken, String zfsIp)
      throws AgentException, AccServerException {
    logger.debug("sendMountToGiAgent {}, {}, authToken = ''{}'', zfsIp = ''{}''", giAgent, volumeGoldenImage, "***", zfsIp);

    logger.trace("Call gi/mount method");
    logger.trace("  ip: ''{}''", zfsIp);
    logger.trace("  source: ''{}''", volumeGoldenImage.getSourcePath());
    logger.trace("  target: ''{}''", volumeGoldenImage.getTargetPath());

    ObjectNode requestBody = null;

    try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300_000)) {
      String giMountUrl = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration).concat("/gi/mount");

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

      HttpResponse<JsonNode> response = uniREST
          .post(giMountUrl)
          .header("Accept", "application/json")
          .header("Authorization", "Bearer " + authToken)
          .header("Content-Type", "application/json")
          .body(requestBody.toPrettyString())
          .asJson();

      // HttpStatus.SC_OK is 200, so this is the same exact-200 rule as the other calls.
      if (response.getStatus() != HttpStatus.SC_OK) {
        throw new AgentException(MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to mount GI."
                + " Response code: {2}, response message: {3}",
            giAgent.getHost(), giAgent.getPort(), response.getStatus(),
            getErrorFromResponse(response)));
      } else {
        String respBody = response.getBody().toString();
        // The reply body is parsed again with Jackson. A reply without "status" fails on asText
        // and is reported through the generic catch.
        String status = mapper.readTree(respBody).get("status").asText();

        // contains matches any status text with ERROR in it, not only one exact value.
        if (status.contains("ERROR")) {
          // the last line of the agent's details holds the error reason
          String details = mapper.readTree(respBody).get("details").asText();
          String[] logs = details.split("\n");
          // The error reason is the last line of "details". For example "step one\nstep two\nmount
          // refused" gives "mount refused". A details text without line breaks is used whole.
          String errorReason = logs[logs.length - 1];
          throw new AgentException(MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to mount GI."
                  + " Error reason message: {2}",
              giAgent.getHost(), giAgent.getPort(), errorReason));
        }
      }

    } catch (AgentException e) {
      throw e;
    } catch (Exception e) {
      // The dump is a copy without the storagePassword key. Unlike describeRequest, no other field
      // is masked.
      throw new AccServerException(MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to mount GI."
              + " {2} {3}", giAgent.getHost(), giAgent.getPort(), e.getMessage(),
          null != requestBody ? "Request: " + requestBody.deepCopy().without("storagePassword") : ""), e);
    }
  }

  /**
   * Asks a GI agent to unmount the golden image's storage with the same flat body as the mount
   * call. Only the status code is checked; the reply body is not read.
   */
  public void sendUnmountToGiAgent(Agent giAgent, Volume volumeGoldenImage, SourceDatabase sourceDatabase, String authToken, String zfsIp)
      throws AgentException, AccServerException {
    logger.debug("sendUnmountToGiAgent {}, {}, authToken = ''{}'', zfsIp = ''{}''", giAgent, volumeGoldenImage, "***", zfsIp);


    logger.trace("Call gi/mount method");
    logger.trace("  ip: ''{}''", zfsIp);
    logger.trace("  source: ''{}''", volumeGoldenImage.getSourcePath());
    logger.trace("  target: ''{}''", volumeGoldenImage.getTargetPath());

    ObjectNode requestBody = null;

    try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300_000)) {
      String giUnmountUrl = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration).concat("/gi/unmount");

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

      HttpResponse<JsonNode> response = uniREST
                  .post(giUnmountUrl)
                  .header("Accept", "application/json")
                  .header("Authorization", "Bearer " + authToken)
                  .header("Content-Type", "application/json")
                  .body(requestBody.toPrettyString())
                  .asJson();

      if (response.getStatus() != HttpStatus.SC_OK) {
        throw new AgentException(MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to unmount GI."
                + " Response code: {2}, response message: {3}",
            giAgent.getHost(), giAgent.getPort(), response.getStatus(),
            getErrorFromResponse(response)));
      }
    } catch (AgentException e) {
      throw e;
    } catch (Exception e) {
      throw new AccServerException(MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to unmount GI."
              + " {2} {3}", giAgent.getHost(), giAgent.getPort(), e.getMessage(),
          null != requestBody ? "Request: " + requestBody.deepCopy().without("storagePassword") : ""), e);
    }
  }

  /**
   * Asks a destination agent to mount or unmount a VDB's storage at "/vdb/mount" or
   * "/vdb/unmount". There is no cloud variant of the path. With isSilent a non-200 reply is only
   * logged as a warning, so unmount clean-up can go on; otherwise it becomes an AgentException.
   * Transport errors from postJsonWithAuthToken always reach the caller.
   */
  public void sendMountOrUnmountToDSTAgent(Agent dstAgent, Vdb vdb, Volume volume, SourceDatabase sourceDatabase,
                                           DstDBHome dstDBHome, String authToken, String zfsIp, boolean isMount, boolean isSilent)
      throws AgentException {
    if (logger.isDebugEnabled()) {
      logger.debug("sendMountToDSTAgent {}, {}, {}, vdbType = ''{}'', authToken = ''{}'', zfsIp = ''{}''",
          dstAgent, vdb, volume,
          dstDBHome.getType(),
          "***", zfsIp);
    }

    String operation = isMount ? "mount" : "unmount";
    String agentUrl = UnirestUtils.buildAgentApiBaseUrl(dstAgent, configuration) + "/vdb/" + operation;
    // Same suffix rule as the VDB start and stop, so all three address the same target directory.
    String targetPath = StringUtils.isBlank(vdb.getDstPathSuffix()) ? volume.getTargetPath() :
        volume.getTargetPath().substring(0, volume.getTargetPath().lastIndexOf("/") + 1) + vdb.getDstPathSuffix();

    ObjectNode requestBody = mapper.createObjectNode();
    ObjectNode mountConfiguration = mapper.createObjectNode()
        .put("ip", null != zfsIp ? zfsIp : Utils.getLocalHostIpAddress())
        .put("source", volume.getSourcePath())
        .put("target", targetPath)
        .put("vdbType", dstDBHome.getType().name())
        .put("racInstances", dstDBHome.getRacInstances() == null ? "" : String.join(", ", dstDBHome.getRacInstances()))
        .put("mountOpt", dstAgent.getMountOpt());


    if (StringUtils.isNotBlank(sourceDatabase.getStorageType())) {
      mountConfiguration.put("storageType", sourceDatabase.getStorageType());
      if (StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {
        // The iqn comes from the source database here, while the VDB start takes it from the
        // volume.
        mountConfiguration.put("iqn", sourceDatabase.getIqn());
      }
    }
    if (StringUtils.isNotBlank(sourceDatabase.getStorageUser()) && StringUtils.isNotBlank(sourceDatabase.getStoragePassword())) {
      mountConfiguration.put("storageUser", sourceDatabase.getStorageUser());
      mountConfiguration.put("storagePassword", sourceDatabase.getStoragePassword());
    }

    requestBody.set("mountConfiguration", mountConfiguration);
    // osUser sits at the top level of this body, not inside a variables section.
    requestBody.put("osUser", dstDBHome.getOsUser());

    HttpResponse<JsonNode> response = postJsonWithAuthToken(agentUrl, authToken, requestBody);

    if (response.getStatus() != HttpStatus.SC_OK) {
      String message = MessageFormat.format("DST-Agent ''{0}:{1,number,#}'' failed to mount VDB."
              + " Response code: {2}, response message: {3}",
          dstAgent.getHost(), dstAgent.getPort(), response.getStatus(), response.getBody().toString());
      if (!isSilent) {
        throw new AgentException(message);
      } else {
        logger.warn(message);
      }
    }
  }

  /**
   * Lists MSSQL instances known to an agent. Every failure, the non-200 AgentException included,
   * ends up as an AccServerException that carries only the message. getAgentInstances calls the
   * same endpoint but lets the AgentException through.
   */
  public List<MsSqlInstanceResponse> getMsSqlInstancesByAgent(Agent agent, String authToken) throws AgentException {
    if (logger.isDebugEnabled()) {
      logger.debug("getMsSqlInstancesByAgent {}, authToken = ''{}''", agent, "***");
    }

    String url = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + "/db/mssql/instances";

    try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300_000)) {
      HttpResponse<JsonNode> response = uniREST
          .get(url)
          .header("Accept", "application/json")
          .header("Authorization", "Bearer " + authToken)
          .header("Content-Type", "application/json")
          .asJson();
      if (response.getStatus() != HttpStatus.SC_OK) {
        throw new AgentException(MessageFormat.format("Agent ''{0}:{1,number,#}'' failed to get list of MSSQL database instances."
                + " Response code: {2}, response message: {3}", agent.getHost(), agent.getPort(), response.getStatus(),
            response.getBody().toString()));
      }
      return mapper.readValue(response.getBody().toString(), new TypeReference<List<MsSqlInstanceResponse>>() {
      });
    } catch (Exception e) {
      logger.error("Exception in getMsSqlInstancesByAgent", e);
      throw new AccServerException(e.getMessage());
    }
  }

  /**
   * Logs in to the masking server and returns its "authToken". The URL is built from the request's
   * host and port, with https only for port 443.
   */
  public String getAuthTokenForMaskingClient(MaskingAuthRequest request) throws AccServerException {
    String loginUrl = getScheme(request.getPort()) + request.getHost() + ":" + request.getPort() + "/api/login";

    // 4_000 with no retries, so an unreachable masking server is reported quickly.
    try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(4_000)) {
      ObjectNode requestBody = mapper.createObjectNode();
      requestBody.put("username", request.getUsername());
      requestBody.put("password", request.getPassword());

      HttpResponse<JsonNode> response = uniREST.post(loginUrl)
          .header("Accept", "application/json")
          .header("Content-Type", "application/json")
          .body(requestBody.toString())
          .asJson();

      if (response.getStatus() < 200 || response.getStatus() >= 300) {
        com.fasterxml.jackson.databind.JsonNode jsonNode = mapper.readTree(response.getBody().toString());
        // The error shows the server's "message" when the reply has one, and the raw body
        // otherwise. A body that is not valid JSON makes readTree throw, which leads to the
        // generic branch below.
        String maskingMessage = jsonNode.has("message") ? jsonNode.get("message").asText() : response.getBody().toString();
        throw new AccServerException(
            MessageFormat.format("Can not access Masking server at ''{0}:{1}''."
                    + " Response is: {2}, {3}", request.getHost(), String.valueOf(request.getPort()),
                response.getStatus(), maskingMessage));
      }
      return mapper.readTree(response.getBody().toString()).get("authToken").asText();

    } catch (AccServerException e) {
      logger.error("error in getAuthTokenForMaskingClient", e);
      // The exception is rebuilt from the message alone, so callers see the same text without the
      // original stack.
      throw new AccServerException(e.getMessage());
    } catch (Exception e) {
      // Every other failure is reported with a fixed unreachable-host text, whatever the real
      // cause was; the cause itself is only logged.
      String msg = MessageFormat.format("Can not access Masking server at ''{0}:{1}''."
              + " Response is: {2}", request.getHost(), String.valueOf(request.getPort()),
          "No route to host (Host unreachable)");
      logger.error("error in getAuthTokenForMaskingClient", e);
      throw new AccServerException(msg);

    }

  }

  /**
   * Fetches the masking policies as a list of MaskingPolicyResponse. Every failure, the non-200
   * AgentException included, is logged and wrapped in an AccServerException whose message names
   * only the server.
   */
  public List<MaskingPolicyResponse> getMaskingPolicies(MaskingPolicyRequest request, String authToken)
      throws AgentException, AccServerException {
    String requestUrl = getScheme(request.getPort()) + request.getHost() + ":" + request.getPort() + "/api/policies";
    logger.info("Requesting to get masking policies");
    try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300_000)) {

      HttpResponse<JsonNode> response = uniREST.get(requestUrl)
          .header("Accept", "application/json")
          .header("Authorization", "Bearer " + authToken)
          .asJson();

      if (response.getStatus() != HttpStatus.SC_OK) {
        throw new AgentException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get masking policies."
                + " Response code: {2}, response message: {3}",
            request.getHost(), request.getPort(), response.getStatus(),
            getErrorFromResponse(response)));
      }

      return mapper.readValue(response.getBody().toString(), new TypeReference<List<MaskingPolicyResponse>>() {
      });
    } catch (Exception e) {
      logger.error("Exception in getMaskingPolicies", e);
      throw new AccServerException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get masking policies.",
          request.getHost(), request.getPort()), e);
    }
  }

  /**
   * Fetches the masking configurations, reads them as MaskingConfigurationOriginal and keeps three
   * fields of each: id, source environment name and version. A non-200 reply passes through as
   * AgentException.
   */
  public List<MaskingConfiguration> getMaskingConfigurations(MaskingParameters maskingParameters, String authToken)
      throws AgentException, AccServerException {
    try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300_000)) {

      String requestUrl =
          getScheme(maskingParameters.getPort()) + maskingParameters.getHost() + ":" + maskingParameters.getPort()
              + "/api/mask_config";
      logger.info("Requesting to get masking configurations");
      HttpResponse<JsonNode> response = uniREST.get(requestUrl)
          .header("Accept", "application/json")
          .header("Authorization", "Bearer " + authToken)
          .asJson();

      if (response.getStatus() != HttpStatus.SC_OK) {
        throw new AgentException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get masking configurations."
                + " Response code: {2}, response message: {3}",
            maskingParameters.getHost(), maskingParameters.getPort(), response.getStatus(),
            getErrorFromResponse(response)));
      }

      // The mapping keeps list order and copies one entry per item, with no filtering or
      // deduplication.
      return mapper.readValue(response.getBody().toString(), new TypeReference<List<MaskingConfigurationOriginal>>() {
      }).stream()
          .map(m -> new MaskingConfiguration(m.getId(), m.getSourceEnvironmentName(), m.getVersion()))
          .collect(Collectors.toList());
    } catch (AgentException e) {
      logger.error("ClientException in getMaskingConfigurations", e);
      throw e;
    } catch (Exception e) {
      logger.error("Exception in getMaskingConfigurations", e);
      throw new AccServerException(
          MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get masking configurations.",
              maskingParameters.getHost(), maskingParameters.getPort()), e);
    }
  }

  /**
   * Applies a masking configuration to a data model with a PUT and parses the reply as
   * MaskingApplyConfigurationResponse. The path puts the configuration id before the data model id
   * and ends with a fixed "/true" segment.
   */
  public MaskingApplyConfigurationResponse applyMaskingConfiguration(MaskingParameters maskingParameters,
      String dataModelId, String configurationId, String authToken) throws AgentException, AccServerException {
    try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300_000)) {

      String requestUrl = getScheme(maskingParameters.getPort()) + maskingParameters.getHost() + ":"
          + maskingParameters.getPort() + "/api/mask_config/apply/" + configurationId + "/" + dataModelId + "/true";
      logger.info("Requesting to apply masking configuration");

      HttpResponse<JsonNode> response = uniREST.put(requestUrl)
          .header("Accept", "application/json")
          .header("Authorization", "Bearer " + authToken)
          .asJson();

      if (response.getStatus() != HttpStatus.SC_OK) {
        throw new AgentException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to apply masking configuration."
                + " Response code: {2}, response message: {3}",
            maskingParameters.getHost(), maskingParameters.getPort(), response.getStatus(),
            getErrorFromResponse(response)));
      }

      return mapper.readValue(response.getBody().toString(), MaskingApplyConfigurationResponse.class);
    } catch (AgentException e) {
      logger.error("ClientException in applyMaskingConfiguration", e);
      throw e;
    } catch (Exception e) {
      logger.error("Exception in applyMaskingConfiguration", e);
      throw new AccServerException(
          MessageFormat.format("Client ''{0}:{1,number,#}'' failed to apply masking configuration.",
              maskingParameters.getHost(), maskingParameters.getPort()), e);
    }
  }

    /**
     * Registers a database as an endpoint on the masking server and parses the created item from
     * the reply. The error messages name the data source's host and port from the request, not
     * those of the masking server.
     */
    public MaskingCreateDataSourceResponse createMaskingDataSource(MaskingCreateDataSourceRequest request, MaskingParameters maskingParameters, String authToken) throws AgentException, AccServerException {
        try {

            String requestUrl = getScheme(maskingParameters.getPort()) + maskingParameters.getHost() + ":" + maskingParameters.getPort() + "/api/endpoints";

            logger.info("Requesting to createMaskingDataSource");

            ObjectNode requestBody = mapper.createObjectNode();

            requestBody.put("name", request.getName());
            // The data source type and creation type are sent by enum name, so both getters must
            // return non-null values.
            requestBody.put("dbType", request.getDataSourceType().name());
            requestBody.put("creationType", request.getCreationType().name());

            requestBody.set("dbParameters", mapper.createObjectNode()
                    .put("host", request.getHost())
                    .put("port", request.getPort())
                    .put("dbName", request.getDbName())
                    .put("username", request.getUsername())
                    .put("password", request.getPassword()));

            // Posted through postJsonWithAuthToken, which applies its own timeout and leaves the
            // status check to this method.
            HttpResponse<JsonNode> response = postJsonWithAuthToken(requestUrl, authToken, requestBody);

            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to createMaskingDataSource. Response code: {2}, response message: {3}",
                        request.getHost(), request.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }

            return mapper.readValue(response.getBody().toString(), MaskingCreateDataSourceResponse.class);


        } catch (AgentException e) {
            logger.error("ClientException in createMaskingDataSource", e);
            throw e;
        } catch (Exception e) {
            logger.error("Exception in createMaskingDataSource", e);
            throw new AccServerException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to createMaskingDataSource.", request.getHost(), request.getPort()), e);
        }
    }

    /**
     * Fetches the masking configurations that fit one environment; the environment id is appended
     * to the path as it is. A non-200 reply passes through as AgentException.
     */
    public List<MaskingConfiguration> getCompatibleMaskingConfigs(String environmentId, MaskingParameters maskingParameters, String authToken) throws AgentException, AccServerException {
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {

            String requestUrl = getScheme(maskingParameters.getPort()) + maskingParameters.getHost() + ":" + maskingParameters.getPort() + "/api/mask_config/compatible/" + environmentId;

            logger.info("Requesting to get masking compatible configurations");

            HttpResponse<JsonNode> response = uniREST.get(requestUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .asJson();

            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get masking compatible configurations. Response code: {2}, response message: {3}",
                        maskingParameters.getHost(), maskingParameters.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }

            return mapper.readValue(response.getBody().toString(), new TypeReference<List<MaskingConfiguration>>() { });

        } catch (AgentException e) {
            logger.error("ClientException in getCompatibleMaskingConfigs", e);
            throw e;
        } catch (Exception e) {
            logger.error("Exception in getCompatibleMaskingConfigs", e);
            throw new AccServerException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get masking compatible configurations.", maskingParameters.getHost(), maskingParameters.getPort()), e);
        }
    }

    /**
     * Same endpoint as getMaskingConfigurations, but the reply is parsed straight into
     * MaskingConfiguration without the three-field mapping.
     */
    public List<MaskingConfiguration> getAllMaskingConfigs(MaskingParameters maskingParameters, String authToken) throws AgentException, AccServerException {
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {

            String requestUrl = getScheme(maskingParameters.getPort()) + maskingParameters.getHost() + ":" + maskingParameters.getPort() + "/api/mask_config";

            logger.info("Requesting to get all masking configurations");

            HttpResponse<JsonNode> response = uniREST.get(requestUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .asJson();

            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get all masking configurations. Response code: {2}, response message: {3}",
                        maskingParameters.getHost(), maskingParameters.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }

            return mapper.readValue(response.getBody().toString(), new TypeReference<List<MaskingConfiguration>>() { });

        } catch (AgentException e) {
            logger.error("ClientException in getCompatibleMaskingConfigs", e);
            throw e;
        } catch (Exception e) {
            logger.error("Exception in getCompatibleMaskingConfigs", e);
            throw new AccServerException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get all masking configurations.", maskingParameters.getHost(), maskingParameters.getPort()), e);
        }
    }

    /**
     * Fetches the schemas of one masking endpoint. The path carries a literal "null" segment
     * between the endpoint id and "schemas".
     */
    public List<MaskingScheme> getMaskingSchemas(MaskingParameters maskingParameters, String id, String authToken) throws AgentException, AccServerException {
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {

            String requestUrl = getScheme(maskingParameters.getPort()) + maskingParameters.getHost() + ":" + maskingParameters.getPort() + "/api/endpoints/" + id + "/null/schemas";

            logger.info("Requesting to get masking schemas");

            HttpResponse<JsonNode> response = uniREST.get(requestUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .asJson();

            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get masking schemas. Response code: {2}, response message: {3}",
                        maskingParameters.getHost(), maskingParameters.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }

            return mapper.readValue(response.getBody().toString(), new TypeReference<List<MaskingScheme>>() { });

        } catch (AgentException e) {
            logger.error("ClientException in getMaskingSchemas", e);
            throw e;
        } catch (Exception e) {
            logger.error("Exception in getMaskingSchemas", e);
            throw new AccServerException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get masking schemas.", maskingParameters.getHost(), maskingParameters.getPort()), e);
        }
    }

    /**
     * Fetches the masking data models with brief=false, parsed as a list of MaskingEnvironment.
     */
    public List<MaskingEnvironment> getMaskingEnvironments(MaskingParameters maskingParameters, String authToken) throws AgentException, AccServerException {
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {

            String requestUrl = getScheme(maskingParameters.getPort()) + maskingParameters.getHost() + ":" + maskingParameters.getPort() + "/api/datamodels?brief=false";

            logger.info("Requesting to get masking environments");

            HttpResponse<JsonNode> response = uniREST.get(requestUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .asJson();

            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get masking environments. Response code: {2}, response message: {3}",
                        maskingParameters.getHost(), maskingParameters.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }

            return mapper.readValue(response.getBody().toString(), new TypeReference<List<MaskingEnvironment>>() { });

        } catch (AgentException e) {
            logger.error("ClientException in getMaskingEnvironments", e);
            throw e;
        } catch (Exception e) {
            logger.error("Exception in getMaskingEnvironments", e);
            throw new AccServerException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to get masking environments.", maskingParameters.getHost(), maskingParameters.getPort()), e);
        }
    }

    /**
     * Starts a data-model import job on the masking server and parses the created job from the
     * reply.
     */
    public MaskingCreateDataEnvironmentResponse createMaskingDataEnvironment(MaskingCreateDataEnvironmentRequest request, MaskingParameters maskingParameters, String authToken) throws AgentException, AccServerException {
        try {

            String requestUrl = getScheme(maskingParameters.getPort()) + maskingParameters.getHost() + ":" + maskingParameters.getPort() + "/api/jobs/datamodel/import";

            logger.info("Requesting to createMaskingDataEnvironment");

            ObjectNode requestBody = mapper.createObjectNode();

            requestBody.put("datamodelName", request.getDatamodelName());
            requestBody.put("endpointId", request.getEndpointId());
            requestBody.put("creationType", request.getCreationType().name());
            // putPOJO stores the schema objects unconverted; Jackson serializes them when the body
            // is written out.
            requestBody.putPOJO("schemas", request.getSchemas());

            HttpResponse<JsonNode> response = postJsonWithAuthToken(requestUrl, authToken, requestBody);

            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to createMaskingDataEnvironment. Response code: {2}, response message: {3}",
                        maskingParameters.getHost(), maskingParameters.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }

            return mapper.readValue(response.getBody().toString(), MaskingCreateDataEnvironmentResponse.class);


        } catch (AgentException e) {
            logger.error("ClientException in createMaskingDataEnvironment", e);
            throw e;
        } catch (Exception e) {
            logger.error("Exception in createMaskingDataSource", e);
            throw new AccServerException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to createMaskingDataEnvironment.", maskingParameters.getHost(), maskingParameters.getPort()), e);
        }
    }

    /**
     * Starts a sensitive-data search job on the masking server. A non-200 reply returns null
     * instead of throwing, so callers must check for null. Transport and parse failures are still
     * wrapped in AccServerException.
     */
    public MaskingSensitiveSearchResponse startMaskingSensitiveSearch(MaskingSensitiveSearchRequest request, MaskingParameters maskingParameters, String authToken) throws AgentException, AccServerException {
        try {

            String requestUrl = getScheme(maskingParameters.getPort()) + maskingParameters.getHost() + ":" + maskingParameters.getPort() + "/api/jobs/search";

            logger.info("Requesting to startMaskingSensitiveSearch");

            ObjectNode requestBody = mapper.createObjectNode();

            requestBody.put("autoRefresh", request.getAutoRefresh());
            requestBody.put("datamodelId", request.getDatamodelId());
            requestBody.put("incremental", request.getIncremental());
            requestBody.put("parallelProcesses", request.getParallelProcesses());

            ArrayNode policyIds = requestBody.putArray("policyIds");
            // getPolicyIds must be non-null; each id is appended in the list's order.
            request.getPolicyIds().forEach(policyIds::add);

            requestBody.put("rowsNo", request.getRowsNo());
            requestBody.put("searchDepth", request.getSearchDepth());
            // The optimization type is sent by enum name, so it must be non-null.
            requestBody.put("searchOptimizationType", request.getSearchOptimizationType().name());
            requestBody.put("maskConfigId", request.getMaskConfigId());

            HttpResponse<JsonNode> response = postJsonWithAuthToken(requestUrl, authToken, requestBody);

            if (response.getStatus() != 200) {
                return null;
            }

            return mapper.readValue(response.getBody().toString(), MaskingSensitiveSearchResponse.class);

        } catch (Exception e) {
            logger.error("Exception in startMaskingSensitiveSearch", e);
            throw new AccServerException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to startMaskingSensitiveSearch.", maskingParameters.getHost(), maskingParameters.getPort()), e);
        }
    }

    /**
     * Cancels a masking job with DELETE on "/api/jobs/" followed by the pid. A non-200 reply
     * passes through as AgentException.
     */
    public void stopMaskingJob(MaskingParameters maskingParameters, String pid, String authToken) throws AgentException, AccServerException {
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {

            String requestUrl = getScheme(maskingParameters.getPort()) + maskingParameters.getHost() + ":" + maskingParameters.getPort() + "/api/jobs/" + pid;

            logger.info("Requesting to get stop job");

            HttpResponse<JsonNode> response = uniREST.delete(requestUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .asJson();

            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to stop masking job. Response code: {2}, response message: {3}",
                        maskingParameters.getHost(), maskingParameters.getPort(), response.getStatus(), getErrorFromResponse(response)));
            }

        } catch (AgentException e) {
            logger.error("ClientException in maskingStopJob", e);
            throw e;
        } catch (Exception e) {
            logger.error("Exception in maskingStopJob", e);
            throw new AccServerException(MessageFormat.format("Client ''{0}:{1,number,#}'' failed to stop masking job.", maskingParameters.getHost(), maskingParameters.getPort()), e);
        }
    }

    /**
     * Deletes a masking data model by the id kept in VdbMaskingInfo. There is no separate
     * AgentException catch, so a non-200 reply is logged twice and reaches the caller as
     * AccServerException, with the agent message inside the text.
     */
    public void removeMaskingDatamodel(MaskingParameters maskingParameters, VdbMaskingInfo vdbMaskingInfo, String authToken) throws AgentException, AccServerException {
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {

            String requestUrl = getScheme(maskingParameters.getPort()) + maskingParameters.getHost() + ":" + maskingParameters.getPort() + "/api/datamodels/" + vdbMaskingInfo.getDataModelId();

            logger.info("Requesting to remove Masking Datamodel");

            HttpResponse<JsonNode> response = uniREST.delete(requestUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .asJson();


            if (response.getStatus() != 200) {
                String message = MessageFormat.format("Failed to remove masking datamodel from ''{0}:{1,number,#}''. Response code: {2}, response message: {3}",
                        maskingParameters.getHost(), maskingParameters.getPort(), response.getStatus(), getErrorFromResponse(response));
                logger.error("Exception in removeMaskingDatamodel: {}", message);
                throw new AgentException(message);
            }

        } catch (Exception e) {
            logger.error("Exception in removeMaskingDatamodel: {}", e.getMessage(), e);
            throw new AccServerException(MessageFormat.format("Masking application ''{0}:{1,number,#}'' failed to  remove masking datamodel: {2}", maskingParameters.getHost(), maskingParameters.getPort(), e.getMessage()), e);
        }
    }

    /**
     * Deletes a masking endpoint by the id kept in VdbMaskingInfo, with the same wrapping as
     * removeMaskingDatamodel.
     */
    public void removeMaskingEndpoint(MaskingParameters maskingParameters, VdbMaskingInfo vdbMaskingInfo, String authToken) throws AgentException, AccServerException {
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {

            String requestUrl = getScheme(maskingParameters.getPort()) + maskingParameters.getHost() + ":" + maskingParameters.getPort() + "/api/endpoints/" + vdbMaskingInfo.getEndpointId();

            logger.info("Requesting to remove masking endpoint");

            HttpResponse<JsonNode> response = uniREST.delete(requestUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .asJson();

            if (response.getStatus() != 200) {
                String message = MessageFormat.format("Failed to remove masking endpoint from ''{0}:{1,number,#}''. Response code: {2}, response message: {3}",
                        maskingParameters.getHost(), maskingParameters.getPort(), response.getStatus(), getErrorFromResponse(response));
                logger.error("Exception in removeMaskingEndpoint: {}", message);
                throw new AgentException(message);
            }

        } catch (Exception e) {
            logger.error("Exception in maskingStopJob", e);
            throw new AccServerException(MessageFormat.format("Masking application ''{0}:{1,number,#}'' failed to  remove masking endpoint: {2}", maskingParameters.getHost(), maskingParameters.getPort(), e.getMessage()), e);
        }
    }

    /**
     * Asks a GI agent to stop an MSSQL database, optionally dropping it and clearing backup tables
     * for a golden image. No reply body is read.
     */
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

            // Codes from 200 to 300 inclusive count as success here, so a 300 passes and a 301
            // fails.
            if (response.getStatus() < 200 || response.getStatus() > 300) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Connection error, response is: ''{}'', status: {}", response.getBody(), response.getStatus());
                }
                throw new AccServerException(MessageFormat.format("Agent is not valid: can not access agent at {0}:{1,number,#}. Response is: {2}, {3} ",
                        agent.getHost(), agent.getPort(), response.getStatus(), response.getStatusText()));
            }

        } catch (final AccServerException e) {
            // The agent-reported failure is logged as a warning and rethrown unchanged.
            logger.warn(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // Other failures are logged with their full stack and rethrown as AccServerException
            // with the message only.
            throw new AccServerException(e.getMessage());
        }
    }

    /**
     * Asks a GI agent to restart an MSSQL database, with the same success range and error handling
     * as stopMsSqlDatabase.
     */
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

    /**
     * Asks a GI agent to list the databases found in an MSSQL backup folder. The step's storage
     * user and password are sent as the backup login. A non-200 reply passes through as
     * AgentException.
     */
    public List<MssqlBackupFolderDatabaseList> getMssqlBackupFolderDatabaseList(BackupFolderStep backupFolderStep, GiAgent giAgent, String authToken) throws AgentException, AccServerException {
        try {
            String requestUrl = UnirestUtils.buildAgentApiBaseUrl(giAgent, configuration) + "/db/mssql/backup_folder_list";

            ObjectNode requestBody = mapper.createObjectNode();
            requestBody.put("sharedBackupLocation", backupFolderStep.getBackupPath());
            requestBody.put("backupLogin", backupFolderStep.getStorageUser());
            // Sent in plain text here, unlike the folder checks above, which Base64-encode the
            // password.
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

    /**
     * Lists MSSQL instances like getMsSqlInstancesByAgent but keeps AgentException for non-200
     * replies. Its messages reuse the backup-folder wording.
     */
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

    /**
     * Downloads the agent's zipped logs from the given day onward and returns them as an in-memory
     * stream. The token is fetched first, outside the try, so a failed login reaches the caller
     * directly.
     */
    public InputStream getAgentLogs(Agent agent, LocalDate fromDate) {
        logger.debug("getAgentLogs {},date {}", agent.getProperties(), fromDate);
        String authToken = getAuthTokenForAgent(agent);
        // The date is sent as four-digit year, two-digit month and two-digit day, joined by
        // hyphens.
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

            // The whole archive is held in memory as a byte array; closing the returned stream
            // releases nothing else.
            return new ByteArrayInputStream(response.getBody());
        }
    }

    /**
     * Posts a stop request for an RDS Oracle golden image to "/gi/oracle/rds/stop". The body
     * matches the GI dump request: the same password rule, mount configuration and database
     * configuration, plus the AWS and RDS sections for RDS_ORA_GI_RMAN sources.
     */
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
            // As in sendDumpToGiAgent, a GI_RMAN_STANDBY source sends its SYS password and every
            // other type its database password.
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

            // The RDS sections are added only for RDS_ORA_GI_RMAN, so another source type gets a
            // stop request without them.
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
            // The request is appended without masking.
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

    /**
     * Posts to the given URL with no body and no headers to make Prometheus reload its
     * configuration. A non-200 reply is turned into AgentException and then wrapped by the catch,
     * so callers see AccServerException in every failure case.
     */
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

    /**
     * Writes the mssqlAzureParameters section into an existing body and does nothing when the
     * source has no Azure parameters. The SAS token and password are copied as they are.
     */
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

    /**
     * Writes the xtra-backup section into an existing body when the source has xtra-backup
     * parameters. osUser comes from the source database, not from those parameters.
     */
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

    /**
     * Null-safe wrapper around populateMysqlRdsObjectNode, which would otherwise fail on null
     * parameters.
     */
    public void addMysqlRdsParameters(MysqlRdsParameters mysqlRdsParameters, ObjectNode requestBody) {
        if (mysqlRdsParameters != null) {
            populateMysqlRdsObjectNode(mysqlRdsParameters, requestBody);
        }
    }

    /**
     * Asks a GI agent to validate a live-database activation and returns the reported database
     * version. On success the agent's "logs" array is saved as a LogHistory entry for the live
     * volume. Every failure, a non-2xx reply included, is logged and rethrown as
     * AccServerException with the message only.
     */
    public String retrieveDatabaseVersion(String liveVolumeId, Agent giAgent, ObjectNode requestOptions) {
        // 60000 * 5 is 300000, the usual value.
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(60000 * 5)) {
            // This changes the caller's agent object: its properties are replaced with the ones
            // BaseService holds for that agent class before logging in.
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
                // The error shows the agent's "message" when present and the whole body otherwise.
                String agentMessage = response.getBody().getObject().has("message")
                        ? response.getBody().getObject().get("message").toString()
                        : response.getBody().toString();
                String msg = MessageFormat.format("LiveDB on Source Agent failed activation validation on GI-Agent with message: {0}", agentMessage);
                logger.error(msg);
                throw new AccServerException(msg);
            } else {
                logger.info("LiveDB on Source Agent successfully passed activation validation on GI-Agent, status: {}", response.getStatus());
                JSONObject responseBody = response.getBody().getObject();
                // A null or missing "dbVersion" is returned as the text "null", not as a Java
                // null.
                String dbVersion = responseBody.isNull("dbVersion")
                        ? "null"
                        : responseBody.getString("dbVersion");
                // The log entry needs a "logs" array in the reply. Without it getJSONArray throws,
                // and the version is not returned even though validation passed.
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

    /**
     * Asks a GI agent for the edition of an Oracle source and returns the reply's "value". Only
     * GI_RMAN, GI_RMAN_STANDBY, RDS_ORA_GI_RMAN and GI_LIVE sources are accepted; the check runs
     * before the try, so a rejection is not wrapped.
     */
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
            requestBody.put("username", sourceDatabase.getDbUser());
            // The plain database password is sent for every accepted type, GI_RMAN_STANDBY
            // included.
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

    /**
     * Reads the agent's artifact version and build number from "/api/general/version" on the base
     * URL, without a token and without retries. A non-2xx reply passes through as
     * AccServerException; any other failure is wrapped with the agent's address.
     */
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

    /**
     * Asks an agent to discover Oracle databases and returns them as a set of source or target
     * results, chosen by isSource. A cloud agent gets a POST with SSH parameters under "/sources"
     * or "/targets"; any other agent gets a GET on "/db/discovery/oracle", whatever isSource says.
     * Every failure is rethrown as AccServerException with the message only.
     */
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
            // Reading into a Set removes duplicates only as far as the response classes define
            // equality.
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

    /**
     * Fetches hardware information from a non-cloud agent as a HardwareResponse. Cloud agents are
     * refused before any request is made.
     */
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

    /**
     * Runs MSSQL backup discovery on a GI agent and returns a set of SourceMssqlDiscoveryResponse.
     * clientRequestId is sent so that stopMssqlDiscoveryRunningProcess can cancel the same run.
     * Every failure is rethrown as AccServerException with the message only.
     */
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
            // The login and Base64-encoded password are sent only when the folder is explicitly
            // not local. A null flag is handled like a local folder and sends no credentials.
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

    /**
     * Cancels a running MSSQL discovery by its clientRequestId with DELETE. Login and transport
     * failures reach the caller as they are, and a non-200 reply becomes AgentException.
     */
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

    /**
     * Reads the dNFS state of an Oracle home on a destination agent. The reply must be a 200 with
     * a "status" naming a DnfsStatus constant, otherwise an AccServerException quotes the body and
     * code.
     */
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
        // 10 * 1000 is a thirtieth of the 300000 used by most calls, since this is a short local
        // check on the agent.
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

    /**
     * Enables or disables dNFS for an Oracle home on a destination agent and returns the resulting
     * DnfsStatus. The path ends in "enable" or "disable" according to the flag, and the reply is
     * judged as in the status check.
     */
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

    /**
     * Lists the PDB names of an Oracle source on a GI or cloud agent; destination agents are
     * refused. A cloud agent is addressed through SSH with SID, home and OS user, and any other
     * agent through a database login with a Base64-encoded password. Every failure is rethrown as
     * AccServerException with the message only.
     */
    public List<OraclePdb> sendOraclePdbNamesRequest(@NotNull @Valid OraclePdbRequest request, Agent agent){
        logger.debug("sendGetOraclePdbNamesRequest request {}, agent {}", request, agent);
        if (agent instanceof DstAgent) {
            throw new AccServerException("Currently all operations with getting information about Pdb names are not supported on target agent");
        }

        try {
            // Cloud agents use "/sources/db/oracle/pdb/names" and the others
            // "/db/oracle/pdb/names".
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

    /**
     * Asks a non-cloud GI agent whether the given directories exist for an xtra-backup setup.
     * Destination and cloud agents are refused before any request. A non-200 reply becomes an
     * AgentException carrying only the agent's message.
     */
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

            // Each path is Base64-encoded and collected into a Set, so duplicate paths are sent
            // once and their order is not kept.
            Set<String> mountOptsList = pathsToVerify.stream().map(path -> Base64.getEncoder().encodeToString(path.getBytes())).collect(Collectors.toSet());

            // The body is {"pathsBase64":[...]}, written by a fresh ObjectMapper from an anonymous
            // HashMap subclass.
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

    /**
     * Starts a refresh of a MySQL golden image on a GI agent through "/gi/mysql/refresh". Cloud
     * mode is refused first. Both an xtra-backup and an RDS section are added when the source has
     * both parameter sets.
     */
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

            // storageType is always put here, even when blank or null. poolFreeSpace travels
            // inside the mount configuration.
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

            // This section also carries isRegisterRedoLogConsumer, which the other xtra-backup
            // sections in this class do not send.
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

    /**
     * Starts a refresh of a Postgres golden image on a GI agent through "/gi/postgres/refresh".
     * Cloud mode is refused first. The native-backup section is sent only when its source and
     * staging parts are both present.
     */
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
                // This staging section leaves out vdbPassword, which
                // populatePostgresNativeBackupObjectNode includes.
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

    /**
     * Refuses cloud mode, then builds the RDS MySQL parameters into a fresh node. A build failure,
     * such as missing master or replica parameters, becomes an AccServerException naming the
     * agent.
     */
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

    /**
     * Adds a "mysqlRdsParameters" section to the given node, or to a new one when the node is
     * null, and returns that same containing node. Both master and replica connectivity parameters
     * must be non-null.
     */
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
        // set returns the node it was called on, so the cast returns the request body itself
        // rather than the new section.
        return (ObjectNode) requestBody.set("mysqlRdsParameters", rdsParams);
    }

    /**
     * Adds "pgNativeBackupParameters" with the refresh flag and the source and staging parts to
     * the given node. Both parts must be non-null. Unlike the Postgres refresh request, the
     * staging part includes vdbPassword.
     */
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
