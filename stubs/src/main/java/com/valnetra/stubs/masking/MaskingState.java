/*
 * The state folder of the masking application stand-in (MaskingStandIn):
 *   state.json        sign-in tokens, endpoints, data models and jobs, rewritten after every change;
 *   policies.json     the policies, written with defaults on first use (edit it to offer others);
 *   mask_configs.json the masking configurations (id, sourceEnvironmentName, version, dbType, policyId), likewise;
 *   schemas/<dbName>.json, when present, the schemas of the endpoints whose dbParameters.dbName is <dbName>.
 * Callers hold the lock of this object while they read or change it.
 */
package com.valnetra.stubs.masking;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class MaskingState {

    static final ObjectMapper JSON = new ObjectMapper();

    private static final String DEFAULT_POLICIES = "["
            + "{\"id\":\"policy-gdpr\",\"name\":\"GDPR\",\"description\":\"Personal data of EU citizens\"},"
            + "{\"id\":\"policy-pci\",\"name\":\"PCI DSS\",\"description\":\"Payment card data\"}]";
    private static final String DEFAULT_MASK_CONFIGS = "["
            + "{\"id\":\"cfg-hr-oracle\",\"sourceEnvironmentName\":\"HR production\",\"version\":\"3\",\"dbType\":\"ORACLE\",\"policyId\":\"policy-gdpr\"},"
            + "{\"id\":\"cfg-billing-pg\",\"sourceEnvironmentName\":\"Billing\",\"version\":\"1\",\"dbType\":\"POSTGRESQL\",\"policyId\":\"policy-pci\"},"
            + "{\"id\":\"cfg-crm-mssql\",\"sourceEnvironmentName\":\"CRM\",\"version\":\"2\",\"dbType\":\"MSSQL\",\"policyId\":\"policy-gdpr\"}]";

    private final Path dir;
    private final ObjectNode root;
    final String user;
    final String password;

    MaskingState(Path dir, String user, String password) throws IOException {
        this.dir = dir;
        this.user = user;
        this.password = password;
        Files.createDirectories(dir);
        Path file = dir.resolve("state.json");
        root = Files.exists(file) ? (ObjectNode) JSON.readTree(file.toFile()) : JSON.createObjectNode();
        for (String list : List.of("tokens", "endpoints", "datamodels", "jobs")) {
            if (!root.has(list)) {
                root.putArray(list);
            }
        }
    }

    ArrayNode list(String name) {
        return (ArrayNode) root.get(name);
    }

    /** The item of the list whose field holds the value, or null. */
    ObjectNode find(String list, String field, String value) {
        for (JsonNode item : list(list)) {
            if (item.path(field).asText().equals(value)) {
                return (ObjectNode) item;
            }
        }
        return null;
    }

    ObjectNode add(String list, ObjectNode item) {
        list(list).add(item);
        save();
        return item;
    }

    boolean remove(String list, String field, String value) {
        ArrayNode items = list(list);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).path(field).asText().equals(value)) {
                items.remove(i);
                save();
                return true;
            }
        }
        return false;
    }

    void save() {
        try {
            JSON.writerWithDefaultPrettyPrinter().writeValue(dir.resolve("state.json").toFile(), root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    ArrayNode policies() {
        return fileWithDefaults("policies.json", DEFAULT_POLICIES);
    }

    ArrayNode maskConfigs() {
        return fileWithDefaults("mask_configs.json", DEFAULT_MASK_CONFIGS);
    }

    /** The schemas of an endpoint: schemas/<dbName>.json, or else the one its database type and user give. */
    JsonNode schemas(ObjectNode endpoint) {
        JsonNode db = endpoint.path("dbParameters");
        Path file = dir.resolve("schemas").resolve(db.path("dbName").asText() + ".json");
        if (Files.exists(file)) {
            return read(file);
        }
        String dbType = endpoint.path("dbType").asText();
        String schema = "ORACLE".equals(dbType) ? db.path("username").asText().toUpperCase()
                : "MSSQL".equals(dbType) ? "dbo" : "public";
        ArrayNode schemas = JSON.createArrayNode();
        schemas.addObject().put("name", schema).put("catalog", db.path("dbName").asText());
        return schemas;
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private ArrayNode fileWithDefaults(String name, String defaults) {
        Path file = dir.resolve(name);
        try {
            if (!Files.exists(file)) {
                Files.writeString(file, JSON.writerWithDefaultPrettyPrinter().writeValueAsString(JSON.readTree(defaults)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return (ArrayNode) read(file);
    }

    private static JsonNode read(Path file) {
        try {
            return JSON.readTree(file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
