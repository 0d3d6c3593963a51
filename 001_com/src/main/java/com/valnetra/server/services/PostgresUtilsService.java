/*
 * Checks that a Postgres database is reachable by validating the host, opening one connection
 * through DBUtils and closing it again. Returning normally means success; an SQLException becomes
 * an AccServerException.
 */
package com.valnetra.server.services;

import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.representation.DatabaseConnectionDetails;
import com.valnetra.server.utils.DBUtils;
import com.valnetra.server.validaton.ValidationUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresUtilsService {

    private static final Logger logger = LoggerFactory.getLogger(PostgresUtilsService.class);

    public void testDBConnection(DatabaseConnectionDetails databaseConnectionDetails) throws AccServerException {
        if (logger.isDebugEnabled()) {
            logger.debug("testDBConnection {}", databaseConnectionDetails);
        }
        ValidationUtils.validateHost(databaseConnectionDetails.getHost());
        Connection connection = null;
        try {
            // The connection is opened only as a probe and is never used for queries.
            connection = DBUtils.openPostgresConnection(databaseConnectionDetails);
        } catch (SQLException e) {
            logger.error("error in PostgresUtilsService.testDBConnection", e);
            // The port goes through String.valueOf because MessageFormat would otherwise format a
            // number with grouping, printing 5432 as 5,432.
            throw new AccServerException(MessageFormat.format("Error in testing Postgres db connection to host and port: {0}:{1} Cause : {2}", databaseConnectionDetails.getHost(), String.valueOf(databaseConnectionDetails.getPort()), e.getMessage()));
        } finally {
            // Runs on success and on failure; connection is still null here if opening failed.
            DBUtils.closeConnection(connection);
        }
    }
}
