/*
 * Guice singleton that changes the stored application run mode only while no pools and no agents
 * exist. setAppRunMode calls checkIfAppRunModeChangeAllowed before saving, so a refused change
 * leaves the setting untouched. The same check signals refusal by throwing AccServerException, and
 * isAppRunModeChangeAllowed turns that exception into a boolean for callers that only need a yes
 * or no.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.OpenZfsDao;
import com.valnetra.server.dao.PoolDao;
import com.valnetra.server.enums.AppRunType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.AbstractPool;
import com.valnetra.server.model.Agent;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RunModeService extends BaseService {
    
    private static final Logger logger = LoggerFactory.getLogger(RunModeService.class);
    private final DaoAgentService daoAgentService;
    private final OpenZfsDao openZfsDao;
    private final PoolDao poolDao;

    @Inject
    public RunModeService(
            ServerAppConfiguration configuration
            , SettingsService settingsService
            , EventService eventService
            , DaoAgentService daoAgentService
            , OpenZfsDao openZfsDao
            , PoolDao poolDao) {
        super(configuration, settingsService, eventService);
        this.daoAgentService = daoAgentService;
        this.openZfsDao = openZfsDao;
        this.poolDao = poolDao;
        logger.debug("{} created", getClass().getSimpleName());
    }

    public void setAppRunMode(final AppRunType appRunMode) {
        // Must run before saveProperty; if it throws, nothing is written.
        checkIfAppRunModeChangeAllowed();
        // Stored under the key app_run_mode as the enum constant's name.
        settingsService.saveProperty("app_run_mode", appRunMode.name());
        logger.info("Change application run mode to '{}'", appRunMode.name());
    }
    
    /**
     * Throws AccServerException on the first blocking condition found, pools before agents, and
     * returns normally when both lists are empty.
     */
    public void checkIfAppRunModeChangeAllowed() {
        List<AbstractPool> pools = new ArrayList<>();
        // The pool source follows the current mode: OpenZFS records in cloud mode, PoolDao pools
        // otherwise, so only pools of the active mode block the change.
        if (isCloudMode()) {
            pools.addAll(openZfsDao.getAllOpenZfs());
        } else {
            pools.addAll(poolDao.getAllPools());
        }
        
        if (!pools.isEmpty()) {
            throw new AccServerException("Cannot change application run mode because pool already created.");
        }
        
        // Any source or target agent also blocks the change, even when no pool exists.
        List<Agent> allAgents = new ArrayList<>();
        allAgents.addAll(daoAgentService.getAllSourceAgents());
        allAgents.addAll(daoAgentService.getAllTargetAgents());
        
        if (!allAgents.isEmpty()) {
            throw new AccServerException("Cannot change application run mode because pool already created.");
        }
    }

    public boolean isAppRunModeChangeAllowed() {
        boolean appRunModeChangeAllowed;
        try {
            checkIfAppRunModeChangeAllowed();
            appRunModeChangeAllowed = true;
        } catch (AccServerException expected) {
            appRunModeChangeAllowed = false;
        }
        return appRunModeChangeAllowed;
    }
}
