package com.valnetra.server.resources;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.RollingPolicyBase;
import com.fasterxml.jackson.databind.JsonNode;
import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestServer;
import com.valnetra.server.enums.LogStatusEnum;
import com.valnetra.server.jobs.SendEventEmailJob;
import com.valnetra.server.jobs.SendEventsJob;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.LogHistory;
import com.valnetra.server.services.EventService;
import com.valnetra.server.services.LogService;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.LoggerFactory;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Events, logs and files, reports and licence through the running server's HTTP API (jobs 14, 15, 18, 19). */
@ExtendWith(DropwizardExtensionsSupport.class)
class EventsLogsReportsLicenseJobsTest {

    static final TestServer SERVER = new TestServer();
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();

    @Test
    void eventsAreListedByPeriodAndDatesAfterTestEventsAreGenerated() {
        String token = SERVER.signIn();
        assertEquals(200, SERVER.api("v1/events/test_generate/2020-01-01T00:00:00/2020-01-02T00:00:00", token)
                .post(Entity.json("")).getStatus());

        JsonNode generated = SERVER.api("v1/events/2020-01-01T00:00:00/2020-01-02T00:00:00", token).get(JsonNode.class);
        assertEquals(100, generated.size());
        assertEquals("message-99", generated.get(0).get("message").asText());
        assertEquals("test_user", generated.get(0).get("user").asText());

        List<String> lastDay = new ArrayList<>();
        SERVER.api("v1/events/last_24h", token).get(JsonNode.class).forEach(e -> lastDay.add(e.get("action").asText()));
        assertTrue(lastDay.contains("Application started"));
        assertFalse(lastDay.contains("Tost-0"));

        Response badDate = SERVER.api("v1/events/yesterday/2020-01-02T00:00:00", token).get();
        assertEquals(400, badDate.getStatus());
    }

    @Test
    void sendEventsAndEventEmailJobsRunWithSendingOffAndNoSmtp() throws Exception {
        Response started = APP.client().target("http://localhost:" + APP.getAdminPort() + "/tasks/startjob")
                .queryParam("JOB_NAME", "SendEventsJob").request().post(Entity.text(""));
        assertEquals(200, started.getStatus());

        EventService.getSendEventQueue().add(new EventService.SendEventItem(new Event(), null));
        new SendEventsJob().doRun();
        assertTrue(EventService.getSendEventQueue().isEmpty(), "sending is off: the queue is dropped");
        new SendEventEmailJob().doRun();
    }

    @Test
    void logsAreShownListedAndDownloadedAndObjectHistoryIsRead() {
        String token = SERVER.signIn();
        assertTrue(SERVER.api("v1/log/last", token).accept(MediaType.WILDCARD_TYPE).get(String.class).contains("Starting AccServer"));
        assertTrue(SERVER.api("v1/log/listFiles", token).get(String.class).contains("acc_server-backend.log"));
        assertEquals(200, SERVER.api("v1/log/download/acc_server-backend.log", token).accept(MediaType.WILDCARD_TYPE).get().getStatus());
        assertEquals(404, SERVER.api("v1/log/download/absent.log", token).accept(MediaType.WILDCARD_TYPE).get().getStatus());
        assertEquals(404, SERVER.api("v1/log/download/..%2Fpom.xml", token).accept(MediaType.WILDCARD_TYPE).get().getStatus());

        assertEquals(400, SERVER.api("v1/log/history/obj-1/list?method=last", token).get().getStatus());
        ServerApp.getGuiceInjector().getInstance(LogService.class).addLogHistory(LogHistory.builder().id("log-1")
                .objectId("obj-1").operation("Start VDB").uiCaption("Vdb Info").status(LogStatusEnum.OK).content("started").build());
        JsonNode list = SERVER.api("v1/log/history/obj-1/list?method=all", token).get(JsonNode.class);
        assertEquals("log-1", list.get(0).get("id").asText());
        assertEquals("started", SERVER.api("v1/log/log-1/history", token).get(JsonNode.class).get("content").asText());
    }

