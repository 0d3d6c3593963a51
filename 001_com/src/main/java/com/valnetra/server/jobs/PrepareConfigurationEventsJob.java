/*
 * Scheduled Sundial job that, when event sending is enabled, reports the server's current state as
 * synchronization events through EventService. It covers an expired license, source databases,
 * VDBs, users, roles, storage pools, source and target agents, several groups of server
 * parameters, and a hardware snapshot. All services are taken from the Guice injector when the job
 * is constructed. Each run checks the stored send setting, using the configured flag as its
 * default, and then emits license, configuration and hardware events in that order. Every event is
 * an Event header passed to createEvent together with the object it describes as payload.
 */
package com.valnetra.server.jobs;

import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.enums.AgentType;
import com.valnetra.server.enums.ComponentType;
import com.valnetra.server.enums.EventAction;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.Database;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.Pool;
import com.valnetra.server.model.Role;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.representation.HardwareStatisticDto;
import com.valnetra.server.model.representation.LicenseUI;
import com.valnetra.server.model.representation.UserShort;
import com.valnetra.server.services.AdvancedParamsService;
import com.valnetra.server.services.AgentsService;
import com.valnetra.server.services.DatabasesService;
import com.valnetra.server.services.EventService;
import com.valnetra.server.services.LicenseService;
import com.valnetra.server.services.PoolService;
import com.valnetra.server.services.SettingsService;
import com.valnetra.server.services.UserPermissionsService;
import com.valnetra.server.services.VdbService;
import com.valnetra.server.utils.SystemUtils;

import java.util.HashMap;
import java.util.Map;

