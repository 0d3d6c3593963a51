/*
 * Sends one plain-text e-mail per call by speaking SMTP directly over a socket. Both public
 * methods unpack their settings and call send. send checks the host, recipients and sender, then
 * opens an SmtpConnection. It upgrades to TLS with STARTTLS when the server offers it and implicit
 * SSL is off, and authenticates when a username is given. It then runs MAIL FROM, RCPT TO, DATA
 * and QUIT, checking each reply against the codes it expects. SmtpConnection owns the socket and
 * its reader and writer, and rebinds both streams after a TLS upgrade. A rejected command becomes
 * an AccServerException with the server's reply, and an IOException is wrapped into one that names
 * the host and port.
 */
package com.valnetra.server.services;

import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.representation.SMTPConnectionDetails;
import com.valnetra.server.model.representation.SMTPParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends e-mails over SMTP (plain, implicit SSL or STARTTLS; AUTH PLAIN/LOGIN) without a mail library:
 * the SMTP connection test and the event e-mails.
 */
public class EmailService {
    private static final Logger logger = LoggerFactory.getLogger(EmailService.class);

    /**
     * Limits only the TCP connect; every later read is bounded by READ_TIMEOUT_MS instead.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /**
     * Applied to the plain socket and again to each TLS socket, so a silent server makes readReply
     * fail with an IOException that send wraps.
     */
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final String TEST_SUBJECT = "Valnetra SMTP connection test";
    private static final String TEST_BODY = "This is a test message sent by Valnetra to check the SMTP settings.";

    /**
     * Checks the SMTP settings by sending a test message to the recipients.
     */
    public void testSMTPConnection(SMTPConnectionDetails details) throws AccServerException {
        logger.debug("testSMTPConnection {}", details);
        // The test goes through the same path as a real message, so any failure reaches the caller
        // as an AccServerException carrying the server's reply.
        send(details.getHost(), details.getPort(), details.isUseSSL(), details.getBindUsername(), details.getBindPassword(),
                details.getEmailFrom(), details.getEmailRecipients(), TEST_SUBJECT, TEST_BODY);
    }

    /**
     * Sends a plain text message to the recipients of the saved SMTP settings.
     */
    public void sendEmail(SMTPParameters parameters, String subject, String body) throws AccServerException {
        logger.debug("sendEmail ''{}'' with {}", subject, parameters);
        send(parameters.getHost(), parameters.getPort(), parameters.isUseSSL(), parameters.getBindUsername(), parameters.getBindPassword(),
                parameters.getEmailFrom(), parameters.getEmailRecipients(), subject, body);
    }

    /**
     * Every check here runs before a connection is opened, so bad settings fail without network
     * traffic. The sender falls back to the trimmed username when emailFrom is blank. A username
     * without '@' is then rejected even if it could authenticate.
     */
    private void send(String host, int port, boolean useSSL, String username, String password,
                      String emailFrom, String emailRecipients, String subject, String body) {
        if (StringUtils.isBlank(host)) {
            throw new AccServerException("SMTP host should not be empty.");
        }
        List<String> recipients = parseRecipients(emailRecipients);
        if (recipients.isEmpty()) {
            throw new AccServerException("At least one e-mail recipient should be given.");
        }
        String from = StringUtils.isNotBlank(emailFrom) ? emailFrom.trim() : StringUtils.trimToEmpty(username);
        // The only check on the sender is that it contains '@'. A blank sender becomes "" and is
        // rejected here.
        if (!from.contains("@")) {
            throw new AccServerException("The sender e-mail address is not valid: '" + from + "'");
        }

        // try-with-resources closes the socket on every exit, including the exceptions thrown by
        // checkCode.
        try (SmtpConnection smtp = new SmtpConnection(host, port, useSSL)) {
            // The server's 220 greeting must be read before EHLO. The null logged command makes
            // checkCode report a refused connection rather than a rejected command.
            smtp.expect(220, null);
            List<String> capabilities = smtp.ehlo();
            // STARTTLS is only tried on a plain connection whose EHLO reply lists it; otherwise
            // the session goes on unencrypted.
            if (!useSSL && capabilities.stream().anyMatch(c -> c.toUpperCase(Locale.ROOT).startsWith("STARTTLS"))) {
                smtp.command("STARTTLS", 220);
                smtp.startTls();
                // EHLO is repeated after the upgrade because the extensions can change once TLS is
                // on. The new list, including AUTH, is the one authenticate reads.
                capabilities = smtp.ehlo();
            }
            // With a blank username no AUTH is sent at all; a null password is sent as an empty
            // string.
            if (StringUtils.isNotBlank(username)) {
                authenticate(smtp, capabilities, username, StringUtils.defaultString(password));
            }
            smtp.command("MAIL FROM:<" + from + ">", 250);
            for (String recipient : recipients) {
                // 251 is also accepted: the server takes the recipient and will forward it.
                smtp.command("RCPT TO:<" + recipient + ">", 250, 251);
            }
            smtp.command("DATA", 354);
            // No line of the built message starts with a dot, because each header starts with its
            // name and the body is base64. The lone "." sent next therefore cannot clash with the
            // content.
            smtp.writeRaw(buildMessage(from, recipients, subject, body));
            smtp.command(".", 250);
            smtp.command("QUIT", 221);
        } catch (AccServerException e) {
            throw e;
        } catch (IOException e) {
            logger.warn("SMTP error with {}:{}", host, port, e);
            // The {1,number,#} pattern prints the port without grouping, for example 2525 rather
            // than 2,525.
            throw new AccServerException(MessageFormat.format("Could not send e-mail through {0}:{1,number,#}: {2}",
                    host, port, e.getMessage()), e);
        }
    }

