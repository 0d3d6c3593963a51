package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.AgentException;
import com.valnetra.server.model.VdbMaskingInfo;
import com.valnetra.server.model.representation.MaskingConfiguration;
import com.valnetra.server.model.representation.MaskingEnvironment;
import com.valnetra.server.model.representation.MaskingParameters;
import com.valnetra.server.model.representation.MaskingScheme;
import com.valnetra.server.model.representation.request.MaskingCreateDataEnvironmentRequest;
import com.valnetra.server.model.representation.request.MaskingCreateDataSourceRequest;
import com.valnetra.server.model.representation.request.MaskingSensitiveSearchRequest;
import com.valnetra.server.model.representation.response.MaskingCreateDataEnvironmentResponse;
import com.valnetra.server.model.representation.response.MaskingCreateDataSourceResponse;
import com.valnetra.server.model.representation.response.MaskingSensitiveSearchResponse;
import com.valnetra.server.utils.UnirestUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.text.MessageFormat;
import java.util.List;

import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.UnirestInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtilsService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(HttpUtilsService.class);

    protected final ObjectMapper mapper = ServerApp.getObjectMapper();

    public MaskingCreateDataSourceResponse createMaskingDataSource(MaskingCreateDataSourceRequest request, MaskingParameters maskingParameters, String authToken) throws AgentException, AccServerException {
        try {

            String requestUrl = getScheme(maskingParameters.getPort()) + maskingParameters.getHost() + ":" + maskingParameters.getPort() + "/api/endpoints";

            logger.info("Requesting to createMaskingDataSource");

            ObjectNode requestBody = mapper.createObjectNode();

            requestBody.put("name", request.getName());
            requestBody.put("dbType", request.getDataSourceType().name());
            requestBody.put("creationType", request.getCreationType().name());

            requestBody.set("dbParameters", mapper.createObjectNode()
                    .put("host", request.getHost())
                    .put("port", request.getPort())
                    .put("dbName", request.getDbName())
                    .put("username", request.getUsername())
                    .put("password", request.getPassword()));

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

    public MaskingCreateDataEnvironmentResponse createMaskingDataEnvironment(MaskingCreateDataEnvironmentRequest request, MaskingParameters maskingParameters, String authToken) throws AgentException, AccServerException {
        try {

            String requestUrl = getScheme(maskingParameters.getPort()) + maskingParameters.getHost() + ":" + maskingParameters.getPort() + "/api/jobs/datamodel/import";

            logger.info("Requesting to createMaskingDataEnvironment");

            ObjectNode requestBody = mapper.createObjectNode();

            requestBody.put("datamodelName", request.getDatamodelName());
            requestBody.put("endpointId", request.getEndpointId());
            requestBody.put("creationType", request.getCreationType().name());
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
            request.getPolicyIds().forEach(policyIds::add);

            requestBody.put("rowsNo", request.getRowsNo());
            requestBody.put("searchDepth", request.getSearchDepth());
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

}
