/*
 * The HTTP calls of the masking application stand-in (MaskingStandIn) that the server makes, answered from the state
 * folder (MaskingState). Errors are JSON {"message": ...}, as the server reads them. Every call but the sign-in needs
 * "Authorization: Bearer <authToken>" of a sign-in with the user and password the stand-in was started with.
 *   POST   /api/login                                    {username,password} -> {authToken}
 *   GET    /api/policies                                 policies.json
 *   GET    /api/datamodels?brief=false                   the data models
 *   DELETE /api/datamodels/{id}
 *   POST   /api/endpoints                                {name,dbType,creationType,dbParameters} -> the endpoint with id
 *   GET    /api/endpoints/{id}/{catalog}/schemas         the schemas of the endpoint
 *   DELETE /api/endpoints/{id}
 *   POST   /api/jobs/datamodel/import                    {datamodelName,endpointId,creationType,schemas} -> {pid,datamodelName}
 *   POST   /api/jobs/search                              {datamodelId,policyIds,maskConfigId,...} -> {pid}; the job runs
 *   DELETE /api/jobs/{pid}                               stops the job
 *   GET    /api/mask_config                              mask_configs.json
 *   GET    /api/mask_config/compatible/{datamodelId}     the configurations of the data model's database type
 *   PUT    /api/mask_config/apply/{configId}/{datamodelId}/{autoRefresh}
 */
