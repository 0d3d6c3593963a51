/*
 * Staging database connection settings checked by Bean Validation: password, OS user and binaries
 * path must be non-blank, and the port must lie in 1 to 65535, defaulting to 5432.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class PgStagingDbParameters {

    /**
     * The lookahead rejects empty or all-whitespace values, and because the whole value must match
     * and dot skips line breaks, a value with a newline also fails; for example "  " fails while "
     * pg" passes.
     */
    @Getter
    @Setter
    @ApiModelProperty(value = "Password for the VDB", example = "myVdbPassword123")
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String vdbPassword;

    /**
     * The 5432 default holds when a deserialized request omits the port; an explicit null still
     * fails NotNull, and 0 or 65536 fail the range.
     */
    @Getter
    @Setter
    @ApiModelProperty(value = "Port number for the database connection", example = "5432")
    @NotNull(message = "Should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private Integer port = 5432;

    @Getter
    @Setter
    @ApiModelProperty(value = "Operating system user for the database", example = "postgres")
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String osUser;

    @Getter
    @Setter
    @ApiModelProperty(value = "Path to the Postgres binaries", example = "/usr/bin")
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String sqlBinariesPath;

    @JsonIgnore
    @Override
    public String toString() {
        // The password is replaced by a fixed mask so it never appears in the string.
        return "PgIntermediateDbParameters{" +
                "vdbPassword='" + "************" + '\'' +
                ", port='" + port + '\'' +
                ", osUser='" + osUser + '\'' +
                ", sqlBinariesPath='" + sqlBinariesPath + '\'' +
                '}';
    }
}
