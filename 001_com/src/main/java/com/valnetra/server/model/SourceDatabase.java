/*
 * Holds the settings of one source database: connection credentials, OS user and home directory,
 * backup location and login, storage options, per-engine parameter objects and a JSON refresh
 * schedule. Setters return the same instance, so calls can be chained. Instances come from the
 * no-arg constructor plus setters, from the builder, from the long positional constructor, or by
 * copying another instance. The three constructors that take arguments end with
 * ValidationUtils.validate once every field is assigned. Password fields are masked in toString
 * and gathered by getSensitiveData, while equals and hashCode compare a fixed subset of the
 * fields.
 */
package com.valnetra.server.model;

import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.model.representation.response.OraclePdb;
import com.valnetra.server.utils.Utils;
import com.valnetra.server.validaton.BelongsToEnum;
import com.valnetra.server.validaton.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.validation.ValidationException;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import org.jdbi.v3.json.Json;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The id, name, description and version fields are assigned here without being declared in this
 * class, so they come from Database. getSensitiveData is the one SensitiveDataHolder method
 * implemented here.
 */
public class SourceDatabase extends Database implements SensitiveDataHolder {
    
    private static final Logger logger = LoggerFactory.getLogger(SourceDatabase.class);
    
    /**
     * Golden Image refresh schedule parameters name
     */
    public static final String CRON_EXPRESSION_FIELD = "cronExpression";
    public static final String INTERVAL_FIELD = "interval";
    public static final String COUNT_FIELD = "count";
    public static final String RETENTION_COUNT_FIELD = "retentionCount";
    public static final String RETENTION_INTERVAL_FIELD = "retentionInterval";
    /**
     * formatScheduleDatetime reads and rewrites only this key. In the refreshSchedule example
     * below its value is the text "2025-01-23 10:23".
     */
    public static final String START_DATE_FIELD = "startFromDate";
    public static final String TIME_ZONE_SHIFT_FIELD = "timeZoneShift";
    
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    private Agent agent;
    @ApiModelProperty(value = "Database user", example = "dbuser")
    private String dbUser;
    @ApiModelProperty(value = "Database password", example = "your_password")
    private String dbPassword;
    /**
     * This value is returned by getSensitiveData. It takes no part in equals, hashCode or
     * toString, so two objects that differ only here compare equal.
     */
    @ApiModelProperty(value = "New database password for VDB", example = "newdbpassword")
    private String newDbPassword;
    @ApiModelProperty(value = "SYS password", example = "syspassword")
    private String sysPassword;
    @ApiModelProperty(value = "TNS alias", example = "crm_prod")
    private String tnsAlias;
    @Size(max = 50)
  @ApiModelProperty(value = "Active directory/Windows user to connect to the backup location", example = "backupuser")
    private String backupLogin;
    @Size(max = 255)
    @ApiModelProperty(value = "Password for the above user", example = "your_password")
    private String backupPassword;
    /**
     * A primitive int, so it stays 0 when neither a constructor argument nor setDbPort supplies
     * it, for example when the builder's dbPort is never called.
     */
    @ApiModelProperty(value = "Database port", example = "1521")
    private int dbPort;
    @Size(min = 1, max = 1000)
    @ApiModelProperty(value = "Database service name", example = "ORCLCRM")
    private String dbService;
    @ApiModelProperty(value = "Operating system user", example = "oracle")
    private String osUser;
    @ApiModelProperty(value = "Enable compression", example = "false")
    private boolean compression;
    @ApiModelProperty(value = "Enable encryption", example = "false")
    private boolean encryptionEnabled;
    @ApiModelProperty(value = "Enable database scan", example = "false")
    private boolean dbScanEnabled;
    @Size(max = 50)
    @ApiModelProperty(value = "Database name/Oracle SID", example = "ORCL")
    private String dbSid;
    @Size(max = 255)
    @ApiModelProperty(value = "Database home directory", example = "/u01/app/oracle/product/19.0.0/dbhome_1")
    private String dbHomeDir;
    @Size(max = 255)
    @ApiModelProperty(value = "Instance name", example = "ORCL")
    private String instanceName;
    @Size(max = 255)
    @ApiModelProperty(value = "Backup path", example = "\\\\172.31.67.89\\backups")
    private String backupPath;
    /**
     * A Boolean rather than a boolean, so it has three states: true, false, and null for not
     * specified. Callers must check for null before unboxing.
     */
    @Nullable
    @ApiModelProperty(value = "Is the backup folder local - on the same server", example = "true")
    private Boolean isLocalBackupFolder;
    @BelongsToEnum(enumClass = StorageTypeEnum.class, message = "Must be a member of StorageTypeEnum")
    @ApiModelProperty(value = "Storage type(ISCSI, NFS)", example = "NFS")
    private String storageType = StorageTypeEnum.NFS.name();
    @ApiModelProperty(value = "Capacity in GB", example = "100")
    private int capacityGB;
    @Size(max = 50)
    @ApiModelProperty(value = "Storage user", example = "storageuser")
    private String storageUser;
    @Size(max = 255)
    @ApiModelProperty(value = "Storage password", example = "storagepassword")
    private String storagePassword;
    @Size(max = 255)
    @ApiModelProperty(value = "IQN for ISCSI", example = "iqn.2004-04.com.example:storage.disk1.sys1.xyz")
    private String iqn;
    /**
     * The copy constructor does not assign this field, so a copy starts with it null. It is also
     * absent from equals, hashCode and toString.
     */
    @Size(max = 50)
    @ApiModelProperty(value = "Source database name", example = "sourcedb")
    private String sourceDbName;
    
