/*
 * Holds the server's settings, which Dropwizard binds from its configuration file through Jackson:
 * each JSON property name maps to one field, and unknown keys are ignored. Bean validation runs on
 * the result, with database, authConfiguration and agent required. Lombok generates getters,
 * setters and toString.
 */
package com.valnetra.server;

import com.valnetra.server.conf.AgentConfiguration;
import com.valnetra.server.conf.AppConfiguration;
import com.valnetra.server.conf.AuthenticationConfiguration;
import com.valnetra.server.conf.H2Configuration;
import com.valnetra.server.conf.SchedulerConfiguration;
import com.valnetra.server.conf.TimeoutConfiguration;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;
import io.federecio.dropwizard.swagger.SwaggerBundleConfiguration;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.knowm.dropwizard.sundial.SundialConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter @Setter @ToString
public class ServerAppConfiguration extends Configuration {


    private static final Logger logger = LoggerFactory.getLogger(ServerAppConfiguration.class);

    @Valid
    @NotNull
    @JsonProperty("database")
    public DataSourceFactory database = new DataSourceFactory();

    @JsonProperty("swagger")
    public SwaggerBundleConfiguration swaggerBundleConfiguration;

    @NotNull
    @JsonProperty("authConfiguration")
    public AuthenticationConfiguration authenticationConfiguration;

    @NotNull
    @JsonProperty("agent")
    public AgentConfiguration agentConfiguration;

    @JsonProperty("sundial")
    public SundialConfiguration sundialConfiguration;

    /**
     * Jackson does not apply the annotation's defaultValue; the effective default comes from the
     * field initializer, which is false here and 14 for logRetentionDays.
     */
    @JsonProperty(value = "testMode", defaultValue = "false")
    public boolean testMode;

    @JsonProperty("scheduler")
    public SchedulerConfiguration schedulerConfiguration;

    @JsonProperty("timeout")
    public TimeoutConfiguration timeoutConfiguration;

    @JsonProperty("app")
    public AppConfiguration appConfiguration;

    @JsonProperty(value = "logRetentionDays", defaultValue = "14")
    public int logRetentionDays = 14;

    @JsonProperty(value = "stopVdbsOnRestart", defaultValue = "false")
    public boolean stopVdbsOnRestart;

    /**
     * The last three fields are private and reached only through the Lombok-generated accessors.
     */
    @JsonProperty("vdbAdvancedParameters")
    private Map<String, List<String>> vdbAdvancedParameters;

    @JsonProperty("url")
    private String url;

    /**
     * Initialized so that getH2Configuration returns an instance even when the h2 key is omitted.
     */
    @JsonProperty("h2")
    private H2Configuration h2Configuration = new H2Configuration();
}