    /**
     * Reads the first EHLO extension that starts with AUTH, uppercased. PLAIN is used when it is
     * listed or when LOGIN is not listed, which includes a server that lists no AUTH line at all.
     * LOGIN is used only when LOGIN is listed and PLAIN is not. "AUTH LOGIN PLAIN" gives PLAIN;
     * "AUTH LOGIN" gives LOGIN.
     */
    private void authenticate(SmtpConnection smtp, List<String> capabilities, String username, String password) throws IOException {
        String authLine = capabilities.stream()
                .map(c -> c.toUpperCase(Locale.ROOT))
                .filter(c -> c.startsWith("AUTH"))
                .findFirst()
                .orElse("");
        Base64.Encoder encoder = Base64.getEncoder();
        if (authLine.contains("PLAIN") || !authLine.contains("LOGIN")) {
            // The PLAIN token is an empty authorization identity, a NUL, the username, a NUL and
            // the password, base64-encoded as UTF-8.
            String token = encoder.encodeToString(("\0" + username + "\0" + password).getBytes(StandardCharsets.UTF_8));
            // The masked text is what appears in error messages, so the credentials never show up
            // in an exception.
            smtp.command("AUTH PLAIN " + token, "AUTH PLAIN ****", 235);
        } else {
            // LOGIN takes three round trips: a 334 prompt for the username, a 334 prompt for the
            // password, then 235 on success.
            smtp.command("AUTH LOGIN", 334);
            smtp.command(encoder.encodeToString(username.getBytes(StandardCharsets.UTF_8)), "****", 334);
            smtp.command(encoder.encodeToString(password.getBytes(StandardCharsets.UTF_8)), "****", 235);
        }
    }

