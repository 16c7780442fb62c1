/*
 * Handles POST attestation requests: it reads a size-capped JSON body, checks that the claimed
 * provider matches the one resolved from the apiKey query parameter, and loads that provider
 * through AppCheckProviderManager. After checks on activity and platform, it picks a verifier by
 * provider type and passes it the token, action and a device-info object. On an allow result it
 * consumes the Android challenge nonce when needed, mints a token through AttestationTokenService
 * and returns it with its expiry. IllegalArgumentException anywhere becomes a 400; other failures
 * become a generic 500.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.sql.Connection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Endpoint for attestation verification.
 *
 * <p>Verifies attestation tokens from supported providers (reCAPTCHA v3,
 * reCAPTCHA Enterprise, Turnstile, hCaptcha, Play Integrity).
 *
 * <p>Route: POST /_/baas-services/appcheck/:project_id/attest
 */
@Dispatches(
    @PathTemplate(
        name = "resources",
        value = "/_/baas-services/appcheck/:project_id/attest",
        methods = {"POST"}
    )
)
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers(BAASApiKeyVerifier.class)
public class AttestationServlet extends BAASOperationServlet {
    // Bodies over 8192 bytes are refused with 413 before any field is read.
    private static final int MAX_ATTESTATION_BODY_BYTES = 8_192;

    private final AppCheckProviderManager providerManager;
    private final AttestationTokenService tokenService;
    private final AppCheckChallengeStore challengeStore;

    @Inject
    public AttestationServlet(Log log, Connection conn, PathTemplates pathTemplates, CryptoAgent crypto, BAASAuthCredentialsMap stateStore) {
        super(conn, log, pathTemplates);
        this.providerManager = new AppCheckProviderManager(conn, crypto, log);
        this.tokenService = new AttestationTokenService(conn, log);
        this.challengeStore = new AppCheckChallengeStore(stateStore, log);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String projectId = getProjectId(req);
        try {
            JsonObject body;
            try {
                body = BAAS.Request.safeReadBody(req, MAX_ATTESTATION_BODY_BYTES);
            } catch (BAAS.Request.BodyTooLargeException e) {
                BAAS.Response.onError(resp, 413, "Payload Too Large");
                return;
            }

            String providerId = required(body, "provider");
            String attestationToken = required(body, "attestationToken");
            String action = required(body, "action");
            String apiKey = requiredQuery(req, "apiKey");

            // The apiKey alone decides which provider is used; the provider field must
            // canonicalize to exactly that key, otherwise a null resolution or any difference
            // gives 400.
            String expectedProvider = new AppCheckProviderKeyResolver(conn, log).resolve(projectId, apiKey);
            if (expectedProvider == null || !expectedProvider.equals(AppCheckKeyUtils.canonicalizeProviderKey(providerId))) {
                BAAS.Response.onError(resp, 400, "Provider does not match apiKey");
                return;
            }

            // Status 400 or 403 from the key store arrives here as IllegalArgumentException and
            // ends as a 400 response.
            AppCheckProvider provider = providerManager.getProvider(projectId, expectedProvider);
            if (provider == null) {
                BAAS.Response.onError(resp, 404, "Provider not found");
                return;
            }
            if (!provider.isActive()) {
                BAAS.Response.onError(resp, 403, "Provider is disabled or invalid");
                return;
            }

            // The key's platform part must agree with the stored platform both ways: an "and" key
            // whose stored platform is WEB, or a non-"and" key whose stored platform is ANDROID,
            // both get 400.
            String providerPlatform = AppCheckKeyUtils.platformFromProviderKey(expectedProvider);
            boolean android = "and".equals(providerPlatform);
            if (android != (provider.getPlatform() == oracle.dbtools.baas.appcheck.AppCheckProvider.Platform.ANDROID)) {
                BAAS.Response.onError(resp, 400, "Provider platform does not match provider key");
                return;
            }
            if (android && provider.getProviderType() != oracle.dbtools.baas.appcheck.AppCheckProvider.ProviderType.PLAY_INTEGRITY) {
                BAAS.Response.onError(resp, 400, "Android providers must use Play Integrity");
                return;
            }

            // Only Android requests must carry challengeNonce; on web the challenge stays null and
            // is never consumed.
            String challenge = android ? required(body, "challengeNonce") : null;
            JsonObjectBuilder deviceInfo = Json.createObjectBuilder()
                .add("apiKey", apiKey);
            if (challenge != null) {
                deviceInfo.add("challenge", challenge);
            }
            // A deviceInfo that is not an object makes getJsonObject throw ClassCastException,
            // which the generic catch turns into a 500.
            JsonObject suppliedDeviceInfo = body.containsKey("deviceInfo") && !body.isNull("deviceInfo")
                ? body.getJsonObject("deviceInfo")
                : null;
            if (suppliedDeviceInfo != null) {
                for (Map.Entry<String, JsonValue> entry : suppliedDeviceInfo.entrySet()) {
                    // A client-supplied "challenge" entry is skipped, so the verifier only sees
                    // the nonce taken from challengeNonce.
                    if (!"challenge".equals(entry.getKey())) {
                        deviceInfo.add(entry.getKey(), entry.getValue());
                    }
                }
            }

            AttestationProvider verifier = createProvider(provider);
            AttestationResult result = verifier.verify(attestationToken, action, deviceInfo.build());

            if (!result.isAllow()) {
                BAAS.Response.onError(resp, 403, result.getErrorMessage());
                return;
            }
            // The nonce is consumed only after the verifier allows, so a failed verification does
            // not use it up; consume returning false, for example on a second use, gives 403.
            if (android && !challengeStore.consume(apiKey, expectedProvider, challenge)) {
                BAAS.Response.onError(resp, 403, "Invalid or replayed challenge");
                return;
            }

            // Falls back to 3600 seconds when the stored config has no integer ttlSeconds.
            int ttlSeconds = provider.getConfig().getInt("ttlSeconds", 3600);
            String token = tokenService.mintToken(
                projectId,
                expectedProvider,
                result,
                "anonymous",
                getScopesFromProvider(provider),
                ttlSeconds
            );

            JsonObject response = Json.createObjectBuilder()
                .add("decision", "allow")
                .add("score", result.getScore())
                .add("action", action)
                .add("attestToken", token)
                .add("expiresAt", tokenService.getTokenExpiration(token).toString())
                .build();

            BAAS.Response.onSuccess(resp, response);

        } catch (IllegalArgumentException e) {
            BAAS.Response.onError(resp, 400, e.getMessage());
        } catch (Exception e) {
            // Only a fixed message is logged; the exception and its details are kept out of both
            // the log and the response.
            log.warning("AppCheck attestation failed");
            BAAS.Response.onError(resp, 500, "Attestation verification failed");
        }
    }

