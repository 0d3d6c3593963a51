/*
 * Opens SSH sessions to remote hosts with JSch, runs commands on them and copies local files to
 * them with the SCP protocol. A caller first gets a Session from openSession and then passes it to
 * execSshCommand or execScpCommand. Each of those opens its own exec channel and always
 * disconnects it, but the session stays open for the caller. Host keys are shared through the
 * user's known_hosts file: an unknown host is added on first contact and a changed key is refused.
 * mask hides given values in every logged text and in failure messages.
 */
package com.valnetra.server.services;

import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.representation.self_service.agent.SshParametersFull;
import com.google.inject.Singleton;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.JSchUnknownHostKeyException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSH connections to remote hosts (agent self-deployment): opens sessions, runs commands and copies files by SCP.
 */
@Singleton
public class ConnectionService {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionService.class);

    /**
     * The same 30-second limit applies to the session connect and to each channel connect.
     */
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    /**
     * While a command runs, its output is drained and then the loop sleeps this long before it
     * checks again.
     */
    private static final int POLL_INTERVAL_MS = 100;
    // host keys in OpenSSH's file of the user the server runs as: a host met for the first time is added, a changed key is refused
    private static final Path KNOWN_HOSTS = Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts");

    /**
     * Authenticates by private key when one is given and by password otherwise. The known_hosts
     * file and its directory are created when absent, so setKnownHosts always has a file to load.
     * The loop runs at most twice for a new host: the first connect fails on the unknown key, the
     * key is added, and a fresh Session then connects against the now-known key.
     */
    public Session openSession(SshParametersFull sshParameters) throws JSchException, IOException {
        logger.debug("openSession {}@{}:{}", sshParameters.getUser(), sshParameters.getHost(), sshParameters.getPort());
        JSch jsch = new JSch();
        if (Files.notExists(KNOWN_HOSTS)) {
            Files.createDirectories(KNOWN_HOSTS.getParent());
            Files.createFile(KNOWN_HOSTS);
        }
        jsch.setKnownHosts(KNOWN_HOSTS.toString());
        boolean byKey = StringUtils.isNotBlank(sshParameters.getPrivateKey());
        if (byKey) {
            // The key text's UTF-8 bytes are the identity, named after the user, with no separate
            // public key and no passphrase, so the key must be unencrypted.
            jsch.addIdentity(sshParameters.getUser(), sshParameters.getPrivateKey().getBytes(StandardCharsets.UTF_8), null, null);
        }
        while (true) {
            Session session = jsch.getSession(sshParameters.getUser(), sshParameters.getHost(), sshParameters.getPort());
            if (!byKey) {
                session.setPassword(sshParameters.getPassword());
            }
            // With "ask" and no UserInfo, JSch throws JSchUnknownHostKeyException for an unknown
            // host, which is caught below. A changed key raises a different exception that is not
            // caught and leaves this method.
            session.setConfig("StrictHostKeyChecking", "ask");
            try {
                session.connect(CONNECT_TIMEOUT_MS);
                return session;
            } catch (JSchUnknownHostKeyException e) {
                // a host met for the first time (OpenSSH's accept-new): its key is added, then the session is opened again
                jsch.getHostKeyRepository().add(session.getHostKey(), null);
            }
        }
    }

    /**
     * Runs a command on the remote host and returns its standard output followed by its error output.
     *
     * @param failOnError     throw an {@link AccServerException} when the command exits with a non-zero status
     * @param sensitiveValues values (passwords and the like) that are masked in the log and in error messages
     */
    public String execSshCommand(Session session, String command, boolean failOnError, List<String> sensitiveValues)
            throws JSchException, IOException {
        // Masked once and reused for the debug log, the interruption message and the failure
        // message, so sensitive values never reach any of them.
        String maskedCommand = mask(command, sensitiveValues);
        logger.debug("execSshCommand on {}: {}", session.getHost(), maskedCommand);

        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        channel.setCommand(command);
        // Nothing is sent to the command's standard input.
        channel.setInputStream(null);
        ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
        // JSch writes error output into this buffer on its own, while standard output is read by
        // the loop below.
        channel.setErrStream(errorOutput);
        // The stream is taken before connect, as JSch's piped channel streams expect.
        InputStream in = channel.getInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int exitStatus;
        try {
            channel.connect(CONNECT_TIMEOUT_MS);
            byte[] buffer = new byte[4096];
            while (true) {
                // Only the bytes already available are read, so the loop never blocks on a read
                // while the channel is still open.
                while (in.available() > 0) {
                    int read = in.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                // After close, the loop goes round again while bytes remain, so the tail of the
                // output is not lost before the exit.
                if (channel.isClosed()) {
                    if (in.available() > 0) {
                        continue;
                    }
                    break;
                }
                Thread.sleep(POLL_INTERVAL_MS);
            }
            // This is read only after close. JSch reports -1 when no status arrived, and with
            // failOnError that counts as a failure.
            exitStatus = channel.getExitStatus();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and rethrows as an IOException subtype, so the declared
            // exceptions still hold.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(MessageFormat.format("Command ''{0}'' was interrupted", maskedCommand));
        } finally {
            channel.disconnect();
        }

        // Standard output comes first and the whole error output after it; the two are not
        // interleaved in time order.
        String result = output.toString(StandardCharsets.UTF_8) + errorOutput.toString(StandardCharsets.UTF_8);
        logger.debug("execSshCommand exit status {}, output: {}", exitStatus, mask(result, sensitiveValues));
        if (failOnError && exitStatus != 0) {
            // {2,number,#} prints the status without grouping, e.g. 1234 rather than 1,234, and
            // the doubled quotes print literal single quotes.
            throw new AccServerException(MessageFormat.format("Command ''{0}'' failed on host {1} with exit status {2,number,#}: {3}",
                    maskedCommand, session.getHost(), exitStatus, mask(result, sensitiveValues).trim()));
        }
        return result;
    }

    /**
     * Copies a local file to the remote host with the SCP protocol.
     */
    public void execScpCommand(Session session, String localFilePath, String remoteFilePath) throws JSchException, IOException {
        logger.debug("execScpCommand {} -> {}:{}", localFilePath, session.getHost(), remoteFilePath);
        File localFile = new File(localFilePath);
        // The local file is checked before any channel is opened, so a missing file costs no
        // remote call.
        if (!localFile.isFile()) {
            throw new AccServerException(MessageFormat.format("Local file ''{0}'' does not exist", localFilePath));
        }

        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        // The remote scp runs in sink mode (-t). Each ' in the path becomes '\'' inside single
        // quotes: a'b is sent as 'a'\''b'.
        channel.setCommand("scp -t '" + remoteFilePath.replace("'", "'\\''") + "'");
        try {
            OutputStream out = channel.getOutputStream();
            InputStream in = channel.getInputStream();
            channel.connect(CONNECT_TIMEOUT_MS);
            // The sink sends one zero byte when it is ready, and each later step is acknowledged
            // the same way.
            checkScpAck(in, remoteFilePath);

            // The header gives the mode, the size in bytes and the base name: a 2048-byte a.zip
            // gives "C0644 2048 a.zip\n".
            String header = "C0644 " + localFile.length() + " " + localFile.getName() + "\n";
            out.write(header.getBytes(StandardCharsets.UTF_8));
            out.flush();
            checkScpAck(in, remoteFilePath);

            Files.copy(localFile.toPath(), out);
            // A zero byte after the content ends the file, and the sink acknowledges it.
            out.write(0);
            out.flush();
            checkScpAck(in, remoteFilePath);
            // Closing the output sends EOF so the remote scp can finish before the channel is
            // disconnected.
            out.close();
        } finally {
            channel.disconnect();
        }
    }

    /**
     * Reads one status byte: 0 means success and -1 means the stream has ended. Any other value is
     * a refusal, and the text up to the next newline or the end of the stream becomes the
     * exception message.
     */
    private void checkScpAck(InputStream in, String remoteFilePath) throws IOException {
        int status = in.read();
        if (status == 0) {
            return;
        }
        if (status == -1) {
            throw new AccServerException(MessageFormat.format("SCP of ''{0}'': the remote side closed the connection", remoteFilePath));
        }
        StringBuilder message = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            message.append((char) c);
        }
        throw new AccServerException(MessageFormat.format("SCP of ''{0}'' failed: {1}", remoteFilePath, message));
    }

    /**
     * Returns the text unchanged when the text or the list is null. Each non-empty value is
     * replaced in list order: "pw=s3cr" with [s3cr] gives "pw=****". Empty values are skipped
     * because replacing "" would put **** between every character.
     */
    private static String mask(String text, List<String> sensitiveValues) {
        if (text == null || sensitiveValues == null) {
            return text;
        }
        String result = text;
        for (String value : sensitiveValues) {
            if (StringUtils.isNotEmpty(value)) {
                result = result.replace(value, "****");
            }
        }
        return result;
    }
}