    @Test
    void rolledLogFilesAreNamedTheWayTheDiagnosticZipPicksThem() throws Exception {
        Logger root = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        RollingFileAppender<?> file = (RollingFileAppender<?>) root.getAppender("FILE");
        LocalDate yesterday = LocalDate.now().minusDays(1);
        String rolled = Paths.get(((RollingPolicyBase) file.getRollingPolicy()).getFileNamePattern()).getFileName().toString()
                .replace("%d{yyyy-MM-dd}", yesterday.toString()).replace("%i", "0");
        Path rolledFile = Paths.get(LogService.logsDirPath, rolled);
        Files.writeString(rolledFile, "rolled");
        try {
            LogService logService = ServerApp.getGuiceInjector().getInstance(LogService.class);
            assertTrue(logService.getAllLogFileNamesAfterDate(yesterday).contains(rolled));
            assertFalse(logService.getAllLogFileNamesAfterDate(LocalDate.now()).contains(rolled));
        } finally {
            Files.delete(rolledFile);
        }
    }

    @Test
    void filesAreDownloadedAndMissingOnesAreRefused() throws Exception {
        String token = SERVER.signIn();
        Path downloads = Paths.get("DOWNLOADS");
        boolean created = !Files.isDirectory(downloads);
        Path file = Files.createDirectories(downloads).resolve("events-test.txt");
        Files.writeString(file, "payload");
        try {
            assertEquals("payload", SERVER.api("v1/download/events-test.txt", token).accept(MediaType.WILDCARD_TYPE).get(String.class));
        } finally {
            Files.delete(file);
            if (created) {
                Files.delete(downloads);
            }
        }
        Response missing = SERVER.api("v1/download/events-test.txt", token).accept(MediaType.WILDCARD_TYPE).get();
        assertEquals("400 File 'events-test.txt' was not found in DOWNLOADS", missing.getStatus() + " " + missing.readEntity(String.class));
        Response absent = SERVER.api("v1/zipLogs?objectId=absent", token).accept(MediaType.WILDCARD_TYPE).get();
        assertEquals("400 Volume or VDB with ID 'absent' was not found", absent.getStatus() + " " + absent.readEntity(String.class));
    }

    @Test
    void reportSchemasAndPeriodReportsAnswerEmptyReports() {
        String token = SERVER.signIn();
        List<String> ids = new ArrayList<>();
        SERVER.api("v1/reports/schema", token).get(JsonNode.class).forEach(s -> ids.add(s.get("id").asText()));
        assertEquals(7, ids.size());

        JsonNode costs = SERVER.api("v1/reports/lifetime/costs/lifetime", token).post(Entity.json(""), JsonNode.class);
        assertEquals("0", costs.get("listableFields").get(0).get("Value").asText());
        assertEquals(0, SERVER.api("v1/reports/vdb/availability/last_week", token).post(Entity.json(""), JsonNode.class)
                .get("listableFields").size());
        assertEquals("0", SERVER.api("v1/reports/vdb/uptime/last_24h", token).post(Entity.json(""), JsonNode.class)
                .get("fields").get("total").asText());
        assertEquals(400, SERVER.api("v1/reports/vdb/uptime/forever", token).post(Entity.json("")).getStatus());
    }

    @Test
    void licenceIsAbsentAndCannotBeFetchedOrReplacedHere() {
        String token = SERVER.signIn();
        JsonNode licence = SERVER.api("v1/license", token).get(JsonNode.class);
        assertTrue(licence.get("absent").asBoolean());
        assertTrue(licence.get("message").asText().startsWith("License not detected"), licence.get("message").asText());

        Map<String, String> request = Map.of("companyName", "Acme", "email", "ops@acme.example");
        Response free = SERVER.api("v1/license/free", token).post(Entity.json(request));
        assertEquals(400, free.getStatus());
        assertTrue(free.readEntity(String.class).contains("127.0.0.1:9"));
        Response aws = SERVER.api("v1/license/aws", token).post(Entity.json(request));
        assertEquals(400, aws.getStatus());
        assertTrue(aws.readEntity(String.class).contains("non-AWS host"));

        FormDataMultiPart certificate = new FormDataMultiPart();
        certificate.field("file", "not a certificate");
        Response update = APP.client().register(MultiPartFeature.class)
                .target("http://localhost:" + APP.getLocalPort() + "/api/v1/license/update")
                .request(MediaType.APPLICATION_JSON_TYPE).header(HttpHeaders.AUTHORIZATION, "Bearer " + token)
                .post(Entity.entity(certificate, certificate.getMediaType()));
        assertEquals(400, update.getStatus());
        assertTrue(update.readEntity(String.class).contains("Bad certificate"));
        assertTrue(SERVER.api("v1/license", token).get(JsonNode.class).get("absent").asBoolean());
    }
}
