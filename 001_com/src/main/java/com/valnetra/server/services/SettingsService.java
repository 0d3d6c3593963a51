package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.SettingsDao;
import com.valnetra.server.enums.AppRunType;
import com.valnetra.server.enums.MysqlSnapshotLockType;
import com.valnetra.server.enums.ZfsSyncType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.representation.ActiveDirectoryParameters;
import com.valnetra.server.model.representation.AwsParameters;
import com.valnetra.server.model.representation.MaskingParameters;
import com.valnetra.server.model.representation.MonitoringParameters;
import com.valnetra.server.model.representation.NfsAccessParameters;
import com.valnetra.server.model.representation.SMTPParameters;
import com.valnetra.server.model.representation.StatisticParameters;
import com.valnetra.server.model.representation.TemporalType;
import com.valnetra.server.model.representation.request.AwsSettingParamsUpdateRequest;
import com.valnetra.server.model.representation.request.HttpProxyParameters;
import com.valnetra.server.model.representation.request.MaskingParametersUpdateRequest;
import com.valnetra.server.model.representation.request.MonitoringSettingParamsUpdateRequest;
import com.valnetra.server.model.representation.request.NfsAccessParamsUpdateRequest;
import com.valnetra.server.model.representation.request.SettingsDashboardRequest;
import com.valnetra.server.model.representation.request.StatisticSettingParamsUpdateRequest;
import com.valnetra.server.model.representation.request.ZfsPoolUtilizationParams;
import com.valnetra.server.model.representation.request.ZfsPoolUtilizationThresholds;
import com.valnetra.server.model.representation.response.SettingsDashboardResponse;
import com.valnetra.server.utils.SystemUtils;
import com.valnetra.server.utils.Utils;
import com.valnetra.server.validaton.ValidationUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.validation.constraints.NotNull;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestInstance;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;

/**
 * Service class designed to operate with application settings such as SMTP settings, Active Directory settings, and more.
 */
public class SettingsService {

	/*
	 * Defines the logger responsible for the execution flow of the class
	 */
	private static final Logger logger       = LoggerFactory.getLogger(SettingsService.class);

	/**
	 * Used only to serialize the pool thresholds.
	 */
	private static final ObjectMapper JSON_MAPPER =  new ObjectMapper();

	/** Contains the value which is returned when there is no information about new version is available */
	public static final String NO_NEW_VERSION = "No information about new version is available";

	/** Contains the value which is returned when there is no connectivity to the artifactory server */
	public static final String INTERNET_OR_PROXY_ERROR = "Failed to open HTTP connection. Please check your internet or proxy configuration and try again.";

	/*
	 * Contains instance of the configuration application, which is used to get access to all application properties based on property class
	 */
	private final ServerAppConfiguration configuration;

	/*
	 * Contains Data Access Object to perform operations with character type settings such as SMTP mail, AD and the like
	 */
	private final SettingsDao settingsDao;
	/**
	 * Computed once in the constructor from environment variables, so later changes to those
	 * variables are not seen.
	 */
	private final String environmentInfo;

	/**
	 * Not final because createOrUpdateHttpProxyParameters replaces it after saving.
	 */
	private HttpProxyParameters httpProxyParameters;

	/**
	 * Creates an instance of the service class by using the Dependency Injection mechanism
	 *
	 * @param settingsDao      Contains Data Access Object to perform operations with character type settings such as SMTP mail, AD and the like
	 * @param configuration Contains instance of the configuration application, which is used to get access to all application properties based on property class
	 */
	@Inject
	public SettingsService(SettingsDao settingsDao, ServerAppConfiguration configuration) {
		this.settingsDao   = settingsDao;
		this.configuration          = configuration;
		this.environmentInfo = getEnvironmentInfoFromSystemVariables();
		// A failure to read or decrypt the stored proxy settings falls back to a disabled proxy,
		// so the service can still be constructed.
		try {
			httpProxyParameters = retrieveHttpProxyParameters();
		} catch (Exception e) {
			httpProxyParameters = new HttpProxyParameters(false,null,null,null,null);
		}
		// Rewritten on every construction, so the stored value always reflects the current
		// configuration.
		if (null == configuration.getTimeoutConfiguration()) {
			saveProperty("start_VDB_duration_sec","0");
		} else {

			// The "#" pattern prints the number without grouping separators, so 1200 is stored as
			// "1200" rather than "1,200". This keeps it parseable by getProperty as an Integer.
			saveProperty("start_VDB_duration_sec",MessageFormat.format("{0,number,#}",configuration.getTimeoutConfiguration().getStartVdbTimeoutSeconds()));
		}

		if (logger.isDebugEnabled()) {
			logger.debug("{} created", getClass().getSimpleName());
		}
	}

	/* Retrieves a sequence of characters to identify the application instance
     *
	 * @return  - Returns a String type instance containing a sequence of characters to identify the instance of the application
	 */


	public String getNewId() {
		String id = null;
		if (null != settingsDao) {
			if (logger.isTraceEnabled()) {
				logger.trace("get new id from db");
			}
			id = settingsDao.getId();
			if (logger.isTraceEnabled()) {
				logger.trace("got new id from db: id = ''{}''", id);
			}
		}
		// Short ids are left-padded with zeros to eight characters, so "123" becomes "00000123".
		// Ids of eight or more characters are kept as they are.
		if (null != id && id.length() < 8) {
			String leadingZeros = Stream.generate(()->"0").limit(8 - id.length()).collect(Collectors.joining());
			id = leadingZeros + id;
		}
		// A random id is generated only when there is no DAO or it returned null.
		if (null == id) {
			id = SystemUtils.generateRandomId(10);
		}
		return id;
	}

