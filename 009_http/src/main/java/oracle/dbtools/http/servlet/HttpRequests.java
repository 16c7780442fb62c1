/*
 * Produces wrapped views of requests. `formBody` reads a POST form once and returns a wrapper
 * whose parameters combine the query's and the form's, with the body still readable from the
 * stored copy. `modify` returns a builder that records overrides for scheme, port, principal,
 * headers and body. Its `build` captures those settings in a `HttpServletRequestWrapper` whose
 * getters apply them, falling back to the wrapped request otherwise. Builder calls made after
 * `build` affect only later builds, except where noted.
 */
package oracle.dbtools.http.servlet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.auth.roles.RolesResolver;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes modified views of requests.
 */
@Provides
public class HttpRequests {
    public Builder modify(HttpServletRequest request) {
        return new Builder(request);
    }

    /**
     * For callers that hold only a `ServletRequest`. A non-HTTP request fails the cast.
     */
    public Builder modify(javax.servlet.ServletRequest request) {
        return modify((HttpServletRequest) request);
    }

    /**
     * A view of the request whose POST form body is read once, here: its parameters are the query's
     * and the form's, and its body can still be read.
     * @throws IllegalArgumentException when the form is not well encoded
     */
    public HttpServletRequest formBody(HttpServletRequest request) {
        // A request that already carries a form body is returned as is, so wrapping twice never
        // reads the body a second time.
        return request instanceof HasFormBody ? request : new FormBodyRequest(request);
    }

    private static final class FormBodyRequest extends HttpServletRequestWrapper implements HasFormBody {
        private final FormBody form;
        private final Map<String, String[]> parameters = new LinkedHashMap<>();

        FormBodyRequest(HttpServletRequest request) {
            super(request);
            // Reads the form once, when the wrapper is built. Malformed encoding throws here, not
            // when parameters are read later.
            this.form = FormBody.formBody(request);
            Map<String, List<String>> all = new LinkedHashMap<>();
            // Query parameters go in first and form values are appended under the same name. So
            // query a=1 with form a=2 makes `getParameterValues("a")` return ["1","2"], and
            // `getParameter` return "1".
            request.getParameterMap().forEach((name, values) -> all.computeIfAbsent(name, n -> new ArrayList<>()).addAll(List.of(values)));
            for (String name : form.parameters().keySet()) {
                all.computeIfAbsent(name, n -> new ArrayList<>()).addAll(form.parameters().get(name));
            }
            // Converted once to arrays, so the getters below do no per-call merging.
            all.forEach((name, values) -> parameters.put(name, values.toArray(new String[0])));
        }

        @Override
        public FormBody formBody() {
            return form;
        }

        @Override
        public String getParameter(String name) {
            String[] values = parameters.get(name);
            return values == null ? null : values[0];
        }

        @Override
        public String[] getParameterValues(String name) {
            String[] values = parameters.get(name);
            // The copy keeps callers from changing the stored values.
            return values == null ? null : values.clone();
        }

        @Override
        public Map<String, String[]> getParameterMap() {
            // Read-only view of the merged map, so callers cannot add or remove parameters.
            return Collections.unmodifiableMap(parameters);
        }

        @Override
        public Enumeration<String> getParameterNames() {
            return Collections.enumeration(parameters.keySet());
        }

        @Override
        public ServletInputStream getInputStream() {
            // The body comes from the stored form, not the container, since the container's stream
            // has already been consumed.
            return form.body();
        }

