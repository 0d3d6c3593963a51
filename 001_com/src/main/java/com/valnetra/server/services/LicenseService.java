/*
 * Manages the product license, which is stored as a JKS keystore file on disk. It reads and
 * verifies the keystore's certificate chain into a License, and replaces the file with
 * certificates fetched over HTTP from AWS, free or renewal endpoints. Each new certificate is
 * first written to a "_tmp" sibling and parsed there; only after that succeeds is it moved over
 * the live file, so a certificate that fails to parse leaves the current file in place. getLicense
 * rebuilds the License from disk on each call, turns build failures into an absent or expired
 * License instead of throwing, compares the licensed Golden image size limit with the total from
 * VolumeDao, and caches a LicenseInfo summary. As a Managed object, start captures the AWS
 * instance id and fills the cache; validateLicenseAgainstGi throws when the license is expired,
 * absent or over its size limit.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.CertificateParameters;
import com.valnetra.server.enums.ComponentType;
import com.valnetra.server.enums.EventAction;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.exceptions.LicenseException;
import com.valnetra.server.exceptions.LicenseExpireException;
import com.valnetra.server.exceptions.NotFoundException;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.License;
import com.valnetra.server.model.representation.LicenseUI;
import com.valnetra.server.model.representation.request.GetAwsLicenseRequest;
import com.valnetra.server.model.representation.request.GetFreeLicenseRequest;
import com.valnetra.server.model.representation.request.HttpProxyParameters;
import com.valnetra.server.utils.LicenseUtils;
import com.valnetra.server.utils.SystemUtils;
import com.valnetra.server.utils.UnirestUtils;
import com.valnetra.server.utils.Utils;
import com.google.inject.Singleton;

import io.dropwizard.lifecycle.Managed;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestInstance;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.x509.X509CertImpl;

/**
 * One shared instance holds mutable state: licenseInfo and totalSizeOfDbUsed are rewritten by
 * getLicense and refreshLicenseInfo on whatever thread calls them.
 */
@Singleton
public class LicenseService implements Managed {

    private static final Logger logger = LoggerFactory.getLogger(LicenseService.class);

    /**
     * License type that getFreeLicense treats as replaceable: a present license of this type still
     * allows fetching a free one.
     */
    private static final String PREINSTALLED = "PREINSTALLED";
    /**
     * Settings key; once stored as true, sendUsageMateAwsInitEventIfRequired creates no further
     * purchase event.
     */
    private static final String AWS_LICENSE_INITIALIZED_KEY = "aws_license_initialized";
    /**
     * Settings key that getFreeLicense writes and getLicenseUi reads to report that a free license
     * was already fetched.
     */
    private static final String FREE_LICENSE_ALREADY_CHECKOUT = "free_license_already_checked";

    private final ServerAppConfiguration configuration;

    /**
     * Shown by validateLicenseAgainstGi, and set as the License message by getLicense when the
     * build fails on the validity-window check.
     */
    private static final String LICENSE_EXPIRED = "Your license has expired. To continue using the product please request a new license from Acme representative support@acme.example";
    private static final String LICENSE_ABSENT = "License not detected. To continue using the product please request a new license from Acme representative support@acme.example";
    /**
     * Appended to the product-name error in buildLicense; getLicense matches this text by
     * substring to keep such a license marked absent.
     */
    private static final String USE_LICENSE_FOR_VIRTUALIZATION = "Please use valid license for Virtualization application.";
    /**
     * MessageFormat pattern: {0} is the human-readable total size in use and {1} is the license
     * limit.
     */
    private static final String DATA_SOURCES_SIZE_EXCEEDS = "Your current total Golden images size [{0}] exceeds your license limit [{1}].\n" +
            "System is now in limited mode;\n" +
            "For license adjustment, contact support team support@acme.example or remove unnecessary Golden images.";
    /**
     * MessageFormat pattern whose {0} is the Golden image name returned by findForbiddenGiVolume.
     */
    private static final String DATA_SOURCES_SIZE_UNKNOWN = "The GI <{0}> has failed to calculate size.\n" +
            "Check the errors on GI screen details.";

