/*
 * Connects to an Oracle database described by a DatabaseConnectionDetails and reads instance
 * metadata: a connectivity check, the instance version, and lists of file paths taken from the
 * dynamic performance views and from the db_recovery_file_dest, control_files and spfile
 * parameters. Each query method first validates the host, then opens its own connection through
 * DBUtils, runs fixed SQL and releases the connection before returning. No state is shared between
 * calls, so they can be made in any order. Failures are logged with their stack trace and rethrown
 * as AccServerException carrying the driver's message.
 */
package com.valnetra.server.services;

import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.representation.DatabaseConnectionDetails;
import com.valnetra.server.utils.DBUtils;
import com.valnetra.server.validaton.ValidationUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OraUtilsService {
	private static final Logger logger = LoggerFactory.getLogger(OraUtilsService.class);
	
	public OraUtilsService() {
		// The guard skips building the class name for the message when debug logging is off.
		if (logger.isDebugEnabled()){
			logger.debug("{} created", this.getClass().getSimpleName());
		}
	}

	/**
	 * Only opens and closes a connection, with no query, so success means the host, port and
	 * credentials were accepted; an SQLException from opening becomes an AccServerException naming
	 * host and port.
	 */
	public void testDBConnectionOracle(DatabaseConnectionDetails databaseConnectionDetails) throws AccServerException {
		if (logger.isDebugEnabled()){
			logger.debug("testDBConnection {}", databaseConnectionDetails);
		}
		ValidationUtils.validateHost(databaseConnectionDetails.getHost());

		Connection connection = null;
		try {
			connection = DBUtils.openConnection(databaseConnectionDetails);
		} catch (SQLException e) {
			logger.error("error in testDBConnection", e);
			// The port goes through String.valueOf because MessageFormat would otherwise group a
			// numeric argument, for example showing 1521 as "1,521".
			throw new AccServerException(MessageFormat.format("Error in testing Oracle db connection to host and port: {0}:{1} Cause : {2}",
					databaseConnectionDetails.getHost(), String.valueOf(databaseConnectionDetails.getPort()), e.getMessage()));
		} finally {
			// Runs on both the success and failure paths; if opening threw, connection is still
			// null here.
			DBUtils.closeConnection(connection);
		}
	}

	public String queryOracleVersion(DatabaseConnectionDetails databaseConnectionDetails) throws AccServerException {
		logger.debug("queryOracleVersion {}",databaseConnectionDetails);
		ValidationUtils.validateHost(databaseConnectionDetails.getHost());

		//return the oracle version such as 11.2.0.4
		// For Oracle 18 and later, return the more detailed VERSION_FULL instead
		try (Connection connection = DBUtils.openConnection(databaseConnectionDetails)) {
			try (Statement statement = connection.createStatement()) {
                                try (ResultSet rs = statement.executeQuery("SELECT VERSION FROM V$INSTANCE")) {

                                        if (!rs.next()) {
                                                throw new AccServerException("DB version query return nothing.");
                                        }
                                        String version = rs.getString("VERSION");
                                        if (StringUtils.isNotBlank(version)) {
                                                if (version.contains(".")) {
                                                        String majorVersion = version.substring(0, version.indexOf("."));
                                                        if (NumberUtils.isDigits(majorVersion) && Integer.parseInt(majorVersion) >= 18) {
                                                                // Reuses the same Statement, which closes rs; rs is
                                                                // not read after this point.
                                                                ResultSet rs2 = statement.executeQuery("SELECT VERSION_FULL FROM V$INSTANCE");
                                                                // If VERSION_FULL yields no row, control falls
                                                                // through and the plain VERSION is returned instead.
                                                                if (rs2.next()) {
                                                                        String versionFull = rs2.getString("VERSION_FULL");
                                                                        if (StringUtils.isNotBlank(versionFull)) {
                                                                                return versionFull;
                                                                        }
                                                                        throw new AccServerException("DB version query return nothing.");
                                                                }
                                                        }
                                                }
                                        }
                                        return version;
                                }
			}
		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
			// This catch also wraps the AccServerExceptions thrown above, so their text ends up
			// after the "Failed to query DB version. Message:" prefix.
			throw new AccServerException(MessageFormat.format("Failed to query DB version. Message: {0}", e.getMessage()));
		}
	}

	public List<String> queryOracleFilesData(DatabaseConnectionDetails databaseConnectionDetails) throws AccServerException {
		if (logger.isDebugEnabled()){
			logger.debug("queryOracleFilesData {}", databaseConnectionDetails);
		}
		ValidationUtils.validateHost(databaseConnectionDetails.getHost());
		List<String> resultPaths = new ArrayList<>();
		try (Connection connection = DBUtils.openConnection(databaseConnectionDetails)) {
			try (Statement statement = connection.createStatement()) {
				// UNION ALL keeps duplicates, and the combined column takes the first branch's
				// name, so the redo log "member" values are also read as "name".
				try (ResultSet resultSet = statement.executeQuery("select name from v$datafile union all select name from v$tempfile union all select member from v$logfile union all select name from v$controlfile")) {
					while (resultSet.next()) {
						resultPaths.add(resultSet.getString("name"));
					}
				}
			}
		}catch (Exception e){
			String exceptionMessage = e.getMessage();
			// For an SQLException, the driver's "IO Error: " prefix is stripped, and the message
			// is rethrown without any wrapper text, unlike the sibling methods.
			if (e instanceof SQLException && exceptionMessage.contains("IO Error: ")) {
				exceptionMessage = exceptionMessage.replace("IO Error: ", "");
			}
			logger.error(ExceptionUtils.getStackTrace(e));
			throw new AccServerException(exceptionMessage);
		}
		return resultPaths;
	}

	public List<String> queryOracleDbRecoveryFileDestData(DatabaseConnectionDetails databaseConnectionDetails) throws AccServerException {
		if (logger.isDebugEnabled()){
			logger.debug("queryOracleRecoveryFiles {}", databaseConnectionDetails);
		}
		ValidationUtils.validateHost(databaseConnectionDetails.getHost());
		List<String> resultPaths = new ArrayList<>();
		try (Connection connection = DBUtils.openConnection(databaseConnectionDetails)) {
			try (Statement statement = connection.createStatement()) {
				try (ResultSet resultSet = statement.executeQuery("select value from v$parameter where name='db_recovery_file_dest'")) {
					while (resultSet.next()) {
						// getString returns null for a SQL NULL value, and that null is added to
						// the list as is.
						resultPaths.add(resultSet.getString("value"));
					}
				}
			}
		}catch (Exception e){
			logger.error(ExceptionUtils.getStackTrace(e));
			throw new AccServerException(MessageFormat.format("Failed to query DB db_recovery_file_dest data. Message: {0}", e.getMessage()));
		}
		return resultPaths;
	}

	public List<String> queryOracleControlFilesData(DatabaseConnectionDetails databaseConnectionDetails) throws AccServerException {
		if (logger.isDebugEnabled()){
			logger.debug("queryOracleRecoveryFiles {}", databaseConnectionDetails);
		}
		ValidationUtils.validateHost(databaseConnectionDetails.getHost());
		List<String> resultPaths = new ArrayList<>();
		try (Connection connection = DBUtils.openConnection(databaseConnectionDetails)) {
			try (Statement statement = connection.createStatement()) {
				try (ResultSet resultSet = statement.executeQuery("select value from v$parameter where name='control_files'")) {
					while (resultSet.next()) {
						String value = resultSet.getString("value");
						// The parameter holds a comma-separated list: "/u01/a.ctl, /u02/b.ctl"
						// becomes "/u01/a.ctl" and "/u02/b.ctl" after trimming, while a single
						// value is added untrimmed.
						if (value.contains(",")) {
							for (String v : value.split(",")) {
								resultPaths.add(v.trim());
							}
						}else {
							resultPaths.add(value);
						}
					}
				}
			}
		}catch (Exception e){
			logger.error(ExceptionUtils.getStackTrace(e));
			throw new AccServerException(MessageFormat.format("Failed to query control files data. Message: {0}", e.getMessage()));
		}
		return resultPaths;
	}

	public List<String> queryOracleSPFile(DatabaseConnectionDetails databaseConnectionDetails) throws AccServerException {
		if (logger.isDebugEnabled()){
			logger.debug("queryOracleSPFile {}", databaseConnectionDetails);
		}
		ValidationUtils.validateHost(databaseConnectionDetails.getHost());
		List<String> resultPaths = new ArrayList<>();
		try (Connection connection = DBUtils.openConnection(databaseConnectionDetails)) {
			try (Statement statement = connection.createStatement()) {
				try (ResultSet resultSet = statement.executeQuery("select value from v$parameter where name='spfile'")) {
					while (resultSet.next()) {
						// Each row's value is added exactly as returned, with no splitting or
						// trimming.
						resultPaths.add(resultSet.getString("value"));
					}
				}
			}
		}catch (Exception e){
			logger.error(ExceptionUtils.getStackTrace(e));
			throw new AccServerException(MessageFormat.format("Failed to query DB SPFile data. Message: {0}", e.getMessage()));
		}
		return resultPaths;
	}

}
