/*
 * Manages agent hosts: it registers, updates and deletes them, lists them with secrets masked,
 * describes them for the UI and runs connection checks through them. Adding an agent follows a
 * fixed order: validate it, ask the live agent for its OS and version, assign an id, store it
 * through the DAO for its class, then broadcast a message and record an event. Every create,
 * update and delete ends in a COMPLETE broadcast plus an INFO event, or an ERROR event followed by
 * rethrowing the exception. Cloud mode, read from the inherited settings, selects the CloudAgent
 * class, the cloud validator, the remote OS endpoint and the UI captions. In cloud mode
 * validateAgents sends an FSx-backed mount request to the cloud endpoint.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.AbstractAgentDao;
import com.valnetra.server.enums.AgentType;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.AgentException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AgentCloudValidator;
import com.valnetra.server.model.AgentIndependentValidator;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.AgentValidator;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.CloudAgent;
import com.valnetra.server.model.Database;
import com.valnetra.server.model.DstAgent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.HardwareResponse;
import com.valnetra.server.model.OpenZfs;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.representation.request.CreateAgentRequest;
import com.valnetra.server.model.representation.request.CreateSrcDatabaseRequest;
import com.valnetra.server.model.representation.request.MsSqlTestConnection;
import com.valnetra.server.model.representation.response.TestDbConnectionResponse;
import com.valnetra.server.utils.UnirestUtils;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.ws.rs.NotFoundException;

import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.Unirest;
import kong.unirest.UnirestInstance;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.fsx.model.Volume;

/**
 * Relies on the inherited configuration, settingsService, eventService, mapper, isCloudMode and
 * getPropertiesForAgent; the fields below hold the collaborators it adds.
 */
