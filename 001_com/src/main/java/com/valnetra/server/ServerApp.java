/*
 * Boots a Dropwizard REST server backed by an embedded H2 database. main picks default
 * command-line arguments, and initialize adds the config substitution, JDBI exception, Swagger,
 * multipart, websocket and Sundial scheduler bundles. run then performs a strictly ordered
 * startup: reset logging, configure the shared Jackson mapper, zip the existing H2 files, start
 * the H2 TCP server and optional web console, build JDBI and the Guice injector, seed or upgrade
 * the schema version, and register the auth filter, resources, managed components and websocket
 * endpoint. Once Jetty has started, a lifecycle listener schedules the periodic jobs, records the
 * server URL, initializes pools and writes a startup event. The injector, mapper and configuration
 * live in static fields so other code can reach them after run.
 */
package com.valnetra.server;

import be.tomcools.dropwizard.websocket.WebsocketBundle;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;

import com.valnetra.server.conf.H2Configuration;
import com.valnetra.server.di.ServerApplicationModule;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.exceptions.AccExceptionMapper;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.JerseyViolationExceptionMapper;
import com.valnetra.server.filters.CheckTokenFilter;
import com.valnetra.server.filters.CorsFilter;
import com.valnetra.server.filters.DebugModeCheckTokenFilter;
import com.valnetra.server.jobs.CheckAgentsStatusJob;
import com.valnetra.server.jobs.CheckFreeSpaceOfAccServerJob;
import com.valnetra.server.jobs.CheckGiAndVDBStatesJob;
import com.valnetra.server.jobs.CheckNewVersionJob;
import com.valnetra.server.jobs.CheckPoolsDegradedStatusJob;
import com.valnetra.server.jobs.CheckPoolsUtilizationJob;
import com.valnetra.server.jobs.CheckRenewedLicenseJob;
import com.valnetra.server.jobs.PrepareConfigurationEventsJob;
import com.valnetra.server.jobs.RefreshLicenseJob;
import com.valnetra.server.jobs.SendEventEmailJob;
import com.valnetra.server.jobs.SendEventsJob;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.UserManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.managed.schedulers.RefreshManagerGi;
import com.valnetra.server.managed.schedulers.RefreshManagerVdb;
import com.valnetra.server.model.Event;
import com.valnetra.server.resources.AgentSelfDeploymentResource;
import com.valnetra.server.resources.AgentsResource;
import com.valnetra.server.resources.DatabasesResource;
import com.valnetra.server.resources.DbMetadataResource;
import com.valnetra.server.resources.EventResource;
import com.valnetra.server.resources.FileResource;
import com.valnetra.server.resources.FsxResource;
import com.valnetra.server.resources.LicenseResource;
import com.valnetra.server.resources.LogResource;
import com.valnetra.server.resources.LoginResource;
import com.valnetra.server.resources.LvmResource;
import com.valnetra.server.resources.MetricResource;
import com.valnetra.server.resources.PoolResource;
import com.valnetra.server.resources.ReportsResource;
import com.valnetra.server.resources.RolesResource;
import com.valnetra.server.resources.ScriptGenerationResource;
import com.valnetra.server.resources.SelfDeploymentResource;
import com.valnetra.server.resources.SettingsDashboardResource;
import com.valnetra.server.resources.SettingsResource;
import com.valnetra.server.resources.StorageCapacityResource;
import com.valnetra.server.resources.TdeResource;
import com.valnetra.server.resources.UsersResource;
import com.valnetra.server.resources.VdbResource;
import com.valnetra.server.resources.VersionResource;
import com.valnetra.server.resources.WebsocketBroadcastResource;
import com.valnetra.server.services.EncryptionService;
import com.valnetra.server.services.EventService;
import com.valnetra.server.services.LicenseService;
import com.valnetra.server.services.PoolService;
import com.valnetra.server.servlets.StaticContentServlet;
import com.valnetra.server.utils.DBUtils;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.inject.Guice;
import com.google.inject.Injector;

