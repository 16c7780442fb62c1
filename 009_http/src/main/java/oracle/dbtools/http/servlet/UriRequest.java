package oracle.dbtools.http.servlet;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose path info is its decoded path within the context, worked out from its URI
 * whatever servlet mapping it came through.
 */
public final class UriRequest extends HttpServletRequestWrapper {
    private final String pathInfo;
    private final String rawPathInfo;

    private UriRequest(HttpServletRequest request) {
        super(request);
        String uri = request.getRequestURI();
        String context = request.getContextPath();
        String raw = uri.startsWith(context) ? uri.substring(context.length()) : uri;
        this.rawPathInfo = raw;
        this.pathInfo = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    public static Builder builder(HttpServletRequest request) {
        return new Builder(request);
    }

    public static UriRequest uriRequest(HttpServletRequest request) {
        return builder(request).build();
    }

    @Override
    public String getPathInfo() {
        return pathInfo;
    }

    /**
     * The path within the context as the request's URI spells it, not decoded.
     */
    public String getRawPathInfo() {
        return rawPathInfo;
    }

    public static final class Builder {
        private final HttpServletRequest request;

        private Builder(HttpServletRequest request) {
            this.request = request;
        }

        public UriRequest build() {
            return new UriRequest(request);
        }
    }
}