    @ApiModelProperty("AWS parameters")
    private AWSParameters awsParameters;
    
    @ApiModelProperty("Oracle RDS parameters")
    private OracleRdsParameters oracleRdsParameters;
    
    @ApiModelProperty("Oracle PITR parameters")
    private OraclePitrParameters oraclePitrParameters;
    
    @ApiModelProperty("Mssql RDS parameters")
    private MssqlRdsParameters mssqlRdsParameters;
    
    @ApiModelProperty("MSSQL Azure parameters")
    private MssqlAzureParameters mssqlAzureParameters;
    
    @ApiModelProperty(value = "MSSQL VDB user", example = "vdbuser")
    private String mssqlVdbUser;
    
    @ApiModelProperty(value = "MSSQL VDB password", example = "vdbpassword")
    private String mssqlVdbPassword;
    
    @ApiModelProperty(value = "Is copy only backup for Mssql", example = "true")
    private boolean isCopyOnlyBackup;
    
    /**
     * The list is stored and returned as the same reference. The copy constructor shares it, so
     * adding to the list through one object shows up in the other.
     */
    @ApiModelProperty("Oracle PDB parameters")
    private List<OraclePdb> oraclePdbParameters;
    
    @ApiModelProperty("MySQL XtraBackup parameters")
    private MysqlXtraBackupParameters mysqlXtraBackupParameters;
    
    @ApiModelProperty("MySQL RDS parameters")
    private MysqlRdsParameters mysqlRdsParameters;
    
    @ApiModelProperty("Postgres parameters")
    private PgNativeBackupParameters pgNativeBackupParameters;
    
    private VdbRefreshMetadata vdbRefreshMetadata;
    
    /**
     * Example refresh schedule JSON:
     * <pre>
     * {
     *    "refreshSchedule": {
     *       "count": 12,
     *       "interval": "HOURS",
     *       "startFromDate": "2025-01-23 10:23",
     *       "retentionCount": 14
     *    }
     * }
     * </pre>
     */
    @ApiModelProperty(value = "Refresh schedule in JSON format", dataType = "com.valnetra.server.model.KeyValueList", example = "{   \"refreshSchedule\": {      \"count\": 12,      \"interval\": \"HOURS\",      \"startFromDate\": \"2025-01-23 10:23\",      \"retentionCount\": 14   }}")
    private ObjectNode refreshSchedule;
    
    /**
     * Must be non-blank and the name of a SourceDatabaseType constant, for example "GI_RMAN". Both
     * checks apply only when validation runs.
     */
    @NotBlank
    @BelongsToEnum(enumClass = SourceDatabaseType.class, message = "Must be a member of SourceDatabaseType")
    @ApiModelProperty(value = "Type of the GI (GI_LIVE, GI_RMAN, GI_RMAN_STANDBY, PG_GI_LIVE, PG_GI_NATIVE_BACKUP, MSSQL_GI_LIVE, MSSQL_GI_NATIVE_BACKUP, RDS_ORA_GI_RMAN, RDS_MSSQL_GI_BACKUP, AZURE_MSSQL_GI_BACKUP, MYSQL_GI_XTRA_BACKUP, RDS_MYSQL_GI)", example = "GI_RMAN")
    private String type;
    @Min(value = 1, message = "should be positive")
    @Max(value = 100, message = "should not be greater than 100")
    @ApiModelProperty(value = "Number of parallel process to handle Golden Image", example = "4")
    private int parallelProcessNo = 1;
    