import io.dropwizard.Application;
import io.dropwizard.configuration.EnvironmentVariableSubstitutor;
import io.dropwizard.configuration.SubstitutingSourceProvider;
import io.dropwizard.forms.MultiPartBundle;
import io.dropwizard.jdbi3.JdbiFactory;
import io.dropwizard.jdbi3.bundles.JdbiExceptionsBundle;
import io.dropwizard.lifecycle.Managed;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;
import io.federecio.dropwizard.swagger.SwaggerBundle;
import io.federecio.dropwizard.swagger.SwaggerBundleConfiguration;
import io.federecio.dropwizard.swagger.SwaggerViewConfiguration;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.MetricsServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.h2.tools.Server;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.jackson2.Jackson2Plugin;
import org.knowm.dropwizard.sundial.SundialBundle;
import org.knowm.dropwizard.sundial.SundialConfiguration;
import org.knowm.sundial.SundialJobScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerApp extends Application<ServerAppConfiguration> {
    private static final Logger logger = LoggerFactory.getLogger(ServerApp.class);
    /**
     * Set by configureObjectMapper during run to Dropwizard's own mapper instance; until then
     * getObjectMapper creates a plain fallback.
     */
    private static ObjectMapper objectMapper;
    /**
     * Assigned at the start of run; backupH2DatabaseFiles, prepareScheduledJobs and finalize read
     * it statically, so they depend on run having assigned it first.
     */
    private static ServerAppConfiguration appConfiguration;
    /**
     * Created in initialize and kept so that run can add endpoints later through
     * addWebSocketResource, once the configuration and injector exist.
     */
    private WebsocketBundle<ServerAppConfiguration> websocketBundle;
    /**
     * Built in step 5 of run; getGuiceInjector and the websocket configurator return or use null
     * if they are reached before that.
     */
    private static Injector injector;
    /**
     * Started during run and stopped by the anonymous Managed registered there; h2Web stays null
     * when the console is disabled or fails to start.
     */
    private Server h2Tcp, h2Web;

    /**
     * With no arguments the app runs as if launched with "server conf/application.yml"; any other
     * argument list is passed through unchanged. Any exception escaping run is logged, the logging
     * context is stopped and the JVM exits with status 1.
     */
    public static void main(String[] arg) {
        logger.info("Starting with arguments: {}", arg);
        try {
            String[] args;
            if (0 == arg.length) {
                args = new String[]{"server", "conf/application.yml"};
            } else {
                args = arg;
            }
            logger.debug("Run with arguments: {}", args);
            new ServerApp().run(args);
        } catch (Exception e) {
            logger.error("Error during AccServer initialization", e);
            // Stopping the logback context flushes and closes appenders, so the error above
            // reaches its destination before System.exit ends the process.
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            loggerContext.stop();
            System.exit(1);
        }
    }

    @Override
    protected void bootstrapLogging() {
        // Logging is configured in run() instead of the default Dropwizard bootstrap.
    }

    @Override
    public String getName() {
        return "DB Virtualization";
    }

    @Override
    public void initialize(Bootstrap<ServerAppConfiguration> bootstrap) {
        // The source provider is wrapped so that ${VAR} placeholders in the YAML are replaced with
        // environment variables; passing false makes substitution non-strict, so an undefined
        // variable does not abort startup.
        bootstrap.setConfigurationFactoryFactory(new IgnoreExtraConfigsConfigurationFactoryFactory<>());
        bootstrap.setConfigurationSourceProvider(new SubstitutingSourceProvider(bootstrap.getConfigurationSourceProvider(), new EnvironmentVariableSubstitutor(false)));

        bootstrap.addBundle(new JdbiExceptionsBundle());
        // Each time Dropwizard asks for the Swagger settings, the configuration's own bundle
        // configuration is given a custom view template and then returned, so the change is made
        // in place on the configuration object.
        bootstrap.addBundle(new SwaggerBundle<ServerAppConfiguration>() {
            @Override
            protected SwaggerBundleConfiguration getSwaggerBundleConfiguration(ServerAppConfiguration configuration) {
                SwaggerViewConfiguration customSwaggerViewConfiguration = new SwaggerViewConfiguration();
                customSwaggerViewConfiguration.setTemplateUrl("acc_index.ftl");
                configuration.swaggerBundleConfiguration.setSwaggerViewConfiguration(customSwaggerViewConfiguration);
                return configuration.swaggerBundleConfiguration;
            }
        });
        bootstrap.addBundle(new MultiPartBundle());
        // Only the bundle is registered here; endpoints cannot be added until run, because the
        // endpoint configurator needs the Guice injector.
        websocketBundle = new WebsocketBundle<>();
        bootstrap.addBundle(websocketBundle);
        // The scheduler bundle reads its settings from the configuration; the actual jobs and
        // triggers are added later by prepareScheduledJobs after the server has started.
        bootstrap.addBundle(
                new SundialBundle<ServerAppConfiguration>() {
                    @Override
                    public SundialConfiguration getSundialConfiguration(ServerAppConfiguration configuration) {
                        return configuration.getSundialConfiguration();
                    }
                });
    }

    /**
     * Runs the startup steps in sequence; later steps depend on earlier ones (the injector needs
     * JDBI, the upgrade needs the backup result, the jobs need the injector), so the order must be
     * kept when adding steps.
     */
    @Override
    public void run(ServerAppConfiguration configuration, Environment environment) throws Exception {
        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // The context is reset and re-read with logback's standard configuration lookup; a
        // JoranException is only logged, so startup continues with whatever logging state is left.
        context.reset();
        final ContextInitializer ci = new ContextInitializer(context);
        try {
            ci.autoConfig();
        } catch (final JoranException e) {
            logger.error(ExceptionUtils.getStackTrace(e));
        }

        logger.info("Starting AccServer...");

        // Must precede the backup step, because backupH2DatabaseFiles reads the static field
        // rather than taking a parameter.
        appConfiguration = configuration;

        // Configures Dropwizard's mapper in place; the same instance is later handed to the Guice
        // module, so injected components and Jersey share these settings.
        configureObjectMapper(environment.getObjectMapper());

        // 1. Backup H2 files
        final boolean isH2DbCreatedOnPreviousStart = DBUtils.isH2Exists(appConfiguration);
        boolean isBackupDone;
        try {
            // A failed backup stops startup by wrapping the cause in AccServerException; the
            // boolean result later decides whether upgrade scripts may run.
            isBackupDone = backupH2DatabaseFiles();
        } catch (Exception e) {
            logger.error("H2 DB files backup has been failed.", e);
            throw new AccServerException(e);
        }

        // 2. Init h2 TCP server
        final H2Configuration h2Configuration = configuration.getH2Configuration();
        try {
            List<String> h2ServerArgs = new ArrayList<>();
            h2ServerArgs.add("-tcp");
            h2ServerArgs.add("-tcpPort");
            h2ServerArgs.add(String.valueOf(h2Configuration.getTcpPort()));
            // Daemon threads let the JVM exit even if the H2 server is not stopped explicitly.
            h2ServerArgs.add("-tcpDaemon");
            h2ServerArgs.add("-ifExists"); // not allowed to create a new database.
            h2ServerArgs.add("-baseDir");
            h2ServerArgs.add(h2Configuration.getBaseDir());
            // Without -tcpAllowOthers, H2 accepts TCP connections only from the local machine, so
            // bindLocalOnly keeps the database off the network.
            if (!h2Configuration.isBindLocalOnly()) {
                h2ServerArgs.add("-tcpAllowOthers");
            }
            // A failure here is rethrown and aborts run, unlike the web console below, whose
            // failures are only logged.
            h2Tcp = Server.createTcpServer(h2ServerArgs.toArray(new String[0])).start();
        } catch (Exception e) {
            logger.error("Could not start TCP server with H2 DB due to error", e);
            throw e;
        }

        //3. Init h2 Web Console
        try {
            // The console is optional; any startup error is caught and logged so the application
            // continues without it.
            if (h2Configuration.isWebConsole()) {
                List<String> h2WebArgs = new ArrayList<>();
                h2WebArgs.add("-web");
                h2WebArgs.add("-webPort");
                h2WebArgs.add(String.valueOf(h2Configuration.getWebPort()));
                if (!h2Configuration.isBindLocalOnly()) {
                    h2WebArgs.add("-webAllowOthers");
                }
                h2WebArgs.add("-webDaemon");
                h2WebArgs.add("-ifExists"); // not allowed to create a new database.
                h2WebArgs.add("-baseDir");
                h2WebArgs.add(h2Configuration.getBaseDir());
                h2Web = Server.createWebServer(h2WebArgs.toArray(new String[0])).start();
            }
        } catch (Exception e) {
            logger.error("Could not start WEB console for H2 DB due to error", e);
        }

        // 4. Init AccServer jdbi
        final Jdbi jdbi = new JdbiFactory().build(environment, configuration.database, "database");
        // The Jackson plugin lets JDBI bind and map JSON values through Jackson.
        jdbi.installPlugin(new Jackson2Plugin());

        // 5. Inject the components
        ServerApplicationModule syncServiceModule = new ServerApplicationModule(configuration, environment.getObjectMapper(), jdbi);
        // Created after JDBI because the module receives the jdbi instance, the configuration and
        // the mapper as constructor arguments.
        injector = Guice.createInjector(syncServiceModule);

        // 6. init 'db_version' value (if H2 DB was just created during AccServer boot up)
        if (!isH2DbCreatedOnPreviousStart) {
            logger.info("H2 DB has just been created. Initializing 'db_version' property ... ");
            try {
                String currentVersion = Utils.getMajorVersion(Utils.getBuildProperty("artifact.version"));
                if (StringUtils.isNumeric(currentVersion)) {
                    DBUtils.updateDbVersionInH2(jdbi, Integer.parseInt(currentVersion));
                }
            } catch (Exception e) {
                logger.error("Failed to initialize 'db_version' property: {}", e.getMessage(), e);
            }
        }

        // 7. Run upgrading scripts for H2 DB (only when AccServer runs in production mode and backup was performed)
        if (isBackupDone && !configuration.testMode) {
            H2UpgradeExecuteProcessor.executeH2DatabaseUpgradingScripts(jdbi);
        }

        // 8. initialize filter
        // AccServer can be run in 2 modes: production (secured) and debugging (unsecured)
        // the debugging mode uses the debug token filter
        final boolean isDebugMode = null != getClass().getResource("/localmode") || configuration.testMode;
        logger.info("Application is run with debug mode: {}", isDebugMode);
        final Filter authenticationFilter;
        if (isDebugMode) {
            final String defaultToken = "debug";
            logger.info("Default authentication token is: ''{}''", defaultToken);
            authenticationFilter = injector.getInstance(DebugModeCheckTokenFilter.class);
        } else {
            authenticationFilter = injector.getInstance(CheckTokenFilter.class);
        }

        // Serves static content from the root path.
        environment.servlets().addServlet("static-content", StaticContentServlet.class)
                .addMapping("/");

        final EventService eventService = injector.getInstance(EventService.class);

        logger.info("Starting AccServer... - init CORS");
        // Registered with Jersey rather than as a servlet filter, so it acts on Jersey resource
        // responses.
        environment.jersey().register(CorsFilter.class);
        // The auth filter runs for every dispatcher type on the listed path prefixes only; true
        // places it after any filters already declared, and requests to paths outside the list are
        // not passed through it.
        environment.servlets().addFilter("AuthenticationFilter", authenticationFilter).addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true,
                "/api/v1/agents/*",
                "/api/v1/databases/*",
                "/api/v1/events/*",
                "/api/v1/log/*",
                "/api/v1/lvm/*",
                "/api/v1/pool/*",
                "/api/v1/settings/*",
                "/api/v1/storage_capacity/*",
                "/api/v1/roles/*",
                "/api/v1/users/*",
                "/api/v1/vdb/*",
                "/api/v1/tde/*",
                "/api/v1/self_service/*",
                "/api/v1/download/*",
                "/api/v1/fsx/*",
                "/api/metrics/*",
                "/api/v1/self_service/*",
                "/api/v1/license/*",
                "/api/v1/reports/*",
                "/api/v1/agent_self_service/*");

        logger.info("Starting AccServer... - register Services");
        // Exception mappers turn exceptions thrown by resources into HTTP responses instead of
        // Jersey's default error output.
        environment.jersey().register(AccExceptionMapper.class);
        environment.jersey().register(JerseyViolationExceptionMapper.class);
        EncryptionService encryptionService = injector.getInstance(EncryptionService.class);

        // Each resource is taken from the injector so its dependencies are injected; Jersey then
        // uses that registered instance for its requests.
        environment.jersey().register(injector.getInstance(AgentsResource.class));
        environment.jersey().register(injector.getInstance(DatabasesResource.class));
        environment.jersey().register(injector.getInstance(EventResource.class));
        environment.jersey().register(injector.getInstance(LoginResource.class));
        environment.jersey().register(injector.getInstance(LogResource.class));
        environment.jersey().register(injector.getInstance(LvmResource.class));
        environment.jersey().register(injector.getInstance(PoolResource.class));
        environment.jersey().register(injector.getInstance(RolesResource.class));
        environment.jersey().register(injector.getInstance(SettingsResource.class));
        environment.jersey().register(injector.getInstance(SettingsDashboardResource.class));
        environment.jersey().register(injector.getInstance(StorageCapacityResource.class));
        environment.jersey().register(injector.getInstance(UsersResource.class));
        environment.jersey().register(injector.getInstance(VdbResource.class));
        environment.jersey().register(injector.getInstance(VersionResource.class));
        environment.jersey().register(injector.getInstance(TdeResource.class));
        environment.jersey().register(injector.getInstance(SelfDeploymentResource.class));
        environment.jersey().register(injector.getInstance(LicenseResource.class));
        environment.jersey().register(injector.getInstance(FileResource.class));
        environment.jersey().register(injector.getInstance(MetricResource.class));
        environment.jersey().register(injector.getInstance(FsxResource.class));
        environment.jersey().register(injector.getInstance(ScriptGenerationResource.class));
        environment.jersey().register(injector.getInstance(ReportsResource.class));
        environment.jersey().register(injector.getInstance(AgentSelfDeploymentResource.class));
        environment.jersey().register(injector.getInstance(DbMetadataResource.class));

        // Managed lifecycle components
        environment.lifecycle().manage(injector.getInstance(BroadcastManager.class));
        environment.lifecycle().manage(injector.getInstance(LockManager.class));
        environment.lifecycle().manage(injector.getInstance(RefreshManagerGi.class));
        environment.lifecycle().manage(injector.getInstance(RefreshManagerVdb.class));
        environment.lifecycle().manage(injector.getInstance(UserManager.class));
        environment.lifecycle().manage(injector.getInstance(LicenseService.class));
        environment.lifecycle().manage(eventService);
        // Stops the H2 web console before the TCP server during shutdown; the null checks cover a
        // console that was disabled or failed to start.
        environment.lifecycle().manage(new Managed() {
            @Override
            public void start() {
            }

            @Override
            public void stop() {
                if (h2Web != null) h2Web.stop();
                if (h2Tcp != null) h2Tcp.stop();
            }
        });

        addWebSocketResource(environment);

        // Added to the admin environment, so it is served on the admin connector rather than the
        // application one.
        environment.admin().addTask(new ShutdownTask(15));

        // Exposes the Prometheus default registry on the admin connector at /prometheusMetrics;
        // any collector registered elsewhere on defaultRegistry appears there.
        CollectorRegistry collectorRegistry = CollectorRegistry.defaultRegistry;
        logger.info("Starting AccServer... - add prometheusMetrics Servlet");
        environment.admin().addServlet("prometheusMetrics", new MetricsServlet(collectorRegistry)).addMapping("/prometheusMetrics");

        // Runs once Jetty has started, so jobs are scheduled and pools initialized only after the
        // server is accepting requests; the server's URI is stored in the configuration for code
        // that needs the public address.
        environment.lifecycle().addServerLifecycleListener(server -> {
            prepareScheduledJobs();

            logger.info("AccServer started!");
            try {
                configuration.setUrl(server.getURI().toString());

                injector.getInstance(PoolService.class).init();

                // Records an INFO event with status COMPLETE so the startup shows up among the
                // application's events.
                eventService.createEvent(new Event(
                        MessageFormat.format("Application is up and running", new Object[0]),
                        EventSeverity.INFO,
                        "Application",
                        "Application started",
                        "Application",
                        BroadcastMessage.Status.COMPLETE.name(),
                        "System"
                ));
            } catch (IOException | InterruptedException e) {
                // Checked exceptions from pool initialization or event creation are rethrown
                // unchecked, since the listener callback cannot throw them.
                throw new RuntimeException(e);
            }
        });

        logger.info("AccServer initializing finished");
    }

    /**
     * Registers each periodic job with a simple trigger; in Sundial's addSimpleTrigger the
     * arguments are trigger name, job name, repeat count, interval in milliseconds, start and end
     * time, so -1 repeats forever and null start/end means start now with no end.
     */
    private void prepareScheduledJobs() {
        logger.info("Initialize Jobs");

        // In test mode no job or trigger is registered at all.
        if (appConfiguration.testMode) return; // no scheduled jobs in test mode

        // Already in milliseconds, so both event jobs below use it directly without conversion.
        int sendEventsInterval = appConfiguration.schedulerConfiguration.eventsConfiguration.getSendEventsIntervalMSec();

        // SendEventsJob
        SundialJobScheduler.addJob("SendEventsJob", SendEventsJob.class);
        SundialJobScheduler.addSimpleTrigger("SendEventsJob-Simple-Trigger", "SendEventsJob", -1, sendEventsInterval, null, null);

        // SendEventEmailJob
        SundialJobScheduler.addJob("SendEventEmailJob", SendEventEmailJob.class);
        SundialJobScheduler.addSimpleTrigger("SendEventEmailJob-Simple-Trigger", "SendEventEmailJob", -1, sendEventsInterval, null, null);

        // Refresh License
        long interval = appConfiguration.schedulerConfiguration.getRefreshLicenseIntervalSec().intValue();

        SundialJobScheduler.addJob(RefreshLicenseJob.NAME, RefreshLicenseJob.class);
        SundialJobScheduler.addSimpleTrigger("RefreshLicenseJob-Simple-Trigger", RefreshLicenseJob.NAME, -1, interval * 1000, null, null);

        // PrepareConfigurationEvents
        int prepareConfEventsInterval = appConfiguration.schedulerConfiguration.eventsConfiguration.getPrepareConfEventsIntervalSec();

        SundialJobScheduler.addJob("PrepareConfigurationEventsJob", PrepareConfigurationEventsJob.class);
        // Seconds are converted with TimeUnit; for example 30 seconds becomes 30,000 ms.
        SundialJobScheduler.addSimpleTrigger("PrepareConfEventsJob-Simple-Trigger", "PrepareConfigurationEventsJob", -1, TimeUnit.SECONDS.toMillis(prepareConfEventsInterval), null, null);

        //CheckNewVersionJob
        if (appConfiguration.appConfiguration.isCheckNewVersion()) {
            long checkNewVersionIntervalSec = appConfiguration.schedulerConfiguration.getCheckNewVersionIntervalSec();

            SundialJobScheduler.addJob("CheckNewVersionJob", CheckNewVersionJob.class);
            SundialJobScheduler.addSimpleTrigger("CheckNewVersionJob-Simple-Trigger", "CheckNewVersionJob", -1, TimeUnit.SECONDS.toMillis(checkNewVersionIntervalSec), null, null);
        }

        if (appConfiguration.appConfiguration.isAutoUpdateLicense()) {
            long checkRenewedLicenseIntervalSec = appConfiguration.schedulerConfiguration.checkRenewedLicenseIntervalSec.intValue();
            SundialJobScheduler.addJob(CheckRenewedLicenseJob.NAME, CheckRenewedLicenseJob.class);
            SundialJobScheduler.addSimpleTrigger(CheckRenewedLicenseJob.TRIGGER_NAME, CheckRenewedLicenseJob.NAME, -1, TimeUnit.SECONDS.toMillis(checkRenewedLicenseIntervalSec), null, null);
        }

        // CheckAgentsStatusJob
        int checkAgentsStatusJobInterval = appConfiguration.schedulerConfiguration.checkAgentsStatusJobConfiguration.getCheckIntervalSec();
        SundialJobScheduler.addJob("CheckAgentsStatusJob", CheckAgentsStatusJob.class);
        SundialJobScheduler.addSimpleTrigger("CheckAgentsStatusJob-Simple-Trigger", "CheckAgentsStatusJob", -1, TimeUnit.SECONDS.toMillis(checkAgentsStatusJobInterval), null, null);

        //CheckFreeSpaceOfAccServerJob
        long checkFreeSpaceOfAccServerIntervalSec = appConfiguration.schedulerConfiguration.getCheckFreeSpaceOfAccServerSec().intValue();
        // A value of zero or less disables the free-space check.
        if (checkFreeSpaceOfAccServerIntervalSec > 0) {
            SundialJobScheduler.addJob(CheckFreeSpaceOfAccServerJob.NAME, CheckFreeSpaceOfAccServerJob.class);
            SundialJobScheduler.addSimpleTrigger("CheckFreeSpaceOfAccServerJob-Simple-Trigger",
                    CheckFreeSpaceOfAccServerJob.NAME, -1, checkFreeSpaceOfAccServerIntervalSec * 1000, null, null);
        }

        // A null setting disables this job; any non-null value schedules it.
        if (appConfiguration.schedulerConfiguration.getCheckPoolsDegradedStatusSec() != null) {
            long checkPoolsDegradedStatusSec = appConfiguration.schedulerConfiguration.getCheckPoolsDegradedStatusSec().intValue();
            SundialJobScheduler.addJob("CheckPoolsDegradedStatusJob", CheckPoolsDegradedStatusJob.class);
            SundialJobScheduler.addSimpleTrigger("CheckPoolsDegradedStatusJob-Simple-Trigger",
                    "CheckPoolsDegradedStatusJob", -1, TimeUnit.SECONDS.toMillis(checkPoolsDegradedStatusSec), null, null);
        }

        // The state check needs both a non-null setting and a positive value; zero or negative
        // leaves it unscheduled.
        if (appConfiguration.schedulerConfiguration.getCheckGisVdbsStateIntervalSec() !=null) {
            int checkGisVdbsStateIntervalSec = appConfiguration.schedulerConfiguration.getCheckGisVdbsStateIntervalSec();
            if (checkGisVdbsStateIntervalSec > 0) {
                SundialJobScheduler.addJob("CheckGiAndVDBStatesJob", CheckGiAndVDBStatesJob.class);
                SundialJobScheduler.addSimpleTrigger("CheckGiAndVDBStatesJob-Simple-Trigger",
                        "CheckGiAndVDBStatesJob", -1, TimeUnit.SECONDS.toMillis(checkGisVdbsStateIntervalSec), null, null);
            }
        }

        // As with the degraded-status job, only a null setting disables the utilization job.
        if (appConfiguration.schedulerConfiguration.getCheckPoolsUtilizationSec() != null) {
            long checkPoolsUtilizationSec = appConfiguration.schedulerConfiguration.getCheckPoolsUtilizationSec().intValue();
            SundialJobScheduler.addJob("CheckPoolsUtilizationJob", CheckPoolsUtilizationJob.class);
            SundialJobScheduler.addSimpleTrigger("CheckPoolsUtilizationJob-Simple-Trigger",
                    "CheckPoolsUtilizationJob", -1, TimeUnit.SECONDS.toMillis(checkPoolsUtilizationSec), null, null);
        }

        logger.info("Job initialization is done!");
    }

    /**
     * Removes jobs and triggers by the same names used in prepareScheduledJobs, repeating the
     * configuration flags so optional jobs are only removed when they would have been added.
     */
    @Override
    protected void finalize() throws Throwable {
        SundialJobScheduler.removeJob("SendEventsJob");
        SundialJobScheduler.removeTrigger("SendEventsJob-Simple-Trigger");

        SundialJobScheduler.removeJob("SendEventEmailJob");
        SundialJobScheduler.removeTrigger("SendEventEmailJob-Simple-Trigger");

        SundialJobScheduler.removeJob(RefreshLicenseJob.NAME);
        SundialJobScheduler.removeTrigger("RefreshLicenseJob-Simple-Trigger");

        SundialJobScheduler.removeJob("PrepareConfigurationEventsJob");
        SundialJobScheduler.removeTrigger("PrepareConfEventsJob-Simple-Trigger");

        if (appConfiguration.appConfiguration.isCheckNewVersion()) {
            SundialJobScheduler.removeJob("CheckNewVersionJob");
            SundialJobScheduler.removeTrigger("CheckNewVersionJob-Simple-Trigger");
        }

        if (appConfiguration.appConfiguration.isAutoUpdateLicense()) {
            SundialJobScheduler.removeJob(CheckRenewedLicenseJob.NAME);
            SundialJobScheduler.removeTrigger(CheckRenewedLicenseJob.TRIGGER_NAME);
        }

        SundialJobScheduler.removeJob("CheckAgentsStatusJob");
        SundialJobScheduler.removeTrigger("CheckAgentsStatusJob-Simple-Trigger");
        super.finalize();
    }

    /**
     * Registers the broadcast websocket endpoint at /api/monitoring through the websocket bundle;
     * that path is not in the auth filter's URL list.
     */
    private void addWebSocketResource(Environment environment) {
        // The custom configurator makes the container take endpoint instances from the injector
        // instead of constructing them reflectively, so the endpoint receives its injected
        // dependencies; instance scope follows the Guice binding.
        ServerEndpointConfig.Configurator serverEndpointConfigConfigurator = new ServerEndpointConfig.Configurator() {
            @Override
            public <T> T getEndpointInstance(Class<T> endpointClass) {
                // The cast succeeds because this configurator is only attached to the
                // WebsocketBroadcastResource endpoint.
                return endpointClass.cast(injector.getInstance(WebsocketBroadcastResource.class));
            }
        };
        ServerEndpointConfig websocketBroadcastConfig = ServerEndpointConfig.Builder
                .create(WebsocketBroadcastResource.class, "/api/monitoring")
                .configurator(serverEndpointConfigConfigurator)
                .build();
        // The Dropwizard Environment is stored in the endpoint's user properties under the
        // Environment class name, where the endpoint can look it up from its configuration.
        websocketBroadcastConfig.getUserProperties().put(Environment.class.getName(), environment);
        websocketBundle.addEndpoint(websocketBroadcastConfig);
    }

    /**
     * Zips every non-zip file in the H2 directory into a new zip named with a millisecond
     * timestamp in the same directory. Returns true only when at least one file was archived; a
     * missing directory is logged and an empty one is skipped, and both return false.
     */
    private static boolean backupH2DatabaseFiles() throws IOException {
        boolean isBackupDone = false;
        String h2DbLocation = DBUtils.getH2Location(appConfiguration);
        File h2DbDirectory = new File(h2DbLocation);
        if (h2DbDirectory.exists()) {
            // Excluding .zip keeps earlier backups out of the new archive; listFiles returns null
            // on an I/O error, which requireNonNull turns into an exception that run wraps and
            // rethrows.
            File[] h2DbFiles = Objects.requireNonNull(h2DbDirectory.listFiles((dir, name) -> !FilenameUtils.isExtension(name, "zip")));
            if (ObjectUtils.isNotEmpty(h2DbFiles)) {
                // The timestamp pattern goes down to milliseconds, so each start writes a distinct
                // file name; the zip is created after the listing, so it never includes itself.
                try (FileOutputStream fileOutputStream = new FileOutputStream(h2DbLocation + "/" +
                        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss-SSS")) + ".zip");
                     ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
                    // Entries are named by file name only, so the archive is flat regardless of
                    // where the H2 directory lives.
                    for (File fileToZip : h2DbFiles) {
                        ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
                        zipOutputStream.putNextEntry(zipEntry);
                        try (FileInputStream fileInputStream = new FileInputStream(fileToZip)) {
                            final byte[] bytes = new byte[1024];
                            int length;
                            // Copies in 1 KB chunks; read returns -1 at end of file, which ends
                            // the loop.
                            while ((length = fileInputStream.read(bytes)) > 0) {
                                zipOutputStream.write(bytes, 0, length);
                            }
                            zipOutputStream.closeEntry();
                        }
                    }
                    // Set only after every entry is written; an exception while zipping propagates
                    // instead of returning false.
                    isBackupDone = true;
                }
            }
        } else {
            logger.error(h2DbLocation + " directory not exist");
        }
        return isBackupDone;
    }


    /**
     * Makes Jackson read and write fields of any visibility without getters, registers the modules
     * found on the classpath through ServiceLoader, and writes dates as text rather than numeric
     * timestamps. The setters return the same mapper, so Dropwizard's mapper is changed and also
     * stored as the shared static instance.
     */
    public void configureObjectMapper(ObjectMapper objectMapper) {
        ServerApp.objectMapper = objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    /**
     * Returns null if called before run has built the injector.
     */
    public static Injector getGuiceInjector() {
        return injector;
    }

    /**
     * The fallback mapper lacks the settings from configureObjectMapper; once run calls that
     * method, the static field is replaced by the configured mapper.
     */
    public static ObjectMapper getObjectMapper() {
        if (null == objectMapper) {
            objectMapper = new ObjectMapper();
        }
        return objectMapper;
    }

    /**
     * Logs the full stack trace before delegating to Dropwizard's default fatal-error handling.
     */
    @Override
    protected void onFatalError(final Throwable t) {
        logger.error("Faced into Fatal Error: " + ExceptionUtils.getStackTrace(t));
        super.onFatalError(t);
    }
}
