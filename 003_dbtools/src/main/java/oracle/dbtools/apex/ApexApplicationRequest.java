/*
 * Recognizes the three APEX dispatcher routes (/f, /r/ and /wwv_flow.*) from a servlet request's
 * path and reduces each to one application identity: a numeric id, a workspace path prefix with an
 * alias, or an alias alone. from() picks a parser by the path shape that apexPath() derives. Each
 * parser returns empty when its parameters, segments or cookies do not name exactly one
 * application. Workspace and alias are uppercased on creation, and equals and hashCode compare all
 * three fields, so instances serve as lookup keys that ignore the case used in the request.
 */
package oracle.dbtools.apex;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;

/** A focused classifier and normalized identifier for APEX application-dispatcher requests. */
final class ApexApplicationRequest {
    /**
     * Each instance holds one identity shape: applicationId alone, or an alias with an optional
     * workspace; the unused fields stay null.
     */
    private final Long applicationId;
    private final String workspacePathPrefix;
    private final String applicationAlias;
    private static final String APEX_APP_COOKIE_PREFIX = "ORA_WWV_APP_";

    static ApexApplicationRequest byApplicationId(long applicationId) {
        return new ApexApplicationRequest(applicationId, null, null);
    }

    static ApexApplicationRequest byWorkspaceAndAlias(String workspacePathPrefix, String applicationAlias) {
        // Both arguments must be non-null, since normalize calls toUpperCase on them.
        return new ApexApplicationRequest(null, normalize(workspacePathPrefix), normalize(applicationAlias));
    }

    static Optional<ApexApplicationRequest> from(HttpServletRequest request) {
        final var path = apexPath(request);
        // apexPath may return null or an empty string; equalsIgnoreCase and startsWithIgnoreCase
        // treat both as no match, so such requests fall through to empty.
        if ("/f".equalsIgnoreCase(path)) {
            return classicApplication(request);
        }
        if (startsWithIgnoreCase(path, "/r/")) {
            return friendlyApplication(path);
        }
        if (startsWithIgnoreCase(path, "/wwv_flow.")) {
            return wwvFlowApplication(request);
        }
        return Optional.empty();
    }

    static boolean isApexRequest(HttpServletRequest request) {
        final var path = apexPath(request);
        // Uses the same route tests as from() but does not require the request to name an
        // application, so a /f request without p still counts.
        return "/f".equalsIgnoreCase(path) || startsWithIgnoreCase(path, "/r/") ||
            startsWithIgnoreCase(path, "/wwv_flow.");
    }

    Long applicationId() { return applicationId; }
    String workspacePathPrefix() { return workspacePathPrefix; }
    String applicationAlias() { return applicationAlias; }

