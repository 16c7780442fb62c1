/*
 * Two request attributes carry external SSO state: one marks that the request went through
 * external SSO, the other that it authenticated there. Both auth failure methods set the first
 * mark and log a reason-coded line; authzFailed logs only when markExternalSSOAuthenticated ran
 * earlier for the same request. The session cookie servlet reads externalSSO to suppress its
 * missing-cookie warning. Messages take the form "event: reason=CODE" followed by ", key=value"
 * pairs, with empty values left out. Principal names appear only as a shortened hex digest.
 */
package oracle.dbtools.http.auth.external;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.Digests;
import oracle.dbtools.common.util.Hex;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.logging.Log;

public final class ExternalSSODiagnostics {
    /**
     * Reason codes passed as reasonCode; expectedCapabilityProbe also checks
     * AUTHZ_FAILED_MISSING_REQUIRED_ROLE.
     */
    public static final String AUTH_FAILED_MISSING_CONFIG = "EXT_SSO_AUTH_FAILED_MISSING_CONFIG";
    public static final String AUTH_FAILED_NO_DATASOURCE_SCHEMA = "EXT_SSO_AUTH_FAILED_NO_DATASOURCE_SCHEMA";
    public static final String AUTH_FAILED_EMPTY_PRINCIPAL_HEADER = "EXT_SSO_AUTH_FAILED_EMPTY_PRINCIPAL_HEADER";
    public static final String AUTH_FAILED_EMPTY_SCHEMA_HEADER = "EXT_SSO_AUTH_FAILED_EMPTY_SCHEMA_HEADER";
    public static final String AUTH_FAILED_INVALID_PRINCIPAL_HEADER = "EXT_SSO_AUTH_FAILED_INVALID_PRINCIPAL_HEADER";
    public static final String AUTH_FAILED_INVALID_SCHEMA_HEADER = "EXT_SSO_AUTH_FAILED_INVALID_SCHEMA_HEADER";
    public static final String AUTH_FAILED_SCHEMA_MISMATCH = "EXT_SSO_AUTH_FAILED_SCHEMA_MISMATCH";
    public static final String AUTH_FAILED_ROLE_MAPPING_NULL = "EXT_SSO_AUTH_FAILED_ROLE_MAPPING_NULL";
    public static final String AUTH_FAILED_SQL_EXCEPTION = "EXT_SSO_AUTH_FAILED_SQL_EXCEPTION";
    public static final String AUTH_FAILED_CACHE_EXCEPTION = "EXT_SSO_AUTH_FAILED_CACHE_EXCEPTION";
    public static final String AUTHZ_FAILED_MISSING_REQUIRED_ROLE = "EXT_SSO_AUTHZ_FAILED_MISSING_REQUIRED_ROLE";

    private ExternalSSODiagnostics() {
    }

    /**
     * The details are alternating key and value strings; this logs at info, while authServerFailed
     * logs the same message at warning.
     */
    public static void authFailed(Log log, HttpServletRequest request, String reasonCode, String... details) {
        markExternalSSO(request);
        log.info(message("authentication failed", request, reasonCode, details));
    }

    public static void authServerFailed(Log log, HttpServletRequest request, String reasonCode, String... details) {
        markExternalSSO(request);
        log.warning(message("authentication failed", request, reasonCode, details));
    }

    /**
     * Silent unless the request was marked as externally authenticated, or when the failure is the
     * known schema-availability probe.
     */
    public static void authzFailed(Log log, HttpServletRequest request, String reasonCode, String requiredConstraint, Principal principal) {
        if (!externalSSOAuthenticated(request)) {
            return;
        }
        if (expectedCapabilityProbe(request, reasonCode, requiredConstraint)) {
            return;
        }
        boolean principalPresent = principal != null;
        // Without a principal the hash is null, and append leaves the principalHash field out.
        String principalHash = principalPresent ? hashed(principal.getName()) : null;
        log.info(message(
                "authorization failed",
                request,
                reasonCode,
                "requiredConstraint", requiredConstraint,
                "principalPresent", Boolean.toString(principalPresent),
                "principalHash", principalHash
                ));
    }

