/*
 * Decides whether a BaaS request must carry an attestation token and, if it must, validates that
 * token. verify first requires a non-blank apiKey parameter and maps the request path to a scope;
 * paths with no scope pass at that point. For scoped paths it resolves the project's provider key
 * from the API key and loads the provider. A token is needed when the path is an MFA SMS or
 * enrollment endpoint, or when the provider is active and enforces that scope. The header token is
 * then validated, and its audience, provider key and scope claims must match the project id, the
 * resolved key and the scope.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.baas.appcheck.AppCheckKeyUtils;
import oracle.dbtools.baas.appcheck.AppCheckMessages;
import oracle.dbtools.baas.appcheck.AppCheckProvider;
import oracle.dbtools.baas.appcheck.AppCheckProviderKeyResolver;
import oracle.dbtools.baas.appcheck.AppCheckProviderManager;
import oracle.dbtools.baas.appcheck.AttestationTokenService;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class BAASAppCheckVerifier implements BAASVerifier {
    private static final String APP_CHECK_HEADER = "X-BAAS-AppCheck";
    private static final String API_KEY_PARAM = "apiKey";
    private static final String SCOPE_CLAIM = "scope";
    private static final String ROUTE_IDM = "/_/baas-services/idm/";
    /**
     * These two segments are used with MFA_SMS_SEND_SUFFIX in requiresMfaAttestation, where both a
     * segment and the suffix must match.
     */
    private static final String ONPREM_MFA_SMS_SEND = "/idm/onprem/";
    private static final String IDCS_MFA_SMS_SEND = "/idm/idcs/";
    private static final String MFA_SMS_SEND_SUFFIX = "/mfa/challenge/sms/send";
    private static final String ROUTE_DATABASE = "/_/baas-services/database/";
    private static final String ROUTE_DBFS = "/_/baas-services/dbfs/";
    private static final String ROUTE_OCI = "/_/baas-services/oci/";
    private static final String ROUTE_OCI_OBJS = "/_/baas-services/oci-objs/";
    private static final String ROUTE_STORAGE = "/_/baas-services/storage/";

    /**
     * The injected connection is shared by the token service, the provider manager, and the key
     * resolver that is built on every call.
     */
    private final Connection conn;
    private final CryptoAgent crypto;
    private final Log log;
    private final AttestationTokenService tokenService;
    private final AppCheckProviderManager providerManager;

    @Inject
    public BAASAppCheckVerifier(Connection conn, Log log, CryptoAgent crypto) {
        this.conn = conn;
        this.log = log;
        this.crypto = crypto;
        this.tokenService = new AttestationTokenService(conn, log);
        this.providerManager = new AppCheckProviderManager(conn, crypto, log);
    }

    @Override
    public void verify(HttpServletRequest req) throws Exception {
        String apiKey = req.getParameter(API_KEY_PARAM);
        // The API key is checked before any route logic, so even paths that need no attestation
        // fail with 401 when the key is absent or blank.
        if (apiKey == null || apiKey.isBlank()) {
            throw new Exception(401, "Incorrect API key");
        }

        String requiredScope = requiredScopeForRequest(req);
        // Paths outside the idm, database, dbfs, oci, oci-objs and storage routes have no scope
        // and pass without any further checks.
        if (requiredScope == null || requiredScope.isBlank()) {
            return;
        }

        BAAS.Project project = BAAS.Project.from(req);
        if (project == null) {
            throw new Exception(400, "Invalid project_id in request path");
        }
        String projectId = project.getProjectId();
        // When the resolver finds no key, both the key and the provider are null. Such a request
        // passes below unless it hits an MFA endpoint, and in that case the key comparison later
        // fails with 403.
        ProviderResolution resolution = resolveProviderForRequest(projectId, apiKey);
        String expectedProviderKey = resolution.providerKey;
        AppCheckProvider provider = resolution.provider;
        boolean mfaAttestationRequired = requiresMfaAttestation(req);
        // MFA attestation applies whatever the provider setup. For example,
        // .../idm/onprem/x/mfa/challenge/sms/send needs a token even with no provider, while a
        // database call needs one only when an active provider enforces baas-database.
        boolean requiresAttestation = mfaAttestationRequired
                || (provider != null && provider.isActive() && providerEnforcesScope(provider, requiredScope));
        if (!requiresAttestation) {
            return;
        }

        String appCheckToken = req.getHeader(APP_CHECK_HEADER);
        if (appCheckToken == null || appCheckToken.isBlank()) {
            throw new Exception(401, "Missing " + APP_CHECK_HEADER);
        }

        JsonObject payload;
        try {
            payload = tokenService.validateToken(appCheckToken);
        } catch (RuntimeException e) {
            throw new Exception(401, "Invalid " + APP_CHECK_HEADER);
        }

        // The aud claim must equal the project id from the path exactly. A missing claim reads as
        // null and is rejected.
        String aud = payload.getString("aud", null);
        if (aud == null || !aud.equals(projectId)) {
            throw new Exception(403, "AppCheck audience mismatch");
        }

        // A missing provider claim still goes through canonicalization, and any
        // IllegalArgumentException thrown there becomes 403.
        String tokenProviderKey = payload.getString("provider", "");
        String canonicalTokenProviderKey;
        try {
            canonicalTokenProviderKey = AppCheckKeyUtils.canonicalizeProviderKey(tokenProviderKey);
        } catch (IllegalArgumentException e) {
            throw new Exception(403, "Invalid AppCheck token key");
        }
        // Only the token side is canonicalized and then compared with plain equals, so a match
        // depends on the resolver returning keys already in canonical form.
        if (expectedProviderKey == null || !expectedProviderKey.equals(canonicalTokenProviderKey)) {
            throw new Exception(403, "AppCheck key mismatch");
        }

        if (!hasScope(payload, requiredScope)) {
            throw new Exception(403, "AppCheck scope missing");
        }
    }

    /**
     * Turns resolver failures into HTTP statuses. SQL errors become 500, the message "Unknown
     * active application" becomes 401 as an incorrect API key, and any other
     * IllegalArgumentException becomes 400.
     */
    private ProviderResolution resolveProviderForRequest(String projectId, String apiKey) throws Exception {
        try {
            AppCheckProviderKeyResolver resolver = new AppCheckProviderKeyResolver(conn, log);
            String providerKey = resolver.resolve(projectId, apiKey);
            if (providerKey == null) {
                return new ProviderResolution(null, null);
            }
            return new ProviderResolution(providerKey, fetchProvider(projectId, providerKey));
        } catch (SQLException e) {
            throw new Exception(500, "Failed to resolve app platform");
        } catch (IllegalArgumentException e) {
            if ("Unknown active application".equals(e.getMessage())) {
                throw new Exception(401, "Incorrect API key");
            }
            throw new Exception(400, "Invalid app platform");
        }
    }

    /**
     * Turns provider manager failures into statuses: an unavailable key store gives 503, an
     * illegal argument gives 400, and any other runtime exception is logged and gives 500. A null
     * return is passed through, and verify treats it as no provider.
     */
    private AppCheckProvider fetchProvider(String projectId, String providerKey)
        throws Exception {
        try {
            return providerManager.getProvider(projectId, providerKey);
        } catch (AppCheckProviderManager.KeyStoreUnavailableException e) {
            throw new Exception(503, "Provider configuration store is temporarily unavailable");
        } catch (IllegalArgumentException e) {
            throw new Exception(400, "Invalid provider identifier");
        } catch (RuntimeException e) {
            log.warning(AppCheckMessages.logMessage(
                AppCheckMessages.Operation.PROVIDER_FETCH,
                AppCheckMessages.Reason.UNEXPECTED_ERROR));
            throw new Exception(500, "Failed to fetch AppCheck provider");
        }
    }

    /**
     * Matches by substring anywhere in the URI, checking idm first, then database, then the
     * storage routes. For example, /ords/_/baas-services/oci-objs/p1/x yields baas-storage through
     * ROUTE_OCI_OBJS, since ROUTE_OCI needs "oci/".
     */
    static String requiredScopeForRequest(HttpServletRequest req) {
        String uri = req.getRequestURI();
        if (uri == null) {
            return null;
        }
        if (uri.contains(ROUTE_IDM)) {
            return "baas-auth";
        }
        if (uri.contains(ROUTE_DATABASE)) {
            return "baas-database";
        }
        if (uri.contains(ROUTE_DBFS)
                || uri.contains(ROUTE_OCI)
                || uri.contains(ROUTE_OCI_OBJS)
                || uri.contains(ROUTE_STORAGE)) {
            return "baas-storage";
        }
        return null;
    }

    /**
     * Only idm paths qualify. For example, /_/baas-services/idm/p1/idm/idcs/mfa/challenge/sms/send
     * is an SMS dispatch, but the same suffix without an onprem or idcs segment is not. The three
     * enrollment paths match by suffix alone, and getRequestURI excludes the query string.
     */
    static boolean requiresMfaAttestation(HttpServletRequest req) {
        String uri = req.getRequestURI();
        if (uri == null || !uri.contains(ROUTE_IDM)) {
            return false;
        }
        boolean smsDispatch = uri.endsWith(MFA_SMS_SEND_SUFFIX)
                && (uri.contains(ONPREM_MFA_SMS_SEND) || uri.contains(IDCS_MFA_SMS_SEND));
        boolean enrollment = uri.endsWith("/mfa/createSession")
                || uri.endsWith("/authenticate/mfa/enroll/start")
                || uri.endsWith("/authenticate/mfa/enroll/verify");
        return smsDispatch || enrollment;
    }

    private static boolean providerEnforcesScope(AppCheckProvider provider, String requiredScope) {
        return provider != null && provider.isEnforcedFor(requiredScope);
    }

    private static boolean hasScope(JsonObject payload, String requiredScope) {
        if (payload == null || requiredScope == null || requiredScope.isBlank()) {
            return false;
        }
        // Only a present, non-null string claim counts; an array or any other JSON type makes
        // verify reject with 403.
        if (!payload.containsKey(SCOPE_CLAIM) || payload.isNull(SCOPE_CLAIM)) {
            return false;
        }
        JsonValue v = payload.get(SCOPE_CLAIM);
        if (v.getValueType() != JsonValue.ValueType.STRING) {
            return false;
        }
        String scope = payload.getString(SCOPE_CLAIM, "");
        // The claim is read as a whitespace-separated list, and one token must equal the scope
        // exactly. For example, "baas-auth baas-storage" satisfies baas-storage, but
        // "baas-storage-x" does not.
        for (String part : scope.split("\\s+")) {
            if (requiredScope.equals(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the resolved key even when no provider is found, so that verify can still compare it
     * with the token's provider claim.
     */
    private static final class ProviderResolution {
        private final String providerKey;
        private final AppCheckProvider provider;

        private ProviderResolution(String providerKey, AppCheckProvider provider) {
            this.providerKey = providerKey;
            this.provider = provider;
        }
    }
}