	/**
	 * Gets SMTP settings and returns object {@link SMTPParameters}
	 * @return Returns {@link SMTPParameters} object containing SMTP mail configuration settings
	 */
	public SMTPParameters getSMTPParameters() {
		if (logger.isDebugEnabled()) {
			logger.debug("getSMTPParameters");
		}
		boolean enabled          = getProperty("smtp_enabled", Boolean.class);
		String  host             = getProperty("smtp_host", String.class);
		int     port             = getProperty("smtp_port", Integer.class);
		String  bindUsername     = getProperty("smtp_bind_username", String.class);
		String  bindPassword     = getProperty("smtp_bind_password", String.class);
		boolean isUseSSL         = getProperty("smtp_use_ssl", Boolean.class);
		String  emailFrom        = getProperty("smtp_email_from", String.class);
		String  emailRecipients  = getProperty("smtp_email_recipients", String.class);
		boolean isSendErrors     = getProperty("smtp_send_errors", Boolean.class);
		boolean isSendWarnings   = getProperty("smtp_send_warnings", Boolean.class);
		boolean isSendInfo       = getProperty("smtp_send_info", Boolean.class);
		return new SMTPParameters(enabled, host, port, bindUsername, bindPassword, isUseSSL, emailFrom, emailRecipients, isSendErrors, isSendWarnings, isSendInfo);
	}

	/**
	 * Saves SMTP parameters
	 *
	 * @param parameters contains object of the SMTP parameters
	 * @throws AccServerException is thrown when there are empty fields of SMTP settings
	 */
	public void saveSMTPParameters(SMTPParameters parameters) throws AccServerException {
		if (logger.isDebugEnabled()) {
			logger.debug("saveSMTPParameters {}", parameters);
		}
		// When disabled, only smtp_enabled is written. The other stored SMTP values are kept as
		// they were.
		if (parameters.isEnabled()) {
			ValidationUtils.validate(parameters);
			if (Utils.isEmpty(parameters.getHost())) {
				throw new AccServerException("The settings for the SMTP server is not saved due to ServerName/IP is not specified");
			}else{
				ValidationUtils.validateHost(parameters.getHost());
			}
			// A port of 0 is treated as not specified.
			if (0 == parameters.getPort()) {
				throw new AccServerException("The settings for the SMTP server is not saved due to Port is not specified");
			}
			if (Utils.isEmpty(parameters.getBindUsername())) {
				throw new AccServerException("The settings for the SMTP server is not saved due to Bind Username is not specified");
			}
			if (Utils.isEmpty(parameters.getBindPassword())) {
				throw new AccServerException("The settings for the SMTP server is not saved due to Bind Password is not specified");
			}

			// The sender address is optional and validated only when given.
			if (!Utils.isEmpty(parameters.getEmailFrom())) {
				ValidationUtils.validateEmail(parameters.getEmailFrom());
			}
			if (Utils.isEmpty(parameters.getEmailRecipients())) {
				throw new AccServerException("The settings for the SMTP server is not saved due to Email Recipients is not specified");
			}
			// Recipients are comma separated and each is trimmed before validation, but the
			// original untrimmed string is what gets stored. String.split drops trailing empty
			// entries, so a final comma is ignored.
			String emailRecipients[] = parameters.getEmailRecipients().split(",");
			for (String email : emailRecipients) {
				ValidationUtils.validateEmail(email.trim());
			}
			saveProperty("smtp_enabled", "1");
			saveProperty("smtp_host", parameters.getHost());
			saveProperty("smtp_port", parameters.getPort() + "");
			saveProperty("smtp_bind_username", parameters.getBindUsername());
			saveProperty("smtp_bind_password", parameters.getBindPassword() );
			saveProperty("smtp_use_ssl", parameters.isUseSSL() ? "1" : "0");
			saveProperty("smtp_email_from", parameters.getEmailFrom());
			saveProperty("smtp_email_recipients", parameters.getEmailRecipients());
			saveProperty("smtp_send_errors", parameters.isSendErrors() ? "1" : "0");
			saveProperty("smtp_send_warnings", parameters.isSendWarnings() ? "1" : "0");
			saveProperty("smtp_send_info", parameters.isSendInfo() ? "1" : "0");
		} else {
			saveProperty("smtp_enabled", "0");
		}
	}