    /**
     * Splits on runs of commas, semicolons and whitespace. For example, "a@x, b@y;c@z" gives three
     * recipients. A leading separator produces an empty first element, which the filter removes.
     * Duplicates are kept, so each one gets its own RCPT TO.
     */
    private static List<String> parseRecipients(String emailRecipients) {
        if (StringUtils.isBlank(emailRecipients)) {
            return new ArrayList<>();
        }
        return Arrays.stream(emailRecipients.split("[,;\\s]+"))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    /**
     * Builds the DATA content: CRLF-terminated headers, a blank line, then the base64 body. The
     * subject is an RFC 2047 encoded-word, so non-ASCII text fits the header. The Date uses the
     * system default zone, and a random UUID makes each Message-ID unique.
     */
    private static String buildMessage(String from, List<String> recipients, String subject, String body) {
        // The MIME encoder breaks the body into 76-character lines joined by CRLF but adds nothing
        // after the last line, which is why buildMessage appends a final CRLF.
        String encodedBody = Base64.getMimeEncoder(76, "\r\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(StringUtils.defaultString(body).getBytes(StandardCharsets.UTF_8));
        String encodedSubject = "=?UTF-8?B?" + Base64.getEncoder().encodeToString(StringUtils.defaultString(subject).getBytes(StandardCharsets.UTF_8)) + "?=";
        return "From: " + from + "\r\n"
                + "To: " + String.join(", ", recipients) + "\r\n"
                + "Subject: " + encodedSubject + "\r\n"
                + "Date: " + ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME) + "\r\n"
                + "Message-ID: <" + UUID.randomUUID() + "@valnetra>\r\n"
                + "MIME-Version: 1.0\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: base64\r\n"
                + "\r\n"
                + encodedBody + "\r\n";
    }

    /**
     * One SMTP client connection: commands and replies (RFC 5321).
     */
    private static final class SmtpConnection implements AutoCloseable {
        private final String host;
        private final int port;
        /**
         * Replaced by startTls. reader and writer are rebound at the same time so they always
         * belong to the current socket.
         */
        private Socket socket;
        private BufferedReader reader;
        private OutputStream writer;

        /**
         * With useSSL the TLS handshake runs here, before the greeting is read (implicit SSL);
         * otherwise the plain socket is used until startTls.
         */
        SmtpConnection(String host, int port, boolean useSSL) throws IOException {
            this.host = host;
            this.port = port;
            Socket plain = new Socket();
            plain.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            plain.setSoTimeout(READ_TIMEOUT_MS);
            this.socket = useSSL ? wrapTls(plain) : plain;
            bindStreams();
        }

        void startTls() throws IOException {
            // The new TLS socket is layered over the current one, and bindStreams must follow.
            // Without it, later commands would still go through the plain socket's streams,
            // bypassing TLS.
            socket = wrapTls(socket);
            bindStreams();
        }

        private SSLSocket wrapTls(Socket plain) throws IOException {
            // autoClose is true, so closing the TLS socket in close also closes the underlying
            // plain socket.
            SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(plain, host, port, true);
            sslSocket.setSoTimeout(READ_TIMEOUT_MS);
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            // The "HTTPS" identification algorithm makes the handshake check that the server
            // certificate names the host. A mismatch makes startHandshake throw an IOException,
            // which send wraps.
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParameters);
            // The explicit handshake reports TLS failures here rather than on the first read.
            sslSocket.startHandshake();
            return sslSocket;
        }

        private void bindStreams() throws IOException {
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = socket.getOutputStream();
        }

        /**
         * Announces the local canonical host name; if it cannot be resolved, "localhost" is used
         * instead.
         */
        List<String> ehlo() throws IOException {
            String localName;
            try {
                localName = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (IOException e) {
                localName = "localhost";
            }
            writeLine("EHLO " + localName);
            // After the greeting line, each extension line loses its four-character code prefix:
            // "250-STARTTLS" becomes "STARTTLS" and "250 AUTH PLAIN LOGIN" becomes "AUTH PLAIN
            // LOGIN". Lines shorter than four characters become empty.
            List<String> lines = readReply();
            checkCode(lines, "EHLO", 250);
            // the first line is the greeting, the others are the extensions
            return lines.subList(1, lines.size()).stream().map(l -> l.substring(Math.min(4, l.length()))).collect(Collectors.toList());
        }

        /**
         * Uses the command itself as the text for error messages; only the overload with a
         * separate logged command can hide secrets.
         */
        void command(String command, int... expectedCodes) throws IOException {
            command(command, command, expectedCodes);
        }

        void command(String command, String loggedCommand, int... expectedCodes) throws IOException {
            writeLine(command);
            checkCode(readReply(), loggedCommand, expectedCodes);
        }

        /**
         * Reads a reply without sending anything; send uses it for the server greeting.
         */
        void expect(int code, String loggedCommand) throws IOException {
            checkCode(readReply(), loggedCommand, code);
        }

        /**
         * Flushes each write so the server has the command before readReply blocks waiting for its
         * answer.
         */
        void writeRaw(String text) throws IOException {
            writer.write(text.getBytes(StandardCharsets.UTF_8));
            writer.flush();
        }

        private void writeLine(String line) throws IOException {
            writeRaw(line + "\r\n");
        }

        /**
         * A hyphen at index 3 marks a continuation line, so "250-host", "250-SIZE", "250 OK" are
         * read as one three-line reply. A line of three characters or fewer ends the reply. End of
         * stream means the server hung up and is reported as an IOException.
         */
        private List<String> readReply() throws IOException {
            List<String> lines = new ArrayList<>();
            String line;
            do {
                line = reader.readLine();
                if (line == null) {
                    throw new IOException("The SMTP server closed the connection");
                }
                lines.add(line);
            } while (line.length() > 3 && line.charAt(3) == '-');
            return lines;
        }

        /**
         * Only the last line's code counts. A last line shorter than three characters or not
         * starting with digits gives "Unexpected SMTP reply". A code outside expectedCodes fails,
         * with the null command reserved for the greeting.
         */
        private void checkCode(List<String> reply, String command, int... expectedCodes) {
            String last = reply.get(reply.size() - 1);
            int code;
            try {
                code = Integer.parseInt(last.substring(0, 3));
            } catch (RuntimeException e) {
                throw new AccServerException("Unexpected SMTP reply: " + last);
            }
            for (int expected : expectedCodes) {
                if (code == expected) {
                    return;
                }
            }
            // All reply lines are joined so a multi-line error keeps its full text in the
            // exception.
            String replyText = String.join(" ", reply);
            throw new AccServerException(command == null
                    ? MessageFormat.format("SMTP server {0}:{1,number,#} refused the connection: {2}", host, port, replyText)
                    : MessageFormat.format("SMTP server {0}:{1,number,#} rejected ''{2}'': {3}", host, port, command, replyText));
        }

        /**
         * Closing errors are only logged, so they never replace an exception already leaving the
         * try-with-resources block in send.
         */
        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                logger.debug("Could not close SMTP connection", e);
            }
        }
    }
}
