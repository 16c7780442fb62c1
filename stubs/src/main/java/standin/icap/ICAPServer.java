package standin.icap;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for an ICAP (RFC 3507) antivirus server, on loopback: it answers every RESPMOD request
 * 204 (clean), or 200 with X-Infection-Found when the content holds the EICAR test string. Start it
 * with {@code java -cp security.jar standin.icap.ICAPServer <port>} and point icap.server and
 * icap.port at it.
 */
public final class ICAPServer implements AutoCloseable {
    static final String EICAR = "EICAR-STANDARD-ANTIVIRUS-TEST-FILE";

    private final ServerSocket socket;

    public ICAPServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "icap-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        ICAPServer server = new ICAPServer(args.length > 0 ? Integer.parseInt(args[0]) : 1344);
        System.out.println("ICAP stand-in listening on " + server.port());
        Thread.currentThread().join();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(new BufferedInputStream(client.getInputStream()), client.getOutputStream());
            } catch (IOException e) {
                // the next request is served anyway
            }
        }
    }

    private static void answer(InputStream in, OutputStream out) throws IOException {
        String head = line(in, "\r\n\r\n");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Only a res-body is read, so a REQMOD request body is never scanned and always gets 204,
        // unlike a real scanner, which checks request bodies too.
        if (head.contains("res-body=")) {
            line(in, "\r\n\r\n"); // the encapsulated HTTP header
            boolean ieof = chunks(in, body);
            if (head.contains("\r\nPreview:") && !ieof) {
                out.write("ICAP/1.0 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
                out.flush();
                chunks(in, body);
            }
        }
        // Every method gets this answer, OPTIONS included, with no ISTag header, which RFC 3507
        // requires in every response; a 204 is sent without checking that the client allowed it.
        String answer = body.toString(ISO_8859_1).contains(EICAR)
                ? "ICAP/1.0 200 OK\r\nX-Infection-Found: Type=0; Resolution=2; Threat=EICAR-Test-File;\r\nEncapsulated: null-body=0\r\n\r\n"
                : "ICAP/1.0 204 No Content\r\nEncapsulated: null-body=0\r\n\r\n";
        out.write(answer.getBytes(ISO_8859_1));
        out.flush();
    }

    /** Reads chunks up to the last one; true when it says the content ended (ieof). */
    private static boolean chunks(InputStream in, ByteArrayOutputStream body) throws IOException {
        for (;;) {
            String size = line(in, "\r\n").trim();
            int length = Integer.parseInt(size.split(";")[0].trim(), 16);
            if (length == 0) {
                line(in, "\r\n");
                return size.contains("ieof");
            }
            body.write(in.readNBytes(length));
            line(in, "\r\n");
        }
    }

    private static String line(InputStream in, String end) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            text.write(b);
            if (text.toString(ISO_8859_1).endsWith(end)) {
                break;
            }
        }
        String s = text.toString(ISO_8859_1);
        return s.substring(0, Math.max(0, s.length() - end.length()));
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