	/**
	 * Gets Active Directory server settings and returns object {@link ActiveDirectoryParameters}
	 *
	 * @return Returns {@link ActiveDirectoryParameters} object containing Active Directory server settings
	 */
	public ActiveDirectoryParameters getActiveDirectoryParameters() {
		if (logger.isDebugEnabled()) {
			logger.debug("getActiveDirectoryParameters");
		}
		boolean   enabled      = getProperty("ad_enabled", Boolean.class);
		String host          = getProperty("ad_host", String.class);
		int    port = getProperty("ad_port", Integer.class);
		String authType          = getProperty("ad_auth_type", String.class);
		String domainName     = getProperty("ad_domain_name", String.class);
		String bindUsername    = getProperty("ad_bind_username", String.class);
		if (logger.isTraceEnabled()) {
			logger.trace("get property value: name = ''{}''", "ad_bind_password");
		}
		// Read straight from the DAO so that tracing shows only "***" for the bind password. An
		// absent value becomes an empty string.
		String bindPassword    = settingsDao.getProperty("ad_bind_password");
		if (logger.isTraceEnabled()) {
			logger.trace("got property value = ***");
		}
		if (null == bindPassword) {
			bindPassword = "";
		}
		int resetHour = getProperty("ad_reset_hour", Integer.class);
		return new ActiveDirectoryParameters(enabled, host, port, authType, domainName, bindUsername, bindPassword, resetHour);
	}

	/**
	 * Saves Active Directory server settings
	 *
	 * @param parameters contains object of the Active Directory server settings
	 * @throws AccServerException is thrown when there are empty fields of Active Directory server settings
	 */
	public void saveActiveDirectoryParameters(ActiveDirectoryParameters parameters) throws AccServerException {
		if (logger.isDebugEnabled()) {
			logger.debug("saveActiveDirectoryParameters {}", parameters);
		}
		if (parameters.isEnabled()) {
			ValidationUtils.validate(parameters);
			if (Utils.isEmpty(parameters.getHost())) {
				throw new AccServerException("The settings for the AD server is not saved due to ServerName/IP is not specified");
			}else{
				ValidationUtils.validateHost(parameters.getHost());
			}
			if (0 == parameters.getPort()) {
				throw new AccServerException("The settings for the AD server is not saved due to Port is not specified");
			}

			if (Utils.isEmpty(parameters.getDomainName())) {
				throw new AccServerException("The settings for the AD server is not saved due to AD Domain Name is not specified");
			}
			if (Utils.isEmpty(parameters.getBindUsername())) {
				throw new AccServerException("The settings for the AD server is not saved due to Bind Username is not specified");
			}

			if (Utils.isEmpty(parameters.getBindPassword())) {
				throw new AccServerException("The settings for the AD server is not saved due to Bind Password is not specified");
			}
			saveProperty("ad_enabled", "1");
			saveProperty("ad_host", parameters.getHost());
			saveProperty("ad_port", parameters.getPort() + "");
			saveProperty("ad_auth_type", parameters.getAuthType());
			saveProperty("ad_domain_name", parameters.getDomainName());
			saveProperty("ad_bind_username", parameters.getBindUsername());
			// Written through the DAO directly for the same reason, so the password never reaches
			// the trace log.
			if (isPropertyExists("ad_bind_password")) {
				if (logger.isTraceEnabled()) {
					logger.trace("update property: name = ''{}'', value = ***", "ad_bind_password");
				}
				settingsDao.updateProperty("ad_bind_password", parameters.getBindPassword());
				if (logger.isTraceEnabled()) {
					logger.trace("property updated");
				}
			} else {
				if (logger.isTraceEnabled()) {
					logger.trace("save property: name = ''{}'', value = ***", "ad_bind_password");
				}
				settingsDao.addNewProperty("ad_bind_password", parameters.getBindPassword());
				if (logger.isTraceEnabled()) {
					logger.trace("property saved");
				}
			}
			saveProperty("ad_reset_hour", parameters.getResetHour() + "");
		} else {
			saveProperty("ad_enabled", "0");
		}
	}

	/**
	 * Gets the value of the property based on the property name and the property type
	 *
	 * @param  name        Contains the name of the property the value of which you want to get
	 * @param  tClass      Contains the type of the returned property
	 * @param  _default    Contains a value that is returned when a property was not found
	 * @param <T>          Contains the type of the returned property
	 * @return             Returns the property value or default value if the property was not found
	 */
	public <T> T getProperty(String name, Class<T> tClass, T _default) {
		logger.debug("getProperty name = ''{}''", name);
		logger.trace("get property value: name = ''{}''", name);
		String value = settingsDao.getProperty(name);
		logger.trace("got property value = ''{}''", logValue(name, value));
		if (null == value) {
			return _default;
		}
		if (Boolean.class.equals(tClass)) {
			// Any stored value other than "0" reads as true, so "false" or an empty string is
			// true.
			return tClass.cast(!"0".equals(value));
		}
		if (Integer.class.equals(tClass)) {
			// Non-numeric stored text, including an empty string, makes Integer.parseInt throw
			// NumberFormatException. The default is not returned in that case.
			return tClass.cast(Integer.parseInt(value));
		}
		if (Double.class.equals(tClass)) {
			return tClass.cast(Double.parseDouble(value));
		}
		if (String.class.equals(tClass)) {
			return tClass.cast(value);
		}
		if (tClass.isEnum()) {
			// The stored text must be the exact constant name, otherwise Enum.valueOf throws
			// IllegalArgumentException.
			return tClass.cast(Enum.valueOf(tClass.asSubclass(Enum.class), value));
		}
		// Reached for any type other than Boolean, Integer, Double, String or an enum, but only
		// when the property exists; an absent property returns the default first.
		throw new IllegalArgumentException("Unsupported class of property");
	}

