/*
 * Request body for a native Postgres backup, pairing source and staging database settings with a
 * refresh flag; validation requires both settings objects to be present.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Equality and hash code compare all three fields.
 */
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class PgNativeBackupParameters {

    @ApiModelProperty(value = "Source database parameters")
    @NotNull(message = "Should not be empty.")
    @Getter
    @Setter
    private PgSourceDbParameters sourceDbParameters;

    @ApiModelProperty(value = "Staging database parameters")
    @NotNull(message = "Should not be empty.")
    @Getter
    @Setter
    private PgStagingDbParameters stagingDbParameters;

    /**
     * Primitive, so an absent value defaults to false rather than null.
     */
    @ApiModelProperty(value = "Whether to refresh immediately after backup", example = "true")
    @Getter
    @Setter
    private boolean doRefreshImmediately;

    @Override
    @JsonIgnore
    public String toString() {
        // Nested objects print through their own toString, so the staging password appears masked
        // rather than in clear text.
        return "PgNativeBackupParameters{" +
                "sourceDbParameters='" + sourceDbParameters + '\'' +
                ", stagingDbParameters='" + stagingDbParameters + '\'' +
                ", doRefreshImmediately='" + doRefreshImmediately + '\'' +
                '}';
    }
}
