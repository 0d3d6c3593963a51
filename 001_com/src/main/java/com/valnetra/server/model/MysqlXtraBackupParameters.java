/*
 * Carries the settings for a MySQL XtraBackup source: user and password, VDB password, host, port,
 * MySQL, parameter-file and PXB paths, plus an optional redo-log-consumer flag and recovery memory
 * size. Required string fields pair @NotNull with a non-blank pattern, and the port is bounded to
 * 1..65535; the flag and memory size have no constraints. Lombok generates constructors and
 * accessors. toString sends passwords through Utils.displayPassword, and paramsInfo builds a
 * labeled summary in which both passwords appear only as fixed asterisks.
 */
package com.valnetra.server.model;

import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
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

/**
 * Any property named registerRedoLogConsumer is ignored on both read and write, so the flag binds
 * only under the isRegisterRedoLogConsumer name declared on the field.
 */
@JsonIgnoreProperties({"registerRedoLogConsumer"})
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MysqlXtraBackupParameters {

    // @Pattern accepts null, so @NotNull catches a missing value while the pattern rejects "" or
    // whitespace-only text. The same pair is repeated on each required string below.
    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "User for MySQL XtraBackup", example = "myuser")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String user;

    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "Password for MySQL XtraBackup user", example = "mysecretpassword")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String password;

    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "Password for VDB", example = "vdbpassword")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String vdbPassword;

    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "Host of the MySQL server", example = "localhost")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String host;

    @NotNull(message = "Should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    @ApiModelProperty(value = "Port of the MySQL server", example = "3306")
    private int port;

    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "Path to MySQL binaries", example = "/usr/bin/mysql")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String mysqlBinariesPath;

    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "Path to MySQL parameter file", example = "/etc/my.cnf")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String parameterFilePath;

    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "Path to PXB binaries", example = "/usr/bin/pxb")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String pxbBinariesPath;

    // Defaults to false when the JSON omits it or the no-args constructor is used. The all-args
    // constructor stores whatever is passed, including null.
    @JsonProperty("isRegisterRedoLogConsumer")
    @ApiModelProperty(value = "Whether to register redo log consumer", example = "false")
    private Boolean isRegisterRedoLogConsumer = false;

    // This field is not validated and may be null; in that case paramsInfo pairs its label with
    // null.
    @ApiModelProperty(value = "Memory to use for recovery", example = "1G")
    private String useMemory;

    // Returns nine pairs in fixed order. Both passwords are replaced by a constant mask whatever
    // their value. The host goes through String.valueOf, so a null host shows as "null".
    @JsonIgnore
    public List<Pair<String, String>> paramsInfo() {
        return ImmutableList.of(
                Pair.of("User", this.user),
                Pair.of("Password", "************"),
                Pair.of("VDB Password", "************"),
                Pair.of("Host", String.valueOf(this.host)),
                Pair.of("Port", String.valueOf(this.port)),
                Pair.of("Mysql binaries path", this.mysqlBinariesPath),
                Pair.of("Mysql parameter file path", this.parameterFilePath),
                Pair.of("PXB binaries path", this.pxbBinariesPath),
                Pair.of("Recovery Use memory", this.useMemory)
        );
    }

    @Override
    public String toString() {
        // Unlike the other strings, host is printed without quotes. Passwords are passed to
        // Utils.displayPassword rather than appended directly.
        return "MysqlXtraBackupParameters{" +
                "user='" + user + '\'' +
                ", password='" + Utils.displayPassword(password) + '\'' +
                ", vdbPassword='" + Utils.displayPassword(vdbPassword) + '\'' +
                ", host=" + host +
                ", port=" + port +
                ", mysqlBinariesPath='" + mysqlBinariesPath + '\'' +
                ", parameterFilePath='" + parameterFilePath + '\'' +
                ", pxbBinariesPath='" + pxbBinariesPath + '\'' +
                ", isRegisterRedoLogConsumer='" + isRegisterRedoLogConsumer + '\'' +
                ", useMemory='" + useMemory + '\'' +
                '}';
    }
}
