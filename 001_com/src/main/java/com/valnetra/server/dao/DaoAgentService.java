/*
 * Routes reads and writes for source databases, target database homes and agents to one of three
 * injected DAOs. Most methods call the inherited isCloudMode() each time they run. In cloud mode,
 * source and target calls alike go to the cloud DAO. Otherwise, source-side calls go to the source
 * DAO and target-side calls go to the target DAO. A few methods build on these delegates: host
 * lookups that dereference the fetched record, and type filters that load the full list and filter
 * it in memory.
 */
package com.valnetra.server.dao;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.enums.AgentType;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.SourceDetails4Role;
import com.valnetra.server.services.BaseService;
import com.valnetra.server.services.EventService;
import com.valnetra.server.services.SettingsService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * isCloudMode() is not declared here, so it comes from BaseService. No routing decision is stored
 * on this object; each call asks again.
 */
public class DaoAgentService extends BaseService{

    private static final Logger logger = LoggerFactory.getLogger(DaoAgentService.class);
    /**
     * Not final because setSrcDao can replace it. A replacement changes where every non-cloud
     * source call goes, and what getDaoForAgent and getSrcDao hand out afterwards.
     */
    private SrcAgentDao srcDao;
    /**
     * Reached only outside cloud mode, except through getDaoForAgent(Class), which returns it
     * without checking the mode.
     */
    private final DstAgentDao dstDao;
    private final CloudAgentDao cloudDao;

    @Inject
    public DaoAgentService(ServerAppConfiguration configuration,
                            SettingsService settingsService,
                            EventService eventService,
                            SrcAgentDao srcDao,
                            DstAgentDao dstDao,
                            CloudAgentDao cloudDao) {
        super(configuration, settingsService, eventService);
        this.srcDao = srcDao;
        this.dstDao = dstDao;
        this.cloudDao = cloudDao;
    }



    /**
     * The cloud check comes before the source/target split, so in cloud mode the source DAO is
     * never touched. The int result is whatever the chosen DAO returns; the same pattern repeats
     * in the methods below.
     */
    public int updateSourceDatabase(SourceDatabase sourceDatabase) {
        if(isCloudMode()) {
            return cloudDao.updateSourceDatabase(sourceDatabase);
        }
        return srcDao.updateSourceDatabase(sourceDatabase);
    }

    public SourceDatabase getSourceDatabase(String sourceDbId) {
        if(isCloudMode()) {
            return cloudDao.getSourceDatabase(sourceDbId);
        }
        return srcDao.getSourceDatabase(sourceDbId);
    }

    /**
     * The volume's parent id is used as a source database id, so volume must be non-null. The
     * result is null when no database matches, when it has no agent, or when the host is null,
     * empty or whitespace only; a host of "  " gives null.
     */
    public String getSourceHost(Volume volume) {
        SourceDatabase sourceDatabase = this.getSourceDatabase(volume.getParentId());
        if (sourceDatabase != null && sourceDatabase.getAgent() != null &&
                !StringUtils.isBlank(sourceDatabase.getAgent().getHost()))
            return sourceDatabase.getAgent().getHost();
        else
            return null;
    }

    /**
     * Unlike getSourceHost, the host is not checked for blankness, so an empty host string is
     * returned as is. Null is returned only when the home or its agent is missing.
     */
    public String getTargetHost(String dstDbHomeId) {
        DstDBHome dstDBHome = getDstDbHome(dstDbHomeId);
        if (dstDBHome != null && dstDBHome.getDstAgent() != null)
            return dstDBHome.getDstAgent().getHost();
        else
            return null;
    }

    public List<SourceDetails4Role> getSourceDetailsByUserId(String userId){
        if(isCloudMode()) {
            return cloudDao.getSourceDetailsByUserId(userId);
        }
        return  srcDao.getSourceDetailsByUserId(userId);
    }

    public SourceDatabase getSourceDatabaseByName(String dbName) {
        if(isCloudMode()) {
            return cloudDao.getSourceDatabaseByName(dbName);
        }
        return srcDao.getSourceDatabaseByName(dbName);
    }


    public SourceDatabase getSourceDatabaseByHostPortService(String host, int port, String dbService) {
        if(isCloudMode()) {
            return cloudDao.getSourceDatabaseByHostPortService(host,  port,  dbService);
        }
        return srcDao.getSourceDatabaseByHostPortService(host,  port,  dbService);
    }

    public SourceDatabase getSourceDatabaseByHostPort(String host, int port) {
        if(isCloudMode()) {
            return cloudDao.getSourceDatabaseByHostPort(host, port);
        }
        return srcDao.getSourceDatabaseByHostPort(host, port);
    }

    public SourceDatabase getSourceDatabaseByHostPortInstanceNameDbName(String host, int port, String instanceName, String dbName) {
        if(isCloudMode()) {
            return cloudDao.getSourceDatabaseByHostPortInstanceNameDbName(host, port, instanceName, dbName);
        }
        return srcDao.getSourceDatabaseByHostPortInstanceNameDbName(host, port, instanceName, dbName);

    }