        @Override
        public BufferedReader getReader() {
            String encoding = getCharacterEncoding();
            // Without a declared encoding, the body is read as UTF-8.
            return new BufferedReader(new InputStreamReader(form.body(),
                    encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding)));
        }
    }

    public static final class Builder {
        private final HttpServletRequest request;
        /**
         * Header names are compared ignoring case, as HTTP requires, so removing "cookie" also
         * hides "Cookie".
         */
        private final Set<String> removedHeaders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        private String scheme;
        /**
         * Null means keep the request's port. This differs from -1, which picks the scheme's
         * default.
         */
        private Integer port;
        /**
         * Separate from `principal`, so "set to no principal" (flag true, null) is distinct from
         * "not set".
         */
        private boolean replacePrincipal;
        private Principal principal;
        private final Map<String, String> addedHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private java.io.InputStream body;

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

        /**
         * The authenticated principal; its roles are the user's roles when it knows them.
         */
        public Builder principal(Principal principal) {
            this.replacePrincipal = true;
            this.principal = principal;
            return this;
        }

        /**
         * No authenticated principal.
         */
        public Builder removePrincipal() {
            // Sets the replace flag with a null principal, so the view reports no user and no
            // roles.
            return principal(null);
        }

        /**
         * Without the given headers; without {@link HttpHeader#COOKIE}, it has no cookies.
         */
        public Builder removeHeaders(HttpHeader... headers) {
            for (HttpHeader header : headers) {
                // Stores each header's wire name from `text()`.
                removedHeaders.add(header.text());
            }
            return this;
        }

        /**
         * Without the named headers.
         */
        public Builder removeHeaders(String... names) {
            removedHeaders.addAll(List.of(names));
            return this;
        }

        /**
         * With the given headers, as name, value pairs; each replaces a header of that name.
         */
        public Builder addHeaders(String... namesAndValues) {
            // Arguments must come in name, value pairs; an odd count fails at the missing value. A
            // later pair replaces an earlier one with the same name, ignoring case.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                addedHeaders.put(namesAndValues[i], namesAndValues[i + 1]);
            }
            return this;
        }

        /**
         * With the given body in place of the request's.
         */
        public Builder body(java.io.InputStream body) {
            this.body = body;
            return this;
        }

        public HttpServletRequest build() {
            String scheme = this.scheme;
            Integer port = this.port;
            boolean replacePrincipal = this.replacePrincipal;
            Principal principal = this.principal;
            Set<String> removed = this.removedHeaders;
            // The added headers are copied, so headers added to the builder after `build` do not
            // reach this wrapper.
            Map<String, String> added = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            added.putAll(this.addedHeaders);
            // Wrapped once, so every `getInputStream` call on the view returns the same stream and
            // its read position.
            ServletInputStream body = this.body == null ? null : ServletInStream.servletStream(this.body);
            return new HttpServletRequestWrapper(request) {
                @Override
                public String getScheme() {
                    return scheme != null ? scheme : super.getScheme();
                }

                @Override
                public boolean isSecure() {
                    // An overridden scheme decides security by itself: only "https" counts as
                    // secure.
                    return scheme != null ? "https".equals(scheme) : super.isSecure();
                }

                @Override
                public int getServerPort() {
                    if (port == null) {
                        return super.getServerPort();
                    }
                    // Example: `port(-1)` with scheme "https" gives 443, and with "http" gives 80.
                    // `port(8443)` gives 8443.
                    return port >= 0 ? port : "https".equals(getScheme()) ? 443 : 80;
                }

                @Override
                public StringBuffer getRequestURL() {
                    int port = getServerPort();
                    boolean standard = port == ("https".equals(getScheme()) ? 443 : 80);
                    return new StringBuffer(getScheme()).append("://").append(getServerName())
                            .append(standard ? "" : ":" + port).append(getRequestURI());
                }

                @Override
                public Principal getUserPrincipal() {
                    return replacePrincipal ? principal : super.getUserPrincipal();
                }

                @Override
                public String getRemoteUser() {
                    return replacePrincipal ? (principal == null ? null : principal.getName()) : super.getRemoteUser();
                }

                @Override
                public boolean isUserInRole(String role) {
                    // A replaced principal has roles only if it is a `RolesResolver`. A null or
                    // plain principal is in no role.
                    return replacePrincipal ? principal instanceof RolesResolver && ((RolesResolver) principal).isUserInRole(role)
                            : super.isUserInRole(role);
                }

                @Override
                public String getHeader(String name) {
                    // Added headers are checked before removed ones, so a name that is both
                    // removed and added returns the added value.
                    if (added.containsKey(name)) {
                        return added.get(name);
                    }
                    return removed.contains(name) ? null : super.getHeader(name);
                }

                @Override
                public Enumeration<String> getHeaders(String name) {
                    if (added.containsKey(name)) {
                        return Collections.enumeration(List.of(added.get(name)));
                    }
                    return removed.contains(name) ? Collections.emptyEnumeration() : super.getHeaders(name);
                }

                @Override
                public Enumeration<String> getHeaderNames() {
                    List<String> names = Collections.list(super.getHeaderNames());
                    // Drops removed names and any original spelling of added names, then appends
                    // the added names. Each header is listed once even when only its case differs.
                    names.removeIf(name -> removed.contains(name) || added.containsKey(name));
                    names.addAll(added.keySet());
                    return Collections.enumeration(names);
                }

                @Override
                public ServletInputStream getInputStream() throws java.io.IOException {
                    return body != null ? body : super.getInputStream();
                }

                @Override
                public BufferedReader getReader() throws java.io.IOException {
                    // Without a replacement body, the wrapped request's own reader is used
                    // unchanged.
                    if (body == null) {
                        return super.getReader();
                    }
                    String encoding = getCharacterEncoding();
                    return new BufferedReader(new InputStreamReader(body,
                            encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding)));
                }

                @Override
                public Cookie[] getCookies() {
                    // Removing the Cookie header also hides the parsed cookies. Null is returned,
                    // as a request without cookies would return.
                    return removed.contains(HttpHeader.COOKIE.text()) ? null : super.getCookies();
                }
            };
        }
    }
}
