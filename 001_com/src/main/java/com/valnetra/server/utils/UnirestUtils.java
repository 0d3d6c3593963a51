/*
 * Builds preconfigured Unirest HTTP client instances and composes base URLs for reaching agents.
 * One SSL socket factory is created when the class loads and is shared by every Apache client that
 * spawnUnirestInstance installs on a new instance. The URL builders take the protocol from the
 * agent or else its properties. Cloud agents get host and port from the cloud configuration; other
 * agents use their own values or else their properties.
 */
package com.valnetra.server.utils;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.conf.AgentConfiguration;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.Agent;

import java.util.Objects;
import java.util.Optional;

import kong.unirest.Unirest;
import kong.unirest.UnirestInstance;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unirest is utility used for HTTP requests.
 */
public class UnirestUtils {
	private final static Logger logger = LoggerFactory.getLogger(UnirestUtils.class);
	/**
	 * Assigned once in the static block and left null if building it throws.
	 */
	private static SSLConnectionSocketFactory sslConnectionSocketFactory;

	static {
		try {
			TrustStrategy acceptingTrustStrategy = (chain, authType) -> true;

			SSLContexts.custom().loadTrustMaterial(null, acceptingTrustStrategy).build();

			sslConnectionSocketFactory = new SSLConnectionSocketFactory(
					SSLContexts.custom().loadTrustMaterial(null, new TrustSelfSignedStrategy()).build(),
					NoopHostnameVerifier.INSTANCE);
		} catch (Exception e) {
			logger.error("Could not instantiate SSL connection socket factory due to exception", e);
		}
	}

	/**
	 * By default internal REST requests in the application have to be created by
	 * this util to have predefined parameters without repeating the same set of
	 * parameters
	 * 
	 * @param inMillies connect and socket timeout in milliseconds
	 * @return configured Unirest instance
	 */
	public static UnirestInstance spawnUnirestInstance(int inMillies) {
		// A fresh instance per call, so config changes here and by callers stay on this instance.
		UnirestInstance uniREST = Unirest.spawnInstance();

		// One value serves both timeouts; 5000 gives five seconds for connecting and five for
		// socket reads.
		uniREST.config() //
		    .connectTimeout(inMillies) //
		    .socketTimeout(inMillies) //
		    .httpClient(newSecuredHttpClient()) //
		    .verifySsl(false);

		return uniREST;
	}

	/**
	 * Same setup as spawnUnirestInstance, then automatic retries are switched off on that instance
	 * only.
	 */
	public static UnirestInstance spawnUnirestInstanceNoRetries(int inMillies) {
		UnirestInstance uniREST = spawnUnirestInstance(inMillies);
		uniREST.config().automaticRetries(false);
		return uniREST;
	}

	public static String buildAgentApiBaseUrl(Agent agent, ServerAppConfiguration configuration) {
		return buildAgentBaseUrl(agent, configuration, true);
	}

	private static String buildAgentBaseUrl(Agent agent, ServerAppConfiguration configuration, boolean withApi) {
		return buildAgentBaseUrl(agent, configuration)
		    + (withApi ? "/api/".concat(configuration.appConfiguration.getApiVersion()) : "");
	}

	public static String buildAgentBaseUrl(Agent agent, ServerAppConfiguration configuration) {
		// Cloud agents ignore their own host and port; only the protocol comes from the agent or
		// its properties.
		if (agent.isCloudAgent()) {
			AgentConfiguration agentConfiguration = configuration.getAgentConfiguration();
			String protocol = Optional.ofNullable(agent.getProtocol()).orElse(agent.getProperties().getProtocol());
			String host = agentConfiguration.getCloud().getHost();
			Integer port = agentConfiguration.getCloud().getPort();
			return protocol + "://" + StringUtils.stripEnd(host, "/") + ":" + port;
		} else {
			// Checked first because orElse evaluates its argument eagerly, so the next lines read
			// the properties even when the agent's own protocol and port are set.
			Objects.requireNonNull(agent.getProperties(), "AgentProperties cannot be null!");
			String protocol = Optional.ofNullable(agent.getProtocol()).orElse(agent.getProperties().getProtocol());
			String host = StringUtils.stripEnd(agent.getHost(), "/");
			Integer port = Optional.ofNullable(agent.getPort()).orElse(agent.getProperties().getPort());

			return protocol + "://" + host + ":" + port;
		}
	}

	private static CloseableHttpClient newSecuredHttpClient() {
		try {
			// Each Unirest instance gets its own Apache client built around the shared socket
			// factory.
			return HttpClients.custom().setSSLSocketFactory(sslConnectionSocketFactory).build();
		} catch (Exception e) {
			// Rethrown wrapped in AccServerException, so spawnUnirestInstance fails instead of
			// returning an instance without this client.
			logger.error("Could not instantiate new secured http client due to error", e);
			throw new AccServerException(e);
		}
	}
}
