/*
 * Carries point-in-time-recovery settings for Oracle: an archive location, a retention period in
 * days, a target recovery time and the time archiving started. paramsInfo turns the non-null
 * settings into display pairs. toPlainNestedJsonString writes all four fields into a JSON object
 * whose quotes are backslash-escaped, so the result can sit inside a string of an outer JSON
 * document. equals and hashCode compare all four fields, with nulls counted as equal.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class OraclePitrParameters {
    private String archiveSource;
    /**
     * Boxed, so "not set" (null) stays distinct from zero; paramsInfo skips it when it is null.
     */
    private Integer retentionDays;
    private String vdbPitrTime;
    private String initTimestamp;

    /**
     * Each entry is added only when its field is non-null, so an object with every field null
     * yields an empty list, and vdbPitrTime is never shown. The archive entry appends "/pitr_arch"
     * to the source, so "/u01/arch" becomes "/u01/arch/pitr_arch".
     */
    @JsonIgnore
    public List<Pair<String, String>> paramsInfo() {
        ImmutableList.Builder<Pair<String, String>> paramsInfoBuilder = ImmutableList.builder();
        if (archiveSource != null) {
            paramsInfoBuilder.add(Pair.of("Archive file location", archiveSource + "/pitr_arch"));
        }
        if (retentionDays != null) {
            paramsInfoBuilder.add(Pair.of("Archive Retention days", retentionDays.toString()));
        }
        if (initTimestamp != null) {
            paramsInfoBuilder.add(Pair.of("Archive logs start from", initTimestamp));
        }
        return paramsInfoBuilder.build();
    }

    //have to be used only on json with two-level nesting
    @JsonIgnore
    public String toPlainNestedJsonString() {
        // Each %s takes the output of valueToNestedString, so a null field prints as bare null.
        // For example, archiveSource "/arch" and retentionDays 7 with the rest null give
        // {\"archiveSource\":\"/arch\", \"retentionDays\":7, \"vdbPitrTime\":null,
        // \"initTimestamp\":null}.
        return String.format(
                "{\\\"archiveSource\\\":%s, \\\"retentionDays\\\":%s, \\\"vdbPitrTime\\\":%s, \\\"initTimestamp\\\":%s}",
                valueToNestedString(archiveSource),
                valueToNestedString(retentionDays),
                valueToNestedString(vdbPitrTime),
                valueToNestedString(initTimestamp)
        );
    }

    /**
     * Numbers such as retentionDays stay unquoted; any other value is wrapped in backslash-escaped
     * quotes, with its toString text copied unchanged.
     */
    private String valueToNestedString(Object value) {
        if (value == null) return "null";
        return value instanceof Number ? value.toString() : String.format("\\\"%s\\\"", value);
    }

    @Override
    public String toString() {
        return "OraclePitrParameters{" +
                "archiveSource='" + archiveSource + '\'' +
                ", retentionDays=" + retentionDays +
                ", vdbPitrTime='" + vdbPitrTime + '\'' +
                ", initTimestamp='" + initTimestamp + '\'' +
                '}';
    }

    public String getArchiveSource() {
        return archiveSource;
    }

    public Integer getRetentionDays() {
        return retentionDays;
    }

    public String getVdbPitrTime() {
        return vdbPitrTime;
    }

    public String getInitTimestamp() {
        return initTimestamp;
    }

    public void setArchiveSource(String archiveSource) {
        this.archiveSource = archiveSource;
    }

    public void setRetentionDays(Integer retentionDays) {
        this.retentionDays = retentionDays;
    }

    public void setVdbPitrTime(String vdbPitrTime) {
        this.vdbPitrTime = vdbPitrTime;
    }

    public void setInitTimestamp(String initTimestamp) {
        this.initTimestamp = initTimestamp;
    }

    /**
     * Compares field by field with a null-safe test, starting with retentionDays; canEqual lets a
     * subclass refuse equality, so the relation stays symmetric.
     */
    @SuppressWarnings("all")
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof OraclePitrParameters)) return false;
        final OraclePitrParameters other = (OraclePitrParameters) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$retentionDays = this.getRetentionDays();
        final Object other$retentionDays = other.getRetentionDays();
        if (this$retentionDays == null ? other$retentionDays != null : !this$retentionDays.equals(other$retentionDays))
            return false;
        final Object this$archiveSource = this.getArchiveSource();
        final Object other$archiveSource = other.getArchiveSource();
        if (this$archiveSource == null ? other$archiveSource != null : !this$archiveSource.equals(other$archiveSource))
            return false;
        final Object this$vdbPitrTime = this.getVdbPitrTime();
        final Object other$vdbPitrTime = other.getVdbPitrTime();
        if (this$vdbPitrTime == null ? other$vdbPitrTime != null : !this$vdbPitrTime.equals(other$vdbPitrTime))
            return false;
        final Object this$initTimestamp = this.getInitTimestamp();
        final Object other$initTimestamp = other.getInitTimestamp();
        if (this$initTimestamp == null ? other$initTimestamp != null : !this$initTimestamp.equals(other$initTimestamp))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof OraclePitrParameters;
    }

    /**
     * Uses the same fields and order as equals, with 59 as the multiplier and 43 for null. An
     * all-null object hashes to 102, then 6061, then 357642, then 21100921.
     */
    @SuppressWarnings("all")
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $retentionDays = this.getRetentionDays();
        result = result * PRIME + ($retentionDays == null ? 43 : $retentionDays.hashCode());
        final Object $archiveSource = this.getArchiveSource();
        result = result * PRIME + ($archiveSource == null ? 43 : $archiveSource.hashCode());
        final Object $vdbPitrTime = this.getVdbPitrTime();
        result = result * PRIME + ($vdbPitrTime == null ? 43 : $vdbPitrTime.hashCode());
        final Object $initTimestamp = this.getInitTimestamp();
        result = result * PRIME + ($initTimestamp == null ? 43 : $initTimestamp.hashCode());
        return result;
    }

    public OraclePitrParameters() {
    }

    /**
     * Assigns the fields directly, without checks.
     */
    public OraclePitrParameters(final String archiveSource, final Integer retentionDays, final String vdbPitrTime, final String initTimestamp) {
        this.archiveSource = archiveSource;
        this.retentionDays = retentionDays;
        this.vdbPitrTime = vdbPitrTime;
        this.initTimestamp = initTimestamp;
    }
}
