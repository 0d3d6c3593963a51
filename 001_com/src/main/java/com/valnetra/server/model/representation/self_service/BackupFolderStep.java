package com.valnetra.server.model.representation.self_service;

import com.valnetra.server.utils.Utils;

import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This class represents the user input for configuring a backup folder step
 * during self-service provisioning. It contains the backup folder path and
 * the storage credentials.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Data
public class BackupFolderStep {

    // The path for the backup folder where backup data will be stored.
    // Maximum length of 255 characters.
    @Size(max = 255)
    private String backupPath;

    // The storage user associated with the backup folder, used for storage access.
    // Maximum length of 50 characters.
    @Size(max = 50)
    private String storageUser;

    // The password for accessing the backup folder storage.
    // Maximum length of 255 characters.
    @Size(max = 255)
    private String storagePassword;

    /**
     * Returns a string representation of the object with fields sanitized for display.
     * The storagePassword field is masked using the utility method.
     *
     * @return A string representation of the BackupFolderStep object.
     */
    @Override
    public String toString() {
        return "BackupFolderStep{" +
                "backupPath='" + backupPath + '\'' +
                ", storageUser='" + storageUser + '\'' +
                ", storagePassword='" + Utils.displayPassword(storagePassword) + '\'' +
                '}';
    }
}
