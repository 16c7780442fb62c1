/*
 * Drives the program's serve command on a background thread and talks to it over raw sockets.
 * start writes global/settings.xml with the caller's settings and a free port, launches the thread
 * and polls the port. get, send and sendBody write a hand-built request and parse the reply, and
 * close interrupts the thread. The static helpers share only the config folder with a running
 * server.
 */
package oracle.dbtools.entrypoint;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Runs {@code serve} in-process through the program's start, on a free port, with a configuration
 * folder whose global settings the test gives; closing it interrupts the server. Requests are sent
 * as plain HTTP/1.0 so that any header, Host too, can be given.
 */
public final class RunningServer implements AutoCloseable {
    /**
     * Strong references to every logger that logOf hooks; java.util.logging holds loggers weakly,
     * so without this a logger and its handler could be collected and records lost.
     */
    private static final List<Logger> WATCHED = new ArrayList<>();

    private final int port;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Thread thread;

    private RunningServer(Path config, int port) {
        this.port = port;
        PrintStream out = new PrintStream(output, true, UTF_8);
        // Output and error both go to one buffer; the thread ends when run returns, e.g. after a
        // startup failure.
        this.thread = new Thread(() -> Entrypoint.run(out, out, "--config", config.toString(), "serve"), "serve");
        thread.start();
    }

    /**
     * Starts the server with the given settings: a name, then its value, and so on.
     */
    public static RunningServer start(Path config, String... settings) throws Exception {
        Properties properties = new Properties();
        // Settings come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        int port;
        // Port 0 asks the system for a free port; the socket is closed at once so the server can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Set after the caller's settings, so it replaces any port they gave.
        properties.setProperty("standalone.http.port", String.valueOf(port));
        Files.createDirectories(config.resolve("global"));
        try (OutputStream out = Files.newOutputStream(config.resolve("global").resolve("settings.xml"))) {
            properties.storeToXML(out, null);
        }
        RunningServer server = new RunningServer(config, port);
        // Polls every 50 ms for up to 30 s until a connection succeeds, which shows the server is
        // listening.
        for (long deadline = System.currentTimeMillis() + 30_000;; Thread.sleep(50)) {
            try (Socket socket = new Socket("localhost", port)) {
                return server;
            } catch (IOException e) {
                // A dead thread means serve returned early, so waiting longer cannot help; the
                // captured output tells why.
                if (!server.thread.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("serve did not start: " + server.output.toString(UTF_8));
                }
            }
        }
    }

    /**
     * Gives the configuration folder the example default pool, on the database stand-in.
     */
    public static void defaultPool(Path config) throws IOException {
        Path pool = config.resolve("databases/default/pool.xml");
        Files.createDirectories(pool.getParent());
        // With no replace option this throws FileAlreadyExistsException if the folder already has
        // a default pool.
        Files.copy(Path.of("stubs/config/databases/default/pool.xml"), pool);
    }

    /**
     * A connection to the stand-in database that the default pool of the folder opens.
     */
    public static java.sql.Connection database(Path config) throws java.sql.SQLException {
        return database(config, "FREEPDB1");
    }

    /**
     * A connection to the stand-in database of the service name, as a pool of the folder opens it.
     */
    public static java.sql.Connection database(Path config, String service) throws java.sql.SQLException {
        Properties login = new Properties();
        login.setProperty("user", "APP_USER");
        login.setProperty("password", "app_user");
        // Points the driver at the config folder for its network settings, as a pool of the folder
        // would use it.
        login.setProperty("oracle.net.tns_admin", config.toString());
        return java.sql.DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/" + service, login);
    }

    /**
     * Publishes a REST module on the stand-in database, with a GET {@code json/collection} handler
     * of the query on its template; the metadata views are made as plain tables.
     */
    public static void restModule(java.sql.Connection conn, String basePath, String pattern, String query)
            throws java.sql.SQLException {
        oracle.dbtools.rest.MetadataTables.services(conn);
        try (java.sql.PreparedStatement insert = conn.prepareStatement("insert into ords_metadata.user_ords_services"
                + " values (1, 10, 100, ?, ?, ?, 0, null, 'get', 'json/collection', null, null, ?, 'PUBLISHED')")) {
            // The first two binds both take the base path, the third the pattern and the fourth
            // the query; the ids and other columns are fixed.
            insert.setString(1, basePath);
            insert.setString(2, basePath);
            insert.setString(3, pattern);
            insert.setString(4, query);
            insert.executeUpdate();
        }
    }

    /**
     * The records that the named class's log takes from now on.
     */
    public static synchronized List<LogRecord> logOf(Class<?> type) {
        // logOf is synchronized because WATCHED is a plain ArrayList; the records list is
        // synchronized because publish may run on the server's threads while the test reads it.
        List<LogRecord> records = Collections.synchronizedList(new ArrayList<>());
        Logger logger = Logger.getLogger(type.getName());
        // The handler is never removed, so it collects for as long as the JVM runs, and each call
        // adds another.
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        WATCHED.add(logger);
        return records;
    }

    public int port() {
        return port;
    }

    public Response get(String path, String... headers) throws IOException {
        return send("GET", path, headers);
    }

    /**
     * Sends a request for a path within the context path {@code /ords}, with a Host header of
     * localhost unless one is given.
     */
    public Response send(String method, String path, String... headers) throws IOException {
        return send(method, path, null, headers);
    }

    /**
     * Sends a request as {@link #send(String, String, String...)} does, with the given body in UTF-8.
     */
    public Response sendBody(String method, String path, String body, String... headers) throws IOException {
        return send(method, path, body.getBytes(UTF_8), headers);
    }

    private Response send(String method, String path, byte[] body, String[] headers) throws IOException {
        StringBuilder request = new StringBuilder(method + " /ords" + path + " HTTP/1.0\r\n");
        // The check matches the exact prefix Host:, which is case-sensitive, so a header written
        // host: still gets the default added.
        if (Arrays.stream(headers).noneMatch(h -> h.startsWith("Host:"))) {
            request.append("Host: localhost:").append(port).append("\r\n");
        }
        for (String header : headers) {
            request.append(header).append("\r\n");
        }
        if (body != null) {
            request.append("Content-Length: ").append(body.length).append("\r\n");
        }
        try (Socket socket = new Socket("localhost", port)) {
            socket.getOutputStream().write(request.append("\r\n").toString().getBytes(UTF_8));
            if (body != null) {
                socket.getOutputStream().write(body);
            }
            // Reads until the server closes the socket, which HTTP/1.0 without keep-alive has it
            // do after answering.
            String text = new String(socket.getInputStream().readAllBytes(), UTF_8);
            // The first blank line splits the head from the body; if there is none, end is -1 and
            // substring throws.
            int end = text.indexOf("\r\n\r\n");
            String[] lines = text.substring(0, end).split("\r\n");
            Map<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // Starts at 1 to skip the status line; a repeated header keeps only its last value.
            for (int i = 1; i < lines.length; i++) {
                fields.put(lines[i].substring(0, lines[i].indexOf(':')), lines[i].substring(lines[i].indexOf(':') + 1).trim());
            }
            // The status is the second token, e.g. HTTP/1.1 503 Service Unavailable gives 503; the
            // body starts after the four separator characters.
            return new Response(Integer.parseInt(lines[0].split(" ")[1]), fields, text.substring(end + 4));
        }
    }

    @Override
    public void close() throws InterruptedException {
        thread.interrupt();
        thread.join(10_000);
    }

    public record Response(int status, Map<String, String> headers, String body) {
        public String header(String name) {
            return headers.get(name);
        }
    }
}
