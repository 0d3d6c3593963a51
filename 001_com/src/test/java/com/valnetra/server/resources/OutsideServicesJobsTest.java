package com.valnetra.server.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestServer;
import com.valnetra.stubs.outside.OutsideServices;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * E-mail, Active Directory, licence service, new-version check, AWS instance metadata and events gateway (jobs 2, 14,
 * 16, 19, 24) against servers on this machine: GreenMail (SMTP and SMTPS), UnboundID's in-memory directory and the
 * OutsideServices stand-in of stubs/, which the server reaches through the app.* and scheduler.events URLs.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class OutsideServicesJobsTest {

    /**
     * STATE must be filled first: the instance-id file it holds is what the metadata URL below
     * serves.
     */
    static final Path STATE = tempDir();
    static final OutsideServices OUTSIDE = startOutside();
    static final String OUTSIDE_URL = "http://127.0.0.1:" + OUTSIDE.port();
    /**
     * Both ports are picked here so the same numbers serve GreenMail and the tests' SMTP settings.
     */
    static final int SMTP_PORT = TestServer.freePort();
    static final int SMTPS_PORT = TestServer.freePort();
    static final GreenMail MAIL = startMail();
    static final InMemoryDirectoryServer LDAP = startDirectory();

    /**
     * Every outside URL the server uses is pointed at OUTSIDE, so no request leaves the machine.
     */
    static final TestServer SERVER = new TestServer(
            ConfigOverride.config("app.awsMetadataUrl", OUTSIDE_URL + "/latest/meta-data/instance-id"),
            ConfigOverride.config("app.getFreeLicenseUrl", OUTSIDE_URL + "/license/free"),
            ConfigOverride.config("app.getAwsLicenseUrl", OUTSIDE_URL + "/license/aws"),
            ConfigOverride.config("app.renewalLicenseUrl", OUTSIDE_URL + "/license/renewed"),
            ConfigOverride.config("app.newVersionInfo", OUTSIDE_URL + "/valnetra/new-version.txt"),
            ConfigOverride.config("app.appPort", "0008"),
            ConfigOverride.config("scheduler.events.gatewayURL", OUTSIDE_URL + "/events"));
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();

    @AfterAll
    static void stopServers() {
        MAIL.stop();
        // The argument also closes client connections still open.
        LDAP.shutDown(true);
        OUTSIDE.stop();
    }

    @Test
    void smtpTestMailsArriveInPlainAndOverTlsWithUserAndPassword() throws Exception {
        String token = SERVER.signIn();
        // Two recipients separated by "; " are expected to arrive as two separate addresses.
        Map<String, Object> details = Map.of("host", "127.0.0.1", "port", SMTP_PORT, "bindUsername", "mailer",
                "bindPassword", "mail-pw", "emailFrom", "valnetra@example.com", "emailRecipients", "ops@example.com; dba@example.com");
        assertEquals(200, post("v1/settings/testSMTP", token, details).getStatus());
        // GreenMail keeps one received copy per recipient, so two copies are awaited for the two
        // recipients.
        MimeMessage test = mail("Valnetra SMTP connection test", 2);
        assertEquals(Set.of("ops@example.com", "dba@example.com"), recipients(test));
        assertEquals("valnetra@example.com", test.getFrom()[0].toString());
        assertTrue(test.getContent().toString().contains("test message sent by Valnetra"));

        // Purged so that the TLS check below only sees messages sent from here on.
        MAIL.purgeEmailFromAllMailboxes();
        // Copied into a HashMap because Map.of is immutable and the TLS variant changes entries.
        Map<String, Object> tls = new java.util.HashMap<>(details);
        tls.putAll(Map.of("port", SMTPS_PORT, "useSSL", true, "emailRecipients", "sec@example.com"));
        assertEquals(200, post("v1/settings/testSMTP", token, tls).getStatus());
        assertEquals(Set.of("sec@example.com"), recipients(mail("Valnetra SMTP connection test", 1)));
        // the certificate names 127.0.0.1, not localhost: the TLS connection is refused
        tls.put("host", "localhost");
        Response otherName = post("v1/settings/testSMTP", token, tls);
        assertEquals(400, otherName.getStatus());
        assertTrue(otherName.readEntity(String.class).contains("No name matching localhost found"));
        // The host is restored so the next refusal can only come from the wrong password.
        tls.put("host", "127.0.0.1");

        tls.put("bindPassword", "wrong");
        Response refused = post("v1/settings/testSMTP", token, tls);
        assertEquals(400, refused.getStatus());
        // GreenMail refuses the login, and the server's 400 body carries the AUTH PLAIN exchange.
        assertTrue(refused.readEntity(String.class).contains("AUTH PLAIN"));
    }

    @Test
    void eventEmailArrivesWithTheQueuedEvents() throws Exception {
        String token = SERVER.signIn();
        // Map.ofEntries is needed because there are 11 entries and Map.of takes at most 10 pairs.
        Map<String, Object> smtp = Map.ofEntries(Map.entry("enabled", true), Map.entry("host", "127.0.0.1"),
                Map.entry("port", SMTP_PORT), Map.entry("bindUsername", "mailer"), Map.entry("bindPassword", "mail-pw"),
                Map.entry("useSSL", false), Map.entry("emailFrom", "valnetra@example.com"),
                Map.entry("emailRecipients", "events@example.com"), Map.entry("sendErrors", true),
                Map.entry("sendWarnings", true), Map.entry("sendInfo", true));
        // saving the settings is itself an INFO event, queued for the next event e-mail
        assertEquals(200, post("v1/settings/smtp", token, smtp).getStatus());
        // The event e-mail job is started at once through the admin task instead of waiting for
        // its schedule.
        assertEquals(200, startJob("SendEventEmailJob").getStatus());

        MimeMessage events = mail("new event(s)", 1);
        assertTrue(events.getSubject().startsWith("Valnetra: "), events.getSubject());
        assertEquals(Set.of("events@example.com"), recipients(events));
        assertTrue(events.getContent().toString().contains("Message: The system parameter 'SMTP parameters' were successfully updated"),
                events.getContent().toString());
    }

    @Test
    void activeDirectoryUserSignsInAndAWrongPasswordIsRefused() {
        String token = SERVER.signIn();
        // The directory listens on a port chosen at start, read here for the settings.
        int port = LDAP.getListenPort();
        Map<String, Object> ad = Map.of("host", "127.0.0.1", "port", port, "authType", "simple", "domainName", "corp.local",
                "bindUsername", "cn=binder,dc=corp,dc=local", "bindPassword", "bind-pw");
        assertEquals(200, post("v1/settings/testAD", token, ad).getStatus());
        Map<String, Object> settings = new java.util.HashMap<>(ad);
        // A mutable copy of the tested settings, with the enabled flag and resetHour added before
        // saving.
        settings.putAll(Map.of("enabled", true, "resetHour", 3));
        assertEquals(200, post("v1/settings/active_directory", token, settings).getStatus());

        String login = "uid=jdoe,ou=people,dc=corp,dc=local";
        // The user is created with the full DN as login and authenticated against the directory,
        // not a local password.
        assertEquals(200, post("v1/users", token, Map.of("authType", "ACTIVE_DIRECTORY", "login", login,
                "email", "jdoe@corp.local", "admin", true)).getStatus());
        // A null token is passed because login needs none; the token it returns must then pass
        // check_token.
        JsonNode signedIn = SERVER.api("v1/login", null).post(Entity.json(Map.of("username", login, "password", "jdoe-pw")), JsonNode.class);
        assertEquals(200, SERVER.api("v1/check_token", signedIn.get("authToken").asText()).get().getStatus());
        assertEquals(403, SERVER.api("v1/login", null).post(Entity.json(Map.of("username", login, "password", "wrong"))).getStatus());
    }

    @Test
    void instanceIdIsReadAtStartAndTheLicenceServiceRefusesFreeAndAwsLicences() throws Exception {
        String token = SERVER.signIn();
        // The instance id served by the metadata URL makes the licence report an AWS installation.
        assertTrue(SERVER.api("v1/license", token).get(JsonNode.class).get("awsInstallation").asBoolean());

        Map<String, String> request = Map.of("companyName", "Acme", "email", "ops@acme.example");
        Response free = post("v1/license/free", token, request);
        assertEquals(400, free.getStatus());
        assertTrue(free.readEntity(String.class).contains("No free licence is issued to Acme <ops@acme.example>"));
        Response aws = post("v1/license/aws", token, request);
        assertEquals(400, aws.getStatus());
        assertTrue(aws.readEntity(String.class).contains("No aws licence is issued to Acme <ops@acme.example> for instance i-0123456789abcdef0"));
        assertTrue(SERVER.api("v1/license", token).get(JsonNode.class).get("absent").asBoolean());
        assertTrue(Files.readString(STATE.resolve(OutsideServices.LICENSE_LOG)).contains("GET /license/aws company_name=Acme"));
    }

    @Test
    void newVersionCheckStoresTheDownloadLinkAndVersion() throws Exception {
        String token = SERVER.signIn();
        String link = OUTSIDE_URL + "/downloads/virtualization-Release_3_1.zip";
        Files.writeString(STATE.resolve("valnetra/new-version.txt"), link + "\n");
        assertEquals(200, startJob("CheckNewVersionJob").getStatus());
        // Polls the new-version endpoint for up to 20 s until the job has stored version 3.1.
        waitFor(() -> SERVER.api("general/version/new", token).get().readEntity(String.class).contains("3.1"), 20);
        JsonNode info = SERVER.api("general/version/new", token).get(JsonNode.class);
        assertEquals(link, info.get("downloadLink").asText());
        assertEquals("3.1", info.get("newVersion").asText());
    }

    @Test
    void configurationEventsReachTheGatewayAndAreMarkedSent() throws Exception {
        String token = SERVER.signIn();
        // switched on on a fresh install, where the setting is absent and the GET already shows it on
        assertEquals(200, post("v1/settings/statistic", token, Map.of("enabled", true)).getStatus());
        // The job emits its events in the background; the hardware-stats message is awaited as its
        // end.
        assertEquals(200, startJob("PrepareConfigurationEventsJob").getStatus());
        waitFor(() -> !events(token, "Current hardware stats were successfully synced").isEmpty(), 30); // the job's last event
        assertEquals(200, startJob("SendEventsJob").getStatus());
        // Captured right after SendEventsJob starts, before all are marked sent, so the count and
        // ids are checked against the file below.
        List<JsonNode> synced = events(token, "The system parameters were successfully synced");
        // Polls until every one of these events is flagged sentToCollector.
        waitFor(() -> events(token, "The system parameters were successfully synced").stream().allMatch(e -> e.get("sentToCollector").asBoolean()), 30);

        String received = Files.readString(STATE.resolve(OutsideServices.EVENTS_FILE));
        assertEquals(8, synced.size());
        for (JsonNode event : synced) {
            assertTrue(received.contains("\"id\":\"" + event.get("id").asText() + "\""), event.toString());
        }
        // String.format, not MessageFormat: the name is quoted once
        assertTrue(received.contains("\"message\":\"The user 'admin' config was successfully synced\""), received);
    }

    private static List<JsonNode> events(String token, String message) {
        // Only events whose message equals the text exactly are kept.
        return StreamSupport.stream(SERVER.api("v1/events/last_24h", token).get(JsonNode.class).spliterator(), false)
                .filter(e -> e.get("message").asText().equals(message))
                .collect(Collectors.toList());
    }

    private static Response post(String path, String token, Object body) {
        return SERVER.api(path, token).post(Entity.json(body));
    }

    private static Response startJob(String job) {
        // Jobs are started through the admin port's startjob task with the job name as query
        // parameter and an empty text body.
        return APP.client().target("http://localhost:" + APP.getAdminPort() + "/tasks/startjob")
                .queryParam("JOB_NAME", job).request().post(Entity.text(""));
    }

    /** The first received message whose subject contains the text, once it has reached all its recipients. */
    private static MimeMessage mail(String subject, int copies) throws Exception {
        // Polls every 200 ms for up to 30 s; the first match is returned only once at least copies
        // matching messages exist, otherwise an AssertionError is thrown.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < end) {
            List<MimeMessage> found = Arrays.stream(MAIL.getReceivedMessages())
                    .filter(m -> subjectOf(m).contains(subject)).collect(Collectors.toList());
            if (found.size() >= copies) {
                return found.get(0);
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no e-mail '" + subject + "' within 30 s");
    }

    private static String subjectOf(MimeMessage message) {
        try {
            // String.valueOf turns a missing subject into the text "null" instead of a
            // NullPointerException in the filter.
            return String.valueOf(message.getSubject());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Set<String> recipients(MimeMessage message) throws Exception {
        // Only TO recipients are collected, as a set so their order does not matter.
        return Arrays.stream(message.getRecipients(Message.RecipientType.TO)).map(Object::toString).collect(Collectors.toSet());
    }

    private static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // The condition is checked before each sleep, so one that already holds returns at once;
        // after the deadline the test fails.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("not within " + seconds + " s");
            Thread.sleep(200);
        }
    }

    private static Path tempDir() {
        try {
            Path state = Files.createTempDirectory("outside-state");
            Files.createDirectories(state.resolve("latest/meta-data"));
            Files.writeString(state.resolve("latest/meta-data/instance-id"), "i-0123456789abcdef0");
            // The new-version file is written here later by
            // newVersionCheckStoresTheDownloadLinkAndVersion.
            Files.createDirectories(state.resolve("valnetra"));
            return state;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static OutsideServices startOutside() {
        try {
            return new OutsideServices(0, STATE).start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * GreenMail on SMTP and SMTPS; the server's implicit TLS checks the certificate against the JVM truststore and the
     * host name, so SMTPS serves a certificate made here for 127.0.0.1, which the truststore holds.
     */
    private static GreenMail startMail() {
        try {
            Path keyStore = STATE.resolve("greenmail.p12");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "greenmail", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit")
                    .inheritIO().start();
            assertEquals(0, keytool.waitFor());
            // GreenMail's keystore properties and the JVM truststore properties must be set before
            // GreenMail starts and before the first default TLS connection, since both read them
            // at that point.
            System.setProperty("greenmail.tls.keystore.file", keyStore.toString());
            System.setProperty("greenmail.tls.keystore.password", "changeit");
            System.setProperty("greenmail.tls.key.password", "changeit");
            System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        GreenMail mail = new GreenMail(new ServerSetup[]{
                new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(SMTPS_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS)});
        // The account's e-mail, login and password match the SMTP settings the tests send.
        mail.setUser("valnetra@example.com", "mailer", "mail-pw");
        mail.start();
        return mail;
    }

    /** The directory with a bind user and one person, as an Active Directory holds them. */
    private static InMemoryDirectoryServer startDirectory() {
        try {
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=corp,dc=local");
            // Port 0 makes the listener choose a free port, read later through getListenPort.
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
            InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
            // Entries are added parent first, since the directory rejects an entry whose parent is
            // absent.
            directory.add("dn: dc=corp,dc=local", "objectClass: domain", "dc: corp");
            directory.add("dn: ou=people,dc=corp,dc=local", "objectClass: organizationalUnit", "ou: people");
            directory.add("dn: cn=binder,dc=corp,dc=local", "objectClass: person", "cn: binder", "sn: Binder", "userPassword: bind-pw");
            directory.add("dn: uid=jdoe,ou=people,dc=corp,dc=local", "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe",
                    "sn: Doe", "userPassword: jdoe-pw");
            // The server starts listening only after all entries are loaded.
            directory.startListening();
            return directory;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
