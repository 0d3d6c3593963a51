/*
 * Holds the settings for the staging PostgreSQL database: its password, port, OS user and binaries
 * path, each checked by Bean Validation. The port defaults to 5432 when the object is built
 * through the no-argument constructor. toString prints the password as a fixed mask, and equals
 * and hashCode compare all four fields, with nulls counted as equal.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class PgStagingDbParameters {

    /**
     * Must be non-null and not whitespace-only: "" and "  " both fail, while any value with a
     * visible character on a single line passes.
     */
    @NotNull(
            message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+",
            message = "Should not be empty.")
    private String vdbPassword;
    @NotNull(
            message = "Should not be empty.")
    @Min(value = 1,
            message = "should be positive")
    @Max(value = 65535,
            message = "should not be greater than 65535")
    private Integer port = 5432;
    @NotNull(
            message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+",
            message = "Should not be empty.")
    private String osUser;
    @NotNull(
            message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+",
            message = "Should not be empty.")
    private String sqlBinariesPath;

    /**
     * The password is replaced by a fixed run of asterisks whatever its value, so this text never
     * carries the real password.
     */
    @JsonIgnore
    @Override
    public String toString() {
        return "PgIntermediateDbParameters{" +
                "vdbPassword='************" +
                "', port='" + port + '\'' +
                ", osUser='" + osUser + '\'' +
                ", sqlBinariesPath='" + sqlBinariesPath + '\'' +
                '}';
    }

    public String getVdbPassword() {
        return vdbPassword;
    }

    public Integer getPort() {
        return port;
    }

    public String getOsUser() {
        return osUser;
    }

    public String getSqlBinariesPath() {
        return sqlBinariesPath;
    }

    public void setVdbPassword(String vdbPassword) {
        this.vdbPassword = vdbPassword;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setOsUser(String osUser) {
        this.osUser = osUser;
    }

    public void setSqlBinariesPath(String sqlBinariesPath) {
        this.sqlBinariesPath = sqlBinariesPath;
    }

    /**
     * Port comes first and is compared with Integer.equals, so equal ports match even when they
     * are different Integer objects; the other fields follow with a null-safe test.
     */
    @SuppressWarnings("all")
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PgStagingDbParameters)) return false;
        final PgStagingDbParameters other = (PgStagingDbParameters) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$port = this.getPort();
        final Object other$port = other.getPort();
        if (this$port == null ? other$port != null : !this$port.equals(other$port)) return false;
        final Object this$vdbPassword = this.getVdbPassword();
        final Object other$vdbPassword = other.getVdbPassword();
        if (this$vdbPassword == null ? other$vdbPassword != null : !this$vdbPassword.equals(other$vdbPassword))
            return false;
        final Object this$osUser = this.getOsUser();
        final Object other$osUser = other.getOsUser();
        if (this$osUser == null ? other$osUser != null : !this$osUser.equals(other$osUser)) return false;
        final Object this$sqlBinariesPath = this.getSqlBinariesPath();
        final Object other$sqlBinariesPath = other.getSqlBinariesPath();
        if (this$sqlBinariesPath == null ? other$sqlBinariesPath != null : !this$sqlBinariesPath.equals(other$sqlBinariesPath))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PgStagingDbParameters;
    }

    /**
     * Uses the same fields and order as equals, with multiplier 59 and 43 for null. With the
     * default port, the first step gives 1 * 59 + 5432 = 5491, since an Integer hashes to its
     * value.
     */
    @SuppressWarnings("all")
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $port = this.getPort();
        result = result * PRIME + ($port == null ? 43 : $port.hashCode());
        final Object $vdbPassword = this.getVdbPassword();
        result = result * PRIME + ($vdbPassword == null ? 43 : $vdbPassword.hashCode());
        final Object $osUser = this.getOsUser();
        result = result * PRIME + ($osUser == null ? 43 : $osUser.hashCode());
        final Object $sqlBinariesPath = this.getSqlBinariesPath();
        result = result * PRIME + ($sqlBinariesPath == null ? 43 : $sqlBinariesPath.hashCode());
        return result;
    }

    /**
     * Leaves port at 5432 and the other fields null until the setters or Jackson fill them.
     */
    public PgStagingDbParameters() {
    }

    /**
     * Assigns the fields directly, so the 5432 default is not applied here and a null port stays
     * null.
     */
    public PgStagingDbParameters(final String vdbPassword, final Integer port, final String osUser, final String sqlBinariesPath) {
        this.vdbPassword = vdbPassword;
        this.port = port;
        this.osUser = osUser;
        this.sqlBinariesPath = sqlBinariesPath;
    }
}
