/*
 * Guice module that wires the server's object graph from three prebuilt objects passed in by the
 * caller. The ObjectMapper and configuration are bound as fixed instances, and the service,
 * validator and websocket classes are registered as singletons. For each DAO, a JDBI on-demand
 * proxy is made, its schema statements are run at once, and that proxy is bound as the instance to
 * inject. All the database work runs inside configure, so it happens while the injector is being
 * built. The user-permissions tables are created before an admin user with id "0" is seeded from
 * the authentication configuration.
 */
package com.valnetra.server.di;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.CloudAgentDao;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.DstAgentDao;
import com.valnetra.server.dao.EventDao;
import com.valnetra.server.dao.InfoDao;
import com.valnetra.server.dao.LogDao;
import com.valnetra.server.dao.ObjectHistoryDao;
import com.valnetra.server.dao.OpenZfsDao;
import com.valnetra.server.dao.PoolDao;
import com.valnetra.server.dao.SettingsDao;
import com.valnetra.server.dao.SrcAgentDao;
import com.valnetra.server.dao.UserPermissionsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.AuthType;
import com.valnetra.server.model.AgentCloudValidator;
import com.valnetra.server.model.AgentIndependentValidator;
import com.valnetra.server.model.User;
import com.valnetra.server.resources.WebsocketBroadcastResource;
import com.valnetra.server.services.ActiveDirectoryService;
import com.valnetra.server.services.AdvancedParamsService;
import com.valnetra.server.services.AgentFactoryService;
import com.valnetra.server.services.AgentsService;
import com.valnetra.server.services.AuthenticationService;
import com.valnetra.server.services.AwsFsxService;
import com.valnetra.server.services.DatabasesService;
import com.valnetra.server.services.DbMetadataService;
import com.valnetra.server.services.DockerService;
import com.valnetra.server.services.EmailService;
import com.valnetra.server.services.EncryptionService;
import com.valnetra.server.services.EventService;
import com.valnetra.server.services.HttpUtilsService;
import com.valnetra.server.services.InfoService;
import com.valnetra.server.services.LicenseService;
import com.valnetra.server.services.LogService;
import com.valnetra.server.services.LvmService;
import com.valnetra.server.services.MaskingService;
import com.valnetra.server.services.MetricService;
import com.valnetra.server.services.MsSqlUtilsService;
import com.valnetra.server.services.OpenZfsEncryptionService;
import com.valnetra.server.services.OpenZfsService;
import com.valnetra.server.services.OraUtilsService;
import com.valnetra.server.services.PoolService;
import com.valnetra.server.services.PoolUtilsService;
import com.valnetra.server.services.PostgresUtilsService;
import com.valnetra.server.services.ScriptDataConvertorService;
import com.valnetra.server.services.ScriptGeneratorService;
import com.valnetra.server.services.SelfDeploymentService;
import com.valnetra.server.services.SettingsService;
import com.valnetra.server.services.StorageCapacityService;
import com.valnetra.server.services.SystemService;
import com.valnetra.server.services.UserPermissionsService;
import com.valnetra.server.services.VdbService;
import com.valnetra.server.services.YamlService;
import com.valnetra.server.services.ZfsUtilsService;
import com.valnetra.server.services.vdb.VdbRefreshService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

