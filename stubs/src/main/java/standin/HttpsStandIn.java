package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The start of a stand-in for outside HTTPS services that the program reaches at fixed host names:
 * it answers through a {@link TlsTunnelProxy} on loopback, whose key store and trust store are
 * {@code <name>-standin.p12} and {@code <name>-standin-trust.p12} in the stand-in's folder.
 */
public abstract class HttpsStandIn implements AutoCloseable {
    private final TlsTunnelProxy proxy;
    private final Path trustStore;

    /**
     * @param subjectAltNames the services' host names, such as {@code dns:api.example.com}
     */
    protected HttpsStandIn(String name, String subjectAltNames, int proxyPort, Path folder) throws Exception {
        trustStore = folder.resolve(name + "-standin-trust.p12");
        proxy = new TlsTunnelProxy(name, subjectAltNames, proxyPort, folder.resolve(name + "-standin.p12"), trustStore,
                this::handle);
    }

    /**
     * Starts the stand-in at the command line's proxy port and folder, and prints the JVM options
     * that reach it.
     */
    protected static void run(String title, String[] args, int defaultPort, Factory factory) throws Exception {
        HttpsStandIn server = factory.create(args.length > 0 ? Integer.parseInt(args[0]) : defaultPort,
                Path.of(args.length > 1 ? args[1] : ".").toAbsolutePath());
        System.out.println(title + ": " + server.proxy.javaOptions());
        Thread.currentThread().join();
    }

    /**
     * Answers a request that came through the tunnel to one of the services' hosts.
     */
    protected abstract void handle(HttpExchange exchange) throws IOException;

    /**
     * The service host that a request came to, without its port.
     */
    protected static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.replaceFirst(":\\d+$", "");
    }

    public int proxyPort() {
        return proxy.proxyPort();
    }

    public Path trustStore() {
        return trustStore;
    }

    @Override
    public void close() throws IOException {
        proxy.close();
    }

    /** Makes the stand-in of a proxy port and folder. */
    protected interface Factory {
        HttpsStandIn create(int proxyPort, Path folder) throws Exception;
    }
}
