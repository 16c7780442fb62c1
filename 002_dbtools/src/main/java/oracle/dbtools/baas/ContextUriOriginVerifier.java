/*
 * Two normalized origins are compared: the one parsed from the context_uri parameter and the one
 * from the caller's Origin header, else its Referer. Normalizing keeps only scheme, host and a
 * non-default port, so addresses that differ in path, query or letter case still compare equal.
 * Any parse failure becomes the empty string, which verify treats as a rejection.
 */
package oracle.dbtools.baas;

import java.net.URI;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Lets a sign-in request through only when its {@code context_uri}, the page to which the signed-in
 * result is posted back, is an http(s) address of the same origin as the page that sent the request
 * (its {@code Origin} header, else its {@code Referer}). Mobile requests and requests without a
 * {@code context_uri} post nothing back and pass.
 */
@Provides
public class ContextUriOriginVerifier implements BAASVerifier {

    @Override
    public void verify(HttpServletRequest req) throws Exception {
        String contextUri = req.getParameter("context_uri");
        // A blank or absent context_uri, or device=mobile, skips every check.
        if ("mobile".equals(req.getParameter("device")) || contextUri == null || contextUri.isBlank()) {
            return;
        }
        String origin = normalizeOrigin(contextUri);
        // An unparseable or non-http(s) context_uri is a client error (400), while an origin
        // mismatch below is a refusal (403).
        if (origin.isEmpty()) {
            throw new Exception(400, "Invalid context_uri");
        }
        String caller = req.getHeader("Origin");
        if (caller == null) {
            caller = req.getHeader("Referer");
        }
        // A Referer with a path and query reduces to its origin first, so only scheme, host and
        // port must agree; a request with neither header is refused.
        if (caller == null || !origin.equals(normalizeOrigin(caller))) {
            throw new Exception(403, "context_uri does not match the request origin");
        }
    }

    /**
     * The origin of an http(s) address: lower-case scheme and host, and the port unless it is the
     * scheme's default; the empty string, which no browser accepts as a target origin, for anything
     * else.
     */
    public static String normalizeOrigin(String uri) {
        try {
            URI u = new URI(uri.trim());
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            // Addresses with user info, without a host, or with any other scheme are rejected.
            if (!scheme.equals("http") && !scheme.equals("https") || u.getHost() == null || u.getRawUserInfo() != null) {
                return "";
            }
            int port = u.getPort();
            // Port -1 means no port was given; https with port 443 and https with no port both get
            // no suffix, while port 8443 appends ":8443".
            boolean defaultPort = port == -1 || (scheme.equals("http") ? port == 80 : port == 443);
            return scheme + "://" + u.getHost().toLowerCase(Locale.ROOT) + (defaultPort ? "" : ":" + port);
        } catch (java.net.URISyntaxException | RuntimeException e) {
            return "";
        }
    }
}
