package com.valnetra.server.model.representation.self_service;

import com.valnetra.server.enums.StorageTypeEnum;
import com.valnetra.server.utils.Utils;
import com.valnetra.server.validaton.BelongsToEnum;

import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * This class represents the configuration for the storage protocol step for
 * creating an MSSQL target database
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Data
public class MssqlStorageProtocolStep {

    /**
     * The type of storage protocol to use.
     * Must be a valid value from the `StorageTypeEnum` enum.
     * Default is set to `ISCSI`.
     */
    @BelongsToEnum(enumClass = StorageTypeEnum.class, message = "Must be a member of StorageTypeEnum")
    private String storageType = StorageTypeEnum.ISCSI.name();

    /**
     * The physical storage capacity, in gigabytes, required for the database.
     */
    private int capacityGB;

    /**
     * The user associated with the storage.
     * Must have a size between 0 and 50 characters.
     */
    @Size( max = 50)
    private String storageUser;

    /**
     * The password for the storage user.
     * Must have a size between 0 and 255 characters.
     */
    @Size(max = 255)
    private String storagePassword;

    /**
     * Returns a string representation of this object with sensitive information
     * like passwords masked for security.
     *
     * @return A string representation of the MssqlStorageProtocolStep object.
     */
    @Override
    public String toString() {
        return "MssqlStorageProtocolStep{" +
                "storageType='" + storageType + '\'' +
                ", capacityGB=" + capacityGB +
                ", storageUser='" + storageUser + '\'' +
                ", storagePassword='" + Utils.displayPassword(storagePassword) + '\'' +
                '}';
    }
}