	/**
	 * Gets the value of the property based on the property name and the property type, using false, 0, 0.0 or an empty
	 * string as the default value depending on the type (null for other types)
	 *
	 * @param  name        Contains the name of the property the value of which you want to get
	 * @param  tClass      Contains the type of the returned property
	 * @param <T>          Contains the type of the returned property
	 * @return             Returns the property value or default value if the property was not found
	 */
	public <T> T getProperty(String name, Class<T> tClass) {
		// Defaults are false, 0, 0.0 or "" for the four supported scalar types, and null for enums
		// and anything else.
		T _default = null;
		if (Boolean.class.equals(tClass)) {
			_default = tClass.cast(false);
		} else if (Integer.class.equals(tClass)) {
			_default = tClass.cast(0);
		}
		if (Double.class.equals(tClass)) {
			_default = tClass.cast(0.0);
		} else if (String.class.equals(tClass)) {
			_default = tClass.cast("");
		}
		return getProperty(name, tClass, _default);
	}

	/**
	 * Checks whether there is any property in the database with the specified name
	 *
	 * @param name   Contains the name of the property to check
	 * @return       Returns boolean value as the result of the validation
	 */
	public boolean isPropertyExists(String name) {
		if (logger.isDebugEnabled()) {
			logger.debug("isPropertyExists name = ''{}''", name);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("get properties count: name = ''{}''", name);
		}
		long recordsCount = settingsDao.getCount(name);
		if (logger.isTraceEnabled()) {
			logger.trace("got properties count = {}", recordsCount);
		}
		return recordsCount > 0;
	}

	/**
	 * Adds a new application property to the database or modifies the existing one
	 *
	 * @param name          Contains the name of the property to add
	 * @param value         Contains a value that is set to a property
	 */
	public void saveProperty(String name, Object value) {
		// A null value stays null instead of becoming the text "null". Other objects are stored
		// using their toString form.
		saveProperty(name, null != value ? value + "" : null);
	}

