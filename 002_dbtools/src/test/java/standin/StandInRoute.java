package standin;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import oracle.dbtools.baas.BAASSettings;
import oracle.dbtools.baas.http.BAASHttpClients;

/**
 * Sends this JVM's HTTPS through a stand-in's proxy and trusts its certificate, as the
 * https.proxyHost/https.proxyPort and javax.net.ssl.trustStore properties do for a JVM that starts
 * with them.
 */
public final class StandInRoute {
    private StandInRoute() {
    }

    /**
     * @return the SSL context to restore
     */
    public static SSLContext use(int proxyPort, Path trustStore) throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxyPort));
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(trustStore)) {
            trust.load(in, TlsTunnelProxy.PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        SSLContext previous = SSLContext.getDefault();
        SSLContext.setDefault(tls);
        return previous;
    }

    /** Clients built after the trust settings, as the server builds them at its start. */
    public static BAASHttpClients clients() {
        return new BAASHttpClients(BAASSettings.HTTP_CONNECT_TIMEOUT_DEFAULT, BAASSettings.HTTP_REQUEST_TIMEOUT_DEFAULT,
                BAASSettings.OCI_OBJECT_TRANSFER_TIMEOUT_DEFAULT, BAASSettings.OCI_OBJECT_TRANSFER_TIMEOUT_BYTES_PER_MINUTE_DEFAULT,
                BAASSettings.OCI_MAX_OBJECT_TRANSFER_TIMEOUT_DEFAULT);
    }

    public static void restore(SSLContext previous) {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        SSLContext.setDefault(previous);
    }
}
