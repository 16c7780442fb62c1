/*
 * Caches OAuth client-credentials access tokens and turns them into JDBC end-user security
 * contexts, keeping one token per distinct endpoint, client id, scope and client-secret
 * fingerprint. createSecurityContext parses the baas-eusc settings from a SecureConfiguration into
 * a TokenRequestConfig. It then looks up or creates that key's TokenSlot in a Caffeine cache, and
 * the slot fetches, refreshes or reuses a CachedToken under its own lock. Tokens come from an HTTP
 * POST with Basic client credentials and are parsed from JSON. A token is refreshed two minutes
 * before it expires, and when the cache removes a slot its listener closes the slot and the
 * token's credential.
 */
package oracle.dbtools.baas.eusc;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.RemovalCause;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonException;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Objects;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.secrets.SecureCredential;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.EndUserSecurityContext;

/**
 * Application-scoped cache of OCI IAM database access tokens used to create BAAS end-user security contexts.
 */
@Provides
@ApplicationScoped
public final class BAASEndUserSecurityContextTokenCache {

    private final BAASHttpClients httpClients;
    /**
     * Holds one slot per request key; the size and expiry policy come from the injected cache
     * configuration.
     */
    private final Cache<TokenCacheKey, TokenSlot> tokens;
    private final Clock clock;
    private final Log log;
    /**
     * Sets how long before expiry a token becomes eligible for refresh.
     */
    private static final Duration REFRESH_WINDOW = Duration.ofMinutes(2);

    @Inject
    public BAASEndUserSecurityContextTokenCache(BAASHttpClients httpClients,
            CacheConfigurations cacheConfigurations, Clock clock, Log log) {

        this.log = log;
        this.httpClients = httpClients;
        this.clock = clock;
        // Any removal cause, including invalidate, leads to the slot being closed. The null check
        // covers values that Caffeine reports as already collected.
        this.tokens = cacheConfigurations.baasEuscTokens().<TokenCacheKey, TokenSlot>caffeineCacheBuilder()
                .removalListener((TokenCacheKey key, TokenSlot slot, RemovalCause cause) -> {
                    if (slot != null) {
                        slot.close();
                    }
                }).build();
    }

    /**
     * Create the end-user security context for one request.
     */
    public EndUserSecurityContext createSecurityContext(SecureConfiguration configuration, String endUserName)
            throws BAASEndUserSecurityContextInitializationException {
        // The configuration is parsed before endUserName is null-checked, so configuration errors
        // are reported first.
        try {
            var requestConfig = BAASEndUserSecurityContextTokenCache.TokenRequestConfig.from(configuration);
            Objects.requireNonNull(endUserName);
            // For a new key, get creates an empty slot atomically; no token is fetched until the
            // slot's createSecurityContext runs.
            var slot = tokens.get(requestConfig.key(), ignored -> new BAASEndUserSecurityContextTokenCache.TokenSlot());
            return slot.createSecurityContext(requestConfig, endUserName);
        } catch (BAASEndUserSecurityContextInitializationException e) {
            log.warning(e.getMessage());
            throw e;
        }
    }

    /**
     * Looks up the slot without creating one and returns null when no slot exists for the key.
     */
    TokenSlot slotIfPresent(SecureConfiguration configuration)
            throws BAASEndUserSecurityContextInitializationException {
        return tokens.getIfPresent(BAASEndUserSecurityContextTokenCache.TokenRequestConfig.from(configuration).key());
    }

    /**
     * Removing the entry fires the removal listener, which closes that key's slot and its token.
     */
    void invalidate(SecureConfiguration configuration) throws BAASEndUserSecurityContextInitializationException {
        tokens.invalidate(BAASEndUserSecurityContextTokenCache.TokenRequestConfig.from(configuration).key());
    }

    /**
     * Runs Caffeine's pending maintenance, so removal listeners for evicted entries fire now.
     */
    void cleanUp() {
        tokens.cleanUp();
    }

    /**
     * Every entry point is synchronized, so concurrent requests for the same key wait on one fetch
     * instead of each fetching its own token.
     */
    final class TokenSlot implements AutoCloseable {

        private BAASEndUserSecurityContextTokenCache.CachedToken cachedToken;
        private boolean closed;

        synchronized EndUserSecurityContext createSecurityContext(TokenRequestConfig requestConfig,
                String endUserName) throws BAASEndUserSecurityContextInitializationException {
            var now = clock.instant();
            var current = cachedToken;
            // With no token, or a token at or past expiry, a fetch is mandatory and any failure
            // reaches the caller.
            if (current == null || current.expired(now)) {
                cachedToken = replace(null, requestConfig, now);
            } else if (current.refreshable(now)) {
                try {
                    cachedToken = replace(current, requestConfig, now);
                } catch (BAASEndUserSecurityContextInitializationException ignored) {
                    // The current token is still usable until its real expiry, so refresh failures are not fatal here.
                }
            }
            // cachedToken is non-null here, because either a fetch succeeded or the current token
            // was kept.
            return cachedToken.createSecurityContext(endUserName);
        }

