package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.AgentProcessStatus;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.AgentException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.CloudAgent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.MysqlRdsParameters;
import com.valnetra.server.model.MysqlXtraBackupParameters;
import com.valnetra.server.model.PgNativeBackupParameters;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.model.representation.request.StartVdbRequest;
import com.valnetra.server.model.representation.response.AgentProcessStatusResponse;
import com.valnetra.server.utils.UnirestUtils;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.UnirestInstance;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtilsService extends BaseService {

	private static final Logger logger = LoggerFactory.getLogger(HttpUtilsService.class);
	protected final ObjectMapper mapper = ServerApp.getObjectMapper();

	public AgentProcessStatus sendStopToGiAgent(Agent agent, Volume volumeGoldenImage, SourceDatabase sourceDatabase,
			String authToken, String zfsIp, boolean forceStop) throws AgentException, AccServerException {
		logger.debug("sendStopToGiAgent {}, {}, authToken = ''{}'', zfsIp = ''{}''", agent, volumeGoldenImage, "***",
				zfsIp);
		ObjectNode requestBody = null;
		try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {
			String uri;
			if (forceStop) {
				uri = isCloudMode() ? "/sources/forceStop" : "/gi/forceStop";
			} else {
				uri = "/gi/stop";
			}
			String giStopUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration) + uri;

			// request body
			requestBody = mapper.createObjectNode();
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

			if (SourceDatabaseType.AZURE_MSSQL_GI_BACKUP.name().equals(sourceDatabase.getType())) {
				addMssqlAzureParameters(sourceDatabase, requestBody);
			}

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

			if(SourceDatabaseType.RDS_MYSQL_GI.name().equals(sourceDatabase.getType())){
				MysqlRdsParameters parameters = sourceDatabase.getMysqlRdsParameters();
				populateMysqlRdsObjectNode(parameters,requestBody);
			}

			if (SourceDatabaseType.PG_GI_NATIVE_BACKUP.name().equals(sourceDatabase.getType())){
				PgNativeBackupParameters parameters = sourceDatabase.getPgNativeBackupParameters();
				populatePostgresNativeBackupObjectNode(parameters,requestBody);
			}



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
			return AgentProcessStatus.valueOf(response.getBody().getObject().getString("status"));
		} catch (AgentException e) {
			throw e;
		} catch (Exception e) {
			throw new AccServerException(
					MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to stop GI. {2} {3}", agent.getHost(),
							agent.getPort(), e.getMessage(),null != requestBody ? "Request: " + requestBody :""), e);
		}
	}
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

			if (response.getStatus() < 200 || !response.getBody().getObject().has("status")) {
				logger.warn("GI-Agent fetch status error, response is: ''{}'', status: {}", response.getBody(),
						response.getStatus());

				throw new AccServerException(MessageFormat.format(
						"GI-Agent at {0}:{1,number,#} ''/gi/status'' response {2} {3} ", agent.getHost(), agent.getPort(),
						response.getStatus(), response.getBody().toString()));
			}
			return mapper.readValue(response.getBody().toString(), AgentProcessStatusResponse.class);
		} catch (Exception e) {
			logger.error("Error in requestGiAgentStatus", e);
			throw new AccServerException(e.getMessage());
		}
	}

	public void sendStartVDBToDstAgent(Agent agent, SourceDatabase sourceDatabase, Vdb vdb, Volume volume,
			DstDBHome dstDBHome, String authToken, String zfsIp,
			List<VolumeAdvancedParameter> advancedParameters, boolean theSameHost, StartVdbRequest vdbRequest)
			throws AgentException {
		logger.debug("sendStartVDBToDstAgent {}, {}, {}, {}, {}, authToken = ''{}'', zfsIp = ''{}''", agent,
				sourceDatabase, vdb, volume, dstDBHome, "***", zfsIp);

		String giStartUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration)
				+ (!agent.isCloudAgent() ? "/vdb/start" : "/targets/vdb/start");

		String targetPath = StringUtils.isBlank(vdb.getDstPathSuffix()) ? volume.getTargetPath()
				: volume.getTargetPath().substring(0, volume.getTargetPath().lastIndexOf("/") + 1)
						+ vdb.getDstPathSuffix();

		// request body
		ObjectNode requestBody = mapper.createObjectNode();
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

		if (vdb.isDnfsEnabled()) {
			mountConfiguration.put("ownHost", agent.getHost());
		}

		if (StringUtils.isNotBlank(sourceDatabase.getStorageType())) {
			mountConfiguration.put("storageType", sourceDatabase.getStorageType());
			if (StorageTypeEnum.ISCSI.name().equals(sourceDatabase.getStorageType())) {
				mountConfiguration.put("iqn", volume.getIqn());
			}
		}

		if (StringUtils.isNotBlank(sourceDatabase.getStorageUser())
				&& StringUtils.isNotBlank(sourceDatabase.getStoragePassword())) {
			mountConfiguration.put("storageUser", sourceDatabase.getStorageUser());
			mountConfiguration.put("storagePassword", sourceDatabase.getStoragePassword());
		}

		requestBody.set("mountConfiguration", mountConfiguration);

		if (vdbRequest.getOraclePitrParameters() != null
				&& StringUtils.isNotBlank(vdbRequest.getOraclePitrParameters().getVdbPitrTime())
				&& sourceDatabase.getOraclePitrParameters() != null
				&& StringUtils.isNotBlank(sourceDatabase.getOraclePitrParameters().getArchiveSource())) {
			requestBody.set("oraclePitrParameters",
					mapper.createObjectNode()
							.put("archiveSource", sourceDatabase.getOraclePitrParameters().getArchiveSource())
							.put("vdbPitrTime", vdbRequest.getOraclePitrParameters().getVdbPitrTime()));
		}

		switch (dstDBHome.getType()) {
		case ORACLE:
			requestBody.set("oracleVariables", mapper.createObjectNode().put("oracleHome", dstDBHome.getDbHomeDir())
					.put("oracleDstSid", vdb.getDbSid()).put("dbUser", sourceDatabase.getDbUser())
					.put("newDbPassword", sourceDatabase.getNewDbPassword()).put("osUser", dstDBHome.getOsUser())
					.put("parallelProcesses", vdbRequest.getParallelProcesses())
					.put("datafileRenameFrom", vdbRequest.getDatafileRenameFrom())
					.put("datafileRenameTo", vdbRequest.getDatafileRenameTo())
					.put("dnfsEnabled", vdb.isDnfsEnabled()));
			break;

		case POSTGRES:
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
			if (!sourceDatabase.getType().equals(SourceDatabaseType.RDS_MYSQL_GI.name())){
				requestBody.set("mysqlXtraBackupParameters", mapper.createObjectNode().put("mysqlBinariesPath", dstDBHome.getDbHomeDir())
						.put("osUser", dstDBHome.getOsUser()).put("host", dstDBHome.getHost()).put("port", vdbRequest.getDbPort())
						.put("dbUser", sourceDatabase.getMysqlXtraBackupParameters().getUser())
						.put("giPassword", sourceDatabase.getMysqlXtraBackupParameters().getPassword())
						.put("vdbPassword", sourceDatabase.getMysqlXtraBackupParameters().getVdbPassword())
						.put("pxbBinariesPath", sourceDatabase.getMysqlXtraBackupParameters().getPxbBinariesPath())
						.put("useMemory", sourceDatabase.getMysqlXtraBackupParameters().getUseMemory()));}
			else {
				sourceDatabase.getMysqlRdsParameters().setPort(vdb.getDbPort());
				sourceDatabase.getMysqlRdsParameters().setHost(dstDBHome.getHost());
				addMysqlRdsParameters(sourceDatabase.getMysqlRdsParameters(),requestBody);
			}
			break;

		case MSSQL:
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

		if (!Utils.isEmpty(advancedParameters)) {
			requestBody.set("advancedParams", convertAdvancedParamsToArrayNode(advancedParameters));
		}

		if (agent.isCloudAgent()) {
			CloudAgent cloudAgent = (CloudAgent) agent;
			requestBody.set("sshParameters", mapper.createObjectNode().put("host", cloudAgent.getHost())
					.put("port", cloudAgent.getPort()).put("user", cloudAgent.getSsh().getUsername()).put("privateKey",
							Base64.getEncoder().encodeToString(cloudAgent.getSsh().getKey().getBytes())));
		}
		populateWithPreserveDbObjects(requestBody, vdbRequest.getVdbRefreshMetadata(), dstDBHome.getType());

		HttpResponse<JsonNode> response = postJsonWithAuthToken(giStartUrl, authToken, requestBody);
		if (response.getStatus() != 200) {
			if (Objects.nonNull(response.getBody()) && Objects.nonNull(response.getBody().toString())
					&& response.getBody().toString().contains("near index")) {
				throw new AgentException("The VDB fails with error: Invalid password specified");
			}
			throw new AgentException(MessageFormat.format(
					"DST-Agent ''{0}:{1,number,#}'' failed to start VDB. Response code: {2}, response message: {3}",
					agent.getHost(), agent.getPort(), response.getStatus(), String.valueOf(response.getBody())));
		}
	}
}
