package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.AgentException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.MaskingConfiguration;
import com.valnetra.server.model.representation.MaskingConfigurationOriginal;
import com.valnetra.server.model.representation.MaskingParameters;
import com.valnetra.server.model.representation.request.MaskingAuthRequest;
import com.valnetra.server.model.representation.request.MaskingPolicyRequest;
import com.valnetra.server.model.representation.response.MaskingApplyConfigurationResponse;
import com.valnetra.server.model.representation.response.MaskingPolicyResponse;
import com.valnetra.server.model.representation.response.MsSqlInstanceResponse;
import com.valnetra.server.utils.UnirestUtils;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.UnirestInstance;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtilsService extends BaseService {

  private static final Logger logger = LoggerFactory.getLogger(HttpUtilsService.class);
  protected final ObjectMapper mapper = ServerApp.getObjectMapper();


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

      if (response.getStatus() != HttpStatus.SC_OK) {
        throw new AgentException(MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to mount GI."
                + " Response code: {2}, response message: {3}",
            giAgent.getHost(), giAgent.getPort(), response.getStatus(),
            getErrorFromResponse(response)));
      } else {
        String respBody = response.getBody().toString();
        String status = mapper.readTree(respBody).get("status").asText();

        if (status.contains("ERROR")) {
          // the last line of the agent's details holds the error reason
          String details = mapper.readTree(respBody).get("details").asText();
          String[] logs = details.split("\n");
          String errorReason = logs[logs.length - 1];
          throw new AgentException(MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to mount GI."
                  + " Error reason message: {2}",
              giAgent.getHost(), giAgent.getPort(), errorReason));
        }
      }

    } catch (AgentException e) {
      throw e;
    } catch (Exception e) {
      throw new AccServerException(MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to mount GI."
              + " {2} {3}", giAgent.getHost(), giAgent.getPort(), e.getMessage(),
          null != requestBody ? "Request: " + requestBody.deepCopy().without("storagePassword") : ""), e);
    }
  }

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
        mountConfiguration.put("iqn", sourceDatabase.getIqn());
      }
    }
    if (StringUtils.isNotBlank(sourceDatabase.getStorageUser()) && StringUtils.isNotBlank(sourceDatabase.getStoragePassword())) {
      mountConfiguration.put("storageUser", sourceDatabase.getStorageUser());
      mountConfiguration.put("storagePassword", sourceDatabase.getStoragePassword());
    }

    requestBody.set("mountConfiguration", mountConfiguration);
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

  public String getAuthTokenForMaskingClient(MaskingAuthRequest request) throws AccServerException {
    String loginUrl = getScheme(request.getPort()) + request.getHost() + ":" + request.getPort() + "/api/login";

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
        String maskingMessage = jsonNode.has("message") ? jsonNode.get("message").asText() : response.getBody().toString();
        throw new AccServerException(
            MessageFormat.format("Can not access Masking server at ''{0}:{1}''."
                    + " Response is: {2}, {3}", request.getHost(), String.valueOf(request.getPort()),
                response.getStatus(), maskingMessage));
      }
      return mapper.readTree(response.getBody().toString()).get("authToken").asText();

    } catch (AccServerException e) {
      logger.error("error in getAuthTokenForMaskingClient", e);
      throw new AccServerException(e.getMessage());
    } catch (Exception e) {
      String msg = MessageFormat.format("Can not access Masking server at ''{0}:{1}''."
              + " Response is: {2}", request.getHost(), String.valueOf(request.getPort()),
          "No route to host (Host unreachable)");
      logger.error("error in getAuthTokenForMaskingClient", e);
      throw new AccServerException(msg);

    }

  }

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
}
