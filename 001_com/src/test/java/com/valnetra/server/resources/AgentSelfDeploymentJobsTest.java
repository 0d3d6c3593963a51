/*
 * Turns this machine into an agent host and drives one self-deployment through the server's HTTP
 * API. Before all tests it makes SSH keys, starts sshd on a free loopback port, starts rpcbind if
 * port 111 is free, and copies the kits and installer into DOWNLOADS. The single test first checks
 * a changed host key and then a wrong key, and only then runs a full install. It polls the status
 * endpoint for each step and finally looks for the agent in the agent list. Afterwards it stops
 * the installed agent, deletes ~/valnetra and the temp directory, and removes this host's
 * known_hosts entry, the same file ConnectionService reads inside this JVM.
 */
package com.valnetra.server.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.TestServer;
import com.valnetra.server.ZfsHost;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import javax.ws.rs.client.Entity;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Agent self-deployment (AgentSelfDeploymentResource) through the HTTP API of the real server onto this machine as the
 * agent host: Debian's sshd on a free port (its sessions get stubs/bin first on PATH), Debian's rpcbind on port 111 as
 * the central server's NFS, the agent kit of stubs/ and the release installer of 002_valnetra under ./DOWNLOADS.
 * The installer works in root's real ~/valnetra: the test removes it and stops the agent it started.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class AgentSelfDeploymentJobsTest {

    /**
     * The installer's working directory in the home of the user running the tests; it is removed
     * after all tests.
     */
    private static final Path HOME_VALNETRA = Paths.get(System.getProperty("user.home"), "valnetra");
    private static final Path KNOWN_HOSTS = Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts");
    private static Path dir;
    private static Process sshd;
    private static Process rpcbind;
    private static int sshPort;

    static {
        // This static block comes before SERVER in the source, so ZfsHost.reset() runs before the
        // server is built.
        ZfsHost.reset();
    }

    static final TestServer SERVER = new TestServer();
    static final DropwizardAppExtension<ServerAppConfiguration> APP = SERVER.extension();

    @BeforeAll
    static void startAgentHost() throws Exception {
        dir = Files.createTempDirectory("valnetra-sshd");
        // Three unencrypted RSA keys in PEM form: the host key, the key authorized for root, and a
        // key sshd does not accept.
        run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f", dir.resolve("host_key").toString());
        run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f", dir.resolve("root_key").toString());
        run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f", dir.resolve("wrong_key").toString());
        // Only root_key's public key is authorized, so logging in with wrong_key fails.
        Files.copy(dir.resolve("root_key.pub"), dir.resolve("authorized_keys"));
        sshPort = TestServer.freePort();
        String stubsBin = new File("../stubs/bin").getCanonicalPath();
        // Loopback only, and root may log in by key but not by password. StrictModes no skips
        // sshd's permission checks on the temp files. SetEnv puts stubs/bin first on PATH for
        // every session.
        Files.writeString(dir.resolve("sshd_config"), String.join("\n", "Port " + sshPort, "ListenAddress 127.0.0.1",
                "HostKey " + dir.resolve("host_key"), "AuthorizedKeysFile " + dir.resolve("authorized_keys"),
                "PermitRootLogin prohibit-password", "StrictModes no", "UsePAM no", "PidFile none",
                "SetEnv PATH=" + stubsBin + ":/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin", ""));
        Files.createDirectories(Paths.get("/run/sshd"));
        // -D keeps sshd in the foreground as a child process and -e sends its log to stderr, which
        // goes to sshd.log.
        sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir.resolve("sshd_config").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile()).start();
        // rpcbind is started, and later stopped, only when nothing already listens on port 111.
        if (!listening(111)) {
            rpcbind = new ProcessBuilder("/usr/sbin/rpcbind", "-f", "-w").inheritIO().start();
        }
        // Waits up to 50 × 200 ms = 10 s for both ports; the setup goes on even if they are still
        // closed.
        for (int i = 0; i < 50 && !(listening(sshPort) && listening(111)); i++) {
            Thread.sleep(200);
        }
        Path downloads = Files.createDirectories(Paths.get("DOWNLOADS"));
        for (String kit : new String[] {"source", "target"}) {
            String name = "Valnetra_linux_" + kit + "_agent_installation_kit.zip";
            Files.copy(Paths.get("../stubs/target", name), downloads.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        // The installer jar is copied under the name release-installer-1.0-SNAPSHOT.jar.
        Files.copy(Paths.get("../002_valnetra/target/release-installer.jar"),
                downloads.resolve("release-installer-1.0-SNAPSHOT.jar"), StandardCopyOption.REPLACE_EXISTING);
    }

    @AfterAll
    static void stopAgentHost() throws Exception {
        // The installed agent's pid file; if the process is still alive it is destroyed before its
        // directory is deleted.
        Path pid = HOME_VALNETRA.resolve("current/agent.pid");
        if (Files.exists(pid)) {
            ProcessHandle.of(Long.parseLong(Files.readString(pid).trim())).ifPresent(ProcessHandle::destroy);
        }
        delete(HOME_VALNETRA);
        // Removes every entry for this host and port, so the next run starts without the key
        // accepted here; its exit status is not checked.
        new ProcessBuilder("ssh-keygen", "-q", "-R", "[127.0.0.1]:" + sshPort, "-f", KNOWN_HOSTS.toString()).start().waitFor();
        sshd.destroy();
        if (rpcbind != null) {
            rpcbind.destroy();
        }
        delete(dir);
    }

    @Test
    void anAgentIsInstalledOverSshStartedRegisteredAndListed() throws Exception {
        String token = SERVER.signIn();
        // The host is registered and a pool is created first. The deployment starts once
        // deploy_pool shows up in the pool list, or after 60 × 500 ms = 30 s.
        SERVER.api("v1/pool/register_host", token).post(Entity.json(Map.of("host", "127.0.0.1"))).close();
        SERVER.api("v1/pool", token).post(Entity.json(Map.of("poolName", "deploy_pool", "type", "MAIN",
                "disks", new Object[] {Map.of("name", "/dev/sdb")}))).close();
        for (int i = 0; i < 60 && !SERVER.api("v1/pool", token).get(String.class).contains("deploy_pool"); i++) {
            Thread.sleep(500);
        }

        // a host known under another key is refused; once its old key is removed, its key is taken on the first connection
        Files.createDirectories(KNOWN_HOSTS.getParent());
        // The public key file is "ssh-rsa <key> <comment>" followed by a newline, so this appends
        // one complete entry pairing this host and port with the wrong key.
        Files.writeString(KNOWN_HOSTS, "[127.0.0.1]:" + sshPort + " " + Files.readString(dir.resolve("wrong_key.pub")),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // Port 8443 is never used, because the deployment stops at the SSH step.
        JsonNode changed = waitForStep(token, deploy(token, "root_key", 8443), "openSshConnectionToAgentHost");
        assertTrue(changed.get("message").asText().contains("HostKey has been changed"), changed.toString());
        // With the entry gone, the next connection is a first contact and ConnectionService stores
        // the real host key.
        run("ssh-keygen", "-q", "-R", "[127.0.0.1]:" + sshPort, "-f", KNOWN_HOSTS.toString());

        // The host key is now accepted, but sshd refuses wrong_key, so the step ends in ERROR with
        // JSch's "Auth fail".
        JsonNode refused = waitForStep(token, deploy(token, "wrong_key", 8443), "openSshConnectionToAgentHost");
        assertEquals("ERROR", refused.get("status").asText());
        assertTrue(refused.get("message").asText().startsWith(
                "Failed to open SSH connection to remote host 127.0.0.1, message: Auth fail"), refused.toString());

        int agentPort = TestServer.freePort();
        String deploymentId = deploy(token, "root_key", agentPort);
        // Waits for the last step; every step in the status must then be COMPLETED.
        JsonNode installed = waitForStep(token, deploymentId, "checkInstalledAgentOnRemoteHost");
        JsonNode steps = SERVER.api("v1/agent_self_service/status/" + deploymentId, token).get(JsonNode.class);
        assertEquals("COMPLETED", installed.get("status").asText(), steps.toString());
        steps.forEach(step -> assertEquals("COMPLETED", step.get("status").asText(), steps.toString()));
        assertTrue(steps.at("/checkWriteSpeedFromAgentToCentralViaNfs/message").asText().startsWith("100.0 Mb of data written"),
                steps.toString());
        assertTrue(Files.exists(HOME_VALNETRA.resolve("current/valnetra-stubs.jar")));
        String agents = "";
        // Polls up to 40 × 250 ms = 10 s until an agent named self-deployed is listed, then checks
        // it has the chosen port.
        for (int i = 0; i < 40 && !agents.contains("self-deployed"); i++) {
            Thread.sleep(250);
            agents = SERVER.api("v1/agents/source_agents", token).get(String.class);
        }
        assertTrue(agents.contains("\"port\":" + agentPort), agents);
    }

    /**
     * Sends the private key file as Base64 of its PEM text and returns the deploymentId of the
     * started job.
     */
    private static String deploy(String token, String key, int agentPort) throws Exception {
        Map<String, Object> request = Map.of("agentType", "Source",
                "createAgentRequest", Map.of("name", "self-deployed", "host", "127.0.0.1", "port", agentPort, "protocol", "http"),
                "sshParameters", Map.of("user", "root", "host", "127.0.0.1", "port", sshPort,
                        "privateKey", Base64.getEncoder().encodeToString(Files.readAllBytes(dir.resolve(key)))));
        JsonNode started = SERVER.api("v1/agent_self_service/agent_self_deployment", token).post(Entity.json(request), JsonNode.class);
        return started.get("deploymentId").asText();
    }

    /** Polls the status endpoint until the step has ended (or an earlier one failed) and returns the step. */
    private static JsonNode waitForStep(String token, String deploymentId, String name) throws InterruptedException {
        JsonNode steps = null;
        // Polls up to 600 × 500 ms = 5 min. It stops when the step is COMPLETED or ERROR, or when
        // any step in the JSON reads "ERROR". The step node is returned even then, and is null if
        // the step never appeared.
        for (int i = 0; i < 600; i++) {
            steps = SERVER.api("v1/agent_self_service/status/" + deploymentId, token).get(JsonNode.class);
            String status = steps.at("/" + name + "/status").asText();
            if (status.equals("COMPLETED") || status.equals("ERROR") || steps.toString().contains("\"ERROR\"")) {
                break;
            }
            Thread.sleep(500);
        }
        return steps.get(name);
    }

    private static void run(String... command) throws Exception {
        // The command's output goes to the test's console, and any non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static boolean listening(int port) {
        // Any accepted TCP connection counts as listening; every failure counts as not listening.
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    private static void delete(Path folder) throws Exception {
        if (Files.exists(folder)) {
            try (Stream<Path> paths = Files.walk(folder)) {
                // Reverse order deletes the children before their directories; failed deletes are
                // ignored.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