    /**
     * Under this pattern a timestamp is written as, for example, 2020-11-22T23:50:00.123+0200,
     * with a literal T between date and time and the zone offset last.
     */
    @ApiModelProperty(value = "Created at", example = "2020-11-22 23:50:00.123+0200", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    private Timestamp createdAt;
    
    /**
     * The agent field has no initializer, so it is still null when this body runs and a new
     * GiAgent is always assigned. This gives setAgentId and getAgentId an Agent to work on right
     * after Jackson or a caller creates the object.
     */
    public SourceDatabase() {
        if (null == agent) {
            this.agent = new GiAgent();
        }
    }
    
    /*
     * Used by the builder. Not to be confused with the copy constructor SourceDatabase(SourceDatabase).
     */
    public SourceDatabase(String id, GiAgent agent, String name,
                          String description, String version, String dbUser,
                          String dbPassword, String newDbPassword, String sysPassword,
                          String backupLogin, String backupPassword, int dbPort,
                          String dbService, String osUser, String dbSid,
                          String dbHomeDir, String type,
                          Boolean compression, Boolean encryptionEnabled, Boolean dbScanEnabled, String tnsAlias) {
        // Only the fields the builder offers are set here. instanceName, backupPath, the storage
        // fields and all parameter objects keep their defaults.
        this.id = id;
        this.agent = agent;
        this.name = name;
        this.description = description;
        this.version = version;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.newDbPassword = newDbPassword;
        this.sysPassword = sysPassword;
        this.backupLogin = backupLogin;
        this.backupPassword = backupPassword;
        this.dbPort = dbPort;
        this.dbService = dbService;
        this.osUser = osUser;
        this.dbSid = dbSid;
        this.dbHomeDir = dbHomeDir;
        // Boolean.TRUE.equals maps both false and null to false, so a builder that never set these
        // flags produces false instead of failing on unboxing.
        this.compression = Boolean.TRUE.equals(compression);
        this.encryptionEnabled = Boolean.TRUE.equals(encryptionEnabled);
        this.tnsAlias = tnsAlias;
        this.type = type;
        // This tests the assigned field, which equals the argument, so a null GiAgent from the
        // builder is replaced with a fresh one.
        if (null == agent) {
            this.agent = new GiAgent();
        }
        // The builder has no parallel-process setting, so the count is fixed at the lowest value
        // @Min accepts.
        this.parallelProcessNo = 1;
        this.dbScanEnabled = Boolean.TRUE.equals(dbScanEnabled);
        // Runs after every assignment so the constraint annotations see final values. A blank
        // type, for instance, is caught here rather than later.
        ValidationUtils.validate(this);
    }
    
    /**
     * The positional constructor takes an agent id instead of an Agent and also accepts
     * instanceName, backupPath, isLocalBackupFolder, parallelProcessNo and isCopyOnlyBackup, which
     * the builder cannot set.
     */
    public SourceDatabase(String id, String agentId, String name,
                          String description, String version, String dbUser,
                          String dbPassword, String newDbPassword, String sysPassword,
                          String backupLogin, String backupPassword, int dbPort,
                          String dbService, String osUser, String dbSid,
                          String dbHomeDir, String instanceName, String backupPath,
                          Boolean isLocalBackupFolder, String type,
                          int parallelProcessNo, Boolean compression, Boolean encryptionEnabled,
                          Boolean dbScanEnabled, String tnsAlias, boolean isCopyOnlyBackup) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.version = version;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.newDbPassword = newDbPassword;
        this.sysPassword = sysPassword;
        this.backupLogin = backupLogin;
        this.backupPassword = backupPassword;
        this.dbPort = dbPort;
        this.dbService = dbService;
        this.osUser = osUser;
        this.dbSid = dbSid;
        this.dbHomeDir = dbHomeDir;
        this.instanceName = instanceName;
        this.backupPath = backupPath;
        this.isLocalBackupFolder = isLocalBackupFolder;
        this.compression = Boolean.TRUE.equals(compression);
        this.encryptionEnabled = Boolean.TRUE.equals(encryptionEnabled);
        // No parameter here is named agent, so this reads the field, which is always null at this
        // point. A new GiAgent is therefore always created before its id is set.
        if (null == agent) {
            this.agent = new GiAgent();
        }
        // The id is set directly on the Agent, skipping the null and length checks in setAgentId.
        // This constructor accepts any agentId, including null.
        this.agent.setId(agentId);
        this.type = type;
        this.tnsAlias = tnsAlias;
        // Passed through unchanged, so a caller's 0 reaches validation below and fails the @Min(1)
        // bound.
        this.parallelProcessNo = parallelProcessNo;
        this.isCopyOnlyBackup = isCopyOnlyBackup;
        this.dbScanEnabled = Boolean.TRUE.equals(dbScanEnabled);
        ValidationUtils.validate(this);
    }
    
    /**
     * Makes a shallow copy: agent, refreshSchedule, the parameter objects and the PDB list are
     * shared by reference, so changing any of them through the copy also changes the source.
     * Strings and primitives are copied by value. sourceDbName is not assigned. Validation runs at
     * the end, so the copy must meet the same constraints as the source.
     */
    public SourceDatabase(SourceDatabase sourceDatabase) {
        this.id = sourceDatabase.id;
        this.agent = sourceDatabase.agent;
        this.type = sourceDatabase.type;
        this.name = sourceDatabase.name;
        this.description = sourceDatabase.description;
        this.version = sourceDatabase.version;
        this.dbUser = sourceDatabase.dbUser;
        this.dbPassword = sourceDatabase.dbPassword;
        this.newDbPassword = sourceDatabase.newDbPassword;
        this.sysPassword = sourceDatabase.sysPassword;
        this.backupLogin = sourceDatabase.backupLogin;
        this.backupPassword = sourceDatabase.backupPassword;
        this.dbPort = sourceDatabase.dbPort;
        this.dbService = sourceDatabase.dbService;
        this.osUser = sourceDatabase.osUser;
        this.dbSid = sourceDatabase.dbSid;
        this.instanceName = sourceDatabase.instanceName;
        this.dbHomeDir = sourceDatabase.dbHomeDir;
        this.backupPath = sourceDatabase.backupPath;
        this.isLocalBackupFolder = sourceDatabase.isLocalBackupFolder;
        this.isCopyOnlyBackup = sourceDatabase.isCopyOnlyBackup;
        // The ObjectNode is shared, not deep-copied. An in-place put on one object's schedule is
        // visible through the other.
        this.refreshSchedule = sourceDatabase.refreshSchedule;
        this.storageType = sourceDatabase.storageType;
        this.capacityGB = sourceDatabase.capacityGB;
        this.storageUser = sourceDatabase.storageUser;
        this.storagePassword = sourceDatabase.storagePassword;
        this.iqn = sourceDatabase.iqn;
        this.parallelProcessNo = sourceDatabase.parallelProcessNo;
        this.createdAt = sourceDatabase.createdAt;
        this.awsParameters = sourceDatabase.awsParameters;
        this.oracleRdsParameters = sourceDatabase.oracleRdsParameters;
        this.oraclePitrParameters = sourceDatabase.oraclePitrParameters;
        this.mssqlRdsParameters = sourceDatabase.mssqlRdsParameters;
        this.mssqlAzureParameters = sourceDatabase.mssqlAzureParameters;
        this.mssqlVdbUser = sourceDatabase.mssqlVdbUser;
        this.mssqlVdbPassword = sourceDatabase.mssqlVdbPassword;
        this.compression = sourceDatabase.compression;
        this.encryptionEnabled = sourceDatabase.encryptionEnabled;
        this.tnsAlias = sourceDatabase.tnsAlias;
        this.oraclePdbParameters = sourceDatabase.oraclePdbParameters;
        this.mysqlXtraBackupParameters = sourceDatabase.mysqlXtraBackupParameters;
        this.mysqlRdsParameters = sourceDatabase.mysqlRdsParameters;
        this.dbScanEnabled = sourceDatabase.dbScanEnabled;
        this.pgNativeBackupParameters = sourceDatabase.pgNativeBackupParameters;
        this.vdbRefreshMetadata = sourceDatabase.vdbRefreshMetadata;
        ValidationUtils.validate(this);
    }
    