    public SourceDatabase getSourceDatabaseByHostPortOrasid(String host, int port, String dbSid) {
        if(isCloudMode()) {
            return cloudDao.getSourceDatabaseByHostPortOrasid(host, port, dbSid);
        }
        return srcDao.getSourceDatabaseByHostPortOrasid(host, port, dbSid);
    }

    public List<SourceDatabase> getAllSourceDatabases() {
        if(isCloudMode()) {
            return cloudDao.getAllSourceDatabases();
        }
        return srcDao.getAllSourceDatabases();
    }

    public List<SourceDatabase> getAllSourceDatabasesBy(Set<SourceDatabaseType> dbTypes) {
        // Loads every source database and then filters in memory. Each record's type string is
        // parsed with SourceDatabaseType.valueOf, so a type that is not an exact constant name
        // throws IllegalArgumentException and aborts the whole call. An empty dbTypes set yields
        // an empty list.
        return getAllSourceDatabases().stream().filter(s -> dbTypes.contains(SourceDatabaseType.valueOf(s.getType()))).collect(Collectors.toList());
    }


    public  List<SourceDetails4Role> getSourceDetailsByRoleId(String roleId) {
        if(isCloudMode()) {
            return  cloudDao.getSourceDetailsByRoleId(roleId);
        }
        return srcDao.getSourceDetailsByRoleId(roleId);
    }

    public  List<SourceDetails4Role> getSourceDetails() {
        if(isCloudMode()) {
            return  cloudDao.getSourceDetails();
        }
        return srcDao.getSourceDetails();
    }

    public List<SourceDatabase> getSourceDatabasesByAgent(String agentId) {
        if(isCloudMode()) {
            return cloudDao.getSourceDatabasesByAgent(agentId);
        }
        return srcDao.getSourceDatabasesByAgent(agentId);
    }

    /**
     * The element type differs by mode: cloud agents in cloud mode, and the source DAO's GiAgent
     * lookup otherwise, hence the wildcard return type.
     */
    public List<? extends Agent> getSourceAgentsByHost(String host) {
        if(isCloudMode()) {
            return cloudDao.getCloudAgentsByHost(host);
        }
        return srcDao.getGiAgentsByHost(host);
    }

    /**
     * Nothing is returned here, so the result of the delete, if any, is not passed to the caller.
     */
    public void deleteSourceDatabase(String sourceDbId) {
        if(isCloudMode()) {
            cloudDao.deleteSourceDatabase(sourceDbId);
        } else {
            srcDao.deleteSourceDatabase(sourceDbId);
        }
    }

    public int addSourceDatabase(SourceDatabase sourceDatabase) {
        if(isCloudMode()) {
            return cloudDao.addSourceDatabase(sourceDatabase);
        }
        return srcDao.addSourceDatabase(sourceDatabase);
    }

    public List<SourceDatabase> getSourceDatabasesByIds(List<String> idList) {
        if(isCloudMode()) {
            return cloudDao.getSourceDatabasesByIds(idList);
        }
        return srcDao.getSourceDatabasesByIds(idList);
    }

    public DstDBHome getDstDbHome(String dstDbHomeId) {
        if(isCloudMode()) {
            return cloudDao.getDstDbHome(dstDbHomeId);
        }
        return dstDao.getDstDbHome(dstDbHomeId);
    }

    public List<DstDBHome> getAllDstDbHomeBy(Set<VdbType> dbTypes) {
        // Compares each home's type directly against the VdbType set, with no string parsing, so
        // unlike getAllSourceDatabasesBy an unexpected type is simply filtered out. The full list
        // comes from getAllDstDbHomes and so follows the same mode routing.
        return getAllDstDbHomes().stream().filter(s -> dbTypes.contains(s.getType())).collect(Collectors.toList());
    }

    public int updateDstDbHome(DstDBHome dstDBHome) {
        if(isCloudMode()) {
            return cloudDao.updateDstDbHome(dstDBHome);
        }
        return dstDao.updateDstDbHome(dstDBHome);
    }

    public int deleteDstDbHome(String dstDbHomeId) {
        if(isCloudMode()) {
            return cloudDao.deleteDstDbHome(dstDbHomeId);
        }
        return dstDao.deleteDstDbHome(dstDbHomeId);
    }

    public List<DstDBHome> getDstDbHomesByIds(List<String> idList) {
        if(isCloudMode()) {
            return cloudDao.getDstDbHomesByIds(idList);
        }
        return dstDao.getDstDbHomesByIds(idList);
    }

    public List<DstDBHome> getDstDbHomesByAgent(String dstAgentId) {
        if(isCloudMode()) {
            return cloudDao.getDstDbHomesByAgent(dstAgentId);
        }
        return dstDao.getDstDbHomesByAgent(dstAgentId);
    }

    public DstDBHome getDstDbHomeByName(String dstOracleHomeName) {
        if(isCloudMode()) {
            return cloudDao.getDstDbHomeByName(dstOracleHomeName);
        }
        return dstDao.getDstDbHomeByName(dstOracleHomeName);
    }