package com.valnetra.stubs.masking;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class ApiServlet extends HttpServlet {

    private static final ObjectMapper JSON = MaskingState.JSON;

    private final MaskingState state;
    private final MonitoringHub hub;

    private record Answer(int status, JsonNode body) {
    }

    ApiServlet(MaskingState state, MonitoringHub hub) {
        this.state = state;
        this.hub = hub;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        List<String> path = new ArrayList<>();
        String pathInfo = request.getPathInfo() == null ? "" : request.getPathInfo();
        Arrays.stream(pathInfo.split("/")).filter(s -> !s.isEmpty()).forEach(path::add);
        byte[] content = request.getInputStream().readAllBytes();
        Answer answer;
        try {
            JsonNode body = content.length == 0 ? JSON.createObjectNode() : JSON.readTree(content);
            synchronized (state) {
                answer = answer(request.getMethod(), path, body, request.getHeader("Authorization"));
            }
        } catch (IOException e) {
            answer = error(400, "Malformed JSON: " + e.getMessage());
        }
        response.setStatus(answer.status());
        response.setContentType("application/json");
        response.getOutputStream().write(JSON.writeValueAsBytes(answer.body()));
    }

    private Answer answer(String method, List<String> path, JsonNode body, String authorization) {
        if ("POST".equals(method) && path.equals(List.of("login"))) {
            return login(body);
        }
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        if (state.find("tokens", "token", token) == null) {
            return error(401, "Full authentication is required to access this resource");
        }
        String at = path.isEmpty() ? "" : path.get(0);
        String second = path.size() > 1 ? path.get(1) : "";
        switch (method + " " + at + "/" + path.size()) {
            case "GET policies/1":
                return new Answer(200, state.policies());
            case "GET datamodels/1":
                return new Answer(200, state.list("datamodels").deepCopy());
            case "DELETE datamodels/2":
                return delete("datamodels", "id", second, "Data model");
            case "POST endpoints/1":
                return createEndpoint(body);
            case "GET endpoints/4":
                return "schemas".equals(path.get(3)) ? schemas(second) : notFound(method, path);
            case "DELETE endpoints/2":
                return delete("endpoints", "id", second, "Endpoint");
            case "POST jobs/3":
                return "datamodel".equals(second) && "import".equals(path.get(2)) ? importDatamodel(body)
                        : notFound(method, path);
            case "POST jobs/2":
                return "search".equals(second) ? search(body) : notFound(method, path);
            case "DELETE jobs/2":
                return stopJob(second);
            case "GET mask_config/1":
                return new Answer(200, state.maskConfigs());
            case "GET mask_config/3":
                return "compatible".equals(second) ? compatible(path.get(2)) : notFound(method, path);
            case "PUT mask_config/5":
                return "apply".equals(second) ? apply(path.get(2), path.get(3), path.get(4)) : notFound(method, path);
            default:
                return notFound(method, path);
        }
    }

    private Answer login(JsonNode body) {
        if (!state.user.equals(body.path("username").asText()) || !state.password.equals(body.path("password").asText())) {
            return error(401, "Invalid username or password");
        }
        String token = MaskingState.newId();
        state.add("tokens", JSON.createObjectNode().put("token", token).put("username", state.user));
        return new Answer(200, JSON.createObjectNode().put("authToken", token));
    }

    private Answer createEndpoint(JsonNode body) {
        if (body.path("name").asText().isBlank() || body.path("dbType").asText().isBlank()
                || !body.path("dbParameters").isObject()) {
            return error(400, "An endpoint needs name, dbType and dbParameters");
        }
        ObjectNode endpoint = ((ObjectNode) body.deepCopy()).put("id", MaskingState.newId());
        return new Answer(200, state.add("endpoints", endpoint).deepCopy());
    }

    private Answer schemas(String endpointId) {
        ObjectNode endpoint = state.find("endpoints", "id", endpointId);
        return endpoint == null ? error(404, "Endpoint '" + endpointId + "' not found")
                : new Answer(200, state.schemas(endpoint));
    }

    private Answer importDatamodel(JsonNode body) {
        String name = body.path("datamodelName").asText();
        ObjectNode endpoint = state.find("endpoints", "id", body.path("endpointId").asText());
        if (endpoint == null) {
            return error(404, "Endpoint '" + body.path("endpointId").asText() + "' not found");
        }
        if (name.isBlank() || state.find("datamodels", "name", name) != null) {
            return error(400, "The data model name '" + name + "' is empty or taken");
        }
        ObjectNode datamodel = JSON.createObjectNode().put("id", MaskingState.newId()).put("name", name)
                .put("endpointId", endpoint.get("id").asText()).put("endpointName", endpoint.path("name").asText())
                .put("dbType", endpoint.path("dbType").asText()).putNull("maskConfigId");
        datamodel.set("schemas", body.path("schemas").deepCopy());
        state.add("datamodels", datamodel);
        ObjectNode job = state.add("jobs", JSON.createObjectNode().put("pid", MaskingState.newId()).put("type", "IMPORT")
                .put("datamodelId", datamodel.get("id").asText()).put("status", "COMPLETE").put("percent", 100));
        return new Answer(200, JSON.createObjectNode().put("pid", job.get("pid").asText()).put("datamodelName", name));
    }

    private Answer search(JsonNode body) {
        String datamodelId = body.path("datamodelId").asText();
        if (state.find("datamodels", "id", datamodelId) == null) {
            return error(404, "Data model '" + datamodelId + "' not found");
        }
        for (JsonNode policyId : body.path("policyIds")) {
            if (byId(state.policies(), policyId.asText()) == null) {
                return error(400, "Policy '" + policyId.asText() + "' not found");
            }
        }
        ObjectNode job = JSON.createObjectNode().put("pid", MaskingState.newId()).put("type", "SEARCH")
                .put("datamodelId", datamodelId).put("status", "PENDING").put("percent", 0)
                .put("maskConfigId", body.path("maskConfigId").asText(null));
        job.set("policyIds", body.path("policyIds").deepCopy());
        state.add("jobs", job);
        hub.run(job.get("pid").asText());
        return new Answer(200, JSON.createObjectNode().put("pid", job.get("pid").asText()));
    }

    private Answer stopJob(String pid) {
        ObjectNode job = state.find("jobs", "pid", pid);
        if (job == null) {
            return error(404, "Job '" + pid + "' not found");
        }
        if (!"COMPLETE".equals(job.path("status").asText())) {
            job.put("status", "STOPPED");
            state.save();
        }
        return new Answer(200, job.deepCopy());
    }

    private Answer compatible(String datamodelId) {
        ObjectNode datamodel = state.find("datamodels", "id", datamodelId);
        if (datamodel == null) {
            return error(404, "Data model '" + datamodelId + "' not found");
        }
        ArrayNode compatible = JSON.createArrayNode();
        for (JsonNode config : state.maskConfigs()) {
            if (config.path("dbType").asText().equals(datamodel.path("dbType").asText())) {
                compatible.add(config);
            }
        }
        return new Answer(200, compatible);
    }

    private Answer apply(String configId, String datamodelId, String autoRefresh) {
        ObjectNode datamodel = state.find("datamodels", "id", datamodelId);
        JsonNode config = byId(state.maskConfigs(), configId);
        if (datamodel == null || config == null) {
            return error(404, "Data model '" + datamodelId + "' or masking configuration '" + configId + "' not found");
        }
        datamodel.put("maskConfigId", configId);
        state.save();
        return new Answer(200, JSON.createObjectNode().put("datamodelId", datamodelId)
                .put("policyId", config.path("policyId").asText()).put("parallelsCount", 4).put("rowsNo", 100)
                .put("autoRefresh", Boolean.parseBoolean(autoRefresh)).put("incremental", true));
    }

    private Answer delete(String list, String field, String value, String what) {
        return state.remove(list, field, value) ? new Answer(200, JSON.createObjectNode().put("id", value))
                : error(404, what + " '" + value + "' not found");
    }

    private static JsonNode byId(ArrayNode items, String id) {
        for (JsonNode item : items) {
            if (item.path("id").asText().equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static Answer notFound(String method, List<String> path) {
        return error(404, "No such call: " + method + " /api/" + String.join("/", path));
    }

    private static Answer error(int status, String message) {
        return new Answer(status, JSON.createObjectNode().put("message", message));
    }
}