    /**
     * Returns null instead of throwing when agent is null, which can happen after setAgent(null)
     * or when a copy is made from such an object.
     */
    public String getAgentId() {
        return null == agent ? null : agent.getId();
    }
    
    /**
     * Accepts only ids of 1 to 10 characters that Utils.isEmpty does not reject. An id of 10
     * characters passes; one of 11 throws ValidationException.
     */
    public void setAgentId(String agentId) {
        if (Utils.isEmpty(agentId) || agentId.length() > 10) {
            throw new ValidationException("AgentId should not be null and must have a size <= 10");
        }
        // Creates an Agent on demand so the id can be stored after setAgent(null). An existing
        // Agent is updated in place, and any copy that shares it sees the new id.
        if (null == this.agent) {
            this.agent = new GiAgent();
        }
        this.agent.setId(agentId);
    }
    
    @Json
    public ObjectNode getRefreshSchedule() {
        return this.refreshSchedule;
    }
    
    @Json
    public SourceDatabase setRefreshSchedule(ObjectNode refreshSchedule) {
        this.refreshSchedule = refreshSchedule;
        return this;
    }
    
    @Json
    public AWSParameters getAwsParameters() {
        return awsParameters;
    }
    
    @Json
    public SourceDatabase setAwsParameters(AWSParameters awsParameters) {
        this.awsParameters = awsParameters;
        return this;
    }
    
    @Json
    public OracleRdsParameters getOracleRdsParameters() {
        return oracleRdsParameters;
    }
    
    /**
     * Returns the stored list itself, so callers that modify it change this object and any copy
     * that shares the list.
     */
    @Json
    public List<OraclePdb> getOraclePdbParameters() {
        return oraclePdbParameters;
    }
    
    @Json
    public SourceDatabase setOraclePdbParameters(List<OraclePdb> oraclePdbParameters) {
        this.oraclePdbParameters = oraclePdbParameters;
        return this;
    }
    
    @Json
    public MssqlRdsParameters getMssqlRdsParameters() {
        return mssqlRdsParameters;
    }
    
    @Json
    public MssqlAzureParameters getMssqlAzureParameters() {
        return mssqlAzureParameters;
    }
    
    @Json
    public SourceDatabase setOracleRdsParameters(OracleRdsParameters oracleRdsParameters) {
        this.oracleRdsParameters = oracleRdsParameters;
        return this;
    }
    
    @Json
    public OraclePitrParameters getOraclePitrParameters() {
        return oraclePitrParameters;
    }
    
    @Json
    public SourceDatabase setOraclePitrParameters(OraclePitrParameters oraclePitrParameters) {
        this.oraclePitrParameters = oraclePitrParameters;
        return this;
    }
    
    @Json
    public SourceDatabase setMssqlRdsParameters(MssqlRdsParameters mssqlRdsParameters) {
        this.mssqlRdsParameters = mssqlRdsParameters;
        return this;
    }
    
    @Json
    public SourceDatabase setMssqlAzureParameters(MssqlAzureParameters mssqlAzureParameters) {
        this.mssqlAzureParameters = mssqlAzureParameters;
        return this;
    }
    
    public SourceDatabase setMssqlVdbUser(String mssqlVdbUser) {
        this.mssqlVdbUser = mssqlVdbUser;
        return this;
    }
    
    public SourceDatabase setMssqlVdbPassword(String mssqlVdbPassword) {
        this.mssqlVdbPassword = mssqlVdbPassword;
        return this;
    }
    
    @Json
    public MysqlXtraBackupParameters getMysqlXtraBackupParameters() {
        return mysqlXtraBackupParameters;
    }
    
    @Json
    public SourceDatabase setMysqlXtraBackupParameters(MysqlXtraBackupParameters mysqlXtraBackupParameters) {
        this.mysqlXtraBackupParameters = mysqlXtraBackupParameters;
        return this;
    }
    
    @Json
    public MysqlRdsParameters getMysqlRdsParameters() {
        return mysqlRdsParameters;
    }
    
    @Json
    public SourceDatabase setMysqlRdsParameters(MysqlRdsParameters mysqlRdsParameters) {
        this.mysqlRdsParameters = mysqlRdsParameters;
        return this;
    }
    
    @Json
    public PgNativeBackupParameters getPgNativeBackupParameters() {
        return pgNativeBackupParameters;
    }
    
    @Json
    public VdbRefreshMetadata getVdbRefreshMetadata() {
        return vdbRefreshMetadata;
    }
    
