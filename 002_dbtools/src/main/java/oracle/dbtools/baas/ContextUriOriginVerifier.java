package oracle.dbtools.baas;

import java.net.URI;
import java.util.Locale;

/**
 * The origin of a sign-in's context URI, the page that started it.
 */
public final class ContextUriOriginVerifier {
    private ContextUriOriginVerifier() {
    }

    /**
     * scheme://host[:port] of an absolute http(s) URI, lower case, without the scheme's default
     * port; anything else is an IllegalArgumentException.
     */
    public static String normalizeOrigin(String contextUri) {
        URI uri = URI.create(contextUri);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null) {
            throw new IllegalArgumentException("Not an http(s) origin");
        }
        int port = uri.getPort();
        boolean defaultPort = port == -1 || port == (scheme.equals("http") ? 80 : 443);
        return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + (defaultPort ? "" : ":" + port);
    }
}
