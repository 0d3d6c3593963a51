/*
 * Holds the host, port, user, password and database name used to connect to a source Postgres
 * database. Jackson fills it through the no-argument constructor and the setters, and Bean
 * Validation then checks each field. The port defaults to 5432 only when the input leaves it out.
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

/**
 * Connection to the source Postgres database whose native backups feed a Golden Image.
 */
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@Getter
@Setter
public class PgSourceDbParameters {

    @ApiModelProperty(value = "Host name or IP address of the source database", example = "192.168.1.20")
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String host;

    /**
     * The 5432 default applies only to objects built by the no-argument constructor; the
     * all-arguments constructor sets whatever it is given, null included. Values such as 0 or
     * 65536 fail the range checks.
     */
    @ApiModelProperty(value = "Port number for the database connection", example = "5432")
    @NotNull(message = "Should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private Integer port = 5432;

    @ApiModelProperty(value = "Database user", example = "postgres")
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String dbUser;

    @ApiModelProperty(value = "Database password", example = "myDbPassword123")
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String dbPassword;

    @ApiModelProperty(value = "Database name", example = "sales")
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String dbName;

    @JsonIgnore
    @Override
    public String toString() {
        // The password is printed as a fixed mask, so logging the object does not show it; the
        // Lombok equals and hashCode still compare the real password.
        return "PgSourceDbParameters{" +
                "host='" + host + '\'' +
                ", port='" + port + '\'' +
                ", dbUser='" + dbUser + '\'' +
                ", dbPassword='" + "************" + '\'' +
                ", dbName='" + dbName + '\'' +
                '}';
    }
}