    @Json
    public SourceDatabase setVdbRefreshMetadata(VdbRefreshMetadata vdbRefreshMetadata) {
        this.vdbRefreshMetadata = vdbRefreshMetadata;
        return this;
    }
    
    /**
     * Returns a schedule whose startFromDate text has been passed through Utils.formatStringDate.
     * The given node is never modified. For {"count":12,"startFromDate":"2025-01-23 10:23"} it
     * returns a new node with count 12 and startFromDate set to formatStringDate("2025-01-23
     * 10:23").
     */
    @Json
    protected ObjectNode formatScheduleDatetime(ObjectNode objectNode) {
        ObjectNode newObjectNode = objectNode;
        
        // A null node, a node without the key, or a node whose key holds JSON null is returned as
        // the same instance without formatting.
        if ((Objects.nonNull(objectNode)) && (objectNode.hasNonNull(START_DATE_FIELD))) {
            // The deep copy keeps the caller's node unchanged. This matters because
            // refreshSchedule nodes may be shared between objects by the copy constructor.
            newObjectNode = objectNode.deepCopy();
            // asText also turns a non-text value into text, so a numeric startFromDate reaches
            // formatStringDate as its string form.
            String datetime = newObjectNode.get(START_DATE_FIELD).asText();
            newObjectNode.put(START_DATE_FIELD, Utils.formatStringDate(datetime));
        }
        
        return newObjectNode;
    }
    
    /**
     * The getClass comparison means a subclass instance never equals a plain SourceDatabase, even
     * with identical field values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (null == o || getClass() != o.getClass()) {
            return false;
        }
        SourceDatabase that = (SourceDatabase) o;
        // Comparison covers identity, agent, credentials, locations, type, flags, tnsAlias and the
        // engine parameter objects. newDbPassword, sourceDbName, the storage fields,
        // refreshSchedule, parallelProcessNo, isCopyOnlyBackup, dbScanEnabled and createdAt take
        // no part, so objects that differ only in those compare equal. Agent equality is whatever
        // Agent.equals defines.
        return dbPort == that.dbPort &&
                Objects.equals(id, that.id) &&
                Objects.equals(agent, that.agent) &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description) &&
                Objects.equals(version, that.version) &&
                Objects.equals(dbUser, that.dbUser) &&
                Objects.equals(dbPassword, that.dbPassword) &&
                Objects.equals(sysPassword, that.sysPassword) &&
                Objects.equals(backupLogin, that.backupLogin) &&
                Objects.equals(backupPassword, that.backupPassword) &&
                Objects.equals(dbService, that.dbService) &&
                Objects.equals(osUser, that.osUser) &&
                Objects.equals(dbSid, that.dbSid) &&
                Objects.equals(dbHomeDir, that.dbHomeDir) &&
                Objects.equals(instanceName, that.instanceName) &&
                Objects.equals(backupPath, that.backupPath) &&
                Objects.equals(isLocalBackupFolder, that.isLocalBackupFolder) &&
                Objects.equals(type, that.type) &&
                Objects.equals(awsParameters, that.awsParameters) &&
                Objects.equals(oracleRdsParameters, that.oracleRdsParameters) &&
                Objects.equals(oraclePitrParameters, that.oraclePitrParameters) &&
                Objects.equals(mssqlRdsParameters, that.mssqlRdsParameters) &&
                Objects.equals(mssqlAzureParameters, that.mssqlAzureParameters) &&
                Objects.equals(mssqlVdbUser, that.mssqlVdbUser) &&
                Objects.equals(mssqlVdbPassword, that.mssqlVdbPassword) &&
                Objects.equals(compression, that.compression) &&
                Objects.equals(encryptionEnabled, that.encryptionEnabled) &&
                Objects.equals(tnsAlias, that.tnsAlias) &&
                Objects.equals(oraclePdbParameters, that.oraclePdbParameters) &&
                Objects.equals(mysqlXtraBackupParameters, that.mysqlXtraBackupParameters) &&
                Objects.equals(mysqlRdsParameters, that.mysqlRdsParameters) &&
                Objects.equals(pgNativeBackupParameters, that.pgNativeBackupParameters) &&
                Objects.equals(vdbRefreshMetadata, that.vdbRefreshMetadata);
    }
    
    /**
     * Hashes the equals fields except backupLogin and backupPassword. Because it uses a subset of
     * the equals fields, equal objects still get equal hashes. A field added here must also be
     * compared in equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, agent, name, description, version, dbUser, dbPassword, sysPassword, dbPort,
                dbService, osUser, dbSid, dbHomeDir, type, instanceName, backupPath, isLocalBackupFolder,
                awsParameters, oracleRdsParameters, oraclePitrParameters, mssqlRdsParameters, mssqlAzureParameters, mssqlVdbUser,
                mssqlVdbPassword, compression, encryptionEnabled, tnsAlias,
                oraclePdbParameters, mysqlXtraBackupParameters, mysqlRdsParameters, pgNativeBackupParameters,
                vdbRefreshMetadata);
    }
    
    @Override
    public String toString() {
        // Passwords go through Utils.displayPassword and the agent appears only as its id.
        // newDbPassword, storage settings, refreshSchedule and createdAt are left out. Parameter
        // objects are printed through their own toString.
        return "SourceDatabase{"
                + "id='" + id + '\''
                + ", giAgent=" + (null == agent ? null : agent.getId())
                + ", name='" + name + '\''
                + ", description='" + description + '\''
                + ", version='" + version + '\''
                + ", dbUser='" + dbUser + '\''
                + ", password='" + Utils.displayPassword(dbPassword) + '\''
                + ", sysPassword='" + Utils.displayPassword(sysPassword) + '\''
                + ", backupLogin='" + backupLogin + '\''
                + ", backupPassword='" + Utils.displayPassword(backupPassword) + '\''
                + ", dbPort=" + dbPort
                + ", dbService='" + dbService + '\''
                + ", osUser='" + osUser + '\''
                + ", dbSid='" + dbSid + '\''
                + ", dbHomeDir='" + dbHomeDir + '\''
                + ", instanceName='" + instanceName + '\''
                + ", backupPath='" + backupPath + '\''
                + ", isLocalBackupFolder='" + isLocalBackupFolder + '\''
                + ", type='" + type + '\''
                + ", awsParameters='" + awsParameters + '\''
                + ", oracleRdsParameters='" + oracleRdsParameters + '\''
                + ", oraclePitrParameters='" + oraclePitrParameters + '\''
                + ", mssqlRdsParameters='" + mssqlRdsParameters + '\''
                + ", mssqlAzureParameters='" + mssqlAzureParameters + '\''
                + ", mssqlVdbUser='" + mssqlVdbUser + '\''
                + ", compression='" + compression + '\''
                + ", encryptionEnabled='" + encryptionEnabled + '\''
                + ", tnsAlias='" + tnsAlias + '\''
                + ", mssqlVdbPassword='" + Utils.displayPassword(mssqlVdbPassword) + '\''
                + ", oraclePdbParameters='" + oraclePdbParameters + '\''
                + ", mysqlXtraBackupParameters='" + mysqlXtraBackupParameters + '\''
                + ", mysqlRdsParameters='" + mysqlRdsParameters + '\''
                + ", pgNativeBackupParameters='" + pgNativeBackupParameters + '\''
                + ", vdbRefreshMetadata='" + vdbRefreshMetadata + '\''
                + '}';
    }
    
    private String pojoToJsonString(Object pojo) {
        ObjectMapper mapper = ServerApp.getObjectMapper();
        try {
            return mapper.writeValueAsString(pojo);
        } catch (JsonProcessingException e) {
            logger.error("Could not convert pojo to string in json format due to exception", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns one flat list: first the six password fields, in order backup, storage, SYS, new DB,
     * DB and MSSQL VDB password, then whatever safeExtract yields from the Oracle RDS, MSSQL
     * Azure, AWS and MSSQL RDS parameters. Unset password fields stay in the list as null entries.
     * Other parameter objects, such as the Oracle PITR or MySQL ones, contribute nothing.
     */
    @Override
    public List<String> getSensitiveData() {
        return Stream.of(Stream.of(backupPassword, storagePassword, sysPassword,
                newDbPassword, dbPassword, mssqlVdbPassword).collect(Collectors.toList()),
            SensitiveDataHolder.safeExtract(oracleRdsParameters),
            SensitiveDataHolder.safeExtract(mssqlAzureParameters),
            SensitiveDataHolder.safeExtract(awsParameters),
            SensitiveDataHolder.safeExtract(mssqlRdsParameters)
        ).flatMap(Collection::stream).collect(Collectors.toList());
    }
    
