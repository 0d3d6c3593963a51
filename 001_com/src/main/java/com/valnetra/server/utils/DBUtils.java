/*
 * Static JDBC helpers that open Oracle, PostgreSQL and SQL Server connections from one
 * DatabaseConnectionDetails, run raw SQL, read results, validate database names and manage the
 * embedded H2 store. Each open method builds driver properties, connects, turns auto-commit off
 * and logs the elapsed time, so the caller owns the connection, must commit or roll back, and
 * releases it through closeConnection. The query helpers open and close their own Statement and
 * ResultSet but leave the Connection open. The H2 helpers derive the store directory from the
 * configured JDBC URL and keep a db_version row in the PROPERTIES table.
 */
package com.valnetra.server.utils;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.representation.DatabaseConnectionDetails;
import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.result.ResultIterable;
import org.postgresql.Driver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUtils {

	private static final Logger logger = LoggerFactory.getLogger(DBUtils.class);
	/**
	 * Nine S letters give nine fractional-second digits, i.e. nanosecond precision.
	 */
	public static final String H2_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSSSSSSS";


	/**
	 * Product is 10,000,000; it is passed as the Oracle read timeout and as the SQL Server
	 * socketTimeout.
	 */
	private static final int dbReadTimeoutMilliseconds = 10 * 1000 * 1000; // 10 Thousands Seconds
	/**
	 * Passed as the Oracle MaxWaitTime property.
	 */
	private static final int dbConnectionTimeoutMilliseconds = 10 * 1000; // 10 Second
	/**
	 * Passed as the PostgreSQL loginTimeout property.
	 */
	private static final int dbReadTimeoutSeconds = 1000; // 1 Thousands Seconds
	/**
	 * Passed as the PostgreSQL connectTimeout and the SQL Server loginTimeout.
	 */
	private static final int dbConnectionTimeoutSeconds = 10; // 10 Second


	/**
	 * Runs any statement and discards its results; on connections from the open methods, changes
	 * stay uncommitted until the caller commits.
	 */
	public static void execSQL(Connection connection, String sqlCommand) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute(sqlCommand);
		}
	}

	/**
	 * Loads the whole result into memory as one list per row, with values in column order; a query
	 * with no rows yields an empty list.
	 */
	public static List<List<Object>> execQuerySQL(Connection connection, String sqlCommand) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			try (ResultSet rs = statement.executeQuery(sqlCommand)) {
				List<List<Object>> result = new ArrayList<>();
				while (rs.next()) {
					List<Object> row = new ArrayList<>();
					// JDBC columns are numbered from 1, so the loop runs up to and including the
					// count.
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						row.add(rs.getObject(i));
					}
					result.add(row);
				}
				return result;
			}
		}
	}

	/**
	 * Expects exactly one row and returns its first column: zero rows throw "No data found" and
	 * two or more throw "Too many rows".
	 */
	private static Object getSingleObject(Connection connection, String sqlCommand) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			try (ResultSet resultSet = statement.executeQuery(sqlCommand)) {
				if (resultSet.next()) {
					Object result = resultSet.getObject(1);
					// Forces the result to null whenever the driver reports SQL NULL for the
					// column.
					if (resultSet.wasNull()) {
						result = null;
					}
					// A second successful next() proves the query returned more than one row.
					if (resultSet.next()) {
						throw new RuntimeException("Too many rows, only 1 is allowed");
					}
					return result;
				} else {
					throw new RuntimeException("No data found");
				}
			}
		}
	}

	/**
	 * The first column must come back as a BigDecimal, otherwise the cast throws; a SQL NULL
	 * yields null and makes longValue() throw. The fraction is dropped, so 12.7 becomes 12.
	 */
	public static Long getSingleNumber(Connection connection, String sqlCommand) throws SQLException {
		return ((BigDecimal) DBUtils.getSingleObject(connection, sqlCommand)).longValue();
	}

	/**
	 * Oracle thin connection found through DriverManager; tns_admin is set only when a TNS alias
	 * is present.
	 */
	public static Connection openConnection(DatabaseConnectionDetails databaseConnectionDetails) throws SQLException {
		logger.info("Connecting to {}", databaseConnectionDetails.toString());
		Instant started = Instant.now();
		String url = calculateUrl(databaseConnectionDetails);
		Properties props = new Properties();
		props.put("user", databaseConnectionDetails.getUsername());
		props.put("password", databaseConnectionDetails.getPassword());
		if (!StringUtils.isEmpty(databaseConnectionDetails.getTnsAlias())) {
			props.put("oracle.net.tns_admin", databaseConnectionDetails.getTnsAlias());
		}
		props.put("oracle.jdbc.ReadTimeout", dbReadTimeoutMilliseconds);
		props.put("oracle.jdbc.MaxWaitTime", dbConnectionTimeoutMilliseconds);
		Connection newConnection = DriverManager.getConnection(url, props);
		newConnection.setAutoCommit(false);
		Instant finished = Instant.now();
		logger.info("Connected in {} sec", Utils.prettyDuration(started, finished));
		return newConnection;
	}

	public static Connection openPostgresConnection(DatabaseConnectionDetails databaseConnectionDetails) throws SQLException {
		logger.info("Connecting to {}", databaseConnectionDetails.toString());
		Instant started = Instant.now();

		String url = MessageFormat.format("jdbc:postgresql://{0}:{1}/{2}",
				databaseConnectionDetails.getHost(),
				String.valueOf(databaseConnectionDetails.getPort()),
				databaseConnectionDetails.getService());

		Properties props = new Properties();
		props.put("user", databaseConnectionDetails.getUsername());
		props.put("password", databaseConnectionDetails.getPassword());
		props.put("loginTimeout", dbReadTimeoutSeconds);
		props.put("connectTimeout", dbConnectionTimeoutSeconds);

		// A new driver instance is registered with DriverManager on every call.
		Driver driver = new Driver();
		DriverManager.registerDriver(driver);
		Connection newConnection = DriverManager.getConnection(url, props);

		newConnection.setAutoCommit(false);
		Instant finished = Instant.now();
		logger.info("Connected in {} sec", Utils.prettyDuration(started, finished));
		return newConnection;
	}

	public static Connection openMsSqlConnection(DatabaseConnectionDetails databaseConnectionDetails) throws SQLException {
		logger.info("Connecting to {}", databaseConnectionDetails.toString());
		Instant started = Instant.now();

		Properties props = new Properties();

		props.put("serverName", databaseConnectionDetails.getHost());
		props.put("databaseName", databaseConnectionDetails.getService());
		props.put("portNumber", String.valueOf(databaseConnectionDetails.getPort()));
		props.put("userName", databaseConnectionDetails.getUsername());
		props.put("password", databaseConnectionDetails.getPassword());
		props.put("encrypt", "false");
		props.put("loginTimeout", String.valueOf(dbConnectionTimeoutSeconds));
		props.put("socketTimeout", String.valueOf(dbReadTimeoutMilliseconds));

		DriverManager.registerDriver(new SQLServerDriver());
		Connection newConnection = DriverManager.getConnection("jdbc:sqlserver://", props);

		newConnection.setAutoCommit(false);
		Instant finished = Instant.now();
		logger.info("Connected in {} sec", Utils.prettyDuration(started, finished));
		return newConnection;
	}

	public static String calculateUrl(DatabaseConnectionDetails databaseConnectionDetails) {
		return MessageFormat.format("jdbc:oracle:thin:@{0}:{1,number,#}/{2}", databaseConnectionDetails.getHost(), databaseConnectionDetails.getPort(), databaseConnectionDetails.getService());
	}

	/**
	 * Accepts null and never throws; a failed close is only logged as a warning.
	 */
	public static void closeConnection(Connection connection) {
		try {
			if (null != connection) {
				connection.close();
			}
		} catch (Exception e) {
			logger.warn("Could not close connection to database", e);
		}
	}

	/**
	 * Compares against getColumnName, not the column label, and ignores case, so "id" matches a
	 * column named ID.
	 */
	public static boolean hasColumn(ResultSet rs, String columnName) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		int columns = rsmd.getColumnCount();
		for (int x = 1; x <= columns; x++) {
			if (columnName.equalsIgnoreCase(rsmd.getColumnName(x))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The label only shapes the error text; an unlisted type leaves it null, which then appears in
	 * the message. An empty name fails before the pattern check.
	 */
	public static void validateGenericDatabaseName(String databaseName, VdbType type) throws AccServerException {
		String fieldName = null;
		switch (type) {
			case ORACLE:
				fieldName = "DB Sid";
				break;
			case POSTGRES:
				fieldName = "Cluster Name";
				break;
			case MSSQL:
				fieldName = "Database Name";
				break;
			default:
				break;
		}
		if (Utils.isEmpty(databaseName)) {
			throw new AccServerException(MessageFormat.format("The VDB cannot start without defined {0}.", fieldName));
		} else if (!isValidDatabaseName(databaseName)) {
			throw new AccServerException(MessageFormat.format("Cannot start VDB. {0} is not valid {1}.", databaseName, fieldName));
		}
	}

	private static boolean isValidDatabaseName(String name) {
		// matches() needs the whole name to fit: SALES01 passes, while SALES_01 and the
		// nine-character ABCDEFGHI both fail.
		return Pattern.compile("^[A-Za-z0-9]{1,8}").matcher(name).matches();
	}

	public static String getH2Location(ServerAppConfiguration appConfiguration) {
		String jdbcUrl = appConfiguration.getDatabase().getUrl();
		String jdbcUrlPrefix = "jdbc:h2:file:";
		if (!jdbcUrl.contains("//")) {
			return appConfiguration.getH2Configuration().getBaseDir();
		}
		return jdbcUrl.substring(jdbcUrl.indexOf(jdbcUrlPrefix) + jdbcUrlPrefix.length(), jdbcUrl.lastIndexOf("/"));
	}

	/**
	 * Only tests whether the derived path exists on disk.
	 */
	public static boolean isH2Exists(ServerAppConfiguration appConfiguration) {
		String h2DbLocation = getH2Location(appConfiguration);
		File h2DbDirectory = new File(h2DbLocation);
		return h2DbDirectory.exists();
	}

	/**
	 * Updates db_version when a row exists and inserts it otherwise, all on one handle; if no row
	 * is affected, AccServerException propagates out of useHandle.
	 */
	public static void updateDbVersionInH2(Jdbi jdbi, int dbVersion) {
		jdbi.useHandle(handle -> {
			ResultIterable<String> result = handle
					.createQuery("SELECT VALUE FROM PROPERTIES p WHERE p.NAME = 'db_version'")
					.mapTo(String.class);
			Optional<String> value = result.findFirst();
			if (value.isPresent()) {
				int updateCount = handle.createUpdate("UPDATE PROPERTIES SET VALUE = :dbVersion WHERE NAME = 'db_version'")
						.bind("dbVersion", dbVersion)
						.execute();

				if (updateCount < 1) {
					throw new AccServerException(MessageFormat.format("Updating property ''db_version'' to {0} value has been failed.", dbVersion));
				}
				logger.info("'db_version' property value has been updated to {}", dbVersion);
			} else {
				int updateCount = handle.createUpdate("INSERT INTO PROPERTIES(name, value) VALUES ('db_version', :dbVersion)")
						.bind("dbVersion", dbVersion)
						.execute();
				if (updateCount < 1) {
					throw new AccServerException(MessageFormat.format("Updating property ''db_version'' to {0} value has been failed.", dbVersion));
				}
				logger.info("'db_version' property has been created with value {}", dbVersion);
			}
		});
	}

	/**
	 * The default instance name, in any case, maps to plain localhost; a named instance such as
	 * SQLEXPRESS becomes localhost\SQLEXPRESS.
	 */
	public static String getFullInstanceName(String instanceName) {
		if ("MSSQLSERVER".equalsIgnoreCase(instanceName)) {
			return "localhost";
		}
		return "localhost" + "\\" + instanceName;
	}
}
