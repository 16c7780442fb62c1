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

    private UriRequest(HttpServletRequest request) {
        super(request);
        String uri = request.getRequestURI();
        String context = request.getContextPath();
        String raw = uri.startsWith(context) ? uri.substring(context.length()) : uri;
        this.pathInfo = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    public static Builder builder(HttpServletRequest request) {
        return new Builder(request);
    }

    /** The request as a UriRequest: itself when it is one already. */
    public static UriRequest uriRequest(HttpServletRequest request) {
        return request instanceof UriRequest uri ? uri : builder(request).build();
    }

    @Override
    public String getPathInfo() {
        return pathInfo;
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
