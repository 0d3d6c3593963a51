/*
 * Groups the source-database and staging-database parameter objects for a native PostgreSQL backup
 * with a flag for refreshing immediately. Both nested objects are marked @NotNull, so validation
 * rejects a request that omits either. toString, equals and hashCode each call the nested objects'
 * own implementations.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.NotNull;

public class PgNativeBackupParameters {
    @NotNull(
            message = "Should not be empty.")
    private PgSourceDbParameters sourceDbParameters;
    @NotNull(
            message = "Should not be empty.")
    private PgStagingDbParameters stagingDbParameters;
    /**
     * Primitive, so a missing JSON value leaves false rather than null.
     */
    private boolean doRefreshImmediately;

    /**
     * Builds its text from the nested objects' own toString, so what appears for each depends on
     * them; PgStagingDbParameters masks its password there.
     */
    @JsonIgnore
    @Override
    public String toString() {
        return "PgNativeBackupParameters{" +
                "sourceDbParameters='" + sourceDbParameters + '\'' +
                ", stagingDbParameters='" + stagingDbParameters + '\'' +
                ", doRefreshImmediately='" + doRefreshImmediately + '\'' +
                '}';
    }

    public PgSourceDbParameters getSourceDbParameters() {
        return sourceDbParameters;
    }

    public PgStagingDbParameters getStagingDbParameters() {
        return stagingDbParameters;
    }

    public boolean isDoRefreshImmediately() {
        return doRefreshImmediately;
    }

    public void setSourceDbParameters(PgSourceDbParameters sourceDbParameters) {
        this.sourceDbParameters = sourceDbParameters;
    }

    public void setStagingDbParameters(PgStagingDbParameters stagingDbParameters) {
        this.stagingDbParameters = stagingDbParameters;
    }

    public void setDoRefreshImmediately(boolean doRefreshImmediately) {
        this.doRefreshImmediately = doRefreshImmediately;
    }

    /**
     * Checks the flag first, then each nested object with a null-safe equals, so the result
     * depends on the nested classes' own equals.
     */
    @SuppressWarnings("all")
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PgNativeBackupParameters)) return false;
        final PgNativeBackupParameters other = (PgNativeBackupParameters) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.isDoRefreshImmediately() != other.isDoRefreshImmediately()) return false;
        final Object this$sourceDbParameters = this.getSourceDbParameters();
        final Object other$sourceDbParameters = other.getSourceDbParameters();
        if (this$sourceDbParameters == null ? other$sourceDbParameters != null : !this$sourceDbParameters.equals(other$sourceDbParameters))
            return false;
        final Object this$stagingDbParameters = this.getStagingDbParameters();
        final Object other$stagingDbParameters = other.getStagingDbParameters();
        if (this$stagingDbParameters == null ? other$stagingDbParameters != null : !this$stagingDbParameters.equals(other$stagingDbParameters))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PgNativeBackupParameters;
    }

    /**
     * The boolean contributes 79 when true and 97 when false. For example, true with both nested
     * objects null gives 138, then 8185, then 482958.
     */
    @SuppressWarnings("all")
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isDoRefreshImmediately() ? 79 : 97);
        final Object $sourceDbParameters = this.getSourceDbParameters();
        result = result * PRIME + ($sourceDbParameters == null ? 43 : $sourceDbParameters.hashCode());
        final Object $stagingDbParameters = this.getStagingDbParameters();
        result = result * PRIME + ($stagingDbParameters == null ? 43 : $stagingDbParameters.hashCode());
        return result;
    }

    public PgNativeBackupParameters() {
    }

    /**
     * Assigns the fields directly, without validation.
     */
    public PgNativeBackupParameters(final PgSourceDbParameters sourceDbParameters, final PgStagingDbParameters stagingDbParameters, final boolean doRefreshImmediately) {
        this.sourceDbParameters = sourceDbParameters;
        this.stagingDbParameters = stagingDbParameters;
        this.doRefreshImmediately = doRefreshImmediately;
    }
}
