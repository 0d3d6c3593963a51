/*
 * Holds the fields of a request to register a source database: identity, connection credentials,
 * backup location, golden-image type, storage settings and per-platform parameter objects, with
 * Bean Validation constraints on many of them. Lombok supplies getters, setters, a builder, an
 * all-arguments and a no-arguments constructor, and equals/hashCode. Two hand-written constructors
 * fill a fixed subset of fields, and everything else is set afterwards through setters or the
 * builder. refreshSchedule has its own Jdbi @Json accessors. toString masks the three database
 * passwords it prints, and toSourceDatabase copies the request into a SourceDatabase, partly
 * through its constructor and partly through setters.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.model.AWSParameters;
import com.valnetra.server.model.MssqlAzureParameters;
import com.valnetra.server.model.MssqlRdsParameters;
import com.valnetra.server.model.MysqlRdsParameters;
import com.valnetra.server.model.MysqlXtraBackupParameters;
import com.valnetra.server.model.OraclePitrParameters;
import com.valnetra.server.model.OracleRdsParameters;
import com.valnetra.server.model.PgNativeBackupParameters;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.VdbRefreshMetadata;
import com.valnetra.server.model.representation.response.OraclePdb;
import com.valnetra.server.utils.Utils;
import com.valnetra.server.validaton.BelongsToEnum;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.annotation.Nullable;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.jdbi.v3.json.Json;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
public class CreateSrcDatabaseRequest {

    @ApiModelProperty(value = "Name of the source database", example = "Oracle_DB_1")
    @NotNull
    @Size(min = 1, max = 50)
    protected String name;

    @ApiModelProperty(value = "Description of the source database", example = "Production CRM database")
    @Size(max = 255)
    protected String description;

    @ApiModelProperty(value = "Id of the source agent. This ID is generated during call POST: v1/agents/source_agent." +
            "All ID's with their corresponding source agents can be fetched using GET: v1/agents/source_agents", example = "00000007")
    @NotBlank
    private String agentId;

    @ApiModelProperty(value = "Database user", example = "dbuser")
    @Size(min = 1, max = 50)
    private String dbUser;

    @ApiModelProperty(value = "Database password", example = "your_password")
    @Size(min = 1, max = 50)
    private String dbPassword;

    @ApiModelProperty(value = "New database password that will be set in VDB", example = "newpassword123")
    @Size(min = 1, max = 50)
    private String newDbPassword;

    @ApiModelProperty(value = "SYS password for Oracle databases", example = "syspassword")
    private String sysPassword;

    @ApiModelProperty(value = "Active directory/Windows user to connect to the backup location", example = "backupuser")
    @Size(max = 50)
    private String backupLogin;

    @ApiModelProperty(value = "Password for the above user", example = "your_password")
    @Size(max = 255)
    private String backupPassword;

    /**
     * Primitive int with no range constraint, so an omitted port is 0 rather than null.
     */
    @ApiModelProperty(value = "Database port", example = "1521")
    private int dbPort;

    @ApiModelProperty(value = "Database service name", example = "ORCLCRM")
    @Size(min = 1, max = 1000)
    private String dbService;

    @ApiModelProperty(value = "Operating system user", example = "oracle")
    private String osUser;

    @ApiModelProperty(value = "Database name/Oracle SID", example = "ORCL")
    @Size(max = 50)
    private String dbSid;

    @ApiModelProperty(value = "Database home directory", example = "/u01/app/oracle/product/19.0.0/dbhome_1")
    @Size(max = 255)
    private String dbHomeDir;

    @ApiModelProperty(value = "Instance name of the database", example = "ORCL")
    @Size(max = 255)
    private String instanceName;

    @ApiModelProperty(value = "Path to the backup location for SQL Server", example = "\\\\172.31.67.89\\backups")
    @Size(max = 255)
    private String backupPath;

    /**
     * Boxed Boolean so that "not given" (null) stays distinct from an explicit false.
     */
    @ApiModelProperty(value = "Is the backup location local - on the same server", example = "true")
    @Nullable
    private Boolean isLocalBackupFolder;

    @ApiModelProperty(value = "Source database name", example = "sourcedb")
    @Size(max = 50)
    private String sourceDbName;

    /**
     * Kept as a raw JSON tree and not validated here; the dataType only changes how Swagger
     * documents it.
     */
    @ApiModelProperty(value = "Refresh schedule for the source database",dataType = "com.valnetra.server.model.KeyValueList", example = "{   \"refreshSchedule\": {      \"count\": 12,      \"interval\": \"HOURS\",      \"startFromDate\": \"2025-01-23 10:23\",      \"retentionCount\": 14   }}")
    private ObjectNode refreshSchedule;

    @ApiModelProperty(value = "Type of the GI (GI_LIVE, GI_RMAN, GI_RMAN_STANDBY, PG_GI_LIVE, PG_GI_NATIVE_BACKUP, MSSQL_GI_LIVE, MSSQL_GI_NATIVE_BACKUP, RDS_ORA_GI_RMAN, RDS_MSSQL_GI_BACKUP, AZURE_MSSQL_GI_BACKUP, MYSQL_GI_XTRA_BACKUP, RDS_MYSQL_GI)", example = "GI_RMAN")
    @NotBlank
    @BelongsToEnum(enumClass = SourceDatabaseType.class, message = "Must be a member of SourceDatabaseType")
    private String type;

    /**
     * The builder uses 1 when the caller does not set it; no lower bound is declared, so 0 or
     * negative values pass validation.
     */
    @ApiModelProperty(value = "NNumber of parallel process to handle Golden Image", example = "4")
    @Builder.Default
    private int parallelProcessNo = 1;

    /**
     * The builder uses true when not set, so builder-made requests force by default unless they
     * pass false explicitly.
     */
    @ApiModelProperty(value = "Force operation flag", example = "false")
    @Builder.Default
    private boolean force = true;

    @ApiModelProperty(value = "Enable compression", example = "false")
    private boolean compression;

    @ApiModelProperty(value = "Enable encryption", example = "false")
    private boolean encryptionEnabled;

    @ApiModelProperty(value = "Enable database scan", example = "false")
    private boolean dbScanEnabled;

    @ApiModelProperty(value = "TNS alias", example = "crm_prod")
    private String tnsAlias;

    @ApiModelProperty(value = "Storage type(ISCSI, NFS)", example = "NFS")
    @BelongsToEnum(enumClass = StorageTypeEnum.class, message = "Must be a member of StorageTypeEnum")
    @Builder.Default
    private String storageType = StorageTypeEnum.NFS.name();

    /**
     * Primitive int, so it is 0 when omitted; nothing here requires it to be positive.
     */
    @ApiModelProperty(value = "Capacity in GB", example = "100")
    private int capacityGB;

    @ApiModelProperty(value = "Storage user", example = "storageuser")
    @Size(max = 50)
    private String storageUser;

    @ApiModelProperty(value = "Storage password", example = "storagepassword")
    @Size(max = 255)
    private String storagePassword;

    /**
     * Only meaningful for ISCSI storage; nothing here ties it to storageType.
     */
    @ApiModelProperty(value = "IQN for ISCSI", example = "iqn.2004-04.com.example:storage.disk1.sys1.xyz")
    @Size(max = 255)
    private String iqn;

    @ApiModelProperty(value = "AWS parameters")
    private AWSParameters awsParameters;

    @ApiModelProperty(value = "Oracle RDS parameters")
    private OracleRdsParameters oracleRdsParameters;

    @ApiModelProperty(value = "Oracle PITR parameters")
    private OraclePitrParameters oraclePitrParameters;

    @ApiModelProperty(value = "MSSQL RDS parameters")
    private MssqlRdsParameters mssqlRdsParameters;

    @ApiModelProperty(value = "MSSQL Azure parameters")
    private MssqlAzureParameters mssqlAzureParameters;

    @ApiModelProperty(value = "MySQL XtraBackup parameters")
    private MysqlXtraBackupParameters mysqlXtraBackupParameters;

    @ApiModelProperty(value = "MySQL RDS parameters")
    private MysqlRdsParameters mysqlRdsParameters;

    @ApiModelProperty(value = "Postgres parameters")
    private PgNativeBackupParameters pgNativeBackupParameters;

    @ApiModelProperty(value = "MSSQL VDB user", example = "vdbuser")
    @Size(min = 1, max = 50)
    private String mssqlVdbUser;

    @ApiModelProperty(value = "MSSQL VDB password", example = "vdbpassword")
    @Size(min = 1, max = 50)
    private String mssqlVdbPassword;

    @ApiModelProperty(value = "Is it copy-only backup for MSSQL", example = "false")
    private boolean isCopyOnlyBackup;

    @ApiModelProperty(value = "List of Oracle PDBs")
    private List<OraclePdb> oraclePdbs;

    @ApiModelProperty(value = "VDB refresh metadata")
    private VdbRefreshMetadata vdbRefreshMetadata;
        
    /**
     * Short form that passes null for instanceName, backupPath and isLocalBackupFolder to the full
     * constructor below. Note the parameter order: agentId comes before name, and password and the
     * backupWindows pair map onto dbPassword, backupLogin and backupPassword.
     */
    public CreateSrcDatabaseRequest(String agentId,
            String name,
            String description,
            String dbUser,
            String password,
            String newDbPassword,
            String sysPassword,
            String backupWindowsUser,
            String backupWindowsPassword,
            int dbPort,
            String dbService,
            String osUser,
            String dbSid,
            String dbHomeDir,
            String type, int parallelProcessNo, boolean force, boolean compression,
            boolean encryptionEnabled, boolean dbScanEnabled, String tnsAlias) {
        this(agentId, name, description, dbUser, password, newDbPassword, sysPassword, backupWindowsUser,
                backupWindowsPassword, dbPort, dbService, osUser, dbSid, dbHomeDir, null, null, null, type,
                parallelProcessNo, force, compression, encryptionEnabled, dbScanEnabled, tnsAlias);
    }

    /**
     * Assigns only the listed fields. Storage settings, refreshSchedule, sourceDbName, the
     * platform parameter objects, the MSSQL VDB credentials, isCopyOnlyBackup, oraclePdbs and
     * vdbRefreshMetadata stay unset until a setter fills them.
     */
    public CreateSrcDatabaseRequest(String agentId,
            String name,
            String description,
            String dbUser,
            String password,
            String newDbPassword,
            String sysPassword,
            String backupWindowsUser,
            String backupWindowsPassword,
            int dbPort,
            String dbService,
            String osUser,
            String dbSid,
            String dbHomeDir,
            String instanceName,
            String backupPath,
            Boolean isLocalBackupFolder,
            String type, int parallelProcessNo, boolean force, boolean compression,
            boolean encryptionEnabled, boolean dbScanEnabled, String tnsAlias) {
        this.name = name;
        this.description = description;
        this.agentId = agentId;
        this.dbUser = dbUser;
        // The parameter named password fills dbPassword.
        this.dbPassword = password;
        this.newDbPassword = newDbPassword;
        this.sysPassword = sysPassword;
        // The Windows user and password parameters become the generic backupLogin and
        // backupPassword.
        this.backupLogin = backupWindowsUser;
        this.backupPassword = backupWindowsPassword;
        this.dbPort = dbPort;
        this.dbService = dbService;
        this.osUser = osUser;
        this.dbSid = dbSid;
        this.dbHomeDir = dbHomeDir;
        this.instanceName = instanceName;
        this.backupPath = backupPath;
        this.isLocalBackupFolder = isLocalBackupFolder;
        this.type = type;
        this.parallelProcessNo = parallelProcessNo;
        this.force = force;
        this.compression = compression;
        this.encryptionEnabled = encryptionEnabled;
        this.dbScanEnabled = dbScanEnabled;
        this.tnsAlias = tnsAlias;
    }

    @Json
    public ObjectNode getRefreshSchedule() {
        return refreshSchedule;
    }

    /**
     * Returns this so calls can be chained, unlike the void setters Lombok generates for the other
     * fields; Lombok skips its own setter because this method exists.
     */
    @Json
    public CreateSrcDatabaseRequest setRefreshSchedule(final ObjectNode refreshSchedule) {
        this.refreshSchedule = refreshSchedule;
        return this;
    }

    /**
     * The label reads "SourceDatabase" even though the class is the request. dbPassword,
     * newDbPassword and sysPassword go through Utils.displayPassword. backupPassword,
     * storagePassword, mssqlVdbPassword and the parameter objects are left out entirely.
     */
    @Override
    public String toString() {
        return "SourceDatabase{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", agentId='" + agentId + '\'' +
                ", dbUser='" + dbUser + '\'' +
                ", password='" + Utils.displayPassword(dbPassword) + '\'' +
                ", newDbPassword='" + Utils.displayPassword(newDbPassword) + '\'' +
                ", sysPassword='" + Utils.displayPassword(sysPassword) + '\'' +
                ", dbPort=" + dbPort +
                ", dbService='" + dbService + '\'' +
                ", osUser='" + osUser + '\'' +
                ", dbSid='" + dbSid + '\'' +
                ", dbHomeDir='" + dbHomeDir + '\'' +
                ", backupPath='" + backupPath + '\'' +
                ", type='" + type + '\'' +
                ", parallelProcessNo=" + parallelProcessNo +
                ", force=" + force +
                ", compression" + compression +
                ", encryptionEnabled" + encryptionEnabled +
                ", dbScanEnabled" + dbScanEnabled +
                ", tnsAlias" + tnsAlias +
                '}';
    }

    /**
     * Constructor arguments are positional: agentId again precedes name, and the first and fifth
     * slots receive null. Fields that the constructor does not take are copied afterwards through
     * setters. Each call builds a new SourceDatabase, so changing the request later does not
     * replace the fields already set on it.
     */
    public SourceDatabase toSourceDatabase() {
        final SourceDatabase sourceDatabase = new SourceDatabase(null, agentId, name, description, null, dbUser, dbPassword, newDbPassword, sysPassword,
                backupLogin, backupPassword, dbPort, dbService, osUser, dbSid, dbHomeDir, instanceName, backupPath, isLocalBackupFolder, type, parallelProcessNo,
                compression, encryptionEnabled, dbScanEnabled, tnsAlias, isCopyOnlyBackup);
        // refreshSchedule and storageType are not part of the constructor call, so they have to be
        // set here.
        sourceDatabase.setRefreshSchedule(refreshSchedule);
        sourceDatabase.setStorageType(storageType);
        sourceDatabase.setCapacityGB(capacityGB);
        sourceDatabase.setStorageUser(storageUser);
        sourceDatabase.setStoragePassword(storagePassword);
        sourceDatabase.setIqn(iqn);
        // osUser, dbSid and dbHomeDir were already passed to the constructor; setting them again
        // leaves the result equal to the request's values whatever the constructor did with them.
        sourceDatabase.setOsUser(osUser);
        sourceDatabase.setDbSid(dbSid);
        sourceDatabase.setDbHomeDir(dbHomeDir);
        sourceDatabase.setSourceDbName(sourceDbName);
        sourceDatabase.setMssqlAzureParameters(mssqlAzureParameters);
        // Null and empty aliases both become "", so the model never holds a null alias; for
        // example, a request without tnsAlias yields "", while "crm_prod" passes through
        // unchanged.
        sourceDatabase.setTnsAlias(StringUtils.isNotEmpty(tnsAlias) ? tnsAlias : "");
        // Only the Oracle PITR, MSSQL Azure, MySQL and Postgres parameter objects are copied to
        // the model.
        sourceDatabase.setOraclePitrParameters(oraclePitrParameters);
        sourceDatabase.setMysqlXtraBackupParameters(mysqlXtraBackupParameters);
        sourceDatabase.setMysqlRdsParameters(mysqlRdsParameters);
        sourceDatabase.setPgNativeBackupParameters(pgNativeBackupParameters);
        return sourceDatabase;
    }

}
