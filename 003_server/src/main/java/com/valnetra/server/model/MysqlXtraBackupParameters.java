/*
 * Holds the connection settings, file locations and options for an XtraBackup-based MySQL backup,
 * bound from JSON by Jackson and checked by Bean Validation annotations on its fields. Callers
 * fill it through the no-argument constructor and setters or through the all-arguments
 * constructor, then read it back through getters. paramsInfo and toString give two display forms:
 * paramsInfo replaces both passwords with a fixed mask, and toString routes them through
 * Utils.displayPassword. equals and hashCode cover the same ten fields, so two instances with
 * identical settings compare equal and hash alike.
 */
package com.valnetra.server.model;

import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Jackson skips any "registerRedoLogConsumer" key when reading and leaves it out when writing, so
 * the redo-log flag travels only under the "isRegisterRedoLogConsumer" name set on the field and
 * its setter.
 */
@JsonIgnoreProperties(value = "registerRedoLogConsumer")
public class MysqlXtraBackupParameters {
    /**
     * The pattern must match the whole value. The lookahead rejects a value made only of
     * whitespace, and ".+" needs at least one character, so "" and "   " fail while "root" passes.
     * A value with a line break also fails, since "." stops at line ends. The same pair of rules
     * guards the String fields below.
     */
    @NotNull(
            message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+",
            message = "Should not be empty.")
    private String user;
    @NotNull(
            message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+",
            message = "Should not be empty.")
    private String password;
    @NotNull(
            message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+",
            message = "Should not be empty.")
    private String vdbPassword;
    @NotNull(
            message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+",
            message = "Should not be empty.")
    private String host;
    @NotNull(
            message = "Should not be empty.")
    @Min(value = 1,
            message = "should be positive")
    @Max(value = 65535,
            message = "should not be greater than 65535")
    private int port;
    @NotNull(
            message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+",
            message = "Should not be empty.")
    private String mysqlBinariesPath;
    @NotNull(
            message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+",
            message = "Should not be empty.")
    private String parameterFilePath;
    @NotNull(
            message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+",
            message = "Should not be empty.")
    private String pxbBinariesPath;
    /**
     * Boxed, so JSON may send null, which overwrites the false default; equals and hashCode treat
     * null as a value of its own.
     */
    @JsonProperty(value = "isRegisterRedoLogConsumer")
    private Boolean isRegisterRedoLogConsumer = false;
    /**
     * Carries no validation annotation, so it may be null or blank, and paramsInfo then shows it
     * unchanged.
     */
    private String useMemory;


