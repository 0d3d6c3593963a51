/*
 * Holds Oracle point-in-time-recovery settings as a bean that Lombok gives constructors, accessors
 * and equality. Jackson skips its two derived views. paramsInfo builds label/value pairs, and
 * toPlainNestedJsonString writes all four fields as a JSON object whose quotes are
 * backslash-escaped so it can sit inside another JSON string.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableList;
import com.valnetra.server.utils.Utils;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.tuple.Pair;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
public class OraclePitrParameters {
    @ApiModelProperty(value = "Archive files location", example = "/mnt/archive_logs")
    private String archiveSource;

    @ApiModelProperty(value = "Archives retention days", example = "7")
    private Integer retentionDays;

    @ApiModelProperty(value = "VDB PITR time", example = "2023-10-27T10:00:00Z")
    private String vdbPitrTime;

    @ApiModelProperty(value = "Initial timestamp for archive logs", example = "2023-10-26T09:00:00Z")
    private String initTimestamp;

    @JsonIgnore
    public List<Pair<String, String>> paramsInfo() {
        // Null fields are skipped and vdbPitrTime is never listed, so the immutable list holds
        // zero to three pairs. The archive source gains a suffix, so "/mnt/archive_logs" becomes
        // "/mnt/archive_logs/pitr_arch".
        final ImmutableList.Builder<Pair<String, String>> paramsInfoBuilder = ImmutableList.builder();
        if (archiveSource != null) {
            paramsInfoBuilder.add(Pair.of("Archive file location", archiveSource+"/pitr_arch"));
        }
        if (retentionDays != null) {
            paramsInfoBuilder.add(Pair.of("Archive Retention days", retentionDays.toString()));
        }
        if (initTimestamp != null) {
            paramsInfoBuilder.add(Pair.of("Archive logs start from", initTimestamp));
        }
        return paramsInfoBuilder.build();
    }

    @JsonIgnore
    public String toPlainNestedJsonString() {
        // Each Java \\\" prints as a backslash and a quote. With only retentionDays set to 7, the
        // output is {\"archiveSource\":null, \"retentionDays\":7, \"vdbPitrTime\":null,
        // \"initTimestamp\":null}.
        return String.format("{\\\"archiveSource\\\":%s, \\\"retentionDays\\\":%s, \\\"vdbPitrTime\\\":%s, \\\"initTimestamp\\\":%s}",
                valueToNestedString(archiveSource),
                valueToNestedString(retentionDays),
                valueToNestedString(vdbPitrTime),
                valueToNestedString(initTimestamp));
    }

    private String valueToNestedString(final Object value) {
        if (value == null) {
            return "null";
        }
        // Numbers such as retentionDays stay unquoted. Other values pass through
        // Utils.escapeForPlainJson and are then wrapped in escaped quotes.
        return value instanceof Number ? value.toString() : String.format("\\\"%s\\\"", Utils.escapeForPlainJson(value.toString()));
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
}
