/*
 * Holds the connection details for an RDS Oracle source: user, password, host, port and service
 * name. getSensitiveData returns only the password, and toString masks it through
 * Utils.displayPassword. Lombok supplies the accessors, field-wise equality and both constructors.
 */
package com.valnetra.server.model;

import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Connection to an Amazon RDS for Oracle source database.
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
public class OracleRdsParameters implements SensitiveDataHolder {

    @ApiModelProperty(value = "Database user", example = "admin")
    private String user;

    @ApiModelProperty(value = "Database password", example = "your_password")
    private String password;

    @ApiModelProperty(value = "RDS endpoint host name", example = "orcl.abcdefgh.us-east-1.rds.amazonaws.com")
    private String hostname;

    @ApiModelProperty(value = "Database port", example = "1521")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private int port;

    @ApiModelProperty(value = "Database service name", example = "ORCL")
    private String serviceName;

    /**
     * Hidden from JSON so that this derived list is not written as an extra property.
     */
    @JsonIgnore
    @Override
    public List<String> getSensitiveData() {
        // Always a one-element list, even when the password is null.
        return Collections.singletonList(password);
    }

    @Override
    public String toString() {
        // Written by hand so that the password prints masked. A new field must be added here to
        // show up in the text.
        return "OracleRdsParameters{" +
                "user='" + user + '\'' +
                ", password='" + Utils.displayPassword(password) + '\'' +
                ", hostname='" + hostname + '\'' +
                ", port=" + port +
                ", serviceName='" + serviceName + '\'' +
                '}';
    }
}
