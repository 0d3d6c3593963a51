/*
 * Records vdb startup timings and failure counts as Prometheus metrics. It also edits the
 * Prometheus scrape file so a vdb port becomes, or stops being, a target. Both metrics are static
 * and registered in the default registry when the service is built, and getPrometheusFormatMetrics
 * writes out everything in that registry. The target methods load the YAML, change the first
 * static config of the job matching the database type, write the file back and ask the local
 * Prometheus to reload; they skip the write and reload when nothing changed. Callers time a
 * startup by pairing beginVdbStartup with endVdbStartUp.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.conf.PrometheusConfiguration;
import com.valnetra.server.enums.DatabaseType;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.SimpleTimer;
import io.prometheus.client.Summary;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.IOException;
import java.io.StringWriter;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(MetricService.class);
    private static final String PROMETHEUS_PATH = "./metrics/prometheus/prometheus.yml";
    private static final String PROMETHEUS_RELOAD_URL = "http://localhost:9090/-/reload";
    private static final String TARGET_HOST = "172.17.0.1";

    private final YamlService yamlService;
    private final HttpUtilsService httpUtilsService;

    /**
     * Static so all instances share the same series; they stay null until initMetrics succeeds.
     */
    private static Summary vdbStartUp;
    private static Counter failedVdb;

    @Inject
    public MetricService(ServerAppConfiguration configuration,
                         SettingsService settingsService,
                         EventService eventService,
                         YamlService yamlService,
                         HttpUtilsService httpUtilsService) {
        super(configuration, settingsService, eventService);
        this.yamlService = yamlService;
        this.httpUtilsService = httpUtilsService;

        initMetrics();
    }

    /**
     * register() adds each collector to the default registry, and registering the same name a
     * second time throws. The assignment happens only after register returns, so on failure the
     * fields keep their earlier collectors and the error is logged.
     */
    private void initMetrics() {
        try {
            vdbStartUp = Summary.build()
                    .name("vdb_startup_time")
                    .help("Number of time during vdb start up")
                    .labelNames("db_type")
                    .register();

            failedVdb = Counter.build()
                    .name("number_of_failed_vdbs")
                    .help("Number of failed vdbs during start up")
                    .labelNames("db_type")
                    .register();

        } catch (Exception e) {
            logger.error("Could not instantiate prometheus metrics due to exception", e);
        }
    }

    /**
     * Synchronized so two calls on this service cannot interleave their load-modify-write of
     * prometheus.yml and lose a target; a failure in any step is logged and swallowed.
     */
    public synchronized void addNewTargetInPrometheusConfig(DatabaseType dbType, int port) {
        try {
            PrometheusConfiguration configuration = (PrometheusConfiguration) yamlService
                    .loadConfiguration(PROMETHEUS_PATH, PrometheusConfiguration.class);
            // The job is matched by the enum constant's name; with no match the file is left
            // untouched.
            PrometheusConfiguration.ScrapeConfig job = configuration.findJobByPartName(dbType.name());
            if (null == job) {
                logger.warn("Could not find any job in prometheus.yml file by name dbType.name()");
            } else {
                String newTarget = TARGET_HOST + ":" + port;
                // The write and the reload happen only when add reports a change, so an unchanged
                // file does not trigger a Prometheus reload.
                if (job.getStaticConfigs().get(0).getTargets().add(newTarget)) {
                    yamlService.modifyConfiguration(PROMETHEUS_PATH, configuration);
                    logger.debug("New target {} has been successfully added to job {}", newTarget, job.getJobName());

                    httpUtilsService.reloadPrometheusConfiguration(PROMETHEUS_RELOAD_URL);
                } else {
                    logger.debug("Target {} is already exist in job {}", newTarget, job.getJobName());
                }
            }
        } catch (Exception e) {
            logger.error("Could not add new target in prometheus.yml file due to error", e);
        }
    }

    /**
     * Mirror of addNewTargetInPrometheusConfig: it builds the same target string, so a port added
     * earlier is removed here, and an absent target leaves both the file and Prometheus untouched.
     */
    public synchronized void removeTargetInPrometheusConfig(DatabaseType dbType, int port) {
        try {
            PrometheusConfiguration configuration = (PrometheusConfiguration) yamlService
                    .loadConfiguration(PROMETHEUS_PATH, PrometheusConfiguration.class);
            PrometheusConfiguration.ScrapeConfig job = configuration.findJobByPartName(dbType.name());
            if (null == job) {
                logger.warn("Could not find any job in prometheus.yml file by name dbType.name()");
            } else {
                String existingTarget = TARGET_HOST + ":" + port;
                if (job.getStaticConfigs().get(0).getTargets().remove(existingTarget)) {
                    yamlService.modifyConfiguration(PROMETHEUS_PATH, configuration);
                    logger.debug("Existing target {} has been successfully removed from job {}", existingTarget, job.getJobName());

                    httpUtilsService.reloadPrometheusConfiguration(PROMETHEUS_RELOAD_URL);
                } else {
                    logger.debug("Target {} was absent in {} job", existingTarget, job.getJobName());
                }
            }
        } catch (Exception e) {
            logger.error("Could not removed existing target in prometheus.yml file due to error", e);
        }
    }

    /**
     * Writes every collector in the default registry in text exposition format 0.0.4, not only the
     * two metrics defined here; returns an empty string if writing fails.
     */
    public String getPrometheusFormatMetrics() {
        String metrics = "";
        try {
            StringWriter writer = new StringWriter();
            TextFormat.write004(writer, CollectorRegistry.defaultRegistry.metricFamilySamples());
            metrics = writer.toString();

        } catch (IOException e) {
            logger.error("Could not get Prometheus format metrics due to exception", e);
        }
        return metrics;
    }

    /**
     * The timer starts when it is created, so call this right before the startup work and pass the
     * result to endVdbStartUp.
     */
    public SimpleTimer beginVdbStartup() {
        return new SimpleTimer();
    }

    /**
     * Elapsed seconds are logged and observed into vdb_startup_time under the database type name;
     * for example, 12.5 seconds adds one sample to that label's count and 12.5 to its sum.
     */
    public void endVdbStartUp(SimpleTimer timer, DatabaseType databaseType) {
        final double elapsedSeconds = timer.elapsedSeconds();
        logger.info("Vdb start up took {} seconds for {} database type", elapsedSeconds, databaseType.name());
        vdbStartUp.labels(databaseType.name())
                .observe(elapsedSeconds);
    }

    /**
     * Takes the label as a plain string; passing DatabaseType.name() keeps its label values in
     * line with those of vdb_startup_time.
     */
    public void failVdb(String databaseTypeName) {
        failedVdb.labels(databaseTypeName).inc();
    }
}