    /**
     * The builder's constructor is package-private, so code outside this package starts a builder
     * only through this method.
     */
    public static SourceDatabaseBuilder builder() {
        return new SourceDatabaseBuilder();
    }
    
    /**
     * Returns the live Agent, or null after setAgent(null). Changes to the returned object affect
     * this SourceDatabase.
     */
    public Agent getAgent() {
        return this.agent;
    }
    
    public String getDbUser() {
        return this.dbUser;
    }
    
    public String getDbPassword() {
        return this.dbPassword;
    }
    
    public String getNewDbPassword() {
        return this.newDbPassword;
    }
    
    public String getSysPassword() {
        return this.sysPassword;
    }
    
    public String getTnsAlias() {
        return this.tnsAlias;
    }
    
    public String getBackupLogin() {
        return this.backupLogin;
    }
    
    public String getBackupPassword() {
        return this.backupPassword;
    }
    
    public int getDbPort() {
        return this.dbPort;
    }
    
    public String getDbService() {
        return this.dbService;
    }
    
    public String getOsUser() {
        return this.osUser;
    }
    
    public boolean isCompression() {
        return this.compression;
    }
    
    public boolean isEncryptionEnabled() {
        return this.encryptionEnabled;
    }
    
    public boolean isDbScanEnabled() {
        return this.dbScanEnabled;
    }
    
    public String getDbSid() {
        return this.dbSid;
    }
    
    public String getDbHomeDir() {
        return this.dbHomeDir;
    }
    
    public String getInstanceName() {
        return this.instanceName;
    }
    
    public String getBackupPath() {
        return this.backupPath;
    }
    
    /**
     * May return null meaning not specified, so callers unboxing to boolean must handle that case.
     */
    @Nullable
    public Boolean getIsLocalBackupFolder() {
        return this.isLocalBackupFolder;
    }
    
    public String getStorageType() {
        return this.storageType;
    }
    
    /**
     * Returns 0 when no capacity was set, since the field is a primitive with no default.
     */
    public int getCapacityGB() {
        return this.capacityGB;
    }
    
    public String getStorageUser() {
        return this.storageUser;
    }
    
    public String getStoragePassword() {
        return this.storagePassword;
    }
    
    public String getIqn() {
        return this.iqn;
    }
    
    public String getSourceDbName() {
        return this.sourceDbName;
    }
    
