/*
 * Checks credentials against Active Directory with an LDAP bind through JNDI. authenticate reads
 * the saved settings and refuses when Active Directory is missing or disabled; testADConnection
 * uses the details passed in. Both turn the user name into a principal and call bind. bind
 * validates its input and builds the JNDI environment with a URL whose scheme depends on the port.
 * It opens and at once closes a directory context, and turns each failure into an
 * AccServerException with a readable message. Success is simply that no exception is thrown.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.enums.ActiveDirectoryAuthType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.representation.ActiveDirectoryConnectionDetails;
import com.valnetra.server.model.representation.ActiveDirectoryParameters;
import com.google.inject.Inject;

import java.text.MessageFormat;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Active Directory sign-in and connection test: an LDAP bind through the JDK's JNDI provider.
 */
public class ActiveDirectoryService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(ActiveDirectoryService.class);

    /**
     * Used as both the connect timeout and the read timeout. It is a string because the JNDI
     * environment holds strings; 10000 ms is ten seconds.
     */
    private static final String LDAP_TIMEOUT_MS = "10000";

    @Inject
    public ActiveDirectoryService(ServerAppConfiguration configuration, SettingsService settingsService, EventService eventService) {
        super(configuration, settingsService, eventService);
        logger.debug("{} created", getClass().getSimpleName());
    }

    /**
     * Signs a user in against the Active Directory saved in the settings.
     *
     * @throws AccServerException when Active Directory is disabled or the credentials are rejected
     */
    public void authenticate(String username, String password) throws AccServerException {
        logger.debug("authenticate ''{}''", username);
        ActiveDirectoryParameters parameters = settingsService.getActiveDirectoryParameters();
        // A missing settings object counts as disabled, so sign-in fails before any network call.
        if (null == parameters || !parameters.isEnabled()) {
            throw new AccServerException("Active Directory authentication is disabled");
        }
        // The domain name from the settings only qualifies a bare user name; the password is
        // passed on unchanged.
        bind(parameters.getHost(), parameters.getPort(), parameters.getAuthType(),
                principal(username, parameters.getDomainName()), password);
    }

    /**
     * Checks that the server answers and accepts the bind user.
     */
    public void testADConnection(ActiveDirectoryConnectionDetails details) throws AccServerException {
        logger.debug("testADConnection {}", details);
        // Unlike authenticate, this does not check whether Active Directory is enabled, so it
        // works with the feature switched off.
        bind(details.getHost(), details.getPort(), details.getAuthType(),
                principal(details.getBindUsername(), details.getDomainName()), details.getBindPassword());
    }

    private void bind(String host, int port, String authType, String principal, String password) {
        // These checks run before any JNDI call, so bad input gives a clear message instead of a
        // naming error.
        if (StringUtils.isBlank(host)) {
            throw new AccServerException("Active Directory host should not be empty");
        }
        if (StringUtils.isBlank(principal)) {
            throw new AccServerException("User name should not be empty");
        }
        // an empty password makes an unauthenticated bind that always succeeds
        if (StringUtils.isEmpty(password)) {
            throw new AccServerException("Password should not be empty");
        }

        Hashtable<String, String> env = new Hashtable<>();
        // This is the JDK's built-in LDAP provider; the connect and read timeout properties below
        // are specific to it.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapUrl(host, port));
        // A blank auth type falls back to simple; any other value is handed to JNDI as given.
        env.put(Context.SECURITY_AUTHENTICATION, StringUtils.isBlank(authType) ? ActiveDirectoryAuthType.simple.name() : authType);
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, password);
        // Referrals returned by the server are ignored rather than followed, so the bind talks
        // only to the configured host.
        env.put(Context.REFERRAL, "ignore");
        env.put("com.sun.jndi.ldap.connect.timeout", LDAP_TIMEOUT_MS);
        env.put("com.sun.jndi.ldap.read.timeout", LDAP_TIMEOUT_MS);

        DirContext context = null;
        try {
            // Creating the context performs the bind. No search follows, because the context only
            // proves that the credentials were accepted.
            context = new InitialDirContext(env);
            logger.debug("LDAP bind of ''{}'' to {}:{} succeeded", principal, host, port);
        } catch (AuthenticationException e) {
            // Rejected credentials: the message returned names only the principal, while the
            // server's reason goes to the log.
            logger.warn("LDAP bind of ''{}'' to {}:{} rejected: {}", principal, host, port, e.getMessage());
            throw new AccServerException(MessageFormat.format("Active Directory rejected the credentials of ''{0}''", principal));
        } catch (CommunicationException e) {
            logger.warn("Could not connect to Active Directory {}:{}", host, port, e);
            // The root cause, such as the socket error, is preferred when present. The
            // {1,number,#} format prints a port like 3269 without a grouping separator.
            throw new AccServerException(MessageFormat.format("Could not connect to Active Directory {0}:{1,number,#}: {2}",
                    host, port, e.getRootCause() != null ? e.getRootCause().getMessage() : e.getMessage()));
        } catch (NamingException e) {
            // Any other NamingException. This catch must stay after the two above because they
            // catch its subclasses.
            logger.warn("Active Directory error", e);
            throw new AccServerException(MessageFormat.format("Active Directory error: {0}", e.getMessage()));
        } finally {
            // The context is null when the bind threw, so only a successful bind is closed. A
            // failure to close is just logged, since the outcome is already decided.
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    logger.debug("Could not close LDAP context", e);
                }
            }
        }
    }

    private static String ldapUrl(String host, int port) {
        String scheme = (port == 636 || port == 3269) ? "ldaps" : "ldap";
        // The host is trimmed here because bind only checked that it is not blank.
        return scheme + "://" + host.trim() + ":" + port;
    }

    /**
     * A bare user name becomes the user principal name user@domain; a UPN, a DOMAIN\\user name or a DN is kept.
     */
    private static String principal(String username, String domainName) {
        // Null becomes an empty string, which bind then rejects as blank.
        String user = StringUtils.trimToEmpty(username);
        if (user.isEmpty() || user.contains("@") || user.contains("\\") || user.contains("=") || StringUtils.isBlank(domainName)) {
            return user;
        }
        return user + "@" + domainName.trim();
    }
}