    /**
     * Relative paths are resolved against the directory of the running jar by buildPath. The
     * constructor replaces this default when a configuration is supplied.
     */
    private String certificatePath = "conf/keystore/loki.cert";
    private final VolumeDao volumeDao;
    private final SettingsService settingsService;

    /**
     * Cached summary that stays null until the first refresh. Each getLicense call replaces it.
     */
    private LicenseInfo licenseInfo;

    /**
     * Null or empty means not running on AWS. It is set in start or through setAwsInstanceId.
     */
    private String awsInstanceId;

    /**
     * Last total reported by VolumeDao. It is updated only when the license being checked has a
     * positive size limit.
     */
    private long totalSizeOfDbUsed;

    @Override
    public void start() throws Exception {
        // Must run before the refresh, because getLicense reads awsInstanceId to set the
        // awsInstallation flag.
        awsInstanceId = SystemUtils.getAwsInstanceId();
        refreshLicenseInfo();
    }

    @Override
    public void stop() throws Exception {
    }

    /**
     * A null configuration only skips the path override, keeping the default certificate location.
     */
    @Inject
    public LicenseService(ServerAppConfiguration configuration, VolumeDao volumeDao, SettingsService settingsService) {
        this.configuration = configuration;
        this.volumeDao = volumeDao;
        this.settingsService = settingsService;

        if (configuration != null) {
            this.certificatePath = configuration.authenticationConfiguration.getLicensePath();
        }

        logger.debug("{} created", this.getClass().getSimpleName());
    }

    /**
     * Checks three preconditions in order (an AWS host id is present, the app port marks an AWS
     * build, no license is present), then fetches and installs the certificate and sends the
     * one-time event.
     */
    public LicenseUI getAwsLicense(GetAwsLicenseRequest awsLicenseRequest) throws LicenseException {
        if (Utils.isEmpty(awsInstanceId)) {
            throw new LicenseException("The application is currently running on a non-AWS host");
        }
        if (!keyIsAws(configuration.appConfiguration.getAppPort())) {
            throw new LicenseException("This application is not allowed to get AWS Marketplace license");
        }
        if (!getLicenseInfo().isAbsent()) {
            throw new LicenseException("License already presents, no need to get new one");
        }

        logger.info("Getting AWS marketplace license");

        byte[] certificate = getAwsCertificate(awsInstanceId, awsLicenseRequest.getCompanyName(),
                awsLicenseRequest.getEmail());

        // Throws on a bad certificate, so the event below is sent only after a successful install.
        updateLicense(certificate);
        // getLicense re-reads the newly installed file from disk and also refreshes licenseInfo.
        LicenseUI licenseUI = new LicenseUI(getLicense());
        sendUsageMateAwsInitEventIfRequired();

        logger.info("Got License for AWS marketplace successfully, LicenseId is '{}'", licenseUI.getLicenseId());
        return licenseUI;
    }

    /**
     * The settings flag limits the event to the first successful AWS install. EventService is
     * looked up from the injector at call time, not injected through the constructor.
     */
    private void sendUsageMateAwsInitEventIfRequired() {
        boolean awsInitialized = settingsService.getProperty(AWS_LICENSE_INITIALIZED_KEY, Boolean.class, false);
        if (!awsInitialized) {
            EventService eventService = ServerApp.getGuiceInjector().getInstance(EventService.class);
            Event aswInitEvent = new Event("The Virtualization application was purchased and started from AWS marketplace",
                    EventSeverity.INFO, ComponentType.SERVICE, EventAction.SYNCHRONIZATION,
                    awsInstanceId, EventAction.SYNCHRONIZATION.name(), "SYSTEM", "SYSTEM");
            eventService.createEvent(aswInitEvent);

            settingsService.saveProperty(AWS_LICENSE_INITIALIZED_KEY, true);
        }
    }

