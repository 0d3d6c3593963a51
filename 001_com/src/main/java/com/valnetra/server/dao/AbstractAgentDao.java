/*
 * Declares add, fetch, update and delete operations for agents of subtype T.
 */
package com.valnetra.server.dao;

import com.valnetra.server.model.Agent;

import java.util.List;

public interface AbstractAgentDao<T extends Agent> {

	int addAgent(T agent);
	List<T> getAllAgents();
	/**
	 * Agents are looked up and deleted by string identifier.
	 */
	T getAgent(String agentId);
	int deleteAgent(String giAgentId);
	int deleteAllAgents();
	int updateAgent(T giAgent);

}