    /**
     * Creates the appropriate attestation provider based on provider type.
     */
    private AttestationProvider createProvider(AppCheckProvider provider) {
        // Maps each stored provider type to its verifier; an unknown type throws
        // IllegalArgumentException, answered as 400.
        switch (provider.getProviderType()) {
            case RECAPTCHA_V3:
                return new ReCaptchaV3AttestationProvider(provider, log);
            case RECAPTCHA_ENTERPRISE:
                return new ReCaptchaEnterpriseAttestationProvider(provider, log);
            case TURNSTILE:
                return new TurnstileAttestationProvider(provider, log);
            case HCAPTCHA:
                return new HCaptchaAttestationProvider(provider, log);
            case PLAY_INTEGRITY:
                return new PlayIntegrityAttestationProvider(provider, log);
            default:
                throw new IllegalArgumentException("Unsupported AppCheck provider");
        }
    }

    private static String required(JsonObject body, String key) {
        // getString with a null default yields null for a missing key or a non-string value, so
        // both, like a blank string, give "Missing required field".
        String value = body == null ? null : body.getString(key, null);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing required field: " + key);
        }
        return value;
    }

    private static String requiredQuery(HttpServletRequest req, String key) {
        String value = req.getParameter(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing required query parameter: " + key);
        }
        return value;
    }

    // Turns the enforced list into token scopes, dropping null and blank entries, trimming the
    // rest and removing duplicates. For example, [" read ", "read", "", null] gives {"read"}. The
    // set is unmodifiable and keeps no order.
    static Set<String> getScopesFromProvider(AppCheckProvider provider) {
        if (provider == null || provider.getEnforced() == null) {
            return Set.of();
        }
        return provider.getEnforced().stream()
            .filter(scope -> scope != null && !scope.isBlank())
            .map(String::trim)
            .collect(Collectors.toUnmodifiableSet());
    }

    private String getProjectId(HttpServletRequest req) {
        // Reads the :project_id segment of the matched route template.
        PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        return matched.parameters().get("project_id");
    }
}