    /**
     * The status mapping is: 404 and 400 give NotFoundException, 409 uses the response body as the
     * message, any other non-200 code reports the status, and 200 returns the body decoded from
     * base64. The catch wraps everything, including the exceptions thrown here, so callers receive
     * only LicenseException.
     */
    public byte[] getAwsCertificate(String awsInstanceId, String companyName, String email) throws LicenseException {

        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstance(10000)) {

            HttpProxyParameters httpProxyParameters = settingsService.getHttpProxyParameters();
            // The proxy is applied only when the settings hold proxy parameters with the enabled
            // flag set.
            if (httpProxyParameters != null && httpProxyParameters.isEnabled()) {
                uniREST.config().proxy(httpProxyParameters.toUnirestProxy());
            }

            // The instance id, company and email travel as request headers, not as query
            // parameters.
            HttpResponse<String> response = uniREST.get(configuration.appConfiguration.getGetAwsLicenseUrl())
                    .header("aws_instance_id", awsInstanceId)
                    .header("company_name", companyName)
                    .header("email", email)
                    .asString();

            if (response.getStatus() == 404) {
                throw new NotFoundException("No prepared License for AWS marketplace installation was found. Please " +
                        "contact contact support team support@acme.example");
            }
            if (response.getStatus() == 409) {
                throw new LicenseException(response.getBody());
            } else if (response.getStatus() == 400) {
                throw new NotFoundException(MessageFormat.format("Error getting renewed license: {0}",
                        response.getBody()));
            } else if (response.getStatus() != 200) {
                throw new LicenseException(MessageFormat.format("The connectivity to the License service failed. Response code: {0}", response.getStatus()));
            }

            String responseString = response.getBody();
            // The body must be base64 text of the keystore bytes; invalid text makes the decoder
            // throw, and the catch below wraps that.
            return Base64.getDecoder().decode(responseString);

        } catch (Exception e) {
            throw new LicenseException(e);
        }

    }

    // AWS Marketplace builds are marked by an '8' as the fourth character of the app port
    private boolean keyIsAws(String appPort) {
        // Example: "1238" passes, "8080" fails because index 3 is '0', and "808" fails the length
        // check before charAt could run out of range.
        return !Utils.isEmpty(appPort) && appPort.length() >= 4 && appPort.charAt(3) == '8';
    }

    /**
     * Renews using the current license id. Unlike the AWS and free fetchers, getNewCertificate
     * does not wrap its exceptions, so a NotFoundException from it reaches the caller directly.
     */
    public LicenseUI checkRenewalLicense() throws Exception {
        License license = getLicense();
        logger.info("Checking new License for LicenseID '{}'", license.getLicenseId());

        // licenseInfo was just replaced by the getLicense call above, so this id matches the
        // license now on disk.
        byte[] certificate = getNewCertificate(licenseInfo.getLicenseId());

        updateLicense(certificate);
        LicenseUI licenseUI = new LicenseUI(getLicense());

        logger.info("License renewed successfully, new LicenseId is " + licenseUI.getLicenseId());
        return licenseUI;
    }

    /**
     * Resolves against the parent of the jar (or classes directory) location. Path.resolve returns
     * an absolute certificatePath unchanged, and only URISyntaxException is wrapped here.
     */
    private Path buildPath(String certificatePath) throws LicenseException {
        try {
            URL jarLocation = getClass().getProtectionDomain().getCodeSource().getLocation();
            Path jarDir = Paths.get(jarLocation.toURI()).getParent();
            return jarDir.resolve(certificatePath);
        } catch (URISyntaxException e) {
            throw new LicenseException(e);
        }
    }

    public void updateLicense(byte[] certificate) throws LicenseException {
        // Temporary sibling of the live file, for example "conf/keystore/loki.cert_tmp".
        String newCertificatePath = certificatePath + "_tmp";
        Path certPath = buildPath(certificatePath);
        Path newCertPath = buildPath(newCertificatePath);

        try {
            // Creates the temporary file or truncates an existing one before writing.
            Files.write(newCertPath, certificate);

            LicenseUtils.getKey("");

            // Building from the temporary path verifies the chain, the validity dates and the
            // product name before the live file is touched. Any failure jumps to the catch.
            License license = buildLicense(newCertificatePath);

            // Only flags and logs an oversized license without throwing, so such a license is
            // still installed.
            checkAvailableDbSize(license);

            // The live file is deleted before the move because Files.move without REPLACE_EXISTING
            // fails when the target exists. No license file exists between these two steps.
            Files.deleteIfExists(certPath);
            Files.move(newCertPath, certPath);

            logger.info("License updated successfully");
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // The full stack trace is logged above; callers get only the original message with a
            // prefix.
            throw new LicenseException("Bad certificate: " + e.getMessage());
        } finally {
            // Runs on success, where the file has already been moved and this does nothing, and on
            // failure, where it removes the rejected certificate.
            FileUtils.deleteQuietly(newCertPath.toFile());
        }
    }

    public LicenseUI getLicenseUi() {
        License license = getLicense();

        boolean freeLicenseChecked = settingsService.getProperty(FREE_LICENSE_ALREADY_CHECKOUT, Boolean.class, false);

        LicenseUI licenseUI = new LicenseUI(license);
        // The stored flag is reported only while a license is present, so an absent license shows
        // the flag as false.
        licenseUI.setAlreadyCheckoutFreeLicense(freeLicenseChecked && !license.isAbsent());

        return licenseUI;
    }

    /**
     * Allowed when no license is present or the present one is PREINSTALLED. A system fingerprint
     * identifies the machine instead of an AWS instance id.
     */
    public LicenseUI getFreeLicense(GetFreeLicenseRequest freeLicenseRequest) throws LicenseException {

        if (!getLicenseInfo().isAbsent() && !PREINSTALLED.equals(getLicenseInfo().getLicenseType())) {
            throw new LicenseException("License already presents, no need to get new one");
        }

        try {
            logger.info("Getting Free license");

            String instanceId = SystemUtils.getSystemFingerprint();
            byte[] certificate = getFreeCertificate(instanceId, freeLicenseRequest.getCompanyName(),
                    freeLicenseRequest.getEmail());

            updateLicense(certificate);

            LicenseUI licenseUI = new LicenseUI(getLicense());

            logger.info("Got free License successfully, LicenseId is '{}'", licenseUI.getLicenseId());
            return licenseUI;
        } finally {
            // Runs after both success and failure, and reads the cached type at that moment. After
            // a successful install the cache already holds the new license's type; after a failure
            // it still holds the previous one.
            if (!Utils.isEmpty(getLicenseInfo().getLicenseType()) && getLicenseInfo().getLicenseType().equals(PREINSTALLED)) {
                settingsService.saveProperty(FREE_LICENSE_ALREADY_CHECKOUT, true);
            }
        }

    }

    /**
     * Uses a default Unirest instance with automatic retries turned off and no explicit timeout.
     * Status handling matches getAwsCertificate, and every failure is wrapped in LicenseException.
     */
    public byte[] getFreeCertificate(String instanceId, String companyName, String email) throws LicenseException {

        try (UnirestInstance uniREST = Unirest.spawnInstance()) {

            uniREST.config().automaticRetries(false);

            HttpProxyParameters httpProxyParameters = settingsService.getHttpProxyParameters();
            if (httpProxyParameters != null && httpProxyParameters.isEnabled()) {
                uniREST.config().proxy(httpProxyParameters.toUnirestProxy());
            }

            HttpResponse<String> response = uniREST.get(configuration.appConfiguration.getGetFreeLicenseUrl())
                    .header("instance_id", instanceId)
                    .header("company_name", companyName)
                    .header("email", email)
                    .asString();

            if (response.getStatus() == 404) {
                throw new NotFoundException(MessageFormat.format("No prepared Free License was found. Please " +
                        "contact contact support team {0}", "support@acme.example"));
            }
            if (response.getStatus() == 409) {
                throw new LicenseException(response.getBody());
            } else if (response.getStatus() == 400) {
                throw new NotFoundException(MessageFormat.format("Error getting renewed license: {0}",
                        response.getBody()));
            } else if (response.getStatus() != 200) {
                throw new LicenseException(MessageFormat.format("The connectivity to the License service failed. " +
                        "Response code: {0}", response.getStatus()));
            }

            String responseString = response.getBody();
            return Base64.getDecoder().decode(responseString);

        } catch (Exception e) {
            throw new LicenseException(e);
        }

    }

    /**
     * Test mode skips every check. Expired is tested before absent because getLicense marks an
     * expired license as not absent. The size-exceeded message is the one that
     * checkAvailableDbSize composed.
     */
    public void validateLicenseAgainstGi(@Nullable String giVolumeId) throws LicenseException {
        logger.debug("validateLicenseAgainstGi");
        License license;

        if (configuration.testMode) {
            return;
        }

        license = getLicense();

        if (license.isExpired()) {
            throw new LicenseExpireException(LICENSE_EXPIRED);
        }

        if (license.isAbsent()) {
            throw new LicenseException(LICENSE_ABSENT);
        }

        if (license.isDbSizeExceeded()) {
            throw new LicenseException(license.getMessage());
        }

        // The per-volume lookup runs only when a volume id is given and the license has a positive
        // size limit; a limit of zero or less skips it.
        if (giVolumeId != null && license.getDbSizeBytes() > 0) {
            String giName = volumeDao.findForbiddenGiVolume(giVolumeId);
            if (giName != null) {
                throw new LicenseException(MessageFormat.format(DATA_SOURCES_SIZE_UNKNOWN, giName));
            }
        }
    }

    /**
     * Does not propagate LicenseException; a build failure is turned into a fallback License. Size
     * check, cache refresh and the AWS flag run on both paths.
     */
    public License getLicense() {
        License license;
        try {
            license = buildLicense(certificatePath);
            logger.debug("{} created", this.getClass().getSimpleName());
        } catch (LicenseException e) {
            // The fallback starts as absent, not expired and with AI allowed. It copies whatever
            // fields buildLicense had parsed before failing, which the exception carries.
            license = new License()
                    .setMessage("")
                    .setAiAllowed(true)
                    .setLicenseId(e.getLicenseId())
                    .setCustomerId(e.getCustomer())
                    .setCompany(e.getCompany())
                    .setEmail(e.getEmail())
                    .setStartDate(e.getStartDate())
                    .setEndDate(e.getEndDate())
                    .setAbsent(true)
                    .setExpired(false)
                    .setDbSizeBytes(e.getDbSizeBytes());

            logger.error(e.getMessage());
            logger.error(ExceptionUtils.getStackTrace(e));

            String errorMessage = "Error build license: " + e.getMessage();

            // Classification is by substring of the exception message, and later matches override
            // earlier ones. A date failure turns the license into expired and present, with the
            // expired message.
            if (!StringUtils.isEmpty(e.getMessage())) {
                if (e.getMessage().contains("NoSuchFileException")) {
                    errorMessage = LICENSE_ABSENT;
                    license.setExpired(false);
                }
                if (e.getMessage().contains("Current Date is out of Certificate date")) {
                    errorMessage = LICENSE_EXPIRED;
                    license.setExpired(true);
                    license.setAbsent(false);
                }
                // A product-name mismatch stays absent and keeps the generic "Error build
                // license:" message that contains the product text.
                if (e.getMessage().contains(USE_LICENSE_FOR_VIRTUALIZATION)) {
                    license.setAbsent(true);
                }
            }

            license.setMessage(errorMessage);
        }
        // Runs for fallback licenses too, so a size limit parsed before a failure still counts and
        // its message is appended to the error.
        checkAvailableDbSize(license);
        // Reuses this License instead of calling refreshLicenseInfo(), which would read the file
        // from disk again.
        refreshLicenseInfo(license);

        // Both an instance id and an AWS-marked app port are required for the installation to
        // count as AWS.
        license.setAwsInstallation(!StringUtils.isEmpty(awsInstanceId) && keyIsAws(configuration.appConfiguration.getAppPort()));

        return license;
    }

    /**
     * A null license or a limit that is null or zero or less skips the check. Example: a 100 GB
     * limit with 120 GB in use formats both values into the message and sets dbSizeExceeded. A
     * valid license gets that message alone; otherwise it is appended after ";\n" to the existing
     * error.
     */
    private void checkAvailableDbSize(License license) {
        if (license == null) {
            return;
        }
        if (license.getDbSizeBytes() == null || license.getDbSizeBytes() <= 0) {
            return;
        }

        totalSizeOfDbUsed = volumeDao.getTotalGiDbSizes();

        if (totalSizeOfDbUsed > license.getDbSizeBytes()) {
            String sizeExceedsMessage = MessageFormat.format(DATA_SOURCES_SIZE_EXCEEDS,
                    Utils.humanReadableGbCountSI(totalSizeOfDbUsed), Utils.humanReadableGbCountSI(license.getDbSizeBytes()));
            logger.warn(sizeExceedsMessage);

            if (license.isValid()) {
                license.setMessage(sizeExceedsMessage);
            } else {
                license.setMessage(license.getMessage() + ";\n" + sizeExceedsMessage);
            }
            license.setDbSizeExceeded(true);
        }
    }

    /**
     * Synchronized, so reads of the live and temporary keystores run one at a time. Test mode
     * skips the file and returns a License whose id comes from System.nanoTime. dbSize stays -1
     * when the certificate has no size field, which checkAvailableDbSize treats as no limit.
     */
    private synchronized License buildLicense(String keystoreFileName) throws LicenseException {
        if (configuration.testMode) {
            License license = new License();
            license.setLicenseId(System.nanoTime());
            return license;
        }

        Date certificateValidFrom = null, certificateValidTo = null;
        String customer = null;
        String company = "";
        String email = "";
        String licenseType = null;
        boolean aiAllowed = false;
        long licenseId = 0;
        long dbSize = -1;
        String productName = "";

        Path path = buildPath(keystoreFileName);
        logger.info("buildLicense for path {}", path);
        // A missing file makes this open throw inside the try, so the Throwable catch wraps it
        // with the defaults still unset.
        try (InputStream certificateStream = Files.newInputStream(path)) {
            LicenseHelper keys = readLicenseKeys();

            final String alias = keys.alias;
            final char[] password = keys.keyStoragePassword.toCharArray();

            // The first certificate is verified with the key from readLicenseKeys, not with a key
            // from the keystore.
            PublicKey publicKey = loadPublicKey(keys.certificatePassword);
            if (null == publicKey) {
                throw new LicenseException("Public key is empty");
            }

            KeyStore keyStore = KeyStore.getInstance("jks");
            logger.info("Reading Certificate from file '{}'", keystoreFileName);
            // The same password opens the store here and the key entry below.
            keyStore.load(certificateStream, password);

            Key key = keyStore.getKey(alias, password);
            // The alias must hold a private key entry; instanceof also rejects a null result for
            // an unknown alias.
            if (!(key instanceof PrivateKey)) {
                throw new LicenseException("Invalid PrivateKey: " + key);
            }

            Certificate[] certs = keyStore.getCertificateChain(alias);
            List<CertificateParameters> certificateParameters = Arrays.asList(CertificateParameters.values());
            Date currentDate = new Date();

            // Each certificate is verified against the current publicKey, which is then replaced
            // by that certificate's own key. So the first must be signed by the loaded key and
            // each later one by its predecessor. Dates and subject fields are overwritten per
            // certificate, so the last one's values win.
            for (Certificate cert : certs) {
                X509CertImpl x509cert = (X509CertImpl) cert;
                x509cert.verify(publicKey);

                certificateValidFrom = x509cert.getNotBefore();
                certificateValidTo = x509cert.getNotAfter();

                // Subject RDNs are matched against CertificateParameters by toString; types that
                // match none are skipped.
                LdapName certificateEntry = new LdapName(x509cert.getSubjectDN().getName());
                for (Rdn rdn : certificateEntry.getRdns()) {

                    Optional<CertificateParameters> certParameter = certificateParameters.stream().filter(p -> p.toString().equals(rdn.getType())).findFirst();

                    if (!certParameter.isPresent()) continue;

                    switch (certParameter.get()) {
                        case CUSTOMER_ID:
                            customer = rdn.getValue().toString();
                            if (!Utils.isEmpty(customer)) {
                                // Example: "A:::B" gives company "A", email "B" and customer "A".
                                // A value without ":::" sets company and customer to the whole
                                // value and leaves email empty.
                                String[] customerInfo = customer.split(":::");
                                company = customerInfo[0];
                                if (customerInfo.length > 1) {
                                    email = customerInfo[1];
                                    customer = company;
                                }
                            }
                            break;
                        case LICENSE_TYPE:
                            licenseType = rdn.getValue().toString();
                            break;
                        case LICENSE_ID:
                            // A non-numeric value throws NumberFormatException, which the catch
                            // turns into a build failure.
                            licenseId = new Long(rdn.getValue().toString());
                            break;
                        case AI_ALLOWED:
                            // Only the integer 1 enables AI; other integers disable it, and
                            // non-integers fail the build.
                            aiAllowed = Integer.parseInt(rdn.getValue().toString()) == 1;
                            break;
                        case DB_SIZE_BYTES:
                            dbSize = new Long(rdn.getValue().toString());
                            break;
                        case PRODUCT_NAME:
                            try {
                                productName = rdn.getValue().toString();
                            } catch (Exception e) {
                                logger.error("Error reading product name: {}", e.getMessage());
                            }
                            break;
                    }
                }
                publicKey = x509cert.getPublicKey();
            }
            // Uses the window of the last certificate processed. A null or empty chain makes the
            // loop or this comparison throw, and the catch turns that into a LicenseException.
            if (currentDate.before(certificateValidFrom) || currentDate.after(certificateValidTo)) {
                throw new LicenseException(MessageFormat.format("Current Date is out of Certificate date (from [{0}] to [{1}])", certificateValidFrom.toString(), certificateValidTo.toString()));
            }
            // An empty product name is accepted; only a non-empty name other than VIRTUALIZATION
            // is rejected.
            if (!Utils.isEmpty(productName) && !"VIRTUALIZATION".equals(productName)) {
                throw new LicenseException(MessageFormat.format("ProductName ''{0}'' from provided license is not applicable for this application. " +
                        USE_LICENSE_FOR_VIRTUALIZATION, productName));
            }
        } catch (Throwable e) {
            throw new LicenseException(e, licenseId, customer, company, email, certificateValidFrom, certificateValidTo, dbSize);
        }

        // Reached only when the whole try block succeeded.
        License lic = new License(licenseId, customer, licenseType, certificateValidFrom, certificateValidTo)
                .setAiAllowed(aiAllowed).setDbSizeBytes(dbSize).setCompany(company).setEmail(email);

        logger.info("The certificate was read successfully. License built: {}", lic);
        return lic;
    }

    /**
     * The three getKey calls are consumed in order as alias, keystore password and public key
     * text, so their sequence must not change.
     */
    private LicenseHelper readLicenseKeys() throws LicenseException {
        String aliasName = LicenseUtils.getKey();
        String keyStoragePassword = LicenseUtils.getKey();
        String certificatePassword = LicenseUtils.getKey();

        LicenseUtils.getKey("");

        return new LicenseHelper(aliasName, keyStoragePassword, certificatePassword);
    }

    /**
     * Snapshot of the License fields that callers check often, with the id as a string. A null
     * license leaves every field at its default; a non-null one must have a non-null license id.
     */
    @Data
    @Accessors(chain = true)
    public static class LicenseInfo {
        private String licenseId;
        private String customerId;
        private boolean absent;
        private boolean awsInstallation;
        private String licenseType;
        private boolean aiAllowed;
        private boolean dbSizeExceeded;

        public LicenseInfo(License license) {
            if (license != null) {
                this.licenseId = license.getLicenseId().toString();
                this.customerId = license.getCustomerId();
                this.aiAllowed = license.isAiAllowed();
                this.dbSizeExceeded = license.isDbSizeExceeded();
                this.absent = license.isAbsent();
                this.awsInstallation = license.isAwsInstallation();
                this.licenseType = license.getLicenseType();
            }
        }

    }

    /**
     * The first call reads and verifies the keystore from disk; later calls return the cached
     * snapshot.
     */
    public LicenseInfo getLicenseInfo() {
        if (licenseInfo == null) {
            refreshLicenseInfo();
        }

        return licenseInfo;
    }

    /**
     * Re-reads the license from disk through getLicense, which also runs the size check and
     * replaces the cache.
     */
    public synchronized void refreshLicenseInfo() {
        licenseInfo = new LicenseInfo(getLicense());
    }

    /**
     * Called from getLicense to store the License it just built without a second disk read.
     */
    private void refreshLicenseInfo(License license) {
        licenseInfo = new LicenseInfo(license);
    }

    /**
     * Strips the PEM header (with its CRLF) and the footer, base64-decodes the remainder and
     * parses it as an X.509-encoded RSA public key. On failure only the cause's message is kept.
     */
    private PublicKey loadPublicKey(String certificatePassword) throws LicenseException {
        try {
            String publicKeyPEM = certificatePassword.replace("-----BEGIN PUBLIC KEY-----\r\n", "");
            publicKeyPEM = publicKeyPEM.replace("-----END PUBLIC KEY-----", "");

            byte[] decoded = java.util.Base64.getDecoder().decode(publicKeyPEM);

            X509EncodedKeySpec spec =
                    new X509EncodedKeySpec(decoded);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey publicKey = kf.generatePublic(spec);
            return publicKey;
        } catch (Exception e) {
            throw new LicenseException(e.getMessage());
        }
    }

    /**
     * The URL is the renewal base plus "/" plus the existing id. There is no 409 case, so a 409
     * falls into the generic connectivity message, and nothing here is wrapped.
     */
    private byte[] getNewCertificate(String existingLicenseId) throws Exception {

        try (UnirestInstance uniREST = Unirest.spawnInstance()) {

            uniREST.config().automaticRetries(false);

            HttpProxyParameters httpProxyParameters = settingsService.getHttpProxyParameters();
            if (httpProxyParameters != null && httpProxyParameters.isEnabled()) {
                uniREST.config().proxy(httpProxyParameters.toUnirestProxy());
            }

            String getRenewedLicenseUrl = configuration.appConfiguration.getRenewalLicenseUrl() + "/" + existingLicenseId;
            HttpResponse<String> response = uniREST.get(getRenewedLicenseUrl).asString();

            if (response.getStatus() == 404) {
                throw new NotFoundException("No new License was found for LicenseID: " + existingLicenseId);
            } else if (response.getStatus() == 400) {
                throw new NotFoundException(MessageFormat.format("Error getting renewed license: {0}",
                        response.getBody()));
            } else if (response.getStatus() != 200) {
                throw new LicenseException(MessageFormat.format("The connectivity to the License service failed. Response code: {0}", response.getStatus()));
            }

            String responseString = response.getBody();
            return Base64.getDecoder().decode(responseString);

        }
    }

    /**
     * Holds the three values produced by readLicenseKeys for one buildLicense call.
     */
    private static class LicenseHelper {
        String alias = "";
        String keyStoragePassword = "";
        String certificatePassword = "";

        public LicenseHelper(String alias, String keyStoragePassword, String certificatePassword) {
            this.alias = alias;
            this.keyStoragePassword = keyStoragePassword;
            this.certificatePassword = certificatePassword;
        }
    }

    /**
     * Replaces the id captured in start; getLicense and getAwsLicense read the new value on their
     * next call.
     */
    public void setAwsInstanceId(String awsInstanceId) {
        this.awsInstanceId = awsInstanceId;
    }

    /**
     * Stays 0 until a license with a positive size limit has been checked.
     */
    public long getTotalSizeOfDbUsed() {
        return totalSizeOfDbUsed;
    }

}
