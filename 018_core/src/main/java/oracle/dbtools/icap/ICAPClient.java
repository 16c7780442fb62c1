/*
 * Speaks ICAP over a fresh plain or TLS socket for each scan. scanfile reads the whole file into
 * memory and sends it as the chunked body of a made-up HTTP 200 response, then reads the answer's
 * header. With preview on, only the first part goes out until the server asks for the rest with
 * 100. Failures in connecting, reading the file or parsing the answer all become UNAVAILABLE
 * responses rather than exceptions.
 */
package oracle.dbtools.icap;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Scans files with an ICAP (RFC 3507) antivirus server: each file goes in a RESPMOD request to the
 * scan policy's service. 204 means clean; 200, the server changing the content, means infected.
 */
public final class ICAPClient {
    private static final int PREVIEW_SIZE = 1024;

    private final String server;
    private final int port;
    private final String scanPolicy;
    private final boolean sendPreview;
    private final boolean secure;

    private ICAPClient(ICAPClientBuilder builder) {
        this.server = builder.server;
        this.port = builder.port;
        this.scanPolicy = builder.scanPolicy;
        this.sendPreview = builder.sendPreview;
        this.secure = builder.secure;
    }

    private Socket connect() throws IOException {
        if (!secure) {
            return new Socket(server, port);
        }
        // The "HTTPS" identification algorithm makes the handshake check that the server
        // certificate matches the host name, which a plain SSLSocket does not do by itself.
        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(server, port);
        SSLParameters params = socket.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(params);
        return socket;
    }

    public AVResponse scanfile(String path) {
        try (Socket socket = connect()) {
            byte[] content = Files.readAllBytes(Paths.get(path));
            // Encapsulated counts bytes, and this ASCII header is 17 + 28 + 2 = 47 bytes, so
            // res-body=47 marks where the chunked body starts.
            String httpHeader = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n";
            StringBuilder request = new StringBuilder("RESPMOD icap://").append(server).append(':').append(port)
                    .append('/').append(scanPolicy).append(" ICAP/1.0\r\nHost: ").append(server)
                    .append("\r\nAllow: 204\r\nEncapsulated: res-hdr=0, res-body=").append(httpHeader.length()).append("\r\n");
            // With preview on, a 3000-byte file sends 1024 bytes first, while a 500-byte file
            // sends all 500 as its preview; without preview the whole file goes at once.
            int preview = sendPreview ? Math.min(PREVIEW_SIZE, content.length) : content.length;
            if (sendPreview) {
                request.append("Preview: ").append(preview).append("\r\n");
            }
            request.append("\r\n").append(httpHeader);
            OutputStream out = socket.getOutputStream();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            out.write(request.toString().getBytes(US_ASCII));
            chunk(out, content, 0, preview);
            // ieof tells the server the preview already holds the whole file, so it answers with a
            // verdict instead of 100.
            out.write((sendPreview && preview == content.length ? "0; ieof\r\n\r\n" : "0\r\n\r\n").getBytes(US_ASCII));
            out.flush();
            String answer = readHeader(in);
            // Any other answer to the preview, such as 204, is final and goes straight to the
            // switch below.
            if (sendPreview && preview < content.length && status(answer) == 100) {
                // the server wants the rest after the preview
                chunk(out, content, preview, content.length - preview);
                out.write("0\r\n\r\n".getBytes(US_ASCII));
                out.flush();
                answer = readHeader(in);
            }
            switch (status(answer)) {
            case 204:
                return new AVResponse(AVStatus.CLEAN, null);
            case 200:
                return new AVResponse(AVStatus.INFECTED, null);
            default:
                return new AVResponse(AVStatus.UNAVAILABLE, new IOException("ICAP server answered: " + answer.lines().findFirst().orElse("")));
            }
        } catch (IOException e) {
            return new AVResponse(AVStatus.UNAVAILABLE, e);
        }
    }

    private static void chunk(OutputStream out, byte[] content, int offset, int length) throws IOException {
        // A zero length writes nothing, because an empty chunk would end the body early; the
        // closing 0 chunk is the caller's.
        if (length > 0) {
            out.write((Integer.toHexString(length) + "\r\n").getBytes(US_ASCII));
            out.write(content, offset, length);
            out.write("\r\n".getBytes(US_ASCII));
        }
    }

    /** The status line and header fields of an answer, up to the empty line. */
    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int matched = 0;
        // Reads one byte at a time so the stream is left just after the header; stops at the blank
        // line or at end of stream, returning whatever arrived.
        for (int b; matched < 4 && (b = in.read()) != -1;) {
            header.write(b);
            // matched counts how much of CR LF CR LF has been seen; a CR that breaks the run
            // restarts it at 1, so CR CR LF CR LF still ends the header.
            matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
        }
        return header.toString(US_ASCII);
    }

    private static int status(String answer) throws IOException {
        // An empty or non-ICAP answer, as after the server closes the connection, raises
        // IOException, which scanfile reports as UNAVAILABLE.
        String[] parts = answer.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("ICAP/")) {
            throw new IOException("Not an ICAP answer: " + answer);
        }
        try {
            return Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Not an ICAP answer: " + answer, e);
        }
    }

    /**
     * sendPreview and secure default to false, so a builder given only server and port yields a
     * plain connection that sends whole files.
     */
    public static final class ICAPClientBuilder {
        private final String server;
        private final int port;
        private String scanPolicy;
        private boolean sendPreview;
        private boolean secure;

        public ICAPClientBuilder(String server, int port) {
            this.server = server;
            this.port = port;
        }

        public ICAPClientBuilder scanPolicy(String scanPolicy) {
            this.scanPolicy = scanPolicy;
            return this;
        }

        public ICAPClientBuilder sendPreview(boolean sendPreview) {
            this.sendPreview = sendPreview;
            return this;
        }

        public ICAPClientBuilder secure(boolean secure) {
            this.secure = secure;
            return this;
        }

        public ICAPClient build() {
            return new ICAPClient(this);
        }
    }
}