    public static void markExternalSSO(HttpServletRequest request) {
        if (request != null) {
            request.setAttribute(EXTERNAL_SSO_ATTRIBUTE, Boolean.TRUE);
        }
    }

    /**
     * Sets both marks, so externalSSO is also true afterwards.
     */
    public static void markExternalSSOAuthenticated(HttpServletRequest request) {
        markExternalSSO(request);
        if (request != null) {
            request.setAttribute(EXTERNAL_SSO_AUTHENTICATED_ATTRIBUTE, Boolean.TRUE);
        }
    }

    public static boolean externalSSOAuthenticated(HttpServletRequest request) {
        return request != null && Boolean.TRUE.equals(request.getAttribute(EXTERNAL_SSO_AUTHENTICATED_ATTRIBUTE));
    }

    public static boolean externalSSO(HttpServletRequest request) {
        return request != null && Boolean.TRUE.equals(request.getAttribute(EXTERNAL_SSO_ATTRIBUTE));
    }

    /**
     * Returns null for a null or empty name. Otherwise it hex-encodes the digest and keeps the
     * first HASH_LENGTH characters, which needs an encoding at least that long. A checked
     * IOException is rethrown unchecked.
     */
    public static String hashed(String principal) {
        if (NullOrEmpty.nullOrEmpty(principal)) {
            return null;
        }
        try {
            return Hex.encode(Digests.digest(principal)).substring(0, HASH_LENGTH);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String message(String event, HttpServletRequest request, String reasonCode, String... details) {
        StringBuilder msg = new StringBuilder();
        msg.append(event);
        msg.append(": reason=");
        msg.append(reasonCode);
        append(msg, "requestPath", requestPath(request));
        // Steps through the pairs, so a trailing key without a value is ignored: {"a","1","b"}
        // adds only ", a=1".
        for (int i = 0; i + 1 < details.length; i += 2) {
            append(msg, details[i], details[i + 1]);
        }
        return msg.toString();
    }

    /**
     * Keys and values are appended as given, without escaping; a null or empty value drops the
     * whole pair.
     */
    private static void append(StringBuilder msg, String key, String value) {
        if (!NullOrEmpty.nullOrEmpty(value)) {
            msg.append(", ");
            msg.append(key);
            msg.append('=');
            msg.append(value);
        }
    }

    private static String requestPath(HttpServletRequest request) {
        return request == null ? null : request.getRequestURI();
    }

    /**
     * True only when all three hold: the reason is a missing required role, the constraint is the
     * sdw admin one, and the URI contains the availability path.
     */
    private static boolean expectedCapabilityProbe(HttpServletRequest request, String reasonCode, String requiredConstraint) {
        String path = requestPath(request);
        return AUTHZ_FAILED_MISSING_REQUIRED_ROLE.equals(reasonCode)
                && SDW_ADMIN_CONSTRAINT.equals(requiredConstraint)
                && path != null
                && path.contains(SDW_SELF_SERVICE_SCHEMA_AVAILABILITY_PATH);
    }

    /**
     * Attribute names are prefixed with the class name so they do not collide with other request
     * attributes.
     */
    private static final String EXTERNAL_SSO_ATTRIBUTE = ExternalSSODiagnostics.class.getName() + ".externalSSO";
    private static final String EXTERNAL_SSO_AUTHENTICATED_ATTRIBUTE = ExternalSSODiagnostics.class.getName() + ".externalSSOAuthenticated";
    private static final String SDW_ADMIN_CONSTRAINT = "oracle.dbtools.sdw.admin";
    private static final String SDW_SELF_SERVICE_SCHEMA_AVAILABILITY_PATH = "/_sdw/_services/dba/self_service_schema/requests/availability/";
    /**
     * Sixteen hex characters, which covers the first eight digest bytes.
     */
    private static final int HASH_LENGTH = 16;
}