    @Override public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (!(obj instanceof ApexApplicationRequest other)) { return false; }
        return Objects.equals(applicationId, other.applicationId) &&
            Objects.equals(workspacePathPrefix, other.workspacePathPrefix) &&
            Objects.equals(applicationAlias, other.applicationAlias);
    }

    @Override public int hashCode() {
        return Objects.hash(applicationId, workspacePathPrefix, applicationAlias);
    }

    private ApexApplicationRequest(Long applicationId, String workspacePathPrefix, String applicationAlias) {
        this.applicationId = applicationId;
        this.workspacePathPrefix = workspacePathPrefix;
        this.applicationAlias = applicationAlias;
    }

    private static Optional<ApexApplicationRequest> classicApplication(HttpServletRequest request) {
        // Reads p from the raw query string with an exact-case name match rather than through
        // getParameter; the first p wins, and a valueless p yields an empty string.
        final var value = queryParameter(request.getQueryString(), "p");
        if (value == null) { return Optional.empty(); }
        // The application is the part of p before the separator, which p_sep may override.
        // Only the application component is parsed.
        final var separatorValue = queryParameter(request.getQueryString(), "p_sep");
        final var separatorCharacter = separatorValue == null || separatorValue.isEmpty() ?
            ':' : separatorValue.charAt(0);
        // Example: p=100:1:0 splits at index 3 into 100. With p_sep=~ and p=SALES~HOME the
        // application part is SALES, which fails parseLong and goes to the alias path. Only the
        // first character of p_sep is used.
        final var separator = value.indexOf(separatorCharacter);
        final var application = separator == -1 ? value : value.substring(0, separator);
        try {
            return Optional.of(byApplicationId(Long.parseLong(application)));
        } catch (NumberFormatException ignored) {
            // The query string is non-null here because p was found in it.
            return classicAlias(request.getQueryString(), application);
        }
    }

    private static Optional<ApexApplicationRequest> classicAlias(String queryString, String alias) {
        if (alias.isEmpty()) { return Optional.empty(); }
        // An alias may be paired with one workspace path prefix in the c parameter. A repeated,
        // valueless or empty c parameter is not an interpretable selector.
        String workspace = null;
        // Unlike p, the c name is decoded and matched ignoring case. Example: p=SALES&c=hr gives
        // workspace HR with alias SALES, while p=SALES&c=hr&C=x gives empty.
        for (final var part : queryString.split("&")) {
            final var equals = part.indexOf('=');
            final String name = decode(equals == -1 ? part : part.substring(0, equals));
            if (!"c".equalsIgnoreCase(name)) { continue; }
            if (workspace != null || equals == -1) { return Optional.empty(); }
            workspace = decode(part.substring(equals + 1));
            if (workspace.isEmpty()) { return Optional.empty(); }
        }
        // Without c the alias-only shape is built directly, because byWorkspaceAndAlias would try
        // to uppercase a null workspace.
        return Optional.of(workspace == null ? new ApexApplicationRequest(null, null, normalize(alias)) :
            byWorkspaceAndAlias(workspace, alias));
    }

    private static Optional<ApexApplicationRequest> friendlyApplication(String path) {
        // Drops the leading /r/ and keeps at most three segments. Example: /r/hr/sales/home gives
        // hr and sales, while /r/hr or /r//sales give empty.
        final var segments = path.substring(3).split("/", 3);
        if (segments.length < 2 || segments[0].isEmpty() || segments[1].isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(byWorkspaceAndAlias(decode(segments[0]), decode(segments[1])));
    }

    private static Optional<ApexApplicationRequest> wwvFlowApplication(HttpServletRequest request) {
        // Falls back to the application cookie when no parameter holds a numeric application id.
        final var appId = request.getParameter("p_app_id");
        // p_flow_id is consulted only when p_app_id is absent, so a present but non-numeric
        // p_app_id goes straight to the cookie. getParameter also reads form-encoded POST bodies,
        // unlike the query parsing used for /f.
        final var selectedId = appId == null ? request.getParameter("p_flow_id") : appId;
        return applicationId(selectedId).or(() -> applicationCookie(request));
    }

    private static Optional<ApexApplicationRequest> applicationId(String value) {
        if (value == null) { return Optional.empty(); }
        try {
            return Optional.of(byApplicationId(Long.parseLong(value)));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<ApexApplicationRequest> applicationCookie(HttpServletRequest request) {
        final var cookies = request.getCookies();
        if (cookies == null) { return Optional.empty(); }
        Optional<ApexApplicationRequest> application = Optional.empty();
        for (final var cookie : cookies) {
            final var cookieApplication = applicationCookie(cookie.getName());
            if (cookieApplication.isEmpty()) { continue; }
            // A second cookie that names an application makes the choice ambiguous, so nothing is
            // returned. Cookies with the prefix but a non-numeric suffix are skipped and do not
            // count.
            if (application.isPresent()) { return Optional.empty(); }
            application = cookieApplication;
        }
        return application;
    }

    private static Optional<ApexApplicationRequest> applicationCookie(String name) {
        if (name == null || !name.startsWith(APEX_APP_COOKIE_PREFIX)) { return Optional.empty(); }
        // Example: ORA_WWV_APP_100 gives application id 100.
        return applicationId(name.substring(APEX_APP_COOKIE_PREFIX.length()));
    }

    private static String apexPath(HttpServletRequest request) {
        final var uriRequest = UriRequest.uriRequest(request);
        final var requestUri = uriRequest.getRequestURI();
        final var contextPath = uriRequest.getContextPath();
        // A null or empty URI is returned as is and then matches no route.
        if (requestUri == null || requestUri.isEmpty()) { return requestUri; }

        // Strip the context path, then put back an APEX route that ends the context path
        // in front of the relative path.
        var relativePath = requestUri;
        // The prefix is stripped only at a segment boundary. Example: with context /ords, /ords/f
        // gives /f, but /ordsx/f is not stripped and stays /ordsx/f.
        if (contextPath != null && !contextPath.isEmpty() &&
            requestUri.regionMatches(true, 0, contextPath, 0, contextPath.length()) &&
            (requestUri.length() == contextPath.length() || contextPath.endsWith("/") ||
            requestUri.charAt(contextPath.length()) == '/')) {
            // The context path prefix is matched case-insensitively.
            relativePath = requestUri.substring(contextPath.length());
        }
        final var contextRoute = routeAtContextEnd(contextPath);
        // Example: context /ords/r with URI /ords/r/hr/app gives relative /hr/app and then
        // /r/hr/app; context /ords/f with URI /ords/f gives /f.
        if (contextRoute != null) { return contextRoute + relativePath; }
        return relativePath.isEmpty() ? "/" : relativePath;
    }

    private static String routeAtContextEnd(String contextPath) {
        if (contextPath == null || contextPath.isEmpty()) { return null; }
        // lastIndexOf returns -1 when there is no slash, so the whole context path then becomes
        // the last segment.
        final var segmentStart = contextPath.lastIndexOf('/') + 1;
        final var lastSegment = contextPath.substring(segmentStart);
        if ("r".equalsIgnoreCase(lastSegment) || "f".equalsIgnoreCase(lastSegment)) {
            return "/" + lastSegment;
        }
        if (startsWithIgnoreCase(lastSegment, "wwv_flow.")) {
            return "/" + lastSegment;
        }
        return null;
    }

    private static String queryParameter(String queryString, String name) {
        if (queryString == null) { return null; }
        for (final var part : queryString.split("&")) {
            final var equals = part.indexOf('=');
            final String parameter = equals == -1 ? part : part.substring(0, equals);
            if (name.equals(decode(parameter))) {
                // Example: in a=1&p=100%3A1 the name a is skipped and p decodes to 100:1.
                return decode(equals == -1 ? "" : part.substring(equals + 1));
            }
        }
        return null;
    }

    private static String decode(String value) {
        try {
            // URLDecoder also turns + into a space. A malformed percent escape throws
            // IllegalArgumentException, and the raw text is kept instead.
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) { return value; }
    }

    private static String normalize(String value) {
        // Locale.ROOT keeps the uppercasing independent of the server's default locale.
        return value.toUpperCase(Locale.ROOT);
    }

    private static boolean startsWithIgnoreCase(String value, String prefix) {
        // regionMatches returns false when value is shorter than the prefix, so no separate length
        // check is needed.
        return value != null && value.regionMatches(true, 0, prefix, 0, prefix.length());
    }

}
