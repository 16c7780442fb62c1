/*
 * Token-request diagnostics are passed between authentication steps as request attributes named
 * with the class name plus a dot, and response reads them back once the request is done. Each
 * recorder stores a value only when matches accepts the request. A field that was never recorded
 * reads back as NOT_OBSERVED, and that log line is skipped. A recorded null is stored as "none",
 * so it is still logged. Logging happens only for status 401 or an invalid form body, and most
 * values pass through safe or escapedName so they cannot break the comma-separated key=value
 * layout.
 */
package oracle.dbtools.http.auth;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.logging.Log;

/** Records per-request OAuth token endpoint diagnostics as request attributes and logs them for failed responses. */
public final class TokenEndpointDiagnostics {
    /**
     * Namespaces every attribute, so field "clientId" is stored under the fully qualified class
     * name followed by ".clientId".
     */
    private static final String PREFIX = TokenEndpointDiagnostics.class.getName() + ".";
    private static final String ENDPOINT = "/oauth2/token";

    private TokenEndpointDiagnostics() { }

    /**
     * Accepts path info equal to /oauth2/token, or a URI ending in it: "/ords/x/oauth2/token"
     * matches and "/oauth2/token/a" does not. A null request never matches, so every recorder does
     * nothing for it.
     */
    public static boolean matches(HttpServletRequest request) {
        if (request == null) return false;
        String uri = request.getRequestURI();
        return ENDPOINT.equals(request.getPathInfo()) || uri != null && uri.endsWith(ENDPOINT);
    }
    /**
     * The stage prefix builds three attribute names; response only reads the stages
     * incomingPrincipal, failurePrincipal and resourceOwnerPrincipal. A null principal records
     * "none" for both name and class.
     */
    public static void principal(HttpServletRequest request, String stage, Principal principal, String decision) {
        if (!matches(request)) return;
        record(request, stage + "Name", principal == null ? "none" : principal.getName());
        record(request, stage + "Class", principal == null ? "none" : principal.getClass().getName());
        record(request, stage + "Decision", decision);
    }
    /**
     * When the request matches, values must be non-null, because the loop iterates it directly.
     */
    public static void authorizationValues(HttpServletRequest request, Iterable<String> values) {
        if (!matches(request)) return;
        StringBuilder text = new StringBuilder();
        int index = 0;
        for (String value : values) {
            if (index > 0) text.append(';');
            // Only the length of each credential value is recorded
            text.append(index++).append(':').append(value == null ? -1 : value.length());
        }
        record(request, "basicAuthorizationValues", text.toString());
    }
    /**
     * Logged as selectedIndex only when authorizationValues was also recorded for the request.
     */
    public static void selectedAuthorization(HttpServletRequest request, int index) {
        record(request, "basicSelectedHeaderIndex", Integer.toString(index));
    }
    public static void clientLookupKey(HttpServletRequest request, String clientId) {
        record(request, "clientLookupKey", clientId);
    }
    public static void formBodyParsing(HttpServletRequest request, String result) {
        record(request, "formBodyParsing", result);
    }

    /**
     * The client-auth line is written whenever clientVerification was recorded, even if the result
     * passed in was null.
     */
    public static void clientVerification(HttpServletRequest request, String clientId, String grantType, String client, String result) {
        record(request, "clientId", clientId);
        record(request, "grantType", grantType);
        record(request, "client", client);
        record(request, "clientVerification", result);
    }
    public static void oauthError(HttpServletRequest request, String error) { record(request, "oauthError", error); }

    /**
     * The matches check comes first because value reads attributes without a null check on the
     * request.
     */
    public static void response(Log log, HttpServletRequest request, int status, Object requestId, Throwable error) {
        if (!matches(request)) return;
        String id = requestId == null ? "none" : safe(requestId.toString()), path = safe(request.getRequestURI());
        String parsing = value(request, "formBodyParsing");
        // Any status other than 401 with a form body not marked INVALID returns here, so
        // successful requests log nothing.
        if (status != 401 && !"INVALID".equals(parsing)) return;
        String verification = value(request, "clientVerification"), oauthError = value(request, "oauthError");
        for (String stage : new String[] {"incomingPrincipal", "failurePrincipal", "resourceOwnerPrincipal"}) {
            if (!"NOT_OBSERVED".equals(value(request, stage + "Decision")))
                log.info("OAUTH2_TOKEN_PRINCIPAL requestId=" + id + ", stage=" + stage + ", name=" + escapedName(value(request, stage + "Name")) + ", principalClass=" + safe(value(request, stage + "Class")) + ", decision=" + safe(value(request, stage + "Decision")));
        }
        if (!"NOT_OBSERVED".equals(value(request, "basicAuthorizationValues"))) log.info("OAUTH2_TOKEN_BASIC_HEADERS requestId=" + id + ", selectedIndex=" + safe(value(request, "basicSelectedHeaderIndex")) + ", values=" + value(request, "basicAuthorizationValues"));
        if ("INVALID".equals(parsing)) log.info("OAUTH2_TOKEN_FORM_BODY_INVALID requestId=" + id + ", requestPath=" + path);
        if (!"NOT_OBSERVED".equals(verification)) log.info("OAUTH2_TOKEN_CLIENT_AUTH requestId=" + id + ", clientId=" + safe(value(request, "clientId")) + ", client=" + safe(value(request, "client")) + ", grantType=" + safe(value(request, "grantType")) + ", result=" + safe(verification));
        if (!"NOT_OBSERVED".equals(oauthError)) log.info("OAUTH2_TOKEN_OAUTH_ERROR requestId=" + id + ", error=" + safe(oauthError));
        if (status == 401 || "INVALID".equals(parsing)) {
            // Only whether the Authorization header exists is logged, never its contents.
            String authorization = request.getHeader("Authorization");
            log.info("OAUTH2_TOKEN_FAILURE status=" + status + ", requestId=" + id + ", requestPath=" + path + ", exceptionClass=" + (error == null ? "none" : safe(error.getClass().getName())) + ", causeClass=" + (error != null && error.getCause() != null ? safe(error.getCause().getClass().getName()) : "none") + ", formBodyParsing=" + safe(parsing) + ", clientLookupKey=" + escapedName(value(request, "clientLookupKey")) + ", authorizationHeader=" + (authorization == null ? "ABSENT" : "PRESENT"));
        }
    }

    /**
     * Stores "none" for null, which keeps a recorded null distinct from the NOT_OBSERVED of a
     * field that was never set.
     */
    private static void record(HttpServletRequest request, String field, String value) {
        if (matches(request)) request.setAttribute(PREFIX + field, value == null ? "none" : value);
    }
    private static String value(HttpServletRequest request, String field) {
        Object value = request.getAttribute(PREFIX + field); return value == null ? "NOT_OBSERVED" : value.toString();
    }
    private static String escapedName(String value) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i); if (Character.isISOControl(c) || c == ',' || c == '=' || c == '\\' || c == '\u2028' || c == '\u2029') escaped.append(String.format("\\u%04x", (int) c)); else escaped.append(c);
        }
        return escaped.toString();
    }
    /**
     * Cuts the value to 256 characters, then turns ASCII control characters, commas and equals
     * signs into underscores, so "x=1,y" becomes "x_1_y".
     */
    private static String safe(String value) {
        if (value == null) return "none"; return value.substring(0, Math.min(value.length(), 256)).replaceAll("[\\p{Cntrl},=]", "_");
    }
}