import org.knowm.sundial.Job;
import org.knowm.sundial.exceptions.JobInterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrepareConfigurationEventsJob extends Job {
	private static final Logger logger = LoggerFactory.getLogger(PrepareConfigurationEventsJob.class);
	public static final String NAME = "PrepareConfigurationEventsJob";
	/**
	 * Passed as the seventh Event constructor argument in every event this job builds; most
	 * builders pass it as the eighth argument too.
	 */
	private static final String SYSTEM_USER = "SYSTEM";

	/**
	 * Configured default for the send switch, read once at construction; the stored property
	 * consulted in doRun can override it on each run.
	 */
	private final boolean sendEventsToUsageMate;
	private EventService eventService;
	private AgentsService agentsService;
	private DatabasesService databasesService;
	private VdbService vdbService;
	private PoolService poolService;
	private UserPermissionsService userPermissionsService;
	private AdvancedParamsService advancedParamsService;
	private LicenseService licenseService;
	private SettingsService settingsService;

	/**
	 * Services are filled only when the Guice injector exists; without it they stay null and the
	 * send flag defaults to true.
	 */
	public PrepareConfigurationEventsJob() {
		if (ServerApp.getGuiceInjector() != null) {
			this.eventService = ServerApp.getGuiceInjector().getInstance(EventService.class);
			this.agentsService = ServerApp.getGuiceInjector().getInstance(AgentsService.class);
			this.databasesService = ServerApp.getGuiceInjector().getInstance(DatabasesService.class);
			this.vdbService = ServerApp.getGuiceInjector().getInstance(VdbService.class);
			this.poolService = ServerApp.getGuiceInjector().getInstance(PoolService.class);
			this.userPermissionsService = ServerApp.getGuiceInjector().getInstance(UserPermissionsService.class);
			this.licenseService = ServerApp.getGuiceInjector().getInstance(LicenseService.class);
			this.settingsService = ServerApp.getGuiceInjector().getInstance(SettingsService.class);
			this.advancedParamsService = ServerApp.getGuiceInjector().getInstance(AdvancedParamsService.class);

			ServerAppConfiguration configuration = ServerApp.getGuiceInjector().getInstance(ServerAppConfiguration.class);
			// Reads the default from scheduler configuration, events section, so the stored
			// property needs no entry for the job to have a value.
			this.sendEventsToUsageMate = configuration.getSchedulerConfiguration().getEventsConfiguration().isSendEventsToUsageMate();

		}else {
			this.sendEventsToUsageMate =true;
		}
	}

	@Override
	public void doRun() throws JobInterruptException {
		// Read on every run, so a change to the stored setting takes effect at the next firing,
		// while the configured flag serves only as its fallback.
		boolean sendEvents = this.settingsService.getProperty("send_events_to_usage_mate",
				Boolean.class, sendEventsToUsageMate);
		
		if (sendEvents) {
			logger.info("It's time to send Configurations to UsageMate");
			sendLicenseEvent();
			sendConfigurations();
			sendHardwareStatistics();
			logger.info("Configurations were successfully sent to UsageMate");

		}
	}
	
	/**
	 * Collects a hardware snapshot into the DTO and always emits exactly one event: INFO if every
	 * collection call and the event construction succeed, ERROR if any of them throws.
	 */
	private void sendHardwareStatistics() {
		logger.debug("Send Hardware Statistics to UsageMate");
		Event hardwareEvent;
		HardwareStatisticDto hardwareInfo = new HardwareStatisticDto();
		try {
			hardwareInfo.setCpuModel(SystemUtils.getCpuModel());
			hardwareInfo.setCpuCores(SystemUtils.getCpuCores());
			hardwareInfo.setCpuFrequency(SystemUtils.getCpuFrequency());
			hardwareInfo.setTotalMemory(SystemUtils.getTotalMemory());
			hardwareInfo.setUsedMemory(SystemUtils.getUsedMemory());
			hardwareInfo.setFreeMemory(SystemUtils.getAvailableMemory());
			hardwareInfo.setTotalDiskSpace(SystemUtils.getTotalDiskSpace());
			hardwareInfo.setUsedDiskSpace(SystemUtils.getUsedDiskSpace());
			hardwareInfo.setFreeDiskSpace(SystemUtils.getFreeDiskSpace());
			
			// The object-name field is the DTO's hashCode rendered as a decimal string, not a
			// fixed identifier.
			hardwareEvent = new Event("Current hardware stats were successfully synced",
					EventSeverity.INFO,
					ComponentType.HARDWARE,
					EventAction.SYNCHRONIZATION,
					Integer.toString(hardwareInfo.hashCode()),
					EventAction.SYNCHRONIZATION.name(),
					SYSTEM_USER,
					SYSTEM_USER);
		} catch (Exception e) {
			logger.warn("Error collect hardware information: {}", e.getMessage(), e);
			// The same DTO is reused here, so it holds whichever fields were set before the
			// exception; for example, if getTotalMemory throws, only the CPU fields are filled.
			hardwareEvent = new Event("Failed to collect current hardware stats",
					EventSeverity.ERROR,
					ComponentType.HARDWARE,
					EventAction.SYNCHRONIZATION,
					Integer.toString(hardwareInfo.hashCode()),
					EventAction.SYNCHRONIZATION.name(),
					SYSTEM_USER,
					SYSTEM_USER);
		}
		         
		// Sent outside the try, so both the success and failure events reach EventService with the
		// DTO as payload.
		eventService.createEvent(hardwareEvent, hardwareInfo);
	}

	/**
	 * Builds a map of parameter-group name to settings object and emits one event per entry, using
	 * the key as the event's object name. Only the AWS lookup is guarded: if it throws, that entry
	 * is left out, giving seven events instead of eight, while a failure in any other lookup
	 * propagates out of this method.
	 */
	private void sendServerParametersEvent() {
		Map<String, Object> objectBody = new HashMap<>();
		objectBody.put("MaskingParameters", this.settingsService.getMaskingParams());
		objectBody.put("SMTPParameters", this.settingsService.getSMTPParameters());		
		objectBody.put("ActiveDirectoryParameters", this.settingsService.getActiveDirectoryParameters());
		objectBody.put("MonitoringParameters", this.settingsService.retrieveMonitoringParams());
		objectBody.put("StatisticParameters", this.settingsService.retrieveStatisticParams());
		objectBody.put("advancedParameters-Oracle", this.advancedParamsService.newUsageMateAdvancedParamsByTemplates(VdbType.ORACLE));
		objectBody.put("advancedParameters-MySQL", this.advancedParamsService.newUsageMateAdvancedParamsByTemplates(VdbType.MYSQL));
		try {
			objectBody.put("AwsParameters", this.settingsService.retrieveAwsParams());
		} catch (Exception e) {
			logger.warn("Couldn't synced AWSParams", e);
		}
		
		// HashMap iteration order is unspecified, so the parameter-group events are not emitted in
		// insertion order.
		objectBody.forEach((k,v)->{
			Event event = new Event("The system parameters were successfully synced",
                    EventSeverity.INFO,
					ComponentType.SYSTEM_PARAMETERS,
					EventAction.SYNCHRONIZATION,
                    k,
                    EventAction.SYNCHRONIZATION.name(),
                    SYSTEM_USER,
                    SYSTEM_USER);
            this.eventService.createEvent(event, v);
		});
	}

	/**
	 * Emits an event only when the license reports itself as expired; a valid license produces
	 * nothing. The customer is used as the object name and the license id fills the last argument.
	 */
	private void sendLicenseEvent() {
		LicenseUI license = licenseService.getLicenseUi();
		if (license.isExpired()) {
			Event licenseEvent = new Event("License has expired",
					EventSeverity.ERROR,
					ComponentType.LICENSE,
					EventAction.SYNCHRONIZATION,
					license.getCustomer(),
					EventAction.SYNCHRONIZATION.name(),
					SYSTEM_USER,
					license.getLicenseId());
			eventService.createEvent(licenseEvent, license);
		}
	}

	/**
	 * Sources, VDBs, users, roles, pools, agents and then server parameters; each helper issues
	 * its own createEvent calls, so events already created stay in place if a later helper throws.
	 */
	private void sendConfigurations() {
		sendTDE();
		sendVdbs();
		sendUsers();
		sendRoles();
		sendStoragePool();
		sendSrcAgents();
		sendTgtAgents();
		sendServerParametersEvent();
	}

	/**
	 * Emits one INFO event per source database record, keyed by database name and id.
	 */
	private void sendTDE() {
		logger.debug("Send TDE to UsageMate");
		for (SourceDatabase sourceDatabase : databasesService.getAllSrcDbRecords()) {
            Event dataSourceEvent = new Event(String.format("TDE '%s' config was successfully synced", sourceDatabase.getName()),
                    EventSeverity.INFO,
					ComponentType.TDE,
					EventAction.SYNCHRONIZATION,
                    sourceDatabase.getName(),
                    EventAction.SYNCHRONIZATION.name(),
                    SYSTEM_USER,
                    sourceDatabase.getId());
            // The payload is a Database built from the record, not the SourceDatabase entity
            // itself.
            Database db = new Database(sourceDatabase);

            this.eventService.createEvent(dataSourceEvent, db);
        }
	}

	/**
	 * One event per VDB, with the VDB entity itself as payload.
	 */
	private void sendVdbs() {
		logger.debug("Send VDBs to UsageMate");
		for (Vdb vdb : vdbService.getAllVdb()) {
            Event dataSourceEvent = new Event(String.format("VDB '%s' config was successfully synced", vdb.getName()),
                    EventSeverity.INFO,
					ComponentType.VDB,
					EventAction.SYNCHRONIZATION,
                    vdb.getName(),
                    EventAction.SYNCHRONIZATION.name(),
                    SYSTEM_USER,
                    vdb.getId());
            this.eventService.createEvent(dataSourceEvent, vdb);
        }
	}

	/**
	 * Roles are tagged ComponentType.USERS, the same as the events from sendUsers, so the two
	 * differ only in message text and payload type.
	 */
	private void sendRoles() {
		logger.debug("Send Custom Masking Rules to UsageMate");
		for (Role role : userPermissionsService.getAllRoles()) {
            Event dataSourceEvent = new Event(String.format("The role '%s' config was successfully synced", role.getName()),
                    EventSeverity.INFO,
					ComponentType.USERS,
					EventAction.SYNCHRONIZATION,
                    role.getName(),
                    EventAction.SYNCHRONIZATION.name(),
                    SYSTEM_USER,
                    role.getId());
            this.eventService.createEvent(dataSourceEvent, role);
        }
	}

	/**
	 * Users are identified by login rather than by a display name; the payload is the short user
	 * representation.
	 */
	private void sendUsers() {
		logger.debug("Send Users to UsageMate");
		for (UserShort user : userPermissionsService.getAllUsers()) {
            Event dataSourceEvent = new Event(String.format("The user '%s' config was successfully synced", user.getLogin()),
                    EventSeverity.INFO,
					ComponentType.USERS,
					EventAction.SYNCHRONIZATION,
                    user.getLogin(),
                    EventAction.SYNCHRONIZATION.name(),
                    SYSTEM_USER,
                    user.getId());
            this.eventService.createEvent(dataSourceEvent, user);
        }
	}

	/**
	 * One event per storage pool, keyed by pool name and id.
	 */
	private void sendStoragePool() {
		logger.debug("Send Storage Pools to UsageMate");
        for (Pool pool : poolService.getAllPools()) {
            Event dataSourceEvent = new Event(String.format("The Storage Pool '%s' config was successfully synced", pool.getName()),
                    EventSeverity.INFO,
					ComponentType.STORAGE_POOL,
					EventAction.SYNCHRONIZATION,
                    pool.getName(),
                    EventAction.SYNCHRONIZATION.name(),
                    SYSTEM_USER,
                    pool.getId());
            this.eventService.createEvent(dataSourceEvent, pool);
        }
	}

	/**
	 * Only agents of AgentType.Source, reported as SOURCE_HOST; target agents go through
	 * sendTgtAgents.
	 */
	private void sendSrcAgents() {
		logger.debug("Send Src agents to UsageMate");
        for (Agent agent : agentsService.getAllAgents(AgentType.Source)) {
            Event dataSourceEvent = new Event(String.format("The Source Host '%s' config was successfully synced", agent.getName()),
                    EventSeverity.INFO,
					ComponentType.SOURCE_HOST,
					EventAction.SYNCHRONIZATION,
                    agent.getName(),
                    EventAction.SYNCHRONIZATION.name(),
                    SYSTEM_USER,
                    agent.getId());
            this.eventService.createEvent(dataSourceEvent, agent);
        }
	}

	/**
	 * Mirrors sendSrcAgents for AgentType.Target, reported as TARGET_HOST.
	 */
	private void sendTgtAgents() {
		logger.debug("Send Tgt agents to UsageMate");
		for (Agent agent : agentsService.getAllAgents(AgentType.Target)) {
            Event dataSourceEvent = new Event(String.format("The Target Host '%s' config was successfully synced", agent.getName()),
                    EventSeverity.INFO,
					ComponentType.TARGET_HOST,
					EventAction.SYNCHRONIZATION,
                    agent.getName(),
                    EventAction.SYNCHRONIZATION.name(),
                    SYSTEM_USER,
                    agent.getId());
            this.eventService.createEvent(dataSourceEvent, agent);
        }
	}

}
