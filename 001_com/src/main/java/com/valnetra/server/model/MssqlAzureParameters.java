/*
 * Holds the settings for an Azure SQL source: the storage account, blob container and SAS token
 * used for backups, plus the database connection details and backup options. getSensitiveData
 * exposes the SAS token and the password as a list. toString masks both of them through
 * Utils.displayPassword and prints every other field as it is. Lombok generates the accessors,
 * field-wise equality and both constructors.
 */
package com.valnetra.server.model;

import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Azure SQL source database whose backups go through an Azure blob container.
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
public class MssqlAzureParameters implements SensitiveDataHolder {

    @ApiModelProperty(value = "Azure storage account name", example = "mystorageaccount")
    private String storageAccountName;

    @ApiModelProperty(value = "Blob container name", example = "backups")
    private String blobContainerName;

    @ApiModelProperty(value = "SAS token of the blob container", example = "sv=2022-11-02&ss=b&srt=co&sp=rwdlac&sig=...")
    private String sasToken;

    /**
     * This is a nullable Integer, unlike the primitive port, so an unset value stays null and
     * prints as null.
     */
    @ApiModelProperty(value = "MAXTRANSFERSIZE of the backup in bytes", example = "4194304")
    private Integer maxTransferBlockSizeBytes;

    @ApiModelProperty(value = "Compress the backups", example = "true")
    private boolean compressedBackup;

    @ApiModelProperty(value = "Database name", example = "SalesDb")
    private String databaseName;

    @ApiModelProperty(value = "Database user", example = "sqladmin")
    private String user;

    @ApiModelProperty(value = "Database password", example = "your_password")
    private String password;

    @ApiModelProperty(value = "Endpoint host name", example = "myserver.database.windows.net")
    private String endpoint;

    @ApiModelProperty(value = "Database port", example = "1433")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private int port;

    @ApiModelProperty(value = "Keep the intermediate SQL Server instance running after the backup is restored", example = "false")
    private boolean keepIntermediateInstanceRunning;

    /**
     * JsonIgnore keeps this derived list out of serialized JSON, so it does not appear as an extra
     * sensitiveData property.
     */
    @JsonIgnore
    @Override
    public List<String> getSensitiveData() {
        // Arrays.asList keeps null entries, so an unset token or password is a null element. The
        // order is always token, then password.
        return Arrays.asList(sasToken, password);
    }

    @Override
    public String toString() {
        // Written by hand so that both secrets pass through Utils.displayPassword. A new field
        // must be added here, and masked if it is secret, or it will be missing from the text or
        // printed in clear.
        return "MssqlAzureParameters{" +
                "storageAccountName='" + storageAccountName + '\'' +
                ", blobContainerName='" + blobContainerName + '\'' +
                ", sasToken='" + Utils.displayPassword(sasToken) + '\'' +
                ", maxTransferBlockSizeBytes=" + maxTransferBlockSizeBytes +
                ", compressedBackup=" + compressedBackup +
                ", databaseName='" + databaseName + '\'' +
                ", user='" + user + '\'' +
                ", password='" + Utils.displayPassword(password) + '\'' +
                ", endpoint='" + endpoint + '\'' +
                ", port=" + port +
                ", keepIntermediateInstanceRunning=" + keepIntermediateInstanceRunning +
                '}';
    }
}