    public DstDBHome getDstDbHomeByDbHomeDirHostPort(String dbHomeDir, String dstAgentId, String dbPort) {
        if(isCloudMode()) {
            return cloudDao.getDstDbHomeByDbHomeDirHostPort(dbHomeDir, dstAgentId, dbPort);
        }
        return dstDao.getDstDbHomeByDbHomeDirHostPort(dbHomeDir, dstAgentId, dbPort);
    }

    public DstDBHome getDstInstanceNameAgentId(String instanceName, String dstAgentId) {
        if(isCloudMode()) {
            return cloudDao.getDstInstanceNameAgentId(instanceName, dstAgentId);
        }
        return dstDao.getDstInstanceNameAgentId(instanceName, dstAgentId);
    }

    public List<DstDBHome> getAllDstDbHomes() {
        if(isCloudMode()) {
            return cloudDao.getAllDstDbHomes();
        }
        return dstDao.getAllDstDbHomes();
    }

    public int addDstDbHome(DstDBHome dstDBHome) {
        if(isCloudMode()) {
            return cloudDao.addDstDbHome(dstDBHome);
        }
        return dstDao.addDstDbHome(dstDBHome);
    }

    /**
     * Writes only the RAC instances field of the given home, leaving its other columns to the full
     * updateDstDbHome.
     */
    public int updateDstDbHomeOnlyRacInstancesField(String dstDbHomeId, String racInstances){
        if(isCloudMode()) {
            return cloudDao.updateDstDbHomeOnlyRacInstancesField(dstDbHomeId, racInstances);
        }
        return dstDao.updateDstDbHomeOnlyRacInstancesField(dstDbHomeId, racInstances);
    }

    // Picks the DAO by matching the agent class name
    public AbstractAgentDao getDaoForAgent(Class<? extends Agent> agentClass) {
        // isCloudMode() is not consulted here. A class whose name contains "CloudAgent" gets the
        // cloud DAO even outside cloud mode, and a GiAgent class gets the source DAO even in cloud
        // mode.
        logger.debug("getDaoForAgent {}", agentClass);
        // The test is a substring match on the fully qualified name, checked in this order, so the
        // first fragment found wins. Any class name without one of the three fragments throws.
        if (agentClass.getName().contains("GiAgent"))
            return srcDao;
        else if (agentClass.getName().contains("DstAgent"))
            return dstDao;
        else if (agentClass.getName().contains("CloudAgent"))
            return cloudDao;
        else
            throw new AccServerException("Could not identify Dao instance for Agent class: " + agentClass.getName());
    }





    /**
     * Cloud mode returns before the switch, so in cloud mode every agent type, including one with
     * no case below, gets the cloud DAO. Outside cloud mode, a null agentType makes the switch
     * throw NullPointerException.
     */
    public AbstractAgentDao getDaoForAgent(AgentType agentType){
        logger.debug("getDaoForAgent {}", agentType);
        if(isCloudMode()) return cloudDao;
        switch (agentType) {
            case Source:
                return srcDao;
            case Target:
                return dstDao;
            default:
                throw new AccServerException("Could not identify Dao instance for Agent type: " + agentType.name());

        }
    }

    /**
     * Follows the same rules as getDaoForAgent(AgentType) using an if chain. Outside cloud mode, a
     * null agentType matches neither branch and then fails on agentType.name() while building the
     * message.
     */
    private AbstractAgentDao getDao(AgentType agentType) {
        boolean isCloudMode = isCloudMode();

        if (isCloudMode)
            return cloudDao;
        if (agentType==AgentType.Source)
            return   srcDao;
        if (agentType==AgentType.Target)
            return dstDao;
        else
            throw new AccServerException("Could not identify Dao instance for Agent type: " + agentType.name());
    }



    /**
     * Outside cloud mode this asks the source DAO; in cloud mode it asks the cloud DAO. The lookup
     * behaviour for a missing id is the DAO's.
     */
    public Agent getSourceAgent(String agentId) {
        return this.getDao(AgentType.Source).getAgent(agentId);
    }

    /**
     * getTargetAgent follows the same rule, with the target DAO outside cloud mode.
     */
    public Agent getTargetAgent(String agentId) {
        return this.getDao(AgentType.Target).getAgent(agentId);
    }


    /**
     * Returns the current source DAO even in cloud mode, when the routing methods would not use
     * it.
     */
    public SrcAgentDao getSrcDao() {
        return srcDao;
    }

    /**
     * Takes effect on the next call to any source-side method, since each reads the field at call
     * time.
     */
    public void setSrcDao(SrcAgentDao srcDao) {
        this.srcDao = srcDao;
    }

    /**
     * In cloud mode this and getAllTargetAgents both ask the cloud DAO, so both return the same
     * set of agents.
     */
    public List<? extends Agent> getAllSourceAgents() {
        return getDao(AgentType.Source).getAllAgents();
    }

    public List<? extends Agent> getAllTargetAgents() {
        return getDao(AgentType.Target).getAllAgents();
    }


}