	/**
	 * Adds a new application property to the database or modifies the existing one
	 *
	 * @param name          Contains the name of the property to add
	 * @param value         Contains the string that is set to the property
	 * @return              Returns property value which was set
	 */
	public String saveProperty(String name, String value) {
		if (logger.isDebugEnabled()) {
			logger.debug("saveProperty name=''{}'', value=''{}''", name, logValue(name, value));
		}

		if (isPropertyExists(name)) {
			if (logger.isTraceEnabled()) {
				logger.trace("update property: name = ''{}'', value = ''{}''", name, logValue(name, value));
			}
			settingsDao.updateProperty(name, value);
			if (logger.isTraceEnabled()) {
				logger.trace("property updated");
			}
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("save property: name = ''{}'', value = ''{}''", name, logValue(name, value));
			}
			settingsDao.addNewProperty(name, value);
			if (logger.isTraceEnabled()) {
				logger.trace("property saved");
			}
		}
		return value;
	}

	/**
	 * Gets the masking settings
	 *
	 * @return object {@link MaskingParameters}
	 */
	public MaskingParameters getMaskingParams() {
		Boolean isActive = getProperty("masking_is_active", Boolean.class);
		String host = getProperty("masking_host", String.class);
		Integer port = getProperty("masking_port", Integer.class);
		String username = getProperty("masking_username", String.class);
		String password = getProperty("masking_password", String.class);
		String policyId = getProperty("masking_policy_id", String.class);

		return new MaskingParameters(isActive, host, port, username, password, policyId);
	}

	/**
	 * Creates or updates the masking parameters
	 *
	 * @param params contains the parameters of the masking
	 */
	public void createOrUpdateMaskingParams(MaskingParametersUpdateRequest params) {
		saveProperty("masking_host", params.getHost());
		saveProperty("masking_port", String.valueOf(params.getPort()));
		saveProperty("masking_username", params.getUsername());
		saveProperty("masking_password", params.getPassword());
		saveProperty("masking_policy_id", params.getPolicyId());
		saveProperty("masking_is_active", params.getIsActive() ? "1" : "0");
	}

	/**
	 * Updates monitoring parameters
	 *
	 * @param editParams Contains the parameters of the monitoring
	 */
	public void updateMonitoringParams(MonitoringSettingParamsUpdateRequest editParams) {
		if (!getProperty("monitoring_is_enabled", Boolean.class).equals(editParams.getIsEnabled())) {
			saveProperty("monitoring_is_enabled", editParams.getIsEnabled() ? "1" : "0");
		}
	}

	/**
	 * Updates statistic parameters
	 *
	 * @param editParams Contains the statistic parameters
	 */
	public void updateStatisticParams(StatisticSettingParamsUpdateRequest editParams) {
		// The lookup uses a null default, so while the property is absent the comparison is always
		// unequal. The first update is therefore always stored, even when it equals the read
		// default of true used below.
		if (!editParams.getSendToUsageMateEnabled().equals(getProperty("send_events_to_usage_mate", Boolean.class, null))) {
			saveProperty("send_events_to_usage_mate", editParams.getSendToUsageMateEnabled() ? "1" : "0");
		}
	}

	/**
	 * Gets the monitoring parameters
	 *
	 * @return object {@link MonitoringParameters}
	 */
	public MonitoringParameters retrieveMonitoringParams() {
		Boolean isEnabled = getProperty("monitoring_is_enabled", Boolean.class);
		return new MonitoringParameters(isEnabled);
	}

	/**
	 * Gets the statistic parameters
	 *
	 * @return object {@link StatisticParameters}
	 */
	public StatisticParameters retrieveStatisticParams() {
		Boolean sendUsageStats = getProperty("send_events_to_usage_mate", Boolean.class, true);  // Default is true
		return new StatisticParameters(sendUsageStats);
	}

	/**
	 * Gets the settings dashboard
	 *
	 * @return object {@link SettingsDashboardResponse}
	 */
	public SettingsDashboardResponse retrieveSettingsDashboard() {
		// Defaults apply only to absent properties. For example, the refresh interval defaults to
		// 1 WEEK and the price per GB to 1.5.
		Double timeToGiProvision = getProperty("time_to_gi_provision", Double.class, 480.0);
		Double timeToVdbRefresh = getProperty("time_to_vdb_refresh", Double.class, 5 * 60.0);
		Integer refreshFrequency = getProperty("refresh_frequency", Integer.class, 1);
		TemporalType refreshTemporalType = getProperty("refresh_temporal_type", TemporalType.class, TemporalType.WEEK);
		Double virtualizationCostRate = getProperty("virtualization_cost_rate", Double.class, 100.0);
		Double annualPricePerGb = getProperty("annual_price_per_gb", Double.class, 1.5);

		return new SettingsDashboardResponse(timeToGiProvision, timeToVdbRefresh, refreshFrequency,
				refreshTemporalType, virtualizationCostRate, annualPricePerGb);
	}

	/**
	 * Saves the settings dashboard from a SettingsDashboardRequest
	 *
	 * @param settingsDashboard contains the data of settings dashboard
	 * @return object {@link SettingsDashboardResponse}
	 */
	public SettingsDashboardResponse saveSettingsDashboard(SettingsDashboardRequest settingsDashboard) {
		saveProperty("time_to_gi_provision", settingsDashboard.getTimeToGiProvision());
		saveProperty("time_to_vdb_refresh", settingsDashboard.getTimeToVdbRefresh());
		saveProperty("refresh_frequency", settingsDashboard.getRefreshFrequency());
		// Stored by constant name so that getProperty can turn it back into a TemporalType with
		// Enum.valueOf.
		saveProperty("refresh_temporal_type", settingsDashboard.getRefreshTemporalType().name());
		saveProperty("virtualization_cost_rate", settingsDashboard.getVirtualizationCostRate());
		saveProperty("annual_price_per_gb", settingsDashboard.getAnnualPricePerGb());

		return retrieveSettingsDashboard();
	}

	/**
	 * Gets the mode of application.
	 *
	 * @return   Returns object {@link AppRunType}
	 */
	public AppRunType getAppRunMode() {
		String appRunMode = getProperty("app_run_mode", String.class);
		// A blank or missing value means independent mode. Otherwise the stored text must be an
		// exact AppRunType name.
		return StringUtils.isBlank(appRunMode) ? AppRunType.independent : AppRunType.valueOf(appRunMode);
	}

	/**
	 * Creates or updates the AWS parameters
	 *
	 * @param awsSettingParamsUpdateRequest contains the object with updated AWS parameters
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws InvalidKeyException
	 * @throws UnrecoverableKeyException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws IOException
	 */
	public void createOrUpdateAwsParams (AwsSettingParamsUpdateRequest awsSettingParamsUpdateRequest) throws InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException, UnrecoverableKeyException, CertificateException, KeyStoreException, IOException {
		// A key made only of asterisks, or blank, means "unchanged". For example "********" keeps
		// the stored key, which is decrypted and reused.
		boolean isAccessKeyChanged = StringUtils.isNotBlank(awsSettingParamsUpdateRequest.getAccessKey().replaceAll("\\*", ""));
		boolean isSecretKeyChanged = StringUtils.isNotBlank(awsSettingParamsUpdateRequest.getSecretKey().replaceAll("\\*", ""));

		if (!isAccessKeyChanged || !isSecretKeyChanged) {
			AwsParameters oldAwsParameters = retrieveAwsParams();
			if (!isAccessKeyChanged) {
				awsSettingParamsUpdateRequest.setAccessKey(oldAwsParameters.getAccessKey());
			}
			if (!isSecretKeyChanged) {
				awsSettingParamsUpdateRequest.setSecretKey(oldAwsParameters.getSecretKey());
			}
		}
		// Runs before either key is written, so if verification throws, the stored keys are left
		// untouched.
		AwsFsxService.verifyAwsCredentials(awsSettingParamsUpdateRequest.getAccessKey(), awsSettingParamsUpdateRequest.getSecretKey());
		saveProperty("aws_access_key",EncryptionService.encryptDbValueWithBackwardCompatibility(awsSettingParamsUpdateRequest.getAccessKey()));
		saveProperty("aws_secret_key",EncryptionService.encryptDbValueWithBackwardCompatibility(awsSettingParamsUpdateRequest.getSecretKey()));
		// The region comes from the SDK's default provider chain, not from the request. It is
		// resolved after both keys have been saved, so if no region can be found the new keys are
		// already stored.
		@NotNull DefaultAwsRegionProviderChain regionProvider = DefaultAwsRegionProviderChain.builder().build();
		@NotNull Region region = regionProvider.getRegion();
		saveProperty("aws_current_region" ,region.toString());
	}

	public HttpProxyParameters createOrUpdateHttpProxyParameters(HttpProxyParameters httpProxyParameters) throws InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
		saveProperty("http_proxy_enabled", httpProxyParameters.isEnabled()? "1" : "0");
		saveProperty("http_proxy_host" , httpProxyParameters.getHost() != null ? httpProxyParameters.getHost() : "");
		saveProperty("http_proxy_port",httpProxyParameters.getPort() != null ? httpProxyParameters.getPort() + "" : "0" );
		saveProperty("http_proxy_user",httpProxyParameters.getUser() != null ? httpProxyParameters.getUser() : "" );
		// A blank password clears the stored one. A password made only of asterisks leaves it
		// unchanged. Anything else is encrypted and replaces it.
		if(StringUtils.isNotBlank(httpProxyParameters.getPassword())){
			boolean isPasswordChanged = StringUtils.isNotBlank(httpProxyParameters.getPassword().replaceAll("\\*", ""));
			if (isPasswordChanged) {
				saveProperty("http_proxy_password", EncryptionService.encryptDbValueWithBackwardCompatibility(httpProxyParameters.getPassword()));
			}
		} else {
			saveProperty("http_proxy_password", "");
		}
		// Refreshes the cached parameters that the no-argument readNewVersionUrl uses, so the next
		// version check goes through the new proxy.
		this.httpProxyParameters = retrieveHttpProxyParameters();
		return retrieveHttpProxyParameters();
	}

	public HttpProxyParameters testProxyParameters(HttpProxyParameters httpProxyParameters) throws InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
		if(StringUtils.isNotBlank(httpProxyParameters.getPassword())){
			// A masked password is replaced with the stored, decrypted one so the test connects
			// with the real credential. Nothing here is saved.
			boolean isPasswordMasked = StringUtils.isBlank(httpProxyParameters.getPassword().replaceAll("\\*", ""));
			if (isPasswordMasked) {
				httpProxyParameters.setPassword(EncryptionService.decryptDbValueWithBackwardCompatibility(getProperty("http_proxy_password", String.class, null)));
			}
		}

		String newVersionUrl = readNewVersionUrl(httpProxyParameters);

		// Catches a body that was only whitespace, which readNewVersionUrl trims to an empty
		// string instead of rejecting.
		if (StringUtils.isBlank(newVersionUrl)) {
			throw new AccServerException(INTERNET_OR_PROXY_ERROR);
		}

		return httpProxyParameters;
	}

	public HttpProxyParameters retrieveHttpProxyParameters() throws InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
		// Blank strings and port 0 are read back as null, matching the "" and "0" written by
		// createOrUpdateHttpProxyParameters for absent values.
		Integer portProperty = getProperty("http_proxy_port",Integer.class,null);
		String hostProperty = getProperty("http_proxy_host",String.class,null);
		String userProperty = getProperty("http_proxy_user", String.class,null);
		String passwordProperty = getProperty("http_proxy_password",String.class,null);

		return new HttpProxyParameters(
				getProperty("http_proxy_enabled", Boolean.class, false),
				StringUtils.isNotBlank(hostProperty) ? hostProperty : null,
				portProperty == null || portProperty == 0 ? null : portProperty,
				StringUtils.isNotBlank(userProperty) ? userProperty : null,
				StringUtils.isNotBlank(passwordProperty) ? EncryptionService.decryptDbValueWithBackwardCompatibility(passwordProperty) : null
		);
	}

	public AwsParameters retrieveAwsParams () throws InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException, NoSuchAlgorithmException, BadPaddingException, KeyStoreException, IOException, InvalidKeyException {
		String accessKey = EncryptionService.decryptDbValueWithBackwardCompatibility(getProperty("aws_access_key",String.class));
		String secretKey = EncryptionService.decryptDbValueWithBackwardCompatibility(getProperty("aws_secret_key",String.class));
		String region = getProperty("aws_current_region",String.class);

		return new AwsParameters(accessKey, secretKey, region);
	}

	public void checkNewAppVersion() {
		// When version checking is turned off in configuration, new_version_info is left
		// untouched.
		if (!configuration.appConfiguration.isCheckNewVersion()) {
			return;
		}
		try {
			// read URL address to the new version archive
			String newVersionUrl = readNewVersionUrl();

			// Equals "UNDEFINED" when the build properties cannot be read.
			String currentVersion = getVersion().get("artifactVersion");

			// Group 1 is either "N_M" or a single "N". The underscore is turned into a dot, so a
			// URL ending "virtualization-Release_3_12.zip" yields "3.12" and "Release_4.zip"
			// yields "4".
			Pattern getVersionPattern = Pattern.compile(".*virtualization-Release_((\\d+\\_\\d+)|(\\d+))\\.zip");
			Matcher matcher = getVersionPattern.matcher(newVersionUrl);
			if (matcher.find()) {
				String newVersion = matcher.group(1).replace("_", ".");
				if (compareVersions(newVersion, currentVersion) > 0) {
					ObjectNode newVersionInfo = ServerApp.getObjectMapper().createObjectNode()
							.put("downloadLink", newVersionUrl)
							.put("newVersion", newVersion);
					saveProperty("new_version_info", newVersionInfo.toString());
					logger.info("New version is available: {}", newVersionInfo);
				} else {
					// An empty string in new_version_info means no newer version was found,
					// whether the URL did not match or its version was not higher.
					saveProperty("new_version_info", "");
					logger.info("No new version available");
				}
			} else {
				saveProperty("new_version_info", "");
				logger.info("No new version available");
			}
		} catch (Exception e) {
			// Any failure, including a pattern or number parsing error, stores the connectivity
			// message in new_version_info. Readers of that property can therefore find plain error
			// text instead of JSON or an empty string.
			saveProperty("new_version_info", INTERNET_OR_PROXY_ERROR);
		}
	}

	public Map<String, String> getVersion() {
		String artifactVersion = null;
		String buildNumber = null;
		try {
			artifactVersion = Utils.getBuildProperty("artifact.version");
			buildNumber = Utils.getBuildProperty("buildNumber");
		} catch (IOException e) {
			logger.error("Error during building app version", e);
		}

		if (null == artifactVersion) {
			artifactVersion = "UNDEFINED";
		}
		if (null == buildNumber) {
			buildNumber = "UNDEFINED";
		}

		// Both entries are always present; a missing or unreadable build property becomes
		// "UNDEFINED".
		return ImmutableMap.of("artifactVersion", artifactVersion, "buildNumber", buildNumber);
	}

	public void createOrUpdateMysqlSnapshotLockType (MysqlSnapshotLockType mysqlSnapshotLockType) {
		saveProperty("mysql_snapshot_lock_type",mysqlSnapshotLockType.name());
	}

	public MysqlSnapshotLockType retrieveMysqlSnapshotLockType () {

		// Reading has a side effect: the first call stores LOCK_INSTANCE_FOR_BACKUP. An existing
		// but blank value is rejected, not replaced.
		if (false == isPropertyExists("mysql_snapshot_lock_type")) {
			saveProperty("mysql_snapshot_lock_type", MysqlSnapshotLockType.LOCK_INSTANCE_FOR_BACKUP.name());
		}

		String mysqlSnapshotLockType = getProperty("mysql_snapshot_lock_type", String.class, null);

		if (StringUtils.isBlank(mysqlSnapshotLockType)) {
			throw new IllegalArgumentException("The settings for MYSQL_SNAPSHOT_LOCK_TYPE property is empty");
		}
		return MysqlSnapshotLockType.valueOf(mysqlSnapshotLockType);
	}

	/**
	 * Updates Nfs Access parameters
	 *
	 * @param editParams Contains the parameters of the Nfs Access
	 */
	public void updateNfsAccessParams(NfsAccessParamsUpdateRequest editParams) {
		// An absent property counts as enabled, so a first request to enable is not written.
		if (!getProperty("nfs_access_is_enabled", Boolean.class, true).equals(editParams.getIsEnabled())) {
			saveProperty("nfs_access_is_enabled", editParams.getIsEnabled() ? "1" : "0");
		}
	}

	/**
	 * Gets the Nfs parameters
	 *
	 * @return object {@link NfsAccessParameters}
	 */
	public NfsAccessParameters retrieveNfsAccessParams() {
		Boolean isEnabled = getProperty("nfs_access_is_enabled", Boolean.class, true);
		return new NfsAccessParameters(isEnabled);
	}

	/**
	 * Updates DualIpMode parameters
	 * @param isDualModeEnabled whether the dual IP mode should be activated
	 */
	public void updateDualIpModeParams(boolean isDualModeEnabled) {
		// The property name must match the one read in isDualIpModeActivated, or the flag will
		// never appear set.
		if(!getProperty("duap_ip_mode_is_activated", Boolean.class, false).equals(isDualModeEnabled)) {
			saveProperty("duap_ip_mode_is_activated", isDualModeEnabled ? "1" : "0");
		}
	}

	/**
	 * Gets parameter of DualIpMode
	 * @return boolean parameter of is DualIpModeActivated
	 */
	public boolean isDualIpModeActivated() {
		return getProperty("duap_ip_mode_is_activated", Boolean.class, false);
	}

	/**
	 * Updates ZFS pools thresholds.
	 *
	 * @param poolsUtilizationParams Contains ZFS pool thresholds.
	 */
	public void updatePoolsUtilizationParams (ZfsPoolUtilizationParams poolsUtilizationParams) throws JsonProcessingException {
		// All thresholds are validated before anything is written, and each must lie in the range
		// 1 to 100 inclusive. The whole request is then stored as one JSON string.
		for (ZfsPoolUtilizationThresholds zfsPoolUtilizationParams : poolsUtilizationParams.getThresholds()) {
			if (StringUtils.isBlank(zfsPoolUtilizationParams.getPoolName())) {
				throw new AccServerException("The settings for Pool name cannot be empty");
			}
			if (zfsPoolUtilizationParams.getWarningThresholdPercentage() < 1 || zfsPoolUtilizationParams.getWarningThresholdPercentage() > 100) {
				throw new AccServerException(MessageFormat.format("Warning utilization must be in range between 1 and 100 for pool {0}",zfsPoolUtilizationParams.getPoolName()));
			}
			if (zfsPoolUtilizationParams.getCriticalThresholdPercentage() < 1 || zfsPoolUtilizationParams.getCriticalThresholdPercentage() > 100) {
				throw new AccServerException(MessageFormat.format("Critical utilization must be in range between 1 and 100 for pool {0}",zfsPoolUtilizationParams.getPoolName()));
			}
		}
		String json = JSON_MAPPER.writeValueAsString(poolsUtilizationParams);
		saveProperty("pools_utilization_threshold",json);
	}

	/**
	 * Makes the HTTP request to the artifact repository and receives the URL of a new version distribution.
	 *
	 * @param httpProxyParameters contains http proxy parameters
	 * @throws AccServerException if the request fails or no information about a new version is returned
	 */
	private String readNewVersionUrl(HttpProxyParameters httpProxyParameters) {

		String newVersionInfo = "";
		try (UnirestInstance uniREST = Unirest.spawnInstance()) {

			// SSL certificates are verified and failed requests are not retried. The spawned
			// instance is closed by try-with-resources, so proxy settings do not leak into other
			// Unirest clients.
			uniREST.config().verifySsl(true).automaticRetries(false);
			if (httpProxyParameters != null && httpProxyParameters.isEnabled()) {
				uniREST.config().proxy(httpProxyParameters.toUnirestProxy());
			}

			HttpResponse<String> response = uniREST.get(configuration.appConfiguration.getNewVersionInfoUrl())
					.header("accept", "text/plain")
					.header("Content-Type", "text/plain")
					.asString();

			// A non-200 status throws inside the try block, so it is caught below and callers only
			// ever see INTERNET_OR_PROXY_ERROR. The status code is logged at warn level.
			if (200 != response.getStatus()) {
				logger.warn("NewVersionUrl response code: {}", response.getStatus());
				throw new AccServerException(MessageFormat.format("The connectivity to the artifacts storage failed. Response code: {0}", response.getStatus()));
			}

			newVersionInfo = response.getBody();

			if (StringUtils.isEmpty(newVersionInfo)) {
				throw new AccServerException(NO_NEW_VERSION);
			}
			newVersionInfo = newVersionInfo.trim();
		} catch (Exception e) {
			logger.warn(e.getMessage());
			throw new AccServerException(INTERNET_OR_PROXY_ERROR);
		}

		return newVersionInfo;
	}

	/**
	 * Makes the HTTP request to the artifact repository and receives the URL of a new version distribution based on the stored http proxy parameters
	 *
	 * @throws AccServerException if the request fails or no information about a new version is returned
	 */
	private String readNewVersionUrl() {
		return readNewVersionUrl(getHttpProxyParameters());
	}

	private String getEnvironmentInfoFromSystemVariables () {

		String branch = System.getenv("ACC_BRANCH");
		String env = System.getenv("ACC_ENV");
		String commit = System.getenv("ACC_COMMIT");
		// Returns null only when all three variables are blank. Otherwise each present value adds
		// a part with a leading space, for example ACC_ENV=dev and ACC_COMMIT=1a2b give " env=dev
		// commit=1a2b".
		if (!StringUtils.isNotBlank(branch) && !StringUtils.isNotBlank(env) && !StringUtils.isNotBlank(commit)) {
			return null;
		}
		return MessageFormat.format("{0}{1}{2}",
				StringUtils.isNotBlank(env) ? (" env=" + env) : "",
				StringUtils.isNotBlank(branch) ? (" branch=" + branch) : "",
				StringUtils.isNotBlank(commit) ? (" commit=" + commit) : "");
	}

	public void createOrUpdateZfsSyncType (ZfsSyncType zfsSyncType) {
		saveProperty("vdb_zfs_sync",zfsSyncType.name());
	}

	public ZfsSyncType retrieveZfsSyncType () {

		// Same pattern as the MySQL lock type: the first read stores DISABLED, and a blank stored
		// value throws.
		if (false == isPropertyExists("vdb_zfs_sync")) {
			saveProperty("vdb_zfs_sync", ZfsSyncType.DISABLED.name());
		}

		String zfsSyncType = getProperty("vdb_zfs_sync", String.class, null);

		if (StringUtils.isBlank(zfsSyncType)) {
			throw new IllegalArgumentException("The settings for VDB ZFS_SYNC property is empty");
		}
		return ZfsSyncType.valueOf(zfsSyncType);
	}

	public String getEnvironmentInfo() {
		return environmentInfo;
	}

	public HttpProxyParameters getHttpProxyParameters() {
		return httpProxyParameters;
	}

	/**
	 * Masks the value for any property whose name contains "password", ignoring case.
	 */
	private static String logValue(String name, String value) {
		return StringUtils.containsIgnoreCase(name, "password") ? Utils.maskPassword(value) : value;
	}

	/**
	 * Compares only the runs of digits in each string, as numbers, from left to right. Other text
	 * is ignored and a missing part counts as 0. "2.10" against "2.9" is positive because 10 > 9,
	 * and "2" against "2.0" is 0. A value with no digits, such as "UNDEFINED", ranks below any
	 * version that has a non-zero number.
	 */
	private static int compareVersions(String first, String second) {
		Matcher left = Pattern.compile("\\d+").matcher(first);
		Matcher right = Pattern.compile("\\d+").matcher(second);
		while (true) {
			boolean hasLeft = left.find();
			boolean hasRight = right.find();
			if (!hasLeft && !hasRight) {
				return 0;
			}
			long l = hasLeft ? Long.parseLong(left.group()) : 0;
			long r = hasRight ? Long.parseLong(right.group()) : 0;
			if (l != r) {
				return Long.compare(l, r);
			}
		}
	}
}
