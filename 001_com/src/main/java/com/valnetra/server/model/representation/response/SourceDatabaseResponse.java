/*
 * Builds the API view of a source database by copying a SourceDatabase field by field and adding
 * golden-image data from an optional volume: its name, database size and size error text. The
 * backup password goes through Utils.maskPassword and the refresh schedule through
 * formatScheduleDatetime. When no volume is given, the size comes from VolumeSanctions.ALLOWED and
 * a fixed message tells the caller to create the golden image first.
 */
package com.valnetra.server.model.representation.response;

import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeSanctions;
import com.valnetra.server.utils.Utils;

import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import javax.validation.constraints.Size;

@Getter
@Setter
@Accessors(chain = true)
public class SourceDatabaseResponse extends SourceDatabase {
    @ApiModelProperty(value = "Name of the source database", example = "prod_db")
    @Size(min = 1, max = 50)
    private String giName;
    @ApiModelProperty(value = "Size of the database in bytes", example = "1073741824")
    private long dbSize;
    @ApiModelProperty(value = "Description of any error encountered while calculating database size", example = "invalid login")
    private String dbSizeErrorDescription;
    /**
     * The constructor never sets this, so it stays false until a caller uses the chained setter.
     */
    @ApiModelProperty(value = "Indicates if the Golden Image of the source database is created or in progress", example = "true")
    private boolean giCreatedOrInProgress;

    /**
     * other must be non-null; giVolume may be null, which selects the fallback branch below.
     */
    public SourceDatabaseResponse(SourceDatabase other, Volume giVolume) {
        this.setId(other.getId());
        this.setAgent(other.getAgent());
        this.setType(other.getType());
        this.setName(other.getName());
        this.setDescription(other.getDescription());
        this.setVersion(other.getVersion());
        this.setDbUser(other.getDbUser());
        this.setDbPassword(other.getDbPassword());
        this.setNewDbPassword(other.getNewDbPassword());
        this.setSysPassword(other.getSysPassword());
        this.setBackupLogin(other.getBackupLogin());
        this.setBackupPassword(Utils.maskPassword(other.getBackupPassword()));
        this.setCopyOnlyBackup(other.isCopyOnlyBackup());
        this.setCompression(other.isCompression());
        this.setDbPort(other.getDbPort());
        this.setDbService(other.getDbService());
        this.setOsUser(other.getOsUser());
        this.setDbSid(other.getDbSid());
        this.setDbHomeDir(other.getDbHomeDir());
        this.setParallelProcessNo(other.getParallelProcessNo());
        this.setCreatedAt(other.getCreatedAt());
        this.setInstanceName(other.getInstanceName());
        this.setBackupPath(other.getBackupPath());
        this.setIsLocalBackupFolder(other.getIsLocalBackupFolder());
        this.setRefreshSchedule(formatScheduleDatetime(other.getRefreshSchedule()));
        this.setStorageType(other.getStorageType());
        this.setCapacityGB(other.getCapacityGB());
        this.setStorageUser(other.getStorageUser());
        this.setStoragePassword(other.getStoragePassword());
        this.setAwsParameters(other.getAwsParameters());
        this.setOracleRdsParameters(other.getOracleRdsParameters());
        this.setOraclePitrParameters(other.getOraclePitrParameters());
        this.setMssqlRdsParameters(other.getMssqlRdsParameters());
        this.setMssqlAzureParameters(other.getMssqlAzureParameters());
        this.setMssqlVdbUser(other.getMssqlVdbUser());
        this.setMssqlVdbPassword(other.getMssqlVdbPassword());
        this.setOraclePdbParameters(other.getOraclePdbParameters());
        this.setMysqlXtraBackupParameters(other.getMysqlXtraBackupParameters());
        this.setEncryptionEnabled(other.isEncryptionEnabled());
        this.setMysqlRdsParameters(other.getMysqlRdsParameters());
        this.setSourceDbName(other.getSourceDbName());
        this.setPgNativeBackupParameters(other.getPgNativeBackupParameters());
        // With a volume, all three golden-image fields come from it, whatever values it holds.
        if (null != giVolume) {
            this.setGiName(giVolume.getName());
            this.setDbSize(giVolume.getDbSize());
            this.setDbSizeErrorDescription(giVolume.getDbSizeErrorDescription());
        } else {
            // giName stays null in this branch, and dbSize holds the value of
            // VolumeSanctions.ALLOWED instead of a measured size.
            this.setDbSize(VolumeSanctions.ALLOWED.getValue());
            this.setDbSizeErrorDescription("GI (Golden  Image) is not created yet. Create it to calculate the size");
        }
        this.setDbScanEnabled(other.isDbScanEnabled());
        this.setVdbRefreshMetadata(other.getVdbRefreshMetadata());
    }

    /**
     * Private, so code outside this class must go through the copying constructor.
     */
    private SourceDatabaseResponse() {
    }
}