    public boolean isCopyOnlyBackup() {
        return this.isCopyOnlyBackup;
    }
    
    public String getType() {
        return this.type;
    }
    
    /**
     * Returns 1 unless a constructor or setter supplied another value. Only the constructors'
     * validation enforces the 1 to 100 range.
     */
    public int getParallelProcessNo() {
        return this.parallelProcessNo;
    }
    
    public Timestamp getCreatedAt() {
        return this.createdAt;
    }
    
    @JsonIgnore
    public SourceDatabase setAgent(Agent agent) {
        this.agent = agent;
        return this;
    }
    
    public SourceDatabase setDbUser(String dbUser) {
        this.dbUser = dbUser;
        return this;
    }
    
    public SourceDatabase setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
        return this;
    }
    
    public SourceDatabase setNewDbPassword(String newDbPassword) {
        this.newDbPassword = newDbPassword;
        return this;
    }
    
    public SourceDatabase setSysPassword(String sysPassword) {
        this.sysPassword = sysPassword;
        return this;
    }
    
    public SourceDatabase setTnsAlias(String tnsAlias) {
        this.tnsAlias = tnsAlias;
        return this;
    }
    
    public SourceDatabase setBackupLogin(String backupLogin) {
        this.backupLogin = backupLogin;
        return this;
    }
    
    public SourceDatabase setBackupPassword(String backupPassword) {
        this.backupPassword = backupPassword;
        return this;
    }
    
    /**
     * Stores any int, including 0 or negatives. No range is declared or checked for the port.
     */
    public SourceDatabase setDbPort(int dbPort) {
        this.dbPort = dbPort;
        return this;
    }
    
    public SourceDatabase setDbService(String dbService) {
        this.dbService = dbService;
        return this;
    }
    
    public SourceDatabase setOsUser(String osUser) {
        this.osUser = osUser;
        return this;
    }
    
    public SourceDatabase setCompression(boolean compression) {
        this.compression = compression;
        return this;
    }
    
    public SourceDatabase setEncryptionEnabled(boolean encryptionEnabled) {
        this.encryptionEnabled = encryptionEnabled;
        return this;
    }
    
    public SourceDatabase setDbScanEnabled(boolean dbScanEnabled) {
        this.dbScanEnabled = dbScanEnabled;
        return this;
    }
    
    public SourceDatabase setDbSid(String dbSid) {
        this.dbSid = dbSid;
        return this;
    }
    
    public SourceDatabase setDbHomeDir(String dbHomeDir) {
        this.dbHomeDir = dbHomeDir;
        return this;
    }
    
    public SourceDatabase setInstanceName(String instanceName) {
        this.instanceName = instanceName;
        return this;
    }
    
    public SourceDatabase setBackupPath(String backupPath) {
        this.backupPath = backupPath;
        return this;
    }
    
    /**
     * null is accepted and restores the not-specified state.
     */
    public SourceDatabase setIsLocalBackupFolder(@Nullable Boolean isLocalBackupFolder) {
        this.isLocalBackupFolder = isLocalBackupFolder;
        return this;
    }
    
    /**
     * The value is not checked here against StorageTypeEnum. An unknown name is rejected only when
     * ValidationUtils.validate runs, for example in the copy constructor.
     */
    public SourceDatabase setStorageType(String storageType) {
        this.storageType = storageType;
        return this;
    }
    
    public SourceDatabase setCapacityGB(int capacityGB) {
        this.capacityGB = capacityGB;
        return this;
    }
    
    public SourceDatabase setStorageUser(String storageUser) {
        this.storageUser = storageUser;
        return this;
    }
    
    public SourceDatabase setStoragePassword(String storagePassword) {
        this.storagePassword = storagePassword;
        return this;
    }
    
    public SourceDatabase setIqn(String iqn) {
        this.iqn = iqn;
        return this;
    }
    
    public SourceDatabase setSourceDbName(String sourceDbName) {
        this.sourceDbName = sourceDbName;
        return this;
    }
    
    /**
     * Sets the isCopyOnlyBackup field that isCopyOnlyBackup reads. The copy constructor and the
     * positional constructor carry it, but equals and hashCode ignore it.
     */
    public SourceDatabase setCopyOnlyBackup(boolean copyOnlyBackup) {
        this.isCopyOnlyBackup = copyOnlyBackup;
        return this;
    }
    
    public SourceDatabase setPgNativeBackupParameters(PgNativeBackupParameters pgNativeBackupParameters) {
        this.pgNativeBackupParameters = pgNativeBackupParameters;
        return this;
    }
    
    public SourceDatabase setType(String type) {
        this.type = type;
        return this;
    }
    
    public SourceDatabase setParallelProcessNo(int parallelProcessNo) {
        this.parallelProcessNo = parallelProcessNo;
        return this;
    }
    
    /**
     * Uses the same pattern as the field, so Jackson reads input in the yyyy-MM-dd'T'HH:mm:ss.SSSZ
     * form, e.g. 2020-11-22T23:50:00.123+0200.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    public SourceDatabase setCreatedAt(Timestamp createdAt) {
        this.createdAt = createdAt;
        return this;
    }
    
    public String getMssqlVdbUser() {
        return this.mssqlVdbUser;
    }
    
    public String getMssqlVdbPassword() {
        return this.mssqlVdbPassword;
    }
    
    /**
     * Collects the builder-constructor arguments one call at a time; build passes them
     * positionally in the order that constructor declares. Fields with no builder method keep the
     * defaults set in SourceDatabase.
     */
    public static class SourceDatabaseBuilder {
        private String id;
        /**
         * Typed as GiAgent rather than Agent because the target constructor takes a GiAgent. If it
         * is left null, that constructor supplies a fresh one.
         */
        private GiAgent agent;
        private String name;
        private String description;
        private String version;
        private String dbUser;
        private String dbPassword;
        private String newDbPassword;
        private String sysPassword;
        private String backupLogin;
        private String backupPassword;
        /**
         * A primitive, so an unset port reaches the constructor as 0.
         */
        private int dbPort;
        private String dbService;
        private String osUser;
        private String dbSid;
        private String dbHomeDir;
        private String type;
        /**
         * These flags stay Boolean so that unset means null. The constructor turns null into false
         * through Boolean.TRUE.equals.
         */
        private Boolean compression;
        private Boolean encryptionEnabled;
        private Boolean dbScanEnabled;
        private String tnsAlias;
        
        /**
         * Package-private, so instances come from SourceDatabase.builder() or from code in this
         * package.
         */
        SourceDatabaseBuilder() {
        }
        
        public SourceDatabaseBuilder id(String id) {
            this.id = id;
            return this;
        }
        
        public SourceDatabaseBuilder agent(GiAgent agent) {
            this.agent = agent;
            return this;
        }
        
        public SourceDatabaseBuilder name(String name) {
            this.name = name;
            return this;
        }
        
        public SourceDatabaseBuilder description(String description) {
            this.description = description;
            return this;
        }
        
        public SourceDatabaseBuilder version(String version) {
            this.version = version;
            return this;
        }
        
        public SourceDatabaseBuilder dbUser(String dbUser) {
            this.dbUser = dbUser;
            return this;
        }
        
        public SourceDatabaseBuilder dbPassword(String dbPassword) {
            this.dbPassword = dbPassword;
            return this;
        }
        
        public SourceDatabaseBuilder newDbPassword(String newDbPassword) {
            this.newDbPassword = newDbPassword;
            return this;
        }
        
        public SourceDatabaseBuilder sysPassword(String sysPassword) {
            this.sysPassword = sysPassword;
            return this;
        }
        
        public SourceDatabaseBuilder backupLogin(String backupLogin) {
            this.backupLogin = backupLogin;
            return this;
        }
        
        public SourceDatabaseBuilder backupPassword(String backupPassword) {
            this.backupPassword = backupPassword;
            return this;
        }
        
        public SourceDatabaseBuilder dbPort(int dbPort) {
            this.dbPort = dbPort;
            return this;
        }
        
        public SourceDatabaseBuilder dbService(String dbService) {
            this.dbService = dbService;
            return this;
        }
        
        public SourceDatabaseBuilder osUser(String osUser) {
            this.osUser = osUser;
            return this;
        }
        
        public SourceDatabaseBuilder dbSid(String dbSid) {
            this.dbSid = dbSid;
            return this;
        }
        
        public SourceDatabaseBuilder dbHomeDir(String dbHomeDir) {
            this.dbHomeDir = dbHomeDir;
            return this;
        }
        
        public SourceDatabaseBuilder type(String type) {
            this.type = type;
            return this;
        }
        
        public SourceDatabaseBuilder compression(Boolean compression) {
            this.compression = compression;
            return this;
        }
        
        public SourceDatabaseBuilder encryptionEnabled(Boolean encryptionEnabled) {
            this.encryptionEnabled = encryptionEnabled;
            return this;
        }
        
        public SourceDatabaseBuilder dbScanEnabled(Boolean dbScanEnabled) {
            this.dbScanEnabled = dbScanEnabled;
            return this;
        }
        
        public SourceDatabaseBuilder tnsAlias(String tnsAlias) {
            this.tnsAlias = tnsAlias;
            return this;
        }
        
        /**
         * Each call creates a new SourceDatabase, so one builder can produce several objects.
         * Construction runs ValidationUtils.validate, so a blank or unknown type is caught here.
         */
        public SourceDatabase build() {
            return new SourceDatabase(id, agent, name,
                    description, version, dbUser,
                    dbPassword, newDbPassword, sysPassword,
                    backupLogin, backupPassword, dbPort,
                    dbService, osUser, dbSid,
                    dbHomeDir, type,
                    compression, encryptionEnabled, dbScanEnabled, tnsAlias);
        }
        
        /**
         * Prints every builder field exactly as held, password fields included, without the
         * Utils.displayPassword masking used by SourceDatabase.toString. The agent is printed
         * through its own toString, not by id.
         */
        @Override
        public String toString() {
            return "SourceDatabase.SourceDatabaseBuilder(id=" + this.id + ", agent=" + this.agent + ", name=" + this.name + ", description=" + this.description + ", version=" + this.version + ", dbUser=" + this.dbUser + ", dbPassword=" + this.dbPassword + ", newDbPassword=" + this.newDbPassword + ", sysPassword=" + this.sysPassword + ", backupLogin=" + this.backupLogin + ", backupPassword=" + this.backupPassword + ", dbPort=" + this.dbPort + ", dbService=" + this.dbService + ", osUser=" + this.osUser + ", dbSid=" + this.dbSid + ", dbHomeDir=" + this.dbHomeDir + ", type=" + this.type + ", compression=" + this.compression + ", encryptionEnabled=" + this.encryptionEnabled + ", dbScanEnabled=" + this.dbScanEnabled + ", tnsAlias=" + this.tnsAlias + ")";
        }
    }
}
