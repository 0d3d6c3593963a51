/*
 * Builds an API view of a source database by copying fields one at a time from a SourceDatabase
 * and adding golden-image size data taken from an optional Volume. Each password-type field goes
 * through Utils.maskPassword instead of being copied directly. The volume decides where the size
 * fields come from: the volume itself, or a fixed placeholder value and message. The setters for
 * the added fields return this, so calls can be chained.
 */
package com.valnetra.server.model.representation.response;

import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeSanctions;
import com.valnetra.server.utils.Utils;

import javax.validation.constraints.Size;

/**
 * Extends SourceDatabase so inherited fields keep their names in the response, with four
 * golden-image fields added.
 */
public class SourceDatabaseResponse extends SourceDatabase {
	/**
	 * This 1 to 50 length rule applies only when a validator checks the object; the constructor
	 * never checks it.
	 */
	@Size(min = 1, max = 50)
	private String giName;

	private long dbSize;

	private String dbSizeErrorDescription;

	private boolean giCreatedOrInProgress;

	/**
	 * Any SourceDatabase field not set here keeps its default value in the response.
	 */
	public SourceDatabaseResponse(SourceDatabase other, Volume giVolume) {
		this.setId(other.getId());
		this.setAgent(other.getAgent());
		this.setType(other.getType());
		this.setName(other.getName());
		this.setDescription(other.getDescription());
		this.setVersion(other.getVersion());
		this.setDbUser(other.getDbUser());
		// Each password field from here on is passed through maskPassword rather than copied,
		// including newDbPassword, sysPassword, backupPassword, storagePassword and
		// mssqlVdbPassword.
		this.setDbPassword(Utils.maskPassword(other.getDbPassword()));
		this.setNewDbPassword(Utils.maskPassword(other.getNewDbPassword()));
		this.setSysPassword(Utils.maskPassword(other.getSysPassword()));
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
		// The schedule is reformatted through the inherited formatScheduleDatetime instead of
		// being copied as is.
		this.setRefreshSchedule(formatScheduleDatetime(other.getRefreshSchedule()));
		this.setStorageType(other.getStorageType());
		this.setCapacityGB(other.getCapacityGB());
		this.setStorageUser(other.getStorageUser());
		this.setStoragePassword(Utils.maskPassword(other.getStoragePassword()));
		this.setAwsParameters(other.getAwsParameters());
		this.setOracleRdsParameters(other.getOracleRdsParameters());
		this.setOraclePitrParameters(other.getOraclePitrParameters());
		this.setMssqlRdsParameters(other.getMssqlRdsParameters());
		this.setMssqlAzureParameters(other.getMssqlAzureParameters());
		this.setMssqlVdbUser(other.getMssqlVdbUser());
		this.setMssqlVdbPassword(Utils.maskPassword(other.getMssqlVdbPassword()));
		this.setOraclePdbParameters(other.getOraclePdbParameters());
		this.setMysqlXtraBackupParameters(other.getMysqlXtraBackupParameters());
		this.setEncryptionEnabled(other.isEncryptionEnabled());
		this.setMysqlRdsParameters(other.getMysqlRdsParameters());
		this.setSourceDbName(other.getSourceDbName());
		this.setPgNativeBackupParameters(other.getPgNativeBackupParameters());

		// When a golden-image volume exists, the name, size and size error all come from that
		// volume.
		if (null != giVolume) {
			this.setGiName(giVolume.getName());
			this.setDbSize(giVolume.getDbSize());
			this.setDbSizeErrorDescription(giVolume.getDbSizeErrorDescription());
		} else {
			// When there is no volume, giName stays null and dbSize takes the ALLOWED sanction
			// value, paired with a fixed message asking the user to create the image.
			this.setDbSize(VolumeSanctions.ALLOWED.getValue());
			this.setDbSizeErrorDescription("GI (Golden  Image) is not created yet. Create it to calculate the size");
		}
		this.setDbScanEnabled(other.isDbScanEnabled());
		this.setVdbRefreshMetadata(other.getVdbRefreshMetadata());
	}

	/**
	 * Private, so other classes must use the copying constructor; code that creates instances by
	 * reflection can still reach it.
	 */
	private SourceDatabaseResponse() {
		super();
	}

	public String getGiName() {
		return this.giName;
	}

	public long getDbSize() {
		return this.dbSize;
	}

	public String getDbSizeErrorDescription() {
		return this.dbSizeErrorDescription;
	}

	public boolean isGiCreatedOrInProgress() {
		return this.giCreatedOrInProgress;
	}

	/**
	 * Returns this so setters chain, for example setGiName(name).setDbSize(size).
	 */
	public SourceDatabaseResponse setGiName(String giName) {
		this.giName = giName;
		return this;
	}

	public SourceDatabaseResponse setDbSize(long dbSize) {
		this.dbSize = dbSize;
		return this;
	}

	public SourceDatabaseResponse setDbSizeErrorDescription(String dbSizeErrorDescription) {
		this.dbSizeErrorDescription = dbSizeErrorDescription;
		return this;
	}

	/**
	 * The constructor leaves this flag false, so only this setter changes it.
	 */
	public SourceDatabaseResponse setGiCreatedOrInProgress(boolean giCreatedOrInProgress) {
		this.giCreatedOrInProgress = giCreatedOrInProgress;
		return this;
	}

}
