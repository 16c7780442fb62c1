package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes modified views of requests.
 */
@Provides
public class HttpRequests {
    public Builder modify(HttpServletRequest request) {
        return new Builder(request);
    }

    public static final class Builder {
        private final HttpServletRequest request;
        private String scheme;
        private Integer port;

        private Builder(HttpServletRequest request) {
            this.request = request;
        }

        public Builder scheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        /**
         * The server port; -1 for the scheme's default.
         */
        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public HttpServletRequest build() {
            String scheme = this.scheme;
            Integer port = this.port;
            return new HttpServletRequestWrapper(request) {
                @Override
                public String getScheme() {
                    return scheme != null ? scheme : super.getScheme();
                }

                @Override
                public boolean isSecure() {
                    return scheme != null ? "https".equals(scheme) : super.isSecure();
                }

                @Override
                public int getServerPort() {
                    if (port == null) {
                        return super.getServerPort();
                    }
                    return port >= 0 ? port : "https".equals(getScheme()) ? 443 : 80;
                }

                @Override
                public StringBuffer getRequestURL() {
                    int port = getServerPort();
                    boolean standard = port == ("https".equals(getScheme()) ? 443 : 80);
                    return new StringBuffer(getScheme()).append("://").append(getServerName())
                            .append(standard ? "" : ":" + port).append(getRequestURI());
                }
            };
        }
    }
}
