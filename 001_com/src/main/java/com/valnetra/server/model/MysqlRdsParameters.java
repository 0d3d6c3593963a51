/*
 * Holds the request settings for a MySQL RDS source: master and replica connectivity objects,
 * database, OS and VDB credentials, host, port and binary paths. Bean Validation annotations
 * reject missing or blank values and out-of-range ports when validation runs, and Swagger
 * annotations describe each field. Lombok supplies constructors and accessors. The hand-written
 * toString sends both passwords through Utils.displayPassword, and paramsInfo gives a short
 * labeled summary that leaves out credentials and host.
 */
package com.valnetra.server.model;

import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableList;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.tuple.Pair;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class MysqlRdsParameters {

    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "Master connectivity parameters",example = "{}")
    private MysqlRdsConnectivityParameters masterConnectivityParameters;

    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "Replica connectivity parameters",example = "{}")
    private MysqlRdsConnectivityParameters replicaConnectivityParameters;

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ApiModelProperty(value = "Database user", example = "dbuser")
    private String dbUser;

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ApiModelProperty(value = "Database password", example = "dbpassword")
    private String dbPassword;

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ApiModelProperty(value = "Operating system user", example = "osuser")
    private String osUser;

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ApiModelProperty(value = "VDB password", example = "vdbpassword")
    private String vdbPassword;

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ApiModelProperty(value = "Host", example = "localhost")
    private String host;

    @NotNull(message = "Should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    @ApiModelProperty(value = "Port", example = "3306")
    private int port;

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ApiModelProperty(value = "MySQL binaries path", example = "/usr/bin/mysql")
    private String mysqlBinariesPath;

    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    @ApiModelProperty(value = "Shell binaries path",example = "/usr/bin/bash" )
    private String shellBinariesPath;




    /**
     * Returns five label/value pairs in fixed order: the port as text (3306 becomes "3306"), the
     * OS user, both binary paths and the DB user. Passwords, host and the two connectivity objects
     * are not included.
     */
    @JsonIgnore
    public List<Pair<String, String>> paramsInfo() {
        return ImmutableList.of(
                Pair.of("Port", String.valueOf(this.port)),

                Pair.of("OS user", this.osUser),
                Pair.of("MYSQL binaries path", this.mysqlBinariesPath),
                Pair.of("MYSQL shell binaries path", this.shellBinariesPath),
                Pair.of("DB User", this.dbUser)
        );
    }

    @Override
    public String toString() {
        // String values are quoted and the port is not. The nested connectivity objects print
        // through their own toString.
        return "MysqlRdsParameters{" +
                "masterConnectivityParameters='" + masterConnectivityParameters + '\'' +
                ", replicaConnectivityParameters='" + replicaConnectivityParameters + '\'' +
                ", dbUser='" + dbUser + '\'' +
                ", dbPassword='" + Utils.displayPassword(dbPassword) + '\'' +
                ", osUser='" + osUser + '\'' +
                ", vdbPassword='" + Utils.displayPassword(vdbPassword) + '\'' +
                ", port=" + port +
                ", mysqlBinariesPath='" + mysqlBinariesPath + '\'' +
                ", shellBinariesPath='" + shellBinariesPath + '\'' +
                '}';
    }
}