import org.jdbi.v3.core.Jdbi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerApplicationModule  extends AbstractModule{

    private static final Logger logger = LoggerFactory.getLogger(ServerApplicationModule.class);

    /**
     * Holds the startup settings; configure reads the admin user's login, password, description
     * and email from its authentication section.
     */
    private final ServerAppConfiguration configuration;
    private final ObjectMapper mapper;
    /**
     * Used only inside configure, to build the DAO proxies that are then bound; nothing else in
     * the module touches the database.
     */
    private final Jdbi dbi;

    /**
     * Only stores references; no binding and no database call happens until Guice invokes
     * configure.
     */
    public ServerApplicationModule(ServerAppConfiguration configuration, ObjectMapper mapper, Jdbi dbi) {
        this.configuration = configuration;
        this.mapper = mapper;
        this.dbi = dbi;
        logger.debug("{} created", this.getClass().getSimpleName());
    }

    @Override
    protected void configure() {

        logger.debug("Start DI binding");

        // Binding to an instance means every injection point gets this exact mapper, so any
        // serializer settings applied by the caller hold everywhere.
        bind(ObjectMapper.class).toInstance(mapper);
        bind(ServerAppConfiguration.class).toInstance(configuration);

        // Each class bound in SINGLETON scope gets one instance per injector, shared by every
        // class that injects it, so any state a service keeps is shared across all its callers.
        bind(AdvancedParamsService.class).in(Scopes.SINGLETON);
        bind(ActiveDirectoryService.class).in(Scopes.SINGLETON);
        bind(AgentsService.class).in(Scopes.SINGLETON);
        bind(AuthenticationService.class).in(Scopes.SINGLETON);
        bind(DatabasesService.class).in(Scopes.SINGLETON);
        bind(EmailService.class).in(Scopes.SINGLETON);
        bind(EventService.class).in(Scopes.SINGLETON);
        bind(HttpUtilsService.class).in(Scopes.SINGLETON);
        bind(InfoService.class).in(Scopes.SINGLETON);
        bind(LogService.class).in(Scopes.SINGLETON);
        bind(LvmService.class).in(Scopes.SINGLETON);
        bind(OraUtilsService.class).in(Scopes.SINGLETON);
        bind(PostgresUtilsService.class).in(Scopes.SINGLETON);
        bind(MsSqlUtilsService.class).in(Scopes.SINGLETON);
        bind(PoolService.class).in(Scopes.SINGLETON);
        bind(PoolUtilsService.class).in(Scopes.SINGLETON);
        bind(SettingsService.class).in(Scopes.SINGLETON);
        bind(StorageCapacityService.class).in(Scopes.SINGLETON);
        bind(UserPermissionsService.class).in(Scopes.SINGLETON);
        bind(VdbService.class).in(Scopes.SINGLETON);
        bind(VdbRefreshService.class).in(Scopes.SINGLETON);
        bind(ZfsUtilsService.class).in(Scopes.SINGLETON);
        bind(SelfDeploymentService.class).in(Scopes.SINGLETON);
        bind(MaskingService.class).in(Scopes.SINGLETON);
        bind(EncryptionService.class).in(Scopes.SINGLETON);
        bind(MetricService.class).in(Scopes.SINGLETON);
        bind(YamlService.class).in(Scopes.SINGLETON);
        bind(AgentFactoryService.class).in(Scopes.SINGLETON);
        // The validators live in the model package but are bound the same way as the services, one
        // shared instance each.
        bind(AgentIndependentValidator.class).in(Scopes.SINGLETON);
        bind(AgentCloudValidator.class).in(Scopes.SINGLETON);
        bind(DaoAgentService.class).in(Scopes.SINGLETON);
        bind(OpenZfsEncryptionService.class).in(Scopes.SINGLETON);
        bind(OpenZfsService.class).in(Scopes.SINGLETON);
        bind(AwsFsxService.class).in(Scopes.SINGLETON);
        bind(LicenseService.class).in(Scopes.SINGLETON);
        bind(ScriptGeneratorService.class).in(Scopes.SINGLETON);
        bind(ScriptDataConvertorService.class).in(Scopes.SINGLETON);
        bind(SystemService.class).in(Scopes.SINGLETON);
        bind(DbMetadataService.class).in(Scopes.SINGLETON);

        // A single broadcast resource instance means every class that injects it talks to the same
        // object.
        bind(WebsocketBroadcastResource.class).in(Scopes.SINGLETON);

        logger.debug("Start DAO initializing");

        // onDemand returns a proxy that opens a JDBI handle for each method call and closes it
        // afterwards, so the proxy can be bound as a long-lived singleton instance. The
        // createTables call runs immediately; if it throws, configure fails and Guice does not
        // build the injector.
        DstAgentDao dstAgentDao = dbi.onDemand(DstAgentDao.class);
        dstAgentDao.createTables();
        bind(DstAgentDao.class).toInstance(dstAgentDao);

        EventDao eventDao = dbi.onDemand(EventDao.class);
        eventDao.createTables();
        bind(EventDao.class).toInstance(eventDao);

        ObjectHistoryDao objectHistoryDao = dbi.onDemand(ObjectHistoryDao.class);
        objectHistoryDao.createTables();
        bind(ObjectHistoryDao.class).toInstance(objectHistoryDao);

        InfoDao infoDao = dbi.onDemand(InfoDao.class);
        infoDao.createTables();
        bind(InfoDao.class).toInstance(infoDao);

        PoolDao poolDao = dbi.onDemand(PoolDao.class);
        poolDao.createTables();
        bind(PoolDao.class).toInstance(poolDao);

        OpenZfsDao openZfsDao = dbi.onDemand(OpenZfsDao.class);
        openZfsDao.createTables();
        bind(OpenZfsDao.class).toInstance(openZfsDao);

        // Sequences are created before tables for this DAO; keep that order when adding schema
        // here.
        SettingsDao settingsDao = dbi.onDemand(SettingsDao.class);
        // create sequences
        settingsDao.createSequences();
        // create tables
        settingsDao.createTables();
        bind(SettingsDao.class).toInstance(settingsDao);

        SrcAgentDao srcDao = dbi.onDemand(SrcAgentDao.class);
        srcDao.createTables();
        bind(SrcAgentDao.class).toInstance(srcDao);

        CloudAgentDao cloudAgentDao = dbi.onDemand(CloudAgentDao.class);
        cloudAgentDao.createTables();
        bind(CloudAgentDao.class).toInstance(cloudAgentDao);

        // These tables must be created before the admin lookup below, which reads from them on the
        // same startup.
        UserPermissionsDao userPermissionsDAO = dbi.onDemand(UserPermissionsDao.class);
        userPermissionsDAO.createTables();
        bind(UserPermissionsDao.class).toInstance(userPermissionsDAO);

        // The check looks only at whether user "0" exists, so it runs on every startup but inserts
        // at most once. Once the row exists, later changes to the configured username, password,
        // description or email are not applied to it.
        if ( userPermissionsDAO.getUser("0") == null ) {
            logger.debug("Create Admin user");
            // The seeded admin uses LOCAL authentication and the admin flag. Its password goes
            // through the static AuthenticationService.hashPassword because, inside configure, the
            // injector is not built yet and no service instance can be obtained.
            userPermissionsDAO.createUser( new User().setId("0")
                    .setAuthType(AuthType.LOCAL.name())
                    .setLogin( configuration.getAuthenticationConfiguration().getUsername() )
                    .setPassword( AuthenticationService.hashPassword( configuration.getAuthenticationConfiguration().getPassword() ) )
                    .setDescription( configuration.getAuthenticationConfiguration().getDescription() )
                    .setEmail( configuration.getAuthenticationConfiguration().getEmail() )
                    .setAdmin( true )
            );
        }

        // Same pattern as the DAOs above: make the proxy, run createTables, then bind the proxy as
        // the instance.
        VolumeDao volumeDAO = dbi.onDemand(VolumeDao.class);
        volumeDAO.createTables();
        bind(VolumeDao.class).toInstance(volumeDAO);

        LogDao logDAO = dbi.onDemand(LogDao.class);
        logDAO.createTables();
        bind(LogDao.class).toInstance(logDAO);

        // The position of this binding does not matter to Guice, because the order of bind calls
        // in configure does not change how dependencies are resolved; only the database calls
        // above run in the order written.
        bind(DockerService.class).in(Scopes.SINGLETON);

        // When this is logged, every DAO's schema calls and the admin seeding have finished
        // without throwing.
        logger.debug("DI binding is done!");
    }
}
