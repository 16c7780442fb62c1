/*
 * Verifies bearer JWTs for the MCP server against issuer, audience and JWK set URL read from the
 * global settings on each call, where a blank setting counts as unset. authenticate takes the
 * compact token apart and checks its RS-family signature against an RSA key fetched from the JWK
 * URL. It then checks iss, aud, exp and nbf and returns a principal with the token's scopes and,
 * when a role claim name is set, its roles. mode tells callers which of the two sets matters.
 * Every failure is logged at fine level and returns null.
 */
package oracle.dbtools.ords.mcp.access;

import static java.nio.charset.StandardCharsets.UTF_8;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.roles.RolesResolver;
import oracle.dbtools.auth.scopes.ScopeResolver;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.ords.mcp.McpSettings;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Who may use the MCP server: bearer JWTs verified by the MCP JWT profile of the global settings
 * (issuer, audience, the JWK set URL of their RSA keys). Without that profile, access is not
 * available. With a role claim name, access goes by the roles in that claim, otherwise by the
 * scopes of the {@code scope} claim.
 */
@Provides(McpAccessPolicy.class)
public class McpAccessPolicy {
    /**
     * Any alg not in this map, such as none or an HMAC alg, gets null from the lookup and is
     * refused.
     */
    private static final Map<String, String> ALGORITHMS = Map.of("RS256", "SHA256withRSA", "RS384",
            "SHA384withRSA", "RS512", "SHA512withRSA");

    private final ConfigurationContext context;
    private final Log log;

    @Inject
    public McpAccessPolicy(ConfigurationContext context, Log log) {
        this.context = context;
        this.log = log;
    }

    /**
     * All three settings must be non-blank, because authenticate relies on each of them.
     */
    public boolean available() {
        return setting(McpSettings.MCP_JWT_PROFILE_ISSUER_SETTING) != null
                && setting(McpSettings.MCP_JWT_PROFILE_AUDIENCE_SETTING) != null
                && setting(McpSettings.MCP_JWT_PROFILE_JWK_URL_SETTING) != null;
    }

    public McpAccessMode mode() {
        // Setting a role claim name switches the whole server from scopes to roles.
        return setting(McpSettings.MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING) == null ? McpAccessMode.JWT_SCOPE
                : McpAccessMode.JWT_ROLE;
    }

    /**
     * The principal of the request's bearer JWT, or null when it carries none or one that the
     * profile does not accept.
     */
    public McpPrincipal authenticate(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");
        // The scheme is matched case-insensitively over its first 7 characters, "Bearer " with the
        // space included.
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        // A token with an empty signature such as "h.p." splits into only 2 parts, because split
        // drops trailing empty strings, so it is refused.
        String[] parts = authorization.substring(7).trim().split("\\.");
        try {
            if (parts.length != 3) {
                throw new IllegalArgumentException("not a signed JWT");
            }
            JsonObject header = json(decode(parts[0]));
            // A header with no alg looks up "" and is refused like an unknown alg.
            String algorithm = ALGORITHMS.get(header.getString("alg", ""));
            if (algorithm == null) {
                throw new IllegalArgumentException("unsupported alg " + header.getString("alg", ""));
            }
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(key(header.getString("kid", null)));
            // The signing input is the header and payload exactly as sent in base64url, not their
            // decoded JSON.
            signature.update((parts[0] + "." + parts[1]).getBytes(UTF_8));
            if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                throw new IllegalArgumentException("bad signature");
            }
            JsonObject claims = json(decode(parts[1]));
            long now = System.currentTimeMillis() / 1000;
            // These checks allow no clock skew, so a token whose exp equals the current second is
            // already refused. iss must match exactly, and aud may be one string or an array
            // holding the configured audience.
            if (!setting(McpSettings.MCP_JWT_PROFILE_ISSUER_SETTING).equals(claims.getString("iss", null))
                    || !values(claims.get("aud")).contains(setting(McpSettings.MCP_JWT_PROFILE_AUDIENCE_SETTING))
                    || !claims.containsKey("exp") || claims.getJsonNumber("exp").longValue() <= now
                    || claims.containsKey("nbf") && claims.getJsonNumber("nbf").longValue() > now) {
                throw new IllegalArgumentException("issuer, audience or lifetime not accepted");
            }
            String roleClaim = setting(McpSettings.MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING);
            Set<String> scopes = new LinkedHashSet<>();
            // scope may be a single space-separated string or an array of such strings, and each
            // one is split on single spaces.
            for (String scope : values(claims.get("scope"))) {
                scopes.addAll(Set.of(scope.split(" ")));
            }
            return new McpPrincipal(claims.getString("sub", ""), scopes,
                    roleClaim == null ? Set.of() : values(claims.get(roleClaim)));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            log.fine("MCP bearer token refused: " + e.getMessage());
            return null;
        }
    }

    /**
     * Downloads the JWK set again on every call and returns the first RSA key whose kid matches;
     * when the token names no kid, the first RSA key is used. n and e are base64url big-endian
     * magnitudes, read as positive with signum 1.
     */
    private PublicKey key(String kid) throws IOException, GeneralSecurityException {
        JsonObject jwks;
        try (InputStream in = new URL(setting(McpSettings.MCP_JWT_PROFILE_JWK_URL_SETTING)).openStream()) {
            jwks = json(new String(in.readAllBytes(), UTF_8));
        }
        for (JsonValue value : jwks.getJsonArray("keys")) {
            JsonObject jwk = value.asJsonObject();
            if ("RSA".equals(jwk.getString("kty", null)) && (kid == null || kid.equals(jwk.getString("kid", null)))) {
                return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                        new BigInteger(1, Base64.getUrlDecoder().decode(jwk.getString("n"))),
                        new BigInteger(1, Base64.getUrlDecoder().decode(jwk.getString("e")))));
            }
        }
        throw new IllegalArgumentException("no RSA key " + kid + " in the JWK set");
    }

    private static String decode(String part) {
        return new String(Base64.getUrlDecoder().decode(part), UTF_8);
    }

    private static JsonObject json(String text) {
        try (var reader = Json.createReader(new StringReader(text))) {
            return reader.readObject();
        }
    }

    /** a claim's string values: one string, or an array of them */
    private static Set<String> values(JsonValue claim) {
        Set<String> values = new LinkedHashSet<>();
        if (claim instanceof JsonString) {
            values.add(((JsonString) claim).getString());
        } else if (claim != null && claim.getValueType() == JsonValue.ValueType.ARRAY) {
            claim.asJsonArray().getValuesAs(JsonString.class).forEach(s -> values.add(s.getString()));
        }
        return values;
    }

    /**
     * Turning blank into null makes an empty setting behave as absent in available, mode and
     * authenticate.
     */
    private String setting(String key) {
        String value = context.globalSettings().get(key);
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * The subject of a verified bearer JWT, with its scopes and roles.
     */
    public record McpPrincipal(String getName, Set<String> scopes, Set<String> roles)
            implements java.security.Principal, ScopeResolver, RolesResolver {
        /**
         * Scopes and roles are compared as exact, case-sensitive strings.
         */
        @Override
        public boolean doesUserHaveScope(String scope) {
            return scopes.contains(scope);
        }

        @Override
        public boolean isUserInRole(String role) {
            return roles.contains(role);
        }
    }
}