        @Override
        public synchronized void close() {
            if (closed) {
                return;
            }
            closed = true;
            var current = cachedToken;
            cachedToken = null;
            if (current != null) {
                current.close();
            }
        }

        synchronized boolean isClosed() {
            return closed;
        }

        /**
         * Fetches the new token before closing the old one, so a failed fetch leaves the previous
         * token open and usable.
         */
        private CachedToken replace(CachedToken previous, TokenRequestConfig requestConfig, Instant now)
                throws BAASEndUserSecurityContextInitializationException {
            var replacement = CachedToken.from(fetchToken(requestConfig), now);
            if (previous != null) {
                previous.close();
            }
            return replacement;
        }
    }

    private TokenResponse fetchToken(TokenRequestConfig requestConfig)
            throws BAASEndUserSecurityContextInitializationException {
        // The scope is form-encoded, so a space becomes "+".
        var requestBody = "grant_type=client_credentials&scope=" + formEncode(requestConfig.scope());
        // Appends the secret to "clientId:" so the full credential pair exists only as a
        // TextSecret before Base64 encoding.
        var basicCredentials = SecretsUtil.appendToTextSecret(
            SecretsUtil.toTextSecret((requestConfig.clientId() + ":").toCharArray(), true),
            requestConfig.clientSecret());
        char[] encodedCredentials = SecretsUtil.secretToBase64(basicCredentials);
        String authorization;
        try {
            // A String cannot be erased, so only the char array holding the encoded credentials is
            // wiped in finally.
            authorization = "Basic " + String.copyValueOf(encodedCredentials);
        } finally {
            TextSecret.erase(encodedCredentials);
        }
        var request = httpClients.newRequestBuilder(requestConfig.tokenEndpoint())
                .header("Authorization", authorization)
                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8))
                .build();
        final HttpResponse<String> response;
        try {
            response = httpClients.httpClient().send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new BAASEndUserSecurityContextInitializationException(
                    "Unable to fetch OCI IAM database access token", e);
        } catch (IOException e) {
            throw new BAASEndUserSecurityContextInitializationException(
                    "Unable to fetch OCI IAM database access token", e);
        }
        // Only status 200 is accepted; any other status, including other 2xx codes, fails, and the
        // message reports the status code but not the body.
        if (response.statusCode() != 200) {
            throw new BAASEndUserSecurityContextInitializationException(
                    "OCI IAM database access token request failed with status " + response.statusCode());
        }
        return TokenResponse.from(response.body());
    }

    private static String formEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static final class CachedToken implements AutoCloseable {

        private final SecureCredential token;
        private final Instant refreshAt;
        private final Instant expiresAt;

        static CachedToken from(TokenResponse response, Instant issuedAt) {
            // Expiry is measured from the local fetch time passed in by the slot. With expires_in
            // 3600 at time T, expiresAt is T+3600s and refreshAt is T+3480s. With 120 seconds or
            // less, refreshAt equals expiresAt, so no early refresh happens.
            var expiresAt = issuedAt.plusSeconds(response.expiresInSeconds());
            var ttl = Duration.ofSeconds(response.expiresInSeconds());
            var refreshAt = ttl.compareTo(REFRESH_WINDOW) <= 0
                    ? expiresAt
                    : expiresAt.minus(REFRESH_WINDOW);
            char[] accessToken = response.accessToken().toCharArray();
            return new CachedToken(new SecureCredential(accessToken), refreshAt, expiresAt);
        }

        private CachedToken(SecureCredential token, Instant refreshAt, Instant expiresAt) {
            this.token = token;
            this.refreshAt = refreshAt;
            this.expiresAt = expiresAt;
        }

        EndUserSecurityContext createSecurityContext(String endUserName)
                throws BAASEndUserSecurityContextInitializationException {
            // The char array taken from the credential is erased in finally, whether or not the
            // context is created.
            char[] accessToken = token.toCharArray();
            try {
                return EndUserSecurityContext.createWithName(CharBuffer.wrap(accessToken), endUserName);
            } catch (RuntimeException e) {
                throw new BAASEndUserSecurityContextInitializationException(
                        "Unable to initialize BAAS end-user security context", e);
            } finally {
                token.erase(accessToken);
            }
        }

        boolean expired(Instant now) {
            // now equal to expiresAt already counts as expired, because the test is "not before".
            // refreshable uses the same test.
            return !now.isBefore(expiresAt);
        }

        boolean refreshable(Instant now) {
            return !now.isBefore(refreshAt);
        }

        @Override
        public void close() {
            token.close();
        }
    }

    private record TokenResponse(String accessToken, long expiresInSeconds) {

        static TokenResponse from(String responseBody) throws BAASEndUserSecurityContextInitializationException {
            try (var reader = Json.createReader(new StringReader(responseBody))) {
                var response = reader.readObject();
                // A missing access_token, or one that is not a string, yields the default "",
                // which fails as missing.
                var accessToken = response.getString("access_token", "").trim();
                if (accessToken.isEmpty()) {
                    throw new BAASEndUserSecurityContextInitializationException(
                            "OCI IAM database access token response is missing access_token");
                }

                // A non-numeric expires_in makes getJsonNumber throw ClassCastException, which is
                // reported below as an invalid expires_in.
                var expiresIn = response.getJsonNumber("expires_in");
                if (expiresIn == null) {
                    throw new BAASEndUserSecurityContextInitializationException(
                            "OCI IAM database access token response is missing expires_in");
                }
                // Throws ArithmeticException for fractional values such as 3600.5, and for values
                // outside the long range.
                long expiresInSeconds = expiresIn.longValueExact();
                if (expiresInSeconds <= 0) {
                    throw new BAASEndUserSecurityContextInitializationException(
                            "OCI IAM database access token response has invalid expires_in");
                }
                return new TokenResponse(accessToken, expiresInSeconds);
            } catch (JsonException | IllegalStateException e) {
                throw new BAASEndUserSecurityContextInitializationException(
                        "Unable to parse OCI IAM database access token response", e);
            } catch (ArithmeticException | ClassCastException e) {
                throw new BAASEndUserSecurityContextInitializationException(
                        "OCI IAM database access token response has invalid expires_in", e);
            }
        }
    }

    private record TokenRequestConfig(TokenCacheKey key, URI tokenEndpoint, String clientId,
            TextSecret clientSecret, String scope) {

        static TokenRequestConfig from(SecureConfiguration configuration)
                throws BAASEndUserSecurityContextInitializationException {
            // The endpoint is checked here only for URI syntax, not for the identity-domain host
            // rules the setup class applies.
            var tokenEndpoint = tokenEndpoint(requiredText(configuration, "oauth:token_endpoint:baas-eusc"));
            var clientId = requiredText(configuration, "oauth:client_id:baas-eusc");
            var clientSecret = requiredSecret(configuration, "oauth:client_secret:baas-eusc");
            String scope = tokenScope(configuration);
            // The key holds a fingerprint instead of the secret, so a rotated secret maps to a new
            // key and slot. The old slot remains until the cache removes it.
            var key = new TokenCacheKey(tokenEndpoint, clientId, scope, secretFingerprint(clientSecret));
            return new TokenRequestConfig(key, tokenEndpoint, clientId, clientSecret, scope);
        }

        /**
         * Returns the SHA-256 digest of the UTF-8 secret as 64 lowercase hex characters.
         */
        private static String secretFingerprint(TextSecret clientSecret) {
            char[] secret = SecretsUtil.toChar(clientSecret);
            try {
                var digest = MessageDigest.getInstance("SHA-256");
                digest.update(StandardCharsets.UTF_8.encode(CharBuffer.wrap(secret)));
                return HexFormat.of().formatHex(digest.digest());
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide SHA-256, so this path only reports a broken
                // runtime.
                throw new IllegalStateException("SHA-256 is not available", e);
            } finally {
                TextSecret.erase(secret);
            }
        }

        /**
         * Applies the same blank check and trimming as the setup class, but throws the checked
         * initialization exception.
         */
        private static String requiredText(SecureConfiguration configuration, String alias)
                throws BAASEndUserSecurityContextInitializationException {
            String value = configuration.get(alias);
            if (value == null || value.isBlank()) {
                throw new BAASEndUserSecurityContextInitializationException(
                        "Missing required BAAS EUSC OAuth configuration: " + alias);
            }
            return value.trim();
        }

        private static TextSecret requiredSecret(SecureConfiguration configuration, String alias)
                throws BAASEndUserSecurityContextInitializationException {
            TextSecret value = configuration.getSecret(alias);
            if (SecretsUtil.isNullOrEmpty(value)) {
                throw new BAASEndUserSecurityContextInitializationException(
                        "Missing required BAAS EUSC OAuth configuration: " + alias);
            }
            return value;
        }

        private static URI tokenEndpoint(String value) throws BAASEndUserSecurityContextInitializationException {
            try {
                return URI.create(value);
            } catch (IllegalArgumentException e) {
                throw new BAASEndUserSecurityContextInitializationException(
                        "OCI IAM database access token endpoint is invalid", e);
            }
        }

        private static String tokenScope(SecureConfiguration configuration) {
            String scope = configuration.get("oauth:scope:baas-eusc");
            if (scope == null || scope.isBlank()) {
                return "OracleDBDB_ACCESS_SCOPE";
            }
            return scope.trim();
        }
    }

    /**
     * Two keys are equal only when all four components match; the compact constructor rejects null
     * in any of them.
     */
    private record TokenCacheKey(URI tokenEndpoint, String clientId, String scope, String secretFingerprint) {

        private TokenCacheKey {
            Objects.requireNonNull(tokenEndpoint);
            Objects.requireNonNull(clientId);
            Objects.requireNonNull(scope);
            Objects.requireNonNull(secretFingerprint);
        }
    }
}
