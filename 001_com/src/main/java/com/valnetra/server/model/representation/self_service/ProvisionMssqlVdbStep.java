package com.valnetra.server.model.representation.self_service;

import com.valnetra.server.utils.Utils;

import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * This class contains the provisioning details for creating a Mssql Virtual Database (VDB)
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor
@Getter
@EqualsAndHashCode
public class ProvisionMssqlVdbStep {

    /**
     * The TDE name is used for creating a TDE
     * The min length of this parameter is going to be 1, and the max is going to be 50
     */
    @Size(min = 1, max = 50)
    private String tdeName;

    /**
     * The name of the DB home
     * The min length of this parameter is going to be 1, and the max is going to be 50
     */
    @Size(min = 1, max = 50)
    private String dbHomeName;

    /**
     * The name of the VDB
     * The min length of this parameter is going to be 1, and the max is going to be 50
     */
    @Size(min = 1, max = 50)
    private String vdbName;

    /**
     * The name of the new DB user that is created in the VDB
     * The min length of this parameter is going to be 1, and the max is going to be 50
     */
    @Size(min = 1, max = 50)
    private String newDbUser;

    /**
     * The password of the new DB user that is created in the VDB
     * The min length of this parameter is going to be 1, and the max is going to be 50
     */
    @Size(min = 1, max = 50)
    private String newDbPassword;


    /**
     * Override the default toString method
     * @return a string representation of this object - we add additional masking to the pass
     */
    @Override
    public String toString() {
        return "ProvisionMssqlVdbStep{" +
                "tdeName='" + tdeName + '\'' +
                ", dbHomeName='" + dbHomeName + '\'' +
                ", vdbName='" + vdbName + '\'' +
                ", newDbUser='" + newDbUser + '\'' +
                ", newDbPassword='" + Utils.displayPassword(newDbPassword) + '\'' +
                '}';
    }
}
