/*
 * Holds the body of a request to update a source database: identity, credentials, port and service
 * details, backup location, golden-image options, a refresh schedule and one optional parameter
 * object per platform. When Jackson deserializes a body it uses the no-argument constructor and
 * then the Lombok setters, so fields missing from the JSON keep their initial values. The Bean
 * Validation annotations then check that id is present and that the strings fit their length
 * limits. The all-arguments constructor sets only the common fields. toString builds a log line
 * that sends three of the password fields through Utils.displayPassword.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.model.AWSParameters;
import com.valnetra.server.model.MssqlAzureParameters;
import com.valnetra.server.model.MssqlRdsParameters;
import com.valnetra.server.model.MysqlRdsParameters;
import com.valnetra.server.model.MysqlXtraBackupParameters;
import com.valnetra.server.model.OraclePitrParameters;
import com.valnetra.server.model.OracleRdsParameters;
import com.valnetra.server.model.PgNativeBackupParameters;
import com.valnetra.server.model.VdbRefreshMetadata;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

/**
 * Lombok generates a getter and a setter for every field except refreshSchedule, which has
 * hand-written accessors that Lombok leaves alone. Equality and hashCode cover every instance
 * field, including the password fields.
 */
@Setter
@Getter
@EqualsAndHashCode
@NoArgsConstructor
public class UpdateSrcDatabaseRequest {

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,23}", message = "Should not be empty. Size must be between 1 and 23")
    @ApiModelProperty(notes = "The ID of the source database", required = true, example = "00000007")
    private String id;

    @Size(min = 1, max = 50)
    @ApiModelProperty(notes = "The name of the source database", example = "Oracle_DB_1")
    private String name;

    @Size(max = 255)
    @ApiModelProperty(notes = "The description of the source database", example = "Production CRM database")
    private String description;

    @ApiModelProperty(value = "Database user", example = "dbuser")
    private String dbUser;

    @ApiModelProperty(value = "Database password", example = "your_password")
    private String dbPassword;

    @ApiModelProperty(value = "New database password that will be set in VDB", example = "newpassword123")
    private String newDbPassword;

    @ApiModelProperty(value = "SYS password for Oracle databases", example = "syspassword")
    private String sysPassword;

    @ApiModelProperty(value = "Active directory/Windows user to connect to the backup location", example = "backupuser")
    private String backupLogin;

    @ApiModelProperty(value = "Password for the above user", example = "your_password")
    private String backupPassword;

    /**
     * This is a primitive, so a body without dbPort gives 0 rather than null, and nothing here
     * rejects that value.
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

    @ApiModelProperty(value = "TNS alias", example = "crm_prod")
    private String tnsAlias;

    @Size(max = 50)
    @ApiModelProperty(value = "Database name/Oracle SID", example = "ORCL")
    private String dbSid;

    @Size(max = 255)
    @ApiModelProperty(value = "Database home directory", example = "/u01/app/oracle/product/19.0.0/dbhome_1")
    private String dbHomeDir;

    @Size(max = 255)
    @ApiModelProperty(value = "Instance name of the database", example = "ORCL")
    private String instanceName;

    @ApiModelProperty(value = "Path to the backup location for SQL Server", example = "\\\\172.31.67.89\\backups")
    @Size(max = 255)
    private String backupPath;

    /**
     * This is a wrapper Boolean, so an absent value stays null and can be told apart from false.
     * Lombok names its accessors getIsLocalBackupFolder and setIsLocalBackupFolder, which keeps
     * the JSON property as isLocalBackupFolder.
     */
    @ApiModelProperty(value = "Is the backup folder local - on the same server", example = "true")
    @Nullable
    private Boolean isLocalBackupFolder;

    /**
     * The initializer runs in both constructors, so it acts as the default only for objects built
     * without arguments, such as deserialized bodies that omit the field.
     */
    @ApiModelProperty(value = "NNumber of parallel process to handle Golden Image", example = "4")
    private int parallelProcessNo = 1;

    /**
     * The default is true even though the example shows false, so a body that omits force leaves
     * it true.
     */
    @ApiModelProperty(value = "Force operation flag", example = "false")
    private boolean force = true;

    /**
     * This is a free string. Nothing in this class checks it against the listed golden-image
     * types.
     */
    @ApiModelProperty(value = "Type of the GI (GI_LIVE, GI_RMAN, GI_RMAN_STANDBY, PG_GI_LIVE, PG_GI_NATIVE_BACKUP, MSSQL_GI_LIVE, MSSQL_GI_NATIVE_BACKUP, RDS_ORA_GI_RMAN, RDS_MSSQL_GI_BACKUP, AZURE_MSSQL_GI_BACKUP, MYSQL_GI_XTRA_BACKUP, RDS_MYSQL_GI)", example = "GI_RMAN")
    private String type;

    @ApiModelProperty(value = "Id of the source agent. This ID is generated during call POST: v1/agents/source_agent.All ID's with their corresponding source agents can be fetched using GET: v1/agents/source_agents", example = "00000007")
    private String agentId;

    /**
     * The JSON name is pinned explicitly, so renaming the field does not change the wire format.
     */
    @ApiModelProperty(value = "Refresh schedule for the source database", example = "{\n   \"refreshSchedule\": {\n      \"count\": 12,\n      \"interval\": \"HOURS\",\n      \"startFromDate\": \"2025-01-23 10:23\",\n      \"retentionCount\": 14\n   }\n}")
    @JsonProperty("refreshSchedule")
    private RefreshSchedule refreshSchedule;

    @ApiModelProperty("AWS parameters")
    private AWSParameters awsParameters;

    @ApiModelProperty("Oracle RDS parameters")
    private OracleRdsParameters oracleRdsParameters;

    @ApiModelProperty("Oracle PITR parameters")
    private OraclePitrParameters oraclePitrParameters;

    @ApiModelProperty("MSSQL RDS parameters")
    private MssqlRdsParameters mssqlRdsParameters;

    @ApiModelProperty("MSSQL Azure parameters")
    private MssqlAzureParameters mssqlAzureParameters;

    @ApiModelProperty("MySQL XtraBackup parameters")
    private MysqlXtraBackupParameters mysqlXtraBackupParameters;

    @ApiModelProperty("MySQL RDS parameters")
    private MysqlRdsParameters mysqlRdsParameters;

    @ApiModelProperty("Postgres parameters")
    private PgNativeBackupParameters pgNativeBackupParameters;

    @ApiModelProperty("VDB refresh metadata")
    private VdbRefreshMetadata vdbRefreshMetadata;

    /**
     * When present, the value must be 1 to 50 characters. The all-arguments constructor never sets
     * this field or mssqlVdbPassword.
     */
    @ApiModelProperty(value = "MSSQL VDB user", example = "vdbuser")
    @Size(min = 1, max = 50)
    private String mssqlVdbUser;

    @ApiModelProperty(value = "MSSQL VDB password", example = "vdbpassword")
    @Size(min = 1, max = 50)
    private String mssqlVdbPassword;

    /**
     * For a primitive boolean whose name starts with "is", Lombok generates isCopyOnlyBackup() and
     * setCopyOnlyBackup(). Jackson therefore exposes this field as copyOnlyBackup.
     */
    @ApiModelProperty(value = "Is copy only backup for MSSQL", example = "false")
    private boolean isCopyOnlyBackup;

    @ApiModelProperty(value = "Enable database scan", example = "false")
    private boolean dbScanEnabled;


    /**
     * The arguments are copied one by one into the matching fields. The assignment to
     * parallelProcessNo replaces the field default of 1, and the assignment to force replaces the
     * default of true. type, agentId, every platform parameter object, vdbRefreshMetadata, the
     * MSSQL VDB credentials and isCopyOnlyBackup are not parameters, so they keep null or false.
     */
    public UpdateSrcDatabaseRequest(String id, String name, String description, String dbUser, String dbPassword, String newDbPassword, String sysPassword, String backupLogin, String backupPassword, int dbPort, String dbService, String osUser, String dbSid, String dbHomeDir, int parallelProcessNo, boolean force, boolean compression,  RefreshSchedule refreshSchedule, String instanceName, String backupPath, String tnsAlias, Boolean isLocalBackupFolder, boolean dbScanEnabled) {
        this.id = id;
        this.name = name;
        this.description = description;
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
        this.dbHomeDir=dbHomeDir;
        this.parallelProcessNo = parallelProcessNo;
        this.force = force;
        this.refreshSchedule = refreshSchedule;
        this.instanceName=instanceName;
        this.backupPath=backupPath;
        this.compression=compression;
        this.tnsAlias = tnsAlias;
        this.isLocalBackupFolder = isLocalBackupFolder;
        this.dbScanEnabled = dbScanEnabled;
    }

    /**
     * Because this accessor is written by hand, Lombok skips generating one, and Jackson reads the
     * property through it.
     */
    public RefreshSchedule getRefreshSchedule() {
        return refreshSchedule;
    }

    public void setRefreshSchedule(RefreshSchedule refreshSchedule) {
        this.refreshSchedule = refreshSchedule;
    }

    @Override
    public String toString() {
        // The label says SourceDatabase rather than the class name. dbPassword, newDbPassword and
        // sysPassword are passed through Utils.displayPassword instead of being appended directly.
        // backupLogin, backupPassword, isLocalBackupFolder, type, agentId, the parameter objects,
        // vdbRefreshMetadata, the MSSQL VDB credentials and isCopyOnlyBackup do not appear in the
        // output. The numeric and boolean values are wrapped in quotes like the strings.
        return "SourceDatabase{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", dbUser='" + dbUser + '\'' +
                ", dbPassword='" + Utils.displayPassword(dbPassword) + '\'' +
                ", newDbPassword='" + Utils.displayPassword(newDbPassword) + '\'' +
                ", sysPassword='" + Utils.displayPassword(sysPassword) + '\'' +
                ", dbPort=" + dbPort +
                ", dbService='" + dbService + '\'' +
                ", osUser='" + osUser + '\'' +
                ", dbSid='" + dbSid + '\'' +
                ", dbHomeDir='" + dbHomeDir + '\'' +
                ", parallelProcessNo='" + parallelProcessNo + '\'' +
                ", force='" + force + '\'' +
                ", refreshSchedule='" + refreshSchedule + '\'' +
                ", instanceName='" + instanceName + '\'' +
                ", backupPath='" + backupPath + '\'' +
                ", compression='" + compression + '\'' +
                ", tnsAlias='" + tnsAlias + '\'' +
                ", dbScanEnabled='" + dbScanEnabled + '\'' +
                '}';
    }
}
