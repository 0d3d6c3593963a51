package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.DatabaseTypeMasking;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.DbSizeThrirdPartyLibException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.CloudAgent;
import com.valnetra.server.model.DstAgent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.PgNativeBackupParameters;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.db.DbDefinition;
import com.valnetra.server.utils.DBUtils;
import com.valnetra.server.utils.UnirestUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.Base64;
import java.util.List;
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


    public long sendDbSizeRequestToAgent(Agent agent, SourceDatabase sourceDatabase, String authToken) throws DbSizeThrirdPartyLibException {

        logger.debug("sendDbSizeRequestToAgent sourceDatabase = ''{}''", sourceDatabase);
        final String endPointUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration).concat("/db/") + "dbSize";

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
            return responseBody.getLong("size");
        }
    }

    public List<DbDefinition> sendDbMetadataRequestToAgentAndGetResults(Agent agent, String authToken,
                                                                        SourceDatabase sourceDatabase,
                                                                        DstDBHome dstDBHome,
                                                                        Vdb vdb) {
        logger.debug("sendDbMetadataRequestToAgentAndGetResults sourceDatabase = ''{}''", sourceDatabase);
        final String endPointUrl = UnirestUtils.buildAgentApiBaseUrl(agent, configuration).concat("/db/") + "dbMetadata";
        ObjectNode requestBody;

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
            return mapper.readValue(response.getBody().toString(), new TypeReference<List<DbDefinition>>() {
            });
        } catch (Exception e) {
            logger.error("Exception in sendDbMetadataRequestToAgentAndGetResults", e);
            throw new AccServerException(e);
        }
    }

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
            final JSONObject responseBody = response.getBody().getObject();
            if (response.getStatus() != 200) {
                throw new AccServerException(getErrorFromResponse(response));
            }
            return responseBody.getBoolean("enabled");
        }

    }


}