    /**
     * Builds the label/value list in a fixed display order. Both password entries are the constant
     * asterisk mask whatever their content, and the redo-log flag is not listed. Host goes through
     * String.valueOf, which turns null into the text "null", whereas user and the three paths pass
     * through as null values. The null values sit inside Pair objects, so ImmutableList's ban on
     * null elements does not apply.
     */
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
        // Passwords go through Utils.displayPassword instead of being appended raw; every other
        // field, a null included, prints through string concatenation, so null shows as "null".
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

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getVdbPassword() {
        return vdbPassword;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getMysqlBinariesPath() {
        return mysqlBinariesPath;
    }

    public String getParameterFilePath() {
        return parameterFilePath;
    }

    public String getPxbBinariesPath() {
        return pxbBinariesPath;
    }

    public Boolean getIsRegisterRedoLogConsumer() {
        return isRegisterRedoLogConsumer;
    }

    public String getUseMemory() {
        return useMemory;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVdbPassword(String vdbPassword) {
        this.vdbPassword = vdbPassword;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setMysqlBinariesPath(String mysqlBinariesPath) {
        this.mysqlBinariesPath = mysqlBinariesPath;
    }

    public void setParameterFilePath(String parameterFilePath) {
        this.parameterFilePath = parameterFilePath;
    }

    public void setPxbBinariesPath(String pxbBinariesPath) {
        this.pxbBinariesPath = pxbBinariesPath;
    }

    @JsonProperty(value = "isRegisterRedoLogConsumer")
    public void setIsRegisterRedoLogConsumer(Boolean isRegisterRedoLogConsumer) {
        this.isRegisterRedoLogConsumer = isRegisterRedoLogConsumer;
    }

    public void setUseMemory(String useMemory) {
        this.useMemory = useMemory;
    }

    /**
     * Compares port first as a primitive, then the flag and the string fields with a null-safe
     * test in which two nulls count as equal. Calling canEqual on the other object lets a subclass
     * refuse equality, so the relation stays symmetric.
     */
    @SuppressWarnings("all")
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MysqlXtraBackupParameters)) return false;
        final MysqlXtraBackupParameters other = (MysqlXtraBackupParameters) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.getPort() != other.getPort()) return false;
        final Object this$isRegisterRedoLogConsumer = this.getIsRegisterRedoLogConsumer();
        final Object other$isRegisterRedoLogConsumer = other.getIsRegisterRedoLogConsumer();
        if (this$isRegisterRedoLogConsumer == null ? other$isRegisterRedoLogConsumer != null : !this$isRegisterRedoLogConsumer.equals(other$isRegisterRedoLogConsumer))
            return false;
        final Object this$user = this.getUser();
        final Object other$user = other.getUser();
        if (this$user == null ? other$user != null : !this$user.equals(other$user)) return false;
        final Object this$password = this.getPassword();
        final Object other$password = other.getPassword();
        if (this$password == null ? other$password != null : !this$password.equals(other$password)) return false;
        final Object this$vdbPassword = this.getVdbPassword();
        final Object other$vdbPassword = other.getVdbPassword();
        if (this$vdbPassword == null ? other$vdbPassword != null : !this$vdbPassword.equals(other$vdbPassword))
            return false;
        final Object this$host = this.getHost();
        final Object other$host = other.getHost();
        if (this$host == null ? other$host != null : !this$host.equals(other$host)) return false;
        final Object this$mysqlBinariesPath = this.getMysqlBinariesPath();
        final Object other$mysqlBinariesPath = other.getMysqlBinariesPath();
        if (this$mysqlBinariesPath == null ? other$mysqlBinariesPath != null : !this$mysqlBinariesPath.equals(other$mysqlBinariesPath))
            return false;
        final Object this$parameterFilePath = this.getParameterFilePath();
        final Object other$parameterFilePath = other.getParameterFilePath();
        if (this$parameterFilePath == null ? other$parameterFilePath != null : !this$parameterFilePath.equals(other$parameterFilePath))
            return false;
        final Object this$pxbBinariesPath = this.getPxbBinariesPath();
        final Object other$pxbBinariesPath = other.getPxbBinariesPath();
        if (this$pxbBinariesPath == null ? other$pxbBinariesPath != null : !this$pxbBinariesPath.equals(other$pxbBinariesPath))
            return false;
        final Object this$useMemory = this.getUseMemory();
        final Object other$useMemory = other.getUseMemory();
        if (this$useMemory == null ? other$useMemory != null : !this$useMemory.equals(other$useMemory)) return false;
        return true;
    }

    /**
     * A subclass that adds state can override this to return false for plain instances, which
     * makes equals fail in both directions.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof MysqlXtraBackupParameters;
    }

    /**
     * Folds the same fields as equals, in the same order, using result = result * 59 + fieldHash,
     * with 43 standing for null. For example, with port 3306 the first step gives 1 * 59 + 3306 =
     * 3365. Int overflow wraps around silently, which does not affect correctness.
     */
    @SuppressWarnings("all")
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getPort();
        final Object $isRegisterRedoLogConsumer = this.getIsRegisterRedoLogConsumer();
        result = result * PRIME + ($isRegisterRedoLogConsumer == null ? 43 : $isRegisterRedoLogConsumer.hashCode());
        final Object $user = this.getUser();
        result = result * PRIME + ($user == null ? 43 : $user.hashCode());
        final Object $password = this.getPassword();
        result = result * PRIME + ($password == null ? 43 : $password.hashCode());
        final Object $vdbPassword = this.getVdbPassword();
        result = result * PRIME + ($vdbPassword == null ? 43 : $vdbPassword.hashCode());
        final Object $host = this.getHost();
        result = result * PRIME + ($host == null ? 43 : $host.hashCode());
        final Object $mysqlBinariesPath = this.getMysqlBinariesPath();
        result = result * PRIME + ($mysqlBinariesPath == null ? 43 : $mysqlBinariesPath.hashCode());
        final Object $parameterFilePath = this.getParameterFilePath();
        result = result * PRIME + ($parameterFilePath == null ? 43 : $parameterFilePath.hashCode());
        final Object $pxbBinariesPath = this.getPxbBinariesPath();
        result = result * PRIME + ($pxbBinariesPath == null ? 43 : $pxbBinariesPath.hashCode());
        final Object $useMemory = this.getUseMemory();
        result = result * PRIME + ($useMemory == null ? 43 : $useMemory.hashCode());
        return result;
    }

    /**
     * Used by Jackson; port starts at 0 and the flag at false until the setters run.
     */
    public MysqlXtraBackupParameters() {
    }

    /**
     * Assigns every field directly with no validation, so a null flag passed here replaces the
     * false default.
     */
    public MysqlXtraBackupParameters(final String user, final String password, final String vdbPassword, final String host, final int port, final String mysqlBinariesPath, final String parameterFilePath, final String pxbBinariesPath, final Boolean isRegisterRedoLogConsumer, final String useMemory) {
        this.user = user;
        this.password = password;
        this.vdbPassword = vdbPassword;
        this.host = host;
        this.port = port;
        this.mysqlBinariesPath = mysqlBinariesPath;
        this.parameterFilePath = parameterFilePath;
        this.pxbBinariesPath = pxbBinariesPath;
        this.isRegisterRedoLogConsumer = isRegisterRedoLogConsumer;
        this.useMemory = useMemory;
    }
}