public class AgentsService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(AgentsService.class);

    private static final Pattern TIMEOUT_EXCEPTION_PATTERN = Pattern.compile("ConnectTimeoutException:\\s+Connect\\s+to\\s+([^:]+):(\\d+)");

    private final HttpUtilsService httpUtilsService;
    private final BroadcastManager broadcastManager;
    private final DatabasesService databasesService;
    private final AgentIndependentValidator independentValidator;
    private final AgentCloudValidator cloudValidator;

    /**
     * The agent factory, OpenZFS and FSx services are used only by validateAgents.
     */
    private final AgentFactoryService agentFactoryService;
    private final OpenZfsService openZfsService;
    private final AwsFsxService awsFsxService;

    @Inject
    public AgentsService(ServerAppConfiguration configuration, SettingsService settingsService, EventService eventService,
                         HttpUtilsService httpUtilsService, BroadcastManager broadcastManager, DatabasesService databasesService,
                         AgentIndependentValidator independentValidator, AgentCloudValidator cloudValidator,
                         AgentFactoryService agentFactoryService, OpenZfsService openZfsService, AwsFsxService awsFsxService) {
        super(configuration, settingsService, eventService);
        this.httpUtilsService = httpUtilsService;
        this.broadcastManager = broadcastManager;
        this.databasesService = databasesService;
        this.independentValidator = independentValidator;
        this.cloudValidator = cloudValidator;
        this.agentFactoryService = agentFactoryService;
        this.openZfsService = openZfsService;
        this.awsFsxService = awsFsxService;

        logger.debug("{} created", getClass().getSimpleName());
    }

    /**
     * Unforced add; the forced flag is passed to the agent's own validate call.
     */
    public Agent addAgent(Agent agent, AuthInfo authInfo, AgentType agentType) throws AccServerException, ConflictException {
        return addAgent(agent, authInfo, agentType, false);
    }

    public Agent addAgent(Agent agent, AuthInfo authInfo, AgentType agentType, boolean forced) throws AccServerException, ConflictException {
        logger.debug("addAgent {}", agent);
        // Resolved before the try block, so an agent class it cannot name throws without recording
        // any failure event.
        String agentTypeName = getAgentTypeName(agent.getClass());
        try {
            // Properties come from the per-class settings; outside test mode the artifact version
            // and build number on this object are then overwritten with the agent's reported
            // values.
            agent.setProperties(getPropertiesForAgent(agent.getClass()));
            // Validation runs against every stored agent of the given type, before any network
            // call to the new host.
            agent.validate(getValidatorForAgent(), getAllAgents(agentType), forced);
            // In test mode this returns the OS already on the agent; otherwise it queries the live
            // agent, so an unreachable host fails here.
            final AgentOS agentOSResult = requestForAgentOS(agent);
            agent.validateAgentOsName(getValidatorForAgent(), agentOSResult.getName());
            agent.setOs(agentOSResult);

            // Test mode skips the version call, leaving the properties exactly as loaded from
            // settings.
            if (!configuration.testMode) {
                AgentProperties agentVersion = httpUtilsService.getInfoFromAgent(agent);

                agent.getProperties().setArtifactVersion(agentVersion.getArtifactVersion());
                agent.getProperties().setBuildNumber(agentVersion.getBuildNumber());
            }

            // The id is assigned only after validation and the remote calls succeed, just before
            // the insert.
            agent.setId(settingsService.getNewId());
            logger.trace("save agent to db: {}", agent);
            // The DAO is chosen by the agent's runtime class, so GiAgent, DstAgent and CloudAgent
            // are stored through their own DAOs.
            databasesService.getDaoForAgent(agent.getClass()).addAgent(agent);
            logger.trace("agent saved to db");

            // The broadcast carries the caller's token and the command for this agent class,
            // letting listeners refresh that kind of agent.
            broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.AGENT, authInfo.getToken(),
                    Collections.singletonList(BroadcastMessage.Command.getCommandForAgent(agent.getClass())),
                    mapper.createObjectNode().put("message", agent.getClass().getSimpleName() + " added"),
                    BroadcastMessage.Status.COMPLETE));
            eventService.createEvent(new Event(MessageFormat.format("{0} host {1} was successfully created", agentTypeName, agent.getName()),
                    EventSeverity.INFO, agentTypeName + " Host", "Add " + agentTypeName + " Host", agent.getName(), BroadcastMessage.Status.COMPLETE, authInfo));

            return agent;
        } catch (Exception e) {
            // Any failure, including a validation error, is recorded as an ERROR event before the
            // exception leaves.
            eventService.createEvent(new Event(MessageFormat.format("Failed to create {0} host {1} due to {2}", agentTypeName, agent.getName(), ExceptionUtils.getMessage(e)),
                    EventSeverity.ERROR, agentTypeName + " Host", "Add " + agentTypeName + " Host", agent.getName(), BroadcastMessage.Status.ERROR, authInfo));
            // A null message becomes "" so the matcher never sees null. find() lets the timeout
            // text appear anywhere in the message, for example inside a wrapped cause.
            Matcher matcher = TIMEOUT_EXCEPTION_PATTERN.matcher(StringUtils.defaultString(e.getMessage()));
            if (matcher.find()) {
                // Replaces the raw timeout with a short host:port message; the original exception
                // is not attached.
                throw new AccServerException(String.format("Error establishing connection to host and port: %s:%s",
                        matcher.group(1), matcher.group(2)));
            }
            throw e;
        }
    }

    /**
     * Loads the stored version first: the validator compares against it, and it supplies the SSH
     * key and protocol when the request leaves them out.
     */
    public Agent updateAgent(Agent updatedAgent, AuthInfo authInfo, AgentType agentType) throws AccServerException, ConflictException {
        logger.debug("updateAgent start {}", updatedAgent);
        try {
            AbstractAgentDao<Agent> agentDao = databasesService.getDaoForAgent(updatedAgent.getClass());
            Agent oldAgent = agentDao.getAgent(updatedAgent.getId());
            // The check receives the old agent and every agent of this type, so it can allow the
            // agent's own unchanged values while rejecting clashes with others.
            updatedAgent.validateAgentUpdate(getValidatorForAgent(), oldAgent, getAllAgents(agentType));

            // a masked SSH key means it was not changed, so the stored one is kept
            if (updatedAgent instanceof CloudAgent && oldAgent instanceof CloudAgent) {
                // Removing every asterisk detects the masked value handed out by getAllAgents:
                // "************" becomes "" and the stored key is kept. A real key is used as
                // sent.
                if (StringUtils.isBlank(((CloudAgent) updatedAgent).getSsh().getKey().replaceAll("\\*", "")))
                    ((CloudAgent) updatedAgent).getSsh().setKey(((CloudAgent) oldAgent).getSsh().getKey());
                // Cloud agents always keep the stored protocol, whatever the request says. Other
                // agents keep it only when the request's protocol is null or empty.
                updatedAgent.setProtocol(oldAgent.getProtocol());
            } else if (StringUtils.isEmpty(updatedAgent.getProtocol())) updatedAgent.setProtocol(oldAgent.getProtocol());

            // The whole updated object is written, so any field left null in the request is stored
            // as null except the key and protocol restored above.
            agentDao.updateAgent(updatedAgent);

            logger.debug("updateAgent end {}", updatedAgent);
            broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.AGENT, authInfo.getToken(),
                    Collections.singletonList(BroadcastMessage.Command.getCommandForAgent(updatedAgent.getClass())),
                    mapper.createObjectNode().put("message", agentType + " agent updated"),
                    BroadcastMessage.Status.COMPLETE));
            eventService.createEvent(new Event(MessageFormat.format("{0} host {1} was successfully updated", agentType, updatedAgent.getName()),
                    EventSeverity.INFO, agentType + " Host", "Update " + agentType + " Host", updatedAgent.getName(), BroadcastMessage.Status.COMPLETE, authInfo));

            return updatedAgent;

        } catch (Exception e) {
            // Logged with the stack trace, then recorded as an ERROR event and rethrown unchanged.
            logger.error("error in update agent {}", updatedAgent, e);
            eventService.createEvent(new Event(MessageFormat.format("Failed to update {0} host {1} due to {2}", agentType, updatedAgent.getName(), ExceptionUtils.getMessage(e)),
                    EventSeverity.ERROR, agentType + " Host", "Add " + agentType + " Host", updatedAgent.getName(), BroadcastMessage.Status.ERROR, authInfo));
            throw e;
        }
    }

    /**
     * The class comes from the type and the mode, so in cloud mode both Source and Target deletes
     * go through the CloudAgent DAO.
     */
    public void deleteAgent(String agentId, AgentType agentType, AuthInfo authInfo) throws ConflictException {
        logger.trace("get agent from db");

        Class<? extends Agent> agentClass = getAgentClass(agentType);
        logger.debug("deleteAgent agentId = ''{}'', {}", agentId, agentClass);
        // Looked up outside the try block, so a failure in this lookup records no event.
        Agent agent = databasesService.getDaoForAgent(agentClass).getAgent(agentId);
        logger.trace("got agent from db: {}", agent);

        try {
            // A missing agent is raised inside the try so it still produces an ERROR event, named
            // "ID <agentId>" because there is no agent name.
            if (null == agent) {
                NotFoundException e = new NotFoundException(MessageFormat.format("Agent with ID ''{0}'' was not found", agentId));
                logger.warn(e.getMessage());
                throw e;
            }

            // Throws ConflictException while databases or DB homes still point at this agent;
            // nothing is deleted in that case.
            validateChildObjects(agentId, agentType);

            logger.trace("remove agent from db: id = ''{}''", agentId);
            databasesService.getDaoForAgent(agentClass).deleteAgent(agentId);
            logger.trace("agent removed from db");
            broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.AGENT, authInfo.getToken(),
                    Collections.singletonList(BroadcastMessage.Command.getCommandForAgent(agentClass)),
                    mapper.createObjectNode().put("message", agentClass.getSimpleName() + " has been deleted"),
                    BroadcastMessage.Status.COMPLETE));
            eventService.createEvent(new Event(MessageFormat.format("{0} host {1} was successfully removed", agentType.name(), agent.getName()),
                    EventSeverity.INFO, agentType.name() + " Host", "Remove " + agentType.name() + " Host", agent.getName(), BroadcastMessage.Status.COMPLETE, authInfo));

        } catch (Exception e) {
            // Falls back to the id when the agent was not found, so the failure event always has a
            // subject.
            String agentName = null == agent ? "ID " + agentId : agent.getName();
            eventService.createEvent(new Event(MessageFormat.format("Failed to remove {0} host {1} due to {2}", agentType.name(), agentName, ExceptionUtils.getMessage(e)),
                    EventSeverity.ERROR, agentType.name() + " Host", "Remove " + agentType.name() + " Host", agentName, BroadcastMessage.Status.ERROR, authInfo));
            throw e;
        }
    }

    /**
     * The check order only decides which conflict is reported when both kinds of children exist:
     * Source reports databases first and Target reports DB homes first. Any other agent type
     * passes without checks.
     */
    private void validateChildObjects(String agentId, AgentType agentType) throws ConflictException {
        logger.trace("validateChildObjects() ");
        if (agentType == AgentType.Source) {
            validateChildTde(agentId, agentType);
            validateChildDbHome(agentId, agentType);
        } else if (agentType == AgentType.Target) {
            validateChildDbHome(agentId, agentType);
            validateChildTde(agentId, agentType);
        }
    }

    /**
     * Looks up source databases by agent id and refuses deletion if any exist.
     */
    private void validateChildTde(String agentId, AgentType agentType) throws ConflictException {
        logger.trace("get srcDatabases from db: agentId = ''{}''", agentId);
        List<SourceDatabase> srcDatabases = databasesService.getSourceDatabasesByAgent(agentId);
        logger.trace("got srcDatabases from db: {}", srcDatabases);
        if (!srcDatabases.isEmpty()) {
            // Names are joined with ", ", for example "crm, billing", and listed in the conflict
            // message.
            String testDataEnvironments = srcDatabases.stream().map(Database::getName).collect(Collectors.joining(", "));

            // In MessageFormat the doubled quote prints as a single apostrophe, giving "can't".
            ConflictException e = new ConflictException(MessageFormat.format("The {0} Agent can''t be deleted. There are Test Data Environments under it: {1}",
                    agentType.name(), testDataEnvironments));
            logger.warn(e.getMessage());
            throw e;
        }
    }

    /**
     * Same check as validateChildTde, but for destination DB homes linked to the agent.
     */
    private void validateChildDbHome(String agentId, AgentType agentType) throws ConflictException {
        logger.trace("get dstDatabases from db: agentId = ''{}''", agentId);
        List<DstDBHome> dstDBHomes = databasesService.getDstDbHomesByAgent(agentId);
        logger.trace("got dstDatabases from db: {}", dstDBHomes);
        if (!dstDBHomes.isEmpty()) {
            String dbHomes = dstDBHomes.stream().map(Database::getName).collect(Collectors.joining(", "));

            ConflictException e = new ConflictException(MessageFormat.format("The {0} Agent can''t be deleted. There are DB Homes under it: {1}",
                    agentType.name(), dbHomes));
            logger.warn(e.getMessage());
            throw e;
        }
    }

    /**
     * Cloud mode uses the cloud validator and every other mode uses the independent one; add and
     * update both go through this choice.
     */
    public AgentValidator getValidatorForAgent() {
        logger.debug("getValidatorForAgent");
        return isCloudMode() ? cloudValidator : independentValidator;
    }

    /**
     * Returns agents ready to hand out: cloud SSH keys and source database passwords are
     * overwritten with asterisks on the objects the DAO returned. updateAgent relies on the masked
     * key to detect an unchanged value.
     */
    public <T extends Agent> List<T> getAllAgents(AgentType agentType) throws AccServerException {
        logger.debug("getAllAgents {}", agentType);

        logger.trace("get all agents from db");
        List<T> allAgents = this.databasesService.getDaoForAgent(agentType).getAllAgents();
        logger.trace("got all agents from db: {}", allAgents);
        for (Agent agent : allAgents) {
            // The key becomes a fixed twelve asterisks whatever its length, so its size is hidden.
            if (agent instanceof CloudAgent && ((CloudAgent) agent).getSsh() != null) {
                ((CloudAgent) agent).getSsh().setKey("************");
            }
            // Only Source lists carry source databases. The cast depends on the mode: GiAgent
            // outside cloud mode and CloudAgent in it.
            if (agentType == AgentType.Source) {
                if (!isCloudMode()) {
                    for (SourceDatabase srcDb : ((GiAgent) agent).getSourceDatabases()) {
                        if (StringUtils.isNotBlank(srcDb.getDbPassword())) {
                            // Each character except line terminators becomes "*", so "secret"
                            // becomes "******" and the length stays the same. Blank passwords are
                            // left alone.
                            srcDb.setDbPassword(srcDb.getDbPassword().replaceAll(".", "*"));
                        }
                        if (StringUtils.isNotBlank(srcDb.getNewDbPassword())) {
                            srcDb.setNewDbPassword(srcDb.getNewDbPassword().replaceAll(".", "*"));
                        }
                    }
                } else {
                    for (SourceDatabase srcDb : ((CloudAgent) agent).getSourceDatabases()) {
                        if (StringUtils.isNotBlank(srcDb.getDbPassword())) {
                            srcDb.setDbPassword(srcDb.getDbPassword().replaceAll(".", "*"));
                        }
                        if (StringUtils.isNotBlank(srcDb.getNewDbPassword())) {
                            srcDb.setNewDbPassword(srcDb.getNewDbPassword().replaceAll(".", "*"));
                        }
                    }
                }
            }
        }
        return allAgents;
    }

    /**
     * Source agents come first, then Target agents, each list already masked.
     */
    public <T extends Agent> List<T> getAllAgents() throws AccServerException {
        List<T> allAgents = new ArrayList<>();

        allAgents.addAll(getAllAgents(AgentType.Source));
        allAgents.addAll(getAllAgents(AgentType.Target));

        return allAgents;
    }

    /**
     * Returns the OS reported by the agent and throws AccServerException when the agent cannot be
     * reached, refuses the request or sends an unreadable reply.
     */
    public AgentOS requestForAgentOS(Agent agent) throws AccServerException {
        logger.debug("requestForAgentOS {}", agent);
        if (configuration.testMode) {
            AgentOS defaultAgentOS = agent.getOs();
            logger.debug("return default agentOS, because test mode is enabled: {}", defaultAgentOS);
            return defaultAgentOS;
        }

        // Non-cloud agents answer about themselves at /api/general/os. Cloud agents use
        // /api/remote/os, which is told which remote host to inspect over SSH.
        String agentOsUrl = UnirestUtils.buildAgentBaseUrl(agent, configuration) + (!agent.isCloudAgent() ? "/api/general/os" : "/api/remote/os");

        // try-with-resources closes the dedicated client whatever the outcome.
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(300000)) {
            String agentAuthToken = httpUtilsService.getAuthTokenForAgent(agent);
            HttpResponse<JsonNode> response;
            if (!agent.isCloudAgent()) {
                response = uniREST.get(agentOsUrl)
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer " + agentAuthToken)
                        .asJson();
            } else {
                String privateKey = ((CloudAgent) agent).getSsh().getKey();
                // The key is Base64-encoded from its bytes in the platform default charset before
                // it goes into the JSON body.
                String privateKeyBase64 = Base64.getEncoder().encodeToString(privateKey.getBytes());
                ObjectNode requestBody = mapper.createObjectNode()
                        .put("user", ((CloudAgent) agent).getSsh().getUsername())
                        .put("host", agent.getHost())
                        .put("privateKey", privateKeyBase64)
                        .put("port", agent.getPort());
                response = uniREST.post(agentOsUrl)
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer " + agentAuthToken)
                        .header("Content-Type", "application/json")
                        .body(requestBody.toPrettyString())
                        .asJson();
            }
            // Only 2xx counts as success. The port pattern "#" prints 8443 as "8443" instead of
            // the grouped "8,443".
            if (response.getStatus() < 200 || response.getStatus() >= 300) {
                logger.debug("connection error, response is: ''{}'', status: {}", response.getBody(), response.getStatus());
                throw new AccServerException(MessageFormat.format("Agent is not valid: can not access agent at {0}:{1,number,#}. Response is: {2}, {3} ",
                        agent.getHost(), agent.getPort(), response.getStatus(), response.getStatusText()));
            }
            // The JSON body is rendered to text and mapped onto AgentOS through the shared mapper.
            return mapper.readValue(response.getBody().toString(), AgentOS.class);
        } catch (AccServerException e) {
            logger.warn(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // Any other failure, such as an I/O or parse error, is wrapped keeping only its
            // message; the stack trace is logged just above.
            throw new AccServerException(e.getMessage());
        }
    }

    /**
     * Matches on simple class names, so only exactly GiAgent, DstAgent and CloudAgent are named
     * and any other class throws.
     */
    private String getAgentTypeName(Class<? extends Agent> agentClass) {
        if (GiAgent.class.getSimpleName().equals(agentClass.getSimpleName())) {
            return "Source";
        } else if (DstAgent.class.getSimpleName().equals(agentClass.getSimpleName())) {
            return "Target";
        } else if (CloudAgent.class.getSimpleName().equals(agentClass.getSimpleName())) {
            return "Cloud";
        } else {
            throw new AccServerException("Could not identify agent type for Agent class: " + agentClass.getName());
        }
    }

    /**
     * Returns null when the DAO has no such agent; callers check for it.
     */
    private <T extends Agent> Agent getAgent(String agentId, Class<T> agentClass) {
        logger.debug("getAgent {}", agentId);
        return databasesService.getDaoForAgent(agentClass).getAgent(agentId);
    }

    /**
     * Returns a one-element array holding a titled list of label/value pairs for a Target agent,
     * or throws NotFoundException.
     */
    public ArrayNode getTargetAgentInfo(String targetAgentId) throws InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        logger.debug("getTargetAgentInfo targetAgentId = ''{}''", targetAgentId);
        Agent targetAgent = getAgent(targetAgentId, getAgentClass(AgentType.Target));
        if (null == targetAgent) {
            throw new NotFoundException(MessageFormat.format("The destination agent with ID ''{0}'' was not found", targetAgentId));
        }
        ArrayNode arrayNode = mapper.createArrayNode();
        // The caption follows the mode, while the class looked up also follows the mode through
        // getAgentClass.
        String caption = isCloudMode() ? "Cloud Target Endpoint" : "Target Host";
        arrayNode.add(Utils.createUIResponseNode(caption, buildLabelValuePairs(targetAgent, getPropertiesForAgent(targetAgent.getClass()))));

        return arrayNode;
    }

    /**
     * Same shape as getTargetAgentInfo, but for a Source agent and with Source captions.
     */
    public ArrayNode getSourceAgentInfo(String sourceAgentId) throws InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        logger.debug("getSourceAgentInfo srcAgentId = ''{}''", sourceAgentId);
        Agent agent = getAgent(sourceAgentId, getAgentClass(AgentType.Source));
        if (null == agent) {
            throw new NotFoundException(MessageFormat.format("The agent with ID ''{0}'' was not found", sourceAgentId));
        }

        ArrayNode arrayNode = mapper.createArrayNode();
        String caption = isCloudMode() ? "Cloud Source Endpoint" : "GI Agent";
        arrayNode.add(Utils.createUIResponseNode(caption, buildLabelValuePairs(agent, getPropertiesForAgent(agent.getClass()))));
        return arrayNode;
    }

    /**
     * Asks the agent for its hardware and OS and wraps the answer as one titled UI node.
     */
    public ArrayNode getHardwareInfo(String agentId) {
        logger.debug("getHardwareInfo agentId {}", agentId);
        // Searches the combined Source and Target list by id and takes the first match.
        Agent agent = getAllAgents().stream().filter((a -> a.getId().equals(agentId))).findFirst().orElse(null);
        if (agent == null) {
            throw new NotFoundException(MessageFormat.format("The agent with ID ''{0}'' was not found", agentId));
        }
        // Properties are reloaded for the agent's class before the hardware call.
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        HardwareResponse hardwareResponse = httpUtilsService.getHardwareOnAgent(agent);

        ArrayNode arrayNode = mapper.createArrayNode();
        arrayNode.add(Utils.createUIResponseNode("Hardware and OS", hardwareResponse.buildLabeledDescription()));
        return arrayNode;
    }

    /**
     * Builds a source database from the request, binds it to the stored agent and asks for its
     * version. A reply containing either error phrase is thrown as the error text itself; any
     * other reply is returned as the version.
     */
    public TestDbConnectionResponse testPostgresConnectionOnSourceAgent(CreateSrcDatabaseRequest createSrcDatabaseRequest) throws AgentException {
        Agent sourceAgent = databasesService.getSourceAgent(createSrcDatabaseRequest.getAgentId());
        // ObjectUtils.isEmpty is true for null, so a missing agent ends here.
        if (ObjectUtils.isEmpty(sourceAgent)) {
            throw new AccServerException("Source-Agent not found for given host");
        }
        SourceDatabase sourceDatabase = createSrcDatabaseRequest.toSourceDatabase();
        sourceDatabase.setAgent(sourceAgent);
        String dbVersionResponse = databasesService.getDbVersion(sourceDatabase);
        if (dbVersionResponse.contains("DB is not alive") || dbVersionResponse.contains("Network Adapter could not establish the connection")) {
            throw new AccServerException(dbVersionResponse);
        } else {
            return new TestDbConnectionResponse(dbVersionResponse);
        }
    }

    /**
     * The type is forced to MSSQL_GI_LIVE before the version lookup. Unlike the Postgres check,
     * the reply is returned without looking for error phrases.
     */
    public TestDbConnectionResponse getMssqlVersionFromSourceAgent(CreateSrcDatabaseRequest createSrcDatabaseRequest) throws AgentException {
        Agent sourceAgent = databasesService.getSourceAgent(createSrcDatabaseRequest.getAgentId());
        logger.debug("getMssqlVersionFromSourceAgent sourceAgent {}", sourceAgent);
        if (ObjectUtils.isEmpty(sourceAgent)) {
            throw new AccServerException("Source-Agent not found for given host");
        }
        SourceDatabase sourceDatabase = createSrcDatabaseRequest.toSourceDatabase();
        sourceDatabase.setType(SourceDatabaseType.MSSQL_GI_LIVE.name());
        sourceDatabase.setAgent(sourceAgent);
        String dbVersionResponse = databasesService.getDbVersion(sourceDatabase);
        return new TestDbConnectionResponse(dbVersionResponse);
    }

    /**
     * Succeeds silently: a connection problem can only appear as an exception from the databases
     * service.
     */
    public void testMssqlConnectionOnSourceAgent(CreateSrcDatabaseRequest createSrcDatabaseRequest) throws Exception {
        Agent sourceAgent = databasesService.getSourceAgent(createSrcDatabaseRequest.getAgentId());
        logger.debug("testMssqlConnectionOnSourceAgent sourceAgent {}", sourceAgent);
        if (ObjectUtils.isEmpty(sourceAgent)) {
            throw new AccServerException("Source-Agent not found for given host");
        }
        SourceDatabase sourceDatabase = createSrcDatabaseRequest.toSourceDatabase();
        sourceDatabase.setAgent(sourceAgent);
        databasesService.testDbConnectionOnGiAgent(sourceDatabase);
    }

    /**
     * Overload for a native MS SQL test request: the request object goes to the databases service
     * as it is, together with the resolved agent.
     */
    public void testMssqlConnectionOnSourceAgent(MsSqlTestConnection msSqlTestConnection) throws Exception {
        Agent sourceAgent = databasesService.getSourceAgent(msSqlTestConnection.getAgentId());
        logger.debug("testMssqlConnectionOnSourceAgent sourceAgent {}", sourceAgent);
        if (ObjectUtils.isEmpty(sourceAgent)) {
            throw new AccServerException("Source-Agent not found for given host");
        }
        databasesService.testMsSqlNativeConnectionOnGiAgent(msSqlTestConnection, sourceAgent);
    }

    /**
     * In cloud mode every type maps to CloudAgent. Otherwise Source maps to GiAgent, Target to
     * DstAgent, and any other value throws.
     */
    public Class<? extends Agent> getAgentClass(AgentType agentType) {
        if (isCloudMode()) {
            return CloudAgent.class;
        }

        switch (agentType) {
            case Source:
                return GiAgent.class;
            case Target:
                return DstAgent.class;
            default:
                throw new AccServerException("Could not define agent class by unknown agent type: " + agentType);
        }
    }

    /**
     * The list order is the display order: Name, Description, Mount options if present, IP, Port,
     * Version, Swagger for non-cloud agents, OS, then the SSH fields for cloud agents.
     */
    private List<Pair<String, String>> buildLabelValuePairs(Agent agent, AgentProperties agentProperties) throws InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        logger.debug("buildLabelValuePairs {}", agent);
        boolean isCloudAgent = agent instanceof CloudAgent;

        List<Pair<String, String>> result = new ArrayList<>();
        result.add(Pair.of("Name", agent.getName()));
        result.add(Pair.of("Description", agent.getDescription()));
        if (null != agent.getMountOpt()) {
            result.add(Pair.of("Mount options", agent.getMountOpt()));
        }
        result.add(Pair.of("IP", agent.getHost()));
        result.add(Pair.of("Port", String.valueOf(agent.getPort())));
        // For artifact version "2.1" and build "57" the value reads "2.1 (build 57)".
        result.add(Pair.of("Version", agentProperties.getArtifactVersion() + " (build " + agentProperties.getBuildNumber() + ")"));
        if (!isCloudAgent) {
            result.add(Pair.of("Swagger", agent.getHost() + ":" + agent.getPort() + "/api/swagger"));
        }
        result.add(Pair.of("OS", agent.getOs().getName()));
        if (isCloudAgent) {
            CloudAgent cloudAgent = (CloudAgent) agent;
            result.add(Pair.of("SSH Name", cloudAgent.getSsh().getUsername()));
            // Always the fixed mask; the stored key is never read into the UI list.
            result.add(Pair.of("SSH Key", "************"));
        }
        return result;
    }

    /**
     * Cloud-only check that asks the cloud endpoint to mount an FSx volume on the described host,
     * over that host's SSH details, into a fresh directory. Any failure ends as
     * AccServerException.
     */
    public void validateAgents(CreateAgentRequest request)
            throws Exception {
        if (!isCloudMode()) {
            throw new AccServerException("Source/Target validation is available only for Cloud mode.");
        }

        // Builds a throwaway CloudAgent from the request as a Source, passing null for the ninth
        // argument; it is never stored.
        CloudAgent agent = (CloudAgent) agentFactoryService.createNewAgent(request.getId(), request.getName(), request.getDescription(), request.getHost()
                , request.getPort(), request.getProtocol(), request.getOs(), request.getMountOpt(), null
                , request.getSsh(), AgentType.Source);
        agent.setProperties(getPropertiesForAgent(agent.getClass()));
        ObjectNode requestBody = mapper.createObjectNode();
        // Collects the root volume ids of every known OpenZFS entry so the FSx lookup covers those
        // volumes.
        Set<String> createdRootVolumeIds = openZfsService.getAllOpenZfs().stream().map(OpenZfs::getRootId).collect(Collectors.toSet());
        // Only the first volume returned is used as the mount source.
        Volume volume = awsFsxService.getVolumes(createdRootVolumeIds).get(0); // TODO handle situation when no root available
        // get Region Id
        Matcher matcher = AwsFsxService.RESOURCE_ARN_PATTERN.matcher(volume.resourceARN());
        // Group 2 of the resource ARN pattern is used as the region in the FSx DNS name; an ARN
        // that does not match stops here.
        if (!matcher.matches()) {
            throw new AccServerException(MessageFormat.format("Could not validate resource ARN to get regionID ''{0}''", volume.resourceARN()));
        }
        // For file system "fs-0abc" and region "eu-west-1" the source is
        // "fs-0abc.fsx.eu-west-1.amazonaws.com:/fsx".
        String sourcePathAndVolumeId = volume.fileSystemId() + ".fsx." + matcher.group(2) + ".amazonaws.com:/fsx";
        requestBody.put("mountOpt", request.getMountOpt());
        requestBody.put("source", sourcePathAndVolumeId);
        // Sixteen random letters and digits give each validation run its own target directory
        // under /main_pool/.
        requestBody.put("target", "/main_pool/" + RandomStringUtils.randomAlphanumeric(16));
        // The endpoint receives the agent's SSH coordinates, with the private key Base64-encoded
        // as in requestForAgentOS.
        requestBody.set("sshParameters", mapper.createObjectNode()
                .put("host", agent.getHost())
                .put("port", agent.getPort())
                .put("user", agent.getSsh().getUsername())
                .put("privateKey", Base64.getEncoder().encodeToString(agent.getSsh().getKey().getBytes())));

        try (UnirestInstance uniREST = Unirest.spawnInstance()) {
            // Unirest takes these timeouts in milliseconds, so connecting and reading each wait up
            // to 30 seconds.
            uniREST.config()
                    .connectTimeout(30000)
                    .socketTimeout(30000)
                    .verifySsl(false);

            String authToken = httpUtilsService.getAuthTokenForAgent(agent);
            // The agent's own protocol is used, falling back to the protocol in its class
            // properties when that is null.
            String protocol = Optional.ofNullable(agent.getProtocol())
                    .orElse(agent.getProperties().getProtocol());
            String cloudSrcUrl = protocol + "://"
                    + StringUtils.stripEnd(configuration.getAgentConfiguration().getCloud().getHost(), "/")
                    + ":" + configuration.getAgentConfiguration().getCloud().getPort()
                    + "/api/".concat(configuration.appConfiguration.getApiVersion()).concat("/sources/validate");
            HttpResponse<JsonNode> response = uniREST.post(cloudSrcUrl)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toPrettyString())
                    .asJson();

            // Only exactly 200 counts as success here; any other code, including other 2xx codes,
            // raises AgentException with the response body.
            if (response.getStatus() != 200) {
                throw new AgentException(MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to start GI. Response code: {2}, response message: {3}",
                        agent.getHost(), agent.getPort(), response.getStatus(), response.getBody().toString()));
            }
        } catch (Exception e) {
            // Every failure, including the AgentException above, is rethrown as AccServerException
            // with the cause attached. The request is echoed from a deep copy without
            // "sshParameters", so the key stays out of the message and requestBody itself is
            // unchanged.
            throw new AccServerException(MessageFormat.format("GI-Agent ''{0}:{1,number,#}'' failed to start GI. {2} {3}",
                    agent.getHost(), agent.getPort(), e.getMessage(), null != requestBody ? "Request: " + requestBody.deepCopy().without("sshParameters") : ""), e);
        }
    }
}
