/*
 * Carries the options of a refresh request: optional comma-separated schema and table lists, plus
 * a store volume id and source path that @JsonIgnore on their fields and setters keeps out of
 * JSON. Every field may be null. Values are set either through the four-argument constructor or
 * through setters after the no-argument constructor. equals and hashCode cover all four fields,
 * while toString shows only the two lists.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import javax.annotation.Nullable;

public class VdbRefreshMetadata {
    /**
     * Prints only the two list fields, and a null list appears as 'null' inside the quotes, e.g.
     * VdbRefreshMetadata{schemas='dbo,sys', tables='null'}.
     */
    @Override
    @JsonIgnore
    public String toString() {
        return "VdbRefreshMetadata{" +
                "schemas='" + schemasCommaSeparated + '\'' +
                ", tables='" + tablesCommaSeparated + '\'' +
                '}';
    }

    /**
     * Kept as one raw string; nothing in this class splits it or checks its entries.
     */
    @ApiModelProperty(value = "Comma-separated list of schemas to keep after refresh", example = "dbo,sys")
    @Nullable
    private String schemasCommaSeparated;

    @ApiModelProperty(value = "Comma-separated list of tables to keep after refresh", example = "table1,table2")
    @Nullable
    private String tablesCommaSeparated;

    /**
     * Declared volatile, so a value written by one thread is seen by later reads in other threads
     * without locking; the other three fields carry no such guarantee.
     */
    @ApiModelProperty(value = "Id of the store volume", example = "12345")
    @Nullable
    @JsonIgnore
    private volatile String storeVolumeId;

    @ApiModelProperty(value = "Source path of the store volume", example = "main_pool/454545")
    @Nullable
    @JsonIgnore
    private String storeVolumeSourcePath;

    @Nullable
    public String getSchemasCommaSeparated() {
        return schemasCommaSeparated;
    }

    @Nullable
    public String getTablesCommaSeparated() {
        return tablesCommaSeparated;
    }

    @Nullable
    public String getStoreVolumeId() {
        return storeVolumeId;
    }

    @Nullable
    public String getStoreVolumeSourcePath() {
        return storeVolumeSourcePath;
    }

    public void setSchemasCommaSeparated(@Nullable String schemasCommaSeparated) {
        this.schemasCommaSeparated = schemasCommaSeparated;
    }

    public void setTablesCommaSeparated(@Nullable String tablesCommaSeparated) {
        this.tablesCommaSeparated = tablesCommaSeparated;
    }

    @JsonIgnore
    public void setStoreVolumeId(@Nullable String storeVolumeId) {
        this.storeVolumeId = storeVolumeId;
    }

    @JsonIgnore
    public void setStoreVolumeSourcePath(@Nullable String storeVolumeSourcePath) {
        this.storeVolumeSourcePath = storeVolumeSourcePath;
    }

    /**
     * Compares all four fields pairwise and treats two nulls as equal; canEqual lets a subclass
     * that overrides it refuse equality, so the comparison stays symmetric.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof VdbRefreshMetadata)) return false;
        final VdbRefreshMetadata other = (VdbRefreshMetadata) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$schemasCommaSeparated = this.getSchemasCommaSeparated();
        final Object other$schemasCommaSeparated = other.getSchemasCommaSeparated();
        if (this$schemasCommaSeparated == null ? other$schemasCommaSeparated != null : !this$schemasCommaSeparated.equals(other$schemasCommaSeparated))
            return false;
        final Object this$tablesCommaSeparated = this.getTablesCommaSeparated();
        final Object other$tablesCommaSeparated = other.getTablesCommaSeparated();
        if (this$tablesCommaSeparated == null ? other$tablesCommaSeparated != null : !this$tablesCommaSeparated.equals(other$tablesCommaSeparated))
            return false;
        final Object this$storeVolumeId = this.getStoreVolumeId();
        final Object other$storeVolumeId = other.getStoreVolumeId();
        if (this$storeVolumeId == null ? other$storeVolumeId != null : !this$storeVolumeId.equals(other$storeVolumeId))
            return false;
        final Object this$storeVolumeSourcePath = this.getStoreVolumeSourcePath();
        final Object other$storeVolumeSourcePath = other.getStoreVolumeSourcePath();
        if (this$storeVolumeSourcePath == null ? other$storeVolumeSourcePath != null : !this$storeVolumeSourcePath.equals(other$storeVolumeSourcePath))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof VdbRefreshMetadata;
    }

    /**
     * Folds the four fields in declaration order as result*59 plus the field's hash, using 43 for
     * null; with every field null this gives ((((1*59+43)*59+43)*59+43)*59+43) = 21100921. The
     * same fields drive equals, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $schemasCommaSeparated = this.getSchemasCommaSeparated();
        result = result * PRIME + ($schemasCommaSeparated == null ? 43 : $schemasCommaSeparated.hashCode());
        final Object $tablesCommaSeparated = this.getTablesCommaSeparated();
        result = result * PRIME + ($tablesCommaSeparated == null ? 43 : $tablesCommaSeparated.hashCode());
        final Object $storeVolumeId = this.getStoreVolumeId();
        result = result * PRIME + ($storeVolumeId == null ? 43 : $storeVolumeId.hashCode());
        final Object $storeVolumeSourcePath = this.getStoreVolumeSourcePath();
        result = result * PRIME + ($storeVolumeSourcePath == null ? 43 : $storeVolumeSourcePath.hashCode());
        return result;
    }

    /**
     * Leaves every field null until the setters fill them in.
     */
    public VdbRefreshMetadata() {
    }

    public VdbRefreshMetadata(@Nullable String schemasCommaSeparated, @Nullable String tablesCommaSeparated, @Nullable String storeVolumeId, @Nullable String storeVolumeSourcePath) {
        this.schemasCommaSeparated = schemasCommaSeparated;
        this.tablesCommaSeparated = tablesCommaSeparated;
        this.storeVolumeId = storeVolumeId;
        this.storeVolumeSourcePath = storeVolumeSourcePath;
    }

}
