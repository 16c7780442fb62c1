package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jakarta.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Plumbing of the stand-ins for outside HTTPS services, which the program reaches at fixed host
 * names through the JVM's standard proxy and trust-store properties: an HTTP proxy on loopback that
 * answers CONNECT and ends each tunnel in its own HTTPS server, whose self-signed certificate for
 * the given host names is made with keytool in a key store, its certificate copied to a trust store.
 */
public final class TlsTunnelProxy implements AutoCloseable {
    public static final String PASSWORD = "changeit";

    private final HttpsServer https;
    private final ServerSocket proxy;
    private final Path trustStore;

    /**
     * @param subjectAltNames the certificate's names, such as {@code dns:*.example.com}
     * @param trustStore the trust store to write, or the key store itself
     */
    public TlsTunnelProxy(String name, String subjectAltNames, int proxyPort, Path keyStore, Path trustStore,
            HttpHandler handler) throws Exception {
        this.trustStore = trustStore;
        KeyStore keys = selfSigned(name, subjectAltNames, keyStore);
        if (!trustStore.equals(keyStore)) {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry(name, keys.getCertificate(name));
            try (OutputStream out = Files.newOutputStream(trustStore)) {
                trust.store(out, PASSWORD.toCharArray());
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", handler);
        https.start();
        proxy = new ServerSocket(proxyPort, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::accept, name + "-stand-in-proxy");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A key store at the path, made anew by keytool, that holds an RSA key under the name with its
     * self-signed certificate for the names, valid for 30 days.
     */
    public static KeyStore selfSigned(String name, String subjectAltNames, Path keyStore) throws Exception {
        Files.createDirectories(keyStore.toAbsolutePath().getParent());
        Files.deleteIfExists(keyStore);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", name, "-dname", "CN=" + name,
                "-ext", "SAN=" + subjectAltNames, "-validity", "30", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", PASSWORD)
                .redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make " + keyStore);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        return keys;
    }

    public int proxyPort() {
        return proxy.getLocalPort();
    }

    /**
     * The options that have a JVM reach the stand-in: this proxy and its trust store.
     */
    public String javaOptions() {
        return "-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + proxyPort() + " -Djavax.net.ssl.trustStore="
                + trustStore + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD;
    }

    @Override
    public void close() throws IOException {
        proxy.close();
        https.stop(0);
    }

    /**
     * The fields of a form-encoded request body.
     */
    public static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return form;
    }

    /**
     * Answers with the JSON body, or with none when it is null.
     */
    public static void reply(HttpExchange exchange, int status, String contentType, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /**
     * CONNECT host:port, then the bytes both ways between the client and the HTTPS server.
     */
    private void tunnel(Socket client) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            // The CONNECT target is never read: every tunnel ends at this class's own HTTPS
            // server, whatever host and port were asked for, unlike a real proxy, which connects
            // to the named host.
            if (!head.toString(ISO_8859_1).startsWith("CONNECT ")) {
                // Any other method gets 405 here, where a forwarding HTTP proxy would pass plain
                // requests on.
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(ISO_8859_1));
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
            Thread back = new Thread(() -> pipe(server, client));
            back.start();
            pipe(client, server);
            back.join();
        } catch (IOException | InterruptedException e) {
            // the connection ended
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }
}
