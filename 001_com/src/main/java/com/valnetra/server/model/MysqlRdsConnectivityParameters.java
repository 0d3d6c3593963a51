package com.valnetra.server.model;

import com.valnetra.server.utils.Utils;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Connection to the master or the replica of an AWS RDS/Aurora MySQL database.
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public class MysqlRdsConnectivityParameters {

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ApiModelProperty(value = "Database user", example = "admin")
    private String dbUser;

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ApiModelProperty(value = "Database password", example = "dbpassword")
    private String dbPassword;

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ApiModelProperty(value = "RDS endpoint host name", example = "mydb.cluster-abcdefgh.us-east-1.rds.amazonaws.com")
    private String hostname;

    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    @ApiModelProperty(value = "Port", example = "3306")
    private int port;

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ApiModelProperty(value = "Database name", example = "mydb")
    private String dbName;

    @Override
    public String toString() {
        return "MysqlRdsConnectivityParameters{" +
                "dbUser='" + dbUser + '\'' +
                ", dbPassword='" + Utils.displayPassword(dbPassword) + '\'' +
                ", hostname='" + hostname + '\'' +
                ", port=" + port +
                ", dbName='" + dbName + '\'' +
                '}';
    }
}
